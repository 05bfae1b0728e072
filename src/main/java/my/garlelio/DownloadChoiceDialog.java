/*
 * List dialog that turns the user's pick into a download. Index 1 downloads all listed files,
 * index 2 the current file and those after it, and any other index only the current file. Bit
 * 0x200 of fileOpt2 picks folder download over batch download, and the last argument passed
 * differs by choice.
 */
package my.garlelio;

import android.app.Activity;

import java.util.Iterator;
import java.util.List;

import app.archive.CloudFile;

class DownloadChoiceDialog extends ListDialog {
	DownloadChoiceDialog(ShowDownloadChoiceRunnable p, Activity f, String tt, String[] ch, int dc) {
		super(f, tt, ch, dc);
		parent = p;
	}

	@Override
	public void onChosen() {
		if (selectedIndex == 2) {
			long expectedSize = 0;
			// subList is a view from the current position to the end; with 10 entries and index 3
			// it holds entries 3 to 9, seven files.
			final List effectiveEntries = parent.entries.subList(parent.index, parent.entries.size());
			// Only the chosen entries are summed, so the progress total matches what is
			// downloaded.
			for (final Iterator it = effectiveEntries.iterator(); it.hasNext(); expectedSize += ((CloudFile) it
					.next()).size())
				;
			if ((MainActivity.fileOpt2 & 0x200) != 0)
				StorageUtils.startSingleFolderDownload(parent.owner.activity, parent.owner.resultState, expectedSize,
								effectiveEntries, parent.owner.targetFile.getParentFile(), parent.owner.onDone, 
								true);
			else
				StorageUtils.startBatchDownload(parent.owner.activity, parent.owner.resultState, expectedSize,
						effectiveEntries, parent.owner.targetFile.getParentFile(), parent.owner.onDone, 2);
			return;
		} else if (selectedIndex == 1) {
			long expectedSize = 0;
			for (final Iterator it = parent.entries.iterator(); it.hasNext(); expectedSize += ((CloudFile) it
					.next()).size())
				;
			if ((MainActivity.fileOpt2 & 0x200) != 0) {
				StorageUtils.startSingleFolderDownload(parent.owner.activity, parent.owner.resultState, expectedSize,
								parent.entries, parent.owner.targetFile.getParentFile(), parent.owner.onDone, 
								false);
				return;
			} else {
				StorageUtils.startBatchDownload(parent.owner.activity, parent.owner.resultState, expectedSize,
						parent.entries, parent.owner.targetFile.getParentFile(), parent.owner.onDone, 1);
				return;
			}
		} else {
			// Single download of the entry the user opened.
			StorageUtils.startSingleDownload(parent.owner.activity, parent.owner.entry,
					parent.owner.targetFile, parent.owner.resultState, parent.owner.onDone, true);
		}
	}

	final ShowDownloadChoiceRunnable parent;
}
