/*
 * Static helpers that turn item clicks and menu choices from MainActivity into file actions:
 * adding a shortcut, rename, move or copy, delete, opening StructureActivity, reorganizing a text
 * file into sentences, and syncing with a server. The move and copy dialogs store the selection in
 * MainActivity.clipData as a TransferRequest, and can offer a direct button to
 * MainActivity.lastDest, which is checked through BookmarkChecker. The delete dialogs do their
 * work off the UI thread and then refresh either the file browser (page 0) or the search page
 * (page 2). Shared state lives in MainActivity's static fields (favorites, fileOpt, fileOpt2,
 * selectionMode, clipData), and normalizeSpaces reuses one static buffer. The menus call one
 * another: showFileMenu hands some files to showArchiveMenu, and every delete choice goes through
 * handleItemLongClick or handleItemClick.
 */
package my.garlelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.onedrive.OneDriveFile;
import my.maru2.R;
import app.archive.CloudFile;
import app.archive.DocumentFile;
import app.archive.DocumentFile2;
import app.archive.EntryFilter;
import app.archive.StorageConstants;
import app.archive.UsbVolumes;

public class FileActions {

    /**
     * Asks for a shortcut name for a folder and appends the record to MainActivity.favorites, a
     * newline-separated list in which each record is the name, a tab and the absolute path. The
     * preferences are saved straight away, so the shortcut persists. The dialog text shows the
     * storage label that StorageUtils resolves for the path, and the name field starts with the
     * folder's own name.
     */
    static void addShortcut(final MainActivity activity, final File file) {
        String shortcutName = StorageUtils.resolveLabel(activity, file.getAbsolutePath());
        // resolveLabel can return null. The raw absolute path is then shown in the prompt instead.
        if (shortcutName == null) {
            shortcutName = file.getAbsolutePath();
        }

        RenameDialog dialog = new RenameDialog(activity, activity.getString(R.string.shortcut_add2), activity.getString(R.string.shortcut_add).replace("{0}", shortcutName), null, false, 0, activity.getString(R.string.shortcut_name), file.getName()) {
            @Override
            public void onNamed(String name) {
                // The first record starts an empty list. Later records are preceded by a newline,
                // so the list never ends with a separator. For example "A\t/x" becomes
                // "A\t/x\nB\t/y" when B is added for /y.
                if (MainActivity.favorites == null)
                    MainActivity.favorites = "";
                else
                    MainActivity.favorites += "\n";

                MainActivity.favorites += name + "\t" + file.getAbsolutePath();
                MainActivity.savePreferences(activity);

                // The browser is refreshed only when its page exists. The shortcut is saved either
                // way.
                if (MainActivity.fileBrowser != null)
                    MainActivity.fileBrowser.onDone();

                Toast.makeText(activity, R.string.shortcut_added, Toast.LENGTH_SHORT).show();
            }
        };
        // Rejects a name equal to the gohome label, or equal to an existing shortcut name, by
        // showing invalidname4 in the dialog. When favorites is still null, or the name is null,
        // every name passes.
        dialog.setValidator(new RenameDialog.NameValidator() {
            @Override
            public boolean validate(TextView msg, String name) {
                if (MainActivity.favorites != null && name != null) {
                    if (name.equals(activity.getString(R.string.gohome))) {
                        msg.setText(R.string.invalidname4);
                        return false;
                    }

                    String[] s = MainActivity.favorites.split("\n");
                    for (String line : s) {
                        // The character code 9 is the tab that separates each record's name from
                        // its path, so the text before the first tab is the stored name that gets
                        // compared.
                        int idx = line.indexOf(9);
                        if (name.equals(line.substring(0, idx))) {
                            msg.setText(R.string.invalidname4);
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        dialog.resizeDialog();
    }

    /**
     * Returns true when path is one of the given entries or lies beneath one, comparing absolute
     * path strings. The appended "/" stops a sibling that shares a prefix from matching: "/a/bc"
     * is not inside "/a/b", but "/a/b/c" is.
     */
    static boolean isInsideAny(List<CloudFile> files, File path) {
        String title = path.getAbsolutePath();
        for (CloudFile file : files) {
            if (title.equals(file.getAbsolutePath()) || title.startsWith(file.getAbsolutePath() + "/"))
                return true;
        }

        return false;
    }

    /**
     * Confirms a move (mode 3, which shows the "moved" toast) or a copy (any other mode) of the
     * selected entries. Confirming only places a TransferRequest in MainActivity.clipData and does
     * not transfer anything here. list holds the browser positions to drop from view after a move.
     */
    static void showMoveDialog(final List<Integer> list, final List<CloudFile> files, final int mode, final MainActivity activity) {
        if (files.size() > 0) {
            int cFiles = 0;
            int cDirs = 0;

            // Files and folders are counted separately to choose the message template below.
            for (CloudFile file : files) {
                if (file.isFolder())
                    cDirs++;
                else
                    cFiles++;
            }

            final File targetDir;
            final String extraButtonTitle;

            // A direct-target button is offered only when lastDest exists on disk and is not one
            // of the selected entries or inside one. For a move, it must also not equal
            // MainActivity.currentEntry. In every other case both targetDir and extraButtonTitle
            // stay null, and the rest of the method relies on them being null together.
            if (MainActivity.lastDest != null) {
                File tmp = new File(MainActivity.lastDest);
                if (tmp.exists()) {
                    if (mode == 3) {
                        if (!tmp.equals(MainActivity.currentEntry) && !isInsideAny(files, tmp)) {
                            targetDir = tmp;
                            extraButtonTitle = activity.getString(R.string.directmove);
                        } else {
                            targetDir = null;
                            extraButtonTitle = null;
                        }
                    } else if (!isInsideAny(files, tmp)) {
                        targetDir = tmp;
                        extraButtonTitle = activity.getString(R.string.directcopy);
                    } else {
                        targetDir = null;
                        extraButtonTitle = null;
                    }
                } else {
                    targetDir = null;
                    extraButtonTitle = null;
                }
            } else {
                targetDir = null;
                extraButtonTitle = null;
            }

            String title;
            String msg;

            // When a direct target exists, the title gets a second line that describes the direct
            // action.
            if (mode == 3) {
                title = activity.getString(R.string.move3);
                if (targetDir != null) {
                    title += "\n" + activity.getString(R.string.directmove_desc);
                }
            } else {
                title = activity.getString(R.string.move);
                if (targetDir != null) {
                    title += "\n" + activity.getString(R.string.directcopy_desc);
                }
            }

            // Template choice: a mix of files and folders uses move11 with {0} as the file count
            // and {1} as the folder count, so 2 files and 3 folders give "2" and "3". A single
            // entry shows its own name. Several entries of one kind use move10 for folders or
            // move9 for files.
            if (cDirs > 0) {
                String prefix = "";

                // The "src" label is added only when a destination line will follow, so the two
                // labels appear as a pair.
                if (targetDir != null) {
                    prefix = activity.getString(R.string.src) + " ";
                }

                if (cFiles > 0)
                    msg = prefix + activity.getString(R.string.move11).replace("{0}", String.valueOf(cFiles)).replace("{1}", String.valueOf(cDirs));
                else if (cDirs == 1)
                    msg = prefix + files.get(0).name();
                else
                    msg = prefix + activity.getString(R.string.move10).replace("{1}", String.valueOf(cDirs));
            } else {
                String prefix = "";

                if (targetDir != null) {
                    prefix = activity.getString(R.string.src) + " ";
                }

                if (cFiles == 1)
                    msg = prefix + files.get(0).name();
                else
                    msg = prefix + activity.getString(R.string.move9).replace("{0}", String.valueOf(cFiles));
            }

            if (targetDir != null) {
                msg += "\n" + activity.getString(R.string.dest2) + " " + targetDir.getAbsolutePath();
            }

            // The dialog body is the title, a blank line and the message, passed through
            // AppUtils.styleParagraphs. The button texts and the dialog title switch between the
            // move and copy strings on mode.
            final MessageDialog ad = new MessageDialog(activity, mode == 3 ? activity.getString(R.string.movefile6) : activity.getString(R.string.movefile4), AppUtils.styleParagraphs(title + "\n\n" + msg), mode == 3 ? activity.getString(R.string.movefile5) : activity.getString(R.string.movefile4), false, true, false, extraButtonTitle, false) {
                @Override
                public void onCancelled() {
                    // Any cancel clears the pending transfer and ends the page's current work
                    // before the direct-target case is checked.
                    MainActivity.clipData = null;
                    activity.cancelPageWork();

                    // The extra (direct target) button is reported through onCancelled with extra
                    // set. clipData is cleared first, and set again only if
                    // checkTargetFolder calls back with its Runnable.
                    if (secondaryClicked && targetDir != null) {
                        // The check gets its own TransferRequest. If it accepts the target, the
                        // callback stores a new request in clipData and calls the browser's
                        // deleteFile with the target folder.
                        BookmarkChecker.checkTargetFolder(activity, new MainActivity.TransferRequest(files, mode), targetDir, false, false, new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.clipData = new MainActivity.TransferRequest(files, mode);
                                activity.cancelPageWork();
                                MainActivity.fileBrowser.deleteFile(targetDir);
                            }
                        });
                    }
                }

                @Override
                public void onConfirmed() {
                    // Confirming stores the selection as the pending transfer. For a move, the
                    // entries also leave the current view at once: page 0 removes the positions in
                    // list from the browser, and page 2 reapplies the search.
                    MainActivity.clipData = new MainActivity.TransferRequest(files, mode);
                    Toast.makeText(activity, mode == 3 ? R.string.moved : R.string.copied, Toast.LENGTH_SHORT).show();
                    activity.cancelPageWork();

                    if (mode == 3) {
                        if (MainActivity.viewPager.getCurrentItem() == 0)
                            MainActivity.fileBrowser.removeItems(list);
                        else if (MainActivity.viewPager.getCurrentItem() == 2) {
                            MainActivity.searchFragment.apply();
                        }
                    }
                }
            };

            // extraButtonTitle is non-null exactly when a direct target was chosen, so the extra
            // button appears only then.
            if (extraButtonTitle != null)
                ad.showExtraButton();

            ad.resizeDialog();
        } else {
            // An empty selection shows a toast, and no dialog opens.
            Toast.makeText(activity, R.string.selectfile2, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like showMoveDialog, with type 3 meaning a move, but builds the title into the message
     * text. For a single file it can add a checkbox whose state is stored in
     * MainActivity.fileOpt2. The direct target is chosen by the simpler rule noted below.
     */
    static void showCopyDialog(final List<Integer> list, final List<CloudFile> files, final MainActivity activity, final int type, final Runnable onOk) {
        if (files.size() > 0) {
            int cFiles = 0;
            int cDirs = 0;

            for (CloudFile file : files) {
                if (file.isFolder())
                    cDirs++;
                else
                    cFiles++;
            }

            final File targetDir;
            final String extraButtonTitle;

            // Unlike showMoveDialog, this dialog does not compare a move target with the current
            // folder. The path must exist and must not be one of the selected items or lie inside one.
            if (MainActivity.lastDest != null) {
                File tmp = new File(MainActivity.lastDest);
                if (tmp.exists() && !isInsideAny(files, tmp)) {
                    targetDir = tmp;
                    extraButtonTitle = activity.getString(type == 3 ? R.string.directmove : R.string.directcopy);
                } else {
                    targetDir = null;
                    extraButtonTitle = null;
                }
            } else {
                targetDir = null;
                extraButtonTitle = null;
            }

            String title = type == 3 ? activity.getString(R.string.move3) : activity.getString(R.string.move);

            // The title and a blank line form the start of the message. The placeholders are
            // replaced after the title has been joined to the template.
            title += "\n\n";
            if (targetDir != null)
                title += activity.getString(R.string.src) + " ";

            String msg;

            if (cDirs > 0) {
                if (cFiles > 0)
                    msg = (title + activity.getString(R.string.move11)).replace("{0}", String.valueOf(cFiles)).replace("{1}", String.valueOf(cDirs));
                else if (cDirs == 1) {
                    final StringBuilder sb = new StringBuilder(title);
                    sb.append(files.get(0).name());
                    msg = sb.toString();
                } else
                    msg = (title + activity.getString(R.string.move10)).replace("{1}", String.valueOf(cDirs));
            } else {
                if (cFiles == 1) {
                    final StringBuilder sb = new StringBuilder(title);
                    sb.append(files.get(0).name());
                    msg = sb.toString();
                } else
                    msg = (title + activity.getString(R.string.move9)).replace("{0}", String.valueOf(cFiles));
            }

            if (targetDir != null) {
                msg += "\n" + activity.getString(R.string.dest2) + " " + targetDir.getAbsolutePath();
            }

            // single holds only for exactly one non-folder entry. Only then is the checkbox added,
            // and it is also part of one constructor flag.
            final boolean single = files.size() == 1 && !files.get(0).isFolder();

            final MessageDialog ad = new MessageDialog(activity, type == 3 ? activity.getString(R.string.movefile5) : activity.getString(R.string.movefile4), AppUtils.styleParagraphs(msg), type == 3 ? activity.getString(R.string.movefile5) : activity.getString(R.string.movefile4), false, true, extraButtonTitle != null && single, extraButtonTitle, false) {
                @Override
                public void onCancelled() {
                    if (secondaryClicked && targetDir != null) {
                        MainActivity.clipData = null;
                        activity.cancelPageWork();
                        // The box state is stored in bit 0x40000 of MainActivity.fileOpt2 and saved.
                        // The next dialog opens with the box set the same way. fromToast is true
                        // only for a single item whose box is checked.
                        boolean fromToast = files.size() == 1 && !isShowAgainUnchecked();
                        if (fromToast)
                            MainActivity.fileOpt2 |= 0x40000;
                        else
                            MainActivity.fileOpt2 &= ~0x40000;
                        // fileOpt2 is saved before the target check starts, so the box state is
                        // stored even if the transfer goes no further.
                        MainActivity.savePreferences(activity);
                        BookmarkChecker.checkTargetFolder(activity, new MainActivity.TransferRequest(files, type), targetDir, false, fromToast, new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.clipData = new MainActivity.TransferRequest(files, type);
                                activity.cancelPageWork();
                                MainActivity.fileBrowser.deleteFile(targetDir);
                            }
                        });
                    }
                }

                @Override
                public void onConfirmed() {
                    // Same as in showMoveDialog: the selection becomes the pending transfer, and a
                    // move removes the items from page 0 or refreshes the search on page 2.
                    MainActivity.clipData = new MainActivity.TransferRequest(files, type);
                    Toast.makeText(activity, type == 3 ? R.string.moved : R.string.copied, Toast.LENGTH_SHORT).show();
                    activity.cancelPageWork();

                    if (type == 3) {
                        if (MainActivity.viewPager.getCurrentItem() == 0)
                            MainActivity.fileBrowser.removeItems(list);
                        else if (MainActivity.viewPager.getCurrentItem() == 2) {
                            MainActivity.searchFragment.apply();
                        }
                    }
                }
            };

            // The checkbox needs both a direct target and a single file.
            if (extraButtonTitle != null) {
                ad.showExtraButton();
                if (single)
                    ad.setShowAgain(activity.getString(R.string.copythanopen), (MainActivity.fileOpt2 & 0x40000) != 0);
            }

            ad.resizeDialog();
        } else {
            Toast.makeText(activity, R.string.selectfile2, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One buffer shared by every normalizeSpaces call. It is cleared at the start of each call and
     * then refilled.
     */
    static StringBuilder spaceBuffer = new StringBuilder();

    static String normalizeSpaces(String s) {
        spaceBuffer.setLength(0);
        for (char ch : s.toCharArray()) {
            if (ch == 0xa0 || ch == 0x2002 || ch == 0x2003 || ch == 0x2009)
                spaceBuffer.append(' ');
            else
                spaceBuffer.append(ch);
        }
        return spaceBuffer.toString();
    }

    /**
     * Characters that, when they end the trimmed previous line, make the reorganizer start a new
     * line instead of joining the next line to it. TreeSet.contains does the lookup.
     */
    static final TreeSet<Character> SENTENCE_ENDS = new TreeSet<>();
    /**
     * Holds the same characters as SENTENCE_ENDS, except the apostrophe and the two single curly
     * quotes.
     */
    static final TreeSet<Character> CLOSING_QUOTES = new TreeSet<>();
    /**
     * Whitespace, commas, colons, dashes and the various bracket characters.
     */
    static final TreeSet<Character> SKIPPED_CHARS = new TreeSet<>();

    static {
        // The sets are filled once, when the class loads.
        SENTENCE_ENDS.addAll(Arrays.asList('.', '?', '!', '"', '\'', '\u300e', '\u300f', '\u300c', '\u300d', '\u2025', ';', '\u3002', '\uff1f', '\uff01', '\uff1b', '\u201c', '\u201d', '\u2018', '\u2019'));
        CLOSING_QUOTES.addAll(Arrays.asList('.', '?', '!', '"', '\u300e', '\u300f', '\u300c', '\u300d', '\u2025', ';', '\u3002', '\uff1f', '\uff01', '\uff1b', '\u201c', '\u201d'));
        SKIPPED_CHARS.addAll(Arrays.asList(' ', '\t', ',', ':', '\u00b7', '/', '(', ')', '{', '}', '[', ']', '\u2500', '-', '~', '\uff08', '\uff09', '\uff0c', '\u3001', '\uff1a', '\u2014', '\u300a', '\u300b', '\u3008', '\u3009'));
    }

    /**
     * Progress callback that the reorganizer posts to the UI thread. The worker stores its byte
     * count in s_read before each post, and the same object is reused for every update.
     */
    static final class ProgressUpdater implements Runnable {
        NumberProgressBar PROGRESS_BAR;
        int TOTAL;
        int s_read;

        @Override
        public void run() {
            if (TOTAL > 0) {
                // The multiplication is done in long so that it cannot overflow int. For example,
                // s_read 30,000,000 times 100 exceeds the int range, while 5,000,000 bytes of a
                // TOTAL of 20,000,000 gives 25. A TOTAL of 0 leaves the bar unchanged.
                PROGRESS_BAR.setProgress((int) (s_read * 100L / TOTAL));
            }
        }
    }

    /**
     * Confirms deletion of local files or folders. On confirm, it deletes them through
     * AppUtils.processBookmarkedFiles behind a waiting dialog, then reports the outcome and
     * refreshes the current page on the UI thread. onOk runs after either answer.
     */
    static void showDeleteDialog(final List<File> files, final Activity activity, final boolean canWrite, final Runnable onOk) {
        if (files.size() > 0) {
            int cFiles = 0;
            int cDirs = 0;

            for (File file : files) {
                if (file.isDirectory())
                    cDirs++;
                else
                    cFiles++;
            }

            String title;
            String msg = "";

            if (cDirs > 0) {
                if (cFiles > 0)
                    title = activity.getString(R.string.delete11).replace("{0}", String.valueOf(cFiles)).replace("{1}", String.valueOf(cDirs));
                else if (cDirs == 1) {
                    title = activity.getString(R.string.delete3);
                    // canWrite chooses whether a single entry is shown by its full path or by its
                    // bare name. The two branches below test canWrite in opposite order but map it
                    // the same way.
                    if (canWrite) {
                        msg += "\n\n" + files.get(0).getAbsolutePath();
                    } else
                        msg += "\n\n" + files.get(0).getName();
                } else
                    title = activity.getString(R.string.delete10).replace("{1}", String.valueOf(cDirs));
            } else {
                if (cFiles == 1) {
                    title = activity.getString(R.string.delete);
                    if (!canWrite) {
                        msg += "\n\n" + files.get(0).getName();
                    } else
                        msg += "\n\n" + files.get(0).getAbsolutePath();
                } else
                    title = activity.getString(R.string.delete9).replace("{0}", String.valueOf(cFiles));
            }

            // Cancelling also runs onOk, so the caller's follow-up happens whether or not anything
            // is deleted.
            final MessageDialog ad = new MessageDialog(activity, activity.getString(R.string.deletefile3), AppUtils.styleParagraphs(title + msg)) {
                @Override
                public void onCancelled() {
                    if (onOk != null) {
                        onOk.run();
                    }
                }

                @Override
                public void onConfirmed() {
                    AppUtils.runWithWaitingDialog(activity, new Runnable() {
                        @Override
                        public void run() {
                            // The returned list is taken as the files that are gone. The UI step
                            // below compares it with the requested files.
                            final List<File> deleted = AppUtils.processBookmarkedFiles(files, activity);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // cnt counts the requested files found in deleted. A count of
                                    // 0 shows notdeleted. A partial count, such as 2 of 3, shows
                                    // notdeleted2 and still refreshes. A full count refreshes
                                    // silently.
                                    int cnt = 0;
                                    for (File f : files) {
                                        if (deleted.contains(f))
                                            cnt++;
                                    }
                                    if (cnt == 0) {
                                        Toast.makeText(activity, R.string.notdeleted, Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (cnt != files.size())
                                            Toast.makeText(activity, R.string.notdeleted2, Toast.LENGTH_SHORT).show();
                                        // Both change flags are raised whenever at least one file
                                        // went away.
                                        MainActivity.excludeChanged = true;
                                        MainActivity.contentChanged = true;
                                        // Only a MainActivity host gets its page refreshed. Any
                                        // other activity only sees the toasts and onOk.
                                        if (activity instanceof MainActivity) {
                                            if (MainActivity.viewPager.getCurrentItem() == 0) {
                                                // On page 0, references to the deleted files are
                                                // removed from the browser items, the current title
                                                // is stored in openedRecords under currentEntry, and
                                                // deleteFile(null) is called. On page 2, the deleted
                                                // files are handed to the search fragment, which is
                                                // marked busy and reapplied.
                                                AppUtils.removeAllRefs(MainActivity.fileBrowser.getFileItems(), deleted);
                                                MainActivity.openedRecords.put(MainActivity.currentEntry, MainActivity.fileBrowser.getTitle());
                                                MainActivity.fileBrowser.deleteFile(null);
                                                ((MainActivity) activity).cancelPageWork();
                                            } else if (MainActivity.viewPager.getCurrentItem() == 2) {
                                                MainActivity.searchFragment.addFiles(deleted);
                                                MainActivity.searchFragment.setBusy(true);
                                                MainActivity.searchFragment.apply();
                                            }
                                        }
                                    }
                                    if (onOk != null) {
                                        onOk.run();
                                    }
                                }
                            });
                        }
                    });
                }
            };
            ad.blinkDesc();
            ad.resizeDialog();
        } else {
            Toast.makeText(activity, R.string.selectfile2, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirms deletion of CloudFile entries and deletes them in an AsyncTask inside a progress
     * dialog. Each success is also removed locally, from the recent-files records and from the
     * bookmarks. For two or more entries, the dialog uses the deleting layout with a progress bar
     * and a cancel button.
     */
    static void showDeleteListDialog(final List<CloudFile> entries, final Activity activity, final Runnable onOk) {
        if (entries.size() > 0) {
            int cFiles = 0;
            int cDirs = 0;

            for (CloudFile file : entries) {
                if (file.isFolder())
                    cDirs++;
                else
                    cFiles++;
            }

            String title;
            String msg = "";

            if (cDirs > 0) {
                if (cFiles > 0)
                    title = activity.getString(R.string.delete11).replace("{0}", String.valueOf(cFiles)).replace("{1}", String.valueOf(cDirs));
                else if (cDirs == 1) {
                    title = activity.getString(R.string.delete3);
                    msg += "\n\n" + entries.get(0).name();
                } else
                    title = activity.getString(R.string.delete10).replace("{1}", String.valueOf(cDirs));
            } else {
                if (cFiles == 1) {
                    title = activity.getString(R.string.delete);
                    msg += "\n\n" + entries.get(0).name();
                } else
                    title = activity.getString(R.string.delete9).replace("{0}", String.valueOf(cFiles));
            }

            // manyFiles controls three things: the progress maximum, the cancel listener, and
            // whether onProgressUpdate touches the views. A single entry gets the simpler
            // deleting2 layout.
            final boolean manyFiles = entries.size() > 1;
            final MessageDialog ad = new MessageDialog(activity, activity.getString(R.string.deletefile3), AppUtils.styleParagraphs(title + msg)) {
                @Override
                public void onCancelled() {
                    if (onOk != null) {
                        onOk.run();
                    }
                }

                @Override
                public void onConfirmed() {
                    AppUtils.showDialog(activity, new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            final Dialog dialog2 = (Dialog) dialog;
                            final NumberProgressBar progressBar = dialog2.findViewById(R.id.prog);
                            final TextView progDesc = dialog2.findViewById(R.id.desc);
                            final Button cancel = dialog2.findViewById(R.id.cnl);
                            // canceled is a one-element array, so the click listener and the
                            // background loop share one value. The loop checks it after each
                            // handled entry, so a cancel takes effect between entries and never in
                            // the middle of one.
                            final int[] canceled = new int[1];
                            final List<File> deleted = new ArrayList<>();
                            final List<CloudFile> toMarkAsDeleted = new ArrayList<>();
                            if (manyFiles) {
                                progressBar.setMax(entries.size());
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        canceled[0] = StorageUtils.STATE_CANCELLED;
                                    }
                                });
                            }
                            new AsyncTask<CloudFile, Integer, Integer>() {
                                String deletingName = "";

                                @Override
                                protected Integer doInBackground(CloudFile... params) {
                                    int index = 0;

                                    // Only SERVER entries and entries whose type is above
                                    // MAX_LOCAL are deleted. Any other type is skipped without a
                                    // progress step. When a delete succeeds, the local copy found
                                    // by resolveFile is removed recursively as well.
                                    for (CloudFile file : entries) {
                                        if (file.type() == StorageConstants.SERVER) {
                                            if (StorageUtils.deleteRemote(file)) {
                                                toMarkAsDeleted.add(file);
                                                AppUtils.deleteRecursively(file.resolveFile(activity));
                                            }

                                            deletingName = file.name();

                                            index++;
                                            publishProgress(index);

                                            if (canceled[0] == StorageUtils.STATE_CANCELLED)
                                                break;
                                        } else if (file.type() > StorageConstants.MAX_LOCAL) {
                                            if (file.delete()) {
                                                toMarkAsDeleted.add(file);
                                                AppUtils.deleteRecursively(file.resolveFile(activity));
                                            }

                                            index++;
                                            publishProgress(index);

                                            if (canceled[0] == StorageUtils.STATE_CANCELLED)
                                                break;
                                        }
                                    }

                                    // After the loop, still on the background thread, each success
                                    // is removed from the recent-files preferences and from the
                                    // bookmarks by its local path. The path is then collected in
                                    // deleted for the UI step.
                                    SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", 0);
                                    for (CloudFile entry : toMarkAsDeleted) {
                                        File localFile = entry.resolveFile(activity);
                                        MainActivity.removeLastFiles(prefs, localFile.getAbsolutePath(), entry.isFolder());
                                        BookmarkStore.unmarkPath(localFile.getAbsolutePath(), true);
                                        deleted.add(localFile);
                                    }

                                    // The loop's outcome is not in the returned code.
                                    // onPostExecute judges the result by the size of
                                    // toMarkAsDeleted.
                                    return StorageUtils.STATE_SUCCESS;
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    // The outcomes match showDeleteDialog: none deleted shows
                                    // notdeleted, some deleted shows notdeleted2 and a refresh,
                                    // and all deleted refreshes quietly.
                                    if (toMarkAsDeleted.size() == 0) {
                                        Toast.makeText(activity, R.string.notdeleted, Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (toMarkAsDeleted.size() != entries.size())
                                            Toast.makeText(activity, R.string.notdeleted2, Toast.LENGTH_SHORT).show();
                                        // Page 0 hands the still-open dialog to
                                        // ProgressDialogs.setCachedDialog and returns without
                                        // dismissing it. Every other path reaches dismissQuietly
                                        // at the end. Page 2 also sets contentChanged.
                                        if (MainActivity.viewPager.getCurrentItem() == 0) {
                                            AppUtils.removeAllRefs(MainActivity.fileBrowser.getFileItems(), deleted);
                                            MainActivity.openedRecords.put(MainActivity.currentEntry, MainActivity.fileBrowser.getTitle());
                                            ProgressDialogs.setCachedDialog(dialog2);
                                            MainActivity.fileBrowser.deleteFile(null);
                                            ((MainActivity) activity).cancelPageWork();
                                            return;
                                        } else if (MainActivity.viewPager.getCurrentItem() == 2) {
                                            MainActivity.searchFragment.addFiles(deleted);
                                            MainActivity.searchFragment.setBusy(true);
                                            MainActivity.searchFragment.apply();
                                            MainActivity.contentChanged = true;
                                        }
                                    }

                                    AppUtils.dismissQuietly(dialog2);
                                }

                                @Override
                                protected void onProgressUpdate(Integer... progress) {
                                    // The bar is updated only in the many-entries layout, the only
                                    // case in which its maximum was set.
                                    if (manyFiles) {
                                        progDesc.setText(deletingName);
                                        progressBar.setProgress(progress[0]);
                                    }
                                }
                            }.execute();
                        }
                    }, entries.size() < 2 ? R.layout.deleting2 : R.layout.deleting);

                    // onOk runs as soon as showDialog returns and does not wait for the AsyncTask
                    // to finish.
                    if (onOk != null) {
                        onOk.run();
                    }
                }
            };
            ad.blinkDesc();
            ad.resizeDialog();
        } else {
            Toast.makeText(activity, R.string.selectfile2, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the delete dialog for one local file, with canWrite choosing how its name is shown. On
     * page 0, while bit 4 of MainActivity.fileOpt is set, the long click is routed to the
     * browser's item action instead.
     */
    static void handleItemLongClick(MainActivity activity, File file, int position, View v, boolean canWrite) {
        // Page 0 falls through to page 2 when bit 4 of fileOpt is clear, so both pages then show
        // the delete dialog. Any other page does nothing.
        switch (MainActivity.viewPager.getCurrentItem()) {
            case 0:
                if ((MainActivity.fileOpt & 4) != 0) {
                    // selectionMode blocks a second item action until the selection ends.
                    if (!MainActivity.selectionMode) {
                        if (MainActivity.fileBrowser != null) {
                            MainActivity.selectionMode = true;
                            MainActivity.fileBrowser.onItemAction(position, v, 0);
                        }
                    }

                    return;
                }
            case 2:
                break;
            default:
                return;
        }
        showDeleteDialog(Collections.singletonList(file), activity, canWrite, null);
    }

    /**
     * Unlike handleItemLongClick, this checks bit 4 of fileOpt on every page. When the bit is set,
     * it enters selection mode once through onItemAction. Otherwise it wraps the file as a
     * CloudFile through StorageUtils.getEntry and opens showDeleteListDialog for it.
     */
    static void handleItemClick(MainActivity activity, File file, int position, View v) {
        if ((MainActivity.fileOpt & 4) != 0) {
            if (!MainActivity.selectionMode) {
                if (MainActivity.fileBrowser != null) {
                    MainActivity.selectionMode = true;
                    MainActivity.fileBrowser.onItemAction(position, v, 0);
                }
            }

            return;
        }
        showDeleteListDialog(Collections.singletonList(StorageUtils.getEntry(activity, file.getAbsolutePath(), file.isDirectory())), activity, null);
    }

    /**
     * Opens the action list for a local entry. Folders, and files whose extension is not a text
     * extension, get delete and rename plus a third choice: add a shortcut for a folder, or show
     * the structure for an archive. Text files, other than the "met" extension, go to
     * showArchiveMenu instead.
     */
    static void showFileMenu(final MainActivity activity, final File file, final int position, final View v) {
        final String ext = AppUtils.getExtension(file.getName());
        if (!AppUtils.isTextExtension(ext) || "met".equals(ext)) {
            final boolean folder = file.isDirectory();
            String[] menu;
            if (folder) {
                menu = new String[]{activity.getString(R.string.delete_folder), activity.getString(R.string.renamefile), activity.getString(R.string.shortcut_add2)};
            } else if (AppUtils.isArchiveExtension(ext)) {
                menu = new String[]{activity.getString(R.string.deletefile), activity.getString(R.string.renamefile), activity.getString(R.string.showstructure)};
            } else {
                menu = new String[]{activity.getString(R.string.deletefile), activity.getString(R.string.renamefile)};
            }

            new ListDialog(activity, activity.getString(R.string.selectact), menu, -1) {
                @Override
                public void onChosen() {
                    // Index 0 deletes through handleItemLongClick with canWrite false, so a single
                    // entry is shown by its name. Index 2 exists only in the folder and archive
                    // menus.
                    if (selectedIndex == 1) {
                        showRenameDialog(activity, new DocumentFile(file), file);
                    } else if (selectedIndex == 2) {
                        if (folder) {
                            addShortcut(activity, file);
                        } else {
                            final Intent i = new Intent(activity, StructureActivity.class);
                            // StructureActivity receives the file and the current window width.
                            // NO_HISTORY keeps it off the back stack, CLEAR_TOP clears activities
                            // above an existing instance, and NO_ANIMATION skips the transition.
                            i.putExtra("file", file);
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            i.putExtra("width", activity.getWindow().getDecorView().getWidth());
                            activity.startActivity(i);
                        }
                    } else {
                        handleItemLongClick(activity, file, position, v, false);
                    }
                }
            }.showDialog();
            return;
        }
        showArchiveMenu(activity, file, position, v);
    }

    /**
     * Opens the action list for a synced or USB entry and uses one of three layouts. A non-USB
     * entry that is not editable gets the cloud menu. A USB entry that is not editable and not on
     * a FAT volume gets delete and rename. Anything else, an editable entry or a USB entry on a
     * FAT volume, only gets an information dialog.
     */
    static void showSyncFileMenu(final MainActivity activity, final CloudFile entry, final File file, final int position, final View v, final boolean editable) {
        final String ext = AppUtils.getExtension(file.getName());
        if (entry.type() != StorageConstants.USB && !editable) {
            final boolean folder = file.isDirectory();
            String[] menu;
            if (folder) {
                // The showowner choice is added only when isSpecialFlag holds for the entry type,
                // so it is always the last index of the menu.
                if (StorageConstants.isSpecialFlag(entry.type())) {
                    menu = new String[]{activity.getString(R.string.delete_folder), activity.getString(R.string.shortcut_add2), activity.getString(R.string.syncserver), activity.getString(R.string.showowner)};
                } else {
                    menu = new String[]{activity.getString(R.string.delete_folder), activity.getString(R.string.shortcut_add2), activity.getString(R.string.syncserver)};
                }
            } else {
                // Files that are not archives use their own menu: 0 deletes, 1 syncs and 2 shows
                // the owner. Folders and archives share the later menu: 0 deletes, 1 adds a
                // shortcut or shows the structure, 2 syncs and 3 shows the owner.
                if (!AppUtils.isArchiveExtension(ext)) {
                    String[] fileMenu;
                    if (StorageConstants.isSpecialFlag(entry.type())) {
                        fileMenu = new String[]{activity.getString(R.string.deletefile), activity.getString(R.string.syncserver), activity.getString(R.string.showowner)};
                    } else {
                        fileMenu = new String[]{activity.getString(R.string.deletefile), activity.getString(R.string.syncserver)};
                    }

                    new ListDialog(activity, activity.getString(R.string.selectact), fileMenu, -1) {
                        @Override
                        public void onChosen() {
                            if (selectedIndex == 2) {
                                showOwnerDialog(activity, entry);
                            } else if (selectedIndex == 1) {
                                startSync(activity, entry, file);
                            } else {
                                // A delete goes through handleItemClick, which enters selection
                                // mode instead while bit 4 of fileOpt is set.
                                handleItemClick(activity, file, position, v);
                            }
                        }
                    }.showDialog();
                    return;
                }

                if (StorageConstants.isSpecialFlag(entry.type())) {
                    menu = new String[]{activity.getString(R.string.deletefile), activity.getString(R.string.showstructure), activity.getString(R.string.syncserver), activity.getString(R.string.showowner)};
                } else {
                    menu = new String[]{activity.getString(R.string.deletefile), activity.getString(R.string.showstructure), activity.getString(R.string.syncserver)};
                }
            }

            new ListDialog(activity, activity.getString(R.string.selectact), menu, -1) {
                @Override
                public void onChosen() {
                    if (selectedIndex == 3) {
                        showOwnerDialog(activity, entry);
                    } else if (selectedIndex == 2) {
                        startSync(activity, entry, file);
                    } else if (selectedIndex == 1) {
                        if (folder) {
                            addShortcut(activity, file);
                        } else {
                            final Intent i = new Intent(activity, StructureActivity.class);
                            i.putExtra("file", file);
                            // Unlike the local menu, the entry's size is passed to
                            // StructureActivity along with the file.
                            i.putExtra("size", entry.size());
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            i.putExtra("width", activity.getWindow().getDecorView().getWidth());
                            activity.startActivity(i);
                        }
                    } else {
                        handleItemClick(activity, file, position, v);
                    }
                }
            }.showDialog();
        } else if (!editable && !UsbVolumes.isFatVolume()) {
            // Reached only for USB entries that are not editable and not on a FAT volume. Rename
            // goes through showRenameDialog with the entry itself, and the structure choice exists
            // only for archives.
            final String[] menu;
            if (entry.isFolder()) {
                menu = new String[]{activity.getString(R.string.delete_folder), activity.getString(R.string.renamefile)};
            } else if (!AppUtils.isArchiveExtension(ext)) {
                menu = new String[]{activity.getString(R.string.deletefile), activity.getString(R.string.renamefile)};
            } else {
                menu = new String[]{activity.getString(R.string.deletefile), activity.getString(R.string.renamefile), activity.getString(R.string.showstructure)};
            }

            new ListDialog(activity, activity.getString(R.string.selectact), menu, -1) {
                @Override
                public void onChosen() {
                    if (selectedIndex == 2) {
                        final Intent i = new Intent(activity, StructureActivity.class);
                        i.putExtra("file", file);
                        i.putExtra("size", entry.size());
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        i.putExtra("width", activity.getWindow().getDecorView().getWidth());
                        activity.startActivity(i);
                    } else if (selectedIndex == 1) {
                        showRenameDialog(activity, entry, file);
                    } else {
                        handleItemClick(activity, file, position, v);
                    }
                }
            }.showDialog();
        } else {
            // showParse holds only for archive files. The confirm button then opens
            // StructureActivity; otherwise the dialog is just acknowledged.
            final boolean showParse = !entry.isFolder() && AppUtils.isArchiveExtension(ext);
            new MessageDialog(activity, activity.getString(R.string.longclick), activity.getString(R.string.usblongclick), activity.getString(showParse ? R.string.showstructure2 : R.string.ook), false, showParse) {
                @Override
                public void onConfirmed() {
                    if (showParse) {
                        final Intent i = new Intent(activity, StructureActivity.class);
                        i.putExtra("file", file);
                        i.putExtra("size", entry.size());
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        i.putExtra("width", activity.getWindow().getDecorView().getWidth());
                        activity.startActivity(i);
                    }
                }
            }.resizeDialog();
        }
    }

    /**
     * Menu for text files, reached from showFileMenu. Index 3 opens the file with
     * MainActivity.openFile, 2 starts the sentence reorganizer, 1 renames, and 0 deletes through
     * handleItemLongClick.
     */
    static void showArchiveMenu(final MainActivity activity, final File file, final int position, final View v) {
        String[] menu = new String[]{activity.getString(R.string.deletefile), activity.getString(R.string.renamefile), activity.getString(R.string.sentence), activity.getString(R.string.edittext)};
        new ListDialog(activity, activity.getString(R.string.selectact), menu, -1) {
            @Override
            public void onChosen() {
                if (selectedIndex == 3) {
                    activity.openFile(file, null, false, false, 2, 4, false);
                } else if (selectedIndex == 2) {
                    showReorganizeDialog(activity, file);
                } else if (selectedIndex == 1) {
                    showRenameDialog(activity, new DocumentFile(file), file);
                } else {
                    handleItemLongClick(activity, file, position, v, false);
                }
            }
        }.showDialog();
    }

    /**
     * Puts "-", suffix and addSpace just before the last dot. "a.b.txt" with suffix "X" and ""
     * gives "a.b-X.txt". The name must contain a dot: otherwise lastIndexOf returns -1 and
     * substring throws.
     */
    static String insertSuffixBeforeExtension(String fileName, String suffix, String addSpace) {
        int pos = fileName.lastIndexOf('.');
        String fileName1 = fileName.substring(0, pos);
        String fileName2 = fileName.substring(pos);
        StringBuilder sb = new StringBuilder(fileName1);
        sb.append("-");
        sb.append(suffix).append(addSpace).append(fileName2);
        return sb.toString();
    }

    /**
     * s must not be empty, since charAt(-1) would throw. The reorganizer calls it only with pieces
     * at least one character long.
     */
    static boolean endsWithNewline(String s) {
        char c = s.charAt(s.length() - 1);
        return c == '\n';
    }

    /**
     * Renames an entry with RenameDialog. The rename itself runs in the first Runnable passed to
     * runAsyncTask, and the second Runnable reads the outcome from result[0], a one-element array
     * shared by both.
     */
    static void showRenameDialog(final MainActivity activity, final CloudFile entry, final File file) {
        final boolean folder = entry.isFolder();
        String msg = activity.getString(R.string.renamefile_desc);
        // The extadding hint is shown only for files, matching the flag passed to the dialog.
        if (!folder) {
            msg += activity.getString(R.string.extadding);
        }
        new RenameDialog(activity, activity.getString(R.string.renamefile), msg, file, !entry.isFolder(), entry.type(), null, null) {
            @Override
            public void onRenamed(final File target) {
                final boolean[] result = new boolean[1];
                AppUtils.runAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        // The cast follows the entry type: a USB entry must be a DocumentFile2,
                        // and any other entry a DocumentFile.
                        if (entry.type() == StorageConstants.USB) {
                            result[0] = ((DocumentFile2) entry).rename(target.getName());
                        } else {
                            result[0] = ((DocumentFile) entry).rename(target.getName());
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // On success, bookmarks under the old path are moved to the target, and
                        // the page is refreshed in the background unless the search page (2) is
                        // showing. A failed rename shows the renameerror warning instead.
                        if (result[0]) {
                            SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", 0);
                            RenameDialog.renameBookmarks(prefs, file, target, folder);
                            if (MainActivity.viewPager.getCurrentItem() != 2) {
                                AppUtils.runInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.refreshPage();
                                    }
                                }, activity);
                            }
                        } else {
                            (new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.renameerror), false, false)).resizeDialog();
                        }
                    }
                }, activity);
            }
        }.resizeDialog();
    }

    /**
     * Rewrites a text file so that each sentence starts on its own line and writes the result,
     * UTF-8 with a byte order mark, to a new file beside the original. The new name has "-" and
     * the reorganize2 text inserted before the extension. TrimDialogController runs trim(), and
     * stop() sets the cancelled flag that trim checks for each input line.
     */
    static void showReorganizeDialog(final MainActivity activity, final File file) {
        final File tmp = new File(file.getParentFile(), insertSuffixBeforeExtension(file.getName(), activity.getString(R.string.reorganize2), ""));
        String fileInfo;
        // In multi-window mode only the short description is shown, without the source and target
        // names.
        if (activity.isInMultiWindowMode()) {
            fileInfo = activity.getString(R.string.reorganize_file_desc);
        } else {
            fileInfo = activity.getString(R.string.reorganize_file_desc) + "\n\n" + activity.getString(R.string.origin) + " " + file.getName() + "\n" + activity.getString(R.string.dest) + " " + tmp.getName();
        }
        TrimDialogController trimDlg = new TrimDialogController(activity, activity.getString(R.string.sentence), AppUtils.styleParagraphs(fileInfo));
        trimDlg.setTrimmer(new TrimDialogController.TrimWorker() {

            @Override
            public String getName() {
                return activity.getString(R.string.modopen);
            }

            @Override
            public File trim(final NumberProgressBar progressBar, final TextView actionText, final CheckBox addSpaceCheck, final CheckBox deleteCheck) {
                FileSource fileSource = null;
                BufferedOutputStream bos = null;
                try {
                    // The input length, capped at Integer.MAX_VALUE, serves as the progress
                    // denominator. It also decides whether a BOM is written, so an empty input
                    // gets no BOM.
                    final int TOTAL_SIZE_ESTIMATION = (int) Math.min(Integer.MAX_VALUE, file.length());
                    fileSource = new FileSource(file);
                    fileSource.setEncoding(null);
                    fileSource.init();
                    // The checkboxes are disabled while the run lasts, and every exit path enables
                    // them again.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionText.setText(activity.getString(R.string.pause));
                            deleteCheck.setEnabled(false);
                            addSpaceCheck.setEnabled(false);
                            progressBar.setProgress(0);
                            progressBar.setMax(100);
                        }
                    });
                    // The target file is written through a 256 KiB buffer.
                    bos = new BufferedOutputStream(new FileOutputStream(tmp), 256 * 1024);
                    String line;
                    long t0 = System.currentTimeMillis();
                    Charset UTF8 = Charset.forName("UTF-8");
                    boolean first = true;
                    int s_read = 0;

                    // These three bytes are the UTF-8 byte order mark, which matches the UTF-8
                    // encoding of every piece written below.
                    if (TOTAL_SIZE_ESTIMATION > 0) {
                        byte[] bom = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
                        bos.write(bom);
                    }

                    final FileActions.ProgressUpdater progressUpdater = new FileActions.ProgressUpdater();
                    progressUpdater.PROGRESS_BAR = progressBar;
                    progressUpdater.TOTAL = TOTAL_SIZE_ESTIMATION;

                    BreakIterator boundary = BreakIterator.getSentenceInstance(AppUtils.getLocale());
                    StringBuilder sb = new StringBuilder();

                    // The space option is read once, so every joined line is treated the same way.
                    boolean addSpace = addSpaceCheck.isChecked();

                    String lastLine = null;

                    // spaces counts consecutive blank input lines, and at most two newlines are
                    // buffered for one run. Four blank lines add "\n\n".
                    int spaces = 0;//newline
                    // tc drives how the writer separates pieces: below 2 it inserts a newline
                    // before a piece that does not start with one, and at 2 it writes the piece
                    // directly.
                    int tc = 0;//trailing count

                    boolean openquot = false;

                    while (true) {
                        line = fileSource.readLine();
                        if (line != null) {
                            // Cancellation is checked once per line read. The output written so
                            // far is flushed and closed, and null is returned.
                            if (cancelled) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionText.setText(activity.getString(R.string.closefile));
                                        deleteCheck.setEnabled(true);
                                        addSpaceCheck.setEnabled(true);
                                    }
                                });
                                bos.flush();
                                bos.close();
                                fileSource.close();

                                return null;
                            }
                            line = normalizeSpaces(line);
                            if (line.length() == 0) {
                                if (spaces < 2) {
                                    sb.append("\n");
                                }
                                spaces++;
                            } else {
                                // A non-empty line starts a new line in the buffer only when the
                                // trimmed previous line ended with a SENTENCE_ENDS character.
                                // Otherwise it is joined directly: "He said" followed by "hello."
                                // gives "He saidhello.", or "He said hello. " with addSpace on.
                                if (lastLine != null) {
                                    String t = lastLine.trim();
                                    if (t.length() > 0) {
                                        char ch = t.charAt(t.length() - 1);
                                        if (SENTENCE_ENDS.contains(ch)) {
                                            sb.append('\n');
                                            spaces = 1;
                                        } else {
                                            spaces = 0;
                                        }
                                    } else {
                                        spaces = 0;
                                    }
                                } else {
                                    spaces = 0;
                                }
                                sb.append(line);
                                if (addSpace) {
                                    sb.append(' ');
                                }
                            }
                            // Each pass sets the BreakIterator on the buffer and cuts the first
                            // sentence. The loop stops when the boundary is 0 or the buffer's end,
                            // so an unfinished last sentence waits for more lines. "A. B" cuts "A.
                            // " and then stops at "B".
                            while (true) {
                                boundary.setText(sb.toString());
                                int lastIdx = boundary.next();
                                lastLine = line;
                                if (lastIdx <= 0 || lastIdx == sb.length())
                                    break;

                                // A piece that ends with a quote usually gives that quote to the
                                // next piece, which then starts with the quote and sets openquot.
                                // While openquot is set, only the second of two trailing quotes
                                // moves on. Either way openquot is cleared afterwards.
                                char ch1 = sb.charAt(0);
                                char ch2 = sb.charAt(lastIdx - 1);
                                if (ch2 == '"' || ch2 == '\'') {
                                    if (openquot) {
                                        if (lastIdx > 1) {
                                            char ch3 = sb.charAt(lastIdx - 2);
                                            if (ch3 == '"' || ch3 == '\'') {
                                                lastIdx--;
                                            }
                                        }
                                    } else {
                                        lastIdx--;
                                    }
                                    openquot = false;
                                } else if (ch1 == '"' || ch1 == '\'') {
                                    openquot = true;
                                }

                                // The cut piece is encoded once, so the same bytes are written and
                                // counted.
                                String l = sb.substring(0, lastIdx);
                                byte[] rule = l.getBytes(UTF8);

                                sb.delete(0, lastIdx);

                                // The first piece is written as it is, and tc becomes 2 if the
                                // piece ends with a newline, or 1 otherwise.
                                if (first) {
                                    bos.write(rule, 0, rule.length);
                                    s_read += rule.length;
                                    if (l.equals("\n") || endsWithNewline(l)) {
                                        tc = 2;
                                    } else {
                                        tc = 1;
                                    }
                                    first = false;
                                } else if (tc < 2) {
                                    // A newline is inserted before a piece that does not start
                                    // with one, so each sentence gets its own line. A piece that
                                    // is just "\n" raises tc, one ending in a newline sets it to
                                    // 1, and any other piece sets it to 0.
                                    if (l.charAt(0) != '\n') {
                                        bos.write('\n');
                                        tc++;
                                        s_read++;
                                    }
                                    bos.write(rule, 0, rule.length);
                                    if (l.equals("\n")) {
                                        tc++;
                                    } else if (endsWithNewline(l)) {
                                        tc = 1;
                                    } else {
                                        tc = 0;
                                    }
                                    s_read += rule.length;
                                } else if (l.charAt(0) != '\n') {
                                    bos.write(rule, 0, rule.length);
                                    s_read += rule.length;

                                    if (endsWithNewline(l)) {
                                        tc = 1;
                                    } else {
                                        tc = 0;
                                    }
                                } else {
                                    // A piece that starts with a newline while tc is 2 loses that
                                    // newline, which is one byte in UTF-8, to limit blank lines. A
                                    // piece that is only "\n" writes nothing and leaves tc
                                    // unchanged.
                                    if (rule.length > 1) {
                                        bos.write(rule, 1, rule.length - 1);
                                        s_read += rule.length - 1;

                                        if (endsWithNewline(l)) {
                                            tc = 1;
                                        } else {
                                            tc = 0;
                                        }
                                    }
                                }

                                // Progress is posted at most once every 100 ms. s_read counts
                                // output bytes, including inserted newlines, against the input
                                // length.
                                long t1 = System.currentTimeMillis();
                                if (t1 - t0 > 100) {
                                    progressUpdater.s_read = s_read;
                                    activity.runOnUiThread(progressUpdater);
                                    t0 = t1;
                                }
                            }
                        } else {
                            // At end of input, any text still buffered is written as it is, with
                            // no newline before it.
                            if (sb.length() > 0) {
                                byte[] rule = sb.toString().getBytes(UTF8);
                                bos.write(rule, 0, rule.length);
                            }
                            break;
                        }
                    }

                    bos.flush();
                    bos.close();
                    fileSource.close();

                    // The original is deleted only after the output is closed, and only when the
                    // box is checked.
                    if (deleteCheck.isChecked()) {
                        file.delete();
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionText.setText(activity.getString(R.string.openfile));
                            deleteCheck.setEnabled(true);
                            addSpaceCheck.setEnabled(true);
                            progressBar.setProgress(100);
                        }
                    });

                    return tmp;
                } catch (Exception e) {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (fileSource != null) {
                        try {
                            fileSource.close();
                        } catch (Exception ignored) {
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionText.setText(activity.getString(R.string.closefile));
                            deleteCheck.setEnabled(true);
                            addSpaceCheck.setEnabled(true);
                        }
                    });
                }
                return null;
            }

            // Set by stop() and read before each line is processed.
            boolean cancelled;

            @Override
            public void stop() {
                cancelled = true;
            }
        });
        trimDlg.resizeDialog();
    }

    /**
     * Looks up an entry's owner behind a waiting dialog and shows it in a message dialog. The
     * value moves from the background Runnable to the result Runnable through the one-element
     * array owner.
     */
    static void showOwnerDialog(final Activity activity, final CloudFile file) {
        final String[] owner = new String[1];
        AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                AppUtils.runAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        // getSourceUri (the owner's name) runs off the UI thread. A null result
                        // shows the error dialog instead of the owner.
                        owner[0] = file.getSourceUri();
                        AppUtils.dismissQuietly(dialog);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (owner[0] == null) {
                            new MessageDialog(activity, activity.getString(R.string.showowner), activity.getString(R.string.showowner_error).replace("{0}", file.name()), false, false).resizeDialog();
                        } else {
                            new MessageDialog(activity, activity.getString(R.string.showowner), AppUtils.styleParagraphs(activity.getString(R.string.showowner_desc).replace("{0}", file.name()).replace("{1}", owner[0])), false, false).resizeDialog();
                        }
                    }
                }, activity);
            }
        });
    }

    /**
     * Syncs a folder through StorageUtils.syncFolder, keeping only names that pass the opt bits.
     * When finalDir is true, bit 1 admits text, 2 images, 4 archives, 8 pdf and 0x20 epub
     * extensions. Otherwise only bit 0x400000 admits the name. With opt 9, "a.pdf" passes while
     * ".x.pdf" fails, because dot names are always rejected.
     */
    static void syncToServer(final Activity activity, final CloudFile file, final File src, final int opt) {
        EntryFilter filter = new EntryFilter() {
            @Override
            public boolean accept(String name, boolean dir, boolean finalDir) {
                if (!name.startsWith(".")) {
                    if (finalDir) {
                        String ext = AppUtils.getExtension(name);
                        if ((opt & 1) != 0 && AppUtils.isTextExtension(ext))
                            return true;

                        if ((opt & 2) != 0 && AppUtils.isImageExtension(ext))
                            return true;

                        if ((opt & 4) != 0 && AppUtils.isArchiveExtension(ext))
                            return true;

                        if ((opt & 8) != 0 && "pdf".equals(ext))
                            return true;

                        if ((opt & 0x20) != 0 && "epub".equals(ext))
                            return true;
                    } else {
                        if ((opt & 0x400000) != 0)
                            return true;
                    }
                }
                return false;
            }
        };

        // syncFolder fills error[0] before the callback runs. Success shows a toast, a cancel
        // stays silent, and any other code shows the failure toast.
        final int[] error = new int[1];
        StorageUtils.syncFolder(activity, file, src, error, filter, new Runnable() {
            @Override
            public void run() {
                if (error[0] == StorageUtils.STATE_SUCCESS) {
                    Toast.makeText(activity, R.string.syncserver_ok, Toast.LENGTH_SHORT).show();
                } else if (error[0] == StorageUtils.STATE_CANCELLED) {
                } else {
                    Toast.makeText(activity, R.string.syncserver_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Lists the categories enabled in opt and asks whether to sync. An opt of 0 shows nothing,
     * which includes unchecking every box.
     */
    static void showSyncOptions(final Activity activity, final CloudFile file, final File src, int opt) {
        if (opt == 0)
            return;

        StringBuilder msg = new StringBuilder();
        // The indexes 0 to 4 of R.array.file_ext are paired with bits 1, 2, 4, 8 and 0x20, the
        // same pairing used by syncToServer's filter.
        final String[] EXT = activity.getResources().getStringArray(R.array.file_ext);

        if ((opt & 1) != 0) {
            msg.append("\n-").append(EXT[0]);
        }

        if ((opt & 2) != 0) {
            msg.append("\n-").append(EXT[1]);
        }

        if ((opt & 4) != 0) {
            msg.append("\n-").append(EXT[2]);
        }

        if ((opt & 8) != 0) {
            msg.append("\n-").append(EXT[3]);
        }

        if ((opt & 0x20) != 0) {
            msg.append("\n-").append(EXT[4]);
        }

        if ((opt & 0x400000) != 0) {
            msg.append("\n-").append(activity.getString(R.string.afolder));
        }

        // The leading newline separates the list from the description text.
        msg.insert(0, "\n");

        // A final copy of opt that the dialog callbacks capture.
        final int CURRENT_OPTION = opt;

        new MessageDialog(activity, activity.getString(R.string.syncserver) + ":" + activity.getString(R.string.afolder), AppUtils.styleParagraphs(activity.getString(R.string.syncserver_desc) + msg.toString()), activity.getString(R.string.execute), activity.getString(R.string.extfilter2)) {
            @Override
            public void onCancelled() {
                if (secondaryClicked) {
                    // The secondary button opens a checklist prefilled from the current bits. Its
                    // answer is turned back into bits and reopens this dialog, so the user reviews
                    // the new list before syncing.
                    new CheckListDialog(activity, activity.getString(R.string.extfilter), new String[]{EXT[0], EXT[1], EXT[2], EXT[3], EXT[4], activity.getString(R.string.afolder)}, new boolean[]{(CURRENT_OPTION & 1) != 0, (CURRENT_OPTION & 2) != 0, (CURRENT_OPTION & 4) != 0, (CURRENT_OPTION & 8) != 0, (CURRENT_OPTION & 0x20) != 0, (CURRENT_OPTION & 0x400000) != 0}) {
                        @Override
                        public void onChecked(boolean[] checked) {
                            int opt = 0;

                            if (checked[0]) {
                                opt |= 1;
                            }

                            if (checked[1]) {
                                opt |= 2;
                            }

                            if (checked[2]) {
                                opt |= 4;
                            }

                            if (checked[3]) {
                                opt |= 8;
                            }

                            if (checked[4]) {
                                opt |= 0x20;
                            }

                            if (checked[5]) {
                                opt |= 0x400000;
                            }

                            showSyncOptions(activity, file, src, opt);
                        }
                    }.showDialog();
                }
            }

            @Override
            public void onConfirmed() {
                syncToServer(activity, file, src, CURRENT_OPTION);
            }
        }.resizeDialog();
    }

    /**
     * After a single download, finds the entry named name in src's loaded listing and copies the
     * downloaded entry's size and modified time into it. Only the first match is updated, and the
     * match is assumed to be a OneDriveFile.
     */
    static void syncSingleEntry(final CloudFile entry, File src, final String name, final Activity activity) {
        List<CloudFile> entries = StorageUtils.loadEntryList(src, activity);
        if (!entries.isEmpty()) {
            for (CloudFile file : entries) {
                if (file.name().equals(name)) {
                    OneDriveFile oneDriveFile = (OneDriveFile) file;
                    oneDriveFile.setLength(entry.size());
                    oneDriveFile.setModifiedTime(entry.getModifiedTime());
                    break;
                }
            }
        }
    }

    /**
     * A folder goes to the filter dialog, starting from the stored MainActivity.syncOptions. A
     * file needs a confirmation and is then fetched through StorageUtils.startSingleDownload.
     */
    static void startSync(final Activity activity, final CloudFile entry, final File file) {
        if (file.isDirectory()) {
            showSyncOptions(activity, entry, file, MainActivity.syncOptions);
        } else {
            new MessageDialog(activity, activity.getString(R.string.syncserver), activity.getString(R.string.syncserver_desc2)) {
                @Override
                public void onConfirmed() {
                    final int[] error = new int[1];
                    StorageUtils.startSingleDownload(activity, entry, file, error, new Runnable() {
                        @Override
                        public void run() {
                            // The callback closes all progress dialogs first. For image names it
                            // updates the cached listing, and then it reports the result like
                            // syncToServer does.
                            ProgressDialogs.dismissAll();
                            final String name = file.getName();
                            if (AppUtils.isImageFileName(name)) {
                                syncSingleEntry(entry, file.getParentFile(), name, activity);
                            }
                            if (error[0] == StorageUtils.STATE_SUCCESS) {
                                Toast.makeText(activity, R.string.syncserver_ok, Toast.LENGTH_SHORT).show();
                            } else if (error[0] == StorageUtils.STATE_CANCELLED) {
                            } else {
                                Toast.makeText(activity, R.string.syncserver_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, false);
                }
            }.resizeDialog();
        }
    }
}
