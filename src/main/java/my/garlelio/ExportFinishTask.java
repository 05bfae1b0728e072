/*
 * UI-thread follow-up to ExportWorker: closes the progress dialog, then hands the error text and
 * flags filled in the background to confirmRestore.
 */
package my.garlelio;

import android.content.DialogInterface;

class ExportFinishTask implements Runnable {
	final ExportProgressListener listener;
	final DialogInterface dialog;

	ExportFinishTask(ExportProgressListener listener, DialogInterface dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		AppUtils.dismissQuietly(dialog);
		listener.activity.confirmRestore(listener.title, listener.file, listener.error, listener.flags, listener.mode);
	}
}
