/*
 * Once the copy progress dialog shows, starts CopyTask in the background; CopyTask reads this
 * listener's activity and flag for the app query.
 */
package my.garlelio;

import android.content.DialogInterface;

class ShowCopyDialogListener implements DialogInterface.OnShowListener {
	final MainActivity activity;
	final boolean flag;

	ShowCopyDialogListener(MainActivity activity, boolean flag) {
		this.activity = activity;
		this.flag = flag;
	}

	@Override
	public void onShow(final DialogInterface dialog) {
		AppUtils.runInBackground(new CopyTask(this, dialog), activity);
	}
}
