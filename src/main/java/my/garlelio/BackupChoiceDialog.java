/*
 * List dialog for the backup menu that routes the chosen row by its index: 0 starts a local
 * backup, 1 a local restore, 2 a remote backup preview, and 3 or above a remote restore. Rows from
 * 2 upward need MainActivity.backupAccount first; without one, NoBackupAccountDialog offers
 * sign-in instead.
 */
package my.garlelio;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import my.maru2.R;

class BackupChoiceDialog extends ListDialog {
	final MainActivity activity;
	final String[] labels;

	BackupChoiceDialog(MainActivity activity, Activity act, String desc, String[] paras, int buttonBg, String[] labels) {
		super(act, desc, paras, buttonBg);
		this.activity = activity;
		this.labels = labels;
	}

	/**
	 * For a local backup (preview false), an existing backup file on external storage switches the
	 * prompt to the backup-exists text; a preview keeps the default text.
	 */
	private void showBackupPrompt(boolean preview) {
		int id = R.string.will_backup;
		if (!preview) {
			File backupFile = new File(Environment.getExternalStorageDirectory(), PrefsBackup.backupFileName);
			if (backupFile.exists())
				id = R.string.backup_exists;
		}
		activity.showBackupDialog(activity.getString(id), preview);
	}

	@Override
	public void onChosen() {
		if (selectedIndex > 1) {
			if (MainActivity.backupAccount == null)
				new NoBackupAccountDialog(this, activity, labels[selectedIndex], AppUtils.highlightText(activity.getString(R.string.nobackupacc_desc)), activity.getString(R.string.ook)).resizeDialog();
			else if (selectedIndex == 2)
				showBackupPrompt(true);
			else activity.showRemoteRestoreDialog();
		} else if (selectedIndex == 1) {
			activity.showRestoreDialog();
		} else showBackupPrompt(false);
	}
}
