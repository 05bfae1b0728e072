/*
 * Lists the image files beside an entry and sorts them by name, like PrepareDownloadRunnable, but
 * passes the entry's position to DownloadNeighborsRunnable so only nearby files are fetched. A
 * listing error goes to ShowDownloadErrorRunnable on the UI thread after the progress dialogs
 * close.
 */
package my.garlelio;

import static my.garlelio.AppUtils.compareNames;
import static my.garlelio.AppUtils.getExtension;
import static my.garlelio.AppUtils.isImageExtension;

import android.app.Activity;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.archive.CloudFile;
import app.archive.EntryFilter;

class PrepareNeighborDownloadRunnable implements Runnable {
	@Override
	public void run() {
		final CloudFile parent = entry.getParentEntry();
		List entries = parent.listEntries(new EntryFilter() {
			@Override
			public boolean accept(String childPath, boolean isFolder,
					boolean isFile) {
				return isFile && isImageExtension(getExtension(childPath));
			}
		});
		
		if ((parent.getKind() & 0xFFFF) > 0) {
			ProgressDialogs.dismissAll();
			activity.runOnUiThread(new ShowDownloadErrorRunnable(this, parent));
			return;
		}

		Collections.sort(entries, new Comparator<CloudFile>() {
			@Override
			public int compare(CloudFile x, CloudFile y) {
				return compareNames(x.name(), y.name());
			}
		});
		// -1 when the entry is missing from the list; DownloadNeighborsRunnable then shows a
		// toast.
		int index = entries.indexOf(entry);
		activity.runOnUiThread(new DownloadNeighborsRunnable(this, index, entries));
		return;
	}

	final CloudFile entry;
	final Activity activity;
	final Runnable onDone;
	/**
	 * Optional second position whose neighbors are fetched too; null means none.
	 */
	final Integer selectedIndex;
	final File destDir;
	final int[] resultState;

	PrepareNeighborDownloadRunnable(CloudFile entry, Activity activity, Runnable onDone, Integer selectedIndex, 
			File destDir, int[] resultState) {
		this.entry = entry;
		this.activity = activity;
		this.onDone = onDone;
		this.selectedIndex = selectedIndex;
		this.destDir = destDir;
		this.resultState = resultState;
	}
}
