package my.garlelio;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

class DeleteConfirmDialog extends AdCheckDialog {

	final SearchFragment fragment;
	final List files;
	final MainActivity mainActivity;

	DeleteConfirmDialog(SearchFragment fragment, Activity activity, CharSequence title, CharSequence message,
			List files, MainActivity mainActivity) {
		super(activity, title, message);
		this.fragment = fragment;
		this.files = files;
		this.mainActivity = mainActivity;
	}

	@Override
	public void onConfirmed() {
		int[] deletedCount = new int[1];
		ArrayList deniedPaths = new ArrayList();

		AppUtils.showWaitingDialog(mainActivity, new DeleteShowListener(this, deletedCount, deniedPaths,
				files.size()));
	}
}
