/*
 * UI-thread step after RestoreWorker that updates the hidden RestoreDialog. A null results[0]
 * means success; then, when isShowAgainUnchecked is false and DriveChooser lists volumes, it also
 * looks for an SD card backup on the non-USB volumes. Otherwise it closes the progress dialog and
 * reshows RestoreDialog with a success or failure message, setting the yes button to restart or
 * OK.
 */
package my.garlelio;

import android.app.Dialog;

import java.io.File;
import java.util.ArrayList;

import app.archive.UsbVolumes;

import my.maru2.R;

class RestoreCompletionTask implements Runnable {
	final RestoreDialog restoreDialog;
	final String[] results;
	final Dialog dialog;

	RestoreCompletionTask(RestoreDialog restoreDialog, String[] results, Dialog dialog) {
		this.restoreDialog = restoreDialog;
		this.results = results;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (results[0] == null) {
			if (!restoreDialog.isShowAgainUnchecked() && DriveChooser.files.size() > 0) {
				// collect non-USB volumes that may hold an sdcard backup
				ArrayList<File> finalFiles = new ArrayList<File>();
				ArrayList<String> paras = new ArrayList<String>();
				String[] labels = BookmarkChecker.getVolumeLabels(restoreDialog.activity, DriveChooser.files);
				// Walks labels and DriveChooser.files by the same index, so it needs one label per
				// file, in the same order.
				for (int i = 0; i < labels.length; ++i) {
					File f = DriveChooser.files.get(i);
					if (!UsbVolumes.isUsbPath(f.getAbsolutePath())) {
						finalFiles.add(f);
						// Each row is the path and the label separated by a tab, which fits the
						// tabRows flag passed to SdCardChoiceDialog.
						paras.add(f.getAbsolutePath() + "\t" + labels[i]);
					}
				}
				// Several volumes close both dialogs and let the user pick. One volume restores
				// directly. None shows success in the hidden dialog.
				if (finalFiles.size() > 1) {
					AppUtils.dismissQuietly(dialog);
					restoreDialog.dismissDialog();
					new SdCardChoiceDialog(this, restoreDialog.activity, restoreDialog.activity.getString(R.string.selectsdcard), paras.toArray(new String[paras.size()]), -1, null, false, true, finalFiles).showDialog();
				} else if (finalFiles.size() == 1) {
					// This local array shadows the field; the single-volume worker writes its
					// restore message into it.
					final String[] results = new String[1];
					AppUtils.runAsyncTask(new SingleSdCardRestoreWorker(this, finalFiles, results), new SingleSdCardRestoreFinish(this, results), restoreDialog.activity);
				} else {
					AppUtils.dismissQuietly(dialog);
					restoreDialog.descView.setText(restoreDialog.activity.getString(R.string.restore_suc));
					restoreDialog.setButtonBackground(true, restoreDialog.buttonBg);
					restoreDialog.yesView.setText(restoreDialog.activity.getString(R.string.restartme));
					restoreDialog.dialog.show();
				}
			} else {
				AppUtils.dismissQuietly(dialog);
				restoreDialog.descView.setText(restoreDialog.activity.getString(R.string.restore_suc));
				restoreDialog.setButtonBackground(true, restoreDialog.buttonBg);
				restoreDialog.yesView.setText(restoreDialog.activity.getString(R.string.restartme));
				restoreDialog.dialog.show();
			}
		} else {
			AppUtils.dismissQuietly(dialog);
			restoreDialog.descView.setText(AppUtils.styleParagraphs(restoreDialog.activity.getString(R.string.restore_fail) + "\n\n" + results[0]));
			restoreDialog.setButtonBackground(true, restoreDialog.buttonBg);
			restoreDialog.yesView.setText(restoreDialog.activity.getString(R.string.ook));
			restoreDialog.dialog.show();
		}
		// Runs on every branch, including the hand-off to SdCardChoiceDialog, so the checkbox row
		// stays hidden from then on.
		restoreDialog.setShowAgainVisible(false);
	}
}
