/*
 * Background job behind the trim action for one list item. It runs trimMissing on a one-item list,
 * which posts its results to the UI thread, then dismisses the waiting dialog.
 */
package my.garlelio;

import android.content.DialogInterface;

import java.util.Collections;

class TrimCheckRunnable implements Runnable {
    final TrimCheckShowListener instance;
    final DialogInterface dialog;

    TrimCheckRunnable(TrimCheckShowListener instance, DialogInterface dialog) {
        this.instance = instance;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        FileActions2.trimMissing(instance.callback, Collections.singletonList(instance.item), instance.activity);
        AppUtils.dismissQuietly(dialog);
    }
}
