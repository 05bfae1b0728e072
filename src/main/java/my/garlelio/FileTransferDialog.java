/*
 * Asks the user what to do with a cloud file and passes the choice to
 * FilesystemFragmentV21.openEntry with a matching follow-up runnable. Confirming uses
 * ShareUtils.modeOne with FileTransferCopyRunnable, the secondary button uses modeTwo with
 * FileTransferMoveRunnable, and any other cancel does nothing.
 */
package my.garlelio;

import android.app.Activity;

import app.archive.CloudFile;

import java.io.File;

class FileTransferDialog extends MessageDialog {

	final SearchFragment fragment;
	final CloudFile cloudFile;
	final File targetFile;

	FileTransferDialog(SearchFragment fragment, Activity activity, CharSequence title,
			CharSequence message, CharSequence yes, CharSequence no, CloudFile cloudFile, File targetFile) {
		super(activity, title, message, yes, no);
		this.fragment = fragment;
		this.cloudFile = cloudFile;
		this.targetFile = targetFile;
	}

	@Override
	public void onCancelled() {
		if (secondaryClicked) {
			FilesystemFragmentV21.openEntry(fragment.activity, cloudFile, targetFile, false,
					ShareUtils.modeTwo, false, new FileTransferMoveRunnable(this));
		}
	}

	@Override
	public void onConfirmed() {
		FilesystemFragmentV21.openEntry(fragment.activity, cloudFile, targetFile, false,
				ShareUtils.modeOne, false, new FileTransferCopyRunnable(this));
	}
}
