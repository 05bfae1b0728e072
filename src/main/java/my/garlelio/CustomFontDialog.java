/*
 * List dialog of custom font files. Cancelling unticks the custom button and restores the button
 * for the current typeface; choosing shows a waiting dialog whose show listener applies the picked
 * font.
 */
package my.garlelio;

import android.app.Activity;

import java.util.List;

class CustomFontDialog extends ListDialog {
    final FontSetupActivity owner;
    final List list;

    CustomFontDialog(FontSetupActivity owner, Activity context, String title, String[] items, int selectedIndex, List list) {
        super(context, title, items, selectedIndex);
        this.owner = owner;
        this.list = list;
    }

    @Override
    public void onCancelled() {
        owner.customButton.setChecked(false);
        owner.updateFontSelection();
    }

    @Override
    public void onChosen() {
        AppUtils.showWaitingDialog(owner, new CustomFontShowListener(this));
    }
}
