/*
 * Shows the long not-deleted toast, using the host activity reached through the runnable's
 * callback. DeleteFinishRunnable posts it with runOnUiThread when processing the bookmark file
 * fails.
 */
package my.garlelio;

import android.content.Context;
import android.widget.Toast;

import my.maru2.R;

class NotDeletedToast implements Runnable {

	final DeleteFinishRunnable deleteRunnable;

	NotDeletedToast(DeleteFinishRunnable dfr) {
		super();
		deleteRunnable = dfr;
	}

	@Override
	public void run() {
		Context context = deleteRunnable.callback.host;
		Toast.makeText(context, context.getString(R.string.notdeleted), Toast.LENGTH_LONG).show();
	}
}
