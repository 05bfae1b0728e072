/*
 * Caches remote item ids in a static two-level map keyed by instance and then by path, and asks an
 * IdResolver only on a cache miss.
 */
package my.onedrive;

import java.io.IOException;
import java.util.HashMap;

public class PathResolver {
    /**
     * The outer key is the instance string and the inner map goes from path to remote id.
     */
    private static HashMap<String, HashMap<String, String>> cache = new HashMap<String, HashMap<String, String>>();

    public static void clear() {
        cache.clear();
    }

    /**
     * A hit returns the cached id without calling fetcher. On a miss, fetcher gets the instance's
     * own map, which it can fill, because resolve stores nothing itself. An IOException gives
     * null, and the instance map is created on first use even if the lookup fails.
     */
    public static String resolve(String instance, String path, IdResolver fetcher) {
        HashMap<String, String> update = cache.get(instance);
        String remoteId = null;
        if (update == null) {
            update = new HashMap<String, String>();
            cache.put(instance, update);
        } else {
            remoteId = update.get(path);
        }

        if (remoteId != null) return remoteId;
        try {
            return fetcher.resolveId(update, path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Adds or replaces one id and creates the instance map when needed; cacheId and record
     * delegate here.
     */
    public static void store(String instance, String path, String remoteId) {
        HashMap<String, String> snapshot = cache.get(instance);
        if (snapshot == null) {
            snapshot = new HashMap<String, String>();
            cache.put(instance, snapshot);
        }
        snapshot.put(path, remoteId);
    }

    public static String resolveId(String instance, String path, IdResolver fetcher) {
        return resolve(instance, path, fetcher);
    }

    public static void cacheId(String instance, String path, String remoteId) {
        store(instance, path, remoteId);
    }

    public static void record(String instance, String path, String remoteId) {
        store(instance, path, remoteId);
    }

    /**
     * Receives the live per-instance cache map and returns the id for path, or throws IOException.
     */
    public interface IdResolver {
        String resolveId(HashMap<String, String> update, String path) throws IOException;
    }
}
