/*
 * Passed with ReloadAfterRewind to AppUtils.runAsyncTask; it refreshes the activity's page, then
 * dismisses the waiting dialog dlg.
 */
package my.garlelio;

import android.content.DialogInterface;

class RewindAndDismiss implements Runnable {
	final RewindShowListener listener;
	final DialogInterface dlg;

	RewindAndDismiss(RewindShowListener listener, DialogInterface dlg) {
		this.listener = listener;
		this.dlg = dlg;
	}

	@Override
	public void run() {
		listener.dialog.fragment.activity.refreshPage();
		AppUtils.dismissQuietly(dlg);
	}
}
