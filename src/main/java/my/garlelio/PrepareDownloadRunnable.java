/*
 * Lists the image files beside an entry, sorts them by name and passes the list and the entry's
 * position to ShowDownloadChoiceRunnable on the UI thread, which decides between single and
 * multi-file download. When the parent's listing reports an error, it closes the progress dialogs
 * and shows a toast instead. In that case the offline dialog is also offered when the entry's
 * local file can be read.
 */
package my.garlelio;

import static my.garlelio.AppUtils.compareNames;
import static my.garlelio.AppUtils.getExtension;
import static my.garlelio.AppUtils.isImageExtension;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.archive.CloudFile;
import app.archive.EntryFilter;
import app.archive.StorageConstants;

import my.maru2.R;

class PrepareDownloadRunnable implements Runnable {
	@Override
	public void run() {
		final CloudFile parent = entry.getParentEntry();
		List entries = parent.listEntries(new EntryFilter() {
			@Override
			public boolean accept(String childPath, boolean isFolder,
					boolean isFile) {
				// Only files with an image extension are listed; folders are left out.
				return isFile && isImageExtension(getExtension(childPath));
			}
		});
		// Nonzero low 16 bits of the parent's getKind() are treated as a failed listing.
		if ((parent.getKind() & 0xFFFF) > 0) {
			ProgressDialogs.dismissAll();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A no-file flag gets its own message; otherwise the not-found flag picks
					// between the connect and download messages.
					if ((parent.getKind() & StorageConstants.FLAG_NO_FILE) != 0) {
						Toast.makeText(activity, R.string.nofile2, Toast.LENGTH_SHORT).show();
					} else {
						if ((parent.getKind() & StorageConstants.FLAG_NOT_FOUND) == 0)
							Toast.makeText(activity, R.string.cannotconnect2, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(activity, R.string.cannotdownload2, Toast.LENGTH_SHORT).show();
						if (entry.resolveFile(activity).canRead())
							BookmarkChecker.showOfflineDialog(activity,
									onDone, false);
					}
				}
			});
			return;
		}

		Collections.sort(entries, new Comparator<CloudFile>() {
			@Override
			public int compare(CloudFile x, CloudFile y) {
				return compareNames(x.name(), y.name());
			}
		});
		// -1 when the entry is not in the filtered list, which ShowDownloadChoiceRunnable reports
		// as no file.
		int index = entries.indexOf(entry);
		activity.runOnUiThread(new ShowDownloadChoiceRunnable(this, entries, index));
		return;
	}

	final CloudFile entry;
	final Activity activity;
	final Runnable onDone;
	final File targetFile;
	final int[] resultState;
	/**
	 * When true, ShowDownloadChoiceRunnable downloads all files even if stored bit 4 is clear.
	 */
	final boolean askChoice;

	PrepareDownloadRunnable(CloudFile entry, Activity activity, Runnable onDone, File targetFile, int[] resultState,
			boolean askChoice) {
		this.entry = entry;
		this.activity = activity;
		this.onDone = onDone;
		this.targetFile = targetFile;
		this.resultState = resultState;
		this.askChoice = askChoice;
	}
}
