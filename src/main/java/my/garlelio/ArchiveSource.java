package my.garlelio;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The text entries of a zip archive read one after another: next() and previous() move between
 * entries, and each entry is read through a DocumentReader with its own charset detection.
 * status: 0 ready, 2 nothing readable in the archive, 12 an archive this source cannot open.
 */
public class ArchiveSource implements DocumentSource {
	final File file;
	final Context context;
	int status;
	private ZipFile zip;
	private final List<ZipEntry> entries = new ArrayList<ZipEntry>();
	private int index;
	private DocumentReader reader;
	private String key;

	public ArchiveSource(File file, Context context) {
		this.file = file;
		this.context = context;
		try {
			zip = openZip(file);
			Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				if (!entry.isDirectory() && AppUtils.isTextExtension(AppUtils.getExtension(entry.getName()))) entries.add(entry);
			}
			Collections.sort(entries, (a, b) -> AppUtils.compareNames(a.getName(), b.getName()));
			status = entries.isEmpty() ? 2 : 0;
		} catch (Exception e) {
			status = 12;
		}
		if (status == 0) select(0);
	}

	/** Names that are not UTF-8 are read in the locale's charset. */
	private static ZipFile openZip(File file) throws IOException {
		ZipFile z = new ZipFile(file);
		try {
			Enumeration<? extends ZipEntry> e = z.entries();
			while (e.hasMoreElements()) e.nextElement();
			return z;
		} catch (IllegalArgumentException malformed) {
			z.close();
			return new ZipFile(file, Charset.forName(AppUtils.getCharsetForLocale()));
		}
	}

	private void select(int i) {
		if (reader != null) reader.close();
		index = i;
		final ZipEntry entry = entries.get(i);
		key = entry.getName();
		reader = new DocumentReader(new DocumentSource.Entry() {
			@Override
			public File getFile() {
				return file;
			}

			@Override
			public InputStream get() {
				try {
					if (zip == null) zip = openZip(file);
					return zip.getInputStream(entry);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			public String name() {
				return entry.getName();
			}

			@Override
			public int length() {
				return (int) Math.min(Integer.MAX_VALUE, entry.getSize());
			}
		}, entry);
		reader.setEncoding(null);
	}

	private int find(String name) {
		for (int i = 0; i < entries.size(); i++) if (entries.get(i).getName().equals(name)) return i;
		return -1;
	}

	/** Entries are local, so the download progress is always complete. */
	int getProgress() {
		return 100;
	}

	void fetchAsync(String key, Runnable done) {
		done.run();
	}

	String getMimeType() {
		return "text/plain";
	}

	@Override
	public void init() throws IOException {
		if (reader != null) reader.init();
	}

	@Override
	public boolean next() {
		if (index + 1 >= entries.size()) return false;
		select(index + 1);
		return true;
	}

	@Override
	public boolean previous() {
		if (index <= 0 || entries.isEmpty()) return false;
		select(index - 1);
		return true;
	}

	@Override
	public String readLine() throws IOException {
		return reader == null ? null : reader.readLine();
	}

	@Override
	public void close() {
		if (reader != null) reader.close();
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException ignored) {
			}
			zip = null;
		}
	}

	@Override
	public boolean accepts(String entryName) {
		return AppUtils.isTextExtension(AppUtils.getExtension(entryName));
	}

	@Override
	public boolean containsName(String name) {
		return find(name) >= 0;
	}

	@Override
	public List<String> getFileList() {
		List<String> names = new ArrayList<String>();
		for (ZipEntry e : entries) names.add(e.getName());
		return names;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public PageSource.DecodedPage getDecodedPage() {
		return null;
	}

	@Override
	public String getComment() {
		return zip == null ? null : zip.getComment();
	}

	@Override
	public byte[] getData() {
		return reader == null ? null : reader.getData();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getEncoding() {
		return reader == null ? null : reader.getEncoding();
	}

	@Override
	public void setEncoding(String encoding) {
		if (reader != null) reader.setEncoding(encoding);
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public int getStatus() {
		return reader == null ? -1 : reader.getStatus();
	}

	@Override
	public List<String> getAliases() {
		return null;
	}

	@Override
	public int getLineNumber() {
		return reader == null ? -1 : reader.getLineNumber();
	}

	@Override
	public float adjustScale(float defaultScale) {
		return defaultScale;
	}

	@Override
	public byte[] getBom() {
		return reader == null ? null : reader.getBom();
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public String getEntryName() {
		return entries.isEmpty() ? null : entries.get(index).getName();
	}

	@Override
	public String getSection() {
		return getEntryName();
	}

	@Override
	public String getPath() {
		return getEntryName();
	}

	@Override
	public String getFilePath() {
		return getEntryName();
	}

	/** Selects the named entry; open() then reads it. */
	@Override
	public void setFilePath(String path) {
		int i = find(path);
		if (i >= 0) select(i);
	}

	@Override
	public boolean changeSource(String target) {
		int i = find(target);
		if (i < 0) return false;
		select(i);
		return true;
	}

	@Override
	public void open(String previousEntry) throws IOException {
		if (reader == null) throw new IOException("no entry");
	}

	@Override
	public String getCurrentFile() {
		return getEntryName();
	}

	@Override
	public void setCurrentFile(String name) {
		setFilePath(name);
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public CharSequence getTitle() {
		String entry = getEntryName();
		return entry == null ? getName() : getName() + "#" + entry;
	}

	/** Rows "-", tab, entry name, tab, entry name, as the seek panel lists chapters. */
	@Override
	public List<String> getChapters() {
		List<String> rows = new ArrayList<String>();
		for (ZipEntry e : entries) rows.add("-\t" + e.getName() + "\t" + e.getName());
		return rows;
	}

	@Override
	public String getExtraInfo() {
		return getEntryName();
	}
}
