/*
 * Once the waiting dialog is shown, posts a FontPickTask for the picker to the current thread's
 * looper, so the font work runs after onShow returns.
 */
package my.garlelio;

import android.content.DialogInterface;
import android.os.Handler;

class FontPickShowListener implements DialogInterface.OnShowListener {
    final CustomFontPicker picker;

    FontPickShowListener(CustomFontPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onShow(final DialogInterface di) {
        new Handler().post(new FontPickTask(this, di));
    }
}
