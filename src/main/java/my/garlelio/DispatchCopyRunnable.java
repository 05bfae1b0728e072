/*
 * Runs on the UI thread and chooses between the progress dialog and the plain copy dialog for a
 * transfer whose parameters are held by PostToUiRunnable.
 */
package my.garlelio;

import app.archive.CloudFile;
import app.archive.StorageConstants;

class DispatchCopyRunnable implements Runnable {

    PostToUiRunnable owner;

    DispatchCopyRunnable(PostToUiRunnable owner2) {
        this.owner = owner2;
    }

    @Override
    public void run() {
        // More than one source is required, plus either a first-source type above FLAG_16 with bit
        // 0x200 of fileOpt2 set, or a total above 1 MiB (1048576 bytes). Three files totalling 2
        // MiB take the progress dialog; a single source always takes the copy dialog.
        if (owner.sourceFiles.size() > 1 &&
                (((((CloudFile) owner.sourceFiles.get(0)).type() > StorageConstants.FLAG_16) && (MainActivity.fileOpt2 & 0x200) != 0)
                        || owner.totalBytes > 1024 * 1024)) {
            BookmarkChecker.runProgressDialog(owner.activity, owner.sourceFiles, owner.targetFiles, owner.mode, owner.showAgain, owner.totalBytes, owner.onDone);
        } else {
            BookmarkChecker.runCopyDialog(owner.activity, owner.sourceFiles, owner.targetFiles, owner.mode, owner.showAgain, owner.totalBytes, owner.onDone);
        }
    }
}
