/*
 * Background step of a rewind: rebuilds the recent list, with the dialog's files passed as
 * rewindFiles.
 */
package my.garlelio;

class ReloadAfterRewind implements Runnable {
	final RewindShowListener listener;
	
	ReloadAfterRewind(RewindShowListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		RewindDialog dialog = listener.dialog;
		dialog.fragment.moveFiles(null, dialog.files);
	}
}
