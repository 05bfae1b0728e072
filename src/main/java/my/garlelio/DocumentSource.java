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
	List<String> getNames();
	int getType();
	ImageContent.ImageHolder getImageInfo();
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
}
