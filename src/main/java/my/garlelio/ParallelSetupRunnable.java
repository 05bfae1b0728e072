/*
 * Runs on the UI thread to replace the cancel button's listener with one that can stop this
 * download's executor and close its RandomAccessFile.
 */
package my.garlelio;

import java.io.RandomAccessFile;
import java.util.concurrent.ThreadPoolExecutor;

class ParallelSetupRunnable implements Runnable {
	@Override
	public void run() {
		task.cancelButton.setOnClickListener(new ParallelCancelListener(this));
	}

	final FileDownloadTask task;
	final ThreadPoolExecutor pool;
	final RandomAccessFile raf;

	ParallelSetupRunnable(FileDownloadTask task, ThreadPoolExecutor pool,
			RandomAccessFile raf) {
		this.task = task;
		this.pool = pool;
		this.raf = raf;
	}
}
