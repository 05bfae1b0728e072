/*
 * Two-choice dialog used when the current file is first in its folder. Confirming downloads only
 * that file, and the secondary button downloads every listed file. When isShowAgainUnchecked()
 * returns false, the choice is also stored as fileOpt2 bits and saved, so
 * ShowDownloadChoiceRunnable can skip the dialog next time.
 */
package my.garlelio;

import android.app.Activity;

import java.util.Iterator;

import app.archive.CloudFile;

class DownloadAllDialog extends MessageDialog {
	DownloadAllDialog(ShowDownloadChoiceRunnable p, Activity f, CharSequence wt, CharSequence mg, CharSequence ok,
			boolean cl, boolean isOnUi, boolean isCt, CharSequence ot, boolean secondaryPurple) {
		super(f, wt, mg, ok, cl, isOnUi, isCt, ot, secondaryPurple);
		parent = p;
	}

	@Override
	public void onConfirmed() {
		if (!isShowAgainUnchecked()) {
			// set default download template to one file.
			MainActivity.fileOpt2 |= 2;
			MainActivity.fileOpt2 &= ~4;
			MainActivity.fileOpt2 &= ~0x400;
			MainActivity.savePreferences(parent.owner.activity);
		}
		StorageUtils.startSingleDownload(parent.owner.activity, parent.owner.entry, parent.owner.targetFile,
				parent.owner.resultState, parent.owner.onDone, true);
	}

	@Override
	public void onCancelled() {
		// A plain cancel does nothing; only the secondary button starts a download.
		if (secondaryClicked) {
			if (!isShowAgainUnchecked()) {
				// set default download template to all files.
				MainActivity.fileOpt2 |= 2;
				MainActivity.fileOpt2 |= 4;
				MainActivity.fileOpt2 &= ~0x400;
				MainActivity.savePreferences(parent.owner.activity);
			}
			// The expected size is the sum over all entries and serves as the progress total.
			long expectedSize = 0;
			for (final Iterator it = parent.entries.iterator(); it.hasNext(); expectedSize += ((CloudFile) it
					.next()).size())
				;
			// Bit 0x200 picks the folder-download path over the batch path; both write into the
			// parent folder of targetFile.
			if ((MainActivity.fileOpt2 & 0x200) != 0)
				StorageUtils.startSingleFolderDownload(parent.owner.activity, parent.owner.resultState, expectedSize,
								parent.entries, parent.owner.targetFile.getParentFile(), parent.owner.onDone,
								false);
			else
				StorageUtils.startBatchDownload(parent.owner.activity, parent.owner.resultState, expectedSize,
						parent.entries, parent.owner.targetFile.getParentFile(), parent.owner.onDone, 1);
		}
	}

	final ShowDownloadChoiceRunnable parent;
}
