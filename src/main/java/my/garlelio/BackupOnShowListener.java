/*
 * Starts the remote upload of a backup file on a background thread once the waiting dialog
 * appears, keeping the activity and file for that task.
 */
package my.garlelio;

import android.app.Activity;
import android.content.DialogInterface;

import java.io.File;

class BackupOnShowListener implements DialogInterface.OnShowListener {
	final Activity activity;
	final File file;
	
	BackupOnShowListener(Activity activity0, File file0) {
		activity = activity0;
		file = file0;
	}
	@Override
	public void onShow(DialogInterface iface) {
		AppUtils.runInBackground(new BackupOnShowTask(this, iface), activity);
	}
}
