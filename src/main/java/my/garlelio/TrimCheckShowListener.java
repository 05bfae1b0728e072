/*
 * Holds the callback, item and activity that TrimCheckRunnable reads back through its fields. When
 * the waiting dialog is shown, it launches that job off the UI thread and also passes the activity
 * to runInBackground.
 */
package my.garlelio;

import android.content.DialogInterface;

class TrimCheckShowListener implements DialogInterface.OnShowListener {
    final FileTransferCallback callback;
    final FileItem item;
    final MainActivity activity;

    TrimCheckShowListener(FileTransferCallback callback, FileItem item, MainActivity activity) {
        this.callback = callback;
        this.item = item;
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface d) {
        AppUtils.runInBackground(new TrimCheckRunnable(this, d), activity);
    }
}
