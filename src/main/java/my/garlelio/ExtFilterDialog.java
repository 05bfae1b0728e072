/*
 * Rebuilds the MainActivity.fileFilter bitmask from the checked boxes of the extension list, saves
 * the preferences, and then calls fileBrowser.deleteFile(null).
 */
package my.garlelio;

import android.app.Activity;

class ExtFilterDialog extends CheckListDialog {
    final MainMenuAction menu;

    ExtFilterDialog(MainMenuAction menu, Activity activity, String title, String[] items, boolean[] checked) {
        super(activity, title, items, checked);
        this.menu = menu;
    }

    @Override
    public void onChecked(boolean[] checked) {
        // The checked array must have at least eight entries, in the order MainMenuAction builds
        // it. Items 4 and 5 set 0x20 and 0x10 in that order, not ascending bit order. For example,
        // checking items 0 and 4 gives 1 | 0x20 = 0x21.
        MainActivity.fileFilter = 0;
        if(checked[0])
            MainActivity.fileFilter |= 1;
        if(checked[1])
            MainActivity.fileFilter |= 2;
        if(checked[2])
            MainActivity.fileFilter |= 4;
        if(checked[3])
            MainActivity.fileFilter |= 8;
        if(checked[4])
            MainActivity.fileFilter |= 0x20;
        if(checked[5])
            MainActivity.fileFilter |= 0x10;
        if(checked[6])
            MainActivity.fileFilter |= 0x100000;
        if(checked[7])
            MainActivity.fileFilter |= 0x200000;
        MainActivity.savePreferences(menu.mainActivity);
        MainActivity.fileBrowser.deleteFile(null);
    }
}
