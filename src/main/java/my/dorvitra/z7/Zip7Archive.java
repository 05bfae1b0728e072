/*
 * Reads a 7z archive either by path or through a descriptor opened from a DocumentFile2, lists its
 * non-folder entries once at construction, and unpacks chosen entries into a directory. The public
 * extractAll skips entries already on disk at the expected size, then hands the remaining archive
 * indexes to the private extractAll. That method walks entries in the same order list7z counted
 * them, so the stored indexes line up. close releases the descriptor; after that, extraction opens
 * the archive by path.
 */
package my.dorvitra.z7;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import app.archive.DocumentFile2;

import my.garlelio.AppUtils;
import my.garlelio.FileSource2;

public class Zip7Archive implements FileSource2 {
    private String _file;
    private List<Zip7Entry> _list = new ArrayList<>();

    public Zip7Archive(File file, DocumentFile2 df) {
        Zip7Entry[] list = null;
        _file = file.getAbsolutePath();
        // With no document, the path is the only way in, so an unreadable file is rejected at
        // once.
        if (df == null && !file.canRead()) {
            throw new RuntimeException();
        }

        if (df != null) {
            try {
                // Stored in the field and kept open until close; open7z works on duplicates of it.
                fd = df.openDescriptor();
                list = list7z(_file, fd.getFd());
            } catch (IOException e) {}
        } else {
            list = list7z(_file, 0);
        }
        if (list != null) {
            // The list returned by Arrays.asList is fixed-size and backed by the array.
            _list = Arrays.asList(list);
        }
    }

    public List<Zip7Entry> getList() {
        return _list;
    }

    public File getFile(Zip7Entry info, Context context) {
        return AppUtils.getCacheSubFile(_file, info.getName(), context);
    }

    @Override
    public String getFile() {
        return _file;
    }

    /**
     * Opens the archive through the descriptor when fd is nonzero, else by path. The descriptor is
     * duplicated so that closing the archive leaves this object's descriptor open.
     */
    private SevenZFile open7z(String filePath, long fd) throws IOException {
        // A nonzero fd alone is not enough; the stored descriptor must still be open to duplicate.
        if (fd != 0 && this.fd != null) {
            ParcelFileDescriptor dup = this.fd.dup();
            return SevenZFile.builder().setSeekableByteChannel(
                    new ParcelFileDescriptor.AutoCloseInputStream(dup).getChannel()).get();
        }
        return SevenZFile.builder().setFile(new File(filePath)).get();
    }

    /**
     * Lists the files of the archive; folders are left out. Each entry keeps its index in the
     * archive's entry table. Returns null when the archive cannot be read.
     */
    private Zip7Entry[] list7z(String filePath, long fd) {
        try (SevenZFile archive = open7z(filePath, fd)) {
            List<Zip7Entry> list = new ArrayList<>();
            int index = 0;
            for (SevenZArchiveEntry e : archive.getEntries()) {
                // The index counts folders too, so it matches the position getNextEntry reaches;
                // with entries folder, a.txt and b.txt, a.txt gets 1 and b.txt gets 2.
                if (!e.isDirectory()) list.add(new Zip7Entry(e.getName(), e.getSize(), index));
                index++;
            }
            return list.toArray(new Zip7Entry[0]);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Unpacks the entries whose indexes are listed into destDirPath, each under its sanitized name.
     * The callback hears the start, each file, and then success or the error.
     */
    private void extractAll(String srcFilePath, long fd, String destDirPath, int[] indexList, Zip7Callback callback) {
        // The set makes each lookup cheap and merges duplicate indexes.
        Set<Integer> wanted = new HashSet<>();
        for (int i : indexList) wanted.add(i);
        if (callback != null) callback.onStart();
        try (SevenZFile archive = open7z(srcFilePath, fd)) {
            byte[] buf = new byte[65536];
            int index = 0;
            SevenZArchiveEntry e;
            while ((e = archive.getNextEntry()) != null) {
                // Folders are never written, even if their index is listed.
                if (wanted.contains(index) && !e.isDirectory()) {
                    File dst = new File(destDirPath, AppUtils.sanitizeFileName(e.getName()));
                    try (OutputStream out = new FileOutputStream(dst)) {
                        int n;
                        while ((n = archive.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    // The callback hears about a file only after it has been fully written.
                    if (callback != null) callback.onProgress(e.getName(), e.getSize());
                }
                index++;
            }
            if (callback != null) callback.onSucceed();
        } catch (IOException ex) {
            // Any read or write failure ends the walk with code -1; files written so far stay on
            // disk.
            if (callback != null) callback.onError(-1, ex.toString());
        }
    }

    public void extractAll(String destDirPath, List<Zip7Entry> list, Zip7Callback callback) {
        int size = list.size();
        int[] idx = new int[size];
        int cnt = 0;
        // collect only entries not already extracted with the expected size
        for (int i=0; i < size; i++) {
            Zip7Entry entry = list.get(i);
            File dst = new File(destDirPath, AppUtils.sanitizeFileName(entry.getName()));
            // For an entry of size 100, an existing file of length 100 is skipped, while a missing
            // file or one of length 40 is extracted again.
            if (!dst.canRead() || dst.length() != entry.getSize()) {
                idx[cnt] = entry.getIndex();
                cnt++;
            }
        }
        // When every file is already present, the callback is never called.
        if (cnt > 0) {
            if (fd != null) {
                // copyOf trims the array to the cnt indexes actually collected.
                extractAll(_file, fd.getFd(), destDirPath, Arrays.copyOf(idx, cnt), callback);
            } else {
                extractAll(_file, 0, destDirPath, Arrays.copyOf(idx, cnt), callback);
            }
        }
    }

    public void extractAll(Context context, List<Zip7Entry> list, Zip7Callback callback) {
        File dir = AppUtils.getRemoteCacheFile(_file, context);
        // mkdirs also creates any missing parent folders.
        if (!dir.exists()) dir.mkdirs();
        extractAll(dir.getAbsolutePath(), list, callback);
    }

    /**
     * Null when the archive was opened by path or after close.
     */
    ParcelFileDescriptor fd;
    @Override
    public void close() {
        if (fd != null) {
            try {
                fd.close();
            } catch (Exception e) { /*ignore*/ }
            // Clearing it makes a second close do nothing.
            fd = null;
        }
    }
}
