/*
 * Once the waiting dialog is shown, starts DeleteRunnable on a background thread and passes it the
 * dialog so it can be dismissed later.
 */
package my.garlelio;

import android.content.DialogInterface;

class DeleteShowListener implements DialogInterface.OnShowListener {
    final DeleteDialog instance;

    DeleteShowListener(DeleteDialog instance) {
        this.instance = instance;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AppUtils.runInBackground(new DeleteRunnable(this, dialog), null);
    }
}
