/*
 * Holds the state that one search delete shares between its worker and its result step, and starts
 * the work when the dialog appears.
 */
package my.garlelio;

import android.content.DialogInterface;

import java.util.ArrayList;

class SearchDeleteShowListener implements DialogInterface.OnShowListener {

	final SearchDeleteDialog dialog;
	final int[] deletedCount;
	final ArrayList deniedPaths;
	final int totalCount;

	SearchDeleteShowListener(SearchDeleteDialog dialog, int[] deletedCount, ArrayList deniedPaths, int totalCount) {
		this.dialog = dialog;
		this.deletedCount = deletedCount;
		this.deniedPaths = deniedPaths;
		this.totalCount = totalCount;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// SearchDeleteRunnable goes to runAsyncTask with DeleteResultRunnable as the follow-up;
		// both read this listener's count and denied paths.
		AppUtils.runAsyncTask(new SearchDeleteRunnable(this, dialog), new DeleteResultRunnable(this),
				this.dialog.mainActivity);
	}
}
