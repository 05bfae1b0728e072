/*
 * Restores the SD card backup in the background from the only non-USB volume found, index 0 of the
 * list. Its message goes into results for SingleSdCardRestoreFinish.
 */
package my.garlelio;

import java.io.File;
import java.util.ArrayList;

class SingleSdCardRestoreWorker implements Runnable {
	final RestoreCompletionTask completion;
	final ArrayList<File> files;
	final String[] results;

	SingleSdCardRestoreWorker(RestoreCompletionTask completion, ArrayList<File> files, String[] results) {
		this.completion = completion;
		this.files = files;
		this.results = results;
	}

	@Override
	public void run() {
		ShareUtils.restoreSdcardBackup(files.get(0).getAbsolutePath(), results, completion.restoreDialog.activity);
	}
}
