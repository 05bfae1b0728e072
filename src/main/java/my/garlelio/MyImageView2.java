/*
 * ImageView that places its bitmap through its own image matrix, using only
 * MainActivity.arrangeImage. It recomputes the matrix when a bitmap or layout params are set, once
 * both exist and the sizes are explicit and positive. Mode 4 stretches, mode 3 fits and centres,
 * and every other mode centres with a rule that favours filling the height.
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

import my.maru2.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyImageView2 extends ImageView {
    Bitmap bitmap;
    Matrix matrix;
    int tinyTextSize;

    public MyImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        // Read once in pixels from the dimension resource.
        tinyTextSize = context.getResources().getDimensionPixelSize(R.dimen.maru_tiny_text_size);
    }

    private void updateMatrix() {
        ViewGroup.LayoutParams layout = getLayoutParams();
        if (layout.width > 0 && layout.height > 0) {
            matrix.reset();
            final int width = bitmap.getWidth(), height = bitmap.getHeight();
            float scale, scaleY;
            int offsetX, offsetY;
            if (MainActivity.arrangeImage == 4) {
                scale = layout.width * 1f / width;
                scaleY = layout.height * 1f / height;
                offsetX = 0;
                offsetY = 0;
            } else {
                // Fits inside the view and centres it, as in MyImageView.
                if (MainActivity.arrangeImage == 3) {
                    scale = Math.min(layout.width * 1f / width, layout.height * 1f / height);
                    offsetX = (layout.width - (int) (width * scale)) / 2;
                    scaleY = scale;
                    offsetY = (layout.height - (int) (height * scaleY)) / 2;
                } else {
                    // a landscape bitmap in a portrait-or-square view is fitted to the view height
                    if (layout.width <= layout.height && width > height)
                        scale = layout.height * 1f / height;
                    else
                        scale = Math.min(layout.height * 1f / height, layout.width * 1f / width);
                    // The offset can be negative, which crops both sides equally. For example, a
                    // 400×200 bitmap in a 100×200 view gets scale 1, so offsetX = (100−400)/2 =
                    // −150 and offsetY = 0.
                    offsetX = (layout.width - (int) (width * scale)) / 2;
                    scaleY = scale;
                    offsetY = (layout.height - (int) (height * scaleY)) / 2;
                }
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

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The bitmap is stored after super; a null bitmap skips the matrix step.
        super.setImageBitmap(bitmap);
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
