/*
 * ImageView that places its bitmap through its own image matrix, sized from the explicit width and
 * height in its layout params. The matrix is recomputed whenever a bitmap or new layout params are
 * set, but only once both are present. Mode 4 stretches the bitmap to fill the view. Every other
 * mode scales it uniformly to fit and centres it.
 */
package my.garlelio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyImageView extends ImageView {
    /**
     * -1 means follow MainActivity.arrangeImage. A value of 0 or more overrides it for this view.
     */
    int align;
    Bitmap bitmap;
    Matrix matrix;

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        align = -1;
    }

    private void updateMatrix() {
        final ViewGroup.LayoutParams layout = getLayoutParams();
        int alignType;
        if (align >= 0)
            alignType = align;
        else
            alignType = MainActivity.arrangeImage;
        // Only explicit positive pixel sizes are used. MATCH_PARENT, WRAP_CONTENT or 0 leave the
        // previous matrix in place.
        if (layout.width > 0 && layout.height > 0) {
            matrix.reset();
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            float scale, scaleY;
            int offsetX = 0, offsetY = 0;
            // Stretches each axis separately. For example, a 400×400 bitmap in a 200×100 view gets
            // scale 0.5 and scaleY 0.25.
            if (alignType == 4) {
                scale = layout.width * 1f / width;
                scaleY = layout.height * 1f / height;
            } else {
                // Fits inside the view. For example, a 400×400 bitmap in a 200×100 view gets scale
                // 0.25 and is drawn at 100×100, so offsetX = (200−100)/2 = 50 and offsetY = 0.
                scale = Math.min(layout.width * 1f / width, layout.height * 1f / height);
                offsetX = (layout.width - (int) (width * scale)) / 2;
                scaleY = scale;
                offsetY = (layout.height - (int) (height * scaleY)) / 2;
            }
            matrix.setScale(scale, scaleY);
            // Applied after the scale, so the offsets are in view pixels.
            matrix.postTranslate(offsetX, offsetY);
            setImageMatrix(matrix);
        }
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    /**
     * Does not recompute the matrix. The new mode takes effect on the next setImageBitmap or
     * setLayoutParams.
     */
    public void setAlign(int align) {
        this.align = align;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A null bitmap is stored so that hasBitmap() reports false, and the matrix step is
        // skipped.
        this.bitmap = bitmap;
        if (bitmap != null) {
            updateMatrix();
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (bitmap != null) {
            updateMatrix();
        }
    }
}
