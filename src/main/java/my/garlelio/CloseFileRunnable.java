/*
 * Runs 1000 ms after a segmented download is cancelled; it closes the entry and the
 * RandomAccessFile and deletes the partial temp file.
 */
package my.garlelio;

class CloseFileRunnable implements Runnable {
	@Override
	public void run() {
		listener.owner.task.entry.close();
		try {
			listener.owner.raf.close();
		} catch (Exception e) {
		}
		listener.owner.task.tempFile.delete();
	}
	
	final ParallelCancelListener listener;
	CloseFileRunnable(ParallelCancelListener listener) {
		this.listener = listener;
	}
}
