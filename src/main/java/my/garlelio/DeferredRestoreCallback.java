/*
 * Runs after the download dialog and reopens the file through openFile with the saved options, but
 * only if flags[0] reports success.
 */
package my.garlelio;

class DeferredRestoreCallback implements Runnable {
	final DeferredRestoreTask task;

	DeferredRestoreCallback(DeferredRestoreTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (task.flags[0] == StorageUtils.STATE_SUCCESS)
			task.activity.openFile(task.file, task.label, task.overwrite, task.silent, task.attempt, 1, task.showResult);
	}
}
