/*
 * When the dialog appears, this prepares the page and hands document reinitialisation to
 * ToggleDialogInitRunner in the background, passing the dialog so the runner can dismiss it.
 */
package my.garlelio;

import android.content.DialogInterface;

class ToggleDialogShowListener implements DialogInterface.OnShowListener {
	final TextPageView page;
	final boolean enable;
	ToggleDialogShowListener(TextPageView page, boolean enable) {
		this.page = page;
		this.enable = enable;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		page.prepareDialog();
		AppUtils.runInBackground(new ToggleDialogInitRunner(this, dialog), page.activity);
	}
}
