/*
 * Fetches the remote backup into a local file and restores preferences from it, on a background
 * thread. RestoreShowListener passes this task to AppUtils.runAsyncTask together with a
 * RestoreTask. The two share state only through the listener: this task writes resultName and
 * fills counters, and RestoreTask reads them.
 */
package my.garlelio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

class DownloadTask implements Runnable {
    final RestoreShowListener listener;
    final File file;

    DownloadTask(RestoreShowListener listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            InputStream is = PrefsBackup.openRemoteStream(listener.action.mainActivity, PrefsBackup.backupFileName);
            // The nested finally blocks close the output before the input. The restore below runs
            // only after both are closed, so it reads a file that is fully written.
            try {
                OutputStream os = new FileOutputStream(file);
                try {
                    // Copies through a 128 KiB buffer until the remote stream ends.
                    IOUtils.copy(is, os, 128 * 1024);
                    os.flush();
                } finally {
                    IOUtils.closeQuietly(os);
                }
            } finally {
                IOUtils.closeQuietly(is);
            }
            listener.resultName = PrefsBackup.restoreBackup(listener.action.mainActivity, file,
                    true, listener.counters, listener.action.selectedIndex);
        } catch (Exception e) {
        }
    }
}
