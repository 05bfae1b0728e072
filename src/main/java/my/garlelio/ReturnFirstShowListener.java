/*
 * Starts ReturnFirstRunnable once the waiting dialog appears and passes it the dialog so it can
 * dismiss it. The activity is also passed to runInBackground, where the delete listeners pass
 * null.
 */
package my.garlelio;

import android.content.DialogInterface;

class ReturnFirstShowListener implements DialogInterface.OnShowListener {
    final ReturnFirstDialog instance;

    ReturnFirstShowListener(ReturnFirstDialog instance) {
        this.instance = instance;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AppUtils.runInBackground(new ReturnFirstRunnable(this, dialog), instance.activity);
    }
}
