/*
 * Represents a path either as a plain java.io file or as a location inside a storage access tree
 * granted to the app. fromFile picks the granted tree whose path covers the file. child and
 * getParentEntry pass the tree handle, rootUri and context on, so derived entries stay in tree
 * mode, while listEntries always lists through java.io and returns plain entries. Tree operations
 * never keep the document for their own path and resolve it again each time. openStream keeps its
 * stream in a field until close releases it, while openOutputStream2 hands its stream to the
 * caller.
 */
package app.archive;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import my.garlelio.AppUtils;
import my.garlelio.BookmarkChecker;

/**
 * A File that, when documentFile is set (isSaf), resolves each operation through
 * BookmarkChecker.findDocument, with rootUri as the path prefix of the tree. Otherwise it uses
 * java.io directly. context and rootUri are set only by the four-argument constructor.
 */
public class DocumentFile extends File implements CloudFile
{
    /**
     * Handle of the whole granted tree, from fromTreeUri in fromFile, not the document at this
     * path; null means plain file mode, which isSaf reports.
     */
    androidx.documentfile.provider.DocumentFile documentFile;
    Context context;
    /**
     * Path prefix of the tree as returned by BookmarkChecker.uriToPath, possibly ending in a
     * slash; ensureDirectories strips this many characters to get the path inside the tree.
     */
    String rootUri;
    /**
     * Stream from the latest openStream call; each call replaces the reference, so close releases
     * only the most recent one.
     */
    InputStream stream;

    /**
     * Plain mode: no tree handle, rootUri or context, so every operation goes through java.io.
     */
    public DocumentFile(File file)
    {
        super(file.getAbsolutePath());
    }

    public DocumentFile(String path)
    {
        super(path);
    }

    /**
     * Tree mode; the tree handle, rootUri and context must all be set, because each tree operation
     * passes them to findDocument.
     */
    public DocumentFile(String path, androidx.documentfile.provider.DocumentFile documentFileV2, String rootUri, Context context)
    {
        super(path);
        this.documentFile = documentFileV2;
        this.rootUri = rootUri;
        this.context = context;
    }

    // creates every missing path segment below the tree root
    public static synchronized boolean ensureDirectories(DocumentFile dir)
    {
        // Being static synchronized, calls from any instance run one at a time, so two callers
        // cannot both find a segment missing and create it twice. null gives false and an existing
        // directory gives true before any tree walking; plain mode uses mkdirs.
        if (dir == null)
            return false;
        else if (dir.exists())
            return true;
        else if (dir.documentFile == null)
            return dir.mkdirs();
        else
        {
            String[] segments = null;
            // Drops the rootUri prefix; Math.min stops a path shorter than rootUri from throwing
            // and yields an empty relative path, which creates nothing. For root "/r" and path
            // "/r/a/b", relative is "/a/b", then "a/b", split into a and b.
            String relative = dir.getAbsolutePath().substring(Math.min(dir.rootUri.length(), dir.getAbsolutePath().length()));
            if (relative.length() > 0)
            {
                if (relative.startsWith("/"))
                    relative = relative.substring(1);
                segments = relative.split("/");
            }

            if (segments != null)
            {
                androidx.documentfile.provider.DocumentFile documentFileV2 = dir.documentFile;

                // Walks down from the tree root, reusing each segment findFile finds and creating
                // missing ones in order; the first failed createDirectory returns false and leaves
                // segments already made in place.
                for (int index = 0; index < segments.length; index++)
                {
                    androidx.documentfile.provider.DocumentFile documentFileV21 = documentFileV2.findFile(segments[index]);
                    if (documentFileV21 == null)
                    {
                        documentFileV2 = documentFileV2.createDirectory(segments[index]);
                        if (documentFileV2 == null)
                            return false;
                    }
                    else
                        documentFileV2 = documentFileV21;
                }
            }

            return true;
        }
    }

    public static DocumentFile fromFile(File file, Activity activity)
    {
        // Returns a tree-mode entry for the first granted uri, in allowedUris iteration order,
        // whose path equals the file's path or contains it, or null when none covers it; the
        // activity becomes the stored context.
        String path = file.getAbsolutePath();
        Iterator<Uri> iterator = BookmarkChecker.allowedUris.keySet().iterator();

        while (iterator.hasNext())
        {
            Uri uri = iterator.next();
            String uri2 = BookmarkChecker.uriToPath(uri);
            // A trailing slash is matched both without it and as a prefix; otherwise "/" is
            // appended before the prefix test. With uri path "/r/", both "/r" and "/r/x" match;
            // with "/r", "/r" and "/r/x" match but "/r2" does not.
            if (uri2.endsWith("/"))
            {
                if (!path.equals(uri2.substring(0, uri2.length() - 1)) && !path.startsWith(uri2))
                    continue;
                return new DocumentFile(path, androidx.documentfile.provider.DocumentFile.fromTreeUri(activity, uri), uri2, activity);
            }
            else if (path.equals(uri2) || path.startsWith(uri2 + "/"))
                return new DocumentFile(path, androidx.documentfile.provider.DocumentFile.fromTreeUri(activity, uri), uri2, activity);
        }
        return null;
    }

    public int getKind()
    {
        // No connected, pending or error bit is set.
        return 0;
    }

    public File resolveFile(Context context)
    {
        // Already a java.io file, so the context is not needed.
        return this;
    }

    public void close()
    {
        // Close failures are ignored and the field is cleared, so a second close does nothing.
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
            stream = null;
        }
    }

    public boolean saveStream(InputStream stream)
    {
        return true;
    }

    public boolean delete()
    {
        // In tree mode a path findDocument cannot resolve gives false; in plain mode a file that
        // is already missing counts as deleted.
        if (documentFile != null)
        {
            androidx.documentfile.provider.DocumentFile documentAccess = BookmarkChecker.findDocument(context, documentFile.getUri(), rootUri, getAbsolutePath());
            if (documentAccess == null)
                return false;
            return documentAccess.delete();
        }
        if (exists())
            return super.delete();
        return true;
    }

    public CloudFile getParentEntry()
    {
        File file = getParentFile();
        // null at the filesystem root; otherwise the parent keeps this entry's mode.
        if (file == null)
            return null;
        else
        {
            DocumentFile documentFile;
            if (this.documentFile != null)
                documentFile = new DocumentFile(file.getAbsolutePath(), this.documentFile, rootUri, context);
            else
                documentFile = new DocumentFile(file.getAbsolutePath());
            return documentFile;
        }
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        else if (other != null && this.getClass() == other.getClass())
        {
            DocumentFile otherFile = (DocumentFile)other;
            return this.getAbsolutePath().equals(otherFile.getAbsolutePath());
        }
        else
            return false;
    }

    public void setLength(long length)
    {
        throw new RuntimeException();
    }

    public long getModifiedTime()
    {
        return lastModified();
    }

    public List<CloudFile> listEntries(final EntryFilter filter)
    {
        // Lists through java.io in both modes and wraps every child as a plain-mode entry; a null
        // filter accepts all.
        File[] files = listFiles(new FileFilter()
        {
            public boolean accept(File file)
            {
                if (filter == null)
                    return true;
                else
                    return filter.accept(file.getName(), file.canRead(), file.isFile());
            }
        });
        // listFiles returns null when this is not a directory or an I/O error occurs; callers then
        // get an empty list.
        if (files == null)
            return Collections.emptyList();
        else
        {
            ArrayList<CloudFile> list = new ArrayList<>();
            File[] entries = files;
            int count = files.length;

            for (int index = 0; index < count; index++)
            {
                File entry = entries[index];
                list.add(new DocumentFile(entry.getAbsolutePath()));
            }

            return list;
        }
    }

    public int hashCode()
    {
        return super.hashCode();
    }

    public InputStream openStream(long skip, long maxBytes)
    {
        try
        {
            // Tree mode resolves the document for this path and opens it through the content
            // resolver; plain mode reads the file directly. Any failure, including an unresolved
            // path, returns null instead of throwing.
            if (documentFile != null)
            {
                androidx.documentfile.provider.DocumentFile documentAccess = BookmarkChecker.findDocument(context, documentFile.getUri(), rootUri, getAbsolutePath());
                if (documentAccess == null)
                    return null;
                this.stream = this.context.getContentResolver().openInputStream(documentAccess.getUri());
            }
            else
                this.stream = new FileInputStream(this);
            if (skip > 0L)
                stream.skip(skip);
            return stream;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getSourceUri()
    {
        return null;
    }

    public boolean isFolder()
    {
        return isDirectory();
    }

    public void setModifiedTime(long millis)
    {
        setLastModified(millis);
    }

    public File mkdirIn(String dirName)
    {
        androidx.documentfile.provider.DocumentFile documentFile;
        // Creates the folder inside the document resolved for this path and returns a java.io file
        // for the new path, not a DocumentFile, or null if resolution or creation fails.
        if (this.documentFile != null)
        {
            androidx.documentfile.provider.DocumentFile parent = BookmarkChecker.findDocument(context, this.documentFile.getUri(), rootUri, getAbsolutePath());
            if (parent == null)
                return null;
            documentFile = parent.createDirectory(dirName);
            if (documentFile == null)
                return null;
            else
                return new File(getAbsolutePath(), dirName);
        }
        else
        {
            // mkdir makes only one level and fails when the folder already exists, giving null.
            File dir = new File(getAbsolutePath(), dirName);
            if (dir.mkdir())
                return dir;
            else
                return null;
        }
    }

    public File createFileIn(String fileName)
    {
        if (documentFile == null)
        {
            // Opening and closing an output stream creates an empty file, or truncates one that
            // already exists.
            try
            {
                File file = new File(this.getAbsolutePath(), fileName);
                FileOutputStream output = new FileOutputStream(file);
                output.close();
                return file;
            }
            catch (IOException e)
            {
                return null;
            }
        }
        else
        {
            androidx.documentfile.provider.DocumentFile documentFile = BookmarkChecker.findDocument(context, this.documentFile.getUri(), rootUri, getAbsolutePath());
            if (documentFile == null)
                return null;
            // Created with the text/plain type whatever the file name's extension.
            androidx.documentfile.provider.DocumentFile documentFileV22 = documentFile.createFile("text/plain", fileName);
            if (documentFileV22 == null)
                return null;
            else
                return new File(getAbsolutePath(), fileName);
        }
    }

    public String name()
    {
        return this.getName();
    }

    /**
     * Joins with "/" and keeps this entry's mode, so a tree-mode child still resolves through the
     * same tree.
     */
    public DocumentFile child(String childName)
    {
        return this.documentFile != null
                ? new DocumentFile(getAbsolutePath() + "/" + childName, documentFile, rootUri, context)
                : new DocumentFile(getAbsolutePath() + "/" + childName);
    }

    public OutputStream openOutputStream2()
    {
        // The returned stream is not kept in stream, so the caller must close it; in plain mode
        // FileOutputStream truncates an existing file.
        try
        {
            // The parent folder is resolved, not this path, because a new document is created in
            // it on every call. The extension picks the type: "Notes.TXT" gives the type for "txt"
            // and the name "Notes"; a name without a dot uses text/plain and is passed whole.
            if (documentFile != null)
            {
                androidx.documentfile.provider.DocumentFile documentAccess = BookmarkChecker.findDocument(context, documentFile.getUri(), rootUri, this.getParent());
                if (documentAccess == null)
                    return null;
                String name = name();
                int extIdx = name.lastIndexOf('.');
                String mime = "text/plain";
                if (extIdx >= 0)
                {
                    mime = AppUtils.getMimeTypeFromExtension(name.substring(extIdx + 1).toLowerCase());
                    name = name.substring(0, extIdx);
                }
                androidx.documentfile.provider.DocumentFile documentAccess2 = documentAccess.createFile(mime, name);
                if (documentAccess2 == null)
                    return null;
                else
                    return context.getContentResolver().openOutputStream(documentAccess2.getUri());
            }
            else
                return new FileOutputStream(this);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getRootUri()
    {
        return this.rootUri;
    }

    /**
     * true when tree mode is in use.
     */
    public boolean isSaf()
    {
        return this.documentFile != null;
    }

    public boolean rename(String name)
    {
        // A false result from renameTo is not final: after the pause, success is judged by whether
        // a document now resolves at the sibling path with the new name, so "/r/a/old.txt" renamed
        // to "new.txt" is checked as "/r/a/new.txt". Plain mode renames within the same parent
        // folder.
        if (documentFile != null)
        {
            androidx.documentfile.provider.DocumentFile documentAccess = BookmarkChecker.findDocument(context, documentFile.getUri(), rootUri, getAbsolutePath());
            if (documentAccess == null)
                return false;
            if (documentAccess.renameTo(name))
                return true;
            // give the provider a moment before checking whether the rename took effect
            if (Looper.getMainLooper() != Looper.myLooper())
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception e)
                {
                }
            String path = getAbsolutePath();
            path = path.substring(0, path.lastIndexOf('/') + 1) + name;
            return BookmarkChecker.findDocument(context, this.documentFile.getUri(), rootUri, path) != null;
        }
        return renameTo(new File(getParent(), name));
    }

    public long size()
    {
        // File.length, which is 0 for a missing file.
        return length();
    }

    public int type()
    {
        return StorageConstants.TYPE_FILE;
    }
}
