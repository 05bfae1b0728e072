/*
 * Runs once the waiting dialog is visible. It applies the custom font file picked in
 * CustomFontDialog to the active text view, rebuilds the font screen's buttons and labels, then
 * dismisses the waiting dialog.
 */
package my.garlelio;

import android.content.DialogInterface;

import java.io.File;

class CustomFontApplyTask implements Runnable {
    final CustomFontShowListener listener;
    final DialogInterface dialogInterface;

    CustomFontApplyTask(CustomFontShowListener owner, DialogInterface dialog) {
        listener = owner;
        dialogInterface = dialog;
    }

    @Override
    public void run() {
        try {
            // index 0 is the basic font entry, so file entries are shifted by one
            if(listener.dialog.selectedIndex > 0) {
                TextViewActivity.activeInstance.textView.setFontFile(((File) listener.dialog.list.get(listener.dialog.selectedIndex - 1)).getAbsolutePath());
            } else {
                TextViewActivity.activeInstance.textView.setFontFile("");
            }
            listener.dialog.owner.setupFontViews();
            listener.dialog.owner.updateFontSizeLabel();
            listener.dialog.owner.updateLineSpaceLabel();
        } finally {
            AppUtils.dismissQuietly(dialogInterface);
        }
    }
}
