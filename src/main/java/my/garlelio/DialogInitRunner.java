/*
 * Initialises the page's document, reapplies the activity's embedded-font state, and restores the
 * listener's saved line index before jumping to its position and word; the dialog is dismissed
 * once the jump is done.
 */
package my.garlelio;

import android.content.DialogInterface;

class DialogInitRunner implements Runnable {
	final PageDialogShowListener listener;
	final DialogInterface dialog;
	DialogInitRunner(PageDialogShowListener listener, DialogInterface dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		// If init throws, this dismisses the dialog and returns without moving.
		try {
			listener.page.document.init();
		} catch(Exception e) {
			e.printStackTrace();
			AppUtils.dismissQuietly(dialog);
			return;
		}
		listener.page.activity.applyEmbeddedFont(true, listener.page.activity.isEmbeddedFontActive());
        
		listener.page.lineIndex = listener.lineIndex;
		listener.page.jumpToLine(listener.position, listener.word);
		AppUtils.dismissQuietly(dialog);
	}
}
