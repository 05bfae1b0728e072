/*
 * Runs on the UI thread when the conflict check returns a positive result. onDone runs first,
 * progress dialogs close, and the warning names the source item with the folder2file text.
 */
package my.garlelio;

import my.maru2.R;

class FolderConflictWarningRunnable implements Runnable {

    ConflictCheckRunnable checker;
    String folderName;

    FolderConflictWarningRunnable(ConflictCheckRunnable checker2, String folderName2) {
        this.checker = checker2;
        this.folderName = folderName2;
    }

    @Override
    public void run() {
        if (checker.owner.onDone != null) {
            // A synchronous call on the UI thread, made before the dialog is shown.
            checker.owner.onDone.run();
        }
        ProgressDialogs.dismissAll();
        new MessageDialog(checker.owner.activity, checker.owner.activity.getString(R.string.warning), AppUtils.styleParagraphs(checker.owner.activity.getString(R.string.sameexist4) + "\n\n" + folderName + " (" + checker.owner.activity.getString(R.string.folder2file) + ")"), false, false).resizeDialog();
    }
}
