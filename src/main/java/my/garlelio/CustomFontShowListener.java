/*
 * When the waiting dialog shows, posts CustomFontApplyTask on the current looper, so the font
 * loads after the dialog is visible.
 */
package my.garlelio;

import android.content.DialogInterface;
import android.os.Handler;

class CustomFontShowListener implements DialogInterface.OnShowListener {
    final CustomFontDialog dialog;

    CustomFontShowListener(CustomFontDialog owner) {
        dialog = owner;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        new Handler().post(new CustomFontApplyTask(this, dialog));
    }
}
