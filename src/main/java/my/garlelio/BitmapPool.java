package my.garlelio;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A size-matched reuse list of bitmaps held by soft references. A reference that has been cleared
 * is skipped but stays in the list.
 */
public class BitmapPool {
	private static List<SoftReference<Bitmap>> pool = Collections.synchronizedList(new ArrayList<SoftReference<Bitmap>>());
	Bitmap bitmap;
	Canvas canvas;
	boolean inUse;
	int pageIndex;

	BitmapPool(int w, int h, int pageIndex) {
		this.pageIndex = pageIndex;
		bitmap = takeBitmap(w, h);
		// Falls back to a new RGB_565 bitmap when no pooled bitmap matches exactly.
		if (bitmap == null) bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		canvas = new Canvas(bitmap);
	}

	private static Bitmap takeBitmap(int w, int h) {
		synchronized (pool) {
			for (Iterator<SoftReference<Bitmap>> i = pool.iterator(); i.hasNext(); ) {
				Bitmap b = i.next().get();
				if (b != null && b.getWidth() == w && b.getHeight() == h) {
					i.remove();
					return b;
				}
			}
		}
		return null;
	}

	static void recycle(Bitmap b) {
		if (b != null) {
			// Nothing checks for duplicates, so adding the same bitmap twice stores it twice.
			pool.add(new SoftReference<Bitmap>(b));
		}
	}

	void markFree() {
		inUse = false;
	}
}
