/*
 * Confirmation dialog for a rejected Drive token: confirming stores the failing storage record in
 * GoogleDriveHelper.currentEmail, so onSignedIn can check the chosen account against it, then
 * starts sign-in with request code 23.
 */
package app.archive;

import android.app.Activity;

import my.garlelio.MessageDialog;

class InvalidTokenDialog extends MessageDialog {
    final InvalidTokenRunnable outer;

    InvalidTokenDialog(InvalidTokenRunnable invalidTokenRunnable, Activity activity, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3) {
        super(activity, charSequence, charSequence2, charSequence3);
        this.outer = invalidTokenRunnable;
    }

    @Override
    public void onConfirmed() {
        GoogleDriveHelper.currentEmail = outer.path;
        GoogleDriveHelper.requestSignIn(outer.activity, 23);
    }
}
