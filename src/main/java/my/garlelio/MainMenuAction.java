/*
 * Handles the main menu choice. Position 0 opens the sort dialog, 1 the extension filter, and 2
 * the preview mode. Each branch first turns the current bits of MainActivity.sortFlags or
 * fileFilter into the starting selection of the dialog it opens. Any other position does nothing.
 */
package my.garlelio;

import android.app.Activity;

import my.maru2.R;

class MainMenuAction extends ListDialog {
    final MainActivity mainActivity;

    MainMenuAction(MainActivity mainActivity, Activity activity, String title, String[] items, int index) {
        super(activity, title, items, index);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onChosen() {
        if (selectedIndex == 0) {
            // the low byte of listFlags holds the sort mode
            int index = MainActivity.sortFlags & 0xff;
            // Turns the stored sort code into one of the eight dialog positions. Codes 8/9 and
            // 14/15 become 6/7. Codes 0, 1, 6 and 7 become 0, 1, 0 and 1. Codes 2–5 stay as they
            // are, and 10–13 become 2–5. For example, 11 % 8 = 3. This mirrors SortSelectDialog
            // and SortOptionsDialog, which encode a position p back as p+6, p+8 or p+2.
            if (index == 8 || index == 9)
                index -= 2;
            else if (index == 14 || index == 15)
                index -= 8;
            else if (index == 0 || index == 1 || index == 6 || index == 7)
                index = index % 6;
            else
                index = index % 8;

            new SortSelectDialog(this, mainActivity, mainActivity.getString(R.string.selectsort2), new String[]{mainActivity.getString(R.string.sort_name_up),
                    mainActivity.getString(R.string.sort_name_dw),
                    mainActivity.getString(R.string.sort_date_up),
                    mainActivity.getString(R.string.sort_date_dw),
                    mainActivity.getString(R.string.sort_size_up),
                    mainActivity.getString(R.string.sort_size_dw),
                    mainActivity.getString(R.string.sort_ext_up),
                    mainActivity.getString(R.string.sort_ext_dw)},
                    index
            ).showDialog();
        } else if (selectedIndex == 1) {
            // The array order must match ExtFilterDialog.onChecked: positions 4 and 5 test 0x20
            // and 0x10.
            new ExtFilterDialog(this, mainActivity, mainActivity.getString(R.string.extfilter), mainActivity.getResources().getStringArray(R.array.file_ext),
                    new boolean[]{
                            (MainActivity.fileFilter & 1) != 0, (MainActivity.fileFilter & 2) != 0, (MainActivity.fileFilter & 4) != 0,
                            (MainActivity.fileFilter & 8) != 0, (MainActivity.fileFilter & 0x20) != 0, (MainActivity.fileFilter & 0x10) != 0,
                            (MainActivity.fileFilter & 0x100000) != 0, (MainActivity.fileFilter & 0x200000) != 0
                    }
            ).showDialog();
        } else if (selectedIndex == 2) {
            // bits 24-27 of listFlags hold the preview mode
            int currentMode = (MainActivity.sortFlags >> 24) & 0x0f;
            // Mode 9 maps to list position 4 (detail) and mode 4 maps to position 1. Modes 0–3
            // keep their value as the position.
            int previewType = currentMode;
            // Keeps bits 28–31 for the folder dialog. For example, sortFlags 0x19000005 gives
            // currentMode 9, previewType 4 and flag 0x10000000.
            int flag = MainActivity.sortFlags & 0xf0000000;
            if (previewType == 9)
                previewType = 4;
            else if (previewType == 4)
                previewType = 1;

            // previewType is passed twice: once as the selected row, and once as initialIndex,
            // which PreviewDialog compares against after clearing the mode.
            new PreviewDialog(this, mainActivity, mainActivity.getString(R.string.preview), new String[]{
                    mainActivity.getString(R.string.preview_simple),
                    mainActivity.getString(R.string.preview_simple_tile),
                    mainActivity.getString(R.string.preview_simple_tile2),
                    mainActivity.getString(R.string.preview_simple_tile3),
                    mainActivity.getString(R.string.preview_detail)
            },
                    previewType, currentMode, flag, previewType).showDialog();
        }
    }
}
