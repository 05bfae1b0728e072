/*
 * Actions on the recent-file list and its bookmarks: confirming delete, exclude, trim and
 * return-to-first-page, opening entries, long-press menus, naming and deleting bookmarks, and
 * parsing and sorting bookmark records. Bookmarks live in the "guelga-pref" preferences under
 * "bm-img-" or "bm-txt-" plus the absolute path, as tab-separated records. Each record may start
 * with a prefix ended by TextPageView.RECORD_SEPARATOR, followed by an optional name, a comma and
 * a position. Item types steer most methods: 1 and 2 are handled as image bookmarks, 3 and 4 as
 * text bookmarks, with 2 and 4 named; other types are file entries.
 */
package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.archive.CloudFile;
import app.archive.StorageConstants;
import my.maru2.R;

public class FileActions2 {
    /**
     * Receives the name the user entered, after the bookmark record has already been rewritten in
     * preferences.
     */
    interface RenameCallback {
        void onNameChosen(String name);
    }

    /**
     * Orders named bookmarks (types 2 and 4) before the others, by name and then by position; the
     * rest follow by position.
     */
    static final Comparator<FileItem> ascendingComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem o1, FileItem o2) {
            return compareEntries(o1, o2, 1);
        }
    };

    /**
     * Only the first item's type picks the method. Types 1 and 2 compare by the position in the
     * summary, and anything else by tag and then by the line numbers in the label.
     */
    static final Comparator<FileItem> defaultComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem o1, FileItem o2) {
            int code = o1.getType();
            return code == 1 || code == 2 ? compareNumbers(o1, o2)
                    : compareLines((FileItem.TypedFileItem) o1, (FileItem.TypedFileItem) o2);
        }
    };

    /**
     * Builds the delete confirmation for the selected items and skips items with an empty label.
     * hasImages picks the message and whether the secondary deleteall2 button exists.
     * waitForServer adds the server warning and later makes DeleteDialog delete behind a waiting
     * dialog.
     */
    static void confirmDelete(final FileTransferCallback callback, final Activity parent, List<FileItem> selectedFiles) {
        final List<File> selectedEntries = new ArrayList<File>();
        boolean waitForServer = false;
        boolean hasImages = false;
        for (FileItem f : selectedFiles) {
            FileItem.SelectableFileItem selected = (FileItem.SelectableFileItem) f;
            if (selected.getLabel().length() > 0) {
                File selectedFile = selected.get();
                selectedEntries.add(selectedFile);
                hasImages |= AppUtils.isImageExtension(AppUtils.getExtension(selectedFile.getName()));
                waitForServer |= StorageUtils.isRemotePath(parent, selectedFile.getAbsolutePath());
            }
        }
        String msg = parent.getString(hasImages ? R.string.deleteall2_desc : R.string.deleteall3_desc);
        if (waitForServer) {
            msg += "\n" + parent.getString(R.string.willdeleteinserver);
        }
        msg += "\n\n";
        if (selectedEntries.size() == 1) {
            msg += selectedEntries.get(0).getName();
        } else {
            // For several files, the message names the first and counts the rest; for example,
            // three files starting with a.jpg give {0}=a.jpg and {1}=2.
            msg += parent.getString(R.string.file_etc).replace("{0}", selectedEntries.get(0).getName()).replace("{1}", String.valueOf(selectedEntries.size() - 1));
        }
        SharedPreferences pref = parent.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        MessageDialog ad = new DeleteDialog(parent, parent.getString(R.string.deletefile3), AppUtils.styleParagraphs(msg), parent.getString(R.string.deleteall), hasImages ? parent.getString(R.string.deleteall2) : null, parent, callback, pref, waitForServer, selectedEntries, hasImages);
        // onShown is called only when the secondary button is offered, as with the other
        // two-choice dialogs in this class.
        if (hasImages) {
            ad.onShown();
        }
        ad.blinkDesc();
        ad.resizeDialog();
    }

    static void confirmDeleteBookmark(final Activity parent, final FileItem selectedItem, File f, final int code, final Runnable callback) {
        String label = selectedItem.getLabel().toString();
        String localKey;
        String msg;
        if (code != 1 && code != 2) {
            localKey = "bm-txt-" + f.getAbsolutePath();
            int pos = label.indexOf(' ');
            msg = code == 4 ? parent.getString(R.string.delbookmark) + "\n\n" + parent.getString(R.string.lineno) + " " + label.substring(0, pos) + "\n" + parent.getString(R.string.bookmarkn) + ":" + label.substring(pos + 1) : parent.getString(R.string.delbookmark) + "\n\n" + parent.getString(R.string.lineno) + " " + label.substring(0, pos) + "\n" + parent.getString(R.string.content) + " " + label.substring(pos + 1);
        } else {
            localKey = "bm-img-" + f.getAbsolutePath();
            if (code == 2) {
                int pos = label.indexOf(' ');
                msg = parent.getString(R.string.delbookmark) + "\n\n" + parent.getString(R.string.lineno) + " " + label.substring(0, pos) + "\n" + parent.getString(R.string.bookmarkn) + ":" + label.substring(pos + 1);
            } else {
                msg = parent.getString(R.string.delbookmark) + "\n\n" + parent.getString(R.string.lineno) + " " + label;
            }
        }
        final String key = localKey;
        new MessageDialog(parent, parent.getString(R.string.bookmark), AppUtils.styleParagraphs(msg)) {
            @Override
            public void onConfirmed() {
                AppUtils.removeFromPrefList(parent.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE), key, selectedItem.getSummary());
                callback.run();
            }
        }.resizeDialog();
    }

    /**
     * Returns true as soon as any file has either bookmark key, whatever its value. An empty list
     * gives false.
     */
    static boolean hasBookmark(List<File> selectedFiles, SharedPreferences pref) {
        for (File f : selectedFiles) {
            String f1 = f.getAbsolutePath();
            if (pref.contains("bm-img-" + f1) || pref.contains("bm-txt-" + f1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Items with an empty label are treated as bookmark-only entries. Files with a stored bookmark
     * string under either key go into both lists. With no file entries, the user is only offered
     * removal of the bookmarks. With any bookmark involved, the two-choice dialog counts all
     * selected items and ignores msg. Its primary choice deletes the bookmarks and excludes the
     * files, and its secondary choice excludes the files but keeps their bookmarks. Otherwise a
     * plain exclude dialog shows msg.
     */
    static void confirmExclude(final FileTransferCallback callback, final MainActivity activity, List<FileItem> selectedFiles) {
        if (selectedFiles.size() == 0) {
            Toast.makeText(activity, R.string.selectfile3, Toast.LENGTH_SHORT).show();
            return;
        }
        final List<File> selectedEntries = new ArrayList<File>();
        final List<File> selectedBookmarks = new ArrayList<File>();
        int len;
        final SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        for (FileItem f : selectedFiles) {
            FileItem.SelectableFileItem selected = (FileItem.SelectableFileItem) f;
            len = selected.getLabel().length();
            File selectedFile = selected.get();
            if (len != 0) {
                selectedEntries.add(selectedFile);
                String f1 = selectedFile.getAbsolutePath();
                if (pref.getString("bm-img-" + f1, null) != null || pref.getString("bm-txt-" + f1, null) != null) {
                    selectedBookmarks.add(selectedFile);
                }
            } else {
                selectedBookmarks.add(selectedFile);
            }
        }
        String msg;
        if (selectedEntries.size() == 0) {
            if (selectedBookmarks.size() > 0) {
                new MessageDialog(activity, activity.getString(R.string.bookmark), activity.getString(R.string.delbookmark2).replace("{0}", String.valueOf(selectedBookmarks.size()))) {
                    @Override
                    public void onConfirmed() {
                        SharedPreferences.Editor editor = pref.edit();
                        for (File f : selectedBookmarks) {
                            String f1 = f.getAbsolutePath();
                            editor.remove("bm-img-" + f1);
                            editor.remove("bm-txt-" + f1);
                        }
                        editor.apply();
                        // A null list saves the file lists without excluding anything after the
                        // bookmark keys are removed.
                        callback.saveFileLists(null, null, pref);
                        activity.refreshPage();
                    }
                }.resizeDialog();
            }
            return;
        } else if (selectedEntries.size() == 1) {
            msg = activity.getString(R.string.exclude) + "\n\n" + selectedEntries.get(0).getName();
        } else {
            msg = activity.getString(R.string.excludeall2).replace("{0}", String.valueOf(selectedEntries.size()));
        }
        if (hasBookmark(selectedEntries, pref) || selectedBookmarks.size() > 0) {
            MessageDialog ad = new MessageDialog(activity, activity.getString(R.string.excludefile), activity.getString(R.string.havebookmark).replace("{0}", String.valueOf(selectedFiles.size())), activity.getString(R.string.deleteboth), false, true, false, activity.getString(R.string.onlyrecent), false) {
                @Override
                public void onConfirmed() {
                    SharedPreferences.Editor editor = pref.edit();
                    for (File f : selectedEntries) {
                        String f1 = f.getAbsolutePath();
                        editor.remove("bm-img-" + f1);
                        editor.remove("bm-txt-" + f1);
                    }
                    for (File f : selectedBookmarks) {
                        String f1 = f.getAbsolutePath();
                        editor.remove("bm-img-" + f1);
                        editor.remove("bm-txt-" + f1);
                    }
                    editor.apply();
                    callback.saveFileLists(selectedEntries, null, pref);
                    activity.refreshPage();
                }

                @Override
                public void onCancelled() {
                    if (secondaryClicked) {
                        callback.saveFileLists(selectedEntries, null, pref);
                        activity.refreshPage();
                    }
                }
            };
            ad.onShown();
            ad.resizeDialog();
        } else {
            new MessageDialog(activity, activity.getString(R.string.excludeall), AppUtils.styleParagraphs(msg)) {
                @Override
                public void onConfirmed() {
                    callback.saveFileLists(selectedEntries, null, pref);
                    activity.refreshPage();
                }
            }.resizeDialog();
        }

    }

    /**
     * For types 1 and 2, the position after the summary's first comma is read as "page" or
     * "page:side", and the page is reduced by one; for example, "name,12:1" opens at "11:1". Types
     * 3 and 4 pass the whole summary. Other entries open with no position, and a summary of "T"
     * selects mode 2 instead of 1.
     */
    static void openEntry(MainActivity activity, FileItem t, File f) {
        int code = t.getType();
        if (code == 1 || code == 2 || code == 3 || code == 4) {
            if (code == 1 || code == 2) {
                String s = t.getSummary();
                int commaPos = s.indexOf(',');
                s = s.substring(commaPos + 1);
                String[] split = s.split(":");
                if (split.length > 1) {
                    activity.openFile(f, Integer.parseInt(split[0]) - 1 + ":" + split[1], false, false, MainActivity.fileTypeOf(f.getName()), 1, false);
                } else {
                    activity.openFile(f, String.valueOf(Integer.parseInt(split[0]) - 1), false, false, MainActivity.fileTypeOf(f.getName()), 1, false);
                }
            } else {
                activity.openFile(f, t.getSummary(), true, false, MainActivity.fileTypeOf(f.getName()), 2, false);
            }
        } else {
            if ("T".equals(t.getSummary())) {
                activity.openFile(f, null, true, false, MainActivity.fileTypeOf(f.getName()), 2, true);
            } else {
                activity.openFile(f, null, true, false, MainActivity.fileTypeOf(f.getName()), 1, true);
            }
        }
    }

    /**
     * Returns false and shows nothing when f is the current file or its parent directory. Bookmark
     * items get two choices: index 1 deletes, and index 0 names a type 1 or 3 item or renames a
     * type 2 or 4 item. Both choices then call moveFiles(null, null). File items get four choices
     * when sortFlags is 1, since the delete entry is left out, and five otherwise.
     */
    static boolean showEntryMenu(final FileTransferCallback callback, final Activity activity, final FileItem t, final File f, final int mode) {
        if (f.equals(MainActivity.currentFile) || (MainActivity.currentFile != null && f.equals(MainActivity.currentFile.getParentFile()))) {
            return false;
        }
        AppUtils.vibrateShort(activity);
        if (MainActivity.listNeedsRefresh) {
            // The flag is cleared before onRefresh, so a refresh is requested once per raised
            // flag.
            MainActivity.listNeedsRefresh = false;
            callback.onRefresh();
        }
        ListDialog d;
        final int code = t.getType();
        if (code == 1 || code == 2 || code == 3 || code == 4) {
            d = new ListDialog(activity, activity.getString(R.string.selectact), code == 1 || code == 3 ? new String[]{activity.getString(R.string.addname2bm), activity.getString(R.string.deletebm)} : new String[]{activity.getString(R.string.rename2bm), activity.getString(R.string.deletebm)}, -1) {
                @Override
                public void onChosen() {
                    if (selectedIndex == 1) {
                        confirmDeleteBookmark(activity, t, f, code, new Runnable() {
                            @Override
                            public void run() {
                                callback.moveFiles(null, null);
                            }
                        });
                    } else {
                        showBookmarkNameDialog(activity, t, f, code, activity.getString(code == 1 || code == 3 ? R.string.addname2bm : R.string.rename2bm), new RenameCallback() {
                            @Override
                            public void onNameChosen(String name) {
                                callback.moveFiles(null, null);
                            }
                        });
                    }
                }
            };
        } else {
            d = new ListDialog(activity, activity.getString(R.string.selectact), MainActivity.sortFlags == 1 ? new String[]{activity.getString(R.string.rewindall), activity.getString(R.string.excludeall), activity.getString(R.string.trimlist), activity.getString(R.string.moveto)}
                    : new String[]{activity.getString(R.string.rewindall), activity.getString(R.string.excludeall), activity.getString(R.string.trimlist), activity.getString(R.string.deletefile2), activity.getString(R.string.moveto)}, -1) {
                @Override
                public void onChosen() {
                    // Indexes 0 to 2 mean the same action in both menus and, like delete at index
                    // 3, go to applyItem. The last index, moveto, is 3 with four choices and 4
                    // with five.
                    if ((MainActivity.sortFlags != 1 && selectedIndex < 4) || (MainActivity.sortFlags == 1 && selectedIndex < 3)) {
                        callback.applyItem(f, mode, t, selectedIndex);
                    } else {
                        // Switches to the first page before browsing to the entry's location.
                        MainActivity.viewPager.setCurrentItem(0);
                        final CloudFile f1 = StorageUtils.getEntry(activity, f.getAbsolutePath(), false);
                        // Entries with a type above FLAG_16 are browsed through MediaFilter on a
                        // background thread. Others are browsed through their parent directory.
                        // pendingSelectName is set before browsing so the entry can be picked out
                        // afterwards.
                        if (f1.type() > StorageConstants.FLAG_16) {
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    FilesystemFragmentV21.pendingSelectName = f1.name();
                                    MainActivity.fileBrowser.applyFilter(f1.getParentEntry(), true, false, true);
                                }
                            }, null);
                        } else {
                            FilesystemFragmentV21.pendingSelectName = f.getName();
                            MainActivity.fileBrowser.deleteFile(f.getParentFile());
                        }
                    }
                }
            };
        }
        d.showDialog();
        return true;
    }

    /**
     * Builds the naming dialog for one bookmark. The key and the message follow the same type
     * rules as confirmDeleteBookmark. prevValue holds the stored records for the validator. On a
     * name, the old record is rebuilt around the new name and replaced in the preference list,
     * then the callback runs.
     */
    static void showBookmarkNameDialog(final Activity activity, final FileItem t, final File f, final int code, final String title, final RenameCallback callback) {
        String message = t.getLabel().toString();
        String localKey;
        if (code == 1 || code == 2) {
            localKey = "bm-img-" + f.getAbsolutePath();
            if (code == 2) {
                int pos = message.indexOf(' ');
                message = activity.getString(R.string.addname2bm_desc) + "\n\n" + activity.getString(R.string.lineno) + " " + message.substring(0, pos) + "\n" + activity.getString(R.string.bookmarkn) + ":" + message.substring(pos + 1);
            } else {
                message = activity.getString(R.string.addname2bm_desc) + "\n\n" + activity.getString(R.string.lineno) + " " + message;
            }
        } else {
            localKey = "bm-txt-" + f.getAbsolutePath();
            int pos = message.indexOf(' ');
            if (code == 4) {
                message = activity.getString(R.string.addname2bm_desc) + "\n\n" + activity.getString(R.string.lineno) + " " + message.substring(0, pos) + "\n" + activity.getString(R.string.bookmarkn) + ":" + message.substring(pos + 1);
            } else {
                message = activity.getString(R.string.addname2bm_desc) + "\n\n" + activity.getString(R.string.lineno) + " " + message.substring(0, pos) + "\n" + activity.getString(R.string.content) + " " + message.substring(pos + 1);
            }
        }
        final SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        final String key = localKey;
        final String prevValue = pref.getString(key, null);
        final String initial = t.getSummary();
        RenameDialog d = new RenameDialog(activity, title, AppUtils.styleParagraphs(message), null) {
            @Override
            public void onNamed(String name) {
                String value;
                if (code == 1 || code == 2) {
                    // The name replaces whatever stands before the first comma; for example,
                    // "old,12:1" becomes "new,12:1".
                    value = name + initial.substring(initial.indexOf(','));
                } else {
                    int sep = initial.indexOf(TextPageView.RECORD_SEPARATOR);
                    if (sep > 0) {
                        // The prefix and separator are kept, and the name goes between them and
                        // the comma that follows, so the prefix survives the rename.
                        value = initial.substring(0, sep + 1) + name + initial.substring(initial.indexOf(',', sep));
                    } else {
                        value = name + initial.substring(initial.indexOf(','));
                    }
                }
                AppUtils.replaceInPrefList(pref, key, t.getSummary(), value);
                callback.onNameChosen(name);
            }
        };
        String name = null;
        // Only named types 2 and 4 get a preset. Types 1 and 3 start with no name.
        if (code == 2) {
            name = initial.substring(0, initial.indexOf(','));
        } else if (code == 4) {
            int pos = initial.indexOf(TextPageView.RECORD_SEPARATOR);
            if (pos > 0) {
                name = initial.substring(pos + 1, initial.indexOf(',', pos));
            } else {
                name = initial.substring(0, initial.indexOf(','));
            }
        }
        d.presetName(name);
        d.setValidator(new RenameDialog.NameValidator() {
            @Override
            public boolean validate(TextView errorText, String name) {
                // Applies only when records are already stored and a name is given. Names
                // containing a space are rejected. So is any name equal to the name part of an
                // existing record, read after any prefix. The record being renamed counts too, so
                // entering its current name again is rejected.
                if (prevValue != null && name != null) {
                    boolean valid;
                    if (name.indexOf(' ') >= 0) {
                        errorText.setText(R.string.invalidname5);
                        valid = false;
                    } else {
                        valid = true;
                        String[] pairs = prevValue.split("\t");
                        for (String pair : pairs) {
                            String label = pair.substring(0, pair.indexOf(','));
                            int pos = label.indexOf(TextPageView.RECORD_SEPARATOR);
                            if (pos > 0) {
                                label = label.substring(pos + 1);
                            }
                            if (name.equals(label)) {
                                valid = false;
                                errorText.setText(R.string.invalidname2);
                                break;
                            }
                        }
                    }
                    return valid;
                }
                return true;
            }
        });
        d.resizeDialog();
    }


    /**
     * Example: "12 intro" gives "intro". With no space, or a space at index 0, the result is "".
     */
    static String textAfterSpace(String s) {
        int pos = s.indexOf(' ');
        return pos > 0 ? s.substring(pos + 1) : "";
    }

    // Types 2 and 4 (named bookmarks) are ordered by name, the others by position
    static int compareEntries(FileItem t1, FileItem t2, int scale) {
        int code1 = t1.getType();
        int code2 = t2.getType();
        int diff;
        if ((code1 == 2 || code1 == 4) && (code2 == 2 || code2 == 4)) {
            // Names that compare equal fall back to the line numbers. scale multiplies every
            // result, so a negative scale reverses the whole order.
            diff = AppUtils.compareNames(textAfterSpace(t1.getLabel().toString()), textAfterSpace(t2.getLabel().toString())) * scale;
            if (diff != 0) {
                return diff;
            }
            return compareLines((FileItem.TypedFileItem) t1, (FileItem.TypedFileItem) t2) * scale;
        }
        if (code1 != 2 && code1 != 4) {
            if (code2 == 2 || code2 == 4) {
                return 1 * scale;
            }
            // Only t1's type decides whether positions come from the summary or from the label.
            if (code1 == 1) {
                return compareNumbers(t1, t2) * scale;
            }
            return compareLines((FileItem.TypedFileItem) t1, (FileItem.TypedFileItem) t2) * scale;
        }
        return -1 * scale;
    }


    /**
     * Tagged items sort after untagged ones, and two tagged items compare by tag first. Ties then
     * use the numbers before the label's first space. For example, "3,2 a" against "3,5 b" have
     * equal lines of 3, so the result is 2-5 = -3.
     */
    static int compareLines(FileItem.TypedFileItem i1, FileItem.TypedFileItem i2) {
        if (i1.tag != null && i2.tag != null) {
            int diff = AppUtils.compareNames(i1.tag, i2.tag);
            if (diff != 0) {
                return diff;
            }
        } else if (i1.tag != null) {
            return 1;
        } else if (i2.tag != null) {
            return -1;
        }

        int[] n1 = new int[2];
        int[] n2 = new int[2];
        parseLineNumbers(i1.getLabel().toString(), n1);
        parseLineNumbers(i2.getLabel().toString(), n2);
        if (n1[0] > n2[0]) {
            return 1;
        } else if (n1[0] < n2[0]) {
            return -1;
        } else {
            return n1[1] - n2[1];
        }
    }

    /**
     * Reads "line" or "line,sub" from the label text before its first space. For example, "12,4
     * note" gives [12, 4]. A parse failure is ignored and leaves the unparsed slots as they were,
     * which is 0 for the fresh arrays that compareLines passes in.
     */
    static void parseLineNumbers(String label, int[] numbers) {
        int pos = label.indexOf(' ');
        label = pos > 0 ? label.substring(0, pos) : label;
        String[] tokens = label.split(",");
        try {
            numbers[0] = Integer.parseInt(tokens[0].trim());
            if (tokens.length > 1) {
                numbers[1] = Integer.parseInt(tokens[1].trim());
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Each summary drops any prefix up to RECORD_SEPARATOR and the text up to its first comma,
     * then reads "page" or "page:side", with a missing side counted as 0. For example, "a,7:1"
     * against ",7" gives equal pages and 1-0 = 1. Unlike parseLineNumbers, a non-numeric position
     * throws NumberFormatException.
     */
    static int compareNumbers(FileItem t1, FileItem t2) {
        String s1 = t1.getSummary();
        int pos = s1.indexOf(TextPageView.RECORD_SEPARATOR);
        s1 = pos > 0 ? s1.substring(pos + 1) : s1;
        s1 = s1.substring(s1.indexOf(',') + 1);
        String[] split = s1.split(":");
        int n1 = Integer.parseInt(split[0]);
        int n2;
        if (split.length > 1) {
            n2 = Integer.parseInt(split[1]);
        }else{
            n2 = 0;
        }
        s1 = t2.getSummary();
        pos = s1.indexOf(TextPageView.RECORD_SEPARATOR);
        s1 = pos > 0 ? s1.substring(pos + 1) : s1;
        s1 = s1.substring(s1.indexOf(',') + 1);
        split = s1.split(":");
        int n3 = Integer.parseInt(split[0]);
        int n4;
        if (split.length > 1) {
            n4 = Integer.parseInt(split[1]);
        }else{
            n4 = 0;
        }
        if (n1 > n3) {
            return 1;
        } else if (n1 < n3) {
            return -1;
        }else {
            return n2 - n4;
        }
    }

    /**
     * The mode picks the action: 0 returns to the first page, 1 excludes, 2 trims missing files, 3
     * deletes. Any other mode does nothing. Mode 1 sets excludeChanged instead of refreshing the list
     * directly.
     */
    static void showActionDialog(final FileTransferCallback callback, final MainActivity activity, final File f, final FileItem item, final int mode) {
        if (mode == 0) {
            new ReturnFirstDialog(activity, activity.getString(R.string.returnfirst), AppUtils.styleParagraphs(activity.getString(R.string.returnfirst_desc) + "\n\n" + f.getName()), activity, callback, f).resizeDialog();
        } else if (mode == 1) {
            final String path = f.getAbsolutePath();
            final SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
            // When the file has a bookmark, the primary choice removes both keys and excludes the
            // file, while the secondary choice, onlyrecent, excludes it and keeps the bookmark.
            if (pref.contains("bm-img-" + path) || pref.contains("bm-txt-" + path)) {
                MessageDialog ad = new MessageDialog(activity, activity.getString(R.string.excludefile), AppUtils.styleParagraphs(activity.getString(R.string.havebookmark2) + "\n\n" + f.getName()), activity.getString(R.string.deleteboth), false, true, false, activity.getString(R.string.onlyrecent), false) {
                    @Override
                    public void onConfirmed() {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.remove("bm-img-" + path);
                        editor.remove("bm-txt-" + path);
                        editor.apply();
                        callback.saveFileLists(Collections.singletonList(f), null, pref);
                        MainActivity.excludeChanged = true;
                    }

                    @Override
                    public void onCancelled() {
                        if (secondaryClicked) {
                            callback.saveFileLists(Collections.singletonList(f), null, pref);
                            MainActivity.excludeChanged = true;
                        }
                    }
                };
                ad.onShown();
                ad.resizeDialog();
            } else {
                new MessageDialog(activity, activity.getString(R.string.excludefile), AppUtils.styleParagraphs(activity.getString(R.string.exclude) + "\n\n" + f.getName())) {
                    @Override
                    public void onConfirmed() {
                        callback.saveFileLists(Collections.singletonList(f), null, pref);
                        MainActivity.excludeChanged = true;
                    }
                }.resizeDialog();
            }
        } else if (mode == 2) {
            // The missing-file check runs on a background thread behind a waiting dialog, through
            // TrimCheckShowListener and TrimCheckRunnable.
            AppUtils.showWaitingDialog(activity, new TrimCheckShowListener(callback, item, activity));
        } else if (mode == 3) {
            // Delete goes through the same confirmation as a multi-item delete, with a one-item
            // list.
            confirmDelete(callback, activity, Collections.singletonList(item));
        }
    }

    /**
     * The byte masked by 0xff0000 in sortFlags picks the order: 0x10000 is default and 0x20000 is
     * ascending, while any other value keeps the parsed order. For example, 0x20001 masks to
     * 0x20000, which means ascending.
     */
    static void sortEntries(List<FileItem.TypedFileItem> entries) {
        Comparator<FileItem> comparator = null;
        switch (MainActivity.sortFlags & 0xff0000) {
            case 0x10000:
                comparator = defaultComparator;
                break;
            case 0x20000:
                comparator = ascendingComparator;
                break;
        }
        if (comparator != null) {
            Collections.sort(entries, comparator);
        }
    }

    /**
     * Each tab-separated record becomes one item, and the whole original record, prefix included,
     * is kept as its summary. A prefix counts only when the separator sits after index 0.
     * Likewise, a name needs a comma after index 0, so ",5" has none. Only named items keep the
     * prefix. A non-numeric image position throws.
     */
    static List<FileItem.TypedFileItem> parseEntries(Activity activity, File entryFile, String s, boolean isImages) {
        List<FileItem.TypedFileItem> entries = new ArrayList<FileItem.TypedFileItem>();
        String[] lines = s.split("\t");
        for (String record : lines) {
            String line = record;
            FileItem.TypedFileItem fileItem = null;
            String reserved = null;
            String tag = null;
            int sep = line.indexOf(TextPageView.RECORD_SEPARATOR);
            if (sep > 0) {
                reserved = line.substring(0, sep);
                line = line.substring(sep + 1);
            }
            sep = line.indexOf(',');
            if (sep > 0) {
                tag = line.substring(0, sep);
            }
            line = line.substring(sep + 1);
            if (isImages) {
                String[] vals = line.split(":");
                int lineNo = Integer.parseInt(vals[0]);
                if (tag != null) {
                    if (vals.length > 1) {
                        int side = Integer.parseInt(vals[1]);
                        String sideInfo = ImageViewView.sideLabel(side);
                        // A named image item gets type 2 and a label of the ordinal, the side
                        // label and the name; for example ",5:1" yields the ordinal of 5 followed
                        // by the side label for 1.
                        fileItem = new FileItem.TypedFileItem(entryFile, AppUtils.getOrdinal(activity, lineNo) + sideInfo + " " + tag, record, 2, reserved);
                    } else {
                        fileItem = new FileItem.TypedFileItem(entryFile, AppUtils.getOrdinal(activity, lineNo) + " " + tag, record, 2, reserved);
                    }
                } else {
                    if (vals.length > 1) {
                        int side = Integer.parseInt(vals[1]);
                        String sideInfo = ImageViewView.sideLabel(side);
                        fileItem = new FileItem.TypedFileItem(entryFile, AppUtils.getOrdinal(activity, lineNo) + sideInfo, record);
                    } else {
                        fileItem = new FileItem.TypedFileItem(entryFile, AppUtils.getOrdinal(activity, lineNo), record);
                    }
                }
            } else {
                if (tag != null) {
                    // A named text item gets type 4 and a label of the text before the first
                    // space, then the name; for example "ch1,40 Once" gives "40 ch1".
                    fileItem = new FileItem.TypedFileItem(entryFile, line.substring(0, line.indexOf(' ')) + " " + tag, record, 4, reserved);
                } else {
                    int pos = line.indexOf(' ');
                    // An unnamed text record is kept as type 3 only if its text has a space after
                    // index 0; otherwise it is dropped.
                    if (pos > 0) {
                        fileItem = new FileItem.TypedFileItem(entryFile, line, record, 3, reserved);
                    }
                }
            }
            if (fileItem != null) {
                entries.add(fileItem);
            }
        }
        return entries;
    }

    /**
     * Called from a background thread, so every UI step is posted with runOnUiThread. An empty
     * selection only shows a toast. Storage entries with a type above FLAG_16 count as missing
     * when their size is 0 and their kind has BIT_2; other files count as missing when they don't
     * exist. With nothing missing an info dialog appears; otherwise TrimListRunnable asks to trim.
     */
    static void trimMissing(FileTransferCallback callback, List<FileItem> selectedFiles, final MainActivity activity) {
        if (selectedFiles.size() == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.selectfile3, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        List<File> notFoundFiles = new ArrayList<File>();
        int i = 0;
        for (FileItem selectedFile : selectedFiles) {
            FileItem.SelectableFileItem selected = (FileItem.SelectableFileItem) selectedFile;
            // i counts every item, including those skipped for a null file, and the message
            // reports it as the number checked.
            i++;
            File f = selected.get();
            if(f == null){
                continue;
            }
            CloudFile mediaFilter = StorageUtils.getEntry(activity, f.getAbsolutePath(), false);
            boolean notFound;
            if (mediaFilter.type() > StorageConstants.FLAG_16) {
                notFound = mediaFilter.size() == 0L && (mediaFilter.getKind() & StorageConstants.BIT_2) != 0;
            } else {
                notFound = !f.exists();
            }
            if (notFound) {
                notFoundFiles.add(f);
            }
        }
        if (notFoundFiles.size() == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MessageDialog(activity, activity.getString(R.string.trimlist), activity.getString(R.string.trimlist_desc3), false, false).resizeDialog();
                }
            });
        } else {
            // For example, three checked items with one missing give {0}=3 and {1}=1.
            String msg = activity.getString(R.string.trimlist_desc2).replace("{0}", String.valueOf(i)).replace("{1}", String.valueOf(notFoundFiles.size()));
            activity.runOnUiThread(new TrimListRunnable(activity, msg, notFoundFiles, callback));
        }
    }

}
