/*
 * A list dialog for choosing a custom font file, where row 0 is the basic font and row i maps to
 * fontFiles entry i-1. Choosing applies the pick behind a waiting dialog, and cancelling re-checks
 * the radio button of the font still in use.
 */
package my.garlelio;

import android.app.Activity;

import java.util.List;

class CustomFontPicker extends ListDialog {
    final FontSetupActivity3 owner;
    final List fontFiles;

    CustomFontPicker(FontSetupActivity3 owner, Activity activity, String title, String[] items, int defaultIndex, List fontFiles) {
        super(activity, title, items, defaultIndex);
        this.owner = owner;
        this.fontFiles = fontFiles;
    }

    @Override
    public void onCancelled() {
        owner.customButton.setChecked(false);
        owner.selectCurrentFontButton();
    }

    @Override
    public void onChosen() {
        AppUtils.showWaitingDialog(owner, new FontPickShowListener(this));
    }
}
