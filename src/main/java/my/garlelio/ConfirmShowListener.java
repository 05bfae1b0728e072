/*
 * On show, refreshes the host's menu buttons, then hands a ConfirmInitRunnable holding this
 * listener and the dialog to AppUtils.runInBackground.
 */
package my.garlelio;

import android.content.DialogInterface;

class ConfirmShowListener implements DialogInterface.OnShowListener {

	final TextRecycleViewActivity host;
	final boolean restart;

	ConfirmShowListener(TextRecycleViewActivity act, boolean r) {
		super();
		host = act;
		restart = r;
	}

	@Override
	public void onShow(DialogInterface di) {
		host.updateMenuButtons();
		AppUtils.runInBackground(new ConfirmInitRunnable(this, di), host);
	}

}
