package my.onedrive;

import app.archive.DropboxHelper;

/**
 * Drops what the remote storages keep in memory: the cached path ids and the Dropbox client.
 */
public class CacheCleaner {
    public static void clearMemoryCache() {
        PathResolver.clear();
        DropboxHelper.clearClient();
    }
}
