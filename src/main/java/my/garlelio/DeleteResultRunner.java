/*
 * Processes the dialog's target file through AppUtils.processBookmarkFile; on success it marks the
 * page animating and a deletion pending, otherwise it posts a not-deleted notice to the UI thread,
 * and then finishes either way.
 */
package my.garlelio;

class DeleteResultRunner implements Runnable {
	final LastFileDialog dialog;
	DeleteResultRunner(LastFileDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
        if(AppUtils.processBookmarkFile(dialog.targetFile, dialog.page.activity)) {
            dialog.page.animating = true;
            MainActivity.deletePending=true;
        }else {
            dialog.page.activity.runOnUiThread(new NotDeletedNotifier(this));
        }
        dialog.page.finishWithFile(dialog.uri, true);
	}
}
