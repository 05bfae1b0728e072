package my.dorvitra.z7;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.archive.DocumentFile2;

import my.garlelio.AppUtils;
import my.garlelio.FileSource2;

public class Zip7Archive implements FileSource2 {
    static {
        System.loadLibrary("dorvitra_mod2");
    }

    private String _file;
    private List<Zip7Entry> _list = new ArrayList<>();

    public Zip7Archive(File file, DocumentFile2 df) {
        Zip7Entry[] list = null;
        _file = file.getAbsolutePath();
        // Without a document descriptor the archive is read by path, so an unreadable file fails
        // here, before any native call.
        if (df == null && !file.canRead()) {
            throw new RuntimeException();
        }

        if (df != null) {
            try {
                fd = df.openDescriptor();
                // The descriptor stays open after listing because extractAll reuses it; close()
                // releases it.
                list = list7z(_file, fd.getFd());
            } catch (IOException e) {}
        } else {
            // 0 tells the native side there is no descriptor and to use the path.
            list = list7z(_file, 0);
        }
        // A failed open or a null listing leaves _list as the empty list.
        if (list != null) {
            // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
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

    private native Zip7Entry[] list7z(String filePath, long fd);

    private native void extractAll(String srcFilePath, long fd, String destDirPath, int[] indexList, Zip7Callback callback);

    public void extractAll(String destDirPath, List<Zip7Entry> list, Zip7Callback callback) {
        int size = list.size();
        int[] idx = new int[size];
        int cnt = 0;
        // collect only entries not already extracted with the expected size
        for (int i=0; i < size; i++) {
            Zip7Entry entry = list.get(i);
            File dst = new File(destDirPath, AppUtils.sanitizeFileName(entry.getName()));
            if (!dst.canRead() || dst.length() != entry.getSize()) {
                // Stores the entry's own index, not its position in the given list.
                idx[cnt] = entry.getIndex();
                cnt++;
            }
        }
        if (cnt > 0) {
            if (fd != null) {
                // Only the first cnt slots were filled, so the array is trimmed before passing it.
                extractAll(_file, fd.getFd(), destDirPath, Arrays.copyOf(idx, cnt), callback);
            } else {
                extractAll(_file, 0, destDirPath, Arrays.copyOf(idx, cnt), callback);
            }
        }
    }

    public void extractAll(Context context, List<Zip7Entry> list, Zip7Callback callback) {
        File dir = AppUtils.getRemoteCacheFile(_file, context);
        if (!dir.exists()) dir.mkdirs();
        extractAll(dir.getAbsolutePath(), list, callback);
    }

    ParcelFileDescriptor fd;
    @Override
    public void close() {
        if (fd != null) {
            try {
                fd.close();
            } catch (Exception e) { /*ignore*/ }
            fd = null;
        }
    }
}
