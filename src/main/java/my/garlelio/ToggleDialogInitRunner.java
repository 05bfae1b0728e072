package my.garlelio;

import android.content.DialogInterface;
import android.util.Log;

class ToggleDialogInitRunner implements Runnable {
	final ToggleDialogShowListener listener;
	final DialogInterface dialog;

	ToggleDialogInitRunner(ToggleDialogShowListener listener, DialogInterface dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		// If init throws, the error is logged, the dialog is dismissed and this returns.
		try {
			listener.page.document.init();
		} catch(Exception e) {
			Log.e("ToggleDialogInitRunner", "Document init failed", e);
			AppUtils.dismissQuietly(dialog);
			return;
		}
		listener.page.activity.applyEmbeddedFont(true, listener.page.activity.isEmbeddedFontActive());

		boolean enable = listener.enable;
		int pos;
		// Enabling starts at line 0 and turns ttsMode off. Disabling sets both position and
		// lineIndex to -1.
		if(enable) {
			pos = 0;
			listener.page.lineIndex = 0;
			listener.page.activity.ttsMode = false;
		}else {
			pos = -1;
			listener.page.lineIndex = -1;
		}
		listener.page.jumpToLine(pos, null);
		AppUtils.dismissQuietly(dialog);
	}
}
