/*
 * Posted to the UI thread by GoogleDriveHelper.getDrive when a token needs user action; shows an
 * InvalidTokenDialog that keeps this activity and storage record for the re-sign-in.
 */
package app.archive;

import android.app.Activity;

import my.maru2.R;

class InvalidTokenRunnable implements Runnable {
    final Activity activity;
    final String path;

    InvalidTokenRunnable(Activity activity, String str) {
        this.activity = activity;
        this.path = str;
    }

    public void run() {
        InvalidTokenDialog messageDialog = new InvalidTokenDialog(this, activity, activity.getString(R.string.warning), activity.getString(R.string.tokeninvalid), activity.getString(R.string.reauth));
        messageDialog.show();
    }
}
