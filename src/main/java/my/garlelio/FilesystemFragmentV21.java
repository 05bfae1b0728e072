/*
 * Lists the children of a local folder or of a cloud or remote CloudFile entry in a RecyclerView,
 * and handles taps, long presses, selection and the status line for them. loadDirectory (local)
 * and applyFilter (CloudFile) list and sort on a background thread. They then post a UI runnable
 * that rebuilds the shared items list, picks RowAdapter, ListAdapter or TileAdapter through
 * setAdapterForMode or switchLayout, and updates the path label and status line. Much of the state
 * is static in MainActivity: currentEntry, sortFlags, fileOpt, fileFilter, selectionMode,
 * clipData, offlineMode and listing. The comparators and filters read those flags on every call,
 * and selection is kept as adapter positions, so relisting clears it.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import my.onedrive.AccountHelper;
import my.onedrive.DropboxFile;
import my.ixmetra.FtpCloudFile;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteFile;
import my.onedrive.RemoteStorage;
import my.onedrive.WebDavFile;
import my.onedrive.WebDavUtil;
import my.maru2.R;
import app.archive.CloudFile;
import app.archive.DocumentFile;
import app.archive.DocumentFile2;
import app.archive.DropboxHelper;
import app.archive.EntryFilter;
import app.archive.FileEntry;
import app.archive.PathFile;
import app.archive.StorageConstants;
import app.archive.UsbVolumes;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Fragment behind the file browser page. Each GalleryActions override below is described by what
 * its body does: for example deleteFile lists a folder, refresh toggles select-all, onBack updates
 * the status line and getTitle returns a scroll record.
 */
@TargetApi(21)
public class FilesystemFragmentV21 extends Fragment implements GalleryActions {
    /**
     * Host activity, set in onCreateView and again in onResume when still null; loadDirectory and
     * applyFilter post all their view work through its runOnUiThread.
     */
    MainActivity activity;
    LayoutInflater inflater;
    TextView bottomStatus;
    TextView currentPathView, noContentView;
    Button homeButton, sortButton;
    private Comparator<File> fileComparator;
    private Comparator<CloudFile> entryComparator;
    private FileFilter fileFilter;
    private EntryFilter nameFilter;
    RecyclerView recyclerView;
    LinearLayoutManager listLayout;
    GridLayoutManager gridLayout;

    View cancelView, checkAllView, deleteAllView, cutAllView, copyAllView,
            pasteAllView, goParentView, refreshView, createFolderView;
    Resources resources;
    /**
     * Screen size in dp, taken from the default display in onCreateView; computeSpanCount divides
     * these by a cell width, so they decide the column count and thumbnail size.
     */
    float density = 1, screenWidthDp = 1, screenHeightDp;
    /**
     * Thumbnail size in pixels, written only by computeSpanCount. loadThumbnail queues nothing
     * while either is 0, and ListAdapter and TileAdapter size their image views from these when a
     * holder is created.
     */
    int thumbWidth, thumbHeight;
    private ThreadPoolExecutor thumbExecutor;
    /**
     * Backing list for all three adapters, rebuilt on the UI thread by loadDirectory and
     * applyFilter. Adapters read it inside synchronized(items) and skip positions past its end. A
     * FileItem whose File is null is the add-file entry.
     */
    ArrayList<FileItem> items = new ArrayList<FileItem>();
    /**
     * Lazily built chain of absolute paths from the external storage directory up to the root,
     * used to step down through ancestor folders that cannot be listed.
     */
    ArrayList<String> ancestorPaths;
    /**
     * Entries left behind when loadDirectory or applyFilter run with historically true;
     * getSelectedItems collapses consecutive duplicates before returning it.
     */
    ArrayList<Object> history = new ArrayList<Object>();
    /**
     * Layout mode (sortFlags & 0x0F000000) of the last local listing that took the mode 0 or
     * 0x09000000 branch; applyFilter sets it to 0 and -1 means no listing yet. A match lets
     * loadDirectory keep the adapter and scroll position.
     */
    private int lastMode = -1;
    /**
     * Set by updateModeFlags; in the default layout mode computeSpanCount uses 120 dp square cells
     * when this is true and 90 dp cells otherwise.
     */
    boolean largeThumbs;
    /**
     * Set by updateModeFlags and cleared by applyFilter; in loadDirectory and setMultiSelect it
     * chooses the grid with TileAdapter over a list for the modes that allow a grid.
     */
    boolean previewMode;
    /**
     * True when MainActivity.isFileListed accepts the listed folder. It zeroes every read state in
     * the adapters, selects 120 dp cells and adds a tag to the status line.
     */
    boolean pictureMode;
    /**
     * Set by applyFilter for offline mode or FAT document volumes, cleared by loadDirectory;
     * passed to the sync file menu and shown in the status line.
     */
    boolean readOnly;
    /**
     * Adapter positions, not files, of the selected items. All three adapters and the selection
     * actions share it, and listings clear it because positions change with the list.
     */
    HashSet<Integer> selectedPositions = new HashSet<Integer>();
    /**
     * Name of a child to scroll to after the next listing; loadDirectory and applyFilter look for
     * an exact name match and always reset it to null afterwards.
     */
    static String pendingSelectName;
    /**
     * Multiply filter for the add-file icon when the middle byte of MainActivity.showLast is 0x01;
     * for other values the adapters clear the filter instead.
     */
    static final PorterDuffColorFilter redTintFilter =
            new PorterDuffColorFilter(
                    0xFF664100,
                    PorterDuff.Mode.MULTIPLY);
    static final PorterDuffColorFilter whiteTintFilter =
            new PorterDuffColorFilter(
                    0xFFFFFFFF,
                    PorterDuff.Mode.MULTIPLY);

    /**
     * Installs the list layout manager, one MyLinearLayoutManager reused across calls, positions
     * it, then attaches a fresh adapter: ListAdapter for mode 0x09000000 and RowAdapter for
     * anything else. A negative scrollPosition restores the saved record through
     * restoreScrollState instead. computeSpanCount runs first for ListAdapter because its holders
     * take thumbWidth and thumbHeight when they are created.
     */
    private void setAdapterForMode(int mode, int scrollPosition) {
        if (listLayout == null) listLayout = new MyLinearLayoutManager(activity);
        recyclerView.setLayoutManager(listLayout);
        if (scrollPosition >= 0) scrollToPosition(scrollPosition);
        else restoreScrollState();
        if (mode == 0x09000000) {
            computeSpanCount();
            recyclerView.setAdapter(new ListAdapter());
        } else recyclerView.setAdapter(new RowAdapter());
    }

    /**
     * Restores a record written by getTitle for MainActivity.currentEntry: position, top offset
     * and an optional grid marker, separated by tabs. For example 12, -30, grid scrolls item 12 to
     * offset -30 in either manager, while 12, -30 without the marker is ignored by the grid
     * manager; a record holding only 12 uses offset 0. A non-numeric field throws
     * NumberFormatException.
     */
    private void restoreScrollState() {
        String t = MainActivity.openedRecords.get(MainActivity.currentEntry);
        if (t != null) {
            String[] parts = t.split("\t");
            int top = 0;
            boolean britle = false;
            if (parts.length > 1) {
                top = Integer.parseInt(parts[1]);
                if (parts.length > 2 && "grid".equals(parts[2])) britle = true;
            }
            RecyclerView.LayoutManager l = recyclerView.getLayoutManager();
            if (l == listLayout)
                listLayout.scrollToPositionWithOffset(Integer.parseInt(parts[0]), top);
            else if (britle && l == gridLayout)
                gridLayout.scrollToPositionWithOffset(Integer.parseInt(parts[0]), top);
        }
    }

    /**
     * Puts the item at the top edge, offset 0, in whichever of the two managers is active; with
     * any other manager nothing happens.
     */
    private void scrollToPosition(int position) {
        RecyclerView.LayoutManager l = recyclerView.getLayoutManager();
        if (l == listLayout)
            listLayout.scrollToPositionWithOffset(position, 0);
        else if (l == gridLayout)
            gridLayout.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Comparison for the sort modes after reduction by % 8: 1 and 7 name descending, 2 modified
     * time ascending, 3 descending, 4 size ascending, 5 descending, and anything else name
     * ascending. Descending modes swap both the values and the names, so ties on time or size are
     * also broken in reverse name order.
     */
    private static int compareByMode(int mode, File fileA, File fileB) {
        if (mode == 1 || mode == 7)
            return AppUtils.compareNames(fileB.getName(), fileA.getName());
        else if (mode == 2)
            return AppUtils.compareByValueThenName(fileA.lastModified(), fileB.lastModified(),
                    fileA.getName(), fileB.getName());
        else if (mode == 3)
            return AppUtils.compareByValueThenName(fileB.lastModified(), fileA.lastModified(),
                    fileB.getName(), fileA.getName());
        else if (mode == 4)
            return AppUtils.compareByValueThenName(fileA.length(), fileB.length(),
                    fileA.getName(), fileB.getName());
        else if (mode == 5)
            return AppUtils.compareByValueThenName(fileB.length(), fileA.length(),
                    fileB.getName(), fileA.getName());
        else
            return AppUtils.compareNames(fileA.getName(), fileB.getName());
    }

    /**
     * Same mode table as compareByMode over CloudFile name, modified time and size, so local and
     * cloud listings order alike.
     */
    static int compareEntriesByMode(int mode, CloudFile a, CloudFile b) {
        if (mode == 1 || mode == 7)
            return AppUtils.compareNames(b.name(), a.name());
        else if (mode == 2)
            return AppUtils.compareByValueThenName(a.getModifiedTime(), b.getModifiedTime(),
                    a.name(), b.name());
        else if (mode == 3)
            return AppUtils.compareByValueThenName(b.getModifiedTime(), a.getModifiedTime(),
                    b.name(), a.name());
        else if (mode == 4)
            return AppUtils.compareByValueThenName(a.size(), b.size(),
                    a.name(), b.name());
        else if (mode == 5)
            return AppUtils.compareByValueThenName(b.size(), a.size(),
                    b.name(), a.name());
        else
            return AppUtils.compareNames(a.name(), b.name());
    }

    /**
     * Derives previewMode and largeThumbs for a local listing from the layout mode (sortFlags &
     * 0x0F000000) and the children. Mode 0 or a non-local current entry clears both. For
     * 0x02000000, 0x03000000 and 0x09000000 the preview is on when there is any child or the
     * add-file flag 0x4000 is set. Other modes need at least one regular file, all of them images:
     * 3 images and 1 text file give 4 against 3, so no preview, and largeThumbs holds only for
     * 0x01000000.
     */
    private void updateModeFlags(int mode, Collection<File> files) {
        if (mode == 0 || MainActivity.currentEntry.type() != StorageConstants.TYPE_FILE) {
            previewMode = false;
            largeThumbs = false;
            return;
        }
        int fileCount = 0;
        int imageFileCount = 0;
        for (File f : files) {
            if (f.isFile()) {
                fileCount++;
                String ext = AppUtils.getExtension(f.getName());
                if (AppUtils.isImageExtension(ext)) imageFileCount++;
            }
        }
        if (mode == 0x02000000) {
            previewMode = files.size() > 0 || (MainActivity.fileOpt & 0x4000) != 0;
            largeThumbs = false;
        } else if (mode == 0x03000000) {
            previewMode = files.size() > 0 || (MainActivity.fileOpt & 0x4000) != 0;
            largeThumbs = false;
        } else if (mode == 0x09000000) {
            previewMode = files.size() > 0 || (MainActivity.fileOpt & 0x4000) != 0;
            largeThumbs = false;
        } else {
            previewMode = fileCount > 0 && fileCount == imageFileCount;
            largeThumbs = mode == 0x01000000;
        }
    }

    /**
     * For the /storage folder only, merges the storage roots from BookmarkChecker that sit
     * directly under /storage and are not already listed. It also stores the full root list in
     * DriveChooser.files, which addNewFile and handleRemoteFile check paths against, so listing
     * /storage renews that list.
     */
    private void addStorageRoots(String rawPath, List<File> fileList) {
        if (rawPath.equals("/storage")) {
            final List<File> sfiles = BookmarkChecker.listStorageRoots(activity);
            DriveChooser.files = sfiles;
            for (File f : sfiles) {
                if (!fileList.contains(f) && f.getParentFile().getAbsolutePath().equals("/storage"))
                    fileList.add(f);
            }
        }
    }

    /**
     * Keeps the row check box and selectedPositions in step: an unselected position becomes
     * checked and added, and a selected one unchecked and removed.
     */
    final void toggleCheck(CheckBox checkBox, int position) {
        if (!selectedPositions.contains(position)) {
            checkBox.setChecked(true);
            selectedPositions.add(position);
        } else {
            checkBox.setChecked(false);
            selectedPositions.remove(position);
        }
    }

    /**
     * Image counterpart of toggleCheck for list and tile holders. The check icon's source follows
     * the middle byte of MainActivity.showLast, and the bitmap is cleared when hidden.
     */
    private void toggleSelectImage(ImageView checkView, int position) {
        if (!selectedPositions.contains(position)) {
            checkView.setVisibility(View.VISIBLE);
            checkView.setImageBitmap(
                    (MainActivity.showLast & 0x00FF00) == 0x100 ?
                            IconCache.getCheckmarkIcon(activity) : IconBitmaps.getCheckmarkIconLoader(activity));
            selectedPositions.add(position);
        } else {
            checkView.setVisibility(View.GONE);
            checkView.setImageBitmap(null);
            selectedPositions.remove(position);
        }
    }

    /**
     * Tap handler for local items, after activity.resolveReadable maps the file. A directory moves
     * focus to the home button and is listed through deleteFile on a background thread. A readable
     * file is opened, and anything else gets a warning dialog with the path put in place of {0}.
     */
    private void openFile(File file) {
        final File target = activity.resolveReadable(file);
        if (target.isDirectory()) {
            if (homeButton != null) homeButton.requestFocus();
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    deleteFile(target);
                }
            }, activity);
        } else if (target.canRead()) {
            activity.openFile(target, null, false, false);
        } else {
            new MessageDialog(activity, activity.getString(R.string.warning),
                    activity.getString(R.string.cannotopen)
                            .replace("{0}", target.getAbsolutePath()), false, false).resizeDialog();
        }
    }

    /**
     * Adds dir and then each parent, so the list runs from dir to the root; recursion stops at the
     * root or after depth 100. For /storage/emulated/0 it holds that path, /storage/emulated,
     * /storage and /, so the entry just before a folder is its child on the way down to external
     * storage.
     */
    private void addAncestorPaths(File dir, int depth) {
        ancestorPaths.add(dir.getAbsolutePath());
        File par = dir.getParentFile();
        if (par != null && depth < 100) addAncestorPaths(par, depth + 1);
    }

    /**
     * Builds the path label for any entry type. TYPE_FILE gives the plain absolute path. The
     * remote kinds are cast to their class, mapped to a local file by resolveFile and passed to
     * StorageUtils.resolveLabel. The bit tests run in order, so a type carrying several of these
     * bits takes the first matching branch, and a type matching none returns null.
     */
    private String describePath(FileEntry target) {
        if (target.type() == StorageConstants.TYPE_FILE)
            return ((File) target).getAbsolutePath();
        else if (target.type() == StorageConstants.TYPE_SMB)
            return StorageUtils.resolveLabel(activity,
                    ((RemoteFile) target).resolveFile(activity).getAbsolutePath());
        else if (target.type() == StorageConstants.TYPE_FTP)
            return StorageUtils.resolveLabel(activity,
                    ((FtpCloudFile) target).resolveFile(activity).getAbsolutePath());
        else if (target.type() == StorageConstants.TYPE_REMOTE)
            return StorageUtils.resolveLabel(activity,
                    ((RemoteFile) target).resolveFile(activity).getAbsolutePath());
        else if ((target.type() & StorageConstants.TYPE_DROPBOX) != 0)
            return StorageUtils.resolveLabel(activity,
                    ((DropboxFile) target).resolveFile(activity).getAbsolutePath());
        else if ((target.type() & StorageConstants.TYPE_REMOTE_STORAGE) != 0)
            return StorageUtils.resolveLabel(activity,
                    ((RemoteStorage) target).resolveFile(activity).getAbsolutePath());
        else if ((target.type() & StorageConstants.TYPE_PATH) != 0)
            return StorageUtils.resolveLabel(activity,
                    ((PathFile) target).resolveFile(activity).getAbsolutePath());
        else if ((target.type() & StorageConstants.TYPE_ONEDRIVE) != 0)
            return StorageUtils.resolveLabel(activity,
                    ((OneDriveFile) target).resolveFile(activity).getAbsolutePath());
        else if ((target.type() & StorageConstants.TYPE_WEBDAV) != 0)
            return StorageUtils.resolveLabel(activity,
                    ((WebDavFile) target).resolveFile(activity).getAbsolutePath());
        else if ((target.type() & StorageConstants.TYPE_DOCUMENT) != 0)
            return UsbVolumes.formatUsbUri(((DocumentFile2) target).getAbsolutePath());
        return null;
    }

    /**
     * List manager for every non-grid layout here. It catches IndexOutOfBoundsException from a
     * layout pass, so that exception does not propagate out of layout.
     */
    public static class MyLinearLayoutManager extends LinearLayoutManager {

        public MyLinearLayoutManager(Context c) {
            super(c);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException ex) {
                // stale adapter positions during a relayout are ignored
            }
        }

    }

    /**
     * Builds the local File comparator from the low byte of MainActivity.sortFlags. Between a
     * folder and a file, modes up to 9 other than 6 and 7 put the folder after the file; the rest
     * put it first. Two files sort by extension for 8 and 0x0E, reversed for 9 and 0x0F, with the
     * name as tie-break. Otherwise, and for two folders, compareByMode gets mode % 8, so 0x0E
     * orders folders by name ascending (14 % 8 = 6) and 0x0F descending (15 % 8 = 7).
     */
    static Comparator<File> createFileComparator() {
        return new Comparator<File>() {
            @Override
            public int compare(File fileA, File fileB) {
                int mode = MainActivity.sortFlags & 0x0000FF;
                boolean isDirA = fileA.isDirectory();
                boolean isDirB = fileB.isDirectory();
                if (isDirA && !isDirB) {
                    // The comparator reads MainActivity.sortFlags on every call. If the mode
                    // changes during a sort, the order becomes inconsistent, which is why callers
                    // wrap Collections.sort in try/catch.
                    if (mode != 6 && mode != 7 && mode <= 9) return 1;
                    else return -1;
                } else if (isDirB && !isDirA) {
                    if (mode != 6 && mode != 7 && mode <= 9)
                        return -1;
                    else return 1;
                } else if (!isDirA && !isDirB) {
                    // Extensions are compared with String.compareTo, and only equal extensions
                    // fall back to compareNames.
                    if (mode == 8 || mode == 0x0E) {
                        int result = AppUtils.getExtension(fileA.getName())
                                .compareTo(
                                        AppUtils.getExtension(fileB.getName()));
                        if (result == 0) result = AppUtils.compareNames(fileA.getName(), fileB.getName());
                        return result;
                    } else if (mode == 9 || mode == 0x0F) {
                        int result = AppUtils.getExtension(fileB.getName())
                                .compareTo(AppUtils.getExtension(fileA.getName()));
                        if (result == 0) result = AppUtils.compareNames(fileB.getName(), fileA.getName());
                        return result;
                    } else return compareByMode(mode % 8, fileA, fileB);
                } else {
                    return compareByMode(mode % 8, fileA, fileB);
                }
            }
        };
    }

    /**
     * CloudFile version of createFileComparator, using isFolder in place of isDirectory with the
     * same mode rules: mode 0 lists files before folders, and mode 6 lists folders first.
     */
    static Comparator<CloudFile> createEntryComparator() {
        return new Comparator<CloudFile>() {
            @Override
            public int compare(CloudFile a, CloudFile b) {
                int mode = MainActivity.sortFlags & 0x0000FF;
                if (a.isFolder() && !b.isFolder()) {
                    if (mode != 6 && mode != 7 && mode <= 9) return 1;
                    else return -1;
                } else if (b.isFolder() && !a.isFolder()) {
                    if (mode != 6 && mode != 7 && mode <= 9)
                        return -1;
                    else return 1;
                } else if (!a.isFolder() && !b.isFolder()) {
                    if (mode == 8 || mode == 0x0E) {
                        int result = AppUtils.getExtension(a.name())
                                .compareTo(
                                        AppUtils.getExtension(b.name()));
                        if (result == 0) result = AppUtils.compareNames(a.name(), b.name());
                        return result;
                    } else if (mode == 9 || mode == 0x0F) {
                        int result = AppUtils.getExtension(b.name())
                                .compareTo(AppUtils.getExtension(a.name()));
                        if (result == 0) result = AppUtils.compareNames(b.name(), a.name());
                        return result;
                    } else return compareEntriesByMode(mode % 8, a, b);
                } else {
                    return compareEntriesByMode(mode % 8, a, b);
                }
            }
        };
    }

    /**
     * True only while the clipboard holds mode 3 items and one of them has exactly this absolute
     * path. The adapters draw such items at alpha 0x99, and this scan runs once per bound item.
     */
    static boolean isInPendingList(String filePath) {
        if (MainActivity.clipData != null && MainActivity.clipData.mode == 3
                && MainActivity.clipData.items != null) {
            List<CloudFile> list2 = MainActivity.clipData.items;
            for (CloudFile f : list2) {
                if (filePath.equals(f.getAbsolutePath())) return true;
            }
        }
        return false;
    }

    /**
     * Lists target on the calling thread, recording history, and shows the progress dialog only if
     * the listing is still running after 400 ms.
     */
    private void navigateTo(File target) {
        loadDirectory(target, true, 400);
    }

    /**
     * Decides whether the local copy dest of a cloud entry can be opened or must be fetched first,
     * and runs onDone when it can. With ShareUtils.pendingMode it checks the cached entry list of
     * dest's folder. An entry missing from that list is downloaded, an entry whose parent is not
     * in it gets the conflict dialog, and otherwise onDone runs. In other modes an unusable dest
     * either goes to an OpenFileTask for pending kinds or to compareWithCache: 1 offers a
     * download, -1 stops and 0 runs onDone.
     */
    static void openEntry(final MainActivity activity, final CloudFile entry,
                                  final File dest, boolean hasLock, int sharingMode, boolean hasLock2,
                                  final Runnable onDone) {
        if (sharingMode == ShareUtils.pendingMode) {
            List<CloudFile> list1 = StorageUtils.loadEntryList(dest.getParentFile(), activity);
            if (!list1.contains(entry)) {
                final int[] choices = new int[1];
                // A low byte of 0xFF in ani2 preselects CHOICE_ALWAYS and also forces
                // hasLock for the download. Otherwise hasLock2 preselects CHOICE_ONCE, and with
                // neither the choice starts at 0.
                if ((MainActivity.ani2 & 0xFF) == 0xFF) {
                    choices[0] = StorageUtils.CHOICE_ALWAYS;
                    hasLock = true;
                } else if (hasLock2) {
                    choices[0] = StorageUtils.CHOICE_ONCE;
                }
                StorageUtils.downloadAndOpen(activity, entry, dest, choices, hasLock, onDone);
                return;
            } else if (!StorageUtils.hasParentEntry(list1, dest.getParentFile())) {
                final int[] choices = new int[1];
                if ((MainActivity.ani2 & 0xFF) == 0xFF)
                    choices[0] = StorageUtils.CHOICE_ALWAYS;
                else if (hasLock2) choices[0] = StorageUtils.CHOICE_ONCE;
                // choices is a one-element array, so the dialog can write its outcome for the
                // callback. STATE_SUCCESS runs onDone and a readable dest offers offline use. An
                // entry whose kind is exactly KIND_CACHED | KIND_MISSING gets the offline hint for
                // its extension, and anything else a toast.
                StorageUtils.showConflictDialog(activity, list1, dest, choices, new Runnable() {
                    @Override
                    public void run() {
                        if (choices[0] == StorageUtils.STATE_SUCCESS)
                            onDone.run();
                        else if (dest.canRead())
                            BookmarkChecker.showOfflineDialog(activity, onDone, false);
                        else if (entry.getKind() == (StorageConstants.KIND_CACHED | StorageConstants.KIND_MISSING)) {
                            StorageUtils.showOfflineHint(activity,
                                    AppUtils.getExtension(entry.name()));
                        } else {
                            Toast.makeText(activity, R.string.nofile, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return;
            }
        } else if (!BookmarkChecker.canUseFile(dest)) {
            // Pending entries are opened by a background OpenFileTask under a please-wait dialog,
            // with no cache comparison.
            if ((entry.getKind() & StorageConstants.KIND_PENDING) != 0) {
                ProgressDialogs.showPlease(activity);
                AppUtils.runInBackground(new OpenFileTask(activity, dest, entry, sharingMode, hasLock2, onDone), null);
                return;
            }
            // The cache comparison only runs when BookmarkChecker reports that dest cannot be used
            // directly.
            int hasDiff = compareWithCache(activity, dest, entry);
            if (hasDiff > 0) {
                final int[] choices = new int[1];
                // Here the always choice is preselected only for ShareUtils.modeOne with an ani2
                // low byte of 0xFF; hasLock2 alone preselects the once choice.
                if (sharingMode == ShareUtils.modeOne && (MainActivity.ani2 & 0xFF) == 0xFF) {
                    choices[0] = StorageUtils.CHOICE_ALWAYS;
                } else if (hasLock2) {
                    choices[0] = StorageUtils.CHOICE_ONCE;
                }
                StorageUtils.showDownloadDialog(activity, entry, dest, choices, new Runnable() {
                    @Override
                    public void run() {
                        if (choices[0] == StorageUtils.STATE_SUCCESS)
                            onDone.run();
                        else if (entry.getKind() == (StorageConstants.KIND_CACHED | StorageConstants.KIND_MISSING)) {
                            StorageUtils.showOfflineHint(activity,
                                    AppUtils.getExtension(entry.name()));
                        }
                    }
                }, false);
                return;
            } else if (hasDiff != 0) {
                if (hasDiff < 0 && (entry.getKind() & StorageConstants.KIND_CACHED) == 0 && dest.canRead()) {
                    BookmarkChecker.showOfflineDialog(activity, onDone, false);
                }
                return;
            }
        }
        onDone.run();
    }

    /**
     * Long-press handler for local items; the return value tells the view whether the press was
     * consumed. Presses on the current folder itself or on its parent return false. In selection
     * mode the press is consumed with no menu. Otherwise the clipboard is dropped and the action
     * bar reset. Paths that BookmarkChecker treats as external get the short menu below, and
     * others go to FileActions.showFileMenu.
     */
    private boolean showFileMenu(final File file, final int position, final View indicator) {
        if (MainActivity.currentEntry != null && MainActivity.currentEntry.type() == StorageConstants.TYPE_FILE) {
            final File cur = (File) MainActivity.currentEntry;
            if (file.getAbsolutePath().equals(cur.getAbsolutePath())) return false;
            File par = cur.getParentFile();
            if (par != null && file.getAbsolutePath().equals(par.getAbsolutePath())) return false;
        }
        if (MainActivity.selectionMode) return true;
        MainActivity.clipData = null;
        resetActionBar();
        AppUtils.vibrateShort(activity);
        if (BookmarkChecker.isExternalPath(file.getAbsolutePath())) {
            final boolean isDir = file.isDirectory();
            String[] items;
            final String ext;
            // Folders, archives and text files get three items and other files two, so index 2
            // means shortcut, text editing or structure view depending on the case.
            if (isDir) {
                ext = "";
                items = new String[]{
                        activity.getString(R.string.delete_folder),
                        activity.getString(R.string.renamefile),
                        activity.getString(R.string.shortcut_add2)
                };
            } else {
                ext = AppUtils.getExtension(file.getName());
                if (AppUtils.isArchiveExtension(ext))
                    items = new String[]{
                            activity.getString(R.string.deletefile),
                            activity.getString(R.string.renamefile),
                            activity.getString(R.string.showstructure)
                    };
                else if (AppUtils.isTextExtension(ext))
                    items = new String[]{
                            activity.getString(R.string.deletefile),
                            activity.getString(R.string.renamefile),
                            activity.getString(R.string.edittext),
                    };
                else items = new String[]{
                        activity.getString(R.string.deletefile),
                        activity.getString(R.string.renamefile),
                };
            }
            new ListDialog(activity, activity.getString(R.string.selectact), items, -1) {
                @Override
                public void onChosen() {
                    // Each action except the structure view first passes through handleRemoteFile
                    // with its own mode: 6 for editing, 1 for renaming, 0 for the delete entry.
                    // When that returns true the write-permission flow takes over and the action
                    // is not run here.
                    if (selectedIndex == 2) {
                        if (isDir) {
                            FileActions.addShortcut(activity, file);
                        } else if (AppUtils.isTextExtension(ext)) {
                            if (handleRemoteFile(position, file, indicator, 6)) return;
                            activity.openFile(file, null, false, false,
                                    2, 4, false);
                        } else {
                            // Only archives reach this branch, since other plain files have no
                            // third item; the intent carries the file and the decor view width.
                            final Intent intent = new Intent(activity, StructureActivity.class);
                            intent.putExtra("file", file);
                            intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
                            intent.setFlags(1140916224);
                            activity.startActivity(intent);
                        }
                    } else if (selectedIndex == 1) {
                        if (handleRemoteFile(position, file, indicator, 1)) return;
                        FileActions.showRenameDialog(activity, DocumentFile.fromFile(file, activity), file);
                    } else {
                        if (handleRemoteFile(position, file, indicator, 0)) return;
                        FileActions.handleItemLongClick(activity, file, position, indicator, false);
                    }
                }
            }.showDialog();
        } else {
            FileActions.showFileMenu(activity, file, position, indicator);
        }
        return true;
    }

    /**
     * Returns 1 when the file must be fetched, 0 when the local copy can be used and -1 when the
     * entry's kind reports a failure. A non-zero kind without KIND_CACHED dismisses progress
     * dialogs and posts, on the UI thread, a reauth dialog for recoverable OneDrive errors or a
     * connection toast, then returns -1. With kind 0 or KIND_CACHED, a mismatch in size or
     * modified time, or an unreadable file, gives 1; equal size and time on a readable file give
     * 0.
     */
    static int compareWithCache(final Activity activity, final File file, final CloudFile entry) {
        boolean sizeDiff = file.length() != entry.size();
        Runnable runnable;
        if (entry.getKind() != 0 && (entry.getKind() & StorageConstants.KIND_CACHED) == 0) {
            ProgressDialogs.dismissAll();
            runnable = new Runnable() {
                @Override
                public void run() {
                    if ((entry.getKind() & StorageConstants.ERROR_RECOVERABLE) != 0
                            && (entry.type() & StorageConstants.TYPE_ONEDRIVE) != 0) {
                        AccountHelper.showReauthDialog(activity, entry.getAbsolutePath(), null,
                                entry.type());
                    } else {
                        Toast.makeText(activity, R.string.cannotconnect2, Toast.LENGTH_SHORT).show();
                    }
                }
            };
        } else {
            // A size mismatch alone is enough for a fetch; modified time and readability are
            // checked only after it.
            if (sizeDiff) return 1;
            boolean modifiedDiff = file.lastModified() != entry.getModifiedTime();
            if (entry.getKind() == 0 || (entry.getKind() & StorageConstants.KIND_CACHED) != 0) {
                if (modifiedDiff) return 1;
                if (!file.canRead()) return 1;
                return 0;
            }
            ProgressDialogs.dismissAll();
            runnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.cannotconnect2, Toast.LENGTH_SHORT).show();
                }
            };
        }
        activity.runOnUiThread(runnable);
        return -1;
    }

    /**
     * Grid adapter with one tile per item, created by switchLayout after computeSpanCount has set
     * the thumbnail size. Paddings are converted from dp once per adapter, and the 20 dp left
     * padding is used when a folder shows its overlay icon.
     */
    public class TileAdapter extends RecyclerView.Adapter<TileAdapter.TileHolder> {
        final int smallPadding = AppUtils.dpToPixels(activity, 2.0F);
        final int largePadding = AppUtils.dpToPixels(activity, 20.0F);

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Binds one tile. The item is read under the items lock, and a position past the end is
         * skipped because the list can be rebuilt between a notification and the bind. The item
         * view's tag, the path label text, a tab and the position, is what removeItems and
         * onItemSelected match visible children by.
         */
        @Override
        public void onBindViewHolder(final TileHolder holder,
                      @SuppressLint("RecyclerView") final int position) {
            final FileItem item;
            synchronized (items) {
                if (position >= items.size()) return;
                item = items.get(position);
            }
            final String identity2 =
                    currentPathView.getText() + "\t" + position;
            holder.itemView.setTag(identity2);
            ShareUtils.applyEllipsize(holder.labelView, true);
            final File f = item.get();
            // A null File marks the add-file tile: default colours, the new-file icon, no check or
            // overlay, and both a tap and a long press open the new-file dialog.
            if (f == null) {
                BookmarkStore.setBackgroundByType(holder.itemView, 0);
                holder.labelView.setBackgroundColor(
                        BookmarkStore.colorTrans2(resources, 0));
                // The label tag holds two colours as focused/normal; the focus listener added in
                // onCreateViewHolder splits it and applies one of them.
                holder.labelView.setTag(BookmarkStore.colorTrans6(resources, 0) + "/" +
                        BookmarkStore.colorTrans2(resources, 0));
                holder.thumbView.setImageBitmap(IconBitmaps.getBigNewIconLoader(activity));
                if ((MainActivity.showLast & 0x00ff00) == 0x000100) {
                    holder.thumbView.setColorFilter(redTintFilter);
                } else {
                    holder.thumbView.clearColorFilter();
                }
                holder.thumbView.setTag(position);
                holder.labelView.setText(activity.getString(R.string.addfile2));
                holder.checkView.setVisibility(View.GONE);
                holder.overlayView.setVisibility(View.GONE);
                holder.labelView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addNewFile(activity, FilesystemFragmentV21.this);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        addNewFile(activity, FilesystemFragmentV21.this);
                        return true;
                    }
                });
            } else {
                // The check image shows only for selected positions in selection mode, with its
                // icon source chosen by the middle byte of showLast as in toggleSelectImage.
                if (MainActivity.selectionMode && selectedPositions.contains(position)) {
                    holder.checkView.setVisibility(View.VISIBLE);
                    if ((MainActivity.showLast & 0x00ff00) == 0x000100)
                        holder.checkView.setImageBitmap(IconCache.getCheckmarkIcon(activity));
                    else
                        holder.checkView.setImageBitmap(IconBitmaps.getCheckmarkIconLoader(activity));
                } else {
                    holder.checkView.setVisibility(View.GONE);
                }
                // With fileOpt bit 4 set, tapping the check mark deselects directly.
                if ((MainActivity.fileOpt & 4) != 0) {
                    holder.checkView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    selectedPositions.remove(position);
                                    holder.checkView.setVisibility(View.GONE);
                                }
                            });
                } else {
                    holder.checkView.setOnClickListener(null);
                }
                holder.labelView.setText(f.getName());
                final String pathA = f.getAbsolutePath();
                int readState = pictureMode ? 0 :
                        BookmarkStore.getReadState(pathA, f.isFile());
                // Items on the cut clipboard are dimmed: alpha 0x99 makes the label colour (0x99
                // << 24) | 0xFFFFFF = 0x99FFFFFF, and alpha 0xFF plain opaque white.
                int alpha = 0xFF;
                try {
                    holder.thumbView.setTag(position);
                    if (FilesystemFragmentV21.isInPendingList(pathA)) {
                        alpha = 0x99;
                    } else {
                        alpha = 0xFF;
                    }
                    if (!MainActivity.selectionMode)
                        holder.checkView.setVisibility(View.GONE);
                    holder.labelView.setTextColor((alpha << 24) | 0xffffff);
                    if (f.isDirectory()) {
                        BookmarkStore.setFolderIconStyle(
                                holder.thumbView, null, null, null,
                                readState, alpha, activity);
                        // When the top nibble of sortFlags is 1, folders get a thumbnail load with
                        // display type 512 plus a small folder overlay. Otherwise the folder icon
                        // just set is wrapped in a RippleDrawable tinted by read state.
                        if ((MainActivity.sortFlags & 0xF0000000) == 0x10000000) {
                            loadThumbnail(holder.thumbView, f, readState,
                                    position, 512, null);
                            holder.overlayView.setVisibility(View.VISIBLE);
                            holder.overlayView.setImageAlpha(alpha);
                            holder.overlayView.setImageBitmap(IconBitmaps.getSmallFolderIcon(activity));
                            holder.labelView.setPadding(largePadding,
                                    smallPadding, smallPadding, smallPadding);
                        } else {
                            holder.thumbView.setImageDrawable(new RippleDrawable(
                                    ColorStateList.valueOf(BookmarkStore.colorReadList(resources, readState)),
                                    holder.thumbView.getDrawable(), null));
                            holder.overlayView.setVisibility(View.GONE);
                            holder.labelView.setPadding(smallPadding, smallPadding,
                                    smallPadding, smallPadding);
                        }
                    } else {
                        holder.overlayView.setVisibility(View.GONE);
                        holder.labelView.setPadding(smallPadding, smallPadding,
                                smallPadding, smallPadding);
                        int dispType = MainActivity.fileTypeOf(f.getName());
                        BookmarkStore.setImageByType(
                                holder.thumbView, dispType, readState, alpha, activity);
                        // Only display types 1, 4, 8 and 16 queue a thumbnail over the type icon
                        // set just before; other types keep the type icon inside a read-state
                        // ripple.
                        if (dispType == 1 ||
                                dispType == 4 ||
                                dispType == 8 ||
                                dispType == 16) {
                            loadThumbnail(holder.thumbView, f, readState,
                                    position, dispType, null);
                        } else {
                            holder.thumbView.setImageDrawable(new RippleDrawable(
                                    ColorStateList.valueOf(BookmarkStore.colorReadList(resources, readState)),
                                    holder.thumbView.getDrawable(), null));
                        }
                    }
                } catch (Throwable ex) {
                    // a failed icon setup still gets the colours and listeners below
                }
                BookmarkStore.setBackgroundByType(holder.itemView, readState);
                holder.labelView.setBackgroundColor(BookmarkStore.colorTrans2(resources, readState));
                holder.labelView.setTag(BookmarkStore.colorTrans6(resources, readState) + "/" +
                        BookmarkStore.colorTrans2(resources, readState));
                // A tap collapses the floating menu, then opens the item or, in selection mode,
                // toggles its check image. A long press goes to showFileMenu, whose return value
                // decides whether the press is consumed.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.fabMenu.collapse();
                        if (!MainActivity.selectionMode)
                            openFile(f);
                        else toggleSelectImage(holder.checkView, position);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return showFileMenu(f, position, holder.checkView);
                    }
                });
            }
        }

        /**
         * The thumbnail and check views are sized to thumbWidth by thumbHeight at creation, so
         * their size comes from the last computeSpanCount. The focus listener ignores label tags
         * without a slash.
         */
        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.file_row_tile, parent, false);
            final TextView labelView = view.findViewById(R.id.label);
            ImageView thumbView = view.findViewById(R.id.preview);
            ImageView checkView = view.findViewById(R.id.chk);
            ImageView overlayView = view.findViewById(R.id.iconfolder);
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Object tag = labelView.getTag();
                    if (tag != null) {
                        String[] ss = String.valueOf(tag).split("/");
                        if (ss.length > 1)
                            labelView.setBackgroundColor(
                                    Integer.parseInt(hasFocus ? ss[0] : ss[1]));
                    }
                }
            });
            ViewGroup.LayoutParams lp = thumbView.getLayoutParams();
            ViewGroup.LayoutParams lp2 = checkView.getLayoutParams();
            lp2.width = lp.width = thumbWidth;
            lp2.height = lp.height = thumbHeight;
            thumbView.setLayoutParams(lp);
            checkView.setLayoutParams(lp2);
            return new TileHolder(labelView, thumbView, checkView, view, overlayView);
        }

        /**
         * Only BitmapDrawable thumbnails are handed to ArchiveReader.recycleBitmap; ripple-wrapped
         * icons fail the instanceof test and are left alone.
         */
        @Override
        public void onViewRecycled(TileHolder holder) {
            super.onViewRecycled(holder);
            Drawable d = holder.thumbView.getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                Bitmap bp = ((BitmapDrawable) d).getBitmap();
                if (bp != null) {
                    ArchiveReader.recycleBitmap(bp);
                }
            }
        }

        public class TileHolder extends RecyclerView.ViewHolder {
            TextView labelView;
            ImageView thumbView, checkView, overlayView;

            public TileHolder(TextView labelView, ImageView thumbView, ImageView checkView, View v, ImageView overlayView) {
                super(v);
                this.labelView = labelView;
                this.thumbView = thumbView;
                this.checkView = checkView;
                this.overlayView = overlayView;
            }
        }
    }

    /**
     * Plain row adapter for the list layout in every mode except 0x09000000. Of the three adapters
     * it is the only one that binds CloudFile entries, through bindEntryRow.
     */
    public class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowHolder> {
        final FilesystemFragmentV21 fragment = FilesystemFragmentV21.this;
        /**
         * Short year.month.day pattern for the size column when the sort mode is by date.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd");

        /**
         * Binds a local File row, where null means the add-file row. In selection mode the check
         * box replaces the icon, and its click listener copies the new checked state into
         * selectedPositions. The size column shows the modified date when the sort mode % 8 is 2
         * or 3 and the size otherwise: a low byte of 0x0A gives 10 % 8 = 2, so dates.
         */
        private void bindFileRow(final RowHolder holder, final int position, final File f) {
            ShareUtils.applyEllipsize(holder.labelView, false);
            if (f == null) {
                holder.checkBox.setVisibility(View.GONE);
                holder.labelView.setText(R.string.addfile2);
                BookmarkStore.setBackgroundByType(holder.itemView, 0);
                holder.sizeView.setText("");
                holder.iconView.setTag(position);
                holder.iconView.setVisibility(View.VISIBLE);
                if ((MainActivity.showLast & 0x00ff00) == 0x000100) {
                    holder.labelView.setTextColor(-10075904);
                    holder.iconView.setImageBitmap(IconCache.getNewFileIcon(activity));
                } else {
                    holder.labelView.setTextColor(-11385);
                    holder.iconView.setImageBitmap(IconBitmaps.getNewFileIcon(activity));
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addNewFile(activity, FilesystemFragmentV21.this);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        addNewFile(activity, FilesystemFragmentV21.this);
                        return true;
                    }
                });
            } else {
                if (MainActivity.selectionMode) {
                    holder.iconView.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.sizeView.setVisibility(View.VISIBLE);
                    if (selectedPositions.contains(position)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    holder.checkBox.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (holder.checkBox.isChecked()) {
                                        selectedPositions.add(position);
                                    } else {
                                        selectedPositions.remove(position);
                                    }
                                }
                            });
                } else {
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.sizeView.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.GONE);
                }
                // A bind for a position that the rebuilt list no longer has stops here, after
                // visibility is set but before texts and listeners.
                if (position >= items.size()) {
                    return;
                }
                holder.labelView.setText(f.getName());
                final String pathA = f.getAbsolutePath();
                int readState = pictureMode ? 0 :
                        BookmarkStore.getReadState(pathA, f.isFile());
                BookmarkStore.setBackgroundByType(holder.itemView, readState);
                if (f.isDirectory()) {
                    holder.sizeView.setText("");
                    // Items on the cut clipboard draw icon and label at alpha 0x99; files below
                    // also dim the size text.
                    if (FilesystemFragmentV21.isInPendingList(pathA)) {
                        BookmarkStore.setIconAndColorAlpha(activity, holder.iconView, holder.labelView, readState, 0x99);
                    } else {
                        BookmarkStore.setIconAndColorAlpha(activity, holder.iconView, holder.labelView, readState, 0xFF);
                    }
                } else {
                    int modeB = MainActivity.sortFlags & 0x00FF;
                    modeB %= 8;
                    if (modeB == 2 || modeB == 3) {
                        holder.sizeView.setText(
                                dateFormat.format(new Date(f.lastModified())));
                    } else {
                        holder.sizeView.setText(
                                AppUtils.formatFileSize(f.length()));
                    }
                    if (FilesystemFragmentV21.isInPendingList(pathA)) {
                        BookmarkStore.applyTextColorTint(holder.labelView, readState, 0x99FFFFFF);
                        BookmarkStore.applyTextColorTint(holder.sizeView, readState, 0x99FFFFFF);
                        BookmarkStore.setFileIconAlpha(activity, holder.iconView, f.getName(), readState, 0x99);
                    } else {
                        BookmarkStore.applyTextColorTint(holder.labelView, readState, 0xffffffff);
                        BookmarkStore.applyTextColorTint(holder.sizeView, readState, 0xffffffff);
                        BookmarkStore.setFileIconAlpha(activity, holder.iconView, f.getName(), readState, 0xFF);
                    }
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!MainActivity.selectionMode) openFile(f);
                        else toggleCheck(holder.checkBox, position);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return showFileMenu(f, position, holder.checkBox);
                    }
                });
            }
        }

        /**
         * Binds a CloudFile row. resolveFile gives the entry's local path; a folder gets that
         * directory created and a file gets its parent created, so local folders appear as rows
         * are shown. The read state comes from that local path, and offline mode 1 shows the local
         * file's size instead of the entry's.
         */
        private void bindEntryRow(final RowHolder holder, final int position, final CloudFile entry) {
            if (MainActivity.selectionMode) {
                holder.iconView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.sizeView.setVisibility(View.VISIBLE);
                if (selectedPositions.contains(position)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                holder.checkBox.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (holder.checkBox.isChecked()) {
                                    selectedPositions.add(position);
                                } else {
                                    selectedPositions.remove(position);
                                }
                            }
                        });
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.sizeView.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
            }
            if (position >= items.size()) {
                return;
            }
            holder.labelView.setText(entry.name());
            ShareUtils.applyEllipsize(holder.labelView, false);
            final File file = entry.resolveFile(activity);
            if (entry.isFolder()) {
                file.mkdirs();
                int readState = pictureMode ? 0 :
                        BookmarkStore.getReadState(file.getAbsolutePath(), false);
                BookmarkStore.setBackgroundByType(holder.itemView, readState);
                holder.sizeView.setText("");
                BookmarkStore.setIconAndColor(activity, holder.iconView, holder.labelView, readState);
            } else {
                file.getParentFile().mkdirs();
                int readState = pictureMode ? 0 :
                        BookmarkStore.getReadState(file.getAbsolutePath(), true);
                BookmarkStore.setBackgroundByType(holder.itemView, readState);
                BookmarkStore.applyTextColor(holder.labelView, readState);
                BookmarkStore.applyTextColor(holder.sizeView, readState);
                int modeB = MainActivity.sortFlags & 0x00FF;
                modeB %= 8;
                if (modeB == 2 || modeB == 3) {
                    holder.sizeView.setText(
                            dateFormat.format(new Date(entry.getModifiedTime())));
                } else {
                    holder.sizeView.setText(AppUtils.formatFileSize(
                            MainActivity.offlineMode == 1 ? file.length() : entry.size()));
                }
                BookmarkStore.setFileIcon(activity, holder.iconView, entry.name(), readState);
            }
            // Taps go to an ItemClickListener holding the entry, its local file, the holder and
            // the position.
            holder.itemView.setOnClickListener(
                    new ItemClickListener(this, entry, file, holder, position));
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // For a non-local current entry, long presses on the current entry itself or
                    // on its parent are not consumed. In selection mode the press is consumed
                    // without a menu; otherwise the sync menu opens, limited by readOnly.
                    if (MainActivity.currentEntry != null && MainActivity.currentEntry.type() > StorageConstants.TYPE_LOCAL_LIMIT) {
                        final CloudFile cur = (CloudFile) MainActivity.currentEntry;
                        if (entry.getAbsolutePath().equals(cur.getAbsolutePath())) return false;
                        CloudFile par = cur.getParentEntry();
                        if (par != null && entry.getAbsolutePath().equals(par.getAbsolutePath()))
                            return false;
                    }
                    if (MainActivity.selectionMode) return true;
                    AppUtils.vibrateShort(activity);
                    FileActions.showSyncFileMenu(
                            activity, entry, file, position, holder.checkBox, readOnly);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Scales the row height from the dimension resource on every bind, then reads the item
         * under the lock. Type 0 is a local File and type 100 a SelectableFileItem owning a
         * CloudFile; any other type leaves the holder's previous content.
         */
        @Override
        public void onBindViewHolder(final RowHolder holder, final int position) {
            ShareUtils.setScaledHeight(holder.itemView,
                    getResources().getDimension(R.dimen.maru_row_height2));
            final FileItem item;
            synchronized (items) {
                if (position >= items.size()) return;
                item = items.get(position);
            }
            final String identity2 =
                    currentPathView.getText() + "\t" + position;
            holder.itemView.setTag(identity2);
            if (item.getType() == 0) {
                bindFileRow(holder, position, item.get());
            } else if (item.getType() == 100) {
                bindEntryRow(holder, position, (CloudFile) ((FileItem.SelectableFileItem) item).getOwner());
            }
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = inflater.inflate(
                    R.layout.file_row_fs, parent, false);
            final TextView labelView = itemView.findViewById(R.id.label);
            TextView sizeView = itemView.findViewById(R.id.size);
            ImageView iconView = itemView.findViewById(R.id.icon);
            CheckBox checkBox = itemView.findViewById(R.id.chk);
            // Rows are made focusable so key navigation can land on them.
            itemView.setFocusable(true);
            return new RowHolder(labelView, sizeView, iconView, checkBox, itemView);
        }

        public class RowHolder extends RecyclerView.ViewHolder {
            TextView labelView, sizeView;
            ImageView iconView;
            CheckBox checkBox;

            public RowHolder(TextView labelView, TextView sizeView,
                      ImageView iconView, CheckBox checkBox, View v) {
                super(v);
                this.labelView = labelView;
                this.sizeView = sizeView;
                this.iconView = iconView;
                this.checkBox = checkBox;
            }
        }
    }

    /**
     * Single-column adapter with a thumbnail, the name and a date-and-size line, used for mode
     * 0x09000000. Its image views take thumbWidth and thumbHeight, which setAdapterForMode sets
     * before creating it.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListHolder> {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd");

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Follows TileAdapter for the add-file entry, the selection check and dimming. The
         * differences: folder thumbnails show a tiny folder icon and pass sizeView to the loader,
         * files always show the date and size line, and the icon has its own click handlers.
         */
        @Override
        public void onBindViewHolder(final ListHolder holder, @SuppressLint("RecyclerView") final int position) {
            final FileItem item;
            synchronized (items) {
                if (position >= items.size()) return;
                item = items.get(position);
            }
            final String identity2 =
                    currentPathView.getText() + "\t" + position;
            holder.itemView.setTag(identity2);
            final File f = item.get();
            if (f == null) {
                holder.checkView.setVisibility(View.GONE);
                holder.labelView.setText(R.string.addfile2);
                BookmarkStore.setBackgroundByType(holder.itemView, 0);
                holder.sizeView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setTag(position);
                holder.folderIconView.setVisibility(View.GONE);
                holder.iconView.setImageBitmap(IconBitmaps.getBigNewIconLoader(activity));
                if ((MainActivity.showLast & 0x00ff00) == 0x000100) {
                    holder.labelView.setTextColor(-10075904);
                    holder.iconView.setColorFilter(redTintFilter);
                } else {
                    holder.labelView.setTextColor(-11385);
                    holder.iconView.clearColorFilter();
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addNewFile(activity, FilesystemFragmentV21.this);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        addNewFile(activity, FilesystemFragmentV21.this);
                        return true;
                    }
                });
            } else {
                if (MainActivity.selectionMode && selectedPositions.contains(position)) {
                    holder.checkView.setVisibility(View.VISIBLE);
                    if ((MainActivity.showLast & 0x00ff00) == 0x000100)
                        holder.checkView.setImageBitmap(IconCache.getCheckmarkIcon(activity));
                    else
                        holder.checkView.setImageBitmap(IconBitmaps.getCheckmarkIconLoader(activity));
                } else {
                    holder.checkView.setVisibility(View.GONE);
                }
                if ((MainActivity.fileOpt & 4) != 0) {
                    holder.checkView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    selectedPositions.remove(position);
                                    holder.checkView.setVisibility(View.GONE);
                                }
                            });
                } else {
                    holder.checkView.setOnClickListener(null);
                }
                if (position >= items.size()) {
                    return;
                }
                holder.labelView.setText(f.getName());
                final String pathA = f.getAbsolutePath();
                int readState = pictureMode ? 0 :
                        BookmarkStore.getReadState(pathA, f.isFile());
                BookmarkStore.setBackgroundByType(holder.itemView, readState);
                holder.iconView.setTag(position);
                int alpha;
                if (FilesystemFragmentV21.isInPendingList(pathA)) {
                    alpha = 0x99;
                } else {
                    alpha = 0xFF;
                }
                if (!MainActivity.selectionMode)
                    holder.checkView.setVisibility(View.GONE);
                // folderIconView is passed to setFolderIconStyle only while folder thumbnails (top
                // nibble of sortFlags equal to 1) show it; otherwise null goes in.
                if (f.isDirectory()) {
                    ImageView folderIconView = null;
                    if ((MainActivity.sortFlags & 0xF0000000) == 0x10000000) {
                        holder.sizeView.setVisibility(View.VISIBLE);
                        holder.folderIconView.setVisibility(View.VISIBLE);
                        holder.sizeView.setText("");
                        loadThumbnail(holder.iconView, f, readState,
                                position, 512, holder.sizeView);
                        holder.folderIconView.setImageBitmap(IconBitmaps.getTinyFolderIcon(activity));
                        folderIconView = holder.folderIconView;
                    } else {
                        holder.sizeView.setVisibility(View.GONE);
                        holder.folderIconView.setVisibility(View.GONE);
                    }
                    BookmarkStore.setFolderIconStyle(holder.iconView, folderIconView, holder.labelView,
                            holder.sizeView, readState, alpha, activity);
                } else {
                    holder.sizeView.setVisibility(View.VISIBLE);
                    holder.folderIconView.setVisibility(View.GONE);
                    // The line reads the moddate label, a colon, the date, the showsize label, a
                    // colon and the formatted size. sizeView is coloured with the same alpha as
                    // the label.
                    holder.sizeView.setText(
                            activity.getString(R.string.moddate) + ":" +
                                    dateFormat.format(new Date(f.lastModified())) + " " +
                                    activity.getString(R.string.showsize) + ":" +
                                    AppUtils.formatFileSize(f.length()));
                    int color = (alpha << 24) | 0xffffff;
                    BookmarkStore.applyTextColorTint(holder.labelView, readState, color);
                    BookmarkStore.applyTextColorMasked(holder.sizeView, readState, color);
                    int dispType = MainActivity.fileTypeOf(f.getName());
                    BookmarkStore.setImageByType(holder.iconView, dispType, readState, alpha, activity);
                    if (dispType == 1 ||
                            dispType == 4 ||
                            dispType == 8 ||
                            dispType == 16) {
                        loadThumbnail(holder.iconView, f, readState,
                                position, dispType, holder.sizeView);
                    }
                }
                // Taps on the icon act like taps on the row. Its long press is consumed in
                // selection mode without a menu, while the row's long press always calls
                // showFileMenu, which itself returns early in selection mode.
                holder.iconView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (MainActivity.selectionMode)
                                    toggleSelectImage(holder.checkView, position);
                                else openFile(f);
                            }
                        });
                holder.iconView.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (!MainActivity.selectionMode)
                                    showFileMenu(f, position, holder.checkView);
                                return true;
                            }
                        });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!MainActivity.selectionMode) openFile(f);
                        else toggleSelectImage(holder.checkView, position);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showFileMenu(f, position, holder.checkView);
                        return true;
                    }
                });
            }
        }

        @Override
        public ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView =
                    inflater.inflate(R.layout.file_row_fs2, parent, false);
            final TextView labelView = itemView.findViewById(R.id.label);
            TextView sizeView = itemView.findViewById(R.id.label2);
            ImageView iconView = itemView.findViewById(R.id.icon);
            ImageView folderIconView = itemView.findViewById(R.id.iconfolder);
            // Focus that lands on the icon is passed on to the row view.
            iconView.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                itemView.requestFocus();
                            }
                        }
                    });
            ImageView checkView = itemView.findViewById(R.id.chk);
            ViewGroup.LayoutParams lp = iconView.getLayoutParams();
            ViewGroup.LayoutParams lp2 = checkView.getLayoutParams();
            lp2.width = lp.width = thumbWidth;
            lp2.height = lp.height = thumbHeight;
            iconView.setLayoutParams(lp);
            checkView.setLayoutParams(lp2);
            itemView.setFocusable(true);
            return new ListHolder(labelView, sizeView, iconView, checkView, itemView, folderIconView);
        }

        @Override
        public void onViewRecycled(ListHolder holder) {
            super.onViewRecycled(holder);
            Drawable d = holder.iconView.getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                Bitmap bp = ((BitmapDrawable) d).getBitmap();
                if (bp != null) {
                    ArchiveReader.recycleBitmap(bp);
                }
            }
        }

        public class ListHolder extends RecyclerView.ViewHolder {
            TextView labelView, sizeView;
            ImageView iconView, checkView, folderIconView;

            public ListHolder(TextView labelView, TextView sizeView,
                       ImageView iconView, ImageView checkView, View v,
                       ImageView folderIconView) {
                super(v);
                this.labelView = labelView;
                this.sizeView = sizeView;
                this.iconView = iconView;
                this.checkView = checkView;
                this.folderIconView = folderIconView;
            }
        }
    }

    /**
     * Re-evaluates the local layout and rebuilds the adapter; non-local entries are left alone,
     * and every saved scroll record is cleared first. With true, the folder is listed again on a
     * background task behind a waiting dialog so updateModeFlags sees the current children, and
     * the layout is chosen afterwards on the UI thread. With false the existing previewMode is
     * used. The grid needs previewMode and a mode strictly between 0 and 0x09000000, so 0x03000000
     * can become a grid while 0x09000000 stays a list.
     */
    @Override
    public void setMultiSelect(boolean multiSelect) {
        if (MainActivity.currentEntry == null || MainActivity.currentEntry.type() == StorageConstants.TYPE_FILE) {
            MainActivity.openedRecords.clear();
            if (multiSelect) {
                AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface di) {
                        final int mode = MainActivity.sortFlags & 0x0F000000;
                        AppUtils.runAsyncTask(new Runnable() {
                            @Override
                            public void run() {
                                // listFiles returns null for an unreadable folder; the empty list
                                // then allows a preview only through the add-file flag, and only
                                // in the modes that test it.
                                File[] files = ((File) MainActivity.currentEntry).listFiles(fileFilter);
                                ArrayList<File> toPass = new ArrayList<>();
                                if (files != null) {
                                    for (File f : files) toPass.add(f);
                                }
                                updateModeFlags(mode, toPass);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.dismissQuietly(di);
                                // The fragment may have been detached while the background listing
                                // ran.
                                if (!isAdded()) return;
                                final boolean mode2 = previewMode &&
                                        mode > 0 && mode < 0x09000000;
                                switchLayout(mode2);
                            }
                        }, activity);
                    }
                });
            } else {
                if (!isAdded()) return;
                final int mode = MainActivity.sortFlags & 0x0F000000;
                final boolean mode2 = previewMode &&
                        mode > 0 && mode < 0x09000000;
                switchLayout(mode2);
            }
        }
    }

    /**
     * Rebinds, rather than removes, the visible children whose position is in positions. Each
     * child's tag is the string of path label, tab and position set at bind time, so only bound,
     * on-screen items are refreshed, and every child must carry such a tag.
     */
    @Override
    public void removeItems(List<Integer> positions) {
        for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
            View v = recyclerView.getChildAt(i);
            String identity2 = (String) v.getTag();
            String[] idSplits = identity2.split("\t");
            Integer position = new Integer(Integer.parseInt(idSplits[1]));
            if (positions.contains(position))
                recyclerView.getAdapter().notifyItemChanged(position);
        }
    }

    /**
     * With a null dir and a non-local current entry, the cloud entry is listed again in the
     * background. Otherwise a call from the main thread moves navigateTo to a background thread
     * and calls from other threads list directly. A null dir reaches loadDirectory as null, which
     * reloads the current local folder.
     */
    @Override
    public void deleteFile(File dir) {
        if (dir == null) {
            FileEntry current = MainActivity.currentEntry;
            if (current != null && current.type() > StorageConstants.TYPE_LOCAL_LIMIT) {
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        applyFilter(
                                (CloudFile) MainActivity.currentEntry, false, true, true);
                    }
                }, activity);
                return;
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final File target = dir;
            AppUtils.runInBackground(
                    () -> navigateTo(target), activity);
        } else loadDirectory(dir, true, 400);
    }

    /**
     * Maps the selected positions to their Files in HashSet iteration order, skipping the add-file
     * entry whose File is null; positions refer to the current items list.
     */
    @Override
    public ArrayList<File> getSelectedFiles() {
        ArrayList<File> files = new ArrayList<File>();
        for (Integer key : selectedPositions) {
            FileItem item = items.get(key);
            if (item.get() != null)
                files.add(item.get());
        }
        return files;
    }

    /**
     * Removes consecutive duplicates from history in place and returns that same list, so A, A, B,
     * A becomes A, B, A; repeats that are not adjacent stay.
     */
    @Override
    public ArrayList<Object> getSelectedItems() {
        Object prev = null;
        for (Iterator<Object> i = history.iterator(); i.hasNext(); ) {
            Object value = i.next();
            if (value.equals(prev)) {
                i.remove();
            } else {
                prev = value;
            }
        }
        return history;
    }

    /**
     * Like getSelectedFiles but keyed by position, again leaving out the add-file entry.
     */
    @Override
    public HashMap<Integer, File> getFileMap() {
        HashMap<Integer, File> files = new HashMap<Integer, File>();
        for (Integer key : selectedPositions) {
            FileItem item = items.get(key);
            if (item.get() != null)
                files.put(key, item.get());
        }
        return files;
    }

    /**
     * A View target is focused directly. Any other target is compared with the visible children's
     * tags, and with no match or a null target the first visible child gets focus; with no
     * children nothing happens.
     */
    @Override
    public void onItemSelected(final Object target) {
        if (target != null && (target instanceof View)) {
            ((View) target).requestFocus();
            return;
        }
        final int count = recyclerView.getChildCount();
        if (count > 0) {
            if (target != null) {
                for (int i = 0; i < count; i++) {
                    View v = recyclerView.getChildAt(i);
                    if (target.equals(v.getTag())) {
                        v.requestFocus();
                        return;
                    }
                }
            }
            recyclerView.getChildAt(0).requestFocus();
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later rebuilds.
     */
    @Override
    public ArrayList<FileItem> getFileItems() {
        return items;
    }

    /**
     * Toggles select-all and rebinds. When the selection already covers the item count it is
     * cleared; otherwise every position from 0 to count - 1 is added. With 5 items and 2 selected,
     * all 5 become selected and a second call clears them. The add-file entry's position is
     * included, though getSelectedFiles skips it.
     */
    @Override
    public void refresh() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter.getItemCount();
        if (selectedPositions.size() >= count) {
            selectedPositions.clear();
        } else {
            for (int i = 0; i < count; i++) {
                selectedPositions.add(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only KEYCODE_DEL is handled, by moving focus to the go-parent button when it exists.
     */
    @Override
    public void setSortMode(int mode) {
        if (mode == KeyEvent.KEYCODE_DEL && goParentView != null) {
            goParentView.requestFocus();
        }
    }

    /**
     * For the grid, the span count is computed first, which also sets the thumbnail size
     * TileAdapter holders use; the grid manager is created once and only re-spanned later.
     * Non-grid goes through setAdapterForMode with -1, so both paths restore the saved scroll
     * record.
     */
    private void switchLayout(boolean grid) {
        if (recyclerView == null) return;
        if (grid) {
            final int spanCount = computeSpanCount();
            if (gridLayout == null)
                gridLayout = new GridLayoutManager(activity, spanCount);
            else gridLayout.setSpanCount(spanCount);
            recyclerView.setLayoutManager(gridLayout);
            restoreScrollState();
            recyclerView.setAdapter(new TileAdapter());
        } else setAdapterForMode(MainActivity.sortFlags & 0x0F000000, -1);
    }

    /**
     * Updates the bottom status line. With fileOpt bit 0x10000000, it counts files, folders and
     * total size. Cloud entries are counted from their metadata, except in offline mode, where the
     * local file is used. Text between '#' marks is highlighted by AppUtils.
     */
    @Override
    public void onBack() {
        if (items.size() > 0) {
            if ((MainActivity.fileOpt & 0x10000000) != 0) {
                long totalSize = 0;
                int fileCount = 0, folderCount = 0;
                // Cloud items count from entry metadata unless offline mode is 1. In that case, as
                // for local items, their local File is used, and anything isFile rejects,
                // including a path with no file, is counted as a folder. The add-file entry has no
                // File and is skipped.
                for (FileItem item : items) {
                    if (item.getType() == 100
                            && MainActivity.offlineMode != 1) {
                        CloudFile entry = (CloudFile)
                                ((FileItem.SelectableFileItem) item).getOwner();
                        if (entry != null) {
                            if (!entry.isFolder()) {
                                fileCount++;
                                totalSize += entry.size();
                            } else {
                                folderCount++;
                            }
                        }
                    } else {
                        File f = item.get();
                        if (f != null) {
                            if (f.isFile()) {
                                fileCount++;
                                totalSize += f.length();
                            } else {
                                folderCount++;
                            }
                        }
                    }
                }
                bottomStatus.setVisibility(View.VISIBLE);
                // The count line gets one highlighted mode tag, with offline (shown together with
                // read-only) first, then picture mode, then read-only.
                if (pictureMode || readOnly || MainActivity.offlineMode == 1) {
                    String modeStr;
                    if (MainActivity.offlineMode == 1) modeStr = getString(R.string.offline) + "+" + getString(R.string.readonly);
                    else if (pictureMode) modeStr = getString(R.string.picturemode);
                    else modeStr = getString(R.string.readonly);
                    bottomStatus.setText(
                            AppUtils.highlightText(
                                    getString(R.string.statusf)
                                            .replace("{0}", String.valueOf(fileCount))
                                            .replace("{1}", String.valueOf(folderCount))
                                            .replace("{2}", AppUtils.formatFileSize(totalSize))
                            + "  #" + modeStr + "#"));
                } else {
                    bottomStatus.setText(
                            getString(R.string.statusf)
                                    .replace("{0}", String.valueOf(fileCount))
                                    .replace("{1}", String.valueOf(folderCount))
                                    .replace("{2}", AppUtils.formatFileSize(totalSize)));
                }
                return;
            }
            // Without the count flag a single highlighted tag is shown, in the order picture mode,
            // read-only, offline; an empty list shows only the offline tag.
            if (pictureMode) {
                bottomStatus.setVisibility(View.VISIBLE);
                bottomStatus.setText(
                        AppUtils.highlightText(
                                "#" + getString(R.string.picturemode) + "#"));
                return;
            }
            if (readOnly) {
                bottomStatus.setVisibility(View.VISIBLE);
                bottomStatus.setText(
                        AppUtils.highlightText(
                                "#" + getString(R.string.readonly) + "#"));
                return;
            }
            if (MainActivity.offlineMode == 1) {
                bottomStatus.setVisibility(View.VISIBLE);
                bottomStatus.setText(
                        AppUtils.highlightText(
                                "#" + getString(R.string.offline) + "#"));
                return;
            }
        } else if (MainActivity.offlineMode == 1) {
            bottomStatus.setVisibility(View.VISIBLE);
            bottomStatus.setText(
                    AppUtils.highlightText(
                            "#" + getString(R.string.offline) + "#"));
            return;
        }
        bottomStatus.setVisibility(View.GONE);
    }

    /**
     * Returns the scroll record that restoreScrollState reads: the first visible position, a tab,
     * the top of the first child, and for the grid a tab and grid. First visible item 12 at top
     * -30 in a grid gives 12, -30, grid. It is null with no child or another manager, and
     * loadDirectory and applyFilter then store nothing.
     */
    @Override
    public String getTitle() {
        String identity2 = null;
        RecyclerView.LayoutManager lastLayout =
                recyclerView.getLayoutManager();
        if (lastLayout == listLayout) {
            View v = recyclerView.getChildAt(0);
            if (v != null)
                identity2 = listLayout.findFirstVisibleItemPosition() + "\t" + v.getTop();
        } else if (lastLayout == gridLayout) {
            View v = recyclerView.getChildAt(0);
            if (v != null)
                identity2 = gridLayout.findFirstVisibleItemPosition() + "\t" + v.getTop() + "\tgrid";
        }
        return identity2;
    }

    /**
     * Collects the selected Files, skipping the add-file entry, and hands them to
     * FileActions.showDeleteDialog.
     */
    @Override
    public void shareFile(Uri uri, String mimeType) {
        final ArrayList<File> files = new ArrayList<File>();
        for (Integer key : selectedPositions) {
            FileItem item = items.get(key);
            if (item.get() != null)
                files.add(item.get());
        }
        FileActions.showDeleteDialog(files, activity, false, null);
    }

    /**
     * Sets up the views and starts the first listing. Screen size in dp is the default display's
     * pixel size divided by density. onDone runs as soon as homeButton is found because it labels
     * that button. Comparators, filters and the thumbnail executor are all created before any
     * listing or bind can use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.inflater = inflater;
        activity = (MainActivity) getActivity();
        resources = activity.getResources();
        final Display display =
                activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        density = resources.getDisplayMetrics().density;
        screenWidthDp = (float) outMetrics.widthPixels / density;
        screenHeightDp = (float) outMetrics.heightPixels / density;
        final View view =
                inflater.inflate(R.layout.filesystem_fragment, container, false);
        homeButton = view.findViewById(R.id.previous);
        onDone();
        refreshView = view.findViewById(R.id.refresh);
        goParentView = view.findViewById(R.id.goparent);
        sortButton = view.findViewById(R.id.sort);
        checkAllView = view.findViewById(R.id.checkall);
        cancelView = view.findViewById(R.id.cancel);
        deleteAllView = view.findViewById(R.id.deleteall);
        copyAllView = view.findViewById(R.id.copyall);
        cutAllView = view.findViewById(R.id.cutall);
        pasteAllView = view.findViewById(R.id.pasteall);
        createFolderView = view.findViewById(R.id.createf);
        fileComparator = createFileComparator();
        entryComparator = createEntryComparator();
        currentPathView = view.findViewById(R.id.currpath_name2);
        currentPathView.setFocusable(false);
        currentPathView.setSelected(true);
        bottomStatus = view.findViewById(R.id.bottomstatus);
        noContentView = view.findViewById(R.id.nocontent);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        if ((MainActivity.fileOpt2 & 0x100) != 0)
            recyclerView.setVerticalScrollBarEnabled(true);
        else
            recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        initFilters();
        thumbExecutor = StorageUtils.createExecutor(2, 4);
        // With no current entry the label shows the external storage directory, the same folder
        // loadDirectory(null) falls back to.
        final FileEntry initialEntry =
                MainActivity.currentEntry != null ? MainActivity.currentEntry : new DocumentFile(
                Environment.getExternalStorageDirectory());
        updatePathLabel(initialEntry);
        noContentView.setVisibility(View.VISIBLE);
        // On Android 11 and later the folder is listed only when all-files access is granted.
        // Otherwise the empty view shows the permission message and nothing is loaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
            noContentView.setText(R.string.listing);
            final FileEntry target = MainActivity.currentEntry;
            final Runnable onDone;
            // Cloud entries are listed with applyFilter and local ones with loadDirectory(null),
            // both off the UI thread since they read storage.
            if (target != null && target.type() > StorageConstants.TYPE_LOCAL_LIMIT) {
                onDone = new Runnable() {
                    @Override
                    public void run() {
                        applyFilter((CloudFile) MainActivity.currentEntry,
                                false, true, true);
                    }
                };
            } else {
                onDone = new Runnable() {
                    @Override
                    public void run() {
                        loadDirectory(null, true, 400);
                    }
                };
            }
            AppUtils.runInBackground(onDone, activity);
        } else {
            noContentView.setText(R.string.noperm);
            noContentView.setTextColor(activity.getResources().getColor(R.color.warn_text));
        }
        return view;
    }

    /**
     * Returns the toolbar to browse state. With a clipboard pending, paste and create-folder
     * replace refresh and sort, and the floating menu hides. Otherwise the floating menu shows
     * only when fileOpt2 bit 0x08 is clear and MainActivity.expand is 1. Selection buttons hide,
     * the selection is cleared and the adapter rebinds, so an adapter must already be set.
     */
    @Override
    public void resetActionBar() {
        if (MainActivity.clipData != null) {
            refreshView.setVisibility(View.GONE);
            sortButton.setVisibility(View.GONE);
            pasteAllView.setVisibility(View.VISIBLE);
            createFolderView.setVisibility(View.VISIBLE);
            activity.fabMenu.setVisibility(View.GONE);
        } else {
            refreshView.setVisibility(View.VISIBLE);
            sortButton.setVisibility(View.VISIBLE);
            pasteAllView.setVisibility(View.GONE);
            createFolderView.setVisibility(View.GONE);
            if ((MainActivity.fileOpt2 & 0x08) == 0
                    && MainActivity.expand == 1)
                activity.fabMenu.setVisibility(View.VISIBLE);
        }
        homeButton.setVisibility(View.VISIBLE);
        goParentView.setVisibility(View.VISIBLE);
        checkAllView.setVisibility(View.GONE);
        copyAllView.setVisibility(View.GONE);
        cutAllView.setVisibility(View.GONE);
        deleteAllView.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        selectedPositions.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Lists a local folder; it does file I/O, so it must run off the UI thread, and it posts all
     * view work. A null file reloads the current local entry and does not count as a change.
     * Otherwise moving to a different folder saves the old entry's scroll record and, when
     * historically is true, pushes it onto history. With neither, the external storage directory
     * is listed. The finally block clears listing and dismisses progress as soon as the background
     * part ends, possibly before the posted rebuild runs.
     */
    @Override
    public void loadDirectory(File file, boolean historically, final int delay) {
        MainActivity.listingAborted = false;
        MainActivity.listing = true;
        MainActivity.offlineMode = 0;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.selectionMode) {
                    MainActivity.selectionMode = false;
                    resetActionBar();
                }
                // The delayed check means a listing that ends within delay ms never shows the
                // dialog, since listing is already false by then; a delay of 0 shows it at once
                // and a negative delay never.
                if (delay > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.listing) {
                                ProgressDialogs.getDownloadDialog(activity);
                            }
                        }
                    }, delay);
                } else if (delay == 0) {
                    ProgressDialogs.getDownloadDialog(activity);
                }
            }
        });
        try {
            final boolean changed;
            if (file == null) {
                FileEntry current = MainActivity.currentEntry;
                if (current != null && current.type() == StorageConstants.TYPE_FILE) {
                    file = (File) MainActivity.currentEntry;
                } else {
                    file = null;
                }
                changed = false;
            } else {
                changed = !file.equals(MainActivity.currentEntry);
                if (changed && MainActivity.currentEntry != null) {
                    String title = getTitle();
                    if (title != null) {
                        MainActivity.openedRecords.put(MainActivity.currentEntry, title);
                    }
                    if (historically) history.add(MainActivity.currentEntry);
                }
                // For local listings currentEntry always holds a DocumentFile wrapping the folder.
                MainActivity.currentEntry = new DocumentFile(file);
            }
            if (file == null) {
                file = Environment.getExternalStorageDirectory();
                MainActivity.currentEntry = new DocumentFile(file);
            }
            final File dir = file;
            // A null result from listFiles, an unreadable folder, leads to the ancestor branch
            // below instead of an error.
            File[] files = dir.listFiles(fileFilter);
            pictureMode = MainActivity.isFileListed(dir);
            readOnly = false;
            final ArrayList<File> list = new ArrayList<>();
            if (files != null) {
                for (File child : files) {
                    list.add(child);
                }
                addStorageRoots(dir.getAbsolutePath(), list);
                try {
                    Collections.sort(list, fileComparator);
                } catch (Exception ex) {
                    // an inconsistent comparator leaves the list unsorted
                }
            } else {
                // unreadable ancestors of the external storage still lead down to it
                File externalStorage = Environment.getExternalStorageDirectory();
                // An indexOf of 0 means dir's path is a prefix of the external storage path.
                if (externalStorage.getAbsolutePath().indexOf(dir.getAbsolutePath()) == 0) {
                    if (ancestorPaths == null) {
                        ancestorPaths = new ArrayList<>();
                        addAncestorPaths(externalStorage, 0);
                    }
                    int index = ancestorPaths.indexOf(dir.getAbsolutePath());
                    // Index 0 is external storage itself and gets no entry. For an ancestor, the
                    // next path towards external storage is listed as its only child, so
                    // /storage/emulated shows /storage/emulated/0.
                    if (index > 0) {
                        list.add(new File(ancestorPaths.get(index - 1)));
                    }
                    addStorageRoots(dir.getAbsolutePath(), list);
                    // Sorting only matters when addStorageRoots has added more entries.
                    if (list.size() > 1) {
                        try {
                            Collections.sort(list, fileComparator);
                        } catch (Exception ex) {
                            // an inconsistent comparator leaves the list unsorted
                        }
                    }
                }
            }
            // Read states are loaded once per activity, before any adapter asks BookmarkStore for
            // them.
            if (!activity.searching) {
                activity.searching = true;
                BookmarkStore.reloadFromTokens(activity);
            }
            final int mode = MainActivity.sortFlags & 0x0F000000;
            updateModeFlags(mode, list);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    // The index of the first child named pendingSelectName is noted while the
                    // items are rebuilt, so the layout steps below can scroll to it.
                    items.clear();
                    int nameIdx = -1;
                    int count = 0;
                    for (File child : list) {
                        if (child.getName().equals(pendingSelectName)) {
                            nameIdx = count;
                        }
                        items.add(new FileItem.SelectableFileItem(child, child.getName()));
                        count++;
                    }
                    pendingSelectName = null;
                    // With fileOpt bit 0x4000, a null File item is appended as the "add file"
                    // tile. It is added only when the folder is writable: by File.canWrite for
                    // internal paths, and through BookmarkChecker for external ones.
                    if ((MainActivity.fileOpt & 0x4000) != 0) {
                        boolean external = BookmarkChecker.isExternalPath(dir.getAbsolutePath());
                        if (!external && dir.canWrite()
                                || external && BookmarkChecker.canWriteExternal(dir.getAbsolutePath())) {
                            items.add(new FileItem.SelectableFileItem(null, null, true));
                        }
                    }
                    // For modes other than 0 and 0x09000000, the manager follows previewMode. The
                    // adapter is kept and only rebound when the folder is unchanged and the
                    // manager already matches: grid with preview, or list without. A list manager
                    // while previewMode is true fails the second test, so switchLayout(true)
                    // installs the grid, and a new folder always goes through switchLayout.
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                    if (mode != 0 && mode != 0x09000000) {
                        if (lm != null && !changed) {
                            if ((lm != gridLayout || previewMode) && (lm != listLayout || !previewMode)) {
                                selectedPositions.clear();
                                if (nameIdx >= 0) scrollToPosition(nameIdx);
                                recyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                switchLayout(previewMode);
                            }
                        } else {
                            switchLayout(previewMode);
                        }
                    } else {
                        // Modes 0 and 0x09000000 always use the list manager, and 0x09000000 first
                        // rebuilds it with ListAdapter. The adapter and scroll position are kept
                        // only when the folder and mode are unchanged; otherwise setAdapterForMode
                        // scrolls to the pending name or the saved record.
                        selectedPositions.clear();
                        if (mode == 0x09000000) {
                            switchLayout(false);
                        }
                        if (lm != null && !changed && lastMode == mode) {
                            if (nameIdx >= 0) scrollToPosition(nameIdx);
                            else restoreScrollState();
                            recyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                            setAdapterForMode(mode, nameIdx);
                        }
                        lastMode = mode;
                    }
                    updatePathLabel(MainActivity.currentEntry);
                    if (items.size() > 0) {
                        noContentView.setVisibility(View.GONE);
                        onBack();
                        // The picture-mode guide appears on each such listing until confirmed
                        // once, which sets guide bit 0x1000 and saves the preferences.
                        if (pictureMode && (MainActivity.guide & 0x1000) == 0) {
                            new MessageDialog(activity, activity.getString(R.string.picturemode),
                                    activity.getString(R.string.picturemode_desc), false,
                                    false) {
                                @Override
                                public void onConfirmed() {
                                    MainActivity.guide |= 0x1000;
                                    MainActivity.savePreferences(activity);
                                }
                            }.resizeDialog();
                        }
                    } else {
                        // An empty result shows the no-content text and hides the status line.
                        noContentView.setText(R.string.notext2);
                        noContentView.setVisibility(View.VISIBLE);
                        noContentView.setTextColor(AppUtils.resolveThemeAttr(activity, R.attr.myBaseText));
                        bottomStatus.setVisibility(View.GONE);
                    }
                }
            });
        } finally {
            MainActivity.listing = false;
            ProgressDialogs.dismissAll();
        }
    }

    /**
     * Fills activity and resources if they are still null when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity == null) {
            activity = (MainActivity) getActivity();
            resources = activity.getResources();
        }
    }

    /**
     * Labels the home button as go-home when there are no favorites, and as shortcut otherwise.
     */
    @Override
    public void onDone() {
        homeButton.setText(
                MainActivity.favorites == null ? R.string.gohome : R.string.shortcut);
    }

    /**
     * Lists a CloudFile entry, off the UI thread like loadDirectory. Offline mode 1 reads the
     * children through BookmarkChecker.listChildren, and otherwise the entry lists itself; both
     * run holding the activity's monitor, so listings that lock the activity do not overlap. Cloud
     * listings use mode 0 with previewMode, largeThumbs and pictureMode off. With refresh, the
     * cached entry list of the local folder is reconciled with the fresh listing afterwards.
     */
    @Override
    public void applyFilter(final CloudFile newEntry,
                            boolean historically, final boolean refresh,
                            final boolean dismissProgress) {
        MainActivity.listingAborted = false;
        MainActivity.listing = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.selectionMode) {
                    MainActivity.selectionMode = false;
                    FilesystemFragmentV21.this.resetActionBar();
                }
                if (previewMode && (MainActivity.sortFlags & 0xFF000000) != 0) {
                    Toast.makeText(activity,
                            R.string.nopreviewinremote2,
                            Toast.LENGTH_SHORT).show();
                }
                ProgressDialogs.showPlease(activity);
            }
        });
        try {
            final boolean changed =
                    newEntry != null && !newEntry.equals(MainActivity.currentEntry);
            if (changed) {
                if (MainActivity.currentEntry != null) {
                    String title = getTitle();
                    if (title != null) {
                        MainActivity.openedRecords.put(MainActivity.currentEntry, title);
                    }
                    if (historically) history.add(MainActivity.currentEntry);
                }
            }
            MainActivity.currentEntry = newEntry;
            final List<CloudFile> entries;
            synchronized (activity) {
                if (MainActivity.offlineMode == 1)
                    entries = BookmarkChecker.listChildren(
                            activity, newEntry, nameFilter);
                else
                    entries = newEntry.listEntries(nameFilter);
            }
            pictureMode = false;
            // Read-only when offline, or for a document entry when UsbVolumes reports a FAT
            // volume.
            readOnly = MainActivity.offlineMode == 1
                    || newEntry.type() == StorageConstants.TYPE_DOCUMENT && UsbVolumes.isFatVolume();
            try {
                // A sort failure leaves the list in listing order and posts an error report that
                // includes the entry list.
                Collections.sort(entries, entryComparator);
            } catch (Exception ex) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.sendErrorReport(activity,
                                "sort error:" + ex.getClass().getName() + ":" +
                                        ex.getMessage() +
                                        '\n' + entries, R.string.errormail_title);
                    }
                });
            }
            previewMode = false;
            largeThumbs = false;
            if (!activity.searching) {
                activity.searching = true;
                BookmarkStore.reloadFromTokens(activity);
            }
            activity.runOnUiThread(new Runnable() {
                // Lists d again with history, without refresh and without dismissing progress;
                // used when the offline dialog is accepted.
                private void reapply(final CloudFile d) {
                    applyFilter(d, true, false, false);
                }

                @Override
                public void run() {
                    try {
                        if (!isAdded()) return;
                        items.clear();
                        int count = 0;
                        int nameIdx = -1;
                        for (CloudFile f : entries) {
                            if (f.name().equals(pendingSelectName)) {
                                nameIdx = count;
                            }
                            // Each item wraps the entry together with its local file from
                            // resolveFile, so getSelectedFiles and onBack can use the local path.
                            items.add(new FileItem.SelectableFileItem(f,
                                    f.resolveFile(activity), f.name()));
                            count++;
                        }
                        pendingSelectName = null;
                        final RecyclerView.LayoutManager lm;
                        lm = recyclerView.getLayoutManager();
                        selectedPositions.clear();
                        // The same entry with a layout present keeps the adapter and scroll;
                        // anything else is rebuilt with mode 0, which gives RowAdapter.
                        if (lm != null && !changed) {
                            if (nameIdx >= 0) scrollToPosition(nameIdx);
                            else restoreScrollState();
                            recyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                            setAdapterForMode(0, nameIdx);
                        }
                        lastMode = 0;
                        updatePathLabel(MainActivity.currentEntry);
                        if (items.size() > 0) {
                            noContentView.setVisibility(View.GONE);
                            onBack();
                        } else {
                            noContentView.setVisibility(View.VISIBLE);
                            noContentView.setTextColor(AppUtils.resolveThemeAttr(
                                    activity, R.attr.myBaseText));
                            // Empty remote listings are explained from the entry's kind bits,
                            // checked in order: connect error, then recoverable error with a
                            // reauth dialog per storage type, then any other low 16 bits as a
                            // generic connection failure.
                            if (MainActivity.offlineMode != 1) {
                                if ((newEntry.getKind() & StorageConstants.ERROR_CONNECT) != 0) {
                                    noContentView.setText(
                                            AppUtils.highlightText(
                                                    getString(R.string.notext2)
                                                            + "\n\n#" +
                                                            getString(R.string.cannotconnect4) + "#"));
                                    // For WebDAV entries whose mode lacks bit 2 (encoding), the URL-encoding
                                    // help is also shown.
                                    if (newEntry.type() == StorageConstants.TYPE_WEBDAV
                                            && (((WebDavFile) newEntry).getMode() & 2) == 0) {
                                        WebDavUtil.showUrlEncodingHelp(activity);
                                    }
                                } else if ((newEntry.getKind() & StorageConstants.ERROR_RECOVERABLE) != 0) {
                                    noContentView
                                            .setText(AppUtils
                                                    .highlightText(
                                                            getString(R.string.notext2)
                                                                    + "\n\n#"
                                                                    + getString(R.string.reauth2)
                                                                    + "#"));
                                    if (newEntry.type() == StorageConstants.TYPE_PATH) {
                                        AccountHelper.showReauthDialog(
                                                activity,
                                                newEntry.getAbsolutePath(),
                                                null, StorageConstants.TYPE_PATH);
                                    } else if ((newEntry.type() & StorageConstants.TYPE_DROPBOX) != 0) {
                                        DropboxHelper.showReauthDialog(
                                                activity,
                                                newEntry.getAbsolutePath(),
                                                null);
                                    } else if ((newEntry.type() & StorageConstants.TYPE_ONEDRIVE) != 0) {
                                        AccountHelper.showReauthDialog(
                                                activity,
                                                newEntry.getAbsolutePath(),
                                                null, newEntry.type());
                                    }
                                } else if ((newEntry.getKind() & 0xffff) > 0) {
                                    noContentView.setText(AppUtils.highlightText(
                                            getString(R.string.notext2)
                                                    + "\n\n#"
                                                    + getString(R.string.cannotconnect2)
                                                    + '#'));
                                    // The offline dialog opens only while the view pager shows
                                    // page 0; accepting it lists the entry again through reapply.
                                    if (MainActivity.viewPager.getCurrentItem() == 0) {
                                        BookmarkChecker.showOfflineDialog(activity, new Runnable() {
                                            @Override
                                            public void run() {
                                                reapply(newEntry);
                                            }
                                        }, true);
                                    }
                                } else {
                                    noContentView.setText(R.string.notext2);
                                }
                                bottomStatus.setVisibility(View.GONE);
                            } else {
                                noContentView.setText(getString(R.string.notext2));
                                onBack();
                            }
                        }
                    } finally {
                        // The UI step also clears listing, and dismisses progress when asked to or
                        // when offline, so offline listings close the dialog even when
                        // dismissProgress is false.
                        MainActivity.listing = false;
                        if (dismissProgress || MainActivity.offlineMode == 1) ProgressDialogs.dismissAll();
                    }
                }
            });
            // Runs on the background thread after the UI step is posted. With fileFilter bit 2,
            // each cached entry is matched by name to the fresh list. Size and modified time are
            // copied over when they differ, names no longer listed are removed, and the list is
            // saved only if something changed. Cached a (10 bytes) and b against fresh a (12
            // bytes) updates a to 12, drops b and saves.
            if (refresh) {
                File dir = newEntry.resolveFile(activity);
                if ((MainActivity.fileFilter & 2) != 0) {
                    final List<CloudFile> cached = StorageUtils.loadEntryList(dir, activity);
                    boolean changed2 = false;
                    for (Iterator<CloudFile> i = cached.iterator(); i.hasNext(); ) {
                        CloudFile entry = i.next();
                        boolean found = false;
                        for (CloudFile f : entries) {
                            if (entry.name().equals(f.name())) {
                                found = true;
                                if (entry.size() != f.size() ||
                                        entry.getModifiedTime() != f.getModifiedTime()) {
                                    entry.setLength(f.size());
                                    entry.setModifiedTime(f.getModifiedTime());
                                    changed2 = true;
                                }
                            }
                        }
                        if (!found) {
                            changed2 = true;
                            i.remove();
                        }
                    }
                    if (changed2) {
                        StorageUtils.saveEntryList(cached, dir, activity);
                    }
                }
            }
        } finally {
            MainActivity.listing = false;
            if (dismissProgress) ProgressDialogs.dismissAll();
        }
    }

    /**
     * describePath returns null for a type it does not recognise, and that null is what the label
     * is given.
     */
    private void updatePathLabel(FileEntry e) {
        currentPathView.setText(describePath(e));
        currentPathView.setSelected(true);
    }

    /**
     * Queues a ThumbnailLoader on thumbExecutor with the position, display type and optional text
     * view. The adapters set the image view's tag to the position before calling, and nothing is
     * queued until computeSpanCount has set both thumbnail sizes.
     */
    void loadThumbnail(ImageView imageView, File file, int state,
                               int position, int dispType, TextView textView) {
        if (thumbWidth != 0 && thumbHeight != 0) {
            thumbExecutor.execute(new ThumbnailLoader(
                    this, imageView, position, dispType,
                    file, textView, state));
        }
    }

    /**
     * Both filters read MainActivity.fileFilter on every call, so flag changes take effect without
     * rebuilding them.
     */
    void initFilters() {
        fileFilter = createFileFilter();
        nameFilter = createNameFilter();
    }

    /**
     * Filter for local listings. Folders pass unless their name starts with a dot, and bit
     * 0x200000 lets those through too. Files pass by category bits tried in order: 1 text, 2
     * images, 4 archives, 8 pdf, 0x20 epub, 0x10 audio. After them, bit 0x100000 takes files that
     * are neither a supported type nor audio. With fileFilter 2 alone, images pass and text files
     * do not.
     */
    static FileFilter createFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return (MainActivity.fileFilter & 0x200000) != 0 ||
                            !f.getName().startsWith(".");
                } else {
                    String ext = AppUtils.getExtension(f.getName());
                    if ((MainActivity.fileFilter & 1) != 0
                            && AppUtils.isTextExtension(ext)) {
                        return true;
                    } else if ((MainActivity.fileFilter & 2) != 0
                            && AppUtils.isImageExtension(ext)) {
                        return true;
                    } else if ((MainActivity.fileFilter & 4) != 0
                            && AppUtils.isArchiveExtension(ext)) {
                        return true;
                    } else if ((MainActivity.fileFilter & 8) != 0
                            && "pdf".equals(ext)) {
                        return true;
                    } else if ((MainActivity.fileFilter & 0x20) != 0
                            && "epub".equals(ext)) {
                        return true;
                    } else if ((MainActivity.fileFilter & 0x10) != 0
                            && AppUtils.isAudioExtension(ext)) {
                        return true;
                    } else if ((MainActivity.fileFilter & 0x100000) != 0) {
                        if (!AppUtils.isSupportedFileType(ext)
                                && !AppUtils.isAudioExtension(ext))
                            return true;
                        else return false;
                    } else return false;
                }
            }
        };
    }

    /**
     * Filter for CloudFile listings. With view false everything passes; with view true folders are
     * rejected and files pass by the same category bits as createFileFilter.
     */
    static EntryFilter createNameFilter() {
        return new EntryFilter() {
            @Override
            public boolean accept(String name, boolean isFile, boolean view) {
                if (!view) return true;
                if (!isFile) return false;
                String ext = AppUtils.getExtension(name);
                if ((MainActivity.fileFilter & 1) != 0
                        && AppUtils.isTextExtension(ext))
                    return true;
                else if ((MainActivity.fileFilter & 2) != 0
                        && AppUtils.isImageExtension(ext))
                    return true;
                else if ((MainActivity.fileFilter & 4) != 0
                        && AppUtils.isArchiveExtension(ext))
                    return true;
                else if ((MainActivity.fileFilter & 8) != 0
                        && "pdf".equals(ext))
                    return true;
                else if ((MainActivity.fileFilter & 0x20) != 0
                        && "epub".equals(ext))
                    return true;
                else if ((MainActivity.fileFilter & 0x10) != 0
                        && AppUtils.isAudioExtension(ext))
                    return true;
                else if ((MainActivity.fileFilter & 0x100000) != 0) {
                    if (!AppUtils.isSupportedFileType(ext) && !AppUtils.isAudioExtension(ext))
                        return true;
                    else return false;
                } else return false;
            }
        };
    }

    /**
     * Returns the grid column count and sets thumbWidth and thumbHeight in pixels as the measured
     * side in pixels divided by the columns. Screens of 7 inches or more widen cells by
     * screenInches / 7. Picture mode and 0x02000000 use 120 dp squares, 0x03000000 and 0x09000000
     * 90 dp squares, and others 120 dp squares for largeThumbs or 90 dp cells 1.33 times as tall.
     * Mode 0x09000000 always measures the shorter side; the others measure the longer side in
     * landscape. Example: a 360 by 640 dp phone at density 3 in portrait, mode 0x03000000, gives
     * 360 / 90 = 4 columns and 360 * 3 / 4 = 270 px.
     */
    int computeSpanCount() {
        int mode = MainActivity.sortFlags & 0x0F000000;
        final float scale = MainActivity.screenInches >= 7 ?
                Math.max((float) MainActivity.screenInches / 7f, 1) : 1;
        int spanCount;
        if (pictureMode || mode == 0x02000000) {
            final float screenSize;
            if (resources.getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE)
                screenSize = Math.max(screenWidthDp, screenHeightDp);
            else screenSize = Math.min(screenWidthDp, screenHeightDp);
            spanCount = (int) (screenSize / 120f / scale);
            int thumbSize = (int) (screenSize * density / spanCount);
            thumbWidth = thumbSize;
            thumbHeight = thumbSize;
        } else if (mode == 0x03000000) {
            final float screenSize;
            if (resources.getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE)
                screenSize = Math.max(screenWidthDp, screenHeightDp);
            else screenSize = Math.min(screenWidthDp, screenHeightDp);
            spanCount = (int) (screenSize / 90f / scale);
            int thumbSize = (int) (screenSize * density / spanCount);
            thumbWidth = thumbSize;
            thumbHeight = thumbSize;
        } else if (mode == 0x09000000) {
            final float screenSize = Math.min(screenWidthDp, screenHeightDp);
            spanCount = (int) (screenSize / 90f / scale);
            int thumbSize = (int) (screenSize * density / spanCount);
            thumbWidth = thumbSize;
            thumbHeight = thumbSize;
        } else {
            final float screenSize;
            if (resources.getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE)
                screenSize = Math.max(screenWidthDp, screenHeightDp);
            else screenSize = Math.min(screenWidthDp, screenHeightDp);
            if (largeThumbs) {
                spanCount = (int) (screenSize / 120f / scale);
                int thumbSize = (int) (screenSize * density / spanCount);
                thumbWidth = thumbSize;
                thumbHeight = thumbSize;
            } else {
                spanCount = (int) (screenSize / 90f / scale);
                int thumbSize = (int) (screenSize * density / spanCount);
                thumbWidth = thumbSize;
                thumbHeight = (int) (thumbSize * 1.33f);
            }
        }
        return spanCount;
    }

    /**
     * Enters selection mode with only position selected. Mode 0 shows delete, copy and cut, mode 3 cut,
     * and other modes show copy. A visible list or tile holder is checked directly and returns
     * early. Row holders, and positions with no bound holder, fall through to a full rebind.
     */
    @Override
    public void onItemAction(final int position, View indicator, int mode) {
        homeButton.setVisibility(View.GONE);
        refreshView.setVisibility(View.GONE);
        goParentView.setVisibility(View.GONE);
        sortButton.setVisibility(View.GONE);
        checkAllView.setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.VISIBLE);
        createFolderView.setVisibility(View.GONE);
        pasteAllView.setVisibility(View.GONE);
        if (mode == 0) {
            deleteAllView.setVisibility(View.VISIBLE);
            copyAllView.setVisibility(View.VISIBLE);
            cutAllView.setVisibility(View.VISIBLE);
        } else {
            if (mode == 3) {
                copyAllView.setVisibility(View.GONE);
                cutAllView.setVisibility(View.VISIBLE);
            } else {
                copyAllView.setVisibility(View.VISIBLE);
                cutAllView.setVisibility(View.GONE);
            }
            deleteAllView.setVisibility(View.GONE);
        }
        // The floating menu stays hidden while selecting; resetActionBar decides whether it comes
        // back.
        activity.fabMenu.setVisibility(View.GONE);
        selectedPositions.clear();
        selectedPositions.add(position);
        RecyclerView.ViewHolder holder =
                recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            if (holder instanceof RowAdapter.RowHolder) {
                ((RowAdapter.RowHolder) holder).checkBox.setChecked(true);
            } else {
                ImageView iconView = null;
                if (holder instanceof ListAdapter.ListHolder) {
                    iconView = ((ListAdapter.ListHolder) holder).checkView;
                } else if (holder instanceof TileAdapter.TileHolder) {
                    iconView = ((TileAdapter.TileHolder) holder).checkView;
                }
                if (iconView != null) {
                    iconView.setVisibility(View.VISIBLE);
                    if ((MainActivity.showLast & 0x00ff00) == 0x000100)
                        iconView.setImageBitmap(IconCache.getCheckmarkIcon(activity));
                    else
                        iconView.setImageBitmap(IconBitmaps.getCheckmarkIconLoader(activity));
                }
                return;
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Opens the new-file dialog for the current local folder; any other current entry type throws
     * RuntimeException. Pending selection or clipboard work is cancelled first. For folders on a
     * drive listed in DriveChooser.files, write access is checked through BookmarkChecker. A
     * positive result ends this method and leaves the dialog to the callbacks, which either build
     * a tree-backed DocumentFile or explain the situation and launch the tree picker.
     */
    static void addNewFile(final MainActivity activity, final GalleryActions listener) {
        if (MainActivity.selectionMode || MainActivity.clipData != null) {
            MainActivity.clipData = null;
            activity.cancelPageWork();
        }
        if (MainActivity.currentEntry.type() != StorageConstants.TYPE_FILE) {
            throw new RuntimeException();
        }
        final File current = (File) MainActivity.currentEntry;
        if (BookmarkChecker.isPathInList(current.getAbsolutePath(), DriveChooser.files)) {
            final int pr =
                    BookmarkChecker.checkWritePermission(
                            current, activity, 4,
                            new BookmarkChecker.PermissionCallback() {
                                @Override
                                public void onUriResolved(final Uri uri, String uuid) {
                                    final DocumentFile target = new DocumentFile(
                                            current.getAbsolutePath(), androidx.documentfile.provider.DocumentFile.fromTreeUri(activity, uri), uuid, activity);
                                    showNewFileDialog(activity, listener, target);
                                }

                                // The guide dialog is stored in MainActivity.currentPageView and
                                // cleared on either outcome. Confirming stores a PendingRequest
                                // for this folder and opens the tree picker with request code 42,
                                // while cancelling through the secondary button opens the help
                                // page.
                                @Override
                                public void onUriUnresolved(final String path) {
                                    (MainActivity.currentPageView =
                                            new GuideDialog(activity, R.string.info) {
                                                @Override
                                                public void onCancelled() {
                                                    MainActivity.currentPageView = null;
                                                    if (secondaryClicked)
                                                        BookmarkChecker.openHelpPage(activity);
                                                }

                                                @Override
                                                public void onConfirmed() {
                                                    MainActivity.currentPageView = null;
                                                    MainActivity.pendingAction = new MainActivity.PendingRequest(current, 0, 4);
                                                    BookmarkChecker.requestTreePicker(activity,
                                                            BookmarkChecker.buildTreeUriFromPath(path),
                                                            42);
                                                }
                                            }).resizeDialog();
                                }
                            });
            if (pr > 0) return;
        }
        showNewFileDialog(activity, listener, new DocumentFile(current));
    }

    /**
     * Asks for a name with .txt as the default extension and creates the file inside target. A
     * failure shows the edit guide message and stops. On success the path is added to the recent
     * files and passed to BookmarkChecker.scanMediaFile; then the file opens when showToast is
     * true, and otherwise listener.deleteFile(null) lists the current folder again.
     */
    static void showNewFileDialog(final MainActivity activity,
                                          final GalleryActions listener, final DocumentFile target) {
        new NewNameDialog(activity, activity.getString(R.string.addfile2),
                activity.getString(R.string.newnamefile_desc),
                target, null, ".txt", false) {
            @Override
            public void onCreated(File created, boolean showToast) {
                try {
                    target.createFileIn(created.getName());
                    ImageViewActivity.addRecentFile(created.getAbsolutePath() + "\t0:0\t-\t0", activity);
                    BookmarkChecker.scanMediaFile(activity, created);
                } catch (Exception ex) {
                    new MessageDialog(activity,
                            activity.getString(R.string.addfile2),
                            activity.getString(R.string.editguide3),
                            false, false).resizeDialog();
                    return;
                }
                if (showToast) activity.openFile(created, null, false, false, 2, 4, false);
                else listener.deleteFile(null);
            }
        }.resizeDialog();
    }

    /**
     * True when the file lies on a drive from DriveChooser.files and
     * BookmarkChecker.checkWritePermission returns a positive value. The action is then left to a
     * FileActionCallback with the same mode, position and anchor, and the menu handler returns;
     * false means the caller runs its action directly.
     */
    boolean handleRemoteFile(int position, File file, View anchor, int mode) {
        return BookmarkChecker.isPathInList(file.getAbsolutePath(), DriveChooser.files)
                && BookmarkChecker.checkWritePermission(file, activity, mode,
                new FileActionCallback(this, mode, file, position, anchor)) > 0;
    }
}
