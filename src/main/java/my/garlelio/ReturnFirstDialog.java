/*
 * Confirmation for returning a file to its first page. On confirm it shows a waiting dialog, and
 * that dialog's show listener runs the move on a background thread using this dialog's callback
 * and file.
 */
package my.garlelio;

import android.app.Activity;

import java.io.File;

class ReturnFirstDialog extends MessageDialog {
    final MainActivity activity;
    final FileTransferCallback callback;
    final File file;

    ReturnFirstDialog(Activity parent, CharSequence title, CharSequence comment, MainActivity context, FileTransferCallback callback, File f) {
        super(parent, title, comment);
        this.activity = context;
        this.callback = callback;
        this.file = f;
    }

    @Override
    public void onConfirmed() {
        AppUtils.showWaitingDialog(activity, new ReturnFirstShowListener(this));
    }

}
