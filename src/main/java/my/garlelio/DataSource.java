/*
 * Declares a positioned byte source that reports a type and size, reads into a buffer or byte
 * array, seeks, and closes.
 */
package my.garlelio;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface DataSource {
    int type();
    long size();

    int read(ByteBuffer dst) throws IOException;
    void seek2(long pos) throws IOException;
    long getPosition() throws IOException;
    int readBytes(byte[] buf, int len) throws IOException;
    void close() throws IOException;
}
