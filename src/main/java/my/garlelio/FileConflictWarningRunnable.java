/*
 * Runs on the UI thread when the conflict check returns a negative result. It runs the owner's
 * onDone, closes progress dialogs and shows a warning naming the source item with the file2folder
 * text.
 */
package my.garlelio;

import my.maru2.R;

class FileConflictWarningRunnable implements Runnable {

    ConflictCheckRunnable checker;
    String fileName;

    FileConflictWarningRunnable(ConflictCheckRunnable checker2, String fileName2) {
        this.checker = checker2;
        this.fileName = fileName2;
    }

    @Override
    public void run() {
        if (checker.owner.onDone != null) {
            // onDone runs synchronously here on the UI thread, before the dialog appears.
            checker.owner.onDone.run();
        }
        ProgressDialogs.dismissAll();
        new MessageDialog(checker.owner.activity, checker.owner.activity.getString(R.string.warning), AppUtils.styleParagraphs(checker.owner.activity.getString(R.string.sameexist4) + "\n\n" + fileName + " (" + checker.owner.activity.getString(R.string.file2folder) + ")"), false, false).resizeDialog();
    }
}
