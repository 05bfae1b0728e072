package my.garlelio;

/**
 * Runs on the UI thread after ArchiveLoadRunnable caches a file. It refreshes the list, then
 * closes the waiting dialog.
 */
class ArchiveRefreshRunnable implements Runnable {
    final ArchiveLoadRunnable archiveLoadRunnable;

    ArchiveRefreshRunnable(ArchiveLoadRunnable archiveLoadRunnable) {
        this.archiveLoadRunnable = archiveLoadRunnable;
    }
    public void run() {
        archiveLoadRunnable.archiveShowListener.itemClickListener.structureActivity.refreshList();
        AppUtils.dismissQuietly(archiveLoadRunnable.dialog);
    }
}
