/*
 * Background job for the confirm path. It deletes the dialog's whole file list with no sub-entry
 * map, then, in a finally block, posts DismissRunnable to close the waiting dialog on the UI
 * thread.
 */
package my.garlelio;

import android.content.DialogInterface;

class DeleteRunnable implements Runnable {
    final DeleteShowListener instance;
    final DialogInterface dialog;

    DeleteRunnable(DeleteShowListener instance, DialogInterface dialog) {
        this.instance = instance;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            instance.instance.deleteFiles(instance.instance.files, null);
        } finally {
            instance.instance.activity.runOnUiThread(new DismissRunnable(this));
        }
    }
}
