/*
 * Follow-up to choosing tile preview. Cancelling through the secondary button switches the mode
 * from 1 to 4. For example, 0x01000003 becomes 0x04000003, which MainMenuAction later shows as
 * position 1. Every close path saves the preferences and calls fileBrowser.setMultiSelect(true).
 */
package my.garlelio;

import android.app.Activity;

class PreviewOptionsDialog extends MessageDialog {
    final PreviewDialog preview;

    PreviewOptionsDialog(PreviewDialog preview, Activity activity, CharSequence message, CharSequence item, CharSequence item1, CharSequence item2) {
        super(activity, message, item, item1, item2);
        this.preview = preview;
    }

    @Override
    public void onCancelled() {
        if (secondaryClicked) {
            MainActivity.sortFlags = (MainActivity.sortFlags & 0xffffff) | 0x4000000;
        }
        MainActivity.savePreferences(preview.menu.mainActivity);
        MainActivity.fileBrowser.setMultiSelect(true);
    }

    @Override
    public void onConfirmed() {
        MainActivity.savePreferences(preview.menu.mainActivity);
        MainActivity.fileBrowser.setMultiSelect(true);
    }
}
