/*
 * Background step that looks up the cloud entry for the file's path and shows its download dialog,
 * with DeferredRestoreCallback as the follow-up. It keeps every openFile argument so the callback
 * can reuse them after a successful download.
 */
package my.garlelio;

import java.io.File;

import app.archive.CloudFile;

class DeferredRestoreTask implements Runnable {
	final MainActivity activity;
	final File file;
	/**
	 * Shared with the download dialog; the callback reads slot 0 for the outcome.
	 */
	final int[] flags;
	final String label;
	final boolean overwrite;
	final boolean silent;
	final int attempt;
	final boolean showResult;

	DeferredRestoreTask(MainActivity activity, File file, int[] flags, String label, boolean overwrite, boolean silent, int attempt, boolean showResult) {
		this.activity = activity;
		this.file = file;
		this.flags = flags;
		this.label = label;
		this.overwrite = overwrite;
		this.silent = silent;
		this.attempt = attempt;
		this.showResult = showResult;
	}

	@Override
	public void run() {
		CloudFile cFile = StorageUtils.getEntry(activity, file.getAbsolutePath(), false);
		StorageUtils.showDownloadDialog(activity, cFile, file, flags, new DeferredRestoreCallback(this), false);
	}
}
