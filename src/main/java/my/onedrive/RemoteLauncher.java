package my.onedrive;

import android.app.Activity;

import java.io.File;

import app.archive.CloudFile;
import app.archive.StorageConstants;
import my.garlelio.StorageUtils;

/**
 * Brings an entry of a remote storage to its local mirror before onDone opens it; a local entry
 * needs no copy. The type names the kind of storage the entry was reached from.
 */
public class RemoteLauncher {
    public static void open(Activity activity, CloudFile entry, Runnable onDone, int type) {
        if (entry == null)
            return;
        if (entry instanceof File || entry.type() <= StorageConstants.MAX_LOCAL) {
            if (onDone != null)
                onDone.run();
            return;
        }
        StorageUtils.downloadAndOpen(activity, entry, entry.resolveFile(activity), new int[1], false, onDone);
    }
}
