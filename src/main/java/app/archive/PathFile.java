/*
 * Represents a remote entry as a path string of fields joined by
 * StorageConstants.RECORD_SEPARATOR, where the fourth field holds a slash-separated path.
 * Navigation and naming work by splitting that string, and resolveFile maps it to a local file
 * through StorageUtils. Listing, streaming, deleting and setting metadata do nothing here:
 * listEntries returns an empty list, openStream returns null and delete returns false.
 */
package app.archive;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import my.garlelio.StorageUtils;

public class PathFile implements CloudFile {
    String path;
    Activity activity;
    /**
     * Boxed, but both constructors set it; modified and length stay null with the three-argument
     * constructor.
     */
    Boolean directory;
    Long length, modified;
    boolean hasSize;
    public PathFile(String path, boolean directory, long length, long modified, Activity activity) {
        this.path = path;
        this.directory = directory;
        this.modified = modified;
        this.length = length;
        hasSize = true;
        this.activity = activity;
    }
    public PathFile(String path, boolean directory, Activity activity) {
        this.path = path;
        this.activity = activity;
        this.directory = directory;
    }
    @Override
    public String getAbsolutePath() {
        return path;
    }

    @Override
    public List<CloudFile> listEntries(EntryFilter filter) {
        return new ArrayList<>();
    }

    @Override
    public String getSourceUri() {
        return null;
    }

    @Override
    public InputStream openStream(long offset, long len) {
        return null;
    }

    @Override
    public boolean saveStream(InputStream in) {
        return true;
    }

    @Override
    public boolean isFolder() {
        return directory;
    }

    @Override
    public void setModifiedTime(long time) {
        // not supported
    }

    @Override
    public long getModifiedTime() {
        // A null modified time reads as 0.
        return modified != null ? modified : 0;
    }

    @Override
    public CloudFile getParentEntry() {
        String separator = StorageConstants.RECORD_SEPARATOR;
        // Fewer than four fields means there is no path part, so the entry is its own parent.
        String[] parts = path.split(separator);
        if (parts.length < 4) {
            return this;
        }
        // Example: a fourth field "/a/b" has its last slash at 2, so the parent gets "/a", with
        // field 1 replaced by "-". For "/a" the slash is at 0, so the parent drops the fourth
        // field and keeps fields 0 to 2 unchanged.
        int i = parts[3].lastIndexOf('/');
        if (i == 0) {
            return new PathFile(parts[0] + separator + parts[1] + separator + parts[2], true, activity);
        }
        else {
            return new PathFile(parts[0] + separator + "-" + separator + parts[2] + separator + parts[3].substring(0, i), true, activity);
        }
    }

    @Override
    public File resolveFile(Context context) {
        String[] arr = path.split(StorageConstants.RECORD_SEPARATOR);
        // The second field is replaced by "-" before the lookup, as getParentEntry does for nested
        // parents.
        arr[1] = "-";
        return StorageUtils.getLocalFile(context, arr);
    }

    @Override
    public void setLength(long length) {

    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof PathFile)) return false;
        return path.equals(((PathFile) other).path);
    }
    @Override
    public int hashCode() {
        return path.hashCode();
    }
    @Override
    public String name() {
        // Returns the last segment of the fourth field, e.g. "b" from "/a/b", or null when there
        // is no fourth field.
        String[] parts = path.split(StorageConstants.RECORD_SEPARATOR);
        if (parts.length < 4) {
            return null;
        }
        int i = parts[3].lastIndexOf('/');
        return parts[3].substring(i + 1);
    }
    /**
     * Only the five-argument constructor sets length (see hasSize). The three-argument one leaves
     * it null, which reads as 0.
     */
    @Override
    public long size() {
        return length == null ? 0 : length;
    }

    @Override
    public int type() {
        return StorageConstants.FLAG_16384;
    }

    @Override
    public int getKind() {
        return StorageConstants.ERROR_RECOVERABLE;
    }
}
