/*
 * Runs restoreBackup off the UI thread with true as its third argument and leaves the returned
 * text on the listener.
 */
package my.garlelio;

class ExportWorker implements Runnable {
	final ExportProgressListener listener;

	ExportWorker(ExportProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.error = PrefsBackup.restoreBackup(listener.activity, listener.file, true, listener.flags, listener.mode);
	}
}
