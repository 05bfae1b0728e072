/*
 * Runs on the UI thread to give the cancel button a listener that can reach, through this object,
 * the task and the open streams of a single-stream download.
 */
package my.garlelio;

import java.io.InputStream;
import java.io.OutputStream;

class SetSingleCancelListenerRunnable implements Runnable {
	@Override
	public void run() {
		task.cancelButton.setOnClickListener(new SingleDownloadCancelListener(this));
	}

	final FileDownloadTask task;
	final InputStream input;
	final OutputStream output;

	SetSingleCancelListenerRunnable(FileDownloadTask task, InputStream input,
			OutputStream output) {
		this.task = task;
		this.input = input;
		this.output = output;
	}
}
