/*
 * Starts a batch download of the opened file and its neighbors in the sorted image list, plus the
 * file at owner.selectedIndex and its neighbors when that is set, after saving the full list. A
 * negative index means the opened file was not in the list, and the run ends with a toast.
 */
package my.garlelio;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.archive.CloudFile;

import my.maru2.R;

class DownloadNeighborsRunnable implements Runnable {
	@Override
	public void run() {
		if (index < 0) {
			ProgressDialogs.dismissAll();
			Toast.makeText(owner.activity, R.string.nofile2, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList list = new ArrayList();
		final CloudFile currentFile = (CloudFile) entries.get(index);
		list.add(currentFile);
		long totalSize = currentFile.size();
		// The next file is added only if it exists; with 5 entries and index 4, none is added.
		if (index + 1 < entries.size()) {
			final CloudFile nextFile = (CloudFile) entries.get(index + 1);
			list.add(nextFile);
			totalSize += nextFile.size();
		}
		// The byte cast is negative when bit 0x80 is set, and only then is the previous file
		// added.
		if ((byte) MainActivity.viewFlags < 0 && index > 0) {
			final CloudFile prevFile = (CloudFile) entries.get(index - 1);
			list.add(prevFile);
			totalSize += prevFile.size();
		}
		if (owner.selectedIndex != null) {
			int idx = (Integer) owner.selectedIndex;
			// An out-of-range selected index is clamped to the last entry.
			if (idx < 0 || idx >= entries.size())
				idx = entries.size() - 1;
			final CloudFile selectedFile = (CloudFile) entries
					.get(idx);
			list.add(selectedFile);
			totalSize += selectedFile.size();
			
			if (idx + 1 < entries.size()) {
				final CloudFile nextFile = (CloudFile) entries.get(idx + 1);
				list.add(nextFile);
				totalSize += nextFile.size();
			}
			if ((byte) MainActivity.viewFlags < 0 && idx > 0) {
				final CloudFile prevFile = (CloudFile) entries.get(idx - 1);
				list.add(prevFile);
				totalSize += prevFile.size();
			}
		}

		StorageUtils.saveEntryList(entries, owner.destDir, owner.activity);
		StorageUtils.startBatchDownload(owner.activity, owner.resultState, totalSize, list, owner.destDir, owner.onDone, 0);
	}

	final List entries;
	final int index;
	final PrepareNeighborDownloadRunnable owner;

	DownloadNeighborsRunnable(PrepareNeighborDownloadRunnable owner, int index, List entries) {
		this.owner = owner;
		this.index = index;
		this.entries = entries;
	}
}
