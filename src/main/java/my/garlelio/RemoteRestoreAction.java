/*
 * List dialog whose choice starts a remote restore. It shows a waiting dialog whose
 * RestoreShowListener starts the download once the dialog appears. selectedIndex is passed on to
 * restoreBackup and confirmRestore.
 */
package my.garlelio;

import android.app.Activity;

class RemoteRestoreAction extends ListDialog {
    final MainActivity mainActivity;

    RemoteRestoreAction(MainActivity mainActivity, Activity activity, String title, String[] items, int index) {
        super(activity, title, items, index);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onChosen() {
        AppUtils.showWaitingDialog(mainActivity, new RestoreShowListener(this));
    }
}
