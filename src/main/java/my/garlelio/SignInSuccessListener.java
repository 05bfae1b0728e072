/*
 * Called when Google sign-in succeeds: shows a waiting dialog whose show listener fetches the
 * Drive token. backup decides whether the flow ends in the backup prompt or the remote restore
 * prompt.
 */
package my.garlelio;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;

class SignInSuccessListener implements OnSuccessListener<GoogleSignInAccount> {
	final MainActivity activity;
	final boolean backup;

	SignInSuccessListener(MainActivity activity, boolean backup) {
		this.activity = activity;
		this.backup = backup;
	}

	@Override
	public void onSuccess(final GoogleSignInAccount account) {
		AppUtils.showWaitingDialog(activity, new BackupConfirmDialogListener(this, account));
	}
}
