/*
 * Downloads a CloudFile into a local file on a background thread while letting readers use the
 * part already written; it is aimed at ZIP archives. The constructor first reads the archive tail
 * to find the end of central directory record, which it keeps in a BufferSlice, and then starts
 * the copy. If the target already has bytes, the copy resumes at that length. readBytes and seek2
 * fail instead of waiting when a range is not yet written, and whenEntryReady callbacks fire once
 * an entry's data is fully on disk. close() cancels the copy and releases the file, the source
 * stream and the entry.
 */
package app.archive;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import my.garlelio.AppUtils;
import my.garlelio.DataSource;

import org.apache.commons.io.IOUtils;
import zip.ZipConstants;
import zip.ZipEntry;
import zip.ZipUtils;

public class StreamingFile implements DataSource {
    /**
     * In-memory view of the scanned tail. baseOffset is the archive offset of data[0], so seek2
     * and getPosition translate between archive offsets and array indexes, and recordOffset is
     * where the end record starts. Example: a 1,000,000-byte archive is scanned from 475,712, so
     * seek2(475,800) sets position 88.
     */
    public class BufferSlice implements DataSource {
        byte[] data;
        int recordOffset;
        int position;
        long baseOffset;

        public BufferSlice(byte[] data, int recordOffset, long baseOffset) {
            this.data = data;
            this.recordOffset = recordOffset;
            this.position = recordOffset;
            this.baseOffset = baseOffset;
        }

        @Override
        public int readBytes(byte[] bytes, int len) throws IOException {
            // Throws if position + len runs past data.length.
            if (position + len > data.length) throw new IOException();
            System.arraycopy(data, position, bytes, 0, len);
            position += len;
            return len;
        }

        @Override
        public void close() throws IOException {
            // Only readBytes, seek2 and getPosition are usable on a slice; close and read always
            // throw.
            throw new IOException();
        }

        @Override
        public void seek2(long abspos) throws IOException {
            int i = (int)(abspos - baseOffset);
            if (i < 0 || i >= data.length) throw new IOException();
            position = i;
        }

        @Override
        public long getPosition() {
            return baseOffset + position;
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            throw new IOException();
        }

        @Override
        public long size() {
            // Reports the whole archive size, not the slice length.
            return totalSize;
        }

        @Override
        public int type() {
            return 3;
        }
    }
    RandomAccessFile file;
    InputStream source;
    /**
     * Archive size from entry.size(); it also bounds the tail scan.
     */
    long totalSize;
    /**
     * written counts the bytes on disk and is advanced by the worker; readPos is the reader's
     * offset, and seek2 and readBytes keep it at or below written.
     */
    long written, readPos;
    /**
     * Set by close(); it stops both the copy loop and the waiter loop.
     */
    boolean cancelled;
    final byte[] scratch = new byte[4]; // name and extra field lengths of a local header
    /**
     * Keys have the form "localHeaderOffset\tcompressedSize" and come from whenEntryReady; the
     * copy loop and whenEntryReady lock the map before using it.
     */
    public HashMap<String, Runnable> pendingWaiters = new HashMap<>();
    CloudFile entry;
    BufferSlice zipIndex;

    public StreamingFile(final CloudFile entry, final File target, final Activity activity) throws IOException {
        this.entry = entry;
        totalSize = entry.size();
        zipIndex = findEndRecord(entry);
        // Everything after the tail scan runs on the background thread, and file stays null until
        // that thread opens the target.
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    target.getParentFile().mkdirs();
                    file = new RandomAccessFile(target, "rw");
                    if (target.exists()) {    
                        // An existing non-empty target is treated as an already downloaded prefix:
                        // written starts at its length, and the source is opened at that offset
                        // for the remaining bytes.
                        long pos = target.length();
                        if (pos > 0) {
                            written = pos;
                            source = entry.openStream(pos, totalSize - pos);
                        }
                        else source = entry.openStream(-1, 0);
                    }                                           
                    else source = entry.openStream(-1, 0);
                    
                    byte[] buf = new byte[1024 * 32];
                    while (!cancelled) {
                        int count = source.read(buf);
                        // The loop stops at end of stream or on any read that returns a
                        // non-positive count.
                        if (count <= 0) break;
                        // The file lock serializes writes with readBytes and close, and the waiter
                        // check runs under the same lock so the header reads see the bytes just
                        // written.
                        synchronized (file) {
                            file.seek(written);
                            file.write(buf, 0, count);
                            written += count;
                            synchronized (pendingWaiters) {
                                if (pendingWaiters.size() > 0) {
                                    Iterator<Map.Entry<String, Runnable>> iter = pendingWaiters.entrySet().iterator();
                                    while (iter.hasNext() && !cancelled) {
                                        // This entry is the map entry and shadows the CloudFile
                                        // field.
                                        Map.Entry<String, Runnable> entry = iter.next();
                                        String key = entry.getKey();
                                        int i = key.indexOf('\t');
                                        // Example: key "1000\t500" with a name length of 10 and an
                                        // extra length of 0 gives contentPos 1000 + 30 + 10 =
                                        // 1040, so the callback runs once written reaches 1540.
                                        // The callback runs on this thread while both locks are
                                        // held.
                                        long skipPos = Long.parseLong(key.substring(0, i));
                                        // the name and extra field lengths sit 26 bytes into the local header
                                        if (written >= skipPos + 26 + 4) {
                                            file.seek(skipPos + 26);
                                            file.readFully(scratch);
                                            long lth1 = ZipUtils.getShort(scratch, 0), lth2 = ZipUtils.getShort(scratch, 2);
                                            long contentPos = skipPos + 26 + 4 + lth1 + lth2;
                                            long size = Long.parseLong(key.substring(i + 1));
                                            if (written >= contentPos + size) {
                                                // The waiter is removed through the iterator before
                                                // it runs, so it fires only once.
                                                iter.remove();
                                                entry.getValue().run();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ignored) { }
                finally {
                    try {
                        // After a normal end the file stays open for readers; only a cancelled
                        // copy closes it here.
                        if (cancelled) {
                            synchronized (file) {
                                file.close();
                            }
                        }                    
                    } catch (IOException ignored) { }
                    // Runs however the loop ends: normally, by cancellation or by an exception.
                    releaseResources();
                }
            }
        }, null);
    }
    /**
     * Closes the source, passes it to entry.saveStream and closes the entry. Both close() and the
     * worker call this, and any exception is ignored.
     */
    private void releaseResources() {
        try{
            source.close();
            entry.saveStream(source);
            entry.close();
        } catch (Exception ignored) { }
    }

	private BufferSlice findEndRecord(CloudFile entry) throws IOException {
        // Scans at most the last 524,288 bytes, or the whole archive if it is smaller.
        long zipIndexScanPos = totalSize - 524288;
        if ( zipIndexScanPos < 0 ) {
            zipIndexScanPos = 0;
        }
        int scanLen = (int)(totalSize - zipIndexScanPos);
        long pos = zipIndexScanPos;
        // Uses its own stream, separate from the copy, which is closed and passed to saveStream
        // before the copy starts.
        InputStream source = entry.openStream(zipIndexScanPos, scanLen);
        byte[] data = new byte[scanLen];
        try {
            IOUtils.readFully( source, data );
        } finally {
            source.close();
            entry.saveStream(source);
        }
        // scan backwards for the end of central directory signature
        for (int recordOffset = scanLen - 22; recordOffset >= 0; recordOffset--) {
            byte b = data[recordOffset];
            if (b == ZipConstants.END_SIGNATURE[0] && data[recordOffset + 1] == ZipConstants.END_SIGNATURE[1]
            &&  data[recordOffset + 2] == ZipConstants.END_SIGNATURE[2] && data[recordOffset + 3] == ZipConstants.END_SIGNATURE[3]) {
                return new BufferSlice(data, recordOffset, pos);
            }
        }
        throw new IOException();
    }
    @Override
    public int readBytes(byte[] bytes, int len) throws IOException {
        // Does not wait: it returns -1 and leaves readPos unchanged if the range is not fully
        // written yet.
        if (readPos + len > written) return -1;
        synchronized (file) {
            file.seek(readPos);
            file.readFully(bytes,0,len);
            readPos += len;
        }
        return len;
    }

    @Override
    public void close() {
        // Set first so the worker stops at its next check.
        cancelled = true;
        try {
            synchronized (file) {
                // Closes the file whether complete or partial; the worker may also close it on cancel.
                file.close();
            }
        } 
        catch (Exception e) {  }
        releaseResources();
    }

    public void whenEntryReady(ZipEntry entry, Runnable callback) {
        synchronized (pendingWaiters) {
            // A later call for the same offset and compressed size replaces the earlier callback.
            pendingWaiters.put(entry.getLocalHeaderOffset() + "\t" + entry.getCompressedSize(), callback);
        }
    }

    @Override
    public void seek2(long abspos) throws IOException {
        // Only offsets already written are accepted; abspos equal to written is allowed.
        if (abspos > written) throw new IOException();
        readPos = abspos;
    }

    public BufferSlice getZipIndex() {
        // Each call rewinds the shared slice to the end record, so callers get the same object
        // reset rather than a copy.
        zipIndex.position = zipIndex.recordOffset;
        return zipIndex;
    }

    @Override
    public long getPosition() {
        return readPos;
    }
    public long getWrittenSize() {
        return written;
    }
    @Override
    public int read(ByteBuffer buffer) throws IOException {
        // Fills all of buffer or nothing: if that many bytes are not written yet, it returns -1
        // and leaves the buffer unchanged.
        int len = buffer.remaining();
        byte[] bytes = new byte[len];
        int count = readBytes(bytes, len);
        if (count >= 0) buffer.put(bytes);
        return count;
    }
    @Override
    public long size() {
        return totalSize;
    }

    @Override
    public int type() {
        return 2;
    }

}
