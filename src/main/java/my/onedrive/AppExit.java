package my.onedrive;

/**
 * Runs when the app is closed from its own exit paths: the remote clients are let go.
 */
public class AppExit {
    public static void onExit() {
        CacheCleaner.clearMemoryCache();
        AccountHelper.msalClient = null;
    }
}
