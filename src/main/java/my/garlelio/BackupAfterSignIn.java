package my.garlelio;

class BackupAfterSignIn implements Runnable {
	final BackupConfirmDialogListener confirm;

	BackupAfterSignIn(BackupConfirmDialogListener confirm) {
		this.confirm = confirm;
	}

	@Override
	public void run() {
		// Runs in the background. The dismiss task checks MainActivity.backupAccount afterwards.
		MainActivity.fetchDriveToken(confirm.listener.activity, confirm.account.getEmail());
	}
}
