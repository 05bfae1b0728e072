/*
 * Re-initialises the host's text source once a dialog shows and rebuilds the layout. It then loads
 * pages from the listener's startIndex, text and anchor, and dismisses the dialog. If init throws,
 * only the dismissal happens.
 */
package my.garlelio;

import android.content.DialogInterface;

class DialogInitRunnable implements Runnable {

	final DialogShowListener owner;
	final DialogInterface dialog;

	DialogInitRunnable(DialogShowListener parent, DialogInterface d) {
		super();
		owner = parent;
		dialog = d;
	}

	@Override
	public void run() {
		try {
			owner.host.textSource.init();
		} catch (Exception e) {
			// If init fails, the dialog is dismissed and no pages are loaded.
			AppUtils.dismissQuietly(dialog);
			return;
		}
		owner.host.setupTextLayout(true, owner.host.isEmbedFont());
		owner.host.needScroll = true;
		owner.host.anchorLine = owner.anchor;
		owner.host.loadPages(owner.startIndex, owner.text);
		AppUtils.dismissQuietly(dialog);
	}

}
