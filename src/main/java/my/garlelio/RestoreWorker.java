/*
 * Background restore: applies the backup file, deletes it unless keepBackup is set, and on success
 * marks the activity restored, sets a guide bit, refreshes storages, and reloads bookmarks when
 * mode is positive. The error text, or null, goes to results[0].
 */
package my.garlelio;

import my.maru2.R;

class RestoreWorker implements Runnable {
	final RestoreDialog restoreDialog;
	final String[] results;

	RestoreWorker(RestoreDialog restoreDialog, String[] results) {
		this.restoreDialog = restoreDialog;
		this.results = results;
	}

	@Override
	public void run() {
		results[0] = PrefsBackup.restoreBackup(restoreDialog.activity, restoreDialog.backupFile, false, null, restoreDialog.mode);
		// The file is deleted whether or not the restore succeeded.
		if (!restoreDialog.keepBackup)
			restoreDialog.backupFile.delete();
		if (results[0] == null) {
			restoreDialog.activity.restoreDone = true;
			// Sets bit 30 of guide and keeps the other bits.
			MainActivity.guide |= 0x40000000;
			MainActivity.refreshStorages(restoreDialog.activity);
			// Remote folders are restored only when this build reads format 3 or later and the
			// backup's version, flags[1], is below three.
			if (MainActivity.minBackupVersion >= 3 && restoreDialog.flags[1] < 3)
				ShareUtils.restoreRemoteFolders(restoreDialog.activity);
			if (restoreDialog.mode > 0) {
				BookmarkStore.reloadWithProgress(restoreDialog.activity, restoreDialog.yesView, restoreDialog.activity.getString(R.string.showing));
				BookmarkStore.saveState(restoreDialog.activity);
			}
		}
	}
}
