/*
 * Confirmation dialog for a list of files; on confirm it shows a waiting dialog whose
 * SearchDeleteShowListener receives a one-element counter array, an empty denied-path list and the
 * file count.
 */
package my.garlelio;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

class SearchDeleteDialog extends MessageDialog {

	final SearchFragment fragment;
	final List files;
	final MainActivity mainActivity;

	SearchDeleteDialog(SearchFragment fragment, Activity activity, CharSequence title, CharSequence message,
			List files, MainActivity mainActivity) {
		super(activity, title, message);
		this.fragment = fragment;
		this.files = files;
		this.mainActivity = mainActivity;
	}

	@Override
	public void onConfirmed() {
		// A one-element array lets the listener update a count that this method's caller-side
		// reference also sees.
		int[] deletedCount = new int[1];
		ArrayList deniedPaths = new ArrayList();

		AppUtils.showWaitingDialog(mainActivity, new SearchDeleteShowListener(this, deletedCount, deniedPaths,
				files.size()));
	}
}
