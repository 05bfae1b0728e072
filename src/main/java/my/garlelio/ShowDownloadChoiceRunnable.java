/*
 * Decides on the UI thread how to download once the image list is built: one file, all files, or
 * ask the user. Stored fileOpt2 bits and askChoice can skip the question, and bit 0x200 picks the
 * folder-download path over the batch path.
 */
package my.garlelio;

import static my.garlelio.StorageUtils.STATE_SKIPPED;

import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import app.archive.CloudFile;

import my.maru2.R;

class ShowDownloadChoiceRunnable implements Runnable {
	@Override
	public void run() {
		// A folder with one file always takes the single download.
		if (entries.size() == 1) {
			StorageUtils.startSingleDownload(owner.activity, owner.entry,
					owner.targetFile, owner.resultState, owner.onDone, true);
		} else if (index >= 0
				&& ((MainActivity.fileOpt2 & 4) != 0 || owner.askChoice)) {
			// Reached when bit 4 is set or askChoice is true; all listed files are fetched, and
			// their sizes are summed for the progress total.
			long expectedSize = 0;
			for (final Iterator it = entries.iterator(); it.hasNext(); expectedSize += ((CloudFile)it.next()).size());
			// STATE_SKIPPED in resultState also forces the folder path.
			if ((MainActivity.fileOpt2 & 0x200) != 0 || owner.resultState[0] == STATE_SKIPPED)
				StorageUtils.startSingleFolderDownload(owner.activity, owner.resultState, expectedSize,
								entries, owner.targetFile.getParentFile(), owner.onDone, false);
			else
				StorageUtils.startBatchDownload(owner.activity, owner.resultState, expectedSize,
						entries, owner.targetFile.getParentFile(), owner.onDone, 1);
		} else if (index < 0) {
			// A negative index means the entry was not found in the list.
			ProgressDialogs.dismissAll();
			Toast.makeText(owner.activity, R.string.nofile2, Toast.LENGTH_SHORT).show();
		} else if ((MainActivity.fileOpt2 & 2) != 0) {
			// With bit 2 set and bit 4 clear, the stored choice is this file only.
			StorageUtils.startSingleDownload(owner.activity, owner.entry,
					owner.targetFile, owner.resultState, owner.onDone, true);
		} else {
			// No stored choice applies, so the dialogs are dismissed and the user is asked.
			ProgressDialogs.dismissAll();
			// At index 0, "this file and the following" would mean every file, so only two choices
			// are offered.
			if (index == 0) {
				MessageDialog msgDialog = new DownloadAllDialog(this, owner.activity, owner.activity.getString(R.string.downloadall), 
						owner.activity.getString(R.string.downloadall_desc),
						owner.activity.getString(R.string.thisfile), 
						false, true, true, 
						owner.activity.getString(R.string.allfile), false);
				msgDialog.onShown();
				msgDialog.resizeDialog();
			} else {
				DownloadChoiceDialog chDialog = new DownloadChoiceDialog(this, owner.activity, owner.activity.getString(R.string.downloadall),
						new String[] { owner.activity.getString(R.string.thisfile),
								owner.activity.getString(R.string.allfile),
								owner.activity.getString(R.string.thisfilenext) }, 0);
				
				chDialog.showDialog();
			}
		}
	}

	final List entries;
	final int index;
	final PrepareDownloadRunnable owner;

	ShowDownloadChoiceRunnable(PrepareDownloadRunnable owner, List entries, int index) {
		this.owner = owner;
		this.entries = entries;
		this.index = index;
	}
}
