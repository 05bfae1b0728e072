package my.onedrive;

import android.content.Context;
import android.os.Looper;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.archive.CloudFile;
import app.archive.EntryFilter;
import app.archive.GoogleDriveHelper;
import app.archive.StorageConstants;
import my.garlelio.ShareUtils;
import my.garlelio.StorageUtils;

/**
 * A Google Drive entry: gdrv (own files), gdr2 (shared with me) and gdr3 (a shared folder link)
 * records, "scheme://share", token, email and the item path. Paths are resolved to Drive ids one
 * segment at a time and cached in PathResolver. Also the store of the remote settings backup.
 */
public class RemoteStorage implements CloudFile {
    static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    static final String CHILD_FIELDS = "nextPageToken, files(id, name, mimeType, size, modifiedTime)";

    final String path;
    final boolean isFolder;
    final Context context;
    final int type;
    Long size;
    Long modifiedTime;
    int status = StorageConstants.BIT_30;
    Drive drive;

    public RemoteStorage(String path, boolean isFolder, Context context) {
        this.path = path;
        this.isFolder = isFolder;
        this.context = context;
        type = path.startsWith("gdr2://") ? StorageConstants.TYPE_STORAGE | StorageConstants.FLAG_SHARED :
                path.startsWith("gdr3://") ? StorageConstants.TYPE_STORAGE | StorageConstants.FLAG_PUBLIC :
                StorageConstants.TYPE_STORAGE;
    }

    RemoteStorage(String path, boolean isFolder, long size, long modifiedTime, Context context) {
        this(path, isFolder, context);
        this.size = size;
        this.modifiedTime = modifiedTime;
        status = 0;
    }

    /**
     * Finds a child of the parent folder by name (with a mime type, or any when null); a lookup in
     * the shared-with-me root when parentId is null on a gdr2 record.
     */
    final PathResolver.IdResolver idResolver = new PathResolver.IdResolver() {
        @Override
        public String resolveId(HashMap<String, String> cache, String itemPath) throws IOException {
            int slash = itemPath.lastIndexOf('/');
            String parentId = slash <= 0 ? rootId() : PathResolver.resolveId(cacheKey(), itemPath.substring(0, slash), this);
            if (slash > 0 && parentId == null)
                return null;
            String id = findChild(itemPath.substring(slash + 1), null, parentId);
            if (id != null)
                cache.put(itemPath, id);
            return id;
        }
    };

    private String[] fields() {
        return path.split(StorageConstants.RECORD_SEPARATOR);
    }

    private String cacheKey() {
        String[] names = fields();
        return names[0] + "\t" + names[2];
    }

    /** "root" for own files, null for the shared-with-me list, the folder id of a shared link. */
    private String rootId() {
        if ((type & StorageConstants.FLAG_SHARED) != 0)
            return null;
        if ((type & StorageConstants.FLAG_PUBLIC) == 0)
            return "root";
        String url = ShareUtils.decodeShareUrl(StorageUtils.extractPrefix(fields()[0]));
        Matcher m = Pattern.compile("(?:/folders/|/d/|[?&]id=)([\\w-]+)").matcher(url);
        return m.find() ? m.group(1) : url;
    }

    private static String quote(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private String findChild(String name, String mimeType, String parentId) throws IOException {
        String q = "name = " + quote(name) + " and trashed = false"
                + (parentId == null ? " and sharedWithMe = true" : " and " + quote(parentId) + " in parents")
                + (mimeType == null ? "" : " and mimeType = " + quote(mimeType));
        List<com.google.api.services.drive.model.File> files = drive.files().list().setQ(q)
                .setFields("files(id)").execute().getFiles();
        return files == null || files.isEmpty() ? null : files.get(0).getId();
    }

    private boolean connect() {
        if (drive == null) {
            int[] error = new int[1];
            drive = GoogleDriveHelper.getDrive(path, context, error);
            if (drive == null) {
                status = StorageConstants.BIT_31 | error[0];
                return false;
            }
        }
        status = StorageConstants.BIT_31;
        return true;
    }

    /** The Drive id of this entry, or null (status tells why). */
    private String resolveItemId() throws IOException {
        String[] names = fields();
        String id = names.length < 4 || names[3].length() <= 1 ? rootId()
                : PathResolver.resolveId(cacheKey(), names[3], idResolver);
        if (id == null)
            status = StorageConstants.BIT_31 | StorageConstants.BIT_2;
        return id;
    }

    /** Runs the work on a worker when called on the main thread, waiting at most TIMEOUT_LONG_5S. */
    private void runOffMain(Runnable work) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            work.run();
            return;
        }
        Thread thread = new Thread(work);
        thread.start();
        try {
            thread.join(StorageConstants.TIMEOUT_LONG_5S);
        } catch (InterruptedException e) {
        }
    }

    private int errorStatus(Exception e) {
        return e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 401 ?
                StorageConstants.BIT_31 | StorageConstants.ERROR_RECOVERABLE : StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
    }

    private String childPath(String name) {
        String[] names = fields();
        return names[0] + StorageConstants.RECORD_SEPARATOR + "-" + StorageConstants.RECORD_SEPARATOR + names[2]
                + StorageConstants.RECORD_SEPARATOR + (names.length < 4 || names[3].length() <= 1 ? "" : names[3]) + "/" + name;
    }

    @Override
    public List<CloudFile> listEntries(final EntryFilter filter) {
        final List<CloudFile> result = Collections.synchronizedList(new ArrayList<CloudFile>());
        runOffMain(new Runnable() {
            public void run() {
                if (!connect())
                    return;
                try {
                    String[] names = fields();
                    boolean atRoot = names.length < 4 || names[3].length() <= 1;
                    String parentId = resolveItemId();
                    if (parentId == null && !(atRoot && (type & StorageConstants.FLAG_SHARED) != 0))
                        return;
                    if (parentId == null)
                        status = StorageConstants.BIT_31;
                    String q = (parentId == null ? "sharedWithMe = true" : quote(parentId) + " in parents") + " and trashed = false";
                    String pageToken = null;
                    do {
                        FileList page = drive.files().list().setQ(q).setFields(CHILD_FIELDS).setPageToken(pageToken).execute();
                        if (page.getFiles() != null)
                            for (com.google.api.services.drive.model.File f : page.getFiles()) {
                                boolean dir = FOLDER_TYPE.equals(f.getMimeType());
                                if (filter != null && !filter.accept(f.getName(), true, !dir))
                                    continue;
                                String child = childPath(f.getName());
                                PathResolver.cacheId(cacheKey(), child.split(StorageConstants.RECORD_SEPARATOR)[3], f.getId());
                                result.add(new RemoteStorage(child, dir, f.getSize() == null ? 0 : f.getSize(),
                                        f.getModifiedTime() == null ? 0 : f.getModifiedTime().getValue() / 1000 * 1000, context));
                            }
                        pageToken = page.getNextPageToken();
                    } while (pageToken != null);
                } catch (Exception e) {
                    status = errorStatus(e);
                }
            }
        });
        synchronized (result) {
            return new ArrayList<CloudFile>(result);
        }
    }

    private void loadMetadata() {
        runOffMain(new Runnable() {
            public void run() {
                if (!connect())
                    return;
                try {
                    String id = resolveItemId();
                    if (id == null)
                        return;
                    com.google.api.services.drive.model.File f = drive.files().get(id).setFields("size, modifiedTime").execute();
                    size = f.getSize() == null ? 0L : f.getSize();
                    modifiedTime = f.getModifiedTime() == null ? 0L : f.getModifiedTime().getValue() / 1000 * 1000;
                } catch (Exception e) {
                    status = errorStatus(e);
                }
            }
        });
    }

    @Override
    public long size() {
        if (size == null)
            loadMetadata();
        return size == null ? 0 : size;
    }

    @Override
    public long getModifiedTime() {
        if (modifiedTime == null)
            loadMetadata();
        return modifiedTime == null ? 0 : modifiedTime;
    }

    @Override
    public InputStream openStream(long offset, long count) {
        if (!connect())
            return null;
        try {
            String id = resolveItemId();
            if (id == null)
                return null;
            Drive.Files.Get get = drive.files().get(id);
            // A range only when offset is at least 0 and count is positive, as the other clients.
            if (offset >= 0 && count > 0)
                get.getRequestHeaders().setRange("bytes=" + offset + "-" + (offset + count - 1));
            return get.executeMediaAsInputStream();
        } catch (Exception e) {
            status = errorStatus(e);
        }
        return null;
    }

    @Override
    public boolean delete() {
        final boolean[] ok = new boolean[1];
        runOffMain(new Runnable() {
            public void run() {
                if (!connect())
                    return;
                try {
                    String id = resolveItemId();
                    if (id != null) {
                        drive.files().delete(id).execute();
                        ok[0] = true;
                    }
                } catch (Exception e) {
                    status = errorStatus(e);
                }
            }
        });
        return ok[0];
    }

    @Override
    public String getSourceUri() {
        String[] names = fields();
        if (type == StorageConstants.TYPE_STORAGE)
            return names[2];
        if (!connect())
            return null;
        try {
            String id = resolveItemId();
            if (id == null)
                return null;
            List<User> owners = drive.files().get(id).setFields("owners(displayName, emailAddress)").execute().getOwners();
            StringBuilder builder = new StringBuilder();
            if (owners != null)
                for (User owner : owners)
                    builder.append('\n').append(owner.getDisplayName()).append('(').append(owner.getEmailAddress()).append(')');
            return builder.length() > 0 ? builder.substring(1) : null;
        } catch (Exception e) {
            status = errorStatus(e);
        }
        return null;
    }

    /** The id of the folder name in parentId (the root when null), made when it is missing. */
    public String fetchMetadata(String name, String parentId) {
        if (!connect())
            return null;
        try {
            String parent = parentId == null ? "root" : parentId;
            String id = findChild(name, FOLDER_TYPE, parent);
            return id != null ? id : createFile(name, FOLDER_TYPE, parent);
        } catch (Exception e) {
            status = errorStatus(e);
        }
        return null;
    }

    public String findFileId(String name, String mimeType, String parentId) {
        if (!connect())
            return null;
        try {
            return findChild(name, mimeType, parentId);
        } catch (Exception e) {
            status = errorStatus(e);
        }
        return null;
    }

    public String createFile(String name, String mimeType, String parentId) {
        if (!connect())
            return null;
        try {
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setName(name).setMimeType(mimeType).setParents(Collections.singletonList(parentId));
            return drive.files().create(metadata).setFields("id").execute().getId();
        } catch (Exception e) {
            status = errorStatus(e);
        }
        return null;
    }

    /** Replaces the content of file id; returns the HTTP code (200 on success, 404 for no such file). */
    public int upload(File local, String mimeType, String id, long modified) {
        if (!connect())
            return -1;
        try {
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                    .setModifiedTime(new DateTime(modified));
            drive.files().update(id, metadata, new FileContent(mimeType, local)).setFields("id").execute();
            return 200;
        } catch (HttpResponseException e) {
            return e.getStatusCode();
        } catch (Exception e) {
            return -1;
        }
    }

    public InputStream openInputStream(String id) {
        if (!connect())
            return null;
        try {
            return drive.files().get(id).executeMediaAsInputStream();
        } catch (Exception e) {
            status = errorStatus(e);
        }
        return null;
    }

    @Override
    public CloudFile getParentEntry() {
        String[] names = fields();
        if (names.length < 4)
            return this;
        int pos = names[3].lastIndexOf('/');
        if (pos <= 0)
            return new RemoteStorage(names[0] + StorageConstants.RECORD_SEPARATOR + names[1]
                    + StorageConstants.RECORD_SEPARATOR + names[2], true, context);
        return new RemoteStorage(names[0] + StorageConstants.RECORD_SEPARATOR + "-" + StorageConstants.RECORD_SEPARATOR
                + names[2] + StorageConstants.RECORD_SEPARATOR + names[3].substring(0, pos), true, context);
    }

    @Override
    public File resolveFile(Context context) {
        String[] names = fields();
        names[1] = "-";
        return StorageUtils.getLocalFile(context, names);
    }

    @Override
    public String name() {
        String[] names = fields();
        return names.length < 4 ? "" : names[3].substring(names[3].lastIndexOf('/') + 1);
    }

    @Override
    public String getAbsolutePath() {
        return path;
    }

    @Override
    public boolean isFolder() {
        return isFolder;
    }

    @Override
    public int type() {
        return type;
    }

    @Override
    public int getKind() {
        return status;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean saveStream(InputStream inputStream) {
        return true;
    }

    @Override
    public void setLength(long length) {
        size = length;
    }

    @Override
    public void setModifiedTime(long millis) {
        modifiedTime = millis;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RemoteStorage && path.equals(((RemoteStorage) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
