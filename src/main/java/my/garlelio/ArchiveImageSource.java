/*
 * Opens a book whose pages are either the image entries of one zip archive (mode 4) or image files
 * copied from a storage location, and serves page sizes, decoded bitmaps, progress and
 * ready-callbacks to the viewer. In archive mode the constructor indexes the entries, and
 * decodeEntry extracts each one to a cache file before decoding it. In file mode the constructor
 * starts a loader thread that queues createExtractTask jobs on a thread pool, nearest the opened
 * file first. Those jobs fill loadedFiles, fire the callbacks stored by onPageReady, and shut the
 * pool once every page is present. placeholderPage and getPageSize either decode a finished page
 * or return a progress code while loading goes on.
 */
package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import my.maru2.R;

import app.archive.UsbVolumes;
import app.archive.CloudFile;
import app.archive.EntryFilter;
import app.archive.StorageConstants;
import app.archive.DocumentFile2;
import app.archive.StreamingFile;
import org.apache.commons.io.IOUtils;
import zip.ZipArchive;
import zip.ZipEntry;

public class ArchiveImageSource implements PageSource {

    /**
     * Shared by every instance for bounds-only decoding, so decodeImageStream locks on it before
     * changing any of its fields.
     */
    static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    // 4: pages are the entries of a single zip archive; otherwise pages are loose files
    private int mode;
    /**
     * Open only in archive mode, and shared across threads: decodeEntry and getPageSize both lock
     * on it while reading an entry stream.
     */
    ZipArchive archive;

    private Activity activity;
    private File file;
    /**
     * coverFound is set when the archive holds a nested archive, and isReady reports it. hasExtra
     * is set when a text entry is seen, and isDecoding reports it.
     */
    private boolean coverFound;
    private boolean hasExtra;

    private int pageCount;
    /**
     * Returned by getLevelCount: 0 in archive mode, 1 in file mode.
     */
    private int initialPage;
    /**
     * Index in pages of the file the book was opened with, or 0 if no name matched. Loading starts
     * there, and minOffset and maxOffset are measured from it.
     */
    private int currentIndex;

    ArrayList<ZipEntry> entries = new ArrayList<>();

    /**
     * Shared cancel and fail flag. close sets it to cancelled, and an extract task copies its
     * failing status into it. Running copy loops and loadPages check it to stop.
     */
    private int state;

    /**
     * finished is set once every page is on disk, after which restartLoading does nothing.
     * restarting tells the old loader thread not to close the pages when its pool is swapped out.
     */
    private boolean finished;
    private boolean restarting;
    ThreadPoolExecutor executor;

    private List<CloudFile> pages;

    /**
     * Target files whose extraction is running right now, used so that two tasks never copy the
     * same page at once.
     */
    private Set loadingFiles = Collections.synchronizedSet(new HashSet());
    /**
     * Target files known to be complete, either found intact on disk or just renamed into place by
     * an extract task.
     */
    private Set loadedFiles = Collections.synchronizedSet(new HashSet());
    /**
     * Callbacks waiting for a page, keyed by page index. Only the latest callback per index is
     * kept, and the extract task for that index removes and runs it.
     */
    private Map pendingCallbacks = Collections.synchronizedMap(new HashMap());
    StreamingFile entrySource;
    /**
     * Last code handed out to the viewer through getPageCount2: 0 after decodePage, a packed
     * progress value, 5 after running out of memory, or 8 after a name-too-long error.
     */
    private int status;
    /**
     * Lowest and highest page offset from currentIndex that has been decoded in file mode,
     * reported by getPath as "min/max".
     */
    int minOffset;
    int maxOffset;
    /**
     * View size used when decoding pages. decodePage sets it as given, while prefetch adjusts it
     * to the view mode.
     */
    private int viewWidth;
    private int viewHeight;


    /**
     * In archive mode the whole setup happens here, synchronously. In file mode this lists the
     * pages, finds the opened file among them and starts background loading, so it returns before
     * any page is on disk.
     */
    public ArchiveImageSource(File file, CloudFile rootFile, Activity context, int mode, boolean needScan) throws
      IOException {
        this.mode = mode;
        this.file = file;
        this.activity = context;
        if (mode == 4) {
            pages = Collections.singletonList(rootFile);
            entrySource = new StreamingFile(rootFile, file, activity);
            // The archive reads through a StreamingFile over the root file, so an entry can be
            // used once enough bytes of the archive have been written locally.
            archive = new ZipArchive(entrySource, file.getAbsolutePath(), AppUtils
              .getCharsetForLocale());
            Enumeration<ZipEntry> entries0 = archive.entries();
            while (entries0.hasMoreElements()) {
                ZipEntry e = entries0.nextElement();
                String p = AppUtils.getExtension(e.getName());
                if (!e.isDirectory()) {
                    if (AppUtils.isImageExtension(p)) {
                        entries.add(e);
                    } else if (AppUtils.isArchiveExtension(p)) {
                        entries.add(e);
                        coverFound = true;
                        archive.close();
                        return;
                    } else if (AppUtils.isTextExtension(p)) {
                        hasExtra = true;
                    }
                }
            }
            // Sorts image entries with AppUtils.compareNames, so page order follows names and not
            // their order inside the zip.
            Collections.sort(entries, new Comparator<ZipEntry>() {
                @Override
                public int compare(ZipEntry o1, ZipEntry o2) {
                    return AppUtils.compareNames(o1.getName(), o2.getName());
                }
            });
            pageCount = entries.size();
            initialPage = 0;
        } else {
            // With needScan, the parent folder is listed for image files through listPages;
            // otherwise StorageUtils supplies the sibling files.
            pages = needScan ? listPages(file) : StorageUtils.listSiblingFiles(file.getParentFile
              (), context);
            pageCount = pages.size();
            initialPage = 1;
            // Matches by plain name, so the first page with the opened file's name becomes the
            // starting index.
            for (int i = 0; i < pageCount; i++) {
                if (pages.get(i).name().equals(file.getName())) {
                    currentIndex = i;
                    break;
                }
            }
            // A fresh pool is made here and again in restartLoading. The loader runs on its own
            // thread because loadPages blocks for up to 30 minutes waiting for the pool.
            executor = StorageUtils.createExecutor(5, pageCount);
            new Thread(createLoaderTask(currentIndex, executor)).start();
        }
    }

    /**
     * Returns true only when every page's resolved file is in loadedFiles. The first call that
     * sees this also marks the book finished, shuts the pool and closes the page sources. Later
     * calls only return true.
     */
    private boolean finishIfAllLoaded() {
        for (CloudFile page : pages) {
            if (!loadedFiles.contains(page.resolveFile(activity))) {
                return false;
            }
        }
        // Extract tasks on several threads can reach this point, and the isShutdown check stops
        // shutdown and closePages from repeating once the pool is already shut.
        if (!executor.isShutdown()) {
            finished = true;
            executor.shutdown();
            closePages();
        }
        return true;
    }

    /**
     * Progress is how far the streamed bytes reach past the entry's offset, as a share of its
     * compressed size, capped at 100. For example, 5000 bytes written, offset 1000 and compressed
     * size 8000 give 100*4000/8000 = 50. A read error counts as 0.
     */
    private int getEntryProgress(ZipEntry entry) {
        try {
            return Math.min(100, (int) ((100L * (entrySource.getWrittenSize() - archive
              .getEntryOffset(entry))) / Math.max(1, entry.getCompressedSize())));
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Complete files report 100. Otherwise the local length is compared with the remote size,
     * which is clamped to at least 1 to avoid dividing by zero. For example, 300 of 1200 bytes
     * gives 25.
     */
    private int getFileProgress(CloudFile cloudFile, File file) {
        if (loadedFiles.contains(file)) {
            return 100;
        } else {
            int progress = (int) (100L * file.length() / Math.max(1, cloudFile.size()));
            // A file of full length whose modification time differs from the source is capped at
            // 99, so it is not treated as ready and callers keep loading.
            if (progress == 100 && file.lastModified() != cloudFile.getModifiedTime()) {
                return 99;
            }
            return progress;
        }
    }

    /**
     * Wraps the local file as an ArchiveReader.ImageSource and lets ArchiveReader do the decoding.
     * Any Throwable, out-of-memory included, is turned into an error report and an empty page.
     */
    private PageSource.DecodedPage decodeFile(final File file, int maxWidth, int maxHeight, int
      orientationHint, boolean includeSize, int megapixels) {
        try {
            String extension = AppUtils.getExtension(file.getName());
            ArchiveReader.ImageSource source = new ArchiveReader.ImageSource() {
                @Override
                public Object get() {
                    return file;
                }

                @Override
                public String getName() {
                    return file.getName();
                }

                @Override
                public int getType() {
                    return 3;
                }

                @Override
                public int size() {
                    return Math.max(0, (int) file.length());
                }
            };
            return ArchiveReader.decodeImage(source, maxWidth, maxHeight, orientationHint,
              includeSize, megapixels);
        } catch (Throwable ex) {
            // The report is posted to the UI thread because this runs on whichever thread asked
            // for the page.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.sendErrorReport(activity, AppUtils.getStackTraceString(ex),
                      R.string.errormail_title);
                }
            });
        }
        return new PageSource.DecodedPage();
    }

    /**
     * Same as decodeFile, except that the image source extracts the entry to a cache file the
     * first time ArchiveReader asks for it.
     */
    private PageSource.DecodedPage decodeEntry(final ZipEntry entry, int maxWidth, int maxHeight,
      int orientationHint, boolean decodeSize, int megapixels) {
        try {
            String extension = AppUtils.getExtension(entry.getName());
            ArchiveReader.ImageSource srcImage = new ArchiveReader.ImageSource() {
                // Cache location comes from AppUtils.getCacheSubFile, based on the archive's file
                // and the entry name.
                File cacheFile = AppUtils.getCacheSubFile(archive.getFile(), entry.getName(),
                  activity);

                @Override
                public Object get() {
                    try {
                        // Entry names that start with a separator or have a ".." segment are
                        // refused, so no file is produced for them and get returns null.
                        if (!isRelativeEntryName(entry.getName())) {
                            return null;
                        }
                        // A cache file whose length equals the entry's uncompressed size is reused
                        // without reading the archive again.
                        if (cacheFile.isFile() && cacheFile.length() == entry.getSize()) {
                            return cacheFile;
                        } else {
                            // The archive is locked for the whole copy because getPageSize can
                            // open entries on other threads.
                            synchronized (archive) {
                                InputStream inStream = archive.openEntry(entry, 32 * 1024);
                                FileOutputStream outStream = null;
                                try {
                                    outStream = new FileOutputStream(cacheFile);
                                    IOUtils.copy(inStream, outStream, 32 * 1024);
                                } finally {
                                    IOUtils.closeQuietly(outStream);
                                    IOUtils.closeQuietly(inStream);
                                }
                            }
                            return cacheFile;
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // When the exception message contains ENAMETOOLONG past its first
                        // character, status becomes 8 and the viewer can read it through
                        // getPageCount2. Any other failure just yields null.
                        if (message != null && message.indexOf("ENAMETOOLONG") > 0) {
                            status = 8;
                        }
                        return null;
                    }
                }

                @Override
                public String getName() {
                    // Label is the book name, then "#", then the entry path.
                    return ArchiveImageSource.this.getName() + "#" + entry.getName();
                }

                @Override
                public int getType() {
                    return 3;
                }

                @Override
                public int size() {
                    return Math.max(0, (int) entry.getSize());
                }
            };
            return ArchiveReader.decodeImage(srcImage, maxWidth, maxHeight, orientationHint,
              decodeSize, megapixels);
        } catch (Throwable t) {
            final Throwable ex = t;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.sendErrorReport(activity, AppUtils.getStackTraceString(ex),
                      R.string.errormail_title);
                }
            });
        }
        return new DecodedPage();
    }

    /**
     * For example, "img/01.jpg" passes, while "/etc/x", "\\x" and "a/../../b" fail. Both slash and
     * backslash count as separators.
     */
    private static boolean isRelativeEntryName(String name) {
        if (name == null || name.startsWith("/") || name.startsWith("\\")) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies one page from its source into a timestamped temporary file, renames it to the target,
     * and stamps the target with the source's modification time. That stamp is what lets loadPages
     * and getFileProgress later accept the file as complete. Success marks the file loaded and
     * fires any pending callback; cancel or failure is stored in the shared state field.
     */
    private Runnable createExtractTask(final int position, final CloudFile source, final File targetFile) {
        return new Runnable() {
            @Override
            public void run() {
                int status = StorageUtils.STATE_IDLE;
                InputStream stream = null;
                FileOutputStream outStream = null;
                long length = source.size();
                // Writing to a side file means a partial copy never has the target's name, so a
                // half-written page cannot pass the length-and-time check.
                File tmpFile = new File(targetFile.getAbsolutePath() + "." + SystemClock
                  .uptimeMillis());
                // Empty sources only get an empty target created. They skip the loading set and
                // the temporary file, and go straight to the success branch.
                if (length == 0) {
                    try {
                        outStream = new FileOutputStream(targetFile);
                        outStream.close();
                    } catch (Exception e) {
                    }
                } else {
                    // Checking and adding under one lock ensures that of two tasks for the same
                    // file, only the first copies and the second returns at once.
                    synchronized (loadingFiles) {
                        if (loadingFiles.contains(targetFile)) {
                            return;
                        } else {
                            loadingFiles.add(targetFile);
                        }
                    }
                    try {
                        stream = source.openStream(0, -1);
                        if (stream == null) {
                            // With BIT_31 set in the kind, a missing stream counts as skipped, not
                            // failed. That falls through to the success branch, so the page is
                            // marked loaded and its callback still runs.
                            if ((source.getKind() & StorageConstants.BIT_31) != 0) {
                                status = StorageUtils.STATE_SKIPPED;
                            } else {
                                status = StorageUtils.STATE_FAILED;
                            }
                        } else {
                            File parent = targetFile.getParentFile();
                            // Returning here still runs the finally block, which releases the
                            // source and clears loadingFiles, but skips the rename and callback at
                            // the end.
                            if (!parent.exists()) {
                                return;
                            }
                            outStream = new FileOutputStream(tmpFile);
                            int chunkSize = 128 * 1024;
                            byte[] buffer = new byte[chunkSize];
                            int total = 0;
                            // Each read is capped at what remains of the declared size. For
                            // example, a 300000-byte source reads 131072, 131072 and then 37856
                            // bytes, after which readSize is 0 and the loop ends.
                            int readSize = (int) Math.min(chunkSize, length - total);
                            while (true) {
                                // Checked before every chunk, so close stops a copy in progress
                                // within one chunk.
                                if (state == StorageUtils.STATE_CANCELLED) {
                                    status = StorageUtils.STATE_CANCELLED;
                                }
                                if (status == StorageUtils.STATE_CANCELLED || status == StorageUtils
                                  .STATE_FAILED || readSize <= 0) {
                                    break;
                                } else {
                                    int n = stream.read(buffer, 0, readSize);
                                    if (n > 0) {
                                        total += n;
                                        outStream.write(buffer, 0, n);
                                    } else {
                                        break;
                                    }
                                }
                                readSize = (int) Math.min(chunkSize, length - total);
                            }
                            outStream.close();
                        }
                    } catch (Exception ex) {
                        if (outStream != null) {
                            try {
                                outStream.close();
                            } catch (Exception ex2) {
                            }
                        }
                        // A failing copy drops the partial temporary file. A cancel status seen
                        // before the error is kept as cancel.
                        tmpFile.delete();
                        if (status != StorageUtils.STATE_CANCELLED) {
                            status = StorageUtils.STATE_FAILED;
                        }
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                                if (status != StorageUtils.STATE_CANCELLED) {
                                    // Unless cancelled, the stream is also handed to the source's
                                    // saveStream. A false result discards the copy and makes the
                                    // task fail.
                                    if (!source.saveStream(stream)) {
                                        tmpFile.delete();
                                        status = StorageUtils.STATE_FAILED;
                                    }
                                } else {
                                    tmpFile.delete();
                                }
                            } catch (Exception ex) {
                            }
                        }
                        // Sources of type FLAG_32 are left open here; every other source is closed
                        // after each copy.
                        if (source.type() != StorageConstants.FLAG_32) {
                            source.close();
                        }
                        loadingFiles.remove(targetFile);
                    }
                }
                // The success path runs finishIfAllLoaded before the callback, so the last page's
                // completion shuts the pool first.
                if (status != StorageUtils.STATE_CANCELLED && status != StorageUtils.STATE_FAILED) {
                    tmpFile.renameTo(targetFile);
                    targetFile.setLastModified(source.getModifiedTime());
                    loadedFiles.add(targetFile);
                    finishIfAllLoaded();
                    // Removing the callback means each one runs at most once. Callbacks stored
                    // after this point go through whenFilePageReady's ready branch instead.
                    Runnable readyCallback = (Runnable) pendingCallbacks.remove(position);
                    if (readyCallback != null) {
                        activity.runOnUiThread(readyCallback);
                    }
                } else {
                    // Copying the failing status into the shared state makes loadPages stop
                    // queuing further pages.
                    state = status;
                    tmpFile.delete();
                }
            }
        };
    }

    /**
     * Reads only the dimensions. TIFF streams go to ShareUtils.readTiffDimensions, and everything
     * else goes through BitmapFactory with inJustDecodeBounds, so no pixels are allocated.
     */
    private PageSource.DecodedPage decodeImageStream(String name, InputStream stream) throws
      IOException {
        String extension = AppUtils.getExtension(name);
        if ("tif".equals(extension) || "tiff".equals(extension)) {
            PageSource.DecodedPage page = ShareUtils.readTiffDimensions(stream);
            page.label = name;
            return page;
        } else {
            // Locking the shared options keeps two threads from mixing up each other's outWidth
            // and outHeight.
            synchronized (ArchiveImageSource.decodeOptions) {
                BitmapFactory.Options opts = ArchiveImageSource.decodeOptions;
                opts.inJustDecodeBounds = true;
                // Reset to zero so that a stream BitmapFactory cannot read reports 0x0, not the
                // size of the last image decoded.
                opts.outWidth = 0;
                opts.outHeight = 0;
                BitmapFactory.decodeStream(stream, null, opts);
                return new PageSource.DecodedPage(opts.outWidth, opts.outHeight, name);
            }
        }
    }

    /**
     * Runs the callback soon if the page file is already complete; otherwise stores it for the
     * extract task of that index to run on the UI thread.
     */
    private void whenFilePageReady(int index, final Runnable callback) {
        CloudFile cloudFile = pages.get(index);
        File targetFile = cloudFile.resolveFile(activity);
        if (getFileProgress(cloudFile, targetFile) == 100) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one. The 10 ms delay keeps the callback out of the current call
            // stack.
            new Handler().postDelayed(callback, 10);
        } else {
            pendingCallbacks.put(index, callback);
        }
    }

    /**
     * Runs on the loader thread and walks positions in the given order. Pages already complete are
     * marked loaded, and the rest are queued as extract tasks. It then waits for the pool to end,
     * which happens through finishIfAllLoaded, restartLoading or close, or after 30 minutes.
     */
    private void loadPages(int[] positionsToLoad, ThreadPoolExecutor executor) {
        for (int position : positionsToLoad) {
            CloudFile page = pages.get(position);
            File targetFile = page.resolveFile(activity);
            File parent = targetFile.getParentFile();
            parent.mkdirs();
            // A file counts as complete only if both its length and modification time match the
            // source. That rules out files left partly written or never stamped.
            if (targetFile.exists() && targetFile.length() == page.size() && targetFile
              .lastModified() == page.getModifiedTime()) {
                loadedFiles.add(targetFile);
                // When this page was the last missing one, the pool is already shut, so the method
                // returns without waiting or closing pages again.
                if (finishIfAllLoaded()) {
                    return;
                }
            } else {
                // Stops queuing after a cancel or failure, or once the pool is shutting down, for
                // example after restartLoading replaced it.
                if (state == StorageUtils.STATE_CANCELLED || state == StorageUtils.STATE_FAILED
                  || executor.isTerminating()) {
                    break;
                }
                executor.execute(createExtractTask(position, page, targetFile));
            }
        }
        try {
            // Blocks this loader thread, not the caller of the constructor or restartLoading,
            // until the pool terminates or 30 minutes pass.
            executor.awaitTermination(30, TimeUnit.MINUTES);
        } catch (Exception e) {
        }
        // Whichever loader finishes first while restarting is set clears the flag, so only the
        // swapped-out loader skips closePages.
        if (!restarting) {
            closePages();
        }
        if (restarting) {
            restarting = false;
        }
    }

    /**
     * Builds the load order for loadPages. For example, initialPosition 2 with 5 pages gives [2,
     * 3, 4, 1, 0].
     */
    private Runnable createLoaderTask(final int initialPosition, final ThreadPoolExecutor
      executor) {
        return new Runnable() {
            @Override
            public void run() {
                // pages from the initial position onwards first, then the earlier ones backwards
                int[] positionsToLoad = new int[pageCount];
                int j = 0;
                for (int i = initialPosition; i < pageCount && j < pageCount; i++, j++) {
                    positionsToLoad[j] = i;
                }
                if (initialPosition > 0) {
                    for (int i = initialPosition - 1; i >= 0 && j < pageCount; i--, j++) {
                        positionsToLoad[j] = i;
                    }
                }
                loadPages(positionsToLoad, executor);
            }
        };
    }

    /**
     * Lists image files in the folder of the given file through UsbVolumes and DocumentFile2,
     * sorted by name. If the listing fails, the folder entry itself becomes the only page.
     */
    private List<CloudFile> listPages(File file) {
        DocumentFile2 archive = UsbVolumes.findEntry(file.getParentFile(), false);
        List<CloudFile> entries = archive.listEntries(new EntryFilter() {
            @Override
            public boolean accept(String path, boolean dir, boolean file) {
                // Only files whose names look like images are kept; folders and other files are
                // dropped.
                return file && AppUtils.isImageFileName(path);
            }
        });
        if (entries != null) {
            Collections.sort(entries, new Comparator<CloudFile>() {
                @Override
                public int compare(CloudFile o1, CloudFile o2) {
                    // Null items sort before the others.
                    if (o1 == null) {
                        return -1;
                    }
                    if (o2 == null) {
                        return 1;
                    }
                    return AppUtils.compareNames(o1.name(), o2.name());
                }
            });
        } else {
            // A null listing falls back to a one-item list holding the folder entry, so pages is
            // never null.
            entries = new ArrayList<CloudFile>();
            entries.add(archive);
        }
        return entries;
    }

    /**
     * Starts a direct extraction thread for this page unless one is already copying it, and
     * returns a page that carries only the progress code. For example, progress 40 packs to (40 <<
     * 8) | 7 = 10247.
     */
    private PageSource.DecodedPage startAsyncLoad(int position, CloudFile source, File
      targetFile, int progress) {
        DecodedPage page = new DecodedPage();
        // This thread runs outside the pool, so pages the viewer asks for can load ahead of the
        // queued order. The loadingFiles check in the task still blocks duplicate copies.
        if (!loadingFiles.contains(targetFile)) {
            Thread thread = new Thread(createExtractTask(position, source, targetFile));
            thread.start();
        }
        // load progress in the upper bits, code 7 in the low byte
        page.rotation = (progress << 8) | 7;
        // The same code is kept in status so that getPageCount2 reports it too.
        status = page.rotation;
        return page;
    }

    /**
     * Archive counterpart of whenFilePageReady: a fully streamed entry posts the callback after 10
     * ms, and any other entry lets the StreamingFile call it once the entry's bytes arrive.
     */
    private void whenEntryReady(int index, final Runnable callback) {
        ZipEntry entry = entries.get(index);
        if (getEntryProgress(entry) == 100) {
            new android.os.Handler().postDelayed(callback, 10);
        } else {
            entrySource.whenEntryReady(entry, callback);
        }
    }

    private void closePages() {
        if (pages != null) {
            for (CloudFile page : pages) {
                page.close();
            }
        }
    }

    /**
     * Sends to the archive or file variant by mode. The index is used without a range check, so it
     * must be a valid page.
     */
    public void onPageReady(final int index, final Runnable callback) {
        if (mode == 4) {
            whenEntryReady(index, callback);
        } else {
            whenFilePageReady(index, callback);
        }
    }

    /**
     * Returns 0 to 100. Archive pages measure streamed bytes, and file pages measure local length
     * against remote size.
     */
    public int getPageProgress(int index) {
        if (mode == 4) {
            return getEntryProgress(entries.get(index));
        } else {
            CloudFile page = pages.get(index);
            File targetFile = page.resolveFile(activity);
            return getFileProgress(page, targetFile);
        }
    }

    /**
     * Moves loading to start at another page in file mode. Queued tasks are dropped and the old
     * pool is shut; tasks already running finish on it. A new pool and loader thread then take
     * over from index.
     */
    public void restartLoading(int index) {
        if (mode == 4) {
            return;
        }
        if (finished) {
            return;
        }
        // Set before the old pool shuts, so that the old loader, woken from awaitTermination, does
        // not close the page sources the new loader still needs.
        restarting = true;
        ThreadPoolExecutor executor2 = executor;
        BlockingQueue<Runnable> queue = executor2.getQueue();
        // Clearing the queue before shutdown stops pages that were queued but not started from
        // running on the old pool.
        queue.clear();
        executor2.shutdown();
        executor = StorageUtils.createExecutor(5, pageCount);
        new Thread(createLoaderTask(index, executor)).start();
    }

    /**
     * Copies the local file of a file-mode page into targetDir and returns the copy, or null with
     * an error code: -1 when the folder cannot be made, -2 when the file exists, -3 on any other
     * error. Archive mode returns null without setting a code.
     */
    public File exportPage(BookmarkPosition position, File targetDir, int[] outError) {
        try {
            if (mode == 4) {
                return null;
            }
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs()) {
                    outError[0] = -1;
                    return null;
                }
            }
            File origin = pages.get(position.page).resolveFile(activity);
            File destination = new File(targetDir, origin.getName());
            // outError[0] is also an input: a nonzero value on entry lets an existing destination
            // be overwritten, while 0 refuses with -2.
            if (destination.exists() && outError[0] == 0) {
                outError[0] = -2;
                return null;
            }
            FileOutputStream fos = new FileOutputStream(destination);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(origin);
                IOUtils.copy(fis, fos, 32 * 1024);
            } finally {
                IOUtils.closeQuietly(fis);
                IOUtils.closeQuietly(fos);
            }
            return destination;

        } catch (Throwable ex) {
            Log.e("P2", "error", ex);
            // Every failure, including a missing source file or a failing copy, is logged and
            // reported as -3.
            outError[0] = -3;
        }
        return null;
    }

    /**
     * Returns the last status code, not a page count; see the status field.
     */
    @Override
    public int getPageCount2() {
        return status;
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    /**
     * The segment field carries the total number of pages in the current mode.
     */
    @Override
    public BookmarkPosition getPage(int number) {
        BookmarkPosition bp = new BookmarkPosition();
        bp.page = number;
        bp.segment = mode == 4 ? entries.size() : pages.size();
        return bp;
    }

    /**
     * Setting state first makes running extract loops and loadPages stop. Mode 1 also shuts the
     * pool and closes the page sources, and any other mode closes the archive if one was opened.
     */
    @Override
    public void close() {
        state = StorageUtils.STATE_CANCELLED;
        if (mode == 1) {
            ThreadPoolExecutor executor2 = this.executor;
            if (executor2 != null && !executor2.isShutdown()) {
                executor.shutdown();
            }
            closePages();
        } else if (archive != null) {
            archive.close();
        }
    }

    /**
     * Reports the decoded offset range, for example "-3/2" after decoding pages 3 before and 2
     * after the starting page.
     */
    @Override
    public String getPath() {
        return minOffset + "/" + maxOffset;
    }

    @Override
    public int getPageNumber(BookmarkPosition path) {
        if (path == null) {
            return 0;
        }
        return path.page;
    }

    /**
     * Fits the view size to MainActivity.viewMode, then fills the slot through ArchiveReader
     * according to fillMode. View modes 0 and 3 halve the width, and the others double the height.
     * For example, 1080x1920 becomes 540x1920 in mode 0 and 1080x3840 in mode 1.
     */
    @Override
    public void prefetch(PageSlot slot, int maxWidth, int maxHeight, int fillMode) {
        int orientation = MainActivity.viewMode;
        if (orientation == 0 || orientation == 3) {
            viewWidth = maxWidth / 2;
        } else {
            viewWidth = maxWidth;
            maxHeight *= 2;
        }
        viewHeight = maxHeight;
        try {
            // Refresh slots are filled from placeholderPage: a slot that is not ready gets the
            // source region, and a ready one is split from its source and crop regions.
            if (slot.pageNumber == ImageViewView.refreshCode) {
                if (!slot.ready) {
                    PageSource.DecodedPage page = placeholderPage(slot.sourceRegion, 0);
                    slot.setPage(page, slot.fullRegion, slot.sourceRegion, slot.forced);
                } else {
                    ArchiveReader.fillSplit(this, slot, placeholderPage(slot.sourceRegion, 0),
                      placeholderPage(slot.cropRegion, 0), slot.fullRegion, slot
                        .sourceRegion, slot.cropRegion);
                }
            } else if (fillMode == -1) {
                ArchiveReader.fillRegion(this, slot, true);
            } else if (fillMode == -3) {
                ArchiveReader.fillRegionScaled(this, slot, true);
            } else if (fillMode == -2) {
                ArchiveReader.fillRegion(this, slot, false);
            } else if (fillMode == -4) {
                ArchiveReader.fillRegionScaled(this, slot, false);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory leaves the slot with a page marked rotation 5, and status
            // becomes 5 so getPageCount2 reports it too.
            if (slot.bitmap == null) {
                slot.bitmap = new PageSource.DecodedPage();
            }
            slot.bitmap.rotation = 5;
            status = 5;
        }
    }

    /**
     * Overwrites the offset range that placeholderPage widens and getPath reports.
     */
    @Override
    public void setTileSize(int minOffset, int maxOffset) {
        this.minOffset = minOffset;
        this.maxOffset = maxOffset;
    }

    @Override
    public int getContentType() {
        return 100;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getPagePath(final BookmarkPosition position) {
        if (mode == 4) {
            if (position != null && position.page >= 0 && position.page < entries.size()) {

                return entries.get(position.page).getName();
            }
        } else if (position != null && position.page >= 0 && position.page < pages.size()) {
            return pages.get(position.page).name();
        }
        return null;
    }

    /**
     * True only when indexing found a nested archive; see coverFound.
     */
    @Override
    public boolean isReady() {
        return coverFound;
    }

    /**
     * True when the archive holds a text entry; see hasExtra.
     */
    @Override
    public boolean isDecoding() {
        return hasExtra;
    }

    @Override
    public void selectPage(int page) {
    }

    /**
     * Clears status and keeps the given size as the view size, then does the same work as
     * placeholderPage.
     */
    @Override
    public PageSource.DecodedPage decodePage(final BookmarkPosition position, int maxWidth,
      int maxHeight, int includeSize) {
        status = 0;
        this.viewWidth = maxWidth;
        this.viewHeight = maxHeight;
        return placeholderPage(position, includeSize);
    }

    /**
     * Decodes the page when its data is fully present. Otherwise it returns a progress-only page
     * and, in file mode, starts an extraction. A null or out-of-range position gives an empty
     * page.
     */
    @Override
    public PageSource.DecodedPage placeholderPage(final BookmarkPosition position, int
      includeSize) {
        if (position == null) {
            return new PageSource.DecodedPage();
        } else if (mode == 4) {
            if (position.page >= 0 && position.page < entries.size()) {
                ZipEntry entry = entries.get(position.page);
                int progress = getEntryProgress(entry);
                if (progress == 100) {
                    PageSource.DecodedPage page = decodeEntry(entry, this.viewWidth, this
                      .viewHeight, MainActivity.viewMode, false, includeSize);
                    return page;
                } else {
                    PageSource.DecodedPage page = new PageSource.DecodedPage();
                    page.rotation = (progress << 8) | 7;
                    status = page.rotation;
                    return page;
                }
            }
        } else {
            if (position.page >= 0 && position.page < pages.size()) {
                CloudFile cloudFile = pages.get(position.page);
                File targetFile = cloudFile.resolveFile(activity);

                int progress = getFileProgress(cloudFile, targetFile);
                if (progress == 100) {

                    // Widens the decoded range around the starting page. For example, with
                    // currentIndex 10, decoding page 7 lowers minOffset to -3.
                    minOffset = Math.min(minOffset, position.page - currentIndex);
                    maxOffset = Math.max(maxOffset, position.page - currentIndex);

                    PageSource.DecodedPage page = decodeFile(targetFile, this.viewWidth, this
                      .viewHeight, MainActivity.viewMode, false, includeSize);
                    return page;
                } else {
                    return startAsyncLoad(position.page, cloudFile, targetFile, progress);
                }
            }
        }
        return new PageSource.DecodedPage();
    }

    @Override
    public PageSource getSource() {
        return null;
    }

    /**
     * Returns page dimensions. A complete page is decoded with size only. An incomplete one is
     * read straight from the archive entry or the source stream, so its size can be known before
     * the local copy finishes.
     */
    @Override
    public PageSource.DecodedPage getPageSize(final BookmarkPosition position) {
        if (position == null) {
            return new PageSource.DecodedPage();
        } else if (mode == 4) {
            if (position.page >= 0 && position.page < entries.size()) {
                ZipEntry entry = entries.get(position.page);
                int progress = getEntryProgress(entry);
                if (progress == 100) {
                    PageSource.DecodedPage page = decodeEntry(entry, 0, 0, 0, true, 0);
                    return page;
                } else {
                    // Reading an unfinished entry can fail with an IOException. The page then
                    // carries the packed progress code, and status keeps the same code.
                    try {
                        synchronized (archive) {
                            InputStream stream = archive.openEntry(entry, 32 * 1024);
                            PageSource.DecodedPage img;
                            try {
                                img = decodeImageStream(entry.getName(), stream);
                            } finally {
                                stream.close();
                            }
                            return img;
                        }
                    } catch (IOException e) {
                        PageSource.DecodedPage page = new PageSource.DecodedPage();
                        page.rotation = (progress << 8) | 7;
                        status = page.rotation;
                        return page;
                    }
                }
            }
        } else {
            if (position.page >= 0 && position.page < pages.size()) {
                CloudFile cloudFile = pages.get(position.page);
                File targetFile = cloudFile.resolveFile(activity);

                int progress = getFileProgress(cloudFile, targetFile);
                if (progress == 100) {
                    PageSource.DecodedPage page = decodeFile(targetFile, 0, 0, 0, true, 0);
                    return page;
                } else {
                    try {
                        PageSource.DecodedPage img;
                        InputStream stream;
                        // FLAG_32 sources are read through a file descriptor from DocumentFile2,
                        // and both the stream and the descriptor are closed afterwards.
                        if (cloudFile.type() == StorageConstants.FLAG_32) {
                            ParcelFileDescriptor pfd = ((DocumentFile2) cloudFile).openDescriptor();
                            try {
                                stream = new FileInputStream(pfd.getFileDescriptor());
                                try {
                                    img = decodeImageStream(cloudFile.name(), stream);
                                } finally {
                                    stream.close();
                                }
                            } finally {
                                pfd.close();
                            }
                        } else {
                            stream = cloudFile.openStream(-1, -1);
                            // With no stream or a read error, this falls back to the background
                            // copy and returns its progress page.
                            if (stream == null) {
                                return startAsyncLoad(position.page, cloudFile, targetFile, progress);
                            }
                            try {
                                img = decodeImageStream(cloudFile.name(), stream);
                            } finally {
                                stream.close();
                            }
                        }
                        return img;

                    } catch (IOException e) {
                        return startAsyncLoad(position.page, cloudFile, targetFile, progress);
                    }
                }
            }
        }
        return new PageSource.DecodedPage();
    }

    /**
     * Returns initialPage: 0 in archive mode, 1 in file mode.
     */
    @Override
    public int getLevelCount() {
        return initialPage;
    }

    @Override
    public BookmarkPosition getPageAt(int level) {
        return null;
    }

    /**
     * Returns the index of the file the book was opened with.
     */
    @Override
    public int getSplitCount() {
        return this.currentIndex;
    }

    @Override
    public int size() {
        return pageCount;
    }
}
