/*
 * Checks a file against its cache and picks the next step. A non-negative result goes to
 * OpenFileUiTask on the UI thread, which reads this task's done callback, mode and remote flag.
 */
package my.garlelio;

import java.io.File;

import app.archive.CloudFile;
import app.archive.StorageConstants;

class OpenFileTask implements Runnable {

    OpenFileTask(MainActivity activity, File file, CloudFile entry, int mode, boolean remote, Runnable done) {
        this.activity = activity;
        this.file = file;
        this.entry = entry;
        this.mode = mode;
        this.remote = remote;
        this.done = done;
    }

    final MainActivity activity;

    final File file;

    final CloudFile entry;

    final int mode;

    final boolean remote;

    final Runnable done;

    @Override
    public void run() {
        int result = FilesystemFragmentV21.compareWithCache(activity, file, entry);
        if (result >= 0) {
            activity.runOnUiThread(new OpenFileUiTask(this, result));
        }
        else {
            // A negative result shows the offline dialog only for a readable file whose kind lacks
            // BIT_31; otherwise nothing happens.
            if (result < 0
                    && (entry.getKind() & StorageConstants.BIT_31) == 0 && file.canRead()) {
                BookmarkChecker.showOfflineDialog(activity, done, false);
            }
        }
    }
}
