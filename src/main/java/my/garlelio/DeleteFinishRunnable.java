/*
 * Processes the callback's bookmark file. On success it sets host.shadowEnabled and
 * MainActivity.deletePending; otherwise it posts a NotDeletedToast. Either way it then finishes
 * with the callback's uri.
 */
package my.garlelio;

class DeleteFinishRunnable implements Runnable {

	final FileOperationCallback callback;

	DeleteFinishRunnable(FileOperationCallback cb) {
		super();
		callback = cb;
	}

	@Override
	public void run() {
		FileOperationCallback cb = callback;
		boolean ok = AppUtils.processBookmarkFile(cb.bookmarkFile, cb.host);
		if (ok) {
			cb.host.shadowEnabled = true;
			MainActivity.deletePending = true;
		} else {
			cb.host.runOnUiThread(new NotDeletedToast(this));
		}
		cb = callback;
		cb.host.finishWithFile(cb.uri, true);
	}

}
