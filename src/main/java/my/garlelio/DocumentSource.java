package my.garlelio;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A text document read line by line. In FileSource, init() opens the stream and must run before
 * readLine(); getStatus() reports how the encoding was chosen.
 */
interface DocumentSource {
	interface Entry {
		File getFile();
		InputStream get();
		String name();
		int length();
	}
	
	void init() throws IOException;
	boolean next();
	boolean previous();
	String readLine() throws IOException;
	void close();
	boolean accepts(String entryName);
	boolean containsName(String name);
	List<String> getFileList();
	// Content type: 1 = an image page, 2 = text lines.
	int getType();
	PageSource.DecodedPage getDecodedPage();
	String getComment();
	byte[] getData();
	String getName();
	String getEncoding();
	void setEncoding(String encoding);
	Uri getUri();
	int getStatus();
	List<String> getAliases();
	int getLineNumber();
	float adjustScale(float defaultScale);

	// The members below have the answer of a single plain file by default.
	// Archive kind: 1 = entries of an archive; open() then gets the name of the entry left.
	default int getKind() { return 0; }
	default String getEntryName() { return null; }
	default String getSection() { return null; }
	default String getPath() { Uri uri = getUri(); return uri == null ? null : uri.getPath(); }
	default String getFilePath() { return getPath(); }
	default void setFilePath(String path) {}
	default boolean changeSource(String target) { return false; }
	default void open(String previousEntry) throws IOException {}
	default int getCount() { return getType() == 1 ? 1 : 0; }
	default String getCurrentFile() { return getName(); }
	default void setCurrentFile(String name) {}
	default int getMode() { return 0; }
	default String getKey() { return null; }
	default void setKey(String key) {}
	// 2 = ready to read after init(); 1 = another source can stand in (getAltSource).
	default int getState() { return 2; }
	default String getAltSource() { return null; }
	default void setAltSource(String altSource) throws IOException {}
	default CharSequence getTitle() { return getName(); }
	default List<String> getChapters() { return null; }
	default float mapProgress(float percent) { return percent; }
	default String getExtraInfo() { return null; }
	default int getIndexMode() { return 0; }
	default String getIndexLabel() { return null; }
	// The byte-order mark the text began with, null when none; an edit writes it back.
	default byte[] getBom() { return null; }
}
