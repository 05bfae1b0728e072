/*
 * Confirmation dialog tied to a page, its uri and a target file. Every choice clears
 * page.closingDialog after acting: yes finishes with the file, rewind zeroes line and page first,
 * and the delete path runs DeleteResultRunner behind a waiting dialog.
 */
package my.garlelio;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class LastFileDialog extends ConfirmDialog {
	final File targetFile;
	final TextPageView page;
	final Uri uri;
	LastFileDialog(TextPageView page, Activity activity, File file, boolean fromUri, Uri uri, File targetFile){
		super(activity, file, fromUri);
		this.page=page;
		this.uri=uri;
		this.targetFile=targetFile;
	}
	@Override
	public void onThirdDismissed(boolean exit) {
		if(exit) showCloseChoice(page.activity, false);
		page.closingDialog = false;
	}
	@Override
	public void onYesDismissed() {
		page.finishWithFile(uri, true);
		page.closingDialog = false;
	}
	@Override
	public void onDeleteCancelled() {
		AppUtils.runWithWaitingDialog(page.activity, new DeleteResultRunner(this));
		page.closingDialog = false;
	}
	@Override
	public void onRewind() {
		page.currentLine = 0;
		page.currentPage = 0;
		page.finishWithFile(uri, false);
		page.closingDialog = false;
	}
}
