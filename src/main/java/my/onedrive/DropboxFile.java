/*
 * Represents one Dropbox entry named by a path string whose fields are split on RECORD_SEPARATOR,
 * and serves listing, metadata loading, download, deletion and owner lookup for it through the
 * Dropbox v2 SDK. The path prefix picks one of three modes in parseFlags: plain account files, db2
 * paths whose first segment names a shared folder or received file that is turned into an id
 * through PathResolver and the pathResolver callback, and db3 paths rooted at a shared link
 * decoded from the first field. Each network method first calls connect() to get a DbxClientV2
 * from DropboxHelper, and several of them drop it afterwards, so the next call fetches it again.
 * Outcomes are reported through the status field that getKind returns. Listing, loading and
 * deleting from the Android main thread run on a worker thread that is joined for at most
 * TIMEOUT_LONG_5S.
 */
package my.onedrive;

import static app.archive.StorageConstants.RECORD_SEPARATOR;

import android.content.Context;
import android.os.Looper;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SharedLink;

import com.dropbox.core.v2.sharing.SharedFileMetadata;
import com.dropbox.core.v2.sharing.SharedFolderMetadata;
import com.dropbox.core.v2.sharing.SharedLinkError;
import com.dropbox.core.v2.sharing.SharedLinkErrorException;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.sharing.UserFileMembershipInfo;
import com.dropbox.core.v2.sharing.UserMembershipInfo;
import com.dropbox.core.v2.sharing.GetSharedLinkFileBuilder;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.common.PathRoot;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.sharing.AccessLevel;
import com.dropbox.core.v2.sharing.FileLinkMetadata;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.archive.CloudFile;
import app.archive.DropboxHelper;
import app.archive.EntryFilter;
import app.archive.StorageConstants;
import my.garlelio.ShareUtils;
import my.garlelio.StorageUtils;

/**
 * Identity is the path string alone, because equals and hashCode compare only path; size and time
 * are cached on the object and are not part of that identity.
 */
public class DropboxFile implements CloudFile {

    /**
     * Fields split on RECORD_SEPARATOR: names[0] carries the scheme prefix that parseFlags reads,
     * and names[3], when present, is the slash-led path inside the account, shared folder or link;
     * fewer than four fields means the root.
     */
    String path;

    /**
     * Null until connect() succeeds and set back to null by releaseClient, so every network method
     * must call connect() before touching it.
     */
    DbxClientV2 client;

    /**
     * Boxed, and unboxed in isFolder(); every constructor sets it from a primitive.
     */
    Boolean isFolder;

    /**
     * Code that getKind reports; connect() and each network method overwrite it, and the
     * constructor with known metadata sets it to 0.
     */
    int status = StorageConstants.BIT_30;

    /**
     * Result of parseFlags: TYPE_DROPBOX, optionally with FLAG_BIT29 for db2 paths or FLAG_BIT30
     * for db3 paths.
     */
    int flags;

    /**
     * True once metadata is known, either from the constructor or from a successful loadMetadata;
     * ensureLoaded uses it to skip the network.
     */
    boolean loaded;
    /**
     * Null means not known yet, which makes getModifiedTime and size trigger ensureLoaded; once
     * loaded, values are whole seconds in milliseconds.
     */
    Long modifiedTime;
    Long size;

    /**
     * Callback that PathResolver uses when it has no cached id for a db2 top-level name; it only
     * acts for FLAG_BIT29 paths and returns null otherwise.
     */
    final PathResolver.IdResolver pathResolver = new PathResolver.IdResolver() {
        @Override
        public String resolveId(HashMap<String, String> idMap, String name) {
            if ((flags & StorageConstants.FLAG_BIT29) != 0) {
                // The name arrives with its leading slash, for example "/Team", so the first
                // character is cut off to compare it with the bare folder name "Team".
                String folderName = name.substring(1);
                try {
                    // Shared folders are searched first and map to their shared folder id; a
                    // received file with the same name is matched only if no folder matched.
                    for (SharedFolderMetadata linkMetadata : client.sharing().listFolders().getEntries()) {
                        if (linkMetadata.getName().equals(folderName)) {
                            idMap.put(name, linkMetadata.getSharedFolderId());
                            return linkMetadata.getSharedFolderId();
                        }
                    }
                    // For received files the preview URL is cached as the id, and openStream and
                    // getSourceUri later pass it to shared-link calls.
                    for (SharedFileMetadata folderMetadata : client.sharing().listReceivedFiles().getEntries()) {
                        if (folderMetadata.getName().equals(folderName)) {
                            idMap.put(name, folderMetadata.getPreviewUrl());
                            return folderMetadata.getPreviewUrl();
                        }
                    }
                }
                catch (Exception ex) {
                }
            }
            // Reached when nothing matched, a request threw, or the path is not a db2 path;
            // callers treat null as ERROR_GENERIC.
            return null;
        }
    };

    /**
     * Used for entries whose size and time are unknown: loaded stays false and status keeps its
     * initial value until a network call changes it.
     */
    public DropboxFile(String path, boolean isFolder) {
        this.path = path;
        this.isFolder = isFolder;

        flags = parseFlags();
    }

    /**
     * Used for entries built from a listing, so metadata is already known and getModifiedTime and
     * size need no request.
     */
    public DropboxFile(String path, boolean isFolder, long size, long modifiedTime) {
        this.path = path;
        this.isFolder = isFolder;
        this.modifiedTime = modifiedTime;
        this.size = size;
        this.loaded = true;
        status = 0;

        flags = parseFlags();
    }

    /**
     * Dropping the client makes the next connect() ask DropboxHelper for a new one.
     */
    private void releaseClient() {
        client = null;
    }

    /**
     * Checks that the entry exists remotely as the kind isFolder says, for delete(); db3 paths and
     * paths without a fourth field always give false.
     */
    private boolean exists() {
        if (!connect()) {
            return false;
        }

        // Set before the request so that a success leaves BIT_31; the catch below adds
        // ERROR_GENERIC to it.
        status = StorageConstants.BIT_31;

        try {
            String[] names = path.split(StorageConstants.RECORD_SEPARATOR);
            if (names.length < 4) {
                return false;
            }

            com.dropbox.core.v2.files.GetMetadataBuilder entry = null;

            if ((flags & StorageConstants.FLAG_BIT30) != 0) {
                return false;
            }
            else if ((flags & StorageConstants.FLAG_BIT29) != 0) {
                // Searching from index 1 skips the leading slash: for "/Team/a/b.txt" slash is 5,
                // the root name is "/Team" and the path inside it is "/a/b.txt". A bare "/Team"
                // gives -1 and is reported as missing.
                int slash = names[3].indexOf('/',1);
                if (slash <= 0) {
                    return false;
                }
                String relayPath = names[3].substring(slash);

                // The cache key joins names[0] and names[2] with a tab, the same key that
                // listSharedLinks uses in cacheId, so ids cached during a listing are found here.
                String rootId = PathResolver.resolveId(names[0] + "\t" + names[2], names[3].substring(0,slash), pathResolver);
                if (rootId==null){
                    status = StorageConstants.ERROR_GENERIC;
                    return false;
                }

                // The shared folder's id is used as the namespace root, so relayPath is looked up
                // relative to that folder, not to the user's home.
                entry = client.withPathRoot(PathRoot.namespaceId(rootId)).files().getMetadataBuilder(relayPath);
            }
            else {
                // A path of "." becomes null via normalizePath and is passed to the SDK as is.
                entry = client.files().getMetadataBuilder(normalizePath(names[3]));
            }

            if (entry!=null) {
                // Each start() call sends its own metadata request; a kind that differs from
                // isFolder counts as not existing.
                if (isFolder && entry.start() instanceof FolderMetadata) {
                    return true;
                }
                if (!isFolder && entry.start() instanceof FileMetadata) {
                    return true;
                }
            }

            return false;

        } catch (Exception ex) {
            status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
            return false;
        }
    }

    /**
     * Maps the single-dot path to null and leaves every other value, including the empty string,
     * unchanged.
     */
    private String normalizePath(String path) {
        if (".".equals(path)) {
            return null;
        }
        return path;
    }

    /**
     * Fills modifiedTime and size for this entry, sets loaded, and stores failures in status;
     * ensureLoaded runs it on the calling thread or on a worker thread.
     */
    private void loadMetadata () {
        String[] names = path.split(StorageConstants.RECORD_SEPARATOR);

        if (!connect()) {
            return;
        }

        try {
            // A path without a fourth field is the account or link root, which is always treated
            // as a folder with zero size and time.
            if (names.length < 4) {
                isFolder = true;
                modifiedTime = 0L;
                size= 0L;
            }
            else {
                // Locks on the client object so that requests of other methods that lock the same
                // client do not interleave with this one.
                synchronized (client) {
                    String relayPath = normalizePath(names[3]);
                    if ((flags & StorageConstants.FLAG_BIT30) != 0) {
                        // For db3 paths the shared link comes from the first field: extractPrefix
                        // takes its part after the scheme and decodeShareUrl turns it into the
                        // link passed to the SDK.
                        String sharedFolderId = ShareUtils.decodeShareUrl(StorageUtils.extractPrefix(names[0]));
                        // With slash at 5 in "/Link/sub/f.txt", "/sub/f.txt" is looked up inside
                        // the link; a bare "/Link" asks for the link's own metadata.
                        int slash = names[3].indexOf('/',1);
                        SharedLinkMetadata linkData = null;
                        if (slash>0) {
                            linkData = client.sharing().getSharedLinkMetadataBuilder(sharedFolderId).withPath(names[3].substring(slash)).start();
                        }
                        else {
                            linkData = client.sharing().getSharedLinkMetadataBuilder(sharedFolderId).start();
                        }

                        if (linkData instanceof FileLinkMetadata) {
                            FileLinkMetadata linkMetadata = (FileLinkMetadata) linkData;

                            // Dividing by 1000 and multiplying back truncates to whole seconds:
                            // 1700000123456 ms becomes 1700000123000.
                            modifiedTime = linkMetadata.getClientModified().getTime()/1000*1000;
                            size = linkMetadata.getSize();
                        }
                        else {
                            modifiedTime = 0L;
                            size = 0L;
                        }
                    }
                    else {
                        Metadata metadata = null;
                        // For db2 a top-level name with no further slash is a received file or
                        // shared folder reached through its cached id; deeper paths go through the
                        // folder's namespace.
                        if ((flags & StorageConstants.FLAG_BIT29) != 0) {
                            int slash = names[3].indexOf('/',1);
                            if (slash <= 0) {
                                // Only a file link yields metadata here; a top-level shared folder
                                // gets ERROR_GENERIC from the else branch.
                                String folderId = PathResolver.resolveId(names[0] + "\t" + names[2], names[3], pathResolver);
                                if (folderId ==null) {
                                    status = StorageConstants.ERROR_GENERIC;
                                    loaded = false;
                                    return;
                                }

                                SharedLinkMetadata linkData = client.sharing().getSharedLinkMetadataBuilder(folderId).start();

                                if (linkData instanceof FileLinkMetadata) {
                                    FileLinkMetadata linkMetadata = (FileLinkMetadata) linkData;

                                    modifiedTime = linkMetadata.getClientModified().getTime()/1000*1000;
                                    size = linkMetadata.getSize();
                                    loaded = true;
                                }
                                else {
                                    status = StorageConstants.ERROR_GENERIC;
                                    loaded = false;
                                }
                                // Returns early, so the trailing loaded = true and releaseClient
                                // are skipped for this branch and the client is kept.
                                return;
                            }
                            else {
                                String subPath = names[3].substring(slash);
                                String folderId = PathResolver.resolveId(names[0] + "\t" + names[2], names[3].substring(0, slash), pathResolver);
                                if (folderId ==null) {
                                    status = StorageConstants.ERROR_GENERIC;
                                    loaded = false;
                                    return;
                                }

                                // The part after the top-level name, for example "/a/b.txt", is
                                // resolved inside the shared folder's namespace.
                                metadata = client.withPathRoot(PathRoot.namespaceId(folderId)).files().getMetadata(subPath);
                            }
                        }
                        else {
                            metadata = client.files().getMetadata(relayPath);
                        }

                        // the casts fail for an entry of the other kind
                        if (isFolder) {
                            if ((FolderMetadata) metadata != null) {
                                modifiedTime = 0L;
                                size = 0L;
                            }
                            else {
                                status = StorageConstants.BIT_2;
                                modifiedTime = 0L;
                                size = 0L;
                            }
                        }
                        else {
                            FileMetadata fileMetadata = (FileMetadata) metadata;
                            if (fileMetadata != null) {
                                modifiedTime = fileMetadata.getClientModified().getTime()/1000*1000;
                                size = fileMetadata.getSize();
                            }
                            else {
                                status = StorageConstants.BIT_31 | StorageConstants.BIT_2;
                                modifiedTime = 0L;
                                size = 0L;
                            }
                        }
                    }
                }
            }

            // Reached only when no exception was thrown; the folder branches above may still have
            // stored BIT_2 in status.
            loaded = true;

            releaseClient();
        } catch (GetMetadataErrorException ex) {
            // A metadata error such as a missing path gives BIT_31 | BIT_2 with zero values, which
            // keeps getModifiedTime and size from throwing.
            modifiedTime = 0L;
            size = 0L;
            status = StorageConstants.BIT_31 | StorageConstants.BIT_2;
            loaded = false;
        } catch (Exception ex) {
            // Every other failure, including a ClassCastException from the casts above, ends here
            // with ERROR_GENERIC and loaded false.
            modifiedTime = 0L;
            size = 0L;
            status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
            loaded = false;
        }
    }

    /**
     * Chooses the mode from the scheme at the start of the path; any other prefix falls back to
     * plain TYPE_DROPBOX.
     */
    private int parseFlags() {
        if (path.startsWith("dbx://")) {
            return StorageConstants.TYPE_DROPBOX;
        }

        if (path.startsWith("db2://")) {
            return StorageConstants.TYPE_DROPBOX | StorageConstants.FLAG_BIT29;
        }
        if (path.startsWith("db3://")) {
            return StorageConstants.TYPE_DROPBOX | StorageConstants.FLAG_BIT30;
        }

        return StorageConstants.TYPE_DROPBOX;
    }

    /**
     * Returns whether metadata is known, loading it on demand; on the main thread the wait is
     * bounded so the UI thread is not held by a slow request.
     */
    private boolean ensureLoaded() {
        if (!loaded) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadMetadata();
                        }
                    });
                    thread.start();
                    // After a timeout the worker keeps running and may set the fields later, while
                    // this call already returns the loaded value it sees now.
                    thread.join(StorageConstants.TIMEOUT_LONG_5S);
                } catch (Exception ex) {
                }
            }
            else {
                loadMetadata();
            }

        }
        return loaded;
    }

    @Override
    public List<CloudFile> listEntries(EntryFilter filter) {

        // The worker writes into result[0]. If the wait times out, the caller gets an empty list
        // and later additions land only in the worker's list.
        ArrayList[] result = new ArrayList[] {new ArrayList<>()};

        // Split once here so the worker and the direct path share the same fields.
        String[] names = path.split(StorageConstants.RECORD_SEPARATOR);

        // Network requests are moved off the main thread; on any other thread the same work runs
        // directly below.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (!connect()) {
                            return;
                        }

                        // Overwrites the status left by connect() before the list helper, which
                        // may add an error bit.
                        status = StorageConstants.BIT_31;

                        if ((flags & StorageConstants.FLAG_BIT29) != 0) {
                            listSharedLinks(names, result[0], filter);
                            return;
                        }
                        else if ((flags & StorageConstants.FLAG_BIT30) != 0) {
                            listSharedFolder(names, result[0], filter);
                            return;
                        }
                        listFiles(names, result[0], filter);

                    }
                });
                thread.start();
                thread.join(StorageConstants.TIMEOUT_LONG_5S);
                // A worker still alive after the timeout means the listing is incomplete, so a
                // fresh empty list is returned.
                if (thread.isAlive()) {
                    return new ArrayList<>();
                }
            } catch (InterruptedException e) {
                return new ArrayList<>();
            }

            return result[0];
        }

        // If connect() fails the empty list is returned, and status holds the reason that
        // connect() stored.
        if (!connect()) {
            return result[0];
        }

        status = StorageConstants.BIT_31;

        if ((flags & StorageConstants.FLAG_BIT29) != 0) {
            listSharedLinks(names, result[0], filter);
            return result[0];
        }
        else if ((flags & StorageConstants.FLAG_BIT30) != 0) {
            listSharedFolder(names, result[0], filter);
            return result[0];
        }

        listFiles(names, result[0], filter);

        return result[0];
    }

    /**
     * Lists a folder of the account's own files, following cursors until the server reports no
     * more entries, and adds a child DropboxFile for each accepted entry.
     */
    private void listFiles(String[] names, ArrayList result, EntryFilter filter) {
        try {
            ListFolderResult listResult;
            synchronized (client) {
                // The root is listed with the empty path; "." becomes null via normalizePath.
                String path = names.length < 4 ? "" : normalizePath(names[3]);

                listResult = client.files().listFolder(path);
            }

            List<Metadata> entries = listResult.getEntries();
            // The cursor loop runs only for a non-empty first page; an empty page leads to the
            // existence check below instead.
            if (entries != null && entries.size() != 0) {
                while (true) {
                    for (Metadata md : entries) {
                        // Dot entries are skipped so a listing never yields the folder itself or
                        // its parent.
                        if (".".equals(md.getName()) || "..".equals(md.getName())) {
                            continue;
                        }
                        boolean isFile = !(md instanceof FolderMetadata);
                        if (filter == null || filter.accept(md.getName(), true, isFile)) {
                            // Child paths add "/name" to names[3], or start at "/" for the root:
                            // under "/docs" the entry "a.txt" becomes "/docs/a.txt".
                            String entryName = names.length < 4 ? "/" + md.getName() : names[3] + "/" + md.getName();

                            if (!isFile) {
                                // Children get "-" as their second field, so every listed entry
                                // has the same four-field form whatever the parent's second field
                                // held.
                                result.add(new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + entryName, true, 0, 0));
                            } else {
                                FileMetadata fm = (FileMetadata) md;
                                result.add(new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + entryName, false, fm.getSize(), fm.getClientModified().getTime()/1000*1000));
                            }
                        }
                    }

                    // Pages are chained by the cursor of the previous result until getHasMore is
                    // false.
                    if (!listResult.getHasMore()) {
                        break;
                    }

                    listResult = client.files().listFolderContinue(listResult.getCursor());
                    entries = listResult.getEntries();
                }
            }
            else if (names.length>=4) {
                // an empty listing may mean that the folder is missing
                Metadata metadata =  client.files().getMetadata(names[3]);
                if (metadata == null) {
                    status = StorageConstants.BIT_2;
                }
            }
        }
        catch ( Exception ex) {
            // Only an InvalidAccessTokenException whose message contains "expired_access_token"
            // after its first character is marked ERROR_RECOVERABLE; anything else is
            // ERROR_GENERIC.
            String message = ex.getMessage();
            if (message != null && (message.indexOf("expired_access_token") > 0) && (ex instanceof InvalidAccessTokenException)) {
                status = StorageConstants.BIT_31 | StorageConstants.ERROR_RECOVERABLE;
            } else {
                status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
            }

        }

        // Runs after a success or a caught failure, so the next call gets a new client.
        releaseClient();
    }

    /**
     * Lists db2 paths: at the root the user's shared folders and received files, one level down
     * the contents of one of them reached through its namespace.
     */
    private void listSharedLinks(String[] names, ArrayList result, EntryFilter filter) {
        try {

            synchronized (client) {
                // The root list both fills the result and caches each id under the same tab key
                // that resolveId reads, so following calls resolve names without a new search.
                if (names.length < 4) {
                    {
                        for (SharedFolderMetadata linkMetadata : client.sharing().listFolders().getEntries()) {
                            if (filter != null && !filter.accept(linkMetadata.getName(), true, false)) {
                                continue;
                            }
                            result.add(new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + "/" + linkMetadata.getName(), true, 0, 0));
                            PathResolver.cacheId(names[0] + "\t" + names[2], "/" + linkMetadata.getName(), linkMetadata.getSharedFolderId());
                        }
                    }
                    {
                        for (SharedFileMetadata folderMetadata : client.sharing().listReceivedFiles().getEntries()) {
                            // Each received file needs another request to get its link metadata; a
                            // result of another kind than FileLinkMetadata fails the cast and ends
                            // the listing through the catch below.
                            FileLinkMetadata linkMetadata = (FileLinkMetadata) client.sharing().getSharedLinkMetadata(folderMetadata.getPreviewUrl());
                            if (linkMetadata == null) {
                                continue;
                            }
                            if (filter == null || filter.accept(linkMetadata.getName(), true, true)) {
                                result.add(new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + "/" + linkMetadata.getName(), false, linkMetadata.getSize(), linkMetadata.getClientModified().getTime()/1000*1000));
                                // The cache key uses the received file's own name while the child
                                // path uses the link metadata's name.
                                PathResolver.cacheId(names[0] + "\t" + names[2], "/" + folderMetadata.getName(), folderMetadata.getPreviewUrl());
                            }
                        }
                    }
                }
                else if (names.length == 4) {
                    // Paths with more than four fields skip both branches and return an empty
                    // result.
                    int slash  = names[3].indexOf('/',1);
                    String sharedPath = "";
                    String parentId = null;
                    if (slash<=0) {
                        parentId = PathResolver.resolveId(names[0] + "\t" + names[2], names[3], pathResolver);
                    }
                    else {
                        sharedPath = names[3].substring(slash);
                        parentId = PathResolver.resolveId(names[0] + "\t" + names[2], names[3].substring(0,slash), pathResolver);
                    }

                    if (parentId ==null) {
                        status = StorageConstants.ERROR_GENERIC;
                        return;
                    }

                    // Rooting the client at the shared folder's namespace lets sharedPath be
                    // listed relative to that folder; the empty string lists its top.
                    DbxUserFilesRequests filesClient = client.withPathRoot(PathRoot.namespaceId(parentId)).files();
                    ListFolderResult listResult = filesClient.listFolder(sharedPath);

                    while (true) {
                        for (Metadata md : listResult.getEntries()) {
                            boolean isFile = md instanceof FileMetadata;
                            if (filter == null || filter.accept(md.getName(), true, isFile)) {
                                if (!isFile) {
                                    result.add(new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + names[3] + "/" + md.getName(), true, 0, 0));
                                } else {
                                    FileMetadata fm = (FileMetadata) md;
                                    result.add(new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + names[3] + "/" + md.getName(), false, fm.getSize(), fm.getClientModified().getTime()/1000*1000));
                                }
                            }
                        }

                        if (!listResult.getHasMore()) {
                            break;
                        }

                        listResult = filesClient.listFolderContinue(listResult.getCursor());
                    }
                }
            }
        }
        catch ( SharedLinkErrorException ex) {
            // An access-denied link error adds BIT_2; any other link error adds ERROR_GENERIC.
            status = StorageConstants.BIT_31;

            if (ex.errorValue == SharedLinkError.SHARED_LINK_ACCESS_DENIED) {
                status |= StorageConstants.BIT_2;
            }
            else {
                status |= StorageConstants.ERROR_GENERIC;
            }
        }
        catch (Exception ex){
            status = StorageConstants.BIT_31;

            String message = ex.getMessage();
            if (message != null && (message.indexOf("expired_access_token") > 0) && (ex instanceof InvalidAccessTokenException)) {
                status |= StorageConstants.ERROR_RECOVERABLE;
            } else {
                status |= StorageConstants.ERROR_GENERIC;
            }

        }

        // The early return for a missing parent id leaves the try before this line, so the client
        // is kept in that case.
        releaseClient();
    }

    /**
     * Lists a db3 path: the link root yields exactly one child, the shared item itself, while
     * deeper paths list inside the link.
     */
    private void listSharedFolder(String[] names, ArrayList result, EntryFilter filter) {
        try {

            synchronized (client) {
                String sharedFolderId = ShareUtils.decodeShareUrl(names[0].substring("db3://".length()));

                if (names.length < 4) {
                    {
                        // The root of a db3 path yields a single child. If the result is a FileLinkMetadata
                        // the child is a file with its size and time, otherwise a folder of size
                        // 0.
                        SharedLinkMetadata linkData = client.sharing().getSharedLinkMetadata(sharedFolderId);
                        if (linkData instanceof FileLinkMetadata) {
                            FileLinkMetadata linkMetadata = (FileLinkMetadata) linkData;
                            result.add(new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + "/" + linkData.getName(), false, linkMetadata.getSize(), ((FileLinkMetadata) linkData).getClientModified().getTime()/1000*1000));
                        }
                        else {
                            result.add(new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + "/" + linkData.getName(), true, 0, 0));

                        }
                    }
                }
                else if (names.length == 4) {
                    // For "/Link" there is no second slash and the link's top folder is listed;
                    // for "/Link/sub" slash is 5 and "/sub" is listed.
                    int slash  = names[3].indexOf('/',1);
                    String sharedPath = "";
                    if (slash>0) {
                        sharedPath = names[3].substring(slash);
                    }

                    // withSharedLink makes sharedPath relative to the shared link, not to the
                    // user's own files.
                    ListFolderResult x = client.files().listFolderBuilder(sharedPath).withSharedLink(new SharedLink(sharedFolderId)).start();

                    while (true) {
                        for (Metadata md : x.getEntries()) {
                            boolean isFile = md instanceof FileMetadata;
                            if (filter == null || filter.accept(md.getName(), true, isFile)) {
                                if (!isFile) {
                                    result.add(new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + names[3] + "/" + md.getName(), true, 0, 0));
                                } else {
                                    FileMetadata fm = (FileMetadata) md;
                                    result.add(new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + names[3] + "/" + md.getName(), false, fm.getSize(), fm.getClientModified().getTime()/1000*1000));
                                }
                            }
                        }

                        if (!x.getHasMore()) {
                            break;
                        }

                        // Pages are continued with the same client until getHasMore is false.
                        x = client.files().listFolderContinue(x.getCursor());
                    }
                }
            }
        }
        catch ( SharedLinkErrorException ex) {
            status = StorageConstants.BIT_31;

            if (ex.errorValue == SharedLinkError.SHARED_LINK_ACCESS_DENIED) {
                status |= StorageConstants.BIT_2;
            }
            else {
                status |= StorageConstants.ERROR_GENERIC;
            }
        }
        catch (Exception ex){
            status = StorageConstants.BIT_31;

            String message = ex.getMessage();
            if (message != null && (message.indexOf("expired_access_token") > 0) && (ex instanceof InvalidAccessTokenException)) {
                status |= StorageConstants.ERROR_RECOVERABLE;
            } else {
                status |= StorageConstants.ERROR_GENERIC;
            }

        }

        releaseClient();
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * Opens a download stream for the entry, or null on failure with the reason in status; a
     * positive count with offset at least 0 asks for bytes offset through offset+count-1, for
     * example offset 100 and count 50 gives bytes 100 to 149.
     */
    @Override
    public InputStream openStream(long offset, long count) {
        if (!connect()) {
            return null;
        }

        // connect() returns true only with a client in place, so this is a second guard before the
        // requests below.
        if (client ==null) {
            return null;
        }

        status = StorageConstants.BIT_31;

        String[] names = path.split(StorageConstants.RECORD_SEPARATOR);

        try {
            if ((flags & StorageConstants.FLAG_BIT29) != 0) {
                {
                    // A db2 path with a sub-path, such as "/Team/a.bin", downloads "/a.bin" from
                    // the shared folder's namespace; a bare top-level name falls through to the
                    // received-file block.
                    int slash = names[3].indexOf('/',1);
                    if (slash > 0) {
                        String rootId = PathResolver.resolveId(names[0] + "\t" + names[2], names[3].substring(0, slash), pathResolver);
                        if (rootId==null) {
                            status = StorageConstants.ERROR_GENERIC;
                            return null;
                        }

                        if (offset>=0 && count>0) {
                            return client.withPathRoot(PathRoot.namespaceId(rootId)).files().downloadBuilder(names[3].substring(slash)).range(offset,count).start().getInputStream();
                        }
                        else {
                            return client.withPathRoot(PathRoot.namespaceId(rootId)).files().download(names[3].substring(slash)).getInputStream();
                        }
                    }
                }
                {
                    // A top-level db2 name is fetched as a shared link file, using the id that
                    // resolveId gives for it.
                    String sharedFileId = PathResolver.resolveId(names[0] + "\t" + names[2], names[3], pathResolver);
                    if (sharedFileId ==null) {
                        status = StorageConstants.ERROR_GENERIC;
                        return null;
                    }

                    GetSharedLinkFileBuilder builder = client.sharing().getSharedLinkFileBuilder(sharedFileId);

                    if (offset>=0 && count>0) {
                        return builder.range(offset, count).start().getInputStream();
                    }
                    else {
                        return builder.start().getInputStream();
                    }
                }

            }
            else if ((flags & StorageConstants.FLAG_BIT30) != 0) {
                // A db3 path downloads through its shared link, adding the part after the first
                // segment as a path inside the link when there is one.
                String sharedFolderId = ShareUtils.decodeShareUrl(StorageUtils.extractPrefix(names[0]));

                int slash  = names[3].indexOf('/',1);
                GetSharedLinkFileBuilder sharedFile = null;

                if (slash>0) {
                    sharedFile = client.sharing().getSharedLinkFileBuilder(sharedFolderId).withPath(names[3].substring(slash));
                }
                else {
                    sharedFile = client.sharing().getSharedLinkFileBuilder(sharedFolderId);
                }

                if (offset>=0 && count>0) {
                    return sharedFile.range(offset, count).start().getInputStream();
                }
                else {
                    return sharedFile.start().getInputStream();
                }
            }

            // Plain account files are downloaded by path, with "." mapped to null via
            // normalizePath.
            if (offset>=0 && count>0) {
                return client.files().downloadBuilder(normalizePath(names[3])).range(offset,count).start().getInputStream();
            }
            else {
                return client.files().download(normalizePath(names[3])).getInputStream();
            }

        } catch (Exception e1) {
        }

        // Reached only after an exception, since every successful branch returns a stream.
        status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;

        return null;
    }

    /**
     * For plain paths returns names[2] with no request; for db2 returns the owners of the shared
     * folder or file as lines "Name(email)"; for db3 returns null.
     */
    @Override
    public String getSourceUri() {
        String[] names = path.split(StorageConstants.RECORD_SEPARATOR);

        // flags equals TYPE_DROPBOX only when neither FLAG_BIT29 nor FLAG_BIT30 is set, which is
        // the plain mode.
        if (flags == StorageConstants.TYPE_DROPBOX) {
            return names[2];
        }

        if (!connect()) {
            return null;
        }

        if ((flags & StorageConstants.FLAG_BIT29) != 0) {
            int slash = names[3].indexOf('/',1);

            String sharedEntryId = null;
            if (slash>0) {
                sharedEntryId = PathResolver.resolveId(names[0] + "\t" + names[2], names[3].substring(0, slash), pathResolver);
            }
            else {
                sharedEntryId = PathResolver.resolveId(names[0] + "\t" + names[2], names[3], pathResolver);
            }

            if (sharedEntryId ==null) {
                status = StorageConstants.ERROR_GENERIC;
                return null;
            }

            try {
                // Folders and entries inside a shared folder are looked up through the folder
                // members, with the id that resolveId gives for the top-level name.
                if (isFolder || slash>0) {
                    List<UserMembershipInfo> members = client.sharing().listFolderMembers(sharedEntryId).getUsers();

                    // Each owner adds a newline first, and substring(1) drops the leading one: two
                    // owners A and B give "A(a)\nB(b)". If no owner is found the method returns
                    // null.
                    StringBuilder builder = new StringBuilder();
                    for (UserMembershipInfo userMembershipInfo : members) {
                        if (userMembershipInfo.getAccessType() == AccessLevel.OWNER) {
                            builder.append('\n');

                            builder.append(userMembershipInfo.getUser().getDisplayName());
                            builder.append('(');
                            builder.append(userMembershipInfo.getUser().getEmail());
                            builder.append(')');
                        }
                    }
                    if (builder.length() > 0) {
                        return builder.substring(1);
                    }
                }
                else {
                    // A received file's id is its preview URL, so the link metadata is fetched
                    // first to get the file id that listFileMembers needs.
                    SharedLinkMetadata linkData =  client.sharing().getSharedLinkMetadata(sharedEntryId);
                    if (linkData!=null) {
                        List<UserFileMembershipInfo> members = client.sharing().listFileMembers(linkData.getId()).getUsers();

                        StringBuilder builder = new StringBuilder();
                        for (UserFileMembershipInfo userMembershipInfo : members) {
                            if (userMembershipInfo.getAccessType() == AccessLevel.OWNER) {
                                builder.append('\n');

                                builder.append(userMembershipInfo.getUser().getDisplayName());
                                builder.append('(');
                                builder.append(userMembershipInfo.getUser().getEmail());
                                builder.append(')');
                            }
                        }
                        if (builder.length() > 0) {
                            return builder.substring(1);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            return null;
        }
        return null;
    }

    @Override
    public boolean isFolder() {
        return isFolder;
    }

    @Override
    public void close() {
        releaseClient();
    }

    @Override
    public void setModifiedTime(long time) {
        modifiedTime = time;
    }

    /**
     * Returns the last path segment, for example "b.txt" for "/a/b.txt", and the empty string for
     * a root path without a fourth field.
     */
    @Override
    public String name() {
        String[] names = path.split(StorageConstants.RECORD_SEPARATOR);

        if (names.length<4) {
            return "";
        }

        int pos = names[3].lastIndexOf('/');
        return names[3].substring(pos+1);
    }

    /**
     * A known value is returned without a request; otherwise ensureLoaded is tried once and 0 is
     * returned when the time is still unknown.
     */
    @Override
    public long getModifiedTime() {

        if (modifiedTime!=null) {
            return modifiedTime;
        }

        ensureLoaded();

        if (modifiedTime!=null) {
            return modifiedTime;
        }

        return 0;
    }

    /**
     * Same order as getModifiedTime: the cached value, then one ensureLoaded attempt, then 0.
     */
    @Override
    public long size() {

        if (size!=null) {
            return size;
        }

        ensureLoaded();

        if (size!=null) {
            return size;
        }

        return 0;
    }

    @Override
    public int type() {
        return flags;
    }

    @Override
    public int getKind() {
        return status;
    }

    /**
     * A root path returns this object; otherwise the last "/segment" is cut from names[3], giving
     * a folder entry whose metadata is not loaded yet.
     */
    @Override
    public CloudFile getParentEntry() {
        String[] names = path.split(StorageConstants.RECORD_SEPARATOR);
        if (names.length<4) {
            return this;
        }
        int pos = names[3].lastIndexOf('/');
        // A slash only at index 0, as in "/a", means the parent is the root, built from the first
        // three fields with names[1] kept.
        if (pos==0) {
            return new DropboxFile(names[0] + RECORD_SEPARATOR + names[1] + RECORD_SEPARATOR + names[2],true);
        }
        else {
            // For "/a/b.txt", pos is 2 and the parent path is "/a", with "-" as the second field
            // as in listings.
            return new DropboxFile(names[0] + RECORD_SEPARATOR + "-" + RECORD_SEPARATOR + names[2] + RECORD_SEPARATOR + names[3].substring(0,pos),true);
        }
    }

    @Override
    public String getAbsolutePath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof DropboxFile)) {
            return false;
        }
        DropboxFile file = (DropboxFile)o;
        return (file.path.equals(path));
    }

    @Override
    public boolean saveStream(InputStream is) {
        return true;
    }

    @Override
    public void setLength(long length) {
        size = length;
    }

    @Override
    public boolean delete() {
        // Deletes an existing entry of the account's own files. On the main thread the wait is
        // capped at TIMEOUT_LONG_5S, and ok stays false after a timeout.
        boolean[] ok = new boolean[] {false};

        // exists() runs before remove() so that the delete request is sent only when the entry is
        // present and is of the expected kind.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ok[0] = exists() && remove();
                    }
                });
                thread.start();
                thread.join(StorageConstants.TIMEOUT_LONG_5S);
            } catch (Exception ex) {
            }
        }
        else {
            ok[0] = exists() && remove();
        }

        return ok[0];
    }

    /**
     * Only plain account entries can be removed; db2 and db3 paths, or a failed connect(), return
     * false without a request.
     */
    private boolean remove() {
        if ((flags & (StorageConstants.FLAG_BIT29 | StorageConstants.FLAG_BIT30)) != 0 || !connect()) {
            return false;
        }
        try {
            // names[3] must be present here; delete() guarantees this because exists() returns
            // false for paths with fewer than four fields.
            client.files().deleteV2(normalizePath(path.split(StorageConstants.RECORD_SEPARATOR)[3]));
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            releaseClient();
        }
    }

    /**
     * Maps the entry to a local file through StorageUtils.getLocalFile using the path fields.
     */
    @Override
    public File resolveFile(Context context) {
        String[] names = path.split(StorageConstants.RECORD_SEPARATOR);
        // Setting the second field to "-" matches the form used for listed children, so the same
        // entry maps to the same local file whatever its second field held.
        names[1] = "-";
        return StorageUtils.getLocalFile(context, names);
    }

    /**
     * Ensures client is set: an existing client is reused, otherwise DropboxHelper looks up the
     * record for this path and builds one; status reports the outcome.
     */
    boolean connect() {
        if (client==null) {
            // No record for the path fields means no client can be built, and status is BIT_31
            // with false.
            String[] names = DropboxHelper.findRecord(path.split(StorageConstants.RECORD_SEPARATOR));
            if (names==null) {
                status = StorageConstants.BIT_31;
                return false;
            }

            // getClient is tried twice; BIT_32 is stored only if the second attempt also returns
            // null.
            if (DropboxHelper.hasAccount(names[1])) {
                boolean ok = (client = DropboxHelper.getClient(names))!=null;
                if (!ok) {
                    client = DropboxHelper.getClient(names);
                    ok = client!=null;
                    status = ok ? StorageConstants.BIT_31 :StorageConstants.BIT_32;
                }
                else {
                    status = StorageConstants.BIT_31;
                }
                return ok;
            }

            // No account for the record's second field gives ERROR_RECOVERABLE.
            status = StorageConstants.ERROR_RECOVERABLE;
            return false;
        }

        // With a client already present the status is reset to BIT_31 without any lookup.
        status = StorageConstants.BIT_31;

        return true;
    }
}
