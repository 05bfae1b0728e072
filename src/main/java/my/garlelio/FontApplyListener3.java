package my.garlelio;

import android.content.DialogInterface;

class FontApplyListener3 implements DialogInterface.OnShowListener {
    final FontSetupActivity3 owner;
    final int fontIndex;

    FontApplyListener3(FontSetupActivity3 owner, int fontIndex) {
        this.owner = owner;
        this.fontIndex = fontIndex;
    }

    @Override
    public void onShow(final DialogInterface di) {
        // Posting on the owner's handler runs the task on a later turn, after the waiting dialog
        // is visible.
        owner.handler.post(new FontApplyTask3(this, di));
    }
}
