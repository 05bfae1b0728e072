/*
 * Keeps a process-wide pool of mutable bitmaps for reuse. Each bitmap is held through a soft
 * reference, so the garbage collector can still reclaim it. obtain hands back the first one large
 * enough for a requested ARGB_8888 size and removes it from the pool, while recycle adds bitmaps,
 * both under the pool's lock.
 */
package my.garlelio;

import android.annotation.TargetApi;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BitmapPool2 {

    static Set<SoftReference<Bitmap>> pool = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    @TargetApi(21)
    public static Bitmap obtain(int width, int height) {
        synchronized (pool) {
            // A synchronized set still needs its own lock held by hand while it is iterated, which
            // is why the whole scan sits inside synchronized (pool).
            Iterator<SoftReference<Bitmap>> iterator = pool.iterator();
            Bitmap item;
            SoftReference<Bitmap> ref;
            while (iterator.hasNext()) {
                ref = iterator.next();
                item = ref.get();
                if (item != null) {
                    // At four bytes per ARGB_8888 pixel, a 100 x 50 request needs 20000 bytes; the
                    // first bitmap with at least that much backing memory is taken even when its
                    // dimensions differ, and cleared references are dropped along the way.
                    if (width * height * 4 <= item.getAllocationByteCount()) {
                        iterator.remove();
                        try {
                            if (item.getWidth() != width || item.getHeight() != height) {
                                item.reconfigure(width, height, Bitmap.Config.ARGB_8888);
                            }
                            return item;
                        } catch (Exception e) {
                            return null;
                        }
                    }
                } else {
                    iterator.remove();
                }
            }
            return null;
        }
    }

    @TargetApi(21)
    static void recycle(Bitmap b){
        // Immutable bitmaps are not pooled because obtain reconfigures the bitmap it returns.
        if (b != null && b.isMutable()) {
            synchronized (pool) {
                pool.add(new SoftReference<>(b));
            }
        }
    }
}
