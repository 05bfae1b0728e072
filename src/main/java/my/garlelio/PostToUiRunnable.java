/*
 * Holds the parameters of one transfer and, when run on any thread, posts DispatchCopyRunnable to
 * the activity's UI thread, which reads these fields to pick the dialog.
 */
package my.garlelio;

import android.app.Activity;

import java.util.List;

class PostToUiRunnable implements Runnable {

    Activity activity;
    long totalBytes;
    List targetFiles;
    int mode;
    /**
     * Passed through unchanged as the showAgain argument of both dialog starters.
     */
    boolean showAgain;
    Runnable onDone;
    List sourceFiles;

    PostToUiRunnable(Activity activity2, List sourceFiles2, long totalBytes2, List targetFiles2, int mode2, boolean showAgain2, Runnable onDone2) {
        this.activity = activity2;
        this.sourceFiles = sourceFiles2;
        this.totalBytes = totalBytes2;
        this.targetFiles = targetFiles2;
        this.mode = mode2;
        this.showAgain = showAgain2;
        this.onDone = onDone2;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new DispatchCopyRunnable(this));
    }
}
