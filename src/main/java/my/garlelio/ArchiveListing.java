package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import app.archive.DocumentFile2;
import app.archive.UsbVolumes;
import my.dorvitra.rar.RarEntry;
import my.dorvitra.z7.Zip7Archive;
import my.dorvitra.z7.Zip7Entry;
import zip.ZipEntry;

/**
 * The file entries of a local or USB archive, read by extension: rar/cbr as RarEntry, 7z/cb7 as
 * Zip7Entry and anything else as zip (ZipEntry). Folders are left out. A non-negative limit stops
 * the listing after that many entries. The entries come in name order, the viewer's page order.
 */
class ArchiveListing {
    private final List<Object> entries = new ArrayList<>();

    ArchiveListing(File file, int limit, Activity activity) throws IOException {
        String ext = AppUtils.getExtension(file.getName());
        DocumentFile2 usb = usbEntry(file);
        if ("rar".equals(ext) || "cbr".equals(ext)) {
            InputStream in = usb != null ? usb.openStream(0, -1) : new FileInputStream(file);
            try (Archive archive = new Archive(in)) {
                for (FileHeader h : archive.getFileHeaders()) {
                    if (limit >= 0 && entries.size() >= limit) break;
                    if (!h.isDirectory()) entries.add(new RarEntry(h.getFileName(), h.getFullUnpackSize()));
                }
            } catch (RarException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
        } else if ("7z".equals(ext) || "cb7".equals(ext)) {
            Zip7Archive archive = new Zip7Archive(file, usb);
            try {
                for (Zip7Entry e : archive.getList()) {
                    if (limit >= 0 && entries.size() >= limit) break;
                    entries.add(e);
                }
            } finally {
                archive.close();
            }
        } else {
            try (ZipFile zip = zipBuilder(file, usb).get()) {
                Enumeration<ZipArchiveEntry> en = zip.getEntries();
                while (en.hasMoreElements()) {
                    if (limit >= 0 && entries.size() >= limit) break;
                    ZipArchiveEntry e = en.nextElement();
                    if (!e.isDirectory())
                        entries.add(new ZipEntry(e.getName(), e.getSize(), e.getCompressedSize(), e.getLocalHeaderOffset()));
                }
            }
        }
        Collections.sort(entries, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return AppUtils.compareNames(nameOf(a), nameOf(b));
            }
        });
    }

    // the USB document of a file on a USB volume, else null
    private static DocumentFile2 usbEntry(File file) {
        return UsbVolumes.isUsbPath(file.getAbsolutePath()) ? UsbVolumes.findEntry(file, false) : null;
    }

    private static ZipFile.Builder zipBuilder(File file, DocumentFile2 usb) throws IOException {
        final FileChannel channel = usb != null ? new ParcelFileDescriptor.AutoCloseInputStream(usb.openDescriptor()).getChannel() : null;
        ZipFile.Builder builder = new ZipFile.Builder() {
            @Override
            public ZipFile get() throws IOException {
                try {
                    return super.get();
                } catch (IOException | RuntimeException e) {
                    if (channel != null) channel.close();
                    throw e;
                }
            }
        };
        if (usb != null)
            builder.setSeekableByteChannel(channel);
        else
            builder.setFile(file);
        return builder;
    }

    List<Object> entries() {
        return entries;
    }

    static String nameOf(Object entry) {
        if (entry instanceof ZipEntry) return ((ZipEntry) entry).getName();
        if (entry instanceof RarEntry) return ((RarEntry) entry).getName();
        return ((Zip7Entry) entry).getName();
    }

    static long sizeOf(Object entry) {
        if (entry instanceof ZipEntry) return ((ZipEntry) entry).getSize();
        if (entry instanceof RarEntry) return ((RarEntry) entry).getSize();
        return ((Zip7Entry) entry).getSize();
    }

    /**
     * Unpacks one entry listed from the archive into the archive's cache folder and returns that
     * file. A cached copy of the entry's size is reused.
     */
    static File extract(File file, Object entry, Context context) throws IOException {
        DocumentFile2 usb = usbEntry(file);
        if (entry instanceof Zip7Entry) {
            Zip7Archive archive = new Zip7Archive(file, usb);
            try {
                archive.extractAll(context, Collections.singletonList((Zip7Entry) entry), null);
                return archive.getFile((Zip7Entry) entry, context);
            } finally {
                archive.close();
            }
        }
        String name = nameOf(entry);
        long size = sizeOf(entry);
        File dst = AppUtils.getCacheSubFile(file.getAbsolutePath(), name, context);
        if (dst.canRead() && dst.length() == size) return dst;
        try (OutputStream out = new FileOutputStream(dst)) {
            if (entry instanceof RarEntry) {
                InputStream in = usb != null ? usb.openStream(0, -1) : new FileInputStream(file);
                try (Archive archive = new Archive(in)) {
                    for (FileHeader h : archive.getFileHeaders()) {
                        if (name.equals(h.getFileName())) {
                            archive.extractFile(h, out);
                            break;
                        }
                    }
                } catch (RarException e) {
                    throw new IOException(e);
                } finally {
                    in.close();
                }
            } else {
                try (ZipFile zip = zipBuilder(file, usb).get()) {
                    ZipArchiveEntry e = zip.getEntry(name);
                    if (e == null) throw new IOException(name);
                    try (InputStream in = zip.getInputStream(e)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
            }
        }
        return dst;
    }
}
