package my.garlelio;

import android.app.Activity;

class ShareInfoDialog extends GuideDialog {

	final SearchFileActionCallback callback;
	final String path;

	ShareInfoDialog(SearchFileActionCallback callback, Activity activity, int titleRes, String path) {
		super(activity, titleRes);
		this.callback = callback;
		this.path = path;
	}

	/**
	 * Both outcomes clear MainActivity.currentPageView. Only the secondary button opens the help page.
	 */
	@Override
	public void onCancelled() {
		MainActivity.currentPageView = null;
		if (secondaryClicked) {
			BookmarkChecker.openHelpPage(callback.fragment.activity);
		}
	}

	@Override
	public void onConfirmed() {
		MainActivity.currentPageView = null;

		// remember the pending operation, then open the folder picker
		MainActivity.pendingAction = new MainActivity.PendingRequest(callback.file, callback.position, callback.action);

		BookmarkChecker.requestTreePicker(callback.fragment.activity, BookmarkChecker.buildTreeUriFromPath(path),
				42);
	}
}
