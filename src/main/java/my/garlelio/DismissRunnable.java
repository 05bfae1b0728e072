/*
 * Closes the waiting dialog captured by a DeleteRunnable; it is posted to the UI thread.
 */
package my.garlelio;

class DismissRunnable implements Runnable {
    final DeleteRunnable instance;

    DismissRunnable(DeleteRunnable instance) {
        this.instance = instance;
    }

    @Override
    public void run() {
        AppUtils.dismissQuietly(instance.dialog);
    }
}
