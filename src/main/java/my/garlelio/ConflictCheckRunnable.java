/*
 * Runs off the UI thread once a new folder name is chosen. It checks the source against the
 * destination for conflicts, then checks free space, before any copy starts. Results go back to
 * the UI thread as either a warning or a StartCopyRunnable that carries the byte total and a
 * RefreshListRunnable to run when done.
 */
package my.garlelio;

import java.util.ArrayList;

import app.archive.DocumentFile;

class ConflictCheckRunnable implements Runnable {

    FileOperationHandler owner;
    DocumentFile folder;
    ArrayList targets;
    DocumentFile parent;
    ArrayList sourceFiles;

    ConflictCheckRunnable(FileOperationHandler owner2, ArrayList sourceFiles2, DocumentFile folder2, ArrayList targets2, DocumentFile parent2) {
        this.owner = owner2;
        this.sourceFiles = sourceFiles2;
        this.folder = folder2;
        this.targets = targets2;
        this.parent = parent2;
    }

    @Override
    public void run() {
        // Conflicts are tested only when the owning dialog asked for it; a zero result falls
        // through to the space check.
        if (owner.checkConflicts) {
            int conflict = BookmarkChecker.collectFiles(owner.sourceFile, sourceFiles, folder, targets, null, null);
            // A positive result shows FolderConflictWarningRunnable's message and a negative one
            // FileConflictWarningRunnable's; both end the run without copying.
            if (conflict > 0) {
                owner.activity.runOnUiThread(new FolderConflictWarningRunnable(this, owner.sourceFile.name()));
                return;
            } else if (conflict < 0) {
                owner.activity.runOnUiThread(new FileConflictWarningRunnable(this, owner.sourceFile.name()));
                return;
            }
        }
        // Only the first target is passed, so targets must not be empty; a negative total stops
        // the run without starting a copy.
        long totalBytes = BookmarkChecker.checkFreeSpace(owner.activity, sourceFiles, owner.onDone, (DocumentFile) targets.get(0));
        if (totalBytes < 0) return;
        owner.activity.runOnUiThread(new StartCopyRunnable(this, totalBytes, new RefreshListRunnable(this)));
    }
}
