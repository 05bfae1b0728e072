/*
 * Runs the secondary-choice deletion off the UI thread, then posts a dismiss of the waiting dialog
 * back to the UI thread.
 */
package my.garlelio;

import android.content.DialogInterface;

class DeleteBookmarksRunnable implements Runnable {
    final DeleteBookmarksShowListener instance;
    final DialogInterface dialog;

    DeleteBookmarksRunnable(DeleteBookmarksShowListener instance, DialogInterface dialog) {
        this.instance = instance;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            instance.instance.deleteFiles(instance.files, instance.map);
        } finally {
            // This sits in finally so the waiting dialog is still dismissed if deleteFiles throws.
            instance.instance.activity.runOnUiThread(new DeleteBookmarksDismissRunnable(this));
        }
    }
}
