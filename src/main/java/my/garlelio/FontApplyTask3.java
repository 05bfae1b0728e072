package my.garlelio;

import android.content.DialogInterface;
import android.graphics.Bitmap;

/**
 * Applies the loaded pen typeface and shows the preview for fontIndex. fontIndex is the pen code
 * divided by 10, from 0 to 4.
 */
class FontApplyTask3 implements Runnable {
    final FontApplyListener3 listener;
    final DialogInterface dialog;

    FontApplyTask3(FontApplyListener3 listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        TextRecycleViewActivity.instance.setPenFont();
        Bitmap srcBitmap = IconBitmaps.loadMutableBitmap(listener.owner,
                FontSetupActivity.getPenPreviewResId(listener.fontIndex));
        // Tinted only when the second byte of themeFlags is 1.
        if((MainActivity.showLast & 0xFF00) == 256) {
            srcBitmap = IconBitmaps.tintBitmap(0xFF3F3F3F, srcBitmap);
        }
        listener.owner.penPreview.setImageBitmap(srcBitmap);
        listener.owner.resetTypefaceUnlessCustom("");
        listener.owner.updateFontSizeLabel();
        listener.owner.updateLineSpaceLabel();
        AppUtils.dismissQuietly(dialog);
    }
}
