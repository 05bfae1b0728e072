/*
 * Applies a ThumbnailLoader result to its row on the UI thread. Both paths act only while the
 * view's tag is non-null and equal to the loader's tagValue, so a view rebound to another item
 * keeps its own picture. A row without a label gets its image wrapped in a RippleDrawable tinted
 * from colorId, and a row with a label gets the plain bitmap and the caption appended after a
 * newline.
 */
package my.garlelio;

import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;

class ThumbnailApplier implements Runnable {

    ThumbnailApplier(ThumbnailLoader loader__) {
        loader = loader__;
    }

    final ThumbnailLoader loader;

    @Override
    public void run() {
        Integer tag = (Integer) loader.imageView.getTag();
        // With no bitmap, a row without a label wraps its current drawable in the ripple, and a
        // caption, if any, is still appended.
        if (loader.loadedThumbnail == null || loader.loadedThumbnail.bitmap == null) {
            if (tag != null && tag == loader.tagValue) {
                if (loader.label == null) {
                    loader.imageView.setImageDrawable(
                        new RippleDrawable(ColorStateList.valueOf(BookmarkStore.colorReadList(
                            loader.owner.resources, loader.colorId)),
                            loader.imageView.getDrawable(), null));
                }
                if (loader.label != null && loader.label != null
                        && loader.loadedThumbnail != null
                        && loader.loadedThumbnail.caption != null) {
                    loader.label.setText(loader.label.getText() + "\n" + loader.loadedThumbnail.caption);
                }
            }
            return;
        }

        // Only apply the result if the view still shows the item it was loaded for
        if (tag != null && tag == loader.tagValue) {
            if (loader.label != null) {
                loader.imageView.setImageBitmap(loader.loadedThumbnail.bitmap);
            }
            else {
                loader.imageView.setImageDrawable(
                    new RippleDrawable(ColorStateList.valueOf(BookmarkStore.colorReadList(
                        loader.owner.resources, loader.colorId)),
                        new BitmapDrawable(loader.owner.resources, loader.loadedThumbnail.bitmap), null));

            }
            // For example, label text a.zip with caption c becomes a.zip, a newline, then c.
            if (loader.label != null && loader.loadedThumbnail.caption != null) {
                loader.label.setText(loader.label.getText() + "\n" + loader.loadedThumbnail.caption);
            }
            loader.imageView.clearColorFilter();
        }

    }

}
