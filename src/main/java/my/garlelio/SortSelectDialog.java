/*
 * Takes the chosen sort position and opens SortOptionsDialog to choose the final code, unless the
 * activity is finishing.
 */
package my.garlelio;

import android.app.Activity;

import my.maru2.R;

class SortSelectDialog extends ListDialog {
    final MainMenuAction menu;

    SortSelectDialog(MainMenuAction menu, Activity activity, String title, String[] items, int index) {
        super(activity, title, items, index);
        this.menu = menu;
    }

    @Override
    public void onChosen() {
        if (!menu.mainActivity.isFinishing()) {
            SortOptionsDialog dialog = new SortOptionsDialog(this, menu.mainActivity, menu.mainActivity.getString(R.string.selectsort3), menu.mainActivity.getString(R.string.selectsort3_desc),
                    menu.mainActivity.getString(R.string.selectsort3_dir),
                    menu.mainActivity.getString(R.string.selectsort3_file)
            );
            dialog.onShown();
            dialog.resizeDialog();
        } else {
            // A finishing activity skips the options dialog and applies the same code as a
            // confirm. For example, position 1 gives 7 and position 4 gives 12.
            menu.mainActivity.setSortOrder(
                    selectedIndex < 2 ? selectedIndex + 6 : selectedIndex + 8
            );
        }
    }
}
