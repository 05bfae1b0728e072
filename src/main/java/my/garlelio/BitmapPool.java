package my.garlelio;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A size-matched reuse list of bitmaps held by soft references. A reference that has been cleared
 * is removed from the list when a lookup meets it.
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
				if (b == null) {
					i.remove();
				} else if (b.getWidth() == w && b.getHeight() == h) {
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

	static void release(Bitmap b) {
		recycle(b);
	}

	/** Files by name, in the order the viewers list pages. */
	static final Comparator<File> NAME_COMPARATOR = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			return AppUtils.compareNames(a.getName(), b.getName());
		}
	};

	/** The crop of a w x h page; sub 1 or 2 is one half of a two-page image. */
	static PageSource.TrimInfo getTrimInfo(int w, int h, int sub) {
		return ImageUtils.computeCropRect(w, h, sub, 0);
	}

	/**
	 * Width of a w x h page shown at the view height minus extra, after its crop (half pages in
	 * modes 3 and 4). imageMin 3 caps it at the view width, imageMin 4 fills the view width; 0 when
	 * the crop has no height.
	 */
	static int computeFitWidth(int w, int h, int viewW, int viewH, int mode, int extra) {
		if (MainActivity.imageMin == 4) return viewW;
		int sub = (mode != 3 && mode != 4) ? 0 : 1;
		PageSource.TrimInfo trim = getTrimInfo(w, h, sub);
		if (trim.bottom == 0) return 0;
		int width = trim.right * (viewH - extra) / trim.bottom;
		return (MainActivity.imageMin == 3) ? Math.min(viewW, width) : width;
	}

	/** The same for the untrimmed size; a zero height gives the view width. */
	static int computeScaledWidth(int w, int h, int viewW, int viewH, int extra) {
		if (MainActivity.imageMin == 4 || h == 0) return viewW;
		int width = w * (viewH - extra) / h;
		return (MainActivity.imageMin == 3) ? Math.min(viewW, width) : width;
	}
}
