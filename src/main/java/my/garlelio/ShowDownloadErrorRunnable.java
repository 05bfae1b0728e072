/*
 * Shows why listing a folder failed. A no-file flag gets its own toast; otherwise the not-found
 * flag picks between the connect and download messages. In that second case the offline dialog is
 * also offered when the entry's local file can be read.
 */
package my.garlelio;

import android.widget.Toast;

import app.archive.CloudFile;
import app.archive.StorageConstants;

import my.maru2.R;

class ShowDownloadErrorRunnable implements Runnable {
	@Override
	public void run() {
		if ((folder.getKind() & StorageConstants.FLAG_NO_FILE) != 0) {
			Toast.makeText(owner.activity, R.string.nofile2, Toast.LENGTH_SHORT).show();
		} else {
			if ((folder.getKind() & StorageConstants.FLAG_NOT_FOUND) == 0)
				Toast.makeText(owner.activity, R.string.cannotconnect2, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(owner.activity, R.string.cannotdownload2, Toast.LENGTH_SHORT).show();
			if (owner.entry.resolveFile(owner.activity).canRead())
				BookmarkChecker.showOfflineDialog(owner.activity, owner.onDone,
						false);
		}
	}
	
	final PrepareNeighborDownloadRunnable owner;
	final CloudFile folder;

	ShowDownloadErrorRunnable(PrepareNeighborDownloadRunnable owner, CloudFile folder) {
		this.owner = owner;
		this.folder = folder;
	}
}
