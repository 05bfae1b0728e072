/*
 * Shown when a remote backup row is chosen without a backup account. Confirming starts Google
 * sign-in, using request code 31 for row 2 and 32 for the other remote row.
 */
package my.garlelio;

import android.app.Activity;

import app.archive.GoogleDriveHelper;

class NoBackupAccountDialog extends MessageDialog {
	final BackupChoiceDialog choiceDialog;

	NoBackupAccountDialog(BackupChoiceDialog choiceDialog, Activity act, CharSequence title, CharSequence desc, CharSequence yes) {
		super(act, title, desc, yes);
		this.choiceDialog = choiceDialog;
	}

	@Override
	public void onConfirmed() {
		BackupChoiceDialog d = choiceDialog;
		// request code depends on the chosen backup item
		GoogleDriveHelper.requestSignIn(d.activity, d.selectedIndex == 2 ? 31 : 32);
	}
}
