/*
 * Runs on the UI thread after the cache check: a positive code shows the download dialog, and any
 * other code runs the done callback at once.
 */
package my.garlelio;

class OpenFileUiTask implements Runnable {

    OpenFileUiTask(OpenFileTask task, int code__) {
        this.task = task;
        this.code = code__;
    }

    final OpenFileTask task;

    final int code;

    @Override
    public void run() {
        if (code > 0) {

            // The preset in codes[0] is CHOICE_ALWAYS for modeOne when ani2's low byte is 255,
            // otherwise CHOICE_ONCE for remote files, otherwise the default 0.
            int[] codes = new int[1];
            if (task.mode == ShareUtils.modeOne && (MainActivity.ani2 & 0xff) == 255) {
                codes[0] = StorageUtils.CHOICE_ALWAYS;
            }
            else if (task.remote) {
                codes[0] = StorageUtils.CHOICE_ONCE;
            }

            OpenFileTask openTask = task;
            StorageUtils.showDownloadDialog(openTask.activity, openTask.entry, openTask.file, codes, new OpenFileDoneTask(this, codes), false);
        }
        else {
            task.done.run();
        }

    }

}
