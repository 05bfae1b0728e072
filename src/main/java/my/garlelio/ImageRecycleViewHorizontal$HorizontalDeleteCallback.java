package my.garlelio;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

/**
 * Relays each ConfirmDialog outcome to the horizontal host. Every outcome except onYesDismissed
 * also clears host.navigating.
 */
class ImageRecycleViewHorizontal$HorizontalDeleteCallback extends ConfirmDialog {
	final ImageRecycleViewHorizontal host;
	final Uri uri;
	final File bookmarkFile;
	final boolean keepOpen;

	ImageRecycleViewHorizontal$HorizontalDeleteCallback(ImageRecycleViewHorizontal host, Activity activity, File file, boolean option, Uri uri, File bookmarkFile, boolean keepOpen) {
		super(activity, file, option);
		this.host = host;
		this.uri = uri;
		this.bookmarkFile = bookmarkFile;
		this.keepOpen = keepOpen;
	}

	@Override
	public void onThirdDismissed(boolean accepted) {
		if (accepted)
			ConfirmDialog.showCloseChoice(this.host, this.keepOpen);
		this.host.navigating = false;
	}

	@Override
	public void onYesDismissed() {
		this.host.finishWithResult(this.uri, true);
	}


	@Override
	public void onDeleteCancelled() {
		// The bookmark work runs under a waiting dialog, and navigating is cleared right after it
		// is started.
		AppUtils.runWithWaitingDialog(this.host, new ImageRecycleViewHorizontal$HorizontalDeleteCallback$HorizontalDeleteFinishTask(this));
		this.host.navigating = false;
	}


	@Override
	public void onRewind() {
		// The only outcome here that finishes with false.
		this.host.finishWithResult(this.uri, false);
		this.host.navigating = false;
	}
}
