/*
 * Cancel handler for a single-stream download. It marks resultState cancelled, which the read loop
 * checks before each read, and disables the button; 1000 ms later it runs CloseStreamsRunnable to
 * close the streams and delete the temp file.
 */
package my.garlelio;

import android.os.Handler;
import android.view.View;

import my.maru2.R;

class SingleDownloadCancelListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		owner.task.resultState[0] = StorageUtils.STATE_CANCELLED;
		owner.task.cancelButton.setEnabled(false);
		owner.task.cancelButton.setText(R.string.cnling);
		new Handler().postDelayed(new CloseStreamsRunnable(this), 1000);
	}

	final SetSingleCancelListenerRunnable owner;

	SingleDownloadCancelListener(SetSingleCancelListenerRunnable owner) {
		this.owner = owner;
	}
}
