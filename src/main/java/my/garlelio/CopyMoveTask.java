/*
 * Copies or moves a list of items in the background. Each source/target pair becomes a
 * CopyItemTask on a shared thread pool; this task waits for the pool, then reports the outcome on
 * the progress views. Progress counters, the result code and some scratch collections are shared
 * with the item tasks, and progressBytes serves as the lock for the counters. In mode 3 the
 * folders collected during the run are deleted afterwards, deepest first. onDone is started on a
 * new thread after the dialogs are dismissed.
 */
package my.garlelio;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.archive.CloudFile;
import app.archive.DocumentFile;
import app.archive.StorageConstants;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.maru2.R;

class CopyMoveTask extends AsyncTask<Dialog, Long, Integer> {

    int mode;
    Runnable onDone;
    /**
     * Start time in uptime milliseconds, set when the loop begins and used for the speed shown in
     * progress updates.
     */
    final long[] startTimes = new long[1];
    /**
     * The latest submitted source of type FLAG_256, FLAG_512 or FLAG_8192, closed once all items
     * have finished.
     */
    final CloudFile[] lastItem = new CloudFile[1];
    boolean isDownload;
    /**
     * Index 0 is the byte count shown as progress and index 1 is the count divided by elapsed time
     * to give the speed; both are read under a lock on this array.
     */
    final long[] progressBytes = new long[2];
    /**
     * Shared one-element result slot; the caller's array is kept, so codes written here are
     * visible to whoever passed it in.
     */
    final int[] resultCode;
    TextView statusView;
    NumberProgressBar progressBar;
    List sourceFiles;
    TextView progressText;
    ThreadPoolExecutor executor;
    boolean showProgress;
    boolean progressInKiB;
    long totalBytes;
    Activity activity;
    List targetFiles;

    CopyMoveTask(List sourceFiles2, List targetFiles2, ThreadPoolExecutor executor2, int[] resultCode2, int mode2, boolean showProgress2, boolean isDownload2, TextView progressText2, TextView statusView2, long totalBytes2, boolean progressInKiB2, NumberProgressBar progressBar2, Runnable onDone2, Activity activity2) {
        this.sourceFiles = sourceFiles2;
        this.targetFiles = targetFiles2;
        this.executor = executor2;
        this.resultCode = resultCode2;
        this.mode = mode2;
        this.showProgress = showProgress2;
        this.isDownload = isDownload2;
        this.statusView = progressText2;
        this.progressText = statusView2;
        this.totalBytes = totalBytes2;
        this.progressInKiB = progressInKiB2;
        this.progressBar = progressBar2;
        this.onDone = onDone2;
        this.activity = activity2;
    }

    @Override
    protected Integer doInBackground(Dialog... params) {
        long[] ftpLastSync = new long[1];
        ArrayList dirsToDelete = new ArrayList();
        // One flag per source index, handed to every item task along with the FTP sync time and
        // the folder list.
        boolean[] progressAuxDone = new boolean[this.sourceFiles.size()];
        startTimes[0] = SystemClock.uptimeMillis();
        for (int i = 0; i < this.sourceFiles.size(); i++) {
            CloudFile sourceFile = (CloudFile) this.sourceFiles.get(i);
            DocumentFile targetFile = (DocumentFile) this.targetFiles.get(i);
            // Only these three types are remembered, and only the last one submitted is closed at
            // the end.
            if (sourceFile.type() == StorageConstants.FLAG_256 || sourceFile.type() == StorageConstants.FLAG_512 || sourceFile.type() == StorageConstants.FLAG_8192) {
                lastItem[0] = sourceFile;
            }
            // The index lets each item task use its own slot in progressAuxDone; targetFiles must
            // have at least as many entries as sourceFiles.
            executor.execute(new CopyItemTask(this, sourceFile, targetFile, ftpLastSync, dirsToDelete, progressAuxDone, i));
            // Checked after each submission, so a cancellation already recorded stops further
            // items from being queued.
            if (resultCode[0] == BookmarkChecker.RESULT_CANCELLED) {
                return BookmarkChecker.RESULT_CANCELLED;
            }
        }
        try {
            // Blocks for at most 30 minutes. An exception while waiting turns the result into
            // RESULT_FAILED unless it is already RESULT_CANCELLED.
            executor.awaitTermination(30, TimeUnit.MINUTES);
        } catch (Exception ignored) {
            if (resultCode[0] != BookmarkChecker.RESULT_CANCELLED) {
                resultCode[0] = BookmarkChecker.RESULT_FAILED;
            }
        }
        synchronized (progressBytes) {
            // A final update under the counter lock so the view shows the last byte count.
            publishProgress(progressBytes[0]);
        }
        CloudFile lastItem2 = lastItem[0];
        if (lastItem2 != null) {
            lastItem2.close();
        }
        // A failure returns before any folder is deleted.
        if (resultCode[0] == BookmarkChecker.RESULT_FAILED) {
            return BookmarkChecker.RESULT_FAILED;
        }
        if (resultCode[0] == BookmarkChecker.RESULT_CANCELLED) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
            // cancel branch there is reached only through the early return inside the loop.
            cancel(true);
            ProgressDialogs.dismissAll();
            return BookmarkChecker.RESULT_CANCELLED;
        }
        if (mode == 3 && dirsToDelete.size() > 0) {
            // deepest folders first
            dirsToDelete.sort(new Comparator<CloudFile>() {
                @Override
                public int compare(CloudFile o1, CloudFile o2) {
                    // More path segments sort first: "/a/b/c" splits into 4 parts and "/a/b" into
                    // 3, so the child is removed before its parent.
                    return o2.getAbsolutePath().split("/").length - o1.getAbsolutePath().split("/").length;
                }
            });
            for (Object obj : dirsToDelete) {
                CloudFile dir = (CloudFile) obj;
                // A folder that still has entries, or fails to delete, stops the loop with
                // RESULT_MOVE_FAILED and leaves the remaining folders in place.
                if (dir.listEntries(null).size() > 0 || !dir.delete()) {
                    this.resultCode[0] = BookmarkChecker.RESULT_MOVE_FAILED;
                    return this.resultCode[0];
                }
            }
        }
        this.resultCode[0] = BookmarkChecker.RESULT_OK;
        return this.resultCode[0];
    }

    /** Lets the item tasks publish: AsyncTask.publishProgress is protected. */
    void publishProgress(long bytes) {
        super.publishProgress(bytes);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Once a UI error has been recorded, later updates are skipped.
        if (resultCode[0] == BookmarkChecker.RESULT_UI_ERROR) return;
        try {
            if (isDownload) {
                statusView.setText(R.string.downloading);
            } else if (mode == 3) {
                statusView.setText(R.string.moving);
            } else {
                statusView.setText(R.string.copying);
            }
            // The values passed in are not used; the numbers are read straight from progressBytes.
            synchronized (progressBytes) {
                // Speed is progressBytes[1] * 1000 divided by the elapsed milliseconds, with a
                // floor of 1 to avoid division by zero; 5000000 after 2000 ms shows
                // formatFileSize(2500000) per second.
                progressText.setText(AppUtils.formatFileSize(progressBytes[0]) + "/" + AppUtils.formatFileSize(totalBytes) + " (" + AppUtils.formatFileSize((progressBytes[1] * 1000L) / Math.max(1L, SystemClock.uptimeMillis() - startTimes[0])) + "/s)");
                // Byte counts above Integer.MAX_VALUE do not fit the int cast; in KiB mode, 3 GiB
                // (3221225472 bytes) becomes 3145728.
                progressBar.setProgress((int) (progressInKiB ? progressBytes[0] / 1024 : progressBytes[0]));
            }
        } catch (Exception ignored) {
            resultCode[0] = BookmarkChecker.RESULT_UI_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A cancelled run closes the dialogs at once and starts onDone on a new thread, not the UI
        // thread.
        if (result == BookmarkChecker.RESULT_CANCELLED) {
            ProgressDialogs.dismissAll();
            if (onDone != null) {
                new Thread(onDone).start();
            }
            return;
        }
        // Each known failure code gets its own message in the warn colour, and the dialog stays up
        // for 1000 ms before it is dismissed and onDone starts.
        if (result != BookmarkChecker.RESULT_OK) {
            try {
                if (result == BookmarkChecker.RESULT_NOT_FOUND) {
                    statusView.setText(R.string.notfound);
                } else if (result == BookmarkChecker.RESULT_NO_PERMISSION) {
                    statusView.setText(R.string.noperm);
                } else if (result == BookmarkChecker.RESULT_SAME_EXISTS) {
                    statusView.setText(R.string.sameexist4);
                } else if (result == BookmarkChecker.RESULT_MOVE_FAILED) {
                    statusView.setText(R.string.movefail);
                } else {
                    statusView.setText(R.string.err);
                }
                statusView.setTextColor(activity.getResources().getColor(R.color.warn_text));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogs.dismissAll();
                        if (onDone != null) {
                            new Thread(onDone).start();
                        }
                    }
                }, 1000);
                return;
            } catch (Exception ignored) {
                resultCode[0] = BookmarkChecker.RESULT_UI_ERROR;
            }
        } else {
            // On success the end message is set, then the dialogs are dismissed and onDone starts
            // at once.
            try {
                if (isDownload) {
                    statusView.setText(R.string.downloadend);
                } else if (mode == 3) {
                    progressText.setText(R.string.moveend);
                } else {
                    progressText.setText(R.string.copyend);
                }
                ProgressDialogs.dismissAll();
                if (onDone != null) {
                    new Thread(onDone).start();
                }
                return;
            } catch (Exception ignored) {
                resultCode[0] = BookmarkChecker.RESULT_UI_ERROR;
            }
        }
        // Reached only when updating the views threw; the dialogs are closed but onDone is not
        // started.
        ProgressDialogs.dismissAll();
    }
}
