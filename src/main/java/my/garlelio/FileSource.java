/*
 * Reads one local file as lines of text. init opens a stream through openStream: a USB volume
 * entry kept in archive, a decrypting stream for names whose extension is met, or else a plain
 * file stream. It then skips the byte-order-mark offset and wraps the stream in a reader for the
 * current encoding. That encoding comes from setEncoding: a given name is used as is, while null
 * runs loadMetadata, which sniffs the first bytes for the charset, the offset and sample data.
 * readLine counts lines and closes everything at end of input.
 */
package my.garlelio;

import android.net.Uri;

import app.archive.DocumentFile2;
import app.archive.UsbVolumes;

import my.garlelio.CharsetDetector;

import my.garlelio.DecryptKey;
import my.garlelio.DecryptStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

public class FileSource implements DocumentSource {
	private File file;
	private BufferedReader reader;

	private String encoding;
	private int status;
	byte data[];
	private int size;
	private int offset = 0;
	InputStream stream;
	DocumentFile2 archive;
	int lineNumber;

	// key for decrypting .met files
	final static int key[] = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

	public FileSource(File aFile) {
		file = aFile;
		// The length is clamped to the int range, so a 3 GB file gives 2147483647.
		size = (int) Math.min(Integer.MAX_VALUE, aFile.length());
	}

	@Override
	public void init()  throws IOException{
		// Closing first means a repeated init releases the previous reader and archive entry
		// before reading again from the start.
		close();
		lineNumber = 0;
		stream = openStream(file);
		try {
			// offset is the detector's data offset, so a byte-order mark is skipped and not
			// decoded as text.
			if (offset > 0)
				stream.skip(offset);
			// encoding must already be set by setEncoding. An unknown name throws
			// UnsupportedEncodingException, an IOException, so the stream is closed below.
			reader = new BufferedReader(new InputStreamReader(stream, encoding));
		} catch (IOException e) {
			stream.close();
			stream = null;
			throw e;
		}
	}

	// detects character encoding
	public static CharsetDetector detectFormat(InputStream is) throws IOException {
		// The first 4 bytes go to the detector alone, which can settle on a byte-order mark.
		// Otherwise up to 10 more reads of 128 bytes follow, at most 1284 bytes in all, before
		// finish(). The stream is closed on every path.
		byte b[] = new byte[4];
		try {
			int n = is.read(b);
			CharsetDetector d = new CharsetDetector(null);
			d.feed(b, 0, n);
			if (d.isDone())
				return d;
			b = new byte[128];
			int i = 0;
			while (!d.isDone()) {
				if (i++ >= 10)
					break;
				if ((n = is.read(b)) <= 0)
					break;
				d.feed(b, 0, n);
			}
			d.finish();
			return d;
		} finally {
			is.close();
		}
	}

	private void loadMetadata() {
		// openStream may replace archive with a fresh USB entry. The finally block closes that
		// entry and puts back the one in use before the call.
		DocumentFile2 inUse = archive;
		try {
			CharsetDetector dc = detectFormat(openStream(file));
			encoding = dc.getCharset();
			// Status 0 means a detected charset found in TextViewView.charsetNames. Otherwise
			// status is -1 and the locale charset is used with the old offset.
			if (encoding != null
					&& TextViewView.charsetNames.contains(encoding)) {
				status = 0;
				offset = dc.getDataOffset();
			} else {
				status = -1;
				encoding = AppUtils.getCharsetForLocale();
			}
			data = dc.getSampleBytes();
		} catch (IOException e) {
			status = -1;
			encoding = AppUtils.getCharsetForLocale();
		} finally {
			if (archive != null && archive != inUse)
				archive.close();
			archive = inUse;
		}
	}

	@Override
	public boolean next() {
		return false;
	}

	@Override
	public boolean previous() {
		return false;
	}

	@Override
	public String readLine() throws IOException {
		// Precondition: init has run and no end of input has been reached since, because reaching
		// the end closes the reader and sets it to null.
		String line = reader.readLine();
		if (line == null)
			close();
		else
			lineNumber++;
		return line;
	}

	@Override
	public void close() {
		// Closing the BufferedReader also closes the InputStreamReader and the stream beneath it,
		// so stream is only dropped.
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
			reader = null;
			stream = null;
		}
		if (archive != null) {
			archive.close();
			archive = null;
		}
	}

	@Override
	public List<String> getFileList() {
		return Collections.singletonList(getName());
	}

	@Override
	public PageSource.DecodedPage getDecodedPage() {
		return null;
	}

	@Override
	public int getLineNumber() {
		// This is the zero-based index of the last line returned: 0 after the first line, and -1
		// before any line.
		return lineNumber - 1;
	}
	
	InputStream openStream(File file) throws IOException {
		if (UsbVolumes.isUsbPath(file.getAbsolutePath())) {
			// The entry is kept in archive so close() can release it. A FileNotFoundException is
			// thrown when no entry is found.
			archive = UsbVolumes.findEntry(file, true);
			if (archive == null)
				throw new FileNotFoundException(file.getAbsolutePath());
			return archive.openStream(0, -1);
		}
		String ext = file.getName();
		int i = ext.lastIndexOf('.');
		// With no dot, lastIndexOf gives -1 and the whole name is compared, so "book.MET" and a
		// file named "met" are both decrypted.
		return !ext.substring(i + 1).toLowerCase().equals("met") ? new FileInputStream(
				file) : new DecryptStream(new FileInputStream(file),
				new DecryptKey(key));
	}

	@Override
	public boolean containsName(String name) {
		return false;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public boolean accepts(String entryName) {
		return true;
	}

	@Override
	public String getComment() {
		return null;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	@Override
	public void setEncoding(String charset) {
		if (charset != null) {
			encoding = charset;
			status = 1;
		} else {
			loadMetadata();
		}
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public List<String> getAliases() {
		return null;
	}

	@Override
	public float adjustScale(float defaultScale) {
		return defaultScale;
	}

	@Override
	public byte[] getBom() {
		// This copies the first offset bytes of the sample data; for example, an offset of 3
		// returns the three mark bytes.
		return offset > 0 ? java.util.Arrays.copyOf(data, offset) : null;
	}
}
