/*
 * Lets the user pick one of several non-USB volumes to restore an SD card backup from. The choice
 * runs SdCardRestoreWorker in the background, then SdCardRestoreFinish.
 */
package my.garlelio;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

class SdCardChoiceDialog extends ListDialog {
	final RestoreCompletionTask completion;
	/**
	 * In the same order as the rows, so selectedIndex picks the matching volume.
	 */
	final ArrayList<File> files;

	SdCardChoiceDialog(RestoreCompletionTask completion, Activity act, String desc, String[] paras, int buttonBg, String checkText, boolean showCheck, boolean tabRows, ArrayList<File> files) {
		super(act, desc, paras, buttonBg, checkText, showCheck, tabRows);
		this.completion = completion;
		this.files = files;
	}

	@Override
	public void onChosen() {
		final String[] results = new String[1];
		AppUtils.runAsyncTask(new SdCardRestoreWorker(this, results), new SdCardRestoreFinish(this, results), completion.restoreDialog.activity);
	}
}
