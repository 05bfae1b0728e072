/*
 * Static helpers for page bitmaps. They read an EXIF orientation from a page source and turn it
 * into degrees, then crop, rotate, scale or shade strips of decoded page bitmaps. rotateAndFit and
 * computeCropRect each build a PageSource.TrimInfo rectangle. applyTransform hands that rectangle
 * to drawTransformed, which rotates and draws the chosen area into a pooled ArchiveReader bitmap
 * or a new one. Global flags in MainActivity.keepRatio and MainActivity.fileOpt, and the
 * CropImageActivity percentages, decide margins, centring and crop edges. rotateBitmap,
 * fitThumbnail and applyTransform replace page.bitmap and release the old one to ArchiveReader, so
 * callers must re-read page.bitmap afterwards.
 */
package my.garlelio;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Shared paint for margin strips, set once in the static block and used by cropBitmap,
     * drawCropped and drawTransformed.
     */
    static final Paint shadePaint = new Paint();

    static {
        shadePaint.setColor(0x60000000);
    }

    /**
     * Wraps a stream of known total length so that available() reports the bytes still unread. It
     * counts every byte read or skipped and rolls the count back on reset.
     */
    private static class CountingInputStream extends InputStream {
        InputStream s;
        long len;
        long count;
        /**
         * Count at the last mark; -1 means no mark was taken, so reset leaves the count alone.
         */
        long mark = -1;

        private CountingInputStream(InputStream s, long len) { this.s = s; this.len = len; }

        @Override
        public int available() {
            // For example, len 5000 with 1200 counted reports 3800; the clamp is needed because
            // available returns an int while the length is a long.
            long avail = len - count;
            return avail > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) avail;
        }

        @Override
        public void close() throws IOException {
            s.close();
        }

        @Override
        public synchronized void mark(int readlimit) {
            if (s.markSupported()) {
                s.mark(readlimit);
                // The count is saved only when the inner stream really marks, so after reset the
                // count still matches the inner position.
                mark = count;
            }
        }

        @Override
        public boolean markSupported() {
            return s.markSupported();
        }

        @Override
        public int read() throws IOException {
            int ret = s.read();
            // A result of -1 means end of stream and is not counted.
            if (ret >= 0) ++count;
            return ret;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int ret = s.read(b);
            if (ret > 0) count += ret;
            return ret;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int ret = s.read(b, off, len);
            if (ret > 0) count += ret;
            return ret;
        }

        @Override
        public synchronized void reset() throws IOException {
            if (s.markSupported() && mark >= 0) {
                s.reset();
                count = mark;
            }
        }

        @Override
        public long skip(long n) throws IOException {
            long ret = s.skip(n);
            if (ret > 0) count += ret;
            return ret;
        }
    }

    /**
     * The margin is 3% of the shorter side when keepRatio bit 2 is set, else 0; for example,
     * 1000x1500 gives 1000*3/100 = 30 pixels.
     */
    static int computeMargin(int w, int h) {
        return (MainActivity.keepRatio & 2) != 0 ?
                Math.min(w, h) * 3 / 100 : 0;
    }

    /**
     * True only when keepRatio bit 0x40 is set and type is one of three lowercase JPEG extensions;
     * the comparison is case-sensitive.
     */
    static boolean isJpeg(String type) {
        return (MainActivity.keepRatio & 0x40) != 0
                && (type.equals("jpg") || type.equals("jpeg") || type.equals("jpe"));
    }

    /**
     * Copies the w by h region at (x, y) into a new bitmap. It then shades a margin-wide strip on
     * the right edge when marginLoc is 2, or on the left edge for any other positive marginLoc.
     * Returns null when either size is zero or negative.
     */
    static Bitmap cropBitmap(Bitmap src, int x, int y, int w, int h, int margin, int marginLoc) {
        if (w > 0 && h > 0) {
            Rect srcrect = new Rect(x, y, x + w, y + h);
            RectF destrect = new RectF(0, 0, w, h);
            // toSafeConfig keeps RGB_565 and ALPHA_8 and maps any other config, including null, to
            // ARGB_8888.
            Bitmap b = Bitmap.createBitmap(w, h, toSafeConfig(src.getConfig()));
            Canvas canvas = new Canvas(b);
            canvas.drawBitmap(src, srcrect, destrect, null);
            if (margin > 0 && marginLoc > 0) {
                canvas.drawRect(marginLoc == 2 ? w - margin : 0, 0,
                        marginLoc == 2 ? w : margin, h, shadePaint);
            }
            return b;
        }
        return null;
    }

    /**
     * Works like cropBitmap but draws into an existing bitmap, which reconfigure reshapes in place
     * to w by h so its memory is reused. Bitmap.reconfigure throws if the new size needs more
     * memory than dst already holds.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static void drawCropped(Bitmap src, int x, int y, int w, int h,
                        Bitmap dst, int margin, int marginLoc) {
        Rect srcrect = new Rect(x, y, x + w, y + h);
        RectF destrect = new RectF(0, 0, w, h);
        dst.reconfigure(w, h, dst.getConfig());
        // Clearing stops old pooled pixels from showing through transparent parts of src; an
        // opaque source covers every pixel of the w by h area anyway.
        if (src.hasAlpha()) dst.eraseColor(0);
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, srcrect, destrect, null);
        if (margin > 0 && marginLoc > 0) {
            canvas.drawRect(marginLoc == 2 ? w - margin : 0, 0,
                    marginLoc == 2 ? w : margin, h, shadePaint);
        }
    }

    /**
     * Any failure, including a missing tag, yields 0, the same value as an unknown orientation.
     */
    @TargetApi(Build.VERSION_CODES.N)
    static int readExifOrientation(InputStream s) {
        try {
            return new ExifInterface(s).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    static int readExifOrientationFromPath(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Chooses how to read EXIF by source type. Type 3 holds a File read by path, and type 1 holds
     * a byte array of which only the first size() bytes are used. Any other type is taken as an
     * InputStream, which is wrapped for length tracking and closed afterwards.
     */
    static int readOrientation(ArchiveReader.ImageSource source) {
        int type = source.getType();
        if (type == 3) {
            return readExifOrientationFromPath(((File) source.get()).getAbsolutePath());
        } else if (type == 1) {
            return readExifOrientation(new ByteArrayInputStream(
                    (byte[]) source.get(), 0, source.size()));
        } else {
            InputStream s = (InputStream) source.get();
            // A source without a stream reports orientation 0.
            if (s == null) return 0;
            int f = readExifOrientation(new CountingInputStream(s, source.size()));
            // Close failures are ignored so the orientation already read is still returned.
            try {
                s.close();
            } catch (Exception ignored) {
            }
            return f;
        }
    }

    static Bitmap.Config toSafeConfig(Bitmap.Config config) {
        Bitmap.Config safeConfig;
        if (config != null) {
            switch (config) {
                case RGB_565:
                    safeConfig = Bitmap.Config.RGB_565;
                    break;
                case ALPHA_8:
                    safeConfig = Bitmap.Config.ALPHA_8;
                    break;
                default:
                    safeConfig = Bitmap.Config.ARGB_8888;
                    break;
            }
        } else {
            safeConfig = Bitmap.Config.ARGB_8888;
        }
        return safeConfig;
    }

    /**
     * Mirrored codes (TRANSVERSE, FLIP_VERTICAL, TRANSPOSE) share the degrees of their paired
     * rotation, and the mirroring itself is not applied. NORMAL, FLIP_HORIZONTAL, 0 and unknown
     * values give 0.
     */
    static int orientationToDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            default:
                return 0;
        }
    }

    /**
     * Rotates the w by h region at (x, y) through m and draws it into dst, first reshaping dst to
     * the bounds of the rotated region. With a 90 degree matrix, a 600x400 region maps to a box
     * with left -400 and width 400, so dst becomes 400x600. The shade strip is drawn in unrotated
     * region coordinates, so it turns with the image.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void drawTransformed(Bitmap src, int x, int y, int w, int h,
                                        Bitmap dst, Matrix m, int margin, int marginLoc) {
        Rect srcrect = new Rect(x, y, x + w, y + h);
        RectF destrect = new RectF(0, 0, w, h);
        RectF mappedRect = new RectF();
        m.mapRect(mappedRect, destrect);
        dst.reconfigure(Math.round(mappedRect.width()), Math.round(mappedRect.height()), dst.getConfig());
        if (src.hasAlpha()) dst.eraseColor(0);
        Canvas canvas = new Canvas(dst);
        // Translating before concat applies the shift after the rotation, moving the mapped box
        // back to start at 0,0 (a shift of +400 in the example above).
        canvas.translate(-mappedRect.left, -mappedRect.top);
        canvas.concat(m);
        canvas.drawBitmap(src, srcrect, destrect, null);
        if (margin > 0 && marginLoc > 0) {
            // shade a strip of the given margin along one edge: 4 top, 3 bottom, 2 right, else left
            float left = 0, top = 0, right = w, bottom = h;
            if (marginLoc == 4) {
                bottom = margin;
            } else if (marginLoc == 3) {
                top = h - margin;
            } else if (marginLoc == 2) {
                left = w - margin;
            } else {
                right = margin;
            }
            canvas.drawRect(left, top, right, bottom, shadePaint);
        }
    }

    /**
     * Same steps as drawTransformed, applied to the whole bitmap and without a shade strip.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void drawRotated(Bitmap src, Bitmap dst, Matrix m) {
        Rect srcrect = new Rect(0, 0, src.getWidth(), src.getHeight());
        RectF destrect = new RectF(0, 0, srcrect.width(), srcrect.height());
        RectF mappedRect = new RectF();
        m.mapRect(mappedRect, destrect);
        dst.reconfigure(Math.round(mappedRect.width()), Math.round(mappedRect.height()), dst.getConfig());
        if (src.hasAlpha()) dst.eraseColor(0);
        Canvas canvas = new Canvas(dst);
        canvas.translate(-mappedRect.left, -mappedRect.top);
        canvas.concat(m);
        canvas.drawBitmap(src, srcrect, destrect, null);
    }

    /**
     * Rotates the page by its EXIF flags and crops it to ar0:ar1, working out sizes in the rotated
     * frame. A landscape result keeps full height and takes width h*ar0/ar1; otherwise it keeps
     * full width and takes height w*ar1/ar0. The excess along the long side becomes the source
     * offset for 180, 270 and 90, with x and y swapped for quarter turns, and is zeroed for no
     * rotation. In each case the kept part is the leading part of the image as seen after
     * rotation. For example, an unrotated 4000x2000 page at 3:2 keeps 3000x2000 from the left.
     */
    static void rotateAndFit(PageSource.DecodedPage page, int ar0, int ar1) {
        int degrees = orientationToDegrees(page.flags);
        int w, h;
        if (degrees == 90 || degrees == 270) {
            w = page.bitmap.getHeight();
            h = page.bitmap.getWidth();
        } else {
            w = page.bitmap.getWidth();
            h = page.bitmap.getHeight();
        }
        int cropw = w, croph = h;
        int cropx = 0, cropy = 0;
        if (w > h) {
            cropw = h * ar0 / ar1;
            cropx = Math.max(0, w - cropw);
        } else {
            croph = w * ar1 / ar0;
            cropy = Math.max(0, h - croph);
        }
        switch (degrees) {
            default:
                cropx = cropy = 0;
                break;
            case 180:
                break;
            case 270:
                cropx = cropy;
                cropy = 0;
                break;
            case 90:
                cropy = cropx;
                cropx = 0;
                break;
        }
        // For quarter turns TrimInfo needs its width and height in source orientation, hence the
        // swap.
        boolean swap = degrees == 90 || degrees == 270;
        applyTransform(page, degrees, new PageSource.TrimInfo(cropx, cropy,
                swap ? croph : cropw, swap ? cropw : croph, 0, 0));
    }

    /**
     * Rotates the whole bitmap into a pooled bitmap of the same size, which drawRotated reshapes,
     * or into a new one from Bitmap.createBitmap when the pool has none. On OutOfMemoryError,
     * page.rotation is set to 5 and the original bitmap is kept.
     */
    static void rotateBitmap(PageSource.DecodedPage page, int degrees) {
        Matrix m = new Matrix();
        m.setRotate(degrees);
        Bitmap b = null;
        try {
            Bitmap.Config config = page.bitmap.getConfig();
            if (Bitmap.Config.RGB_565 == config) {
                b = ArchiveReader.obtainBitmapByType(page.bitmap.getWidth(),
                        page.bitmap.getHeight(), 2);
            } else {
                if (config == null) config = Bitmap.Config.ARGB_8888;
                b = ArchiveReader.obtainBitmap(page.bitmap.getWidth(),
                        page.bitmap.getHeight(), config);
            }
            if (b == null) {
                b = Bitmap.createBitmap(page.bitmap, 0, 0,
                        page.bitmap.getWidth(), page.bitmap.getHeight(), m, true);
            } else {
                drawRotated(page.bitmap, b, m);
            }
        } catch (OutOfMemoryError e) {
            page.rotation = 5;
            return;
        }
        // The old bitmap returns to the pool only after the rotated one is complete.
        ArchiveReader.releaseBitmap(page.bitmap);
        page.bitmap = b;
    }

    /**
     * Strips more than four times taller than wide, or wider than tall, are cropped to ar0:ar1,
     * centred when fileOpt bit 0x400000 is set and taken from the start otherwise. For
     * example, 800x4000 at 2:3 gives height 1200 and, when centred, cropY 1400. Other pages are
     * left alone when that bit is set. page.bitmap becomes null if the computed size is not
     * positive.
     */
    static void cropToAspect(PageSource.DecodedPage page, int ar0, int ar1) {
        final Bitmap src = page.bitmap;
        final int w = src.getWidth();
        final int h = src.getHeight();
        Bitmap b;
        if (h > w * 4) {
            final int croppedHeight = w * ar1 / ar0;
            int cropY = 0;
            if ((MainActivity.fileOpt & 0x400000) != 0) {
                cropY = (h - croppedHeight) / 2;
            }
            b = cropBitmap(src, 0, cropY, w, croppedHeight, 0, 0);
        } else if (w > h * 4) {
            final int croppedWidth = h * ar0 / ar1;
            int cropX = 0;
            if ((MainActivity.fileOpt & 0x400000) != 0) {
                cropX = (w - croppedWidth) / 2;
            }
            b = cropBitmap(src, cropX, 0, croppedWidth, h, 0, 0);
        } else if ((MainActivity.fileOpt & 0x400000) != 0) {
            return;
        } else {
            // Without the centring bit, a page of normal shape is still cropped from its top-left
            // corner; for example, 1200x800 at 2:3 keeps width 800*2/3 = 533.
            if (w > h) {
                final int croppedWidth = h * ar0 / ar1;
                final int cropX = 0;
                b = cropBitmap(src, cropX, 0, croppedWidth, h, 0, 0);
            } else {
                final int croppedHeight = w * ar1 / ar0;
                final int cropY = 0;
                b = cropBitmap(src, 0, cropY, w, croppedHeight, 0, 0);
            }
        }
        page.bitmap = b;
    }

    /**
     * Turns the CropImageActivity edge percentages into a TrimInfo of left, top, width and height.
     * Which setting feeds which edge depends on degrees, so each setting, chosen on the upright
     * view, follows its side through the rotation. For example, at 90 degrees the upright top is
     * the bitmap's left.
     */
    static PageSource.TrimInfo computeCropRect(int width, int height, int renderIndex, int degrees) {
        int left, top, right, bottom, center;
        if (degrees == 270) {
            left = CropImageActivity.cropBottom * width / 100;
            top = CropImageActivity.cropLeft * height / 100;
            right = CropImageActivity.cropTop * width / 100;
            bottom = CropImageActivity.cropRight * height / 100;
            center = CropImageActivity.cropCenter * height;
        } else if (degrees == 180) {
            left = CropImageActivity.cropRight * width / 100;
            top = CropImageActivity.cropBottom * height / 100;
            right = CropImageActivity.cropLeft * width / 100;
            bottom = CropImageActivity.cropTop * height / 100;
            center = CropImageActivity.cropCenter * width;
        } else if (degrees == 90) {
            left = CropImageActivity.cropTop * width / 100;
            top = CropImageActivity.cropRight * height / 100;
            right = CropImageActivity.cropBottom * width / 100;
            bottom = CropImageActivity.cropLeft * height / 100;
            center = CropImageActivity.cropCenter * height;
        } else {
            left = CropImageActivity.cropLeft * width / 100;
            top = CropImageActivity.cropTop * height / 100;
            right = CropImageActivity.cropRight * width / 100;
            bottom = CropImageActivity.cropBottom * height / 100;
            center = CropImageActivity.cropCenter * width;
        }
        // The gap is twice cropCenter percent of the split side, rounded down first; for example,
        // cropCenter 5 and width 2000 give 10000/100*2 = 200.
        int gap = center / 100 * 2;

        int trimWidth = computeMargin(width, height);
        int trimHeight = 0;
        if (renderIndex == 1 || renderIndex == 2) {
            // keep one half of a two-page image; the second half starts after the center gap
            boolean marked = (MainActivity.keepRatio & 4) != 0;
            // renderIndex 1 keeps the second half only for rotations 90 and 180, and renderIndex 2
            // keeps it only for the other rotations, so the half order follows the rotated view.
            boolean second = renderIndex == 1
                    ? degrees == 180 || degrees == 90
                    : degrees != 180 && degrees != 90;
            if (degrees == 90 || degrees == 270) {
                // From here on, right and bottom hold a width and a height, not inset amounts. For
                // example, height 2000, no insets and gap 200 give half 900, and the second half
                // starts at 1100 - trimWidth. Each half is stretched by trimWidth on the side
                // facing the centre. That strip is the one drawTransformed shades, using the edge
                // code set in trimHeight: 4 top, 3 bottom, 2 right, 1 left.
                int half = (height - top - bottom - gap) / 2;
                right = width - left - right;
                if (second) {
                    top += half + gap - trimWidth;
                }
                bottom = half + trimWidth;
                if (marked) {
                    trimHeight = second ? 4 : 3;
                }
            } else {
                int half = (width - left - right - gap) / 2;
                bottom = height - top - bottom;
                if (second) {
                    left += half + gap - trimWidth;
                }
                right = half + trimWidth;
                if (marked) {
                    trimHeight = second ? 1 : 2;
                }
            }
        } else {
            // A single-page view keeps the whole inset area and has no margin strip.
            right = width - left - right;
            bottom = height - top - bottom;
            trimWidth = 0;
        }

        // The arguments are left, top, width, height, margin size and margin edge; applyTransform
        // reads them as left, top, right, bottom, trimWidth and trimHeight.
        return new PageSource.TrimInfo(left, top, right, bottom, trimWidth, trimHeight);
    }

    /**
     * Scales the page's bitmap down to fit inside w x h, keeping its ratio; a bitmap already inside
     * is kept. width and height keep the full image size.
     */
    static void fitThumbnail(PageSource.DecodedPage page, int w, int h) {
        Bitmap src = page.bitmap;
        if (src == null || w <= 0 || h <= 0) return;
        int bw = src.getWidth(), bh = src.getHeight();
        if (bw <= w && bh <= h) return;
        // For example, 2000x1000 into 300x300 gives scale 0.15 and 300x150; max(1, ...) keeps a
        // very thin side from rounding to zero.
        float scale = Math.min(w * 1.0f / bw, h * 1.0f / bh);
        page.bitmap = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(bw * scale)),
                Math.max(1, Math.round(bh * scale)), true);
        // createScaledBitmap can return src itself, which must then stay alive.
        if (page.bitmap != src) ArchiveReader.releaseBitmap(src);
    }

    /**
     * Cuts the trimInfo area from page.bitmap, rotates it by rotation degrees and shades its
     * margin strip, writing into a pooled bitmap when one is available. Only on success is
     * page.bitmap replaced and the old bitmap released. Any Throwable is caught and leaves
     * page.bitmap as it was.
     */
    static void applyTransform(PageSource.DecodedPage page, int rotation, PageSource.TrimInfo trimInfo) {
        Bitmap src = page.bitmap;

        try {
            Bitmap dst = null;
            Bitmap.Config config = src.getConfig();

            // The pool is asked for a bitmap of the unrotated area size; reconfigure then reshapes
            // it to the rotated size, which has the same pixel count.
            if (Bitmap.Config.RGB_565 == config) {
                dst = ArchiveReader.obtainBitmapByType(trimInfo.right,
                        trimInfo.bottom, 2);
            } else {
                if (config == null) config = Bitmap.Config.ARGB_8888;

                dst = ArchiveReader.obtainBitmap(trimInfo.right, trimInfo.bottom, config);
            }

            config = toSafeConfig(src.getConfig());

            if (dst == null) {
                // Quarter turns swap the target's sides; for example, a 1500-wide, 2000-high area
                // at 90 degrees gives a 2000x1500 target.
                final int rotatedW = rotation == 90 || rotation == 270 ? trimInfo.bottom : trimInfo.right;
                final int rotatedH = rotation == 90 || rotation == 270 ? trimInfo.right : trimInfo.bottom;
                dst = Bitmap.createBitmap(rotatedW, rotatedH, config);
            } else {
                final int rotatedW = rotation == 90 || rotation == 270 ? trimInfo.bottom : trimInfo.right;
                final int rotatedH = rotation == 90 || rotation == 270 ? trimInfo.right : trimInfo.bottom;
                dst.reconfigure(rotatedW, rotatedH, config);
            }

            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            drawTransformed(src,
                    trimInfo.left, trimInfo.top, trimInfo.right, trimInfo.bottom,
                    dst, matrix, trimInfo.trimWidth, trimInfo.trimHeight);

            page.bitmap = dst;
            ArchiveReader.releaseBitmap(src);
        } catch (Throwable ex) {

        }
    }
}
