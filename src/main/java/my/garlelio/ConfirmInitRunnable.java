/*
 * Re-initialises the host's text source when a confirm dialog shows, rebuilds the text layout,
 * loads pages and dismisses the dialog. ConfirmShowListener creates it with the host and the
 * restart flag.
 */
package my.garlelio;

import android.content.DialogInterface;

class ConfirmInitRunnable implements Runnable {

	final ConfirmShowListener owner;
	final DialogInterface dialog;

	ConfirmInitRunnable(ConfirmShowListener parent, DialogInterface d) {
		super();
		owner = parent;
		dialog = d;
	}

	@Override
	public void run() {
		try {
			owner.host.textSource.init();
		} catch (Exception e) {
			// If init fails, nothing is laid out or loaded and the dialog is dismissed.
			AppUtils.dismissQuietly(dialog);
			return;
		}
		owner.host.setupTextLayout(true, owner.host.isEmbedFont());

		int anchor = -1;
		if(owner.restart) {
			anchor = 0;
			owner.host.anchorLine = 0;
			owner.host.needScroll = true;
			if(owner.host.ttsActive) owner.host.ttsPausedFlag = false;
			owner.host.startPage = 0;
		} else {
			owner.host.anchorLine = -1;
		}
		owner.host.loadPages(anchor, null);
		AppUtils.dismissQuietly(dialog);
	}

}
