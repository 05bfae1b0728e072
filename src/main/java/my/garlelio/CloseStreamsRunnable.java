/*
 * Runs 1000 ms after a single-stream download is cancelled. It closes the input, the entry and the
 * output, ignoring close errors, then deletes the temp file and dismisses the download dialog.
 */
package my.garlelio;

import static my.garlelio.AppUtils.dismissQuietly;

class CloseStreamsRunnable implements Runnable {
	@Override
	public void run() {
		try {
			listener.owner.input.close();
		} catch (Exception e) {
		}
		listener.owner.task.entry.close();
		try {
			listener.owner.output.close();
		} catch (Exception e) {
		}
		listener.owner.task.tempFile.delete();
		dismissQuietly(listener.owner.task.dialog);
	}

	final SingleDownloadCancelListener listener;

	CloseStreamsRunnable(SingleDownloadCancelListener listener) {
		this.listener = listener;
	}
}
