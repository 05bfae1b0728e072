/*
 * Final message after an SD card restore from a chosen volume. Its yes button closes it and
 * restarts the app through the activity reached via the restore chain.
 */
package my.garlelio;

import android.app.Activity;

class RestartPromptDialog extends MessageDialog {
	final SdCardRestoreFinish finish;

	RestartPromptDialog(SdCardRestoreFinish finish, Activity act, CharSequence title, CharSequence desc, CharSequence yes, boolean checkbox, boolean override) {
		super(act, title, desc, yes, checkbox, override);
		this.finish = finish;
	}

	@Override
	public void onYesClicked() {
		dismissDialog();
		finish.choice.completion.restoreDialog.activity.restartApp(null);
	}
}
