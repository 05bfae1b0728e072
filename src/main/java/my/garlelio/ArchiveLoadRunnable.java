package my.garlelio;

import android.content.DialogInterface;

import java.io.File;

/**
 * Scheduled by ArchiveShowListener through AppUtils.runInBackground. Resolves the file for the
 * path's entry and caches it under that path.
 */
class ArchiveLoadRunnable implements Runnable {
    final ArchiveShowListener archiveShowListener;
    final DialogInterface dialog;

    ArchiveLoadRunnable(ArchiveShowListener archiveShowListener, DialogInterface dialog) {
        this.archiveShowListener = archiveShowListener;
        this.dialog = dialog;
    }
    public void run() {
        File locFile = archiveShowListener.itemClickListener.structureActivity.resolveFile(
                archiveShowListener.itemClickListener.structureActivity.entryPaths.get(archiveShowListener.path));
        if (locFile != null) {
            archiveShowListener.itemClickListener.structureActivity.setCachedFile(archiveShowListener.path, locFile);
            archiveShowListener.itemClickListener.structureActivity.runOnUiThread(new ArchiveRefreshRunnable(this));
        } else {
            // No refresh runnable is posted on this branch, so the dialog must be closed here.
            AppUtils.dismissQuietly(dialog);
        }
    }
}
