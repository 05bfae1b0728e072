/*
 * Cancels a batch download by marking resultState cancelled, disabling the cancel button with a
 * cancelling label and interrupting the pool with shutdownNow; each worker stops when its read
 * loop next checks resultState.
 */
package my.garlelio;

import static my.garlelio.StorageUtils.STATE_CANCELLED;

import android.view.View;

import my.maru2.R;

class CancelClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		owner.resultState[0] = STATE_CANCELLED;
		owner.cancelButton.setEnabled(false);
		owner.cancelButton.setText(R.string.cnling);
		owner.executor.shutdownNow();
	}

	final BatchDownloadTask owner;

	CancelClickListener(BatchDownloadTask owner) {
		this.owner = owner;
	}
}
