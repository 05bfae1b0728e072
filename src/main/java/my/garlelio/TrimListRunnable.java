/*
 * Shows the trim confirmation on the UI thread after trimMissing has scanned in the background. It
 * carries the prepared message, the missing files and the callback that TrimListDialog reads back
 * through its fields.
 */
package my.garlelio;

import java.util.List;

import my.maru2.R;

class TrimListRunnable implements Runnable {
    final MainActivity activity;
    final String message;
    final List notFoundFiles;
    final FileTransferCallback callback;

    TrimListRunnable(MainActivity activity, String message, List notFoundFiles, FileTransferCallback callback) {
        this.activity = activity;
        this.message = message;
        this.notFoundFiles = notFoundFiles;
        this.callback = callback;
    }


    @Override
    public void run() {
        new TrimListDialog(this, activity, activity.getString(R.string.trimlist), AppUtils.styleParagraphs(message)).resizeDialog();
    }
}
