/*
 * Finishes an open after StorageUtils.showDownloadDialog by reading codes[0] from the array shared
 * with that dialog.
 */
package my.garlelio;

import app.archive.StorageConstants;

class OpenFileDoneTask implements Runnable {

    OpenFileDoneTask(OpenFileUiTask uiTask, int[] codes) {
        this.uiTask = uiTask;
        this.codes = codes;
    }

    final OpenFileUiTask uiTask;

    final int[] codes;

    @Override
    public void run() {
        if (codes[0] == StorageUtils.STATE_SUCCESS) {
            uiTask.task.done.run();
            return;
        }

        // The kind must equal BIT_31 | BIT_2048 exactly, so an entry with any further bit set gets
        // no offline hint, and every other failure does nothing.
        if (uiTask.task.entry.getKind() ==
                (StorageConstants.BIT_31 | StorageConstants.BIT_2048)) {
            OpenFileTask openTask = uiTask.task;
            StorageUtils.showOfflineHint(openTask.activity, AppUtils.getExtension(openTask.entry.name()));
        }
    }

}
