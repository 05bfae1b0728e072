/*
 * Background job started when the copy progress dialog appears: queries apps with the listener's
 * flag and posts the list to the UI thread as AddOtherAppsResult.
 */
package my.garlelio;

import android.content.DialogInterface;

import java.util.List;

import my.dorvitra.ext.AppInfo;

class CopyTask implements Runnable {
	final ShowCopyDialogListener showListener;
	final DialogInterface dialog;

	CopyTask(ShowCopyDialogListener showListener, DialogInterface dialog) {
		this.showListener = showListener;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		try {
			final List<AppInfo> apps = StorageUtils.queryApps(showListener.activity, showListener.flag);
			showListener.activity.runOnUiThread(new AddOtherAppsResult(this, apps));
		} finally {
			AppUtils.dismissQuietly(dialog);
		}
	}
}
