/*
 * Starts the restore once the waiting dialog is on screen. It names a cache file from the current
 * uptime in milliseconds and hands a DownloadTask and a RestoreTask to AppUtils.runAsyncTask.
 * counters (three ints) and resultName are the state the two tasks share through this object.
 */
package my.garlelio;

import android.content.DialogInterface;
import android.os.SystemClock;

import java.io.File;

class RestoreShowListener implements DialogInterface.OnShowListener {
    final RemoteRestoreAction action;
    int[] counters;
    String resultName;

    RestoreShowListener(RemoteRestoreAction action) {
        this.action = action;
        counters = new int[3];
    }

    @Override
    public void onShow(DialogInterface dialog) {
        File file = new File(action.mainActivity.getCacheDir(), String.valueOf(SystemClock.uptimeMillis()));
        AppUtils.runAsyncTask(new DownloadTask(this, file), new RestoreTask(this, dialog, file), action.mainActivity);
    }
}
