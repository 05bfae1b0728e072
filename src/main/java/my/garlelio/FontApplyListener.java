/*
 * When the waiting dialog shows, posts a FontApplyTask to the activity's handler, carrying the pen
 * group used for the fallback preview.
 */
package my.garlelio;

import android.content.DialogInterface;

class FontApplyListener implements DialogInterface.OnShowListener {
    final FontSetupActivity owner;
    final int code;

    FontApplyListener(FontSetupActivity owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        owner.handler.post(new FontApplyTask(this, dialog));
    }
}
