/*
 * Runs on the UI thread once ConflictCheckRunnable has found no conflict and enough space, and
 * starts the dialog for the transfer.
 */
package my.garlelio;

class StartCopyRunnable implements Runnable {

    ConflictCheckRunnable checker;
    long totalBytes;
    Runnable onDone;

    StartCopyRunnable(ConflictCheckRunnable checker2, long totalBytes2, Runnable onDone2) {
        this.checker = checker2;
        this.totalBytes = totalBytes2;
        this.onDone = onDone2;
    }

    @Override
    public void run() {
        // More than one source and more than 1 MiB (1048576 bytes) selects the progress dialog;
        // anything else, such as a single source, gets the copy dialog. Unlike
        // DispatchCopyRunnable there is no type or option test, and showAgain is always true.
        if (checker.sourceFiles.size() > 1 && totalBytes > 1024 * 1024) {
            BookmarkChecker.runProgressDialog(checker.owner.activity, checker.sourceFiles, checker.targets, checker.owner.request.mode, true, totalBytes, onDone);
        } else {
            BookmarkChecker.runCopyDialog(checker.owner.activity, checker.sourceFiles, checker.targets, checker.owner.request.mode, true, totalBytes, onDone);
        }
    }
}
