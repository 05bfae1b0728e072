/*
 * Runs on the UI thread and replaces any progress dialogs with a confirmation dialog. The dialog
 * summarises the transfer (item count and total size) and, when offered, shows a "show again"
 * checkbox. Its fields hold the state that CopyConfirmDialog and RetryCopyRunnable read back when
 * the user confirms.
 */
package my.garlelio;

import java.util.ArrayList;

import my.maru2.R;

class CopyConfirmRunnable implements Runnable {

    long totalBytes;
    /**
     * A one-element array read when run() builds the message, so the count at that moment is what
     * is shown.
     */
    int[] copiedCount;
    MainActivity.TransferRequest request;
    MainActivity activity;
    boolean offerShowAgain;
    ArrayList sourceFiles;
    /**
     * Not read here; it is passed on to BookmarkChecker.finishTransfer through RetryCopyRunnable.
     */
    boolean confirmRequired;
    Runnable onDone;
    ArrayList targetFiles;
    String currentPath;

    CopyConfirmRunnable(MainActivity.TransferRequest request2, MainActivity activity2, int[] copiedCount2, long totalBytes2, boolean offerShowAgain2, ArrayList sourceFiles2, ArrayList targetFiles2, String currentPath2, Runnable onDone2, boolean confirmRequired2) {
        this.request = request2;
        this.activity = activity2;
        this.copiedCount = copiedCount2;
        this.totalBytes = totalBytes2;
        this.offerShowAgain = offerShowAgain2;
        this.sourceFiles = sourceFiles2;
        this.targetFiles = targetFiles2;
        this.currentPath = currentPath2;
        this.onDone = onDone2;
        this.confirmRequired = confirmRequired2;
    }

    @Override
    public void run() {
        ProgressDialogs.dismissAll();
        // Mode 3 selects the movefile6 caption and any other mode movefile4; the caption is also
        // substituted into the sameexist3 text.
        String title = activity.getString(request.mode == 3 ? R.string.movefile6 : R.string.movefile4);
        // The {0} and {1} placeholders of copysum take the item count and the formatted byte
        // total, e.g. 3 and formatFileSize(2097152).
        CopyConfirmDialog dlg = new CopyConfirmDialog(this, activity, title, AppUtils.styleParagraphs(activity.getString(R.string.sameexist3).replace("{0}", title) + "\n\n" + activity.getString(R.string.copysum).replace("{0}", String.valueOf(copiedCount[0])).replace("{1}", AppUtils.formatFileSize(totalBytes))), activity.getString(R.string.execute));
        if (offerShowAgain) {
            boolean z = true;
            dlg.setShowAgainVisible(true);
            String string = activity.getString(R.string.copythanopen2);
            // The checkbox starts checked only when bit 0x40000 of fileOpt2 is set, the same bit
            // CopyConfirmDialog writes back.
            if ((MainActivity.fileOpt2 & 0x40000) == 0) {
                z = false;
            }
            dlg.setShowAgain(string, z);
        }
        dlg.resizeDialog();
    }
}
