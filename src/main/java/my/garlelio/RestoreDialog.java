/*
 * Restore confirmation dialog whose yes button works as a state machine keyed on its own label.
 * The first press hides the dialog, shows a copying message, and runs RestoreWorker, then
 * RestoreCompletionTask. Later presses restart the app or just close, depending on the label the
 * completion step set. While the label reads showing or copying, presses do nothing.
 */
package my.garlelio;

import android.app.Activity;
import android.app.Dialog;

import java.io.File;

import my.maru2.R;

class RestoreDialog extends MessageDialog {
	final MainActivity activity;
	final File backupFile;
	final int mode;
	final boolean keepBackup;
	final int[] flags;
	final String dialogTitle;
	final int buttonBg;

	RestoreDialog(MainActivity activity, Activity act, CharSequence title, CharSequence desc, CharSequence yesText, boolean fullscreen, boolean checkbox, boolean override, CharSequence checkboxText, boolean defaultChecked, File backupFile, int mode, boolean keepBackup, int[] flags, String dialogTitle, int buttonBg) {
		super(act, title, desc, yesText, fullscreen, checkbox, override, checkboxText, defaultChecked);
		this.activity = activity;
		this.backupFile = backupFile;
		this.mode = mode;
		this.keepBackup = keepBackup;
		this.flags = flags;
		this.dialogTitle = dialogTitle;
		this.buttonBg = buttonBg;
	}

	@Override
	public void onCancelled() {
		// Cancel finishes the activity only while the yes label is the close text; in any other
		// state, cancel does nothing here.
		if (yesView.getText().toString().equals(activity.getString(R.string.yes_close))) {
			dismissDialog();
			activity.finish();
		}
	}

	@Override
	public void onYesClicked() {
		// the yes button text tells which stage the restore is in
		final String action = yesView.getText().toString();
		if (action.equals(activity.getString(R.string.restartme))) {
			dismissDialog();
			activity.restartApp(null);
		} else if (action.equals(activity.getString(R.string.ook))) {
			dismissDialog();
		} else if (action.equals(activity.getString(R.string.showing)) || action.equals(activity.getString(R.string.copying))) {
		} else {
			// hide rather than dismiss keeps the dialog, so the completion steps can reshow it
			// with new text.
			dialog.hide();
			final Dialog progressDialog = ProgressDialogs.showMessage(activity, R.string.copying);
			// One-slot array shared by the worker, which writes the error text or null, and the
			// completion task.
			final String[] results = new String[1];
			AppUtils.runAsyncTask(new RestoreWorker(this, results), new RestoreCompletionTask(this, results, progressDialog), activity);
		}
	}
}
