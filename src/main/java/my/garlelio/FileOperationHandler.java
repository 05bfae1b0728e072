/*
 * Name dialog used before a transfer into a newly created folder. Once the folder is created, it
 * records the destination, clears pending browser state, and starts ConflictCheckRunnable in the
 * background with the source and the new folder as its only target. The fields are read back by
 * ConflictCheckRunnable and, through it, by the warning and start runnables.
 */
package my.garlelio;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import app.archive.CloudFile;
import app.archive.DocumentFile;

class FileOperationHandler extends NewNameDialog {

    CloudFile sourceFile;
    Runnable onDone;
    /**
     * When false, ConflictCheckRunnable skips collectFiles and goes straight to the free-space
     * check.
     */
    boolean checkConflicts;
    MainActivity activity;
    MainActivity.TransferRequest request;
    File targetFile;

    FileOperationHandler(Activity activity2, String desc, String title, File file, String caption, String desc1, boolean z, File targetFile2, MainActivity activity3, CloudFile sourceFile3, boolean checkConflicts2, Runnable onDone2, MainActivity.TransferRequest request2) {
        super(activity2, desc, title, file, caption, desc1, z);
        this.targetFile = targetFile2;
        this.activity = activity3;
        this.sourceFile = sourceFile3;
        this.checkConflicts = checkConflicts2;
        this.onDone = onDone2;
        this.request = request2;
    }

    @Override
    public void onCreated(File fileOrDir, boolean isDirectory) {
        String targetPath = this.targetFile.getAbsolutePath();
        // External paths are wrapped through DocumentFile.fromFile with the activity; any other
        // path is used directly.
        DocumentFile targetFolder = BookmarkChecker.isExternalPath(targetPath) ? DocumentFile.fromFile(this.targetFile, this.activity) : new DocumentFile(targetPath);
        // The destination is saved before the background work starts.
        MainActivity.lastDest = targetPath;
        MainActivity.savePreferences(this.activity);
        this.activity.cancelPageWork();
        MainActivity.pendingAction = null;
        MainActivity.fileBrowser.deleteFile(null);
        // The target is the child of the destination named after the created item, not the item
        // passed in.
        DocumentFile folder = targetFolder.child(fileOrDir.getName());
        // Single-element lists pair one source with one target, since the later steps index the
        // two lists together.
        ArrayList sourceFiles = new ArrayList();
        ArrayList targets = new ArrayList();
        sourceFiles.add(this.sourceFile);
        targets.add(folder);
        AppUtils.runInBackground(new ConflictCheckRunnable(this, sourceFiles, folder, targets, targetFolder), this.activity);
    }
}
