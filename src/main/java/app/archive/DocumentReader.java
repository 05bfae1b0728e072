/*
 * Reads a Storage Access Framework document as a random-access DataSource, through a FileChannel
 * over its read-only descriptor. The current position lives in a field, and each read moves the
 * channel there first, so seek2 only assigns it.
 */
package app.archive;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import my.garlelio.DataSource;

public class DocumentReader implements DataSource {
    private FileInputStream stream;
    private long position, size;
    private ParcelFileDescriptor descriptor;
    public DocumentReader(DocumentFile2 doc) throws FileNotFoundException {
        descriptor = doc.openDescriptor();
        stream = new FileInputStream(descriptor.getFileDescriptor());
        // The size comes from the DocumentFile2 field, which is 0 for entries built without a
        // provider query.
        size = doc.size;
    }
    @Override
    public int readBytes(byte[] bytes, int len) {
        // Reads through a temporary buffer of len bytes and copies only the bytes actually read to
        // the start of bytes.
        ByteBuffer tmpBuf = ByteBuffer.allocate(len);
        int read = read(tmpBuf);
        byte[] array;
        if(read > 0) {
            array = tmpBuf.array();
            System.arraycopy(array, 0, bytes, 0, read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed before the descriptor it was built on.
        stream.close();
        descriptor.close();
    }
    @Override
    public void seek2(long pos) {
        position = pos;
    }
    @Override
    public long getPosition() {
        return position;
    }
    @Override
    public int read(ByteBuffer byteBuffer) {
        try {
            FileChannel channel = stream.getChannel();
            channel.position(position);
            // Returns -1 at end of file or on any IOException; position only moves after a
            // successful read.
            int read = channel.read(byteBuffer);
            position = channel.position();
            return read;
        } catch (IOException e) { }
        return -1;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public int type() {
        return 1;
    }

}
