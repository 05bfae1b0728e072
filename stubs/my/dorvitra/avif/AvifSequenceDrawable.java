// Stands in for the AVIF image-sequence drawable (native decoder, not served): it draws nothing, and
// destroy() detaches it from its view.
package my.dorvitra.avif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class AvifSequenceDrawable extends Drawable {
	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public void destroy() {
		setCallback(null);
	}
}
