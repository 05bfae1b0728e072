package zip;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import app.archive.StreamingFile;
import my.garlelio.DataSource;

/**
 * A zip archive read through a DataSource: the central directory is read when the archive is
 * opened, and each entry is read from its local header on demand. A StreamingFile hands over the
 * end record it has already found, so its directory is read while the archive still downloads.
 * Names are decoded as UTF-8 when the entry says so, otherwise with the given charset.
 */
public class ZipArchive {
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_SIGNATURE = 0x04034b50;

    private final DataSource source;
    private final String path;
    private final List<ZipEntry> entries = new ArrayList<>();

    public ZipArchive(DataSource source, String path, String charset) throws IOException {
        this.source = source;
        this.path = path;
        Charset cs;
        try {
            cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
        } catch (Exception e) {
            cs = StandardCharsets.UTF_8;
        }
        DataSource index = source instanceof StreamingFile ? ((StreamingFile) source).getZipIndex()
                : findEndRecord(source);
        // end record: signature, disk numbers, entry counts, directory size and offset
        byte[] end = new byte[20];
        index.readBytes(end, 20);
        int count = ZipUtils.getShort(end, 10);
        long dirOffset = getInt(end, 16);
        index.seek2(dirOffset);
        byte[] header = new byte[46];
        for (int i = 0; i < count; i++) {
            index.readBytes(header, 46);
            if (getInt(header, 0) != CENTRAL_SIGNATURE) throw new ZipException("bad central directory");
            int flags = ZipUtils.getShort(header, 8);
            long compressed = getInt(header, 20);
            long size = getInt(header, 24);
            int nameLen = ZipUtils.getShort(header, 28);
            int extraLen = ZipUtils.getShort(header, 30);
            int commentLen = ZipUtils.getShort(header, 32);
            long localOffset = getInt(header, 42);
            byte[] name = new byte[nameLen];
            if (nameLen > 0) index.readBytes(name, nameLen);
            byte[] extra = new byte[extraLen];
            if (extraLen > 0) index.readBytes(extra, extraLen);
            if (commentLen > 0) index.readBytes(new byte[commentLen], commentLen);
            // zip64 sizes and offset, in this order, for the fields saturated at 0xffffffff
            for (int p = 0; p + 4 <= extraLen; ) {
                int id = ZipUtils.getShort(extra, p), len = ZipUtils.getShort(extra, p + 2);
                if (id == 1) {
                    int q = p + 4;
                    if (size == 0xffffffffL && q + 8 <= extraLen) { size = getLong(extra, q); q += 8; }
                    if (compressed == 0xffffffffL && q + 8 <= extraLen) { compressed = getLong(extra, q); q += 8; }
                    if (localOffset == 0xffffffffL && q + 8 <= extraLen) localOffset = getLong(extra, q);
                }
                p += 4 + len;
            }
            entries.add(new ZipEntry(new String(name, (flags & 0x800) != 0 ? StandardCharsets.UTF_8 : cs),
                    size, compressed, localOffset));
        }
    }

    /** Finds the end of central directory record in the last 64 KiB plus the record itself. */
    private static DataSource findEndRecord(final DataSource source) throws IOException {
        long length = source.size();
        int scan = (int) Math.min(length, 65535 + 22);
        if (scan < 22) throw new ZipException("not a zip archive");
        final byte[] tail = new byte[scan];
        final long base = length - scan;
        source.seek2(base);
        source.readBytes(tail, scan);
        for (int i = scan - 22; i >= 0; i--) {
            if (tail[i] == ZipConstants.END_SIGNATURE[0] && tail[i + 1] == ZipConstants.END_SIGNATURE[1]
                    && tail[i + 2] == ZipConstants.END_SIGNATURE[2] && tail[i + 3] == ZipConstants.END_SIGNATURE[3]) {
                source.seek2(base + i);
                return source;
            }
        }
        throw new ZipException("not a zip archive");
    }

    private static long getInt(byte[] b, int offset) {
        return (ZipUtils.getShort(b, offset) | ((long) ZipUtils.getShort(b, offset + 2) << 16));
    }

    private static long getLong(byte[] b, int offset) {
        return getInt(b, offset) | (getInt(b, offset + 4) << 32);
    }

    public Enumeration<ZipEntry> entries() {
        return Collections.enumeration(entries);
    }

    public String getFile() {
        return path;
    }

    /** Offset of the entry's data, past its local header. */
    public long getEntryOffset(ZipEntry entry) throws IOException {
        return readLocalHeader(entry)[0];
    }

    // {data offset, compression method}
    private long[] readLocalHeader(ZipEntry entry) throws IOException {
        byte[] local = new byte[30];
        synchronized (source) {
            source.seek2(entry.getLocalHeaderOffset());
            if (source.readBytes(local, 30) < 30 || getInt(local, 0) != LOCAL_SIGNATURE)
                throw new IOException("local header not available");
        }
        long offset = entry.getLocalHeaderOffset() + 30 + ZipUtils.getShort(local, 26) + ZipUtils.getShort(local, 28);
        return new long[]{offset, ZipUtils.getShort(local, 8), ZipUtils.getShort(local, 6)};
    }

    /**
     * A stream of the entry's unpacked bytes. Stored and deflated entries are read; encrypted ones
     * and other methods throw ZipException. Bytes a StreamingFile has not written yet throw
     * IOException when reached.
     */
    public InputStream openEntry(ZipEntry entry, int bufferSize) throws IOException {
        long[] local = readLocalHeader(entry);
        if ((local[2] & 1) != 0) throw new ZipException("encrypted entry");
        InputStream raw = new EntryStream(local[0], entry.getCompressedSize());
        if (local[1] == 0) return raw;
        if (local[1] == 8) {
            final Inflater inflater = new Inflater(true);
            return new InflaterInputStream(raw, inflater, Math.max(512, bufferSize)) {
                boolean closed;
                @Override
                public void close() throws IOException {
                    if (!closed) {
                        closed = true;
                        inflater.end();
                    }
                    super.close();
                }
            };
        }
        throw new ZipException("unsupported compression method " + local[1]);
    }

    public void close() {
        try {
            source.close();
        } catch (IOException ignored) {
        }
    }

    /** The packed bytes of one entry, read from the shared source at its own position. */
    private class EntryStream extends InputStream {
        long position;
        long remaining;

        EntryStream(long offset, long length) {
            position = offset;
            remaining = length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) return -1;
            int n = (int) Math.min(Math.min(len, remaining), 64 * 1024);
            byte[] chunk = off == 0 ? b : new byte[n];
            synchronized (source) {
                source.seek2(position);
                if (source.readBytes(chunk, n) < n) throw new IOException("entry not available yet");
            }
            if (chunk != b) System.arraycopy(chunk, 0, b, off, n);
            position += n;
            remaining -= n;
            return n;
        }

        @Override
        public int available() {
            return (int) Math.min(Integer.MAX_VALUE, remaining);
        }
    }
}
