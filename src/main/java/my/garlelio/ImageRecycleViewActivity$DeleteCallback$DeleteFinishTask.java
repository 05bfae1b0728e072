package my.garlelio;

final class ImageRecycleViewActivity$DeleteCallback$DeleteFinishTask implements Runnable {
	final ImageRecycleViewActivity$DeleteCallback callback;

	ImageRecycleViewActivity$DeleteCallback$DeleteFinishTask(ImageRecycleViewActivity$DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		// Sets fileDeleted and listDirty only when processBookmarkFile succeeds. Either way, the
		// host then finishes with the uri and true.
		if (AppUtils.processBookmarkFile(this.callback.bookmarkFile, this.callback.host)) {
			this.callback.host.fileDeleted = true;
			MainActivity.listDirty = true;
		} else {
			this.callback.host.runOnUiThread(new ImageRecycleViewActivity$DeleteCallback$DeleteFinishTask$ShowToastTask(this));
		}

		this.callback.host.finishWithResult(this.callback.uri, true);
	}
}
