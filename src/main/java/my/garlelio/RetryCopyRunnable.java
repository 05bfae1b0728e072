/*
 * Background step after the summary dialog is confirmed; it forwards every transfer value held by
 * the dialog's CopyConfirmRunnable to BookmarkChecker.finishTransfer.
 */
package my.garlelio;

class RetryCopyRunnable implements Runnable {

    CopyConfirmDialog dialog;

    RetryCopyRunnable(CopyConfirmDialog dialog2) {
        this.dialog = dialog2;
    }

    @Override
    public void run() {
        BookmarkChecker.finishTransfer(dialog.owner.activity, dialog.owner.confirmRequired, dialog.owner.currentPath, dialog.owner.request, dialog.owner.sourceFiles, dialog.owner.totalBytes, dialog.owner.targetFiles, dialog.owner.onDone);
    }
}
