/*
 * Runs on the UI thread and replaces progress dialogs with an overwrite prompt for names that
 * already exist at the destination. It picks the caption by mode and chooses a single or counted
 * message. It also decides whether the neutral button, the onShown call and the "show again"
 * checkbox appear. OverwriteDialog reads these fields when a button is pressed.
 */
package my.garlelio;

import java.util.ArrayList;

import my.maru2.R;

class OverwriteConfirmRunnable implements Runnable {

    /**
     * When true, the dialog has no neutral button, onShown is not called, and
     * OverwriteDialog.onCancelled does nothing.
     */
    boolean skipCountdown;
    ArrayList sourceFiles;
    String currentPath;
    long totalBytes;
    /**
     * A one-element array whose first entry fills {0} of the multi-conflict message.
     */
    int[] conflictCount;
    MainActivity.TransferRequest request;
    MainActivity activity;
    boolean offerShowAgain;
    ArrayList conflicts;
    Runnable onDone;
    String fileName;
    ArrayList targetFiles;

    OverwriteConfirmRunnable(boolean skipCountdown2, MainActivity.TransferRequest request2, MainActivity activity2, ArrayList conflicts2, int[] conflictCount2, String fileName2, String currentPath2, boolean offerShowAgain2, ArrayList sourceFiles2, ArrayList targetFiles2, Runnable onDone2, long totalBytes2) {
        this.skipCountdown = skipCountdown2;
        this.request = request2;
        this.activity = activity2;
        this.conflicts = conflicts2;
        this.conflictCount = conflictCount2;
        this.fileName = fileName2;
        this.currentPath = currentPath2;
        this.offerShowAgain = offerShowAgain2;
        this.sourceFiles = sourceFiles2;
        this.targetFiles = targetFiles2;
        this.onDone = onDone2;
        this.totalBytes = totalBytes2;
    }

    @Override
    public void run() {
        ProgressDialogs.dismissAll();
        String neutralText = null;
        // neutralText stays null when skipCountdown is set, so the dialog is built with no neutral
        // label.
        if (!skipCountdown) {
            neutralText = activity.getString(request.mode == 3 ? R.string.justdoit2 : R.string.justdoit);
        }
        // With more than one conflict, the sameexist2 text gets {0} = conflictCount[0] and {1} =
        // conflicts.size(), e.g. 2 and 5; with exactly one, the sameexist text is followed by the
        // file name.
        OverwriteDialog dlg = new OverwriteDialog(this, activity, activity.getString(request.mode == 3 ? R.string.movefile6 : R.string.movefile4), conflicts.size() > 1 ? activity.getString(R.string.sameexist2).replace("{0}", String.valueOf(conflictCount[0])).replace("{1}", String.valueOf(conflicts.size())) : AppUtils.styleParagraphs(activity.getString(R.string.sameexist) + "\n\n" + fileName), activity.getString(R.string.overwrite), neutralText);
        if (!skipCountdown) {
            dlg.onShown();
        }
        if (offerShowAgain) {
            boolean z = true;
            dlg.setShowAgainVisible(true);
            String string = activity.getString(R.string.copythanopen2);
            // The checkbox starts checked only when bit 0x40000 of fileOpt2 is set.
            if ((MainActivity.fileOpt2 & 0x40000) == 0) {
                z = false;
            }
            dlg.setShowAgain(string, z);
        }
        dlg.resizeDialog();
    }
}
