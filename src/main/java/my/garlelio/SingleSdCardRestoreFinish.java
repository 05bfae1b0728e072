/*
 * Completes the single-volume SD card restore on the UI thread: closes the progress dialog and
 * reshows the hidden RestoreDialog with the success text and the worker's message. The yes button
 * is set to restart, so the next press restarts the app.
 */
package my.garlelio;

import my.maru2.R;

class SingleSdCardRestoreFinish implements Runnable {
	final RestoreCompletionTask completion;
	final String[] results;

	SingleSdCardRestoreFinish(RestoreCompletionTask completion, String[] results) {
		this.completion = completion;
		this.results = results;
	}

	@Override
	public void run() {
		AppUtils.dismissQuietly(completion.dialog);
		completion.restoreDialog.descView.setText(AppUtils.styleParagraphs(completion.restoreDialog.activity.getString(R.string.restore_suc) + "\n\n" + results[0]));
		completion.restoreDialog.setButtonBackground(true, completion.restoreDialog.buttonBg);
		completion.restoreDialog.yesView.setText(completion.restoreDialog.activity.getString(R.string.restartme));
		completion.restoreDialog.dialog.show();
	}
}
