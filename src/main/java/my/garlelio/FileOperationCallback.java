/*
 * ConfirmDialog subclass whose outcome handlers act on the host reader: finish with the uri,
 * rewind to the start, run DeleteFinishRunnable under a waiting dialog, or show the close choice
 * again. Each handler clears host.endOfFile last.
 */
package my.garlelio;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class  FileOperationCallback extends ConfirmDialog {

	final TextRecycleViewActivity host;
	final Uri uri;
	final File bookmarkFile;

	/**
	 * dialogParent, bookmark and canDel go to ConfirmDialog; bmark is kept apart as the file
	 * DeleteFinishRunnable processes.
	 */
	FileOperationCallback(TextRecycleViewActivity act, Activity dialogParent, File bookmark, boolean canDel, Uri data, File bmark) {
		super(dialogParent, bookmark, canDel);
		host = act;
		uri = data;
		bookmarkFile = bmark;
	}

	@Override
	public void onThirdDismissed(boolean canDelete) {
		if (canDelete) ConfirmDialog.showCloseChoice(host, false);
		host.endOfFile = false;
	}

	@Override
	public void onYesDismissed() {
		host.finishWithFile(uri, true);
		host.endOfFile = false;
	}

	@Override
	public void onDeleteCancelled() {
		AppUtils.runWithWaitingDialog(host, new DeleteFinishRunnable(this));
		host.endOfFile = false;
	}

	@Override
	public void onRewind() {
		host.currentLine = 0;
		host.currentPage = 0;
		host.finishWithFile(uri, false);
		host.endOfFile = false;
	}
}
