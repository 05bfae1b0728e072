/*
 * Closes the waiting dialog and passes the downloaded file, the restore result and the chosen list
 * position to MainActivity.confirmRestore.
 */
package my.garlelio;

import android.content.DialogInterface;

import java.io.File;

import my.maru2.R;

class RestoreTask implements Runnable {
    final RestoreShowListener listener;
    final DialogInterface dialog;
    final File file;

    RestoreTask(RestoreShowListener listener, DialogInterface dialog, File file) {
        this.listener = listener;
        this.dialog = dialog;
        this.file = file;
    }

    @Override
    public void run() {
        AppUtils.dismissQuietly(dialog);
        // resultName is null when DownloadTask threw before restoreBackup returned, because it is
        // assigned nowhere else.
        listener.action.mainActivity.confirmRestore(
                listener.action.mainActivity.getString(R.string.remoterestore),
                file, listener.resultName, listener.counters, listener.action.selectedIndex);
    }
}
