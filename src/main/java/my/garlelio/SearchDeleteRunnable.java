/*
 * Deletes the search dialog's files one at a time, removing each success from the list and from
 * the search results and counting it; the dialog passed in is dismissed however the loop ends.
 */
package my.garlelio;

import android.content.DialogInterface;

import java.io.File;
import java.util.Iterator;

class SearchDeleteRunnable implements Runnable {

	final SearchDeleteShowListener listener;
	final DialogInterface dialog;

	SearchDeleteRunnable(SearchDeleteShowListener listener, DialogInterface dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		try {
			Iterator iterator = listener.dialog.files.iterator();
			while (true) {
				while (iterator.hasNext()) {
					File file = (File) iterator.next();
					// A file is skipped either when its path is in DriveChooser.files and
					// checkWritePermission, handed a DeleteFileCallback, returns above 0, or when
					// processBookmarkFile returns false.
					if (BookmarkChecker.isPathInList(file.getAbsolutePath(), DriveChooser.files) && BookmarkChecker.checkWritePermission(file, listener.dialog.mainActivity, 0, new DeleteFileCallback(this, file)) > 0 || !AppUtils.processBookmarkFile(file, listener.dialog.mainActivity)) {
						continue;
					}

					AppUtils.removeRef(MainActivity.searchFragment.getItems(), file);
					// Removing through the iterator keeps the loop valid while dialog.files
					// shrinks.
					iterator.remove();
					++listener.deletedCount[0];
				}
				return;
			}
		} finally {
			AppUtils.dismissQuietly(dialog);
		}

	}
}
