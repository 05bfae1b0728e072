/*
 * Runs on the UI thread after VersionCheckTask fails. It shows the failure summary and makes the
 * preference open the market page through CheckFailedClickListener.
 */
package my.garlelio;

import my.maru2.R;

class CheckFailedRunnable implements Runnable {
	final VersionCheckTask task;

	CheckFailedRunnable(VersionCheckTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.preference.setSummary(task.activity.getString(R.string.checkfail));
		task.preference.setOnPreferenceClickListener(new CheckFailedClickListener(this));
	}
}
