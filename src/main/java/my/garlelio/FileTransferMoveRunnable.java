/*
 * Follow-up passed with ShareUtils.modeTwo; it opens the target file with the type from the cloud
 * file's name and mode 2.
 */
package my.garlelio;

class FileTransferMoveRunnable implements Runnable {

	final FileTransferDialog dialog;

	FileTransferMoveRunnable(FileTransferDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		MainActivity mainActivity = dialog.fragment.activity;
		mainActivity.openFile(dialog.targetFile, null, false, false, MainActivity.fileTypeOf(dialog.cloudFile
				.name()), 2, false);
	}
}
