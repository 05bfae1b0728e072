/*
 * Writes the chosen preview mode into bits 24–27 of MainActivity.sortFlags, clearing bits 28–31 at
 * the same time. For a local source, positions 2–4 then open the folder dialog with the old mode
 * and high bits, and position 1 opens PreviewOptionsDialog. Position 0 saves at once. For a remote
 * source, any choice other than 0 still updates the flags but shows a message instead of the
 * follow-up dialog.
 */
package my.garlelio;

import android.app.Activity;

import app.archive.FileEntry;
import app.archive.StorageConstants;

import my.maru2.R;

class PreviewDialog extends ListDialog {
    final MainMenuAction menu;
    final int currentMode;
    final int highBits;
    final int initialIndex;

    PreviewDialog(MainMenuAction menu, Activity activity, String title, String[] items, int index, int currentMode, int highBits, int initialIndex) {
        super(activity, title, items, index);
        this.menu = menu;
        this.currentMode = currentMode;
        this.highBits = highBits;
        this.initialIndex = initialIndex;
    }

    @Override
    public void onChosen() {
        FileEntry source = MainActivity.currentEntry;
        // remote is 1 when the current source type ranks above LAST_LOCAL_TYPE. Such sources get the
        // new flags, but applyPreviewMode is not called for them.
        int remote = (source != null && source.type() > StorageConstants.LAST_LOCAL_TYPE) ? 1 : 0;
        if (selectedIndex == 4) {
            // Position 4 stores mode 9. Masking with 0xffffff keeps the low 24 bits, so 0x10000005
            // becomes 0x09000005.
            MainActivity.sortFlags = (MainActivity.sortFlags & 0xffffff) | 0x9000000;
            if (remote == 0)
                menu.mainActivity.showPreviewFolderDialog(currentMode, highBits);
        } else if (selectedIndex == 3) {
            MainActivity.sortFlags = (MainActivity.sortFlags & 0xffffff) | 0x3000000;
            if (remote == 0)
                menu.mainActivity.showPreviewFolderDialog(currentMode, highBits);
        } else if (selectedIndex == 2) {
            MainActivity.sortFlags = (MainActivity.sortFlags & 0xffffff) | 0x2000000;
            if (remote == 0)
                menu.mainActivity.showPreviewFolderDialog(currentMode, highBits);
        } else if (selectedIndex == 1) {
            MainActivity.sortFlags = (MainActivity.sortFlags & 0xffffff) | 0x1000000;
            if (remote == 0) {
                // The follow-up dialog may replace mode 1 with mode 4 and saves the preferences.
                PreviewOptionsDialog dialog = new PreviewOptionsDialog(this, menu.mainActivity, menu.mainActivity.getString(R.string.preview_simple_tile), menu.mainActivity.getString(R.string.previewguide),
                        menu.mainActivity.getString(R.string.basic),
                        menu.mainActivity.getString(R.string.shownarrow));
                dialog.onShown();
                dialog.resizeDialog();
            }
        } else {
            // Only this branch calls savePreferences directly in this method.
            MainActivity.sortFlags &= 0xffffff;
            MainActivity.savePreferences(menu.mainActivity);
            // After the clear, the mode is 0, so this fires only when the dialog opened on a
            // non-zero position.
            if (initialIndex != ((MainActivity.sortFlags >> 24) & 0xf))
                MainActivity.fileBrowser.setMultiSelect(true);
        }
        // Runs after any non-zero choice for a remote source, whose flags were already changed
        // above.
        if (selectedIndex > 0 && remote != 0) {
            new MessageDialog(menu.mainActivity, menu.mainActivity.getString(R.string.preview), menu.mainActivity.getString(R.string.nopreviewinremote), false, false).resizeDialog();
        }
    }
}
