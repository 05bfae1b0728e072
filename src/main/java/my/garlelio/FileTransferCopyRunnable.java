/*
 * Follow-up passed with ShareUtils.modeOne; it opens the target file with the type from the cloud
 * file's name and mode 1.
 */
package my.garlelio;

class FileTransferCopyRunnable implements Runnable {

	final FileTransferDialog dialog;

	FileTransferCopyRunnable(FileTransferDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		MainActivity mainActivity = dialog.fragment.activity;
		mainActivity.openFile(dialog.targetFile, null, false, false, MainActivity.fileTypeOf(dialog.cloudFile
				.name()), 1, false);
	}
}
