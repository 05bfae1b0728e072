package my.garlelio;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Starts deletion once the waiting dialog is shown. The worker and the result runnable share one
 * counter array and one denied-path list.
 */
class DeleteShowListener implements DialogInterface.OnShowListener {

	final DeleteConfirmDialog dialog;
	final int[] deletedCount;
	final ArrayList deniedPaths;
	final int totalCount;

	DeleteShowListener(DeleteConfirmDialog dialog, int[] deletedCount, ArrayList deniedPaths, int totalCount) {
		this.dialog = dialog;
		this.deletedCount = deletedCount;
		this.deniedPaths = deniedPaths;
		this.totalCount = totalCount;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		AppUtils.runAsyncTask(new DeleteRunnable(this, dialog), new DeleteResultRunnable(this),
				this.dialog.mainActivity);
	}
}
