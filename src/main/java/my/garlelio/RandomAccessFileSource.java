/*
 * Reads a file as a DataSource through a RandomAccessFile opened read-only, with its length taken
 * once at open.
 */
package my.garlelio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class RandomAccessFileSource extends RandomAccessFile implements DataSource {

	long length;

	public RandomAccessFileSource(File f) throws FileNotFoundException {
		super(f, "r");
		length = f.length();
	}

	@Override
	public void seek2(long position) throws IOException {
		this.seek(position);
	}

	@Override
	public int readBytes(byte[] b, int size) throws IOException {
		this.readFully(b, 0, size);
		return size;
	}

	@Override
	public int read(ByteBuffer b) throws IOException {
		// Fills every remaining byte of b or throws, and the file position advances by that count.
		byte[] data = new byte[b.remaining()];
		int n = readBytes(data, data.length);
		b.put(data);
		return n;
	}

	@Override
	public long getPosition() throws IOException {
		return getFilePointer();
	}

	@Override
	public long size() {
		return length;
	}

	@Override
	public int type() {
		return 0;
	}
}
