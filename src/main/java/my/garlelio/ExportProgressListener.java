/*
 * Holds the state for one backup check. When the progress dialog shows, ExportWorker fills error
 * and flags in the background, and ExportFinishTask reads them afterwards on the UI thread.
 */
package my.garlelio;

import android.content.DialogInterface;

import java.io.File;

class ExportProgressListener implements DialogInterface.OnShowListener {
	final MainActivity activity;
	final File file;
	final int mode;
	final String title;
	/**
	 * Return value of restoreBackup, written off the UI thread.
	 */
	String error;
	int[] flags;

	ExportProgressListener(MainActivity activity, File file, int mode, String title) {
		this.activity = activity;
		this.file = file;
		this.mode = mode;
		this.title = title;
		// Three slots, passed to restoreBackup to fill.
		flags = new int[3];
	}

	@Override
	public void onShow(final DialogInterface dialog) {
		AppUtils.runAsyncTask(new ExportWorker(this), new ExportFinishTask(this, dialog), activity);
	}
}
