/*
 * Switches the active text view to the pen font and shows the preview for the stored pen key, with
 * code as the fallback group. It then refreshes the size and spacing labels and dismisses the
 * waiting dialog.
 */
package my.garlelio;

import android.content.DialogInterface;
import android.graphics.Bitmap;

class FontApplyTask implements Runnable {
    final FontApplyListener listener;
    final DialogInterface dialogInterface;

    FontApplyTask(FontApplyListener owner, DialogInterface dialog) {
        listener = owner;
        dialogInterface = dialog;
    }

    @Override
    public void run() {
        Bitmap bitmap;
        TextViewActivity.activeInstance.textView.usePenFont();
        bitmap = IconBitmaps.loadMutableBitmap(listener.owner, FontSetupActivity.getPenPreviewResId(listener.code));
        // Icons are tinted only when the high byte of showLast equals 1.
        if((MainActivity.showLast & 0xff00) == 0x100) {
            bitmap = IconBitmaps.tintBitmap(0xff3f3f3f, bitmap);
        }
        listener.owner.penPreview.setImageBitmap(bitmap);
        listener.owner.resetDefaultTypeface("");
        listener.owner.updateFontSizeLabel();
        listener.owner.updateLineSpaceLabel();
        AppUtils.dismissQuietly(dialogInterface);
    }
}
