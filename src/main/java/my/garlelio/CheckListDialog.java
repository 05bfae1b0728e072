package my.garlelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import my.maru2.R;

/**
 * Multi-choice list with OK and Cancel. OK passes the ticks to onChecked; Cancel, back and any
 * other close leave them unreported. The caller's array is not changed.
 */
public class CheckListDialog {
    private final Activity activity;
    private final String title;
    private final String[] items;
    private final boolean[] checked;

    public CheckListDialog(Activity activity, String title, String[] items, boolean[] checked) {
        this.activity = activity;
        this.title = title;
        this.items = items;
        this.checked = checked.clone();
    }

    public void onChecked(boolean[] checked) {
    }

    public void showDialog() {
        // Showing a dialog on a finishing activity would fail.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
                .setTitle(title)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onChecked(checked);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
