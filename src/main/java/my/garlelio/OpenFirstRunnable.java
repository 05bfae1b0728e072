package my.garlelio;

/**
 * Posted to the UI thread by OpenItemRunnable. The path is the tab-prefixed position string built
 * there.
 */
class OpenFirstRunnable implements Runnable {
    final OpenItemRunnable openItemRunnable;
    final String path;

    OpenFirstRunnable(OpenItemRunnable openItemRunnable, String path) {
        this.openItemRunnable = openItemRunnable;
        this.path = path;
    }
    public void run() {
        MainActivity.instance.openFile(openItemRunnable.viewShowListener.itemClickListener.structureActivity.rootDir,
                path, false, false, 4, 1, false);
    }
}
