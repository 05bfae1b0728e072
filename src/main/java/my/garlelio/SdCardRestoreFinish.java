/*
 * Shows the restart prompt after a chosen-volume SD card restore. It appends the worker's message
 * from results[0] to the success text and reuses the restore dialog's title.
 */
package my.garlelio;

import my.maru2.R;

class SdCardRestoreFinish implements Runnable {
	final SdCardChoiceDialog choice;
	final String[] results;

	SdCardRestoreFinish(SdCardChoiceDialog choice, String[] results) {
		this.choice = choice;
		this.results = results;
	}

	@Override
	public void run() {
		RestoreDialog d = choice.completion.restoreDialog;
		new RestartPromptDialog(this, d.activity, d.dialogTitle, AppUtils.styleParagraphs(d.activity.getString(R.string.restore_suc) + "\n\n" + results[0]), d.activity.getString(R.string.restartme), false, false).resizeDialog();
	}
}
