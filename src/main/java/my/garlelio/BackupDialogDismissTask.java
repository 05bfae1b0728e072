package my.garlelio;

import android.content.DialogInterface;
import android.widget.Toast;

import my.maru2.R;

class BackupDialogDismissTask implements Runnable {
	final BackupConfirmDialogListener confirm;
	final DialogInterface dialog;

	BackupDialogDismissTask(BackupConfirmDialogListener confirm, DialogInterface dialog) {
		this.confirm = confirm;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		// The waiting dialog is closed first, whatever the outcome.
		AppUtils.dismissQuietly(dialog);
		SignInSuccessListener listener = confirm.listener;
		// Null email means no backup account, so only a toast is shown. With backup set the backup
		// prompt is shown; otherwise (sign-in from the remote restore prompt) that prompt comes back.
		if (MainActivity.backupAccount != null) {
			if (listener.backup)
				listener.activity.showBackupDialog(listener.activity.getString(R.string.will_backup), true);
			else listener.activity.showRemoteRestoreDialog();
		} else Toast.makeText(listener.activity, R.string.nobackupacc, Toast.LENGTH_SHORT).show();
	}
}
