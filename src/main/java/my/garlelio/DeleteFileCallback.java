/*
 * Receives the write-permission result for one file in a search delete: on resolution it deletes
 * the file, drops its bookmarks and bumps the shared count; otherwise it records the denied
 * prefix, skipping duplicates.
 */
package my.garlelio;

import android.net.Uri;

import java.io.File;

class DeleteFileCallback implements BookmarkChecker.PermissionCallback {

	final SearchDeleteRunnable runnable;
	final File file;

	DeleteFileCallback(SearchDeleteRunnable runnable, File file) {
		this.runnable = runnable;
		this.file = file;
	}

	@Override
	public void onUriResolved(Uri treeUri, String matchedPrefix) {
		if (file.delete()) {
			AppUtils.deleteBookmarks(file, runnable.listener.dialog.mainActivity);
			++runnable.listener.deletedCount[0];
		}
	}

	@Override
	public void onUriUnresolved(String matchedPrefix) {
		if (!runnable.listener.deniedPaths.contains(matchedPrefix)) {
			runnable.listener.deniedPaths.add(matchedPrefix);
		}
	}
}
