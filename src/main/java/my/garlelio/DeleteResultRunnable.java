/*
 * Reports a finished search delete from the count and denied paths the worker gathered: a toast
 * for none, all or some deleted, a guide dialog listing the denied folders when there are any, and
 * a refresh of the visible page once something was deleted.
 */
package my.garlelio;

import android.widget.Toast;

import my.maru2.R;

class DeleteResultRunnable implements Runnable {

	final SearchDeleteShowListener listener;

	DeleteResultRunnable(SearchDeleteShowListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Nothing deleted: only the failure toast and, if prefixes were denied, the permission
		// guide; no list refresh happens in this branch.
		if (listener.deletedCount[0] == 0) {
			Toast.makeText(listener.dialog.mainActivity, listener.dialog.mainActivity
					.getString(R.string.notdeleted), Toast.LENGTH_LONG).show();

			// explain the missing permissions
			if (listener.deniedPaths.size() > 0) {
				new MessageDialog(listener.dialog.fragment.activity, listener.dialog.fragment.activity.getString(
						R.string.guide), AppUtils.styleParagraphs(listener.dialog.fragment.activity
								.getString(R.string.needperm2) + "\n\n" + AppUtils.joinLines(listener.deniedPaths)), false,
						false).resizeDialog();
			}
		} else {
			if (listener.deletedCount[0] == listener.totalCount) {
				Toast.makeText(listener.dialog.mainActivity, listener.dialog.mainActivity
						.getString(R.string.delete6), Toast.LENGTH_LONG).show();
			} else {
				// Partial success: {0} is replaced by deletedCount, a slash and
				// dialog.files.size().
				Toast.makeText(listener.dialog.mainActivity, listener.dialog.mainActivity
						.getString(R.string.delete7).replace("{0}", listener.deletedCount[0] + "/" + listener.dialog.files.size()),
						Toast.LENGTH_LONG).show();

				// explain the missing permissions
				if (listener.deniedPaths.size() > 0) {
					new MessageDialog(listener.dialog.fragment.activity, listener.dialog.fragment.activity.getString(
							R.string.guide), AppUtils.styleParagraphs(listener.dialog.fragment.activity
									.getString(R.string.needperm2) + "\n\n" + AppUtils.joinLines(listener.deniedPaths)), false,
							false).resizeDialog();
				}
			}
			// Page 0 refreshes its browser list through deleteFile(null); page 2 is marked busy
			// and re-applied so its results reflect the deletions; other pages are left as they
			// are.
			if (MainActivity.viewPager.getCurrentItem() == 0) {
				// refresh browser list to drop the deleted entries
				MainActivity.fileBrowser.deleteFile(null);
			} else if (MainActivity.viewPager.getCurrentItem() == 2) {
				listener.dialog.fragment.setBusy(true);
				listener.dialog.fragment.apply();
			}
		}
	}
}
