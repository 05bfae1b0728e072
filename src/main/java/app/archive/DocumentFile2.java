/*
 * Represents one document under a Storage Access Framework tree on a USB volume as a CloudFile.
 * Each instance holds a tree Uri and a document id of the form "volume:relative/path". Folder
 * listings query the provider's children cursor with QUERY_COLUMNS and wrap each row in a new
 * instance; queryDocument does the same for a single document, and exists() relies on it. Paths
 * are kept relative to the volume with a leading "/" and are joined to MainActivity.usbRoot for
 * absolute paths, and equality and hashing use only that path. Streams come from a read-only
 * descriptor stored on the instance and released by close(), and delete and rename go through
 * DocumentsContract but are refused while UsbVolumes.isFatVolume() is true.
 */
package app.archive;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import my.garlelio.MainActivity;
import my.garlelio.BookmarkChecker;

public class DocumentFile2 implements CloudFile {
    /**
     * Document Uri built under the tree, or the bare tree Uri for a root or for a parent at volume
     * level.
     */
    Uri uri;
    Context context;
    /**
     * Volume-relative path with a leading "/", or "/" for the root; equals, hashCode, name and
     * getAbsolutePath all use it.
     */
    String path;
    String documentId;
    long modified;
    long size;
    /**
     * Set to StorageConstants.BIT_2 by listEntries when no volume is attached or the provider
     * rejects the query, and returned by getKind; nothing here resets it.
     */
    int status;
    boolean directory;

    /**
     * Descriptor from the last openStream call, kept so close() can release it.
     */
    ParcelFileDescriptor descriptor;
    DocumentFile2(Context context, Uri treeURI, String documentId, String path, long size, long lastModified, boolean isDirectory) {
        this.context = context;
        this.uri = treeURI;
        this.documentId = documentId;
        this.path = path;
        this.size = size;
        this.modified = lastModified;
        this.directory = isDirectory;
    }
    /**
     * Root constructor: the document id comes from the tree Uri, and size and modified time stay
     * 0.
     */
    DocumentFile2(Context context, Uri treeUri) {
        this.context = context;
        this.uri = treeUri;
        documentId = DocumentsContract.getTreeDocumentId(treeUri);
        this.directory = true;
        this.path = "/";
    }
    @Override
    public int getKind() {
        return status;
    }

    public boolean isWritable() {
        try {
            // Asks the androidx DocumentFile wrapper of the stored Uri; a null wrapper or any
            // exception reads as not writable.
            androidx.documentfile.provider.DocumentFile da = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri);
            if (da != null) return da.canWrite();
            return false;
        }
        catch (Exception returnFalse) { return false; }
    }

    @Override
    public File resolveFile(Context context) {
        // The result is a plain java.io.File path under usbRoot and does not go through the
        // provider.
        return new File(getAbsolutePath());
    }

    @Override
    public void close() {
        // A second call finds the field null and does nothing; errors from closing are ignored.
        if (descriptor != null) {
            try {
                descriptor.close();
            }
            catch (Exception e) { }
            descriptor = null;
        }
    }

    @Override
    public boolean saveStream(InputStream in) throws IOException {
        // Only closes the given stream; nothing is written to the document.
        if (in != null) in.close();
        return true;
    }

    @Override
    public boolean delete() {
        // Refused while isFatVolume() is true; any provider error also gives false.
        if (UsbVolumes.isFatVolume()) return false;
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        }
        catch (Exception e) { return false; }
    }

    @Override
    public CloudFile getParentEntry() {
        // Example: id "vol:a/b/c" has its colon at 3 and its last slash at 7, so the parent id is
        // "vol:a/b", the path is "/a/b" and the Uri is built under the tree for "vol". For "vol:a"
        // there is no slash, so the parent is the volume itself, with id "vol:" and the bare tree
        // Uri.
        int colonIndex = documentId.indexOf(':');
        // An id ending in ':' is the volume root, which is its own parent.
        if (colonIndex == documentId.length() - 1) return this; // root

        int i = documentId.lastIndexOf('/');
        String path2 = "/";
        Uri uri1;
        String newDocumentId;
        String stName = documentId.substring(0, colonIndex);
        if (i > 0) {
            newDocumentId = documentId.substring(0, i);
            path2 = "/" + newDocumentId.substring(newDocumentId.indexOf(':') + 1);
            uri1 = DocumentsContract.buildDocumentUriUsingTree(BookmarkChecker.buildTreeUri(stName), newDocumentId);
        }
        else {
            newDocumentId = stName + ":";
            uri1 = BookmarkChecker.buildTreeUri(stName);
        }
        // The parent is marked as a folder, with size and modified time 0, since nothing is
        // queried.
        return new DocumentFile2(context, uri1, newDocumentId, path2, 0, 0, true);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof DocumentFile2)) return false;
        // Only the path is compared, so two instances with different Uris but the same path are
        // equal.
        return path.equals(((DocumentFile2)other).path);
    }

    @Override
    public void setLength(long length) {
        this.size = length;
    }

    @Override
    public long getModifiedTime() {
        return modified;
    }

    /**
     * path must begin with "/" so that it joins usbRoot cleanly.
     */
    @Override
    public String getAbsolutePath() {
        return MainActivity.usbRoot + path;
    }

    @Override
    public List<CloudFile> listEntries(EntryFilter filter) {
        List<CloudFile> list = new ArrayList<CloudFile>();

        // No attached root means the volume is not mounted, so the result is an empty list with
        // status BIT_2.
        if (UsbVolumes.getRoot() == null) {
            status = StorageConstants.BIT_2;
            return list; // not mounted
        }

        Cursor cursor = null;
        try {
            // The column indexes below follow QUERY_COLUMNS: 0 is the id, 1 the display name, 2
            // the size, 3 the last-modified time and 4 the MIME type.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId);
            cursor = context.getContentResolver().query(childrenUri, QUERY_COLUMNS, null, null, null);
            if (cursor == null) return list;
            while (cursor.moveToNext()) {
                String docName = cursor.getString(1);
                // Rows with no display name are skipped.
                if (docName == null || docName.length() <= 0) continue;

                docName = cursor.getString(1);
                // A row is a folder only when its MIME type is the directory type.
                boolean isFolder = VND_FOLDER_TYPE.equals(cursor.getString(4));
                // The filter receives the name, true, and whether the row is not a folder; a
                // rejected row is dropped before any object is built.
                if (filter != null && !filter.accept(docName, true, !isFolder)) continue;

                // Example: under "/" a child "x" gets "/x"; under "/a" it gets "/a/x".
                String newPath = path.equals("/") ? "/" + docName : path + "/" + docName;
                String childDocId = cursor.getString(0);

                // The child Uri is built from this instance's Uri and the child's own id.
                Uri childUri = DocumentsContract.buildDocumentUriUsingTree(uri, childDocId);
                list.add(new DocumentFile2(context, childUri, childDocId, newPath, cursor.getLong(2), cursor.getLong(3), isFolder));
            }
        } catch (IllegalArgumentException e) {
            status = StorageConstants.BIT_2;
            return list;
        } catch (Exception e) {
            return list;
        } finally {
            // Any error from closing the cursor is ignored.
            try { cursor.close(); } catch (Exception ignored) {}
        }
        return list;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public InputStream openStream(long offset, long len) throws IOException {
        // Replaces the stored descriptor, which close() will release.
        descriptor = openDescriptor();
        FileInputStream fis = new FileInputStream(descriptor.getFileDescriptor());
        // The offset is skipped only when offset >= 0 and len > 0, and len does not otherwise
        // limit the stream; openStream(-1, 0) starts at byte 0.
        if (offset >= 0 && len > 0) fis.skip(offset);
        return fis;
    }

    @Override
    public String getSourceUri() {
        return null;
    }

    @Override
    public boolean isFolder() {
        return directory;
    }

    @Override
    public void setModifiedTime(long time) {
        modified = time;
    }

    static final String VND_FOLDER_TYPE = "vnd.android.document/directory";
    /**
     * Opens a read-only descriptor on the document Uri; the caller must close it, as
     * DocumentReader.close does.
     */
    public ParcelFileDescriptor openDescriptor() throws FileNotFoundException {
        return context.getContentResolver().openFileDescriptor(uri, "r");
    }
    @Override
    public String name() {
        // Returns the text after the last '/': "/a/b" gives "b", and the root "/" gives an empty
        // string.
        int i = path.lastIndexOf('/');
        String name = path;
        if (i >= 0) {
            name = name.substring(i + 1);
        }
        return name;
    }

    /**
     * listEntries and queryDocument read these columns by index, so the order must not change.
     */
    public static final String[] QUERY_COLUMNS = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_SIZE,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_FLAGS
    };

    /**
     * Queries one document under the tree and wraps it with the given path. Returns null when the
     * cursor is null, has no row, has an empty name, or when any exception occurs.
     */
    static DocumentFile2 queryDocument(Context context, Uri parent, String documentId, String path) {

        Cursor cursor = null;
        try {
            ContentResolver content = context.getContentResolver();
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(parent, documentId);
            cursor = content.query(uri, QUERY_COLUMNS, null, null, null);
            if (cursor == null) return null;
            if (cursor.moveToNext()) {
                String docName = cursor.getString(1);
                if (docName == null || docName.length() <= 0) return null;

                boolean isFolder = VND_FOLDER_TYPE.equals(cursor.getString(4));
                return new DocumentFile2(context, uri, documentId, path, cursor.getLong(2), cursor.getLong(3), isFolder);
            }
        }
        catch (Exception e) { return null; }
        finally {
            try { cursor.close(); } catch (Exception ignored) {}
        }
        return null;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public int type() {
        // FLAG_32 is the type that UsbVolumes.classify and isArchive test for.
        return StorageConstants.FLAG_32;
    }

    public String getDocumentId() {
        return documentId;
    }

    /**
     * Asks the provider, since entries that UsbVolumes.findEntry builds without a query may name
     * a missing document.
     */
    public boolean exists() {
        return queryDocument(context, uri, documentId, path) != null;
    }

    public boolean rename(String newName) {
        // Uses the same FAT guard as delete; success means the provider returned a new Uri. The
        // path and Uri of this object are left unchanged.
        if (UsbVolumes.isFatVolume()) return false;
        try {
            Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, newName);
            return (renamed != null);
        }
        catch (Exception e) { return false; }
    }
}
