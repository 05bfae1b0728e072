/*
 * Starts the background deletion of the given files and their sub-entry map as soon as the waiting
 * dialog appears. It hands that dialog along so it can be dismissed afterwards.
 */
package my.garlelio;

import android.content.DialogInterface;

import java.util.HashMap;
import java.util.List;

class DeleteBookmarksShowListener implements DialogInterface.OnShowListener {
    final DeleteDialog instance;
    final List files;
    final HashMap map;

    DeleteBookmarksShowListener(DeleteDialog instance, List files, HashMap map) {
        this.instance = instance;
        this.files = files;
        this.map = map;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AppUtils.runInBackground(new DeleteBookmarksRunnable(this, dialog), null);
    }

}
