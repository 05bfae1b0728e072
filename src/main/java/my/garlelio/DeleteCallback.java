/*
 * A confirm dialog for an image view that keeps the URI to report, the file to process and a close
 * flag. Each callback finishes the view's activity in its own way and then clears view.closing.
 * The onDeleteCancelled callback starts DeleteRunnable behind a waiting dialog, and that runnable
 * finishes with the URI and true whether processing succeeds or fails.
 */
package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

import my.maru2.R;

class DeleteCallback extends ConfirmDialog{
	final ImageViewView view;
	final Uri uri;
	final File deleteFile;
	final boolean closeFlag;
	DeleteCallback(ImageViewView _view, Activity _activity, File _content,
			boolean _delete, Uri _u, File _deleteFile, boolean _close){
		super(_activity, _content, _delete);
		view = _view;
		uri = _u;
		deleteFile = _deleteFile;
		closeFlag = _close;
	}
	public void onThirdDismissed(boolean ischeck) {
		// The close choice is shown only when the checkbox was ticked.
		if(ischeck) ConfirmDialog.showCloseChoice(view.activity, closeFlag);
		view.closing = false;
	}

	static class DeleteRunnable implements Runnable{
		final DeleteCallback callback;
		DeleteRunnable(DeleteCallback _callback) {
			callback = _callback;
		}
		public void run() {
			if(AppUtils.processBookmarkFile(callback.deleteFile, callback.view.activity)){
				// On success
				callback.view.showInfo = true;
				MainActivity.deletePending = true;
			}else{
				// The failure toast is posted through runOnUiThread, so it shows on the UI thread
				// whatever thread runs this method.
				callback.view.activity.runOnUiThread(new DeleteFailedToast(this));
			}
			callback.view.finishWithResult(callback.uri, true);
		}
		static class DeleteFailedToast implements Runnable{
			final DeleteRunnable runnable;
			DeleteFailedToast(DeleteRunnable _runnable){
				runnable = _runnable;
			}
			public void run() {
				Context context = runnable.callback.view.activity;
				Toast fail = Toast.makeText(context, context.getString(R.string.notdeleted), Toast.LENGTH_LONG);
				fail.show();
			}
		}
	}
	
	public void onDeleteCancelled() {
		AppUtils.runWithWaitingDialog(view.activity, new DeleteRunnable(this));
		view.closing = false;
	}
	
	public void onYesDismissed() {
		view.finishWithResult(uri, true);
		view.closing = false;
	}
	public void onRewind() {
		// The position is set to the split count with offset 0 before the view finishes with
		// false.
		view.currentPage.page = view.content.getSplitCount();
		view.currentPage.offset = 0;
		view.finishWithResult(uri, false);
		view.closing = false;
	}
}
