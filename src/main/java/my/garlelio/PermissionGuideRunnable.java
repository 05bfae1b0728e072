/*
 * Shows the permission guide for one file and keeps at most one on screen through
 * MainActivity.currentPageView.
 */
package my.garlelio;

import android.net.Uri;

import java.io.File;

import my.maru2.R;

class PermissionGuideRunnable implements Runnable {

    MainActivity activity;
    File file;
    Uri uri;

    PermissionGuideRunnable(MainActivity activity2, File file2, Uri uri2) {
        this.activity = activity2;
        this.file = file2;
        this.uri = uri2;
    }

    @Override
    public void run() {
        // Returns while the dialog held in currentPageView is still showing, so repeated calls do
        // not stack dialogs.
        if (MainActivity.currentPageView != null && MainActivity.currentPageView.dialog.isShowing()) return;
        // {0} in the guide text is replaced by the file's name; uri is kept for the tree picker.
        MainActivity.currentPageView = new PermissionGuideDialog(this, activity, activity.getString(R.string.guide_needperm2).replace("{0}", file.getName()), R.drawable.perm_guide2, R.string.info);
        MainActivity.currentPageView.resizeDialog();
    }
}
