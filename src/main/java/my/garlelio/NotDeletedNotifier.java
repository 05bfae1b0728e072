/*
 * Shows a long toast with the notdeleted string on the page's activity; DeleteResultRunner posts
 * it to the UI thread when processing fails.
 */
package my.garlelio;

import android.widget.Toast;

import my.maru2.R;

class NotDeletedNotifier implements Runnable {
	final DeleteResultRunner runner;
	NotDeletedNotifier(DeleteResultRunner runner) {
		this.runner = runner;
	}

	@Override
	public void run() {
        Toast.makeText(runner.dialog.page.activity,
        		runner.dialog.page.activity.getString(R.string.notdeleted),
                Toast.LENGTH_LONG).show();
	}
}
