/*
 * Once the waiting dialog shows, fetches the Drive token for the signed-in account in the
 * background. BackupDialogDismissTask then closes the dialog and continues the backup or remote
 * restore.
 */
package my.garlelio;

import android.content.DialogInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

class BackupConfirmDialogListener implements DialogInterface.OnShowListener {
	final SignInSuccessListener listener;
	final GoogleSignInAccount account;

	BackupConfirmDialogListener(SignInSuccessListener listener, GoogleSignInAccount account) {
		this.listener = listener;
		this.account = account;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		AppUtils.runAsyncTask(new BackupAfterSignIn(this), new BackupDialogDismissTask(this, dialog), listener.activity);
	}
}
