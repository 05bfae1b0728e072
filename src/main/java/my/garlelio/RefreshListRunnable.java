/*
 * Runs after a transfer started by ConflictCheckRunnable. It marks the new folder's name for
 * selection, then calls fileBrowser.deleteFile with the destination folder.
 */
package my.garlelio;

class RefreshListRunnable implements Runnable {

    ConflictCheckRunnable checker;

    RefreshListRunnable(ConflictCheckRunnable checker2) {
        this.checker = checker2;
    }

    @Override
    public void run() {
        // Set first, before the browser call.
        FilesystemFragmentV21.pendingSelectName = checker.folder.name();
        MainActivity.fileBrowser.deleteFile(checker.parent);
    }
}
