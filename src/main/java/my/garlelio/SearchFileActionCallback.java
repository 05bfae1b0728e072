/*
 * Continues a single-file action on a search result once its write permission is known. A resolved
 * tree URI runs the action: 0 opens the delete dialog, while 2 and 3 wrap the file as a
 * DocumentFile under that tree and open the move dialog. An unresolved prefix shows
 * ShareInfoDialog so the user can pick the folder.
 */
package my.garlelio;

import android.net.Uri;

import app.archive.DocumentFile;
import my.maru2.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

class SearchFileActionCallback implements BookmarkChecker.PermissionCallback {

	final SearchFragment fragment;
	final int action;
	final File file;
	final int position;

	SearchFileActionCallback(SearchFragment fragment, int action, File file, int position) {
		this.fragment = fragment;
		this.action = action;
		this.file = file;
		this.position = position;
	}

	@Override
	public void onUriResolved(Uri treeUri, String matchedPrefix) {
		if (action == 0) {
			List list = Collections.singletonList(file);
			FileActions.showDeleteDialog(list, fragment.activity, false, new PostActionRunnable(this, list));
		} else if (action == 3 || action == 2) {
			// Actions 3 and 2 both reach showMoveDialog, with the action passed through.
			DocumentFile target = new DocumentFile(file.getAbsolutePath(), androidx.documentfile.provider.DocumentFile.fromTreeUri(fragment.activity, treeUri), matchedPrefix, fragment.activity);
			FileActions.showMoveDialog(Collections.singletonList(position), Collections.singletonList(target), action, fragment.activity);
		}
	}

	@Override
	public void onUriUnresolved(String matchedPrefix) {
		// prompt the user to choose the folder
		MainActivity.currentPageView = new ShareInfoDialog(this, fragment.activity, R.string.info, matchedPrefix);
		MainActivity.currentPageView.resizeDialog();
	}
}
