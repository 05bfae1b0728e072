/*
 * When the waiting dialog appears, hands ReloadAfterRewind and RewindAndDismiss to
 * AppUtils.runAsyncTask, passing along the shown dialog for dismissal.
 */
package my.garlelio;

import android.content.DialogInterface;

class RewindShowListener implements DialogInterface.OnShowListener {
	final RewindDialog dialog;
	
	RewindShowListener(RewindDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onShow(final DialogInterface dlg) {
		AppUtils.runAsyncTask(new ReloadAfterRewind(this), new RewindAndDismiss(this,dlg), dialog.fragment.activity);
	}
}
