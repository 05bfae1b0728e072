/*
 * Common contract for a file or folder entry: path and parent lookup, a status kind, size and time
 * metadata, reading from an offset, writing from a stream, and listing children through an
 * EntryFilter.
 */
package app.archive;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface CloudFile extends FileEntry
{
    void close();

    boolean delete();

    File resolveFile(Context context);
    String getAbsolutePath();
    CloudFile getParentEntry();
    int getKind();

    boolean isFolder();
    long getModifiedTime();
    long size();

    InputStream openStream(long offset, long maxBytes) throws IOException;
    boolean saveStream(InputStream inputStream) throws IOException;

    void setLength(long length);
    void setModifiedTime(long millis);

    List<CloudFile> listEntries(EntryFilter filter);

    String getSourceUri();
}
