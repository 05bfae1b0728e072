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
        // Cleared first so unchecked rows drop their bit.
        MainActivity.extFilter = 0;
        if(checked[0])
            MainActivity.extFilter |= 1;
        if(checked[1])
            MainActivity.extFilter |= 2;
        if(checked[2])
            MainActivity.extFilter |= 4;
        if(checked[3])
            MainActivity.extFilter |= 8;
        // Rows 4 and 5 set 0x20 and 0x10 in that order, mirroring the array built in
        // MainMenuAction.
        if(checked[4])
            MainActivity.extFilter |= 0x20;
        if(checked[5])
            MainActivity.extFilter |= 0x10;
        if(checked[6])
            MainActivity.extFilter |= 0x100000;
        if(checked[7])
            MainActivity.extFilter |= 0x200000;
        // Settings are saved before the list reloads with the new filter.
        MainActivity.saveSettings(menu.mainActivity);
        MainActivity.fileBrowser.deleteFile(null);
    }
}
