/*
 * Confirmation dialog for rewinding the files chosen in RecentFragment.onDone; confirming opens a
 * waiting dialog whose RewindShowListener starts the rewind.
 */
package my.garlelio;

import android.app.Activity;

import java.util.List;

class RewindDialog extends MessageDialog {
	final RecentFragment fragment;
	final List files;

	RewindDialog(RecentFragment fragment, Activity a, CharSequence title, CharSequence msg, List files) {
		super(a, title, msg);
		this.fragment = fragment;
		this.files = files;
	}
	
	@Override
	public void onConfirmed() {
		AppUtils.showWaitingDialog(fragment.activity, new RewindShowListener(this));
	}
}
