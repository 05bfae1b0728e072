/*
 * Carries an anchor line, a start index and text for DialogInitRunnable to read. On show it
 * refreshes the host's menu buttons and hands that runnable to AppUtils.runInBackground.
 */
package my.garlelio;

import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {

	final TextRecycleViewActivity host;
	final int anchor;
	final int startIndex;
	final String text;

	DialogShowListener(TextRecycleViewActivity act, int a, int i, String str) {
		super();
		host = act;
		anchor = a;
		startIndex = i;
		text = str;
	}

	@Override
	public void onShow(DialogInterface di) {
		host.updateMenuButtons();
		AppUtils.runInBackground(new DialogInitRunnable(this, di), host);

	}

}
