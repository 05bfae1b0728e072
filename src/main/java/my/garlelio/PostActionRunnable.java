/*
 * Runs after the delete dialog; only if the file no longer exists does it add the list to the
 * fragment, mark it busy and re-apply.
 */
package my.garlelio;

import java.util.List;

class PostActionRunnable implements Runnable {

	final SearchFileActionCallback callback;
	final List files;

	PostActionRunnable(SearchFileActionCallback callback, List files) {
		this.callback = callback;
		this.files = files;
	}

	@Override
	public void run() {
		if (!callback.file.exists()) {
			callback.fragment.addFiles(files);
			callback.fragment.setBusy(true);
			callback.fragment.apply();
		}
	}
}
