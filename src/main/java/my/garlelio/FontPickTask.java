/*
 * Applies the font picked in a CustomFontPicker, then refreshes the owner's font buttons and its
 * size and spacing labels. Row 0 sets an empty path for the basic font, and row i sets the
 * absolute path of fontFiles entry i-1.
 */
package my.garlelio;

import android.content.DialogInterface;

import java.io.File;

class FontPickTask implements Runnable {
    final FontPickShowListener listener;
    final DialogInterface dialog;

    FontPickTask(FontPickShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            CustomFontPicker picker = listener.picker;
            int index = picker.selectedIndex;
            // index 0 is the basic font entry
            if(index > 0) {
                // Row 3, for example, reads fontFiles.get(2), because items[0] is the basic-font
                // entry.
                TextRecycleViewActivity.instance.setCustomFont(((File) picker.fontFiles.get(index - 1)).getAbsolutePath());
            } else {
                TextRecycleViewActivity.instance.setCustomFont("");
            }
            listener.picker.owner.initFontViews();
            listener.picker.owner.updateFontSizeLabel();
            listener.picker.owner.updateLineSpaceLabel();
        } finally {
            // Sits in finally, so the waiting dialog closes even when applying the font or
            // refreshing the views throws.
            AppUtils.dismissQuietly(dialog);
        }
    }
}
