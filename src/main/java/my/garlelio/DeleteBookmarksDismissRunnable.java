/*
 * Dismisses the waiting dialog held by a DeleteBookmarksRunnable, and is posted to the UI thread
 * once the bookmark-path deletion ends.
 */
package my.garlelio;

class DeleteBookmarksDismissRunnable implements Runnable {
    final DeleteBookmarksRunnable instance;

    DeleteBookmarksDismissRunnable(DeleteBookmarksRunnable instance) {
        this.instance = instance;
    }

    @Override
    public void run() {
        AppUtils.dismissQuietly(instance.dialog);
    }
}
