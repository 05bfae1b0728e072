package my.garlelio;

import android.content.DialogInterface;

import java.util.Collections;

class ReturnFirstRunnable implements Runnable {
    final ReturnFirstShowListener instance;
    final DialogInterface dialog;

    ReturnFirstRunnable(ReturnFirstShowListener instance, DialogInterface dialog) {
        this.instance = instance;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // A null first list with a single file passed as the second argument to moveFiles.
        // excludeChanged is then set so the change is picked up.
        instance.instance.callback.moveFiles(null, Collections.singletonList(instance.instance.file));
        MainActivity.excludeChanged = true;
        AppUtils.dismissQuietly(dialog);
    }
}
