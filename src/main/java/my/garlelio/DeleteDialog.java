/*
 * Confirmation dialog that deletes the chosen files and records the result. Confirming deletes the
 * whole list. The secondary choice, offered only when images are selected, deletes the selected
 * files found in MainActivity.lastFiles together with the page files found for them. When a remote
 * path is involved, either path runs deleteFiles behind a waiting dialog whose show listener moves
 * the work to a background thread; otherwise it runs directly. deleteFiles then raises
 * MainActivity's content and exclude flags, saves the deleted list through the callback and posts
 * a toast if anything failed.
 */
package my.garlelio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import app.archive.CloudFile;
import app.archive.StorageConstants;
import my.maru2.R;

class DeleteDialog extends MessageDialog {
    final Activity activity;
    final FileTransferCallback callback;
    final SharedPreferences prefs;
    /**
     * When true, onConfirmed deletes behind a waiting dialog on a background thread instead of on
     * the calling thread.
     */
    final boolean waitForServer;
    final List files;
    /**
     * Gates the secondary-button path in onCancelled. Without images, confirmDelete gives no
     * secondary button text.
     */
    final boolean hasImages;

    DeleteDialog(Activity activity, CharSequence title, CharSequence msg, CharSequence positiveText, CharSequence cancelText, Activity parent, FileTransferCallback callback, SharedPreferences prefs, boolean waitForServer, List files, boolean hasImages) {
        super(activity, title, msg, positiveText, cancelText);
        // The parent activity is kept apart from the dialog's own context. deleteFiles uses it for
        // storage lookups and for posting work to the UI thread.
        this.activity = parent;
        this.callback = callback;
        this.prefs = prefs;
        this.waitForServer = waitForServer;
        this.files = files;
        this.hasImages = hasImages;
    }

    /**
     * Deletes each entry and collects those that succeed. Entries whose storage type is above
     * FLAG_16 go through CloudFile.delete, and the rest are removed from disk with
     * deleteRecursively. After each success, and only when subEntriesMap is given, its sub-entries
     * are deleted and taken out of the map, and for image names the emptied parent is deleted too.
     * With a null map, as from onConfirmed, neither step runs. This may run on a background
     * thread, so the toast is posted to the UI thread.
     */
    final void deleteFiles(List<File> selectedEntries, HashMap<File, List<File>> subEntriesMap) {
        List<File> deletedEntries = new ArrayList<File>();
        for (int i = 0; i < selectedEntries.size(); i++) {
            File selectedEntry = selectedEntries.get(i);
            CloudFile mediaFilter = StorageUtils.getEntry(activity, selectedEntry.getAbsolutePath(), false);
            if (mediaFilter != null && mediaFilter.type() > StorageConstants.FLAG_16) {
                if (mediaFilter.delete()) {
                    deletedEntries.add(selectedEntry);
                    if (subEntriesMap != null) {
                        List<File> subEntries = subEntriesMap.remove(selectedEntry);
                        if (subEntries != null) {
                            for (File entry2 : subEntries) {
                                StorageUtils.getEntry(activity, entry2.getAbsolutePath(), false).delete();
                            }
                        }
                        CloudFile parentFilter = mediaFilter.getParentEntry();
                        // The parent is removed only once it has no entries left, both as a
                        // storage entry and as the local directory.
                        if (AppUtils.isImageExtension(AppUtils.getExtension(selectedEntry.getName())) && parentFilter != null
                                && parentFilter.listEntries(null).size() == 0) {
                            parentFilter.delete();
                            File dir = selectedEntry.getParentFile();
                            if (dir != null) {
                                AppUtils.deleteRecursively(dir);
                            }
                        }
                    }
                }
            } else {
                if (AppUtils.deleteRecursively(selectedEntry)) {
                    deletedEntries.add(selectedEntry);
                    if (subEntriesMap != null) {
                        List<File> subEntries = subEntriesMap.remove(selectedEntry);
                        if (subEntries != null) {
                            for (File entry2 : subEntries) {
                                entry2.delete();
                            }
                        }
                        File dir = selectedEntry.getParentFile();
                        if (AppUtils.isImageExtension(AppUtils.getExtension(selectedEntry.getName()))) {
                            if (dir != null) {
                                File[] content = dir.listFiles();
                                // listFiles gives null when the path is not a readable directory,
                                // and that case is treated the same as an empty one.
                                if (content == null || content.length == 0) {
                                    dir.delete();
                                }
                            }
                        }
                    }
                }
            }
        }
        // The flags are raised only when at least one entry was really deleted.
        if (deletedEntries.size() > 0) {
            MainActivity.contentChanged = true;
            MainActivity.excludeChanged = true;
        }
        // This is called even when nothing was deleted, in which case it gets an empty list.
        callback.saveFileLists(deletedEntries, null, prefs);
        // A toast appears if any selected entry failed. An empty selection shows nothing.
        if (!deletedEntries.containsAll(selectedEntries)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.delete13, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onCancelled() {
        // Only the secondary button acts here, so a plain cancel does nothing. Each line of
        // MainActivity.lastFiles is a tab-separated record whose first field is a path. Only
        // records whose path is among the selected files are deleted, so a selected file absent
        // from lastFiles stays.
        if (secondaryClicked && hasImages) {
            StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
            List<File> validFiles = new ArrayList<File>();
            HashMap<File, List<File>> subEntriesMap = new HashMap<File, List<File>>();
            // This local flag is recomputed from the matched records only and is separate from the
            // field that onConfirmed reads.
            boolean waitForServer = false;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                boolean isImage = false;
                String[] split;
                // Only v3 and v2 records can count as images. Unprefixed records are still deleted
                // but never get page files.
                if (token.startsWith("v3:")) {
                    split = token.substring(3).split("\t");
                    isImage = AppUtils.isImageExtension(AppUtils.getExtension(split[0]));
                } else if (token.startsWith("v2:")) {
                    split = token.substring(3).split("\t");
                    // v2 fields pass through fillSlotEntry before the extension of the first field
                    // is read.
                    MainActivity.fillSlotEntry(split);
                    isImage = AppUtils.isImageExtension(AppUtils.getExtension(split[0]));
                } else {
                    split = token.split("\t");
                }
                File f = new File(split[0]);
                if (files.contains(f)) {
                    if (isImage) {
                        // The second field is split on '/', and its second and third parts become
                        // the two numbers for findPageFiles; for example "x/3/7" passes 3 and 7.
                        // Any exception, such as a missing field or a non-numeric part, only drops
                        // the page files, and the file is still deleted.
                        String[] parts = split[1].split("/");
                        try {
                            List<File> result = ArchiveReader.findPageFiles(activity, f, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                            if (result != null) {
                                subEntriesMap.put(f, result);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    validFiles.add(f);
                    waitForServer |= StorageUtils.isRemotePath(activity, split[0]);
                }
            }
            if (waitForServer) {
                AppUtils.showWaitingDialog(activity, new DeleteBookmarksShowListener(this, validFiles, subEntriesMap));
            } else {
                deleteFiles(validFiles, subEntriesMap);
            }
        }
    }

    @Override
    public void onConfirmed() {
        // With no remote paths, deletion runs on the calling thread with no sub-entry map.
        if (waitForServer) {
            AppUtils.showWaitingDialog(activity, new DeleteShowListener(this));
        } else {
            deleteFiles(files, null);
        }
    }

}
