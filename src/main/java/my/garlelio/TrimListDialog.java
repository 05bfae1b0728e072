/*
 * Confirmation that trims missing files from the list. On confirm it removes both bookmark keys
 * for each missing path in one edit, applies it, then saves the file lists with those files and
 * refreshes the page.
 */
package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

class TrimListDialog extends MessageDialog {
    final TrimListRunnable instance;

    TrimListDialog(TrimListRunnable instance, Activity activity, CharSequence title, CharSequence message) {
        super(activity, title, message);
        this.instance = instance;
    }

    @Override
    public void onConfirmed() {
        SharedPreferences pref = instance.activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The raw List field is cast to File, matching the list that trimMissing builds and passes
        // through TrimListRunnable.
        for (File f : (List<File>) instance.notFoundFiles) {
            String f1 = f.getAbsolutePath();
            editor.remove("bm-img-" + f1);
            editor.remove("bm-txt-" + f1);
        }
        editor.apply();
        instance.callback.saveFileLists(instance.notFoundFiles, null, pref);
        instance.activity.refreshPage();
    }
}
