package my.garlelio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.CloudFile;
import app.archive.DocumentFile;
import app.archive.DocumentFile2;
import app.archive.StorageConstants;
import app.archive.DropboxHelper;
import app.archive.UsbVolumes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import my.dorvitra.rar.RarEntry;
import my.dorvitra.z7.Zip7Entry;
import my.onedrive.AccountHelper;
import my.maru2.R;

import org.apache.commons.io.IOUtils;
import zip.ZipEntry;

/**
 * Holds all search state in instance fields. The background walk writes those fields, and the UI
 * thread reads them later through setBusy once runOnUiThread posts completion. searchCancelled is
 * the one volatile field, and it is written from the UI thread while a walk runs.
 */
public class SearchFragment extends Fragment implements OperationCallback {
    /**
     * Set once searchRoots has posted the USB search guide, so on later searches that dialog
     * appears at most once per process; being static, it outlives fragment recreation.
     */
    private static boolean usbGuideShown;
    /**
     * Maximum snippet length handed to abbreviateAround for content matches. startSearch sets it
     * before each content search: 40 in portrait on displays at most 720 px wide, otherwise 50. It
     * is static, so every instance sees the last value set.
     */
    static int snippetLength = 50;
    MainActivity activity;
    /**
     * True from the moment setEnabled starts a run until the background work ends, where a finally
     * block clears it; cancelling and a one-character query also clear it. hasChanges reports it.
     */
    boolean searching;
    /**
     * Per-kind expansion toggles read by setBusy: a kind's files are listed under its header only
     * while its flag is set, except that compressed and image files are listed regardless in
     * thumbnail mode. Header taps flip them; startSearch sets all of them to true, and searchRoots
     * with reset sets them to false, apart from the compressed flag, which depends on a condition.
     */
    boolean showImages, showEpubs, showPdfs, showFolders, showCompressed, showTexts;
    Button researchButton;
    EditText searchText;
    Spinner conditionSpinner;
    Button sortButton;
    TextView statusText;
    /**
     * Per-kind hit lists filled by the walkers. searchDirectory checks contains before adding, so
     * a file appears once per list there, while countMatches adds without that check. The lists
     * are cleared by showError, sorted by clearSelection, stripped of given files by addFiles and
     * of vanished files by setBusy(true).
     */
    ArrayList<File> compressedFiles = new ArrayList<File>();
    ArrayList<File> imageFiles = new ArrayList<File>();
    ArrayList<File> textFiles = new ArrayList<File>();
    ArrayList<File> epubFiles = new ArrayList<File>();
    ArrayList<File> pdfFiles = new ArrayList<File>();
    ArrayList<File> folderFiles = new ArrayList<File>();
    /**
     * Nested match rows keyed by a SelectableFileItem for the file that held them. textMatches and
     * epubMatches come from content search, compressedMatches from content search inside archives,
     * and archiveMatches from entry-name search inside archives during a name search.
     * LinkedHashMap keeps the files in discovery order when setBusy and the adapter walk the keys.
     */
    LinkedHashMap<FileItem, List<FileItem>> textMatches = new LinkedHashMap<FileItem, List<FileItem>>();
    LinkedHashMap<FileItem, List<FileItem>> compressedMatches = new LinkedHashMap<FileItem, List<FileItem>>();
    LinkedHashMap<FileItem, List<FileItem>> archiveMatches = new LinkedHashMap<FileItem, List<FileItem>>();
    LinkedHashMap<FileItem, List<FileItem>> epubMatches = new LinkedHashMap<FileItem, List<FileItem>>();
    /**
     * Flat list that both adapters render position by position. Only setBusy rebuilds it and only
     * showError clears it, so it reflects the kind lists only after one of those has run.
     */
    List<FileItem> results = new ArrayList<FileItem>();
    /**
     * Number of nested content matches stored during one content search. countAllMatches resets it
     * to 0, and countMatches stops storing once it reaches 2000 while still counting further hits.
     */
    int resultCount;
    /**
     * Query text used by setBusy for highlighting. setEnabled sets it to null first and stores the
     * text only for queries of two or more characters, so an empty-query listing has no highlight;
     * countMatches also needs it non-null before scanning archives or epubs.
     */
    private String query;
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    RowAdapter rowAdapter;
    ThumbnailAdapter thumbnailAdapter;
    /**
     * Maps an absolute path to the DocumentFile2 that UsbVolumes returned for it. Walkers,
     * setBusy, the adapters and tap handling look here before calling File.isFile, length or
     * lastModified, because USB directories are listed through DocumentFile2 entries rather than
     * through listFiles. Only refresh clears it, when a USB search folder is dropped.
     */
    HashMap<String, DocumentFile2> archiveCache = new HashMap<String, DocumentFile2>();
    /**
     * Runs the ThumbnailLoadTask jobs queued by ThumbnailAdapter.loadThumbnail; it is created in
     * onCreateView.
     */
    ThreadPoolExecutor executor;
    /**
     * Built by updateView and used by clearSelection. It reads MainActivity.sortOrder at each
     * comparison, so a sort after a change of sort order uses the new order without the comparator
     * being rebuilt.
     */
    private Comparator<File> fileComparator;
    /**
     * Written on the UI thread by setEnabled while background walkers read it between files and
     * between lines; volatile makes that write visible to them. startSearch and searchWithDialog
     * clear it when a run starts, and the completion runnables of startSearch clear it again after
     * showing the status.
     */
    private volatile boolean searchCancelled;
    /**
     * Throttle timestamp for status updates posted by the walkers. searchRoots and countAllMatches
     * set it to the current time at the start and back to 0 at the end, and the walkers post
     * updates only while it is above 0.
     */
    long lastUpdateTime;
    /**
     * Directories already walked in the current run. The roots overlap (external storage, the
     * storage root, each listed volume), so a directory reachable from two roots is skipped the
     * second time. The list is cleared at the start of each run and at the normal end of a root
     * walk; contains is a linear scan over an ArrayList.
     */
    final ArrayList<File> visitedDirs = new ArrayList<File>();

    /**
     * Opens a tapped file result. Entries whose type is within LOCAL_LIMIT, or whose file
     * BookmarkChecker.canUseFile accepts, open at once: files through openItem, and folders by
     * setting MainActivity.cacheDir2 and switching the pager to page 0 after 200 ms, only when a
     * viewPager exists. Other entries are routed by UsbVolumes.classify. unsetCode asks the user
     * through a FileTransferDialog that offers the image and the text viewer, modeThree opens like
     * a local file, and any other mode goes through openEntry or openWithBookmark with onSuccess.
     */
    private void openResult(final CloudFile entry, FileItem fileItem, final File file) {
        if (entry.type() <= StorageConstants.LOCAL_LIMIT || BookmarkChecker.canUseFile(file)) {
            if (file.isFile()) {
                openItem(fileItem, file);
            } else if (file.isDirectory()) {
                if (MainActivity.viewPager != null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.cacheDir2 = file;
                            MainActivity.viewPager.setCurrentItem(0);
                        }
                    }, 200);
                }
            }
            return;
        }
        int mode = UsbVolumes.classify(entry);
        if (mode == ShareUtils.unsetCode) {
            FileTransferDialog dlg = new FileTransferDialog(this, activity, getString(R.string.askviewer), getString(R.string.askviewer_desc), getString(R.string.imageviewer), getString(R.string.textviewer), entry, file);
            dlg.resizeDialog();
            return;
        }
        if (mode == ShareUtils.modeThree) {
            openItem(fileItem, file);
            return;
        }
        // useEntry is fixed at false and captured by onSuccess, which opens the file with no
        // position data when openEntry or openWithBookmark runs it.
        final boolean useEntry = false;
        Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                activity.openFile(file, null, useEntry, false);
            }
        };
        // Image names pass ShareUtils.pendingMode to openEntry and other names pass unsetCode; the
        // bookmark route below replaces openEntry only when both option tests hold.
        if (AppUtils.isImageFileName(entry.name())) {
            // When fileOpt2 bit 0x400 is set and the low byte of ani2 is not 0xff, images go
            // through the transfer dialog. It gets the bookmark index of the file and its parent
            // folder.
            if ((MainActivity.fileOpt2 & 0x400) != 0 && (MainActivity.ani2 & 0xff) != 0xff) {
                StorageUtils.openWithBookmark(activity, entry, ShareUtils.findBookmarkIndex(file.getAbsolutePath(), false), file.getParentFile(), new int[1], onSuccess);
                return;
            }
            FilesystemFragmentV21.openEntry(activity, entry, file, false, ShareUtils.pendingMode, false, onSuccess);
        } else
            FilesystemFragmentV21.openEntry(activity, entry, file, false, ShareUtils.unsetCode, false, onSuccess);
    }

    /**
     * Opens a file whose result row may point inside it. Type 100 rows pass their summary (entry,
     * line and offset) with the file's type from fileTypeOf and mode 2. Type 101 rows come from
     * entry-name search inside archives and carry "index\tname", optionally followed by "\tsize".
     * Any other row opens with no position data.
     */
    private void openItem(FileItem fileItem, File file) {
        boolean useEntry = false;
        if (fileItem.getType() == 100) {
            activity.openFile(file, fileItem.getSummary(), useEntry, false, MainActivity.fileTypeOf(file.getName()), 2, useEntry);
        } else if (fileItem.getType() == 101) {
            // tabSplits[0] is the entry's running index among entries of its format and
            // tabSplits[1] the entry name; the size part exists only for entries of format 1 or 4.
            String[] tabSplits = fileItem.getSummary().split("\t");
            int format = MainActivity.fileTypeOf(tabSplits[1]);
            if (2 == format) {
                activity.openFile(file, tabSplits[1] + TextPageView.RECORD_SEPARATOR + ",0,0", useEntry, false, 4, 2, useEntry);
            } else {
                activity.openFile(file, "\t" + tabSplits[0] + ":0", useEntry, false, 4, 1, useEntry);
            }
        } else {
            activity.openFile(file, null, false, false);
        }
    }

    /**
     * Switches to the first page and shows the item in the file browser. A folder is passed
     * itself. A file passes its parent after setting pendingSelectName to it.
     */
    private void revealFile(final CloudFile entry, final File file, final boolean useEntry) {
        MainActivity.viewPager.setCurrentItem(0);
        // Entries beyond LOCAL_LIMIT are handed to fileBrowser.applyFilter on a background thread,
        // while local paths call fileBrowser.deleteFile on the UI thread. In both branches
        // pendingSelectName is set before the parent is passed, so it is already in place when the
        // browser receives the parent.
        if (entry.type() > StorageConstants.LOCAL_LIMIT) {
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (useEntry) {
                        MainActivity.fileBrowser.applyFilter(entry, true, false, true);
                    } else {
                        FilesystemFragmentV21.pendingSelectName = entry.name();
                        MainActivity.fileBrowser.applyFilter(entry.getParentEntry(), true, false, true);
                    }
                }
            }, activity);
        } else {
            if (useEntry) {
                MainActivity.fileBrowser.deleteFile(file);
            } else {
                FilesystemFragmentV21.pendingSelectName = file.getName();
                MainActivity.fileBrowser.deleteFile(file.getParentFile());
            }
        }
    }

    /**
     * Scans every entry of an archive opened through ArchiveSource, line by line, and returns one
     * PlainFileItem per occurrence of str. The outer loop initialises the source for the current
     * entry, reads it to the end, and then moves on with next() until that returns false. A cancel
     * returns what was found so far, and so does any exception, which is swallowed; close always
     * runs in finally.
     */
    private ArrayList<FileItem> searchPlainFile(final File file, String str, final TextView view) {
        ArchiveSource open = new ArchiveSource(file, activity);
        ArrayList<FileItem> queryNested = new ArrayList<FileItem>();
        // Bit 0x80000 of fileOpt turns on case-insensitive matching; the lowercased query is kept
        // in files for that branch.
        boolean ignoreCase = (MainActivity.fileOpt & 0x80000) != 0;
        String files = str.toLowerCase();
        try {
            long before = SystemClock.uptimeMillis();
            // busy flips each time busyRunnable runs, so the status line alternates between ● and
            // ○ after the file path and shows progress during a long scan.
            final boolean[] busy = new boolean[1];
            final String str2 = file.getAbsolutePath();
            final Runnable busyRunnable = new Runnable() {
                @Override
                public void run() {
                    view.setText(str2 + (busy[0] ? " ●" : " ○"));
                    busy[0] = !busy[0];
                }
            };
            while (true) {
                // The encoding is set to null and init is called for every entry, including each
                // one reached through next().
                open.setEncoding(null);
                open.init();
                while (true) {
                    String readLine = open.readLine();
                    if (readLine == null) break;
                    if (searchCancelled) return queryNested;
                    // from moves past each hit, so one line can yield several items: in "abcabc"
                    // with str "bc" the first hit is at 1; the search then resumes from 3 and hits
                    // at 4; from 6 nothing is found and the inner loop ends.
                    int from = 0;
                    while (true) {
                        int idx = readLine.indexOf(str, from);
                        boolean match = idx >= 0;
                        // The exact-case match is tried first. When ignoreCase is set, an
                        // earlier lowercase match takes its place.
                        if (!match && !ignoreCase)
                            break;
                        int lowerIdx = ignoreCase ? readLine.toLowerCase().indexOf(files, from) : -1;
                        // A lowercase hit replaces the exact one when there is no exact hit or
                        // when it comes earlier; match then becomes false, so the snippet offset
                        // is found again by lowercase search. Example: str "Cat" in "cat Cat"
                        // gives an exact idx of 4 and a lowerIdx of 0, so idx becomes 0.
                        if (lowerIdx >= 0 && (!match || lowerIdx < idx)) {
                            idx = lowerIdx;
                            match = false;
                        }
                        if (idx < 0)
                            break;
                        String filename = readLine;
                        int i = idx;
                        // Long lines are cut to about snippetLength characters around the hit. The
                        // cut shifts offsets, so i is searched again inside the snippet, by
                        // lowercase or exact search as match dictates, and it points at the first
                        // occurrence in the snippet.
                        if (readLine.length() > snippetLength) {
                            filename = abbreviateAround(readLine, str.length(), idx, snippetLength, from);
                            i = idx;
                            if (!match)
                                i = filename.toLowerCase().indexOf(files);
                            if (match)
                                i = filename.indexOf(str);
                        }
                        queryNested.add(new FileItem.PlainFileItem(file, highlightMatch(filename, str, i), open.getEntryName() + TextPageView.RECORD_SEPARATOR + "," + open.getLineNumber() + "," + idx + " " + str));
                        from = idx + str.length();
                        long after = SystemClock.uptimeMillis();
                        // The throttle is checked only after a hit, so a file with no hits never
                        // animates the status; there is at most one update per 500 ms.
                        if (after - before > 500) {
                            activity.runOnUiThread(busyRunnable);
                            before = after;
                        }
                    }
                }
                // next() moves to the following entry; false means the whole archive has been
                // read, and the list is returned after close runs.
                if (!open.next())
                    return queryNested;
            }
        } catch (Exception e) {
        } finally {
            open.close();
        }
        return queryNested;
    }

    /**
     * Runs the same match loop as searchPlainFile over a BookReader opened on the epub. The
     * do-while processes the current entry before the first next(), and an entry whose getState()
     * is 1 is skipped without reading. A cancel returns the hits so far; exceptions are swallowed,
     * and the reader, if it was constructed, is closed in finally.
     */
    private ArrayList<FileItem> searchEpubFile(File file, String str, final TextView view) {
        ArrayList<FileItem> queryNested = new ArrayList<FileItem>();
        boolean ignoreCase = (MainActivity.fileOpt & 0x80000) != 0;
        BookReader bookReader = null;
        try {
            bookReader = new BookReader(file, activity, -1);
            String lowerCase = str.toLowerCase();
            long uptimeMillis = SystemClock.uptimeMillis();
            final String path = file.getAbsolutePath();
            final boolean[] busy = new boolean[1];
            final Runnable busyRunnable = new Runnable() {
                @Override
                public void run() {
                    view.setText(path + (busy[0] ? " ●" : " ○"));
                    busy[0] = !busy[0];
                }
            };
            do {
                bookReader.init();
                if (bookReader.getState() != 1) {
                    while (true) {
                        String readLine = bookReader.readLine();
                        if (readLine == null) break;
                        if (searchCancelled) return queryNested;
                        int from = 0;
                        while (true) {
                            int idx = readLine.indexOf(str, from);
                            boolean match = idx >= 0;
                            if (!match && !ignoreCase)
                                break;
                            int lowerIdx = ignoreCase ? readLine.toLowerCase().indexOf(lowerCase, from) : -1;
                            if (lowerIdx >= 0 && (!match || lowerIdx < idx)) {
                                idx = lowerIdx;
                                match = false;
                            }
                            if (idx < 0)
                                break;
                            String filename = readLine;
                            int i = idx;
                            if (readLine.length() > snippetLength) {
                                filename = abbreviateAround(readLine, str.length(), idx, snippetLength, from);
                                i = idx;
                                if (!match)
                                    i = filename.toLowerCase().indexOf(lowerCase);
                                if (match)
                                    i = filename.indexOf(str);
                            }
                            // The summary uses the reader's entry name and line number in the same
                            // layout searchPlainFile builds, so hits from epubs and archives carry
                            // one position format.
                            queryNested.add(new FileItem.PlainFileItem(file, highlightMatch(filename, str, i), bookReader.getEntryName() + TextPageView.RECORD_SEPARATOR + "," + bookReader.getLineNumber() + "," + idx + " " + str));
                            from = idx + str.length();
                            long after = SystemClock.uptimeMillis();
                            if (after - uptimeMillis > 500) {
                                activity.runOnUiThread(busyRunnable);
                                uptimeMillis = after;
                            }
                        }
                    }
                }
            }
            while (bookReader.next());
        } catch (Exception e) {
        } finally {
            if (bookReader != null) {
                bookReader.close();
            }
        }
        return queryNested;
    }

    /**
     * Scans one plain text file through FileSource with the same match loop, so its summaries have
     * no entry name and start with ",line,offset query". A cancel breaks the read loop, and the
     * items found so far are returned after close.
     */
    private ArrayList<FileItem> searchDocFile(File file, String str, final TextView view) {
        FileSource docSource = new FileSource(file);
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        try {
            docSource.setEncoding(null);
            docSource.init();
            long before = SystemClock.uptimeMillis();
            boolean ignoreCase = (MainActivity.fileOpt & 0x80000) != 0;
            String str2 = str.toLowerCase();
            final boolean[] busy = new boolean[1];
            final String str3 = file.getAbsolutePath();
            final Runnable busyRunnable = new Runnable() {
                @Override
                public void run() {
                    view.setText(str3 + (busy[0] ? " ●" : " ○"));
                    busy[0] = !busy[0];
                }
            };
            while (true) {
                String line = docSource.readLine();
                if (line == null) break;
                if (searchCancelled) break;
                int from = 0;
                while (true) {
                    int idx = line.indexOf(str, from);
                    boolean match = idx >= 0;
                    if (!match && !ignoreCase)
                        break;
                    int lowerIdx = ignoreCase ? line.toLowerCase().indexOf(str2, from) : -1;
                    if (lowerIdx >= 0 && (!match || lowerIdx < idx)) {
                        idx = lowerIdx;
                        match = false;
                    }
                    if (idx < 0)
                        break;
                    String str4 = line;
                    int i = idx;
                    if (line.length() > snippetLength) {
                        str4 = abbreviateAround(line, str.length(), idx, snippetLength, from);
                        i = idx;
                        if (!match)
                            i = str4.toLowerCase().indexOf(str2);
                        if (match)
                            i = str4.indexOf(str);
                    }
                    items.add(new FileItem.PlainFileItem(file, highlightMatch(str4, str, i), "," + docSource.getLineNumber() + "," + idx + " " + str));
                    from = idx + str.length();
                    long after = SystemClock.uptimeMillis();
                    if (after - before > 500) {
                        activity.runOnUiThread(busyRunnable);
                        before = after;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            docSource.close();
        }
        return items;
    }

    /**
     * Binds tap and long press to the row. pos and item are captured when the row is bound, so
     * both handlers act on the item shown at bind time. Both adapters use it.
     */
    private void bindRowListeners(RowHolder holder, final int pos, final FileItem item) {
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onResultLongClick(pos, item);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResultClick(item);
            }
        });
    }

    /**
     * Returns str with the accent colour and bold applied to the str2.length() characters starting
     * at i. SpannableStringBuilder.setSpan throws for a range outside the text, so i must come
     * from an indexOf that found the match. Example: ("report.txt", "port", 2) styles characters 2
     * to 5.
     */
    static CharSequence highlightMatch(String str, String str2, int i) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(AppUtils.getThemeAccentColor());
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        spannableStringBuilder.setSpan(foregroundColorSpan, i, str2.length() + i, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(styleSpan, i, str2.length() + i, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    // cuts a long line down to about i3 characters around the match at i2, marking cut ends with "..."
    static String abbreviateAround(String str, int i, int i2, int i3, int i4) {
        // str is the line, i the query length, i2 the hit offset, i3 the target length and i4 the
        // search start. When the hit ends within the first i3 characters the head is kept: length
        // 80, i 3, i2 10, i3 50 and i4 0 give the first 50 characters plus "...".
        if (i2 + i <= i3)
            return str.substring(Math.max(i4, 0), i3) + "...";
        // A hit in the last i3 characters keeps the tail instead: length 80 with i2 40 gives "..."
        // plus the characters from 30 onward, because 40 >= 80 - 50.
        if (i2 >= str.length() - i3)
            return "..." + str.substring(Math.max(i4, str.length() - i3));
        // Otherwise the window centres the hit with up to max characters on each side. Length 200,
        // i 3, i2 100 and i3 50 give max 23, start 77 and end 126, so 49 characters wrapped in
        // "..." on both sides. The max with i4 keeps start from falling before the search
        // position.
        int max = (i3 - i) / 2;
        int start = Math.max(i4, i2 > max ? i2 - max : 0);
        int end = (i + i2) + max < str.length() ? (i + i2) + max : str.length();
        String str2 = str.substring(start, end);
        if (start > 0) {
            if (end < str.length()) {
                str2 = "..." + str2 + "...";
            } else {
                str2 = "..." + str2;
            }
        } else if (end < str.length())
            str2 = str2 + "...";
        return str2;
    }

    /**
     * Handles a tap. While the button shows the pause label a search is running, so only a toast
     * appears. Header rows and SelectableFileItems (type 0) with flags above 0 change view state;
     * all other rows, including types 100 and 101 and type 0 rows with flags 0 or -1, open their
     * file.
     */
    private void onResultClick(FileItem item) {
        if (researchButton.getText().toString().equals(activity.getString(R.string.pause))) {
            Toast.makeText(activity, R.string.aftersearch, Toast.LENGTH_SHORT).show();
            return;
        }
        if (item.getType() != 100 && item.getType() != 101 && (item.getType() != 0 || ((FileItem.SelectableFileItem) item).flags > 0)) {
            Runnable onComplete;
            Runnable onChanged;
            if (item.getType() != 0) {
                // Types 1 to 10 that reach this branch do nothing.
                if (item.getType() <= 10) return;
                // Header types map to kinds: 11 compressed, 12 texts, 13 images, 14 epubs, 15
                // pdfs, 16 folders; the tap flips that kind's show flag.
                if (item.getType() == 11) {
                    showCompressed = !showCompressed;
                } else if (item.getType() == 12) {
                    showTexts = !showTexts;
                } else if (item.getType() == 13) {
                    showImages = !showImages;
                } else if (item.getType() == 14) {
                    showEpubs = !showEpubs;
                } else if (item.getType() == 15) {
                    showPdfs = !showPdfs;
                } else if (item.getType() == 16) {
                    showFolders = !showFolders;
                }
                onComplete = new Runnable() {
                    @Override
                    public void run() {
                        setBusy(false);
                    }
                };
                onChanged = new Runnable() {
                    @Override
                    public void run() {
                        apply();
                    }
                };
            } else {
                FileItem.SelectableFileItem selItem = (FileItem.SelectableFileItem) item;
                // Flags 2 means the nested matches are listed under the file; a tap switches to 1,
                // hiding them, and another tap switches back to 2. Flag values above 2 return
                // without change.
                if (selItem.flags == 2) {
                    selItem.flags = 1;
                    onComplete = new Runnable() {
                        @Override
                        public void run() {
                            setBusy(false);
                        }
                    };
                    onChanged = new Runnable() {
                        @Override
                        public void run() {
                            apply();
                        }
                    };
                } else if (selItem.flags == 1) {
                    selItem.flags = 2;
                    onComplete = new Runnable() {
                        @Override
                        public void run() {
                            setBusy(false);
                        }
                    };
                    onChanged = new Runnable() {
                        @Override
                        public void run() {
                            apply();
                        }
                    };
                } else {
                    return;
                }
            }
            // Each branch above builds the same pair, setBusy(false) and apply, and hands it to
            // AppUtils.runAsyncTask with the activity.
            AppUtils.runAsyncTask(onComplete, onChanged, activity);
        } else {
            final File file = item.get();
            // USB hits were stored in archiveCache by the walker and keep that DocumentFile2;
            // other paths get an entry from StorageUtils.getEntry.
            CloudFile target = archiveCache.get(file.getAbsolutePath());
            if (target == null) {
                target = StorageUtils.getEntry(activity, file.getAbsolutePath(), false);
            }
            // An entry that needs re-authorisation opens the re-auth dialog instead, and that
            // dialog's callback clears all results through showError.
            if (target.type() == StorageConstants.TYPE_REAUTH) {
                AccountHelper.showReauthDialog(activity, target.getAbsolutePath(), new Runnable() {
                    @Override
                    public void run() {
                        showError();
                    }
                }, StorageConstants.TYPE_REAUTH);
                return;
            }
            // For entries carrying FLAG_DROPBOX the path is split on RECORD_SEPARATOR to look up
            // the stored record; when a record exists but its account, record[1], is not held, the
            // re-auth dialog is shown and opening stops.
            if ((target.type() & StorageConstants.FLAG_DROPBOX) != 0) {
                String[] dbxRecord = DropboxHelper.findRecord(target.getAbsolutePath().split(StorageConstants.RECORD_SEPARATOR));
                if (dbxRecord != null && !DropboxHelper.hasAccount(dbxRecord[1])) {
                    DropboxHelper.showReauthDialog(activity, target.getAbsolutePath(), new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    });
                    return;
                }
            } else if ((target.type() & StorageConstants.FLAG_ACCOUNT) != 0) {
                // Group and site entries (ms5/ms6) whose path matches the stored account go to the
                // re-auth dialog instead of opening.
                if (((target.type() & StorageConstants.FLAG_BIT27) != 0 || (target.type() & StorageConstants.FLAG_BIT28) != 0) && AccountHelper.matchesStoredAccount(target.getAbsolutePath())) {
                    AccountHelper.showReauthDialog(activity, target.getAbsolutePath(), null, target.type());
                    return;
                }
            }
            // Only entries that passed the account checks above reach openResult.
            openResult(target, item, file);
        }
    }

    /**
     * Handles a long press and returns whether it was consumed. During a search it only shows a
     * toast. Type 0 rows get a two-item action list: delete, or reveal in the file browser. Header
     * rows 11 to 15 open a delete dialog for that whole kind, while 16 shows a guide message
     * instead. Any other row returns false.
     */
    private boolean onResultLongClick(final int pos, FileItem item) {
        if (researchButton.getText().toString().equals(activity.getString(R.string.pause))) {
            Toast.makeText(activity, R.string.aftersearch, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (item.getType() == 0) {
            AppUtils.vibrateShort(activity);
            final File target = item.get();
            final boolean isDir = target.isDirectory();
            final CloudFile cloud = StorageUtils.getEntry(activity, target.getAbsolutePath(), isDir);
            // Entries beyond LOCAL_LIMIT have no long-press action while MainActivity.offlineMode
            // is 1.
            if (cloud.type() > StorageConstants.LOCAL_LIMIT && MainActivity.offlineMode == 1) {
                Toast.makeText(activity, getString(R.string.nolongtapaction) + "(" + getString(R.string.offline) + ")", Toast.LENGTH_SHORT).show();
                return true;
            }
            String label_delete = activity.getString(isDir ? R.string.delete_folder : R.string.deletefile);
            String label_revealfile = activity.getString(R.string.moveto);
            String[] choices = new String[]{label_delete, label_revealfile};
            ListDialog dialog = new ListDialog(activity, activity.getString(R.string.selectact), choices, -1) {
                @Override
                public void onChosen() {
                    if (selectedIndex == 0) {
                        // Remote entries pass their CloudFile, so deleteOrMove uses the list
                        // delete dialog; local files pass null and go through handleItemLongClick.
                        if (cloud.type() > StorageConstants.LOCAL_LIMIT) {
                            deleteOrMove(pos, target, cloud, 0);
                        } else {
                            deleteOrMove(pos, target, null, 0);
                        }
                    } else if (selectedIndex == 1) {
                        // isDir is passed as useEntry, so a folder is revealed as itself and a
                        // file through its parent, with pendingSelectName set to its name.
                        revealFile(cloud, target, isDir);
                    }
                }
            };
            dialog.showDialog();
            return true;
        } else if (item.getType() > 10 && item.getType() < 100) {
            AppUtils.vibrateShort(activity);
            ArrayList<File> checkedFiles = null;
            String title = null;
            if (item.getType() == 11) {
                checkedFiles = compressedFiles;
                title = activity.getString(R.string.compressed);
            } else if (item.getType() == 12) {
                checkedFiles = textFiles;
                title = activity.getString(R.string.texts);
            } else if (item.getType() == 13) {
                checkedFiles = imageFiles;
                title = activity.getString(R.string.images);
            } else if (item.getType() == 14) {
                checkedFiles = epubFiles;
                title = activity.getString(R.string.novels);
            } else if (item.getType() == 15) {
                checkedFiles = pdfFiles;
                title = activity.getString(R.string.pdfs);
            } else {
                if (item.getType() == 16) {
                    CharSequence caution = activity.getString(R.string.delete12);
                    MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.guide), caution, false, false);
                    dialog.resizeDialog();
                }
                return true;
            }
            // checkedFiles is the live kind list, so the dialog works on the same list object that
            // setBusy reads.
            showDeleteDialog(activity, checkedFiles, title);
            return true;
        }
        return false;
    }

    /**
     * Paths on a listed storage root first go through a write-permission check. A positive result
     * means the action continues later through SearchFileActionCallback with the same mode and position.
     * Mode 0 deletes; modes 2 and 3 run a transfer.
     */
    private void deleteOrMove(final int pos, final File file, final CloudFile cloud, final int mode) {
        // A path on one of DriveChooser.files, the roots stored by the last walk, first goes
        // through checkWritePermission, with a callback that carries mode, file and position.
        if (BookmarkChecker.isPathInList(file.getAbsolutePath(), DriveChooser.files)) {
            int result = BookmarkChecker.checkWritePermission(file, activity, 0, new SearchFileActionCallback(this, mode, file, pos));
            // A positive result means the action resumes through that callback, so nothing more
            // happens here; zero or less falls through and acts at once.
            if (result > 0) return;
        }
        if (mode == 0) {
            if (cloud != null) {
                FileActions.showDeleteListDialog(Collections.singletonList(cloud), activity, null);
            } else {
                FileActions.handleItemLongClick(activity, file, pos, null, true);
            }
        } else if (mode == 3 || mode == 2) {
            // The file is wrapped in a DocumentFile, and it is passed with its position, each as a
            // one-item list, to showMoveDialog, which receives mode 2 or 3 unchanged.
            final List<CloudFile> files = Collections.singletonList(new DocumentFile(file));
            FileActions.showMoveDialog(Collections.singletonList(pos), files, mode, activity);
        }
    }

    /**
     * Holds the views of one row for both layouts. The field names differ from the layout ids: in
     * the row layout infoLabel is R.id.size and sizeLabel is R.id.label2, and in the thumbnail
     * layout infoLabel is R.id.fullpath and typeIcon is R.id.chk. ThumbnailAdapter passes null for
     * spacer, checkIcon, extraIcon, spaceGroup, pathLabel and badgeIcon, and its bind code touches
     * none of them.
     */
    class RowHolder extends RecyclerView.ViewHolder {
        View spacer;
        ImageView checkIcon;
        TextView infoLabel;
        TextView nameLabel;
        ImageView thumbnail, typeIcon, extraIcon, badgeIcon;
        View spaceGroup;
        TextView sizeLabel;
        TextView pathLabel;

        public RowHolder(View itemView, View spacer, ImageView checkIcon, TextView nameLabel, TextView infoLabel, ImageView thumbnail, ImageView typeIcon, ImageView extraIcon, View spaceGroup, TextView sizeLabel, TextView pathLabel, ImageView badgeIcon) {
            super(itemView);
            this.spacer = spacer;
            this.checkIcon = checkIcon;
            this.pathLabel = pathLabel;
            this.nameLabel = nameLabel;
            this.infoLabel = infoLabel;
            this.spaceGroup = spaceGroup;
            this.sizeLabel = sizeLabel;
            this.thumbnail = thumbnail;
            this.typeIcon = typeIcon;
            this.extraIcon = extraIcon;
            this.badgeIcon = badgeIcon;
        }
    }

    /**
     * Renders results as rows with a square thumbnail, used while fileOpt bit 0x200000 is set
     * (spinner position 2). In that mode setBusy adds no header rows, so rows here are files, or
     * entries inside archives.
     */
    public class ThumbnailAdapter extends RecyclerView.Adapter<RowHolder> {
        final SearchFragment fragment = SearchFragment.this;
        int thumbWidth, thumbHeight;
        float textSize = getResources().getDimension(R.dimen.maru_medium_text_size);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yy.MM.dd");

        /**
         * Thumbnails are sized so that a whole number of cells, each at least 90 dp, fits across
         * the shorter screen side. A shorter side of 360 dp at density 3 gives 4 cells and 1080 /
         * 4 = 270 px squares.
         */
        public ThumbnailAdapter() {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = getResources().getDisplayMetrics().density;
            int dWidth = outMetrics.widthPixels;
            int dHeight = outMetrics.heightPixels;
            float min = Math.min(dWidth / density, dHeight / density);
            thumbWidth = thumbHeight = (int) (min * density / ((int) (min / 90.0f)));
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        /**
         * Returns without loading while either size is 0; otherwise it queues a ThumbnailLoadTask
         * on the shared executor with the row position, the entry index and the size label.
         */
        void loadThumbnail(ImageView imageView, File file, int selectedIndex, int position, int fileType, TextView destView) {
            if (thumbWidth == 0 || thumbHeight == 0) return;
            executor.execute(new ThumbnailLoadTask(this, imageView, position, file, fileType, selectedIndex, destView));
        }

        @Override
        public void onBindViewHolder(final RowHolder row, int position) {
            if (position >= results.size()) return;
            final FileItem dataModel = results.get(position);
            ShareUtils.applyEllipsize(row.infoLabel, false);
            ShareUtils.applyEllipsize(row.nameLabel, false);
            row.itemView.setTag(position);
            final File file = dataModel.get();
            int fileType = MainActivity.fileTypeOf(file.getName());
            int readState = BookmarkStore.getReadState(file.getAbsolutePath(), file.isFile());
            row.nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            row.thumbnail.setVisibility(View.VISIBLE);
            row.typeIcon.setVisibility(View.GONE);
            row.nameLabel.setTextColor(Color.WHITE);
            row.infoLabel.setVisibility(View.VISIBLE);
            String part = null;
            // fileType 1 rows show the parent folder's label and other rows show their own path;
            // when resolveLabel returns null the raw path is shown.
            if (fileType == 1) {
                part = StorageUtils.resolveLabel(activity, file.getParent());
                if (part == null) {
                    part = file.getParent();
                }
            } else {
                part = StorageUtils.resolveLabel(activity, file.getAbsolutePath());
                if (part == null) {
                    part = file.getAbsolutePath();
                }
            }
            row.infoLabel.setText(part);
            row.nameLabel.setText(dataModel.getLabel());
            int selectedIndex = 0;
            row.sizeLabel.setVisibility(View.VISIBLE);
            // Archive-entry rows (type 101) whose file has fileType 4 carry "index\tname\tsize".
            // The label shows the ordinal of index + 1 and the formatted size, and index is passed
            // on to loadThumbnail. A malformed summary is caught, and this bind then sets no size
            // text.
            if (dataModel.getType() == 101 && fileType == 4) {
                try {
                    String[] tabs = dataModel.getSummary().split("\t");
                    selectedIndex = Integer.parseInt(tabs[0]);
                    row.sizeLabel.setText(AppUtils.getOrdinal(activity, selectedIndex + 1) + " " + AppUtils.formatFileSize(Long.parseLong(tabs[2])));
                } catch (Exception e) {
                }
            } else {
                // All other rows show the modification date as yy.MM.dd and the file size.
                row.sizeLabel.setText(activity.getString(R.string.moddate) + ":" + sdf2.format(new Date(file.lastModified())) + " " + activity.getString(R.string.showsize) + ":" + AppUtils.formatFileSize(file.length()));
            }
            // Only fileType 1 rows take read-state colours and icons; other rows use state 0.
            if (fileType == 1) {
                BookmarkStore.setBackgroundByType(row.itemView, readState);
                BookmarkStore.applyTextColor(row.nameLabel, readState);
                BookmarkStore.applyTextColorMasked(row.sizeLabel, readState, Color.WHITE);
                BookmarkStore.applyTextColorMasked(row.infoLabel, readState, Color.WHITE);
                BookmarkStore.setFileIcon(activity, row.typeIcon, file.getName(), readState);
            } else {
                BookmarkStore.setBackgroundByType(row.itemView, 0);
                BookmarkStore.applyTextColor(row.nameLabel, 0);
                BookmarkStore.applyTextColorMasked(row.sizeLabel, 0, Color.WHITE);
                BookmarkStore.applyTextColorMasked(row.infoLabel, 0, Color.WHITE);
                BookmarkStore.setFileIcon(activity, row.typeIcon, file.getName(), 0);
            }
            // The type image is set first, and loadThumbnail then queues the actual load for this
            // position.
            BookmarkStore.setImageByType(row.thumbnail, fileType, readState, 0xff, activity);
            // The tag joins the position and the file name with a tab.
            row.thumbnail.setTag(position + "\t" + file.getName());
            loadThumbnail(row.thumbnail, file, selectedIndex, position, fileType, row.sizeLabel);
            bindRowListeners(row, position, dataModel);
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row and both image views are forced to the square size computed in the
            // constructor, and focus landing on the icon is forwarded to the whole row.
            final View view = inflater.inflate(R.layout.file_row_se2, parent, false);
            TextView textView1 = (TextView) view.findViewById(R.id.fullpath);
            TextView textView2 = (TextView) view.findViewById(R.id.label);
            TextView textView3 = (TextView) view.findViewById(R.id.label2);
            ImageView imageView1 = (ImageView) view.findViewById(R.id.icon);
            ImageView imageView2 = (ImageView) view.findViewById(R.id.chk);
            view.setFocusable(true);
            imageView1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        view.requestFocus();
                    }
                }
            });
            ViewGroup.LayoutParams params1 = imageView1.getLayoutParams();
            ViewGroup.LayoutParams params2 = imageView2.getLayoutParams();
            params2.width = params1.width = thumbWidth;
            params2.height = params1.height = thumbHeight;
            imageView1.setLayoutParams(params1);
            imageView2.setLayoutParams(params2);
            ViewGroup.MarginLayoutParams params0 = (RecyclerView.LayoutParams) view.getLayoutParams();
            params0.height = thumbHeight;
            params0.width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(params0);
            return new RowHolder(view, null, null, textView2, textView1, imageView1, imageView2, null, null, textView3, null, null);
        }

        /**
         * When a row is recycled, its thumbnail bitmap, if it has one, is handed to
         * ArchiveReader.release.
         */
        @Override
        public void onViewRecycled(final RowHolder holder) {
            super.onViewRecycled(holder);
            Drawable dr = holder.thumbnail.getDrawable();
            if (dr != null && dr instanceof BitmapDrawable) {
                Bitmap bm = ((BitmapDrawable) dr).getBitmap();
                if (bm != null) {
                    ArchiveReader.release(bm);
                }
            }
        }
    }

    /**
     * Renders results as a list with three row kinds. Header rows (types 11 to 98) carry a
     * checkbox that mirrors a show flag. Match rows (types 99 and up) sit under their file. File
     * rows (types 10 and below) show size or date and their path, and type 0 items with flags also
     * show an expand or collapse icon.
     */
    public class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        SimpleDateFormat sdf2 = new SimpleDateFormat("yy.MM.dd");
        /**
         * 10 dp in pixels; match rows use it as their left padding and header rows use a fifth of
         * it.
         */
        int padding = AppUtils.dpToPixels(activity, 10);
        Bitmap expandIconA, expandIconB, expandIconC, expandIconDefault;
        Bitmap collapseIconA, collapseIconB, collapseIconC, collapseIconDefault;
        Bitmap uncheckedBox, checkedBox;

        /**
         * The ten bitmaps are decoded once per adapter from fixed resource ids; each icon set
         * holds a default and one variant per read state 1, 2 and 3.
         */
        RowAdapter() {
            Resources res = getResources();
            uncheckedBox = BitmapFactory.decodeResource(res, 2131230900);
            expandIconB = BitmapFactory.decodeResource(res, 2131230901);
            expandIconA = BitmapFactory.decodeResource(res, 2131230903);
            expandIconC = BitmapFactory.decodeResource(res, 2131230902);
            expandIconDefault = BitmapFactory.decodeResource(res, 2131230904);
            checkedBox = BitmapFactory.decodeResource(res, 2131230946);
            collapseIconB = BitmapFactory.decodeResource(res, 2131230947);
            collapseIconA = BitmapFactory.decodeResource(res, 2131230949);
            collapseIconC = BitmapFactory.decodeResource(res, 2131230948);
            collapseIconDefault = BitmapFactory.decodeResource(res, 2131230950);
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        @Override
        public void onBindViewHolder(RowHolder row, int position) {
            if (position >= results.size()) return;
            final FileItem dataModel = results.get(position);
            row.itemView.setTag(position);
            ShareUtils.setScaledHeight(row.nameLabel, getResources().getDimension(R.dimen.maru_row_height2));
            // Header rows. Each test of (showLast & 0xff00) == 256, the second byte of showLast
            // equal to 1, picks the *_white selector, IconCache icons and dark grey text over the
            // default selector, IconBitmaps icons and light grey text.
            if (dataModel.getType() > 10 && dataModel.getType() < 99) {
                row.itemView.setBackgroundResource((MainActivity.showLast & 0xff00) == 256 ? R.drawable.list_selector_withborder_white : R.drawable.list_selector_withborder);
                row.checkIcon.setVisibility(View.VISIBLE);
                row.spacer.setVisibility(View.GONE);
                // The type picks the icon and the show flag: 11 compressed, 13 images, 15 pdfs, 14
                // epubs, 16 folders, and any other header type texts.
                if (dataModel.getType() == 11) {
                    row.thumbnail.setImageBitmap((MainActivity.showLast & 0xff00) == 256 ? IconCache.getZipFolderIcon(activity) : IconBitmaps.getFolderZipIcon(activity));
                    row.checkIcon.setImageBitmap(showCompressed == false ? uncheckedBox : checkedBox);
                } else if (dataModel.getType() == 13) {
                    row.thumbnail.setImageBitmap((MainActivity.showLast & 0xff00) == 256 ? IconCache.getImageFolderIcon(activity) : IconBitmaps.getFolderImageIcon(activity));
                    row.checkIcon.setImageBitmap(showImages == false ? uncheckedBox : checkedBox);
                } else if (dataModel.getType() == 15) {
                    row.thumbnail.setImageBitmap((MainActivity.showLast & 0xff00) == 256 ? IconCache.getPdfFolderIcon(activity) : IconBitmaps.getFolderPdfIcon(activity));
                    row.checkIcon.setImageBitmap(showPdfs == false ? uncheckedBox : checkedBox);
                } else if (dataModel.getType() == 14) {
                    row.thumbnail.setImageBitmap((MainActivity.showLast & 0xff00) == 256 ? IconCache.getEpubFolderIcon(activity) : IconBitmaps.getFolderPdfIcon(activity));
                    row.checkIcon.setImageBitmap(showEpubs == false ? uncheckedBox : checkedBox);
                } else if (dataModel.getType() == 16) {
                    row.thumbnail.setImageBitmap((MainActivity.showLast & 0xff00) == 256 ? IconCache.getFoldersIcon(activity) : IconBitmaps.getFoldersIcon(activity));
                    row.checkIcon.setImageBitmap(showFolders == false ? uncheckedBox : checkedBox);
                } else {
                    row.thumbnail.setImageBitmap((MainActivity.showLast & 0xff00) == 256 ? IconCache.getTxtFolderIcon(activity) : IconBitmaps.getFolderTxtIcon(activity));
                    row.checkIcon.setImageBitmap(showTexts == false ? uncheckedBox : checkedBox);
                }
                row.nameLabel.setVisibility(View.VISIBLE);
                if ((MainActivity.showLast & 0xff00) == 256) {
                    row.nameLabel.setTextColor(0xff4d4d4d);
                    row.infoLabel.setTextColor(0xff4d4d4d);
                } else {
                    row.nameLabel.setTextColor(0xffc0c0c0);
                    row.infoLabel.setTextColor(0xffc0c0c0);
                }
                // nameLabel gets the item's summary and infoLabel its label; from setBusy these
                // are the total size, empty for folders, and the kind name with its count.
                row.nameLabel.setText(dataModel.getSummary());
                row.infoLabel.setVisibility(View.VISIBLE);
                row.nameLabel.setPadding(padding / 5, 0, 0, 0);
                row.infoLabel.setText(dataModel.getLabel());
                row.spaceGroup.setVisibility(View.GONE);
                row.sizeLabel.setVisibility(View.GONE);
                row.pathLabel.setVisibility(View.GONE);
                row.thumbnail.setVisibility(View.VISIBLE);
                row.typeIcon.setVisibility(View.GONE);
                row.extraIcon.setVisibility(View.GONE);
            } else {
                final File file = dataModel.get();
                DocumentFile2 cloudFile = archiveCache.get(file.getAbsolutePath());
                // Folder status comes from the cached DocumentFile2 when there is one, since USB
                // paths are known through the cache; otherwise anything that is not a regular file
                // counts as a folder.
                final boolean isFolder = cloudFile != null ? cloudFile.isFolder() : file.isFile() == false;
                int readState = BookmarkStore.getReadState(file.getAbsolutePath(), file.isFile());
                ShareUtils.applyEllipsize(row.pathLabel, false);
                ShareUtils.applyEllipsize(row.sizeLabel, false);
                ShareUtils.setScaledHeight(row.pathLabel, getResources().getDimension(R.dimen.maru_path_height));
                ShareUtils.setScaledHeight(row.sizeLabel, getResources().getDimension(R.dimen.maru_row_height2));
                // Match rows hide the thumbnail with INVISIBLE, so it still takes its layout
                // space, and show only the label.
                if (dataModel.getType() > 10) {
                    row.thumbnail.setVisibility(View.INVISIBLE);
                    // Archive-entry matches show the entry's own type icon at alpha 191 of 255 and
                    // drop the left padding; content matches get 10 dp padding and white text.
                    if (dataModel.getType() == 101) {
                        row.extraIcon.setVisibility(View.VISIBLE);
                        String[] tabs = dataModel.getSummary().split("\t");
                        BookmarkStore.setFileIcon(activity, row.extraIcon, tabs[1], 0);
                        row.extraIcon.setImageAlpha(191);
                        row.infoLabel.setVisibility(View.INVISIBLE);
                        row.nameLabel.setTextColor(0xffc0c0c0);
                        row.nameLabel.setPadding(0, 0, 0, 0);
                    } else {
                        row.extraIcon.setVisibility(View.GONE);
                        row.infoLabel.setVisibility(View.GONE);
                        row.nameLabel.setTextColor(Color.WHITE);
                        row.nameLabel.setPadding(padding, 0, 0, 0);
                    }
                    row.checkIcon.setVisibility(View.INVISIBLE);
                    row.spacer.setVisibility(View.GONE);
                    row.typeIcon.setVisibility(View.GONE);
                    row.nameLabel.setVisibility(View.VISIBLE);
                    row.spaceGroup.setVisibility(View.GONE);
                    row.nameLabel.setText(dataModel.getLabel());
                    row.sizeLabel.setVisibility(View.GONE);
                    row.pathLabel.setVisibility(View.GONE);
                    row.itemView.setBackgroundResource(R.drawable.list_selector_withborder);
                } else {
                    BookmarkStore.setBackgroundByType(row.itemView, readState);
                    row.thumbnail.setVisibility(View.GONE);
                    row.typeIcon.setVisibility(View.VISIBLE);
                    row.extraIcon.setVisibility(View.GONE);
                    row.infoLabel.setVisibility(View.VISIBLE);
                    row.nameLabel.setVisibility(View.GONE);
                    row.spaceGroup.setVisibility(View.VISIBLE);
                    row.sizeLabel.setVisibility(View.VISIBLE);
                    // Type 0 rows with non-zero flags have nested matches: flags 2 show the
                    // collapse icon and other values the expand icon. The count in parentheses
                    // comes from whichever map holds the item, so a file labelled notes.txt with
                    // three stored matches reads "notes.txt(3)".
                    if (dataModel.getType() == 0 && ((FileItem.SelectableFileItem) dataModel).flags != 0) {
                        row.checkIcon.setVisibility(View.VISIBLE);
                        row.spacer.setVisibility(View.INVISIBLE);
                        if (((FileItem.SelectableFileItem) dataModel).flags == 2) {
                            setCollapseIcon(row.checkIcon, readState);
                        } else {
                            setExpandIcon(row.checkIcon, readState);
                        }
                        if (textMatches.containsKey(dataModel)) {
                            row.sizeLabel.setText(dataModel.getLabel() + "(" + textMatches.get(dataModel).size() + ")");
                        } else if (compressedMatches.containsKey(dataModel)) {
                            row.sizeLabel.setText(dataModel.getLabel() + "(" + compressedMatches.get(dataModel).size() + ")");
                        } else if (archiveMatches.containsKey(dataModel)) {
                            row.sizeLabel.setText(dataModel.getLabel() + "(" + archiveMatches.get(dataModel).size() + ")");
                        } else if (epubMatches.containsKey(dataModel)) {
                            row.sizeLabel.setText(dataModel.getLabel() + "(" + epubMatches.get(dataModel).size() + ")");
                        } else {
                            row.sizeLabel.setText(dataModel.getLabel());
                        }
                    } else {
                        row.checkIcon.setVisibility(View.INVISIBLE);
                        row.spacer.setVisibility(View.INVISIBLE);
                        row.sizeLabel.setText(dataModel.getLabel());
                    }
                    // The parent path is shown through resolveLabel, falling back to the raw
                    // parent path.
                    row.pathLabel.setVisibility(View.VISIBLE);
                    String part = StorageUtils.resolveLabel(activity, file.getParent());
                    if (part == null) {
                        row.pathLabel.setText(file.getParent());
                    } else {
                        row.pathLabel.setText(part);
                    }
                    BookmarkStore.applyTextColor(row.sizeLabel, readState);
                    BookmarkStore.applyTextColor(row.pathLabel, readState);
                    BookmarkStore.applyTextColor(row.infoLabel, readState);
                    // A path with no cache entry that no longer exists shows "-" and the unknown
                    // icon.
                    if (cloudFile == null && file.exists() == false) {
                        row.infoLabel.setText("-");
                        row.typeIcon.setImageBitmap(IconBitmaps.getUnknownIcon(activity));
                    } else {
                        // sortOrder 4 and 5 order files by modification time in fileComparator, so
                        // those orders show the date and every other order shows the size.
                        boolean looksNumber = MainActivity.sortOrder == 4 || MainActivity.sortOrder == 5;
                        row.infoLabel.setText(looksNumber ? sdf2.format(cloudFile != null ? new Date(cloudFile.getModifiedTime()) : new Date(file.lastModified())) : AppUtils.formatFileSize(cloudFile != null ? cloudFile.size() : file.length()));
                        if (isFolder == false) {
                            BookmarkStore.setFileIcon(activity, row.typeIcon, file.getName(), readState);
                        } else {
                            BookmarkStore.setIconAndColor(activity, row.typeIcon, row.nameLabel, readState);
                        }
                    }
                }
            }
            bindRowListeners(row, position, dataModel);
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.file_row_se, parent, false);
            ImageView v1 = (ImageView) view.findViewById(R.id.space1);
            View v2 = (View) view.findViewById(R.id.space2);
            TextView t1 = (TextView) view.findViewById(R.id.label);
            TextView t2 = (TextView) view.findViewById(R.id.label2);
            TextView t3 = (TextView) view.findViewById(R.id.size);
            ImageView i1 = (ImageView) view.findViewById(R.id.icon);
            ImageView i2 = (ImageView) view.findViewById(R.id.icon2);
            ImageView i3 = (ImageView) view.findViewById(R.id.icon3);
            View s = (View) view.findViewById(R.id.grp);
            final TextView t4 = (TextView) view.findViewById(R.id.fullpath);
            t4.setSelected(true);
            view.setFocusable(true);
            return new RowHolder(view, v2, v1, t1, t3, i1, i2, i3, s, t2, t4, null);
        }

        /**
         * readState 1, 3 and 2 pick variants A, B and C, and any other state keeps the default;
         * setCollapseIcon uses the same mapping.
         */
        void setExpandIcon(ImageView checkIcon, int readState) {
            Bitmap icon = expandIconDefault;
            if (readState == 1) {
                icon = expandIconA;
            } else if (readState == 3) {
                icon = expandIconB;
            } else if (readState == 2) {
                icon = expandIconC;
            }
            checkIcon.setImageBitmap(icon);
        }

        void setCollapseIcon(ImageView checkIcon, int readState) {
            Bitmap icon = collapseIconDefault;
            if (readState == 1) {
                icon = collapseIconA;
            } else if (readState == 3) {
                icon = collapseIconB;
            } else if (readState == 2) {
                icon = collapseIconC;
            }
            checkIcon.setImageBitmap(icon);
        }
    }

    /**
     * Sorts each kind list with fileComparator. Each sort has its own try, so an exception from
     * one list leaves the others sorted; the match maps keep discovery order.
     */
    @Override
    public void clearSelection() {
        try {
            Collections.sort(compressedFiles, fileComparator);
        } catch (Exception e) {
        }
        try {
            Collections.sort(imageFiles, fileComparator);
        } catch (Exception e) {
        }
        try {
            Collections.sort(textFiles, fileComparator);
        } catch (Exception e) {
        }
        try {
            Collections.sort(epubFiles, fileComparator);
        } catch (Exception e) {
        }
        try {
            Collections.sort(pdfFiles, fileComparator);
        } catch (Exception e) {
        }
        try {
            Collections.sort(folderFiles, fileComparator);
        } catch (Exception e) {
        }
    }

    @Override
    public void reset() {
        // Writes the search scope into the status line: the chosen folder, with USB paths shown as
        // their USB URI, or all folders, plus the excludeit text with {0} replaced by USB when a
        // USB root exists. isAdded guards calls that come from the text watcher and from the
        // runnables posted 2 s after a search.
        if (isAdded()) {
            if (MainActivity.searchFolder != null) {
                statusText.setText(activity.getString(R.string.searchfolder) + ": " + (UsbVolumes.isUsbPath(MainActivity.searchFolder) ? UsbVolumes.toUsbUri(new File(MainActivity.searchFolder)) : MainActivity.searchFolder));
            } else {
                if (UsbVolumes.getRoot() != null) {
                    statusText.setText(activity.getString(R.string.searchfolder) + ": (" + activity.getString(R.string.allfolder) + "), " + activity.getString(R.string.excludeit).replace("{0}", "USB"));
                } else {
                    statusText.setText(activity.getString(R.string.searchfolder) + ": (" + activity.getString(R.string.allfolder) + ")");
                }
            }
        }
    }

    /**
     * Chooses the thumbnail adapter when fileOpt bit 0x200000 is set, else the row adapter. A
     * missing adapter is created and attached at once. With force the existing one is attached
     * again, which rebinds every view; without it notifyDataSetChanged is called. Switching modes
     * relies on the spinner listener's showError, which passes force and so attaches the other
     * adapter.
     */
    public void refreshAdapter(boolean force) {
        RecyclerView.Adapter adapter;
        if ((MainActivity.fileOpt & 0x200000) != 0) {
            if (thumbnailAdapter == null) {
                adapter = thumbnailAdapter = new ThumbnailAdapter();
                recyclerView.setAdapter(adapter);
                return;
            }
            adapter = thumbnailAdapter;
        } else {
            if (rowAdapter == null) {
                adapter = rowAdapter = new RowAdapter();
                recyclerView.setAdapter(adapter);
                return;
            }
            adapter = rowAdapter;
        }
        if (force)
            recyclerView.setAdapter(adapter);
        else
            adapter.notifyDataSetChanged();
    }

    /**
     * Starts a query search. The UI-thread part shows pause and the searching text. The background
     * part sets all show flags to true, clears state with showError, then runs a content search
     * (spinner position 1) or a name search, sorts the lists, and posts completion to the UI
     * thread.
     */
    void startSearch(String str) {
        searchCancelled = false;
        visitedDirs.clear();
        researchButton.setText(R.string.pause);
        statusText.setText(R.string.searching);
        final String str2 = str == null ? null : str;
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                showCompressed = true;
                showTexts = true;
                showImages = true;
                showEpubs = true;
                showPdfs = true;
                showFolders = true;
                showError();
                if (conditionSpinner.getSelectedItemPosition() == 1) {
                    // Example: portrait on a display 720 px wide gives 40; landscape, or a wider
                    // display, gives 50.
                    snippetLength = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                            activity.getWindowManager().getDefaultDisplay().getWidth() <= 720) ? 40 : 50;
                    final int n;
                    try {
                        // n counts every occurrence found, while the stored items stop at 2000.
                        // searching is cleared in finally even when the walk throws.
                        n = countAllMatches(str2, statusText);
                        clearSelection();
                    } finally {
                        searching = false;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing() == false) {
                                final int selectedIndex = n;
                                // count sums the stored nested items. When it differs from n the
                                // results were capped: 2500 hits with 2000 stored shows searchend2
                                // and the searchend4 dialog, with {0} as 2000 and {1} as 2500.
                                if (selectedIndex != 0) {
                                    int count = 0;
                                    for (List<FileItem> list : textMatches.values()) {
                                        count += list.size();
                                    }
                                    for (List<FileItem> list : compressedMatches.values()) {
                                        count += list.size();
                                    }
                                    for (List<FileItem> list : epubMatches.values()) {
                                        count += list.size();
                                    }
                                    if (searchCancelled) {
                                        statusText.setText(R.string.searchpause);
                                    } else if (selectedIndex != count) {
                                        statusText.setText(activity.getString(R.string.searchend2).replace("{0}", String.valueOf(count)).replace("{1}", String.valueOf(selectedIndex)));
                                        MessageDialog adCheck = new MessageDialog(activity, activity.getString(R.string.guide), activity.getString(R.string.searchend4).replace("{0}", String.valueOf(count)).replace("{1}", String.valueOf(selectedIndex)), false, false);
                                        adCheck.resizeDialog();
                                    } else {
                                        statusText.setText(R.string.searchend);
                                    }
                                    researchButton.setEnabled(true);
                                } else {
                                    statusText.setText(R.string.searchend);
                                    researchButton.setEnabled(true);
                                }
                                // The button goes back to the search label, which onResultClick
                                // and onResultLongClick read as the idle state.
                                researchButton.setText(R.string.dosearch);
                                // After 2 s the status line returns to the scope text unless the
                                // activity is finishing.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity.isFinishing() == false) {
                                            reset();
                                        }
                                    }
                                }, 2000);
                                // results are rebuilt and rebound on the UI thread, only after the
                                // walk has ended.
                                setBusy(false);
                                apply();
                                searchCancelled = false;
                            }
                        }
                    });
                } else {
                    // Name search: searchRoots without reset keeps the show flags set to true
                    // above, so every kind starts expanded.
                    try {
                        searchRoots(false, str2, statusText);
                        clearSelection();
                    } finally {
                        searching = false;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            statusText.setText(R.string.searchend);
                            researchButton.setEnabled(true);
                            researchButton.setText(R.string.dosearch);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.isFinishing() == false) {
                                        reset();
                                    }
                                }
                            }, 2000);
                            setBusy(false);
                            apply();
                            searchCancelled = false;
                        }
                    });
                }
            }
        }, activity);
    }

    /**
     * Recursive name walk. For each child it decides between folder and file, looking in the cache
     * first, matches the name, and files the hit into a kind list. Archives may also be opened so
     * their entry names are searched, and folders may be recorded and are descended into. A cancel
     * returns at the next child.
     */
    void searchDirectory(File dir, String str, TextView statusView) {
        // A USB path is walked through UsbVolumes only when a specific search folder is set; such
        // directories skip the readable, executable and visited checks.
        boolean isUsb = UsbVolumes.isUsbPath(dir.getAbsolutePath()) && MainActivity.searchFolder != null;
        if (((dir.canRead() == false || dir.canExecute() == false) || visitedDirs.contains(dir)) && isUsb == false) return;
        visitedDirs.add(dir);
        File[] files = null;
        // USB listings come from DocumentFile2 entries, and the directory and each child are
        // cached so that later checks use the entry rather than the File.
        if (isUsb) {
            DocumentFile2 volEntry = UsbVolumes.findEntry(dir, false);
            if (volEntry == null) return;
            archiveCache.put(dir.getAbsolutePath(), volEntry);
            List<CloudFile> list = volEntry.listEntries(null);
            if (list.size() > 0) {
                files = new File[list.size()];
                int i = 0;
                for (CloudFile entry : list) {
                    files[i++] = new File(entry.getAbsolutePath());
                    archiveCache.put(entry.getAbsolutePath(), (DocumentFile2) entry);
                }
            }
        } else {
            files = dir.listFiles();
        }
        boolean searchArchive = (MainActivity.fileOpt & 0x100000) != 0;
        boolean ignoreCase = (MainActivity.fileOpt & 0x80000) != 0;
        boolean thumbMode = (MainActivity.fileOpt & 0x200000) != 0;
        boolean searchFolder = (MainActivity.fileOpt & 0x800000) != 0;
        // indexFromSelected is -2 when there is no query, meaning every file is listed, and -1
        // before the first name is tested; after that it holds the hit offset in the current name,
        // or -1 for a miss.
        int indexFromSelected = 0;
        String q = null;
        if (files != null) {
            if (str == null) {
                indexFromSelected = -2;
            } else {
                indexFromSelected = -1;
                q = str.toLowerCase();
            }
            for (final File file : files) {
                if (searchCancelled) return;
                final String name = file.getName();
                final String ext = AppUtils.getExtension(name);
                boolean isFolder = false;
                DocumentFile2 cloudFile = archiveCache.get(file.getAbsolutePath());
                if (cloudFile != null) {
                    isFolder = cloudFile.isFolder();
                } else if (file.isFile() == false) {
                    isFolder = true;
                }
                if (str != null) {
                    if (ignoreCase) {
                        indexFromSelected = name.toLowerCase().indexOf(q);
                    } else {
                        indexFromSelected = name.indexOf(str);
                    }
                }
                // Files enter when listing everything, on a name hit, or when the extension is an
                // archive one, since entries inside may still match. Kinds are tested in the order
                // text, image, archive, then epub and pdf; other extensions are dropped.
                if (isFolder == false && (str == null || indexFromSelected >= 0 || AppUtils.isArchiveExtension(ext))) {
                    if (AppUtils.isTextExtension(ext)) {
                        if (textFiles.contains(file) == false) {
                            textFiles.add(file);
                        }
                    } else if (AppUtils.isImageFileName(ext)) {
                        if (imageFiles.contains(file) == false) {
                            imageFiles.add(file);
                        }
                    } else if (AppUtils.isArchiveExtension(ext)) {
                        // An archive joins compressedFiles here on a name hit, or when listing
                        // everything outside thumbnail mode; otherwise it may join further down
                        // once its entries match.
                        if ((indexFromSelected >= 0 || (indexFromSelected == -2 && thumbMode == false))) {
                            if (compressedFiles.contains(file) == false) {
                                compressedFiles.add(file);
                            }
                        }
                        // Entry-name search inside archives needs fileOpt bit 0x100000 and a
                        // query. The archive's own row shows the highlighted name when the name
                        // matched.
                        if (searchArchive && str != null) {
                            FileItem.SelectableFileItem selItem = null;
                            if (indexFromSelected >= 0) {
                                CharSequence hl = highlightMatch(name, str, indexFromSelected);
                                selItem = new FileItem.SelectableFileItem(file, hl, false);
                            } else {
                                selItem = new FileItem.SelectableFileItem(file, name, false);
                            }
                            // Each searched archive gets a list even when nothing inside matches;
                            // the flags set below tell setBusy what to show.
                            List<FileItem> nestedlist = archiveMatches.get(selItem);
                            if (nestedlist == null) {
                                nestedlist = new ArrayList<FileItem>();
                                archiveMatches.put(selItem, nestedlist);
                            }
                            try {
                                ArchiveListing fileset = new ArchiveListing(file, -1, activity);
                                // separate running indexes for entries of type 1/4 and of type 2
                                int j = 0, k = 0;
                                for (Object entry : fileset.entries()) {
                                    String fileName = null;
                                    long sizeBytes = 0;
                                    if (entry instanceof ZipEntry) {
                                        fileName = ((ZipEntry) entry).getName();
                                        sizeBytes = ((ZipEntry) entry).getSize();
                                    } else if (entry instanceof RarEntry) {
                                        fileName = ((RarEntry) entry).getName();
                                        sizeBytes = ((RarEntry) entry).getSize();
                                    } else if (entry instanceof Zip7Entry) {
                                        fileName = ((Zip7Entry) entry).getName();
                                        sizeBytes = ((Zip7Entry) entry).getSize();
                                    }
                                    // Entries of other classes leave fileName null and are
                                    // skipped.
                                    if (fileName == null) continue;
                                    int format = MainActivity.fileTypeOf(fileName);
                                    int posInName = -1;
                                    if (ignoreCase) {
                                        posInName = fileName.toLowerCase().indexOf(q);
                                    } else {
                                        posInName = fileName.indexOf(str);
                                    }
                                    // The counters advance for every entry of the format, matched
                                    // or not, so the stored index is the entry's position among
                                    // entries of that format. With entries x (format 1), y (format
                                    // 2) and z (format 1), and only z matching, the item reads
                                    // "1\tz\t" followed by its size.
                                    if (format == 1 || format == 4) {
                                        if (posInName >= 0) {
                                            CharSequence hl = highlightMatch(fileName, str, posInName);
                                            nestedlist.add(new FileItem.LabeledFileItem(file, hl, j + "\t" + fileName + "\t" + sizeBytes));
                                        }
                                        j++;
                                    } else if (format == 2) {
                                        if (posInName >= 0) {
                                            CharSequence hl = highlightMatch(fileName, str, posInName);
                                            nestedlist.add(new FileItem.LabeledFileItem(file, hl, k + "\t" + fileName));
                                        }
                                        k++;
                                    }
                                }
                                // Flags 2 mean entries matched while the name did not, outside
                                // thumbnail mode, so the archive starts expanded. Flags -1 mean
                                // the name also matched, or thumbnail mode is on. Flags 0 mean
                                // nothing inside matched. setBusy lists nested items for 2 and -1,
                                // and a tap toggles only positive flags, so rows with -1 and 0
                                // open the archive.
                                if (nestedlist.size() > 0) {
                                    if (compressedFiles.contains(file) == false) {
                                        compressedFiles.add(file);
                                    }
                                    if (indexFromSelected < 0 && thumbMode == false) {
                                        selItem.flags = 2;
                                    } else {
                                        selItem.flags = -1;
                                    }
                                } else {
                                    selItem.flags = 0;
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        if ("epub".equals(ext)) {
                            if (epubFiles.contains(file) == false) {
                                epubFiles.add(file);
                            }
                        } else if ("pdf".equals(ext)) {
                            if (pdfFiles.contains(file) == false) {
                                pdfFiles.add(file);
                            }
                        }
                    }
                } else if (isFolder) {
                    // With fileOpt bit 0x800000 a matching folder is recorded, unless its path
                    // equals the storage root string followed by its name. With no query
                    // indexFromSelected is -2, so no folder is recorded.
                    if (searchFolder && indexFromSelected >= 0) {
                        final String root = StorageUtils.getStorageRoot(activity);
                        if (file.getAbsolutePath().equals(root + name)) {
                            continue;
                        }
                        if (folderFiles.contains(file) == false) {
                            folderFiles.add(file);
                        }
                    }
                    // Recursion stops when fileOpt bit 0x40000 is set. Dot-folders are entered
                    // only when fileFilter bit 0x200000 is set.
                    if (((MainActivity.fileOpt & 0x40000) == 0) && ((MainActivity.fileFilter & 0x200000) != 0 || name.startsWith(".") == false)) {
                        searchDirectory(file, str, statusView);
                    }
                }
                // At most one status update per 30 ms, and only while lastUpdateTime is above 0.
                // The posted runnable leaves the text alone once it shows the cancelling message,
                // so that message stays until completion.
                long time = System.currentTimeMillis();
                if (statusView != null && lastUpdateTime > 0 && time - lastUpdateTime > 30) {
                    final TextView view = statusView;
                    final boolean usbFlag = isUsb;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            view.setVisibility(View.VISIBLE);
                            if (view.getText().toString().equals(getString(R.string.cnling)) == false) {
                                String data = null;
                                if (usbFlag) {
                                    data = UsbVolumes.toUsbUri(file);
                                } else {
                                    data = file.getAbsolutePath();
                                }
                                view.setText(data);
                            }
                        }
                    });
                    lastUpdateTime = time;
                }
            }
        }
    }

    /**
     * Lists every file by kind with no query, started either from setEnabled with an empty query
     * or from finishDialog. The completion block sits in finally, so the dialog is dismissed and
     * the button restored even when the walk throws.
     */
    void searchWithDialog(final boolean reset, final DialogInterface dialog, final TextView descView) {
        searchCancelled = false;
        visitedDirs.clear();
        researchButton.setText(R.string.pause);
        // reset shows the scope text here, whereas startSearch shows the searching message.
        reset();
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    showError();
                    searchRoots(reset, null, descView);
                    clearSelection();
                } finally {
                    searching = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed before the finishing check, so dismissal
                            // happens in either case.
                            if (dialog != null) {
                                AppUtils.dismissQuietly(dialog);
                            }
                            if (activity.isFinishing()) {
                                return;
                            }
                            if (searchCancelled) {
                                statusText.setText(R.string.searchpause);
                            } else {
                                statusText.setText(R.string.searchend);
                            }
                            researchButton.setEnabled(true);
                            researchButton.setText(R.string.dosearch);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.isFinishing()) return;
                                    reset();
                                }
                            }, 2000);
                            setBusy(false);
                            apply();
                        }
                    });
                }
            }
        }, activity);
    }

    /**
     * Walks the search roots with searchDirectory. With reset, the show flags collapse, and
     * compressed stays expanded only when archive search is on, the spinner is on file names and
     * str is non-null.
     */
    void searchRoots(final boolean reset, final String str, TextView descView) {
        if (reset) {
            showCompressed = (MainActivity.fileOpt & 0x100000) != 0 && conditionSpinner.getSelectedItemPosition() == 0 && str != null;
            showTexts = false;
            showImages = false;
            showEpubs = false;
            showFolders = false;
            showPdfs = false;
        }
        lastUpdateTime = System.currentTimeMillis();
        if (MainActivity.searchFolder != null) {
            // Guide bit 0x8000 is set and saved the first time a search runs.
            if ((MainActivity.guide & 0x8000) == 0) {
                MainActivity.guide |= 0x8000;
                MainActivity.savePreferences(activity);
            }
            searchDirectory(new File(MainActivity.searchFolder), str, descView);
        } else {
            // With no folder chosen, the first search also shows a guide dialog, the USB variant
            // when a USB root exists; later searches show the USB guide at most once per process,
            // and only when a USB root exists.
            if ((MainActivity.guide & 0x8000) == 0) {
                MainActivity.guide |= 0x8000;
                MainActivity.savePreferences(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog dialog1 = null;
                        if (UsbVolumes.getRoot() != null) {
                            dialog1 = new MessageDialog(activity, activity.getString(R.string.usbsearch), activity.getString(R.string.usbsearch_desc), activity.getString(R.string.ook), false, false);
                        } else {
                            dialog1 = new MessageDialog(activity, activity.getString(R.string.searchfolder), activity.getString(R.string.searchguide), false, false);
                        }
                        dialog1.resizeDialog();
                    }
                });
            } else {
                if (usbGuideShown == false) {
                    if (UsbVolumes.getRoot() != null) {
                        usbGuideShown = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog dlg1 = new MessageDialog(activity, activity.getString(R.string.usbsearch), activity.getString(R.string.usbsearch_desc), activity.getString(R.string.ook), false, false);
                                dlg1.resizeDialog();
                            }
                        });
                    }
                }
            }
            // Roots are walked in order: external storage, the storage root, then each listed
            // volume; visitedDirs keeps overlapping trees from being walked twice.
            searchDirectory(Environment.getExternalStorageDirectory(), str, descView);
            searchDirectory(new File(StorageUtils.getStorageRoot(activity)), str, descView);
            List<File> allVolumes = BookmarkChecker.listStorageRoots(activity);
            // The volume list is stored in DriveChooser.files, which deleteOrMove checks when
            // deciding whether a path needs the write-permission check.
            DriveChooser.files = allVolumes;
            for (File dir : allVolumes) {
                searchDirectory(dir, str, descView);
                // Cancel is checked here only between volumes, since the walks themselves return
                // early. On cancel visitedDirs is left as it is, and the next run clears it.
                if (searchCancelled) {
                    lastUpdateTime = 0;
                    return;
                }
            }
        }
        // Setting lastUpdateTime to 0 stops further status updates from the walkers.
        lastUpdateTime = 0;
        visitedDirs.clear();
    }

    @Override
    public void setItem(Object position) {
        // Focuses the given View, else the attached child whose tag equals position, else the
        // first child. The adapters tag rows with an Integer position, so only an Integer of the
        // same value matches.
        if (position != null && position instanceof View) {
            ((View) position).requestFocus();
        } else {
            // Only attached children are searched, so a position scrolled out of view falls back
            // to the first child.
            int count = recyclerView.getChildCount();
            if (count > 0) {
                if (position != null) {
                    for (int i = 0; i < count; i++) {
                        View view = recyclerView.getChildAt(i);
                        if (position.equals(view.getTag())) {
                            view.requestFocus();
                            return;
                        }
                    }
                }
                recyclerView.getChildAt(0).requestFocus();
            }
        }
    }

    /**
     * Content walk: returns the number of occurrences found below dir and fills textMatches,
     * compressedMatches and epubMatches. It uses the same visit and USB rules as searchDirectory,
     * and only text, archive and epub files are read.
     */
    int countMatches(File dir, String str, final TextView descView) {
        boolean isUsb = UsbVolumes.isUsbPath(dir.getAbsolutePath()) && MainActivity.searchFolder != null;
        if (((dir.canRead() == false || dir.canExecute() == false) || visitedDirs.contains(dir)) && isUsb == false) return 0;
        int count = 0;
        boolean searchArchive = (MainActivity.fileOpt & 0x100000) != 0;
        visitedDirs.add(dir);
        File[] files = null;
        if (isUsb) {
            final DocumentFile2 volEntry = UsbVolumes.findEntry(dir, false);
            if (volEntry == null) return 0;
            archiveCache.put(dir.getAbsolutePath(), volEntry);
            List<CloudFile> list = volEntry.listEntries(null);
            if (list.size() > 0) {
                files = new File[list.size()];
                int i = 0;
                for (CloudFile entry : list) {
                    final File file = new File(entry.getAbsolutePath());
                    files[i++] = file;
                    archiveCache.put(entry.getAbsolutePath(), (DocumentFile2) entry);
                }
            }
        } else {
            files = dir.listFiles();
        }
        if (files != null) {
            for (final File file : files) {
                if (searchCancelled) return count;
                final String name = file.getName();
                DocumentFile2 cloudFile = archiveCache.get(file.getAbsolutePath());
                boolean isFolder = false;
                if (cloudFile != null) {
                    isFolder = cloudFile.isFolder();
                } else {
                    isFolder = file.isFile() == false;
                }
                if (isFolder == false) {
                    long size = 0;
                    if (cloudFile != null) {
                        size = cloudFile.size();
                    } else {
                        size = file.length();
                    }
                    // Zero-byte files are skipped before any read.
                    if (size == 0) continue;
                    final String ext = AppUtils.getExtension(name);
                    ArrayList<FileItem> list;
                    boolean updateUi;
                    if (AppUtils.isTextExtension(ext)) {
                        list = searchDocFile(file, str, descView);
                        if (list.size() > 0) {
                            count += list.size();
                            // Hits beyond the 2000 cap still add to count, so the caller can tell
                            // how many were not stored; once the cap is reached the file is no
                            // longer added to a kind list either.
                            if (resultCount < 2000) {
                                textFiles.add(file);
                                final FileItem.SelectableFileItem selItem = new FileItem.SelectableFileItem(file, name);
                                List<FileItem> nestedlist = textMatches.get(selItem);
                                if (nestedlist == null) {
                                    nestedlist = new ArrayList<FileItem>();
                                    selItem.flags = 2;
                                    textMatches.put(selItem, nestedlist);
                                }
                                for (FileItem item : list) {
                                    if (resultCount < 2000) {
                                        nestedlist.add(item);
                                        resultCount++;
                                    } else break;
                                }
                            }
                        }
                        updateUi = true;
                    } else if (searchArchive && query != null && AppUtils.isArchiveExtension(ext)) { //압축파일검색
                        // Cached USB archives other than zip and cbz are first copied to the File
                        // path, replacing a directory of that name, when the file is missing or
                        // its length differs from the entry's size. An IOException skips the file,
                        // and finally still closes both streams before continue takes effect.
                        if (cloudFile != null && ext.equals("zip") == false && ext.equals("cbz") == false) {
                            if (file.isDirectory()) { //폴더로 처리되도 삭제한다
                                AppUtils.deleteRecursively(file);
                            }
                            if (file.exists() == false || file.length() != cloudFile.size()) {
                                InputStream is = null;
                                FileOutputStream os = null;
                                try {
                                    is = cloudFile.openStream(0, -1);
                                    os = new FileOutputStream(file);
                                    // The copy uses a 32 KiB buffer.
                                    IOUtils.copy(is, os, 32 * 1024);
                                } catch (IOException e) {
                                    //can't open stream
                                    continue;
                                } finally {
                                    IOUtils.closeQuietly(is);
                                    IOUtils.closeQuietly(os);
                                }
                            }
                        }
                        // searchPlainFile then reads file through ArchiveSource, entry by entry.
                        list = searchPlainFile(file, str, descView);
                        if (list.size() > 0) {
                            count += list.size();
                            if (resultCount < 2000) {
                                compressedFiles.add(file);
                                final FileItem.SelectableFileItem selItem = new FileItem.SelectableFileItem(file, name);
                                List<FileItem> nestedlist = compressedMatches.get(selItem);
                                if (nestedlist == null) {
                                    nestedlist = new ArrayList<FileItem>();
                                    selItem.flags = 2;
                                    compressedMatches.put(selItem, nestedlist);
                                }
                                for (FileItem item : list) {
                                    if (resultCount < 2000) {
                                        nestedlist.add(item);
                                        resultCount++;
                                    } else break;
                                }
                            }
                        }
                        updateUi = true;
                    } else if (query != null && "epub".equals(ext)) {
                        list = searchEpubFile(file, str, descView);
                        if (list.size() > 0) {
                            count += list.size();
                            if (resultCount < 2000) {
                                epubFiles.add(file);
                                final FileItem.SelectableFileItem selItem = new FileItem.SelectableFileItem(file, name);
                                List<FileItem> nestedlist = epubMatches.get(selItem);
                                if (nestedlist == null) {
                                    nestedlist = new ArrayList<FileItem>();
                                    selItem.flags = 2;
                                    epubMatches.put(selItem, nestedlist);
                                }
                                for (FileItem item : list) {
                                    if (resultCount < 2000) {
                                        nestedlist.add(item);
                                        resultCount++;
                                    } else break;
                                }
                            }
                        }
                        updateUi = true;
                    } else {
                        updateUi = false;
                    }
                    long time = System.currentTimeMillis();
                    final boolean updateUi2 = updateUi;
                    // Status updates are throttled to one per 200 ms. For a file that was read the
                    // status shows its path with ○; otherwise the searching label alternates
                    // between ● and ○, judged by the last character shown.
                    if (descView != null && lastUpdateTime > 0 && time - lastUpdateTime > 200) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                descView.setVisibility(View.VISIBLE);
                                if (updateUi2) {
                                    descView.setText(file.getAbsolutePath() + " ○");
                                } else {
                                    String str = activity.getString(R.string.searching);
                                    String curText = descView.getText().toString();
                                    char lastChar = curText.charAt(curText.length() - 1);
                                    descView.setText(lastChar != '●' ? str + " ●" : str + " ○");
                                }
                            }
                        });
                        lastUpdateTime = time;
                    }
                } else if (isFolder && (MainActivity.fileOpt & 0x40000) == 0 && ((MainActivity.fileFilter & 0x200000) != 0 || name.startsWith(".") == false)) {
                    // Folders recurse under the same option-bit and dot-folder rules as
                    // searchDirectory.
                    count += countMatches(file, str, descView);
                }
            }
        }
        return count;
    }

    @Override
    public void apply() {
        // Rebinds through the current adapter without attaching it again.
        refreshAdapter(false);
    }

    @Override
    public List<FileItem> getItems() {
        // Returns the live results list itself.
        return results;
    }

    /**
     * Content-search counterpart of searchRoots: it resets resultCount, walks the same roots in
     * the same order and sums the counts. Its first-run guide dialog has no USB variant, and there
     * is no once-per-process USB guide.
     */
    int countAllMatches(String str, TextView descView) {
        lastUpdateTime = System.currentTimeMillis();
        int count = 0;
        final File extStorage = Environment.getExternalStorageDirectory();
        resultCount = 0;
        if (MainActivity.searchFolder != null) {
            if ((MainActivity.guide & 0x8000) == 0) {
                MainActivity.guide |= 0x8000;
                MainActivity.savePreferences(activity);
            }
            count += countMatches(new File(MainActivity.searchFolder), str, descView);
        } else {
            if ((MainActivity.guide & 0x8000) == 0) {
                MainActivity.guide |= 0x8000;
                MainActivity.savePreferences(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog dialog = null;
                        String desc2 = activity.getString(R.string.searchguide);
                        dialog = new MessageDialog(activity, activity.getString(R.string.searchfolder), desc2, false, false);
                        dialog.resizeDialog();
                    }
                });
            }
            count += countMatches(extStorage, str, descView);
            count += countMatches(new File(StorageUtils.getStorageRoot(activity)), str, descView);
            List<File> allVolumes = BookmarkChecker.listStorageRoots(activity);
            DriveChooser.files = allVolumes;
            for (File dir : allVolumes) {
                count += countMatches(dir, str, descView);
                if (searchCancelled) {
                    lastUpdateTime = 0;
                    return count;
                }
            }
        }
        lastUpdateTime = 0;
        visitedDirs.clear();
        return count;
    }

    @Override
    public void updateView() {
        // Files sort before folders. sortOrder 1 reverses name order; 2 and 3 compare full paths
        // ascending and descending; 4 and 5 compare modification times, passing the names along,
        // ascending and descending; any other value sorts names ascending. The comparisons
        // themselves are done by AppUtils.
        fileComparator = new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                boolean folder1 = o1.isDirectory();
                boolean folder2 = o2.isDirectory();
                if (folder1 && folder2 == false) return 1;
                if (folder2 && folder1 == false) return -1;
                if (MainActivity.sortOrder == 1) {
                    return AppUtils.compareNames(o2.getName(), o1.getName());
                } else if (MainActivity.sortOrder == 2) {
                    return AppUtils.compareNames(o1.getAbsolutePath(), o2.getAbsolutePath());
                } else if (MainActivity.sortOrder == 3) {
                    return AppUtils.compareNames(o2.getAbsolutePath(), o1.getAbsolutePath());
                } else if (MainActivity.sortOrder == 4) {
                    return AppUtils.compareByValueThenName(o1.lastModified(), o2.lastModified(), o1.getName(), o2.getName());
                } else if (MainActivity.sortOrder == 5) {
                    return AppUtils.compareByValueThenName(o2.lastModified(), o1.lastModified(), o2.getName(), o1.getName());
                } else {
                    return AppUtils.compareNames(o1.getName(), o2.getName());
                }
            }
        };
    }

    @Override
    public void setBusy(boolean force) {
        try {
            final boolean thumbMode = (MainActivity.fileOpt & 0x200000) != 0;
            final boolean ignoreCase = (MainActivity.fileOpt & 0x80000) != 0;
            // q is the lowercased query, set only in case-insensitive mode; highlight offsets come
            // from the lowercased name and are applied to the original name.
            final String q = query != null && ignoreCase ? query.toLowerCase() : null;
            results.clear();
            if (folderFiles.size() > 0 && thumbMode == false) {
                int i = 0;
                CharSequence hl = null;
                // With force, i counts the folders that still exist; without force, i stays 0 and
                // the header is added whatever the count. Folder headers carry an empty size.
                for (Iterator<File> it = folderFiles.iterator(); it.hasNext();) {
                    File file = it.next();
                    if (force) {
                        if (file.exists()) {
                            i++;
                        } else {
                            it.remove();
                        }
                    }
                }
                if (force == false || i > 0) {
                    results.add(new FileItem.NoFileItem(activity.getString(R.string.afolder) + "(" + folderFiles.size() + ")", "", 16));
                    if (showFolders) {
                        for (final File file : folderFiles) {
                            if (q != null) {
                                int index = file.getName().toLowerCase().indexOf(q);
                                hl = highlightMatch(file.getName(), query, index);
                                results.add(new FileItem.SelectableFileItem(file, hl));
                            } else if (query != null) {
                                int index = file.getName().indexOf(query);
                                hl = highlightMatch(file.getName(), query, index);
                                results.add(new FileItem.SelectableFileItem(file, hl));
                            } else {
                                results.add(new FileItem.SelectableFileItem(file, file.getName()));
                            }
                        }
                    }
                }
            }
            if (compressedFiles.size() > 0) {
                long sizeCompressed = 0;
                int i = 0;
                for (Iterator<File> it = compressedFiles.iterator(); it.hasNext();) {
                    File file = it.next();
                    if (force) {
                        if (file.exists() == false) {
                            it.remove();
                            continue;
                        }
                        i++;
                    }
                    DocumentFile2 cloudFile = archiveCache.get(file.getAbsolutePath());
                    sizeCompressed += cloudFile != null ? cloudFile.size() : file.length();
                }
                if (force == false || i > 0) {
                    if (thumbMode == false) results.add(new FileItem.NoFileItem(activity.getString(R.string.compressed) + "(" + compressedFiles.size() + ")", AppUtils.formatFileSize(sizeCompressed), 11));
                    if (showCompressed || thumbMode) {
                        CharSequence hl = null;
                        for (final File file : compressedFiles) {
                            // archiveMatches, filled by name search, takes precedence;
                            // compressedMatches, from content search, is used only when
                            // archiveMatches is empty; with neither, each archive is listed by
                            // name. When a map is in use, a file appears only through its key
                            // there. In thumbnail mode the archive's own row is left out and its
                            // entries always appear.
                            if (archiveMatches.size() > 0) {
                                for (FileItem item : archiveMatches.keySet()) {
                                    if (file.equals((item).get())) {
                                        if (thumbMode == false) results.add(item);
                                        if (((FileItem.SelectableFileItem) item).flags == 2 ||
                                                ((FileItem.SelectableFileItem) item).flags == -1 || thumbMode) {
                                            results.addAll(archiveMatches.get(item));
                                        }
                                    }
                                }
                            } else if (compressedMatches.size() > 0) {
                                for (FileItem item : compressedMatches.keySet()) {
                                    if (file.equals((item).get())) {
                                        results.add(item);
                                        if (((FileItem.SelectableFileItem) item).flags == 2) {
                                            results.addAll(compressedMatches.get(item));
                                        }
                                    }
                                }
                            } else {
                                if (q != null) {
                                    int index = file.getName().toLowerCase().indexOf(q);
                                    hl = highlightMatch(file.getName(), query, index);
                                    results.add(new FileItem.SelectableFileItem(file, hl));
                                } else if (query != null) {
                                    int index = file.getName().indexOf(query);
                                    hl = highlightMatch(file.getName(), query, index);
                                    results.add(new FileItem.SelectableFileItem(file, hl));
                                } else {
                                    results.add(new FileItem.SelectableFileItem(file, file.getName()));
                                }
                            }
                        }
                    }
                }
            }
            if (textFiles.size() > 0 && thumbMode == false) {
                long sizeTexts = 0;
                int i = 0;
                for (Iterator<File> it = textFiles.iterator(); it.hasNext();) {
                    File file = it.next();
                    if (force) {
                        if (file.exists() == false) {
                            it.remove();
                            continue;
                        }
                        i++;
                    }
                    DocumentFile2 cloudFile = archiveCache.get(file.getAbsolutePath());
                    sizeTexts += cloudFile != null ? cloudFile.size() : file.length();
                }
                if (force == false || i > 0) {
                    results.add(new FileItem.NoFileItem(activity.getString(R.string.texts) + "(" + textFiles.size() + ")", AppUtils.formatFileSize(sizeTexts), 12));
                    if (showTexts) {
                        CharSequence hl = null;
                        for (final File file : textFiles) {
                            // Text hits from content search list the file row and, when its flags
                            // are 2, its nested matches; without content matches, text files are
                            // listed by name.
                            if (textMatches.size() > 0) {
                                for (FileItem item : textMatches.keySet()) {
                                    if (file.equals(item.get())) {
                                        results.add(item);
                                        if (((FileItem.SelectableFileItem) item).flags == 2) {
                                            results.addAll(textMatches.get((item)));
                                        }
                                    }
                                }
                            } else {
                                if (q != null) {
                                    int index = file.getName().toLowerCase().indexOf(q);
                                    hl = highlightMatch(file.getName(), query, index);
                                    results.add(new FileItem.SelectableFileItem(file, hl));
                                } else if (query != null) {
                                    int index = file.getName().indexOf(query);
                                    hl = highlightMatch(file.getName(), query, index);
                                    results.add(new FileItem.SelectableFileItem(file, hl));
                                } else {
                                    results.add(new FileItem.SelectableFileItem(file, file.getName()));
                                }
                            }
                        }
                    }
                }
            }
            // Image files never have nested matches, so they are always listed by name with the
            // query highlighted.
            if (imageFiles.size() > 0) {
                long sizeImages = 0;
                int i = 0;
                for (Iterator<File> it = imageFiles.iterator(); it.hasNext();) {
                    File file = it.next();
                    if (force) {
                        if (file.exists() == false) {
                            it.remove();
                            continue;
                        }
                        i++;
                    }
                    DocumentFile2 cloudFile = archiveCache.get(file.getAbsolutePath());
                    sizeImages += cloudFile != null ? cloudFile.size() : file.length();
                }
                if (force == false || i > 0) {
                    if (thumbMode == false)
                        results.add(new FileItem.NoFileItem(activity.getString(R.string.images) + "(" + imageFiles.size() + ")", AppUtils.formatFileSize(sizeImages), 13));
                    if (showImages || thumbMode) {
                        CharSequence hl = null;
                        for (final File file : imageFiles) {
                            if (q != null) {
                                int index = file.getName().toLowerCase().indexOf(q);
                                hl = highlightMatch(file.getName(), query, index);
                                results.add(new FileItem.SelectableFileItem(file, hl));
                            } else if (query != null) {
                                int index = file.getName().indexOf(query);
                                hl = highlightMatch(file.getName(), query, index);
                                results.add(new FileItem.SelectableFileItem(file, hl));
                            } else {
                                results.add(new FileItem.SelectableFileItem(file, file.getName()));
                            }
                        }
                    }
                }
            }
            if (pdfFiles.size() > 0 && thumbMode == false) {
                long sizePdfs = 0;
                int i = 0;
                for (Iterator<File> it = pdfFiles.iterator(); it.hasNext();) {
                    File file = it.next();
                    if (force) {
                        if (file.exists() == false) {
                            it.remove();
                            continue;
                        }
                        i++;
                    }
                    DocumentFile2 cloudFile = archiveCache.get(file.getAbsolutePath());
                    sizePdfs += cloudFile != null ? cloudFile.size() : file.length();
                }
                if (force == false || i > 0) {
                    results.add(new FileItem.NoFileItem(activity.getString(R.string.pdfs) + "(" + pdfFiles.size() + ")", AppUtils.formatFileSize(sizePdfs), 15));
                    if (showPdfs) {
                        CharSequence hl = null;
                        for (final File file : pdfFiles) {
                            if (q != null) {
                                int index = file.getName().toLowerCase().indexOf(q);
                                hl = highlightMatch(file.getName(), query, index);
                                results.add(new FileItem.SelectableFileItem(file, hl));
                            } else if (query != null) {
                                int index = file.getName().indexOf(query);
                                hl = highlightMatch(file.getName(), query, index);
                                results.add(new FileItem.SelectableFileItem(file, hl));
                            } else {
                                results.add(new FileItem.SelectableFileItem(file, file.getName()));
                            }
                        }
                    }
                }
            }
            // Epubs follow the same pattern as texts, using epubMatches from content search.
            if (epubFiles.size() > 0 && thumbMode == false) {
                long sizeEpubs = 0;
                int i = 0;
                for (Iterator<File> it = epubFiles.iterator(); it.hasNext();) {
                    File file = it.next();
                    if (force) {
                        if (file.exists() == false) {
                            it.remove();
                            continue;
                        }
                        i++;
                    }
                    DocumentFile2 cloudFile = archiveCache.get(file.getAbsolutePath());
                    sizeEpubs += cloudFile != null ? cloudFile.size() : file.length();
                }
                if (force == false || i > 0) {
                    results.add(new FileItem.NoFileItem(activity.getString(R.string.epubs) + "(" + epubFiles.size() + ")", AppUtils.formatFileSize(sizeEpubs), 14));
                    if (showEpubs) {
                        CharSequence hl = null;
                        for (final File file : epubFiles) {
                            if (epubMatches.size() > 0) {
                                for (FileItem item : epubMatches.keySet()) {
                                    if (file.equals(item.get())) {
                                        results.add(item);
                                        if (((FileItem.SelectableFileItem) item).flags == 2) {
                                            results.addAll(epubMatches.get((item)));
                                        }
                                    }
                                }
                            } else {
                                if (q != null) {
                                    int index = file.getName().toLowerCase().indexOf(q);
                                    hl = highlightMatch(file.getName(), query, index);
                                    results.add(new FileItem.SelectableFileItem(file, hl));
                                } else if (query != null) {
                                    int index = file.getName().indexOf(query);
                                    hl = highlightMatch(file.getName(), query, index);
                                    results.add(new FileItem.SelectableFileItem(file, hl));
                                } else {
                                    results.add(new FileItem.SelectableFileItem(file, file.getName()));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.error2, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void finishDialog(boolean first, DialogInterface dialog) {
        TextView desc = null;
        if (dialog != null) {
            desc = (TextView) ((Dialog) dialog).findViewById(R.id.desc);
        }
        searchWithDialog(first, dialog, desc);
    }

    /**
     * The button label is delete5 with {0} replaced by the kind's title; the dialog gets the live
     * list, so deletions act on the same list that setBusy reads.
     */
    void showDeleteDialog(MainActivity activity, List<File> fileList, String title) {
        String message = activity.getString(R.string.delete4);
        String blabel = activity.getString(R.string.delete5);
        final MessageDialog dlg = new SearchDeleteDialog(this, activity, message, blabel.replace("{0}", title), fileList, activity);
        dlg.onShown();
        dlg.resizeDialog();
    }

    @Override
    public void showError() {
        compressedFiles.clear();
        imageFiles.clear();
        textFiles.clear();
        epubFiles.clear();
        pdfFiles.clear();
        folderFiles.clear();
        textMatches.clear();
        compressedMatches.clear();
        archiveMatches.clear();
        epubMatches.clear();
        results.clear();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAdapter(true);
            }
        });
    }

    @Override
    public void refresh() {
        if (MainActivity.searchFolder != null) {
            if (UsbVolumes.isUsbPath(MainActivity.searchFolder)) {
                MainActivity.searchFolder = null;
                archiveCache.clear();
            } else {
                File dir = new File(MainActivity.searchFolder);
                if (dir.exists()) return;
                MainActivity.searchFolder = null;
            }
            reset();
            showError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.search_fragment, container, false);
        sortButton = (Button) rootView.findViewById(R.id.sort);
        researchButton = (Button) rootView.findViewById(R.id.research);
        View conditionBox = rootView.findViewById(R.id.conbox);
        conditionSpinner = (Spinner) conditionBox.findViewById(R.id.condition);
        searchText = (EditText) conditionBox.findViewById(R.id.searchtext);
        // The keyboard search action starts a run through setEnabled(true), as the search button
        // does; any text change restores the scope text through reset.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    setEnabled(true);
                    return true;
                }
                return false;
            }
        });
        if ((MainActivity.showLast & 0xff00) == 256) {
            searchText.setBackgroundResource(R.drawable.underlinebox4);
        }
        statusText = (TextView) rootView.findViewById(R.id.desc);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reset();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Spinner positions: 0 searches file names, 1 file contents (fileOpt bit 0x20000), 2 names
        // with thumbnails (bit 0x200000). The listener keeps the two bits exclusive, the initial
        // selection is read from them with 0x200000 first, and each change clears results and
        // saves preferences.
        String[] items = new String[3];
        items[0] = activity.getString(R.string.filename);
        items[1] = activity.getString(R.string.includecontent);
        items[2] = activity.getString(R.string.searchimage);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, R.layout.simple_spinner2, R.id.text1, items);
        adapter.setDropDownViewResource((MainActivity.showLast & 0xff00) == 256 ? R.layout.simple_spinner_dropdown2_w : R.layout.simple_spinner_dropdown2); // Specify the layout to use when the list of choices appears
        conditionSpinner.setAdapter(adapter);
        if ((MainActivity.fileOpt & 0x200000) != 0) {
            conditionSpinner.setSelection(2);
        } else if ((MainActivity.fileOpt & 0x20000) != 0) {
            conditionSpinner.setSelection(1);
        } else {
            conditionSpinner.setSelection(0);
        }
        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 2)
                    MainActivity.fileOpt = (MainActivity.fileOpt & (~0x20000)) | 0x200000;
                else if (position == 1)
                    MainActivity.fileOpt = (MainActivity.fileOpt & (~0x200000)) | 0x20000;
                else
                    MainActivity.fileOpt = (MainActivity.fileOpt & (~0x20000)) & (~0x200000);
                showError();
                MainActivity.savePreferences(activity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // updateView runs before any search, so fileComparator exists when clearSelection sorts.
        updateView();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        // fileOpt2 bit 0x100 turns the vertical scrollbar on.
        if ((MainActivity.fileOpt2 & 0x100) != 0) {
            recyclerView.setVerticalScrollBarEnabled(true);
        } else {
            recyclerView.setVerticalScrollBarEnabled(false);
        }
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setLongClickable(true);
        RecyclerView.LayoutManager mLayoutManager = new FilesystemFragmentV21.MyLinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);
        // Thumbnail loads run on this executor, built with arguments 2 and 4.
        executor = StorageUtils.createExecutor(2, 4);
        return rootView;
    }

    @Override
    public void onResume() {
        // Restores the activity reference if it is missing, refreshes the scope text, and notifies
        // whichever adapter matches the current mode.
        super.onResume();
        if (activity == null) activity = (MainActivity) getActivity();
        reset();
        if (thumbnailAdapter != null && (MainActivity.fileOpt & 0x200000) != 0) {
            thumbnailAdapter.notifyDataSetChanged();
        } else if (rowAdapter != null) {
            rowAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void addFiles(List<File> files) {
        // Removes each given file from all six kind lists; the match maps and results stay as they
        // are until setBusy next rebuilds.
        compressedFiles.removeAll(files);
        imageFiles.removeAll(files);
        textFiles.removeAll(files);
        epubFiles.removeAll(files);
        pdfFiles.removeAll(files);
        folderFiles.removeAll(files);
    }

    @Override
    public boolean hasChanges() {
        // Reports whether a run is in progress.
        return searching;
    }

    @Override
    public void setEnabled(boolean isFirst) {
        // Acts on the button text. With the search label it starts a run: the keyboard is hidden
        // and query is reset to null before dispatch. With the pause label it cancels: the button
        // stays disabled until a completion runnable enables it again, the status shows the
        // cancelling text, and searchCancelled is raised for the walkers.
        if (researchButton.getText().toString().equals(activity.getString(R.string.dosearch))) {
            query = null;
            String queryStr = searchText.getText().toString();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
            searchText.clearFocus();
            searching = true;
            // A query of only spaces counts as empty and lists everything; otherwise the length is
            // counted untrimmed, so " a" is searched as two characters while "a" gets the
            // too-short message.
            if (queryStr.trim().length() == 0) {
                searchWithDialog(isFirst, null, statusText);
            } else if (queryStr != null && queryStr.length() > 1) {
                query = queryStr;
                startSearch(queryStr);
            } else if (queryStr.length() == 1) {
                searching = false;
                statusText.setText(R.string.tooshort);
            }
        } else {
            researchButton.setText(R.string.dosearch);
            researchButton.setEnabled(false);
            statusText.setText(R.string.cnling);
            searchCancelled = true;
            searching = false;
        }
    }
}
