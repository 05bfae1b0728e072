/*
 * A background runnable that hands the listener's activity and file, plus the dialog just shown,
 * to PrefsBackup.runRemoteBackup.
 */
package my.garlelio;

import android.content.DialogInterface;

class BackupOnShowTask implements Runnable {
	final BackupOnShowListener listener;
	final DialogInterface dialog; 
	
	BackupOnShowTask(BackupOnShowListener listener0, DialogInterface iface) {
		listener = listener0;
		dialog = iface;
	}
	@Override
	public void run() {
		PrefsBackup.runRemoteBackup(listener.activity, listener.file, dialog);
	}
}
