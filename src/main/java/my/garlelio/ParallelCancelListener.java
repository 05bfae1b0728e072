/*
 * Cancel handler for a segmented download. It marks resultState cancelled, disables the button and
 * interrupts the range workers with shutdownNow; 1000 ms later it runs CloseFileRunnable to close
 * the file and delete the temp file.
 */
package my.garlelio;

import android.os.Handler;
import android.view.View;

import my.maru2.R;

class ParallelCancelListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		owner.task.resultState[0] = StorageUtils.STATE_CANCELLED;
		owner.task.cancelButton.setEnabled(false);
		owner.task.cancelButton.setText(R.string.cnling);
		owner.pool.shutdownNow();
		new Handler().postDelayed(new CloseFileRunnable(this), 1000);
	}
	
	final ParallelSetupRunnable owner;
	ParallelCancelListener(ParallelSetupRunnable owner) {
		this.owner = owner;
	}
}
