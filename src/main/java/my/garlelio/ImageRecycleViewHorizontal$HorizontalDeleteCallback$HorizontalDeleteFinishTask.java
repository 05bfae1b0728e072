package my.garlelio;

final class ImageRecycleViewHorizontal$HorizontalDeleteCallback$HorizontalDeleteFinishTask implements Runnable {
	final ImageRecycleViewHorizontal$HorizontalDeleteCallback callback;

	ImageRecycleViewHorizontal$HorizontalDeleteCallback$HorizontalDeleteFinishTask(ImageRecycleViewHorizontal$HorizontalDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		// Success sets dualView and listDirty, where the other host sets fileDeleted. Either way,
		// the host then finishes with the uri and true.
		if (AppUtils.processBookmarkFile(this.callback.bookmarkFile, this.callback.host)) {
			this.callback.host.dualView = true;
			MainActivity.listDirty = true;
		} else {
			this.callback.host.runOnUiThread(new ImageRecycleViewHorizontal$HorizontalDeleteCallback$HorizontalDeleteFinishTask$HorizontalShowToastTask(this));
		}

		this.callback.host.finishWithResult(this.callback.uri, true);
	}
}
