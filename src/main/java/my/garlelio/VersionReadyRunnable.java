/*
 * UI-thread step after a successful check, passing the fetched text, the preference and the base
 * title to updateVersionSummary.
 */
package my.garlelio;

class VersionReadyRunnable implements Runnable {
	final String version;
	final VersionCheckTask task;

	VersionReadyRunnable(VersionCheckTask task, String version) {
		this.task = task;
		this.version = version;
	}

	@Override
	public void run() {
		task.activity.updateVersionSummary(task.preference, task.baseTitle, version);
	}
}
