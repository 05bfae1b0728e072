/*
 * Renders pages of a PDF file with the platform PdfRenderer into bitmaps (whole pages, cropped
 * pages or tiles) and serves them through the PageSource interface. Instances come from
 * getInstance, which keeps one instance per file path in a static cache, plus a separate thumbnail
 * instance. Each instance holds an open file descriptor and renderer until release or closeAll.
 * The rendering methods are synchronized because they share the current page, the matrix and the
 * canvas; each opens one page, renders it and closes it in a finally block. The encryption state
 * reported by AppUtils decides whether a renderer is opened at all.
 */
package my.garlelio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.archive.DocumentFile2;
import app.archive.UsbVolumes;
import my.maru2.R;

@TargetApi(21)
public class PdfDocumentSource implements PageSource {
	/**
	 * Keyed by absolute path, with a tab and "thumb" appended for cover instances, so one file can
	 * have a reader instance and a thumbnail instance at the same time.
	 */
	static Map<String, PdfDocumentSource> cache = Collections.synchronizedMap(new HashMap<String, PdfDocumentSource>());
	private File file;
	boolean thumbnail;
	/**
	 * Set to 2 for an encrypted cover whose renderer is never opened. Set to 6 when opening a
	 * reader instance of type 0 hit a SecurityException. getPageCount2 reports this value.
	 */
	int state = 0;
	PdfRenderer renderer;
	ParcelFileDescriptor fileDescriptor;
	/**
	 * Stays -1 until a renderer has been opened; size() retries opening while it is negative.
	 */
	int pageCount = -1;
	/**
	 * The single open page, shared by renderPage and renderTile; both are synchronized and close
	 * it before returning.
	 */
	PdfRenderer.Page page;

	Context context;
	Matrix matrix;
	/**
	 * Last view size handed to decodePage or prefetch; placeholderPage and getPageSize reuse it.
	 */
	int viewWidth, viewHeight;

	/**
	 * Static, so one instance's failed open marks every instance blocked until the next successful
	 * open anywhere.
	 */
	static boolean securityBlocked;
	/**
	 * Makes release idempotent; openRenderer clears it.
	 */
	private boolean released;
	int pageType;
	private DocumentFile2 input;
	/**
	 * Reused to draw the shade bars on rendered bitmaps.
	 */
	private Canvas canvas = new Canvas();

	private PdfDocumentSource(File file, Context context) {
		this.file = file;
		this.context = context.getApplicationContext();
	}

	private boolean initRenderer(boolean cover, int pageType, DocumentFile2 f) {
		this.thumbnail = cover;
		this.pageType = pageType;
		this.input = f;
		return openRenderer();
	}

	/**
	 * Reads the encryption state from the file, or from its archive entry when fromArchive is set.
	 * Returns null on an IO error or type 1, and otherwise builds and caches an instance. An
	 * encrypted cover (type 2) gets state 2 and no renderer, so later cover lookups return null
	 * from the cache without touching the file again. Instances that end in state 6 are returned
	 * but not cached.
	 */
	private static PdfDocumentSource create(File file, Context context, boolean cover, boolean fromArchive) {
		DocumentFile2 f = null;
		int pageType;
		try {
			if (fromArchive) {
				f = UsbVolumes.findEntry(file, true);
				pageType = AppUtils.getPdfEncryptionState(f.openStream(-1L, 0L));
				// Only the probe stream is closed here; the entry itself is kept as input so
				// openRenderer can take a descriptor from it.
				f.close();
			} else pageType = AppUtils.getPdfEncryptionState(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
		if (pageType == 1) return null;
		PdfDocumentSource ds = new PdfDocumentSource(file, context);
		if (cover && pageType == 2) ds.state = 2;
		else {
			if (!ds.initRenderer(cover, pageType, f)) return null;
		}
		if (ds.state != 6) cache.put(cover ? file.getAbsolutePath() + "\tthumb" : file.getAbsolutePath(), ds);
		return ds;
	}

	/**
	 * Closes the renderer and then the descriptor, each in its own try, so a failure in the first
	 * still lets the second close; errors are ignored.
	 */
	private void release() {
		if (released) return;
		try {
			if (renderer != null) {
				renderer.close();
				renderer = null;
			}
		} catch (Throwable e) {/**/}
		try {
			if (fileDescriptor != null) {
				fileDescriptor.close();
				fileDescriptor = null;
			}
		} catch (Throwable e) {/**/}
		released = true;
	}

	/**
	 * Sizes the bitmap from the view size w x h and the page size, taking the larger of the two
	 * scale factors so the page covers the view in both directions. Orientations 0, 2 and 3 cut
	 * the factor to 80 percent, and -1 raises it to 120 percent. For example, a 600 x 800 page in
	 * a 1080 x 1920 view gives max(1.8, 2.4) = 2.4, times 0.8 is 1.92, so a 1152 x 1536 bitmap.
	 */
	private PageSource.DecodedPage renderBitmap(int w, int h, int orientation, int trimToMode) {
		PageSource.TrimInfo trim;
		int desiredWidth = page.getWidth();
		int desiredHeight = page.getHeight();

		PageSource.DecodedPage b = new PageSource.DecodedPage(desiredWidth, desiredHeight, String.valueOf(page.getIndex()));
		// The cropped path runs for any positive trim mode, or for mode 0 when a crop margin is
		// set and view flag 0x20 is clear. Every other case renders the whole page.
		if (trimToMode > 0 || ((MainActivity.viewFlags & 0x20) == 0 && trimToMode == 0 && (CropImageActivity.cropLeft > 0 || CropImageActivity.cropTop > 0 || CropImageActivity.cropRight > 0 || CropImageActivity.cropBottom > 0))) {
			// trim.right and trim.bottom serve as the crop's width and height, and trim.left and
			// trim.top as its origin.
			trim = ImageUtils.computeCropRect(desiredWidth, desiredHeight, trimToMode, 0);
			float common_ration = Math.max(w * 1.0F / trim.right, h * 1.0F / trim.bottom);
			if (orientation == 0 || orientation == 3 || orientation == 2) common_ration *= 0.8F;
			else if (orientation == -1) common_ration *= 1.2F;
			int desiredWidth2 = (int) (trim.right * common_ration);
			int desiredHeight2 = (int) (trim.bottom * common_ration);
			int max = ImageViewView.getBitmapMax();

			// Keeps the aspect ratio: a 3000 x 2000 result with a max of 2048 becomes 2048 x 1365.
			if (desiredWidth2 > max || desiredHeight2 > max) { //limit max cache bitmap size
				if (desiredWidth2 > desiredHeight2) {
					desiredHeight2 = desiredHeight2 * max / desiredWidth2;
					desiredWidth2 = max;
				} else if (desiredHeight2 > desiredWidth2) {
					desiredWidth2 = desiredWidth2 * max / desiredHeight2;
					desiredHeight2 = max;
				} else desiredHeight2 = desiredWidth2 = max;
			}
			// Recomputed from the capped width so the render matrix matches the bitmap actually
			// allocated.
			common_ration = desiredWidth2 * 1.0f / trim.right;
			Bitmap target = BitmapPool2.obtain(desiredWidth2, desiredHeight2);
			if (target == null) target = Bitmap.createBitmap(desiredWidth2, desiredHeight2, Bitmap.Config.ARGB_8888);
			// A pooled bitmap may still hold an earlier page, so it is cleared to white before
			// rendering.
			target.eraseColor(Color.WHITE);

			if (matrix == null) matrix = new Matrix();
			else matrix.reset();
			// Moves the crop origin to the bitmap origin before scaling.
			if (trim.left != 0 || trim.top != 0) matrix.setTranslate(-1 * trim.left, -1 * trim.top);
			matrix.postScale(common_ration, common_ration);
			page.render(target, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

			if (trim.trimWidth > 0 && trim.trimHeight > 0) {
				canvas.setBitmap(target);
				canvas.save();
				// A trimHeight of 2 puts the shade bar on the right edge, and any other value puts
				// it on the left. The bar width is the trim width scaled to bitmap pixels.
				if (trim.trimHeight == 2) {
					canvas.drawRect(desiredWidth2 - trim.trimWidth * common_ration, 0, desiredWidth2, desiredHeight2, ImageUtils.shadePaint);
				} else {
					canvas.drawRect(0, 0, trim.trimWidth * common_ration, desiredHeight2, ImageUtils.shadePaint);
				}
				canvas.restore();
			}
			b.bitmap = target;
		} else {
			float common_ration = Math.max(1.0F * w / desiredWidth, 1.0F * h / desiredHeight);
			if (orientation == 0 || orientation == 3 || orientation == 2) common_ration *= 0.8F;
			else if (orientation == -1) common_ration *= 1.2F;
			int w2 = (int) (desiredWidth * common_ration);
			int h2 = (int) (desiredHeight * common_ration);
			int max = ImageViewView.getBitmapMax();
			if (w2 > max || h2 > max) {
				if (w2 > h2) {
					h2 = h2 * max / w2;
					w2 = max;
				} else if (h2 > w2) {
					w2 = w2 * max / h2;
					h2 = max;
				} else h2 = w2 = max;
			}
			Bitmap target = BitmapPool2.obtain(w2, h2);
			if (target == null) target = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
			target.eraseColor(Color.WHITE);
			// With no matrix the renderer maps the whole page onto the full w2 x h2 bitmap.
			page.render(target, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			b.bitmap = target;
		}
		b.status = 2;
		return b;
	}

	/**
	 * Reopens the renderer if it was released, opens the page at index, and returns either its
	 * size alone (sizeOnly) or a rendered bitmap. Failures return an empty DecodedPage. An
	 * OutOfMemoryError is retried once after a garbage collection with the next orientation; a
	 * second one returns an empty page with rotation 5.
	 */
	private synchronized PageSource.DecodedPage renderPage(final int index, int width, int height, boolean sizeOnly, int trimToMode) {
		if (renderer == null) {
			try {
				// The old descriptor is closed first so reopening does not leave it open.
				if (fileDescriptor != null) fileDescriptor.close();
			} catch (Exception ex) { /**/ }
			if (!openRenderer() || securityBlocked) return new PageSource.DecodedPage();
		}
		try {
			page = renderer.openPage(index);
		} catch (Exception e) { return new PageSource.DecodedPage(); }
		if (page == null) return new PageSource.DecodedPage();
		else if (sizeOnly) {
			PageSource.DecodedPage b = new PageSource.DecodedPage(page.getWidth(), this.page.getHeight(), String.valueOf(index));
			this.page.close();
			return b;
		}
		int layout = MainActivity.orientation;
		// Layout 2 renders first as orientation 0 and, on retry, as 3; every other layout uses the
		// same value both times.
		int orientation = (layout == 2) ? 0 : layout;
		int nextOrientation = (layout == 2) ? 3 : orientation;

		PageSource.DecodedPage b2;
		try {
			try {
				b2 = renderBitmap(width, height, orientation, trimToMode);
				if (b2 == null) {
					System.gc();
					b2 = renderBitmap(width, height, nextOrientation, trimToMode);
				}
			} catch (OutOfMemoryError e) {
				System.gc();
				b2 = renderBitmap(width, height, nextOrientation, trimToMode);
			}
			return b2;
		} catch (OutOfMemoryError e) {
			b2 = new DecodedPage();
			b2.rotation = 5;
			return b2;
		} finally {
			// The renderer allows only one open page at a time, so the page is closed on every
			// exit from here.
			page.close();
		}
	}

	/**
	 * Opens a descriptor (from the archive entry if there is one, else the file read-only) and a
	 * renderer, then records the page count. An IOException releases everything and returns false.
	 * A SecurityException marks all instances blocked and closes the descriptor. After that,
	 * thumbnails and non-zero types fail, while a type 0 reader instance returns true in state 6
	 * with no renderer.
	 */
	private boolean openRenderer() {
		try {
			released = false;
			fileDescriptor = (input != null) ? input.openDescriptor() : ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(fileDescriptor);
			pageCount = renderer.getPageCount();
			securityBlocked = false;
			return true;
		} catch (IOException e) {
			release();
			return false;
		} catch (SecurityException e) {
			securityBlocked = true;
			try {
				if (fileDescriptor != null) {
					fileDescriptor.close();
					fileDescriptor = null;
				}
			} catch (IOException e2) { /**/ }
			if (thumbnail || pageType != 0) return false;
			state = 6;
		}
		return true;
	}

	@Override
	public int getContentType() {
		return 11;
	}

	@Override
	public boolean isReady() {
		return false; }

	@Override
	public String getPath() {
		return "0/0";
	}

	@Override
	public int getSplitCount() {
		return 0;
	}

	@Override
	public void selectPage(int i) {
	}

	/**
	 * Stores the view size for later placeholderPage and getPageSize calls.
	 */
	@Override
	public PageSource.DecodedPage decodePage(BookmarkPosition page, int w, int h, int trimToMode) {
		viewWidth = w;
		viewHeight = h;
		return renderPage(page.page, viewWidth, viewHeight, false, trimToMode);
	}

	@Override
	public PageSource.DecodedPage placeholderPage(BookmarkPosition page, int trimToMode) {
		return renderPage(page.page, viewWidth, viewHeight, false, trimToMode);
	}

	/**
	 * Releases every cached instance and empties the cache under the same lock getInstance takes,
	 * so no lookup can return a released instance.
	 */
	public static void closeAll() {
		synchronized (cache) {
			for (PdfDocumentSource ds : cache.values()) ds.release();
			cache.clear();
		}
	}

	@Override
	public int getPageCount2() {
		return state;
	}

	@Override
	public PageSource getSource() {
		return null;
	}

	@Override
	public PageSource.DecodedPage getPageSize(BookmarkPosition page) {
		return renderPage(page.page, viewWidth, viewHeight, true, -1);
	}

	@Override
	public int getLevelCount() {
		return 2;
	}

	@Override
	public boolean isDecoding() {
		return false;
	}

	/**
	 * Returns the stored count, or tries to open the renderer and returns -1 if that fails or is
	 * blocked.
	 */
	@Override
	public int size() {
		if (pageCount < 0) {
			try {
				if (fileDescriptor != null) fileDescriptor.close();
			} catch (Exception ex) { /**/ }
			if (!openRenderer()) return -1;
			if (securityBlocked || renderer == null) return -1;
			else pageCount = renderer.getPageCount();
		}
		return pageCount;
	}

	/**
	 * Renders page 0 of the file's thumbnail instance to fit w x h, with the page count as the
	 * caption. Returns null for an encrypted cover, an empty or unreadable document, or any error.
	 */
	public static PageSource.DecodedPage getThumbnail(File file, int w, int h, Context context) {
		try {
			PdfDocumentSource ds = PdfDocumentSource.getInstance(file, context, true, false);
			if (ds != null && ds.state != 2 && ds.size() > 0) {
				PageSource.DecodedPage b = ds.renderPage(0, w, h, false, -1);
				b.caption = context.getString(R.string.pagecount) + ":" + ds.size();
				if (b.bitmap != null) ImageUtils.fitThumbnail(b, w, h);
				return b;
			}
		} catch (Throwable ex) { /**/
		}
		return null;
	}

	/**
	 * Returns the cached instance while it is still usable. A cover in state 2 gives null. An
	 * instance made with another application context is released and rebuilt, as is one whose
	 * size() throws IllegalStateException. Anything not cached is created.
	 */
	public static PdfDocumentSource getInstance(File file, Context context, boolean cover, boolean fromArchive) {
		synchronized (cache) {
			PdfDocumentSource ds = cover ? cache.get(file.getAbsolutePath() + "\tthumb") : cache.get(file.getAbsolutePath());
			if (ds == null) return PdfDocumentSource.create(file, context, cover, fromArchive);
			else if (cover && ds.state == 2) return null;
			else if (ds.getContext() != context.getApplicationContext()) {
				ds.release();
				return PdfDocumentSource.create(file, context, cover, fromArchive);
			}
			else {
				try {
					ds.size();
					return ds;
				} catch (IllegalStateException e) {
					ds.release();
					return PdfDocumentSource.create(file, context, cover, fromArchive);
				}
			}
		}
	}

	@Override
	public void close() {
		release();
		cache.remove(file.getAbsolutePath());
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public int getPageNumber(BookmarkPosition key) {
		return key.page;
	}

	@Override
	public BookmarkPosition getPage(int num) {
		BookmarkPosition pp = new BookmarkPosition();
		pp.page = num;
		pp.offset = 0;
		pp.segment = size();
		return pp;
	}

	@Override
	public String getPagePath(BookmarkPosition key) {
		// Null for an encrypted cover or empty document; otherwise a 1-based label, so index 0
		// reads as "1" followed by the page string.
		if (state == 2 || size() == 0) return null;
		return (key.page + 1) + " " + context.getString(R.string.page);
	}

	@Override
	public void prefetch(PageSource.PageSlot slot, int viewW, int viewH, int trimToMode) {
		// In orientations 0, 2 and 3 each page gets half the view width; otherwise it gets the
		// full width and twice the height.
		if (MainActivity.orientation == 0 || MainActivity.orientation == 3 || MainActivity.orientation == 2) viewWidth = viewW / 2;
		else {
			viewWidth = viewW;
			viewH *= 2;
		}
		viewHeight = viewH;
		try {
			// Only the refresh code renders pages directly. Otherwise trim modes -1 to -4 hand off
			// to ArchiveReader, and any other mode does nothing.
			if (slot.pageNumber == ImageViewView.refreshCode) {
				if (!slot.ready) {
					// rendered whole (-1, no crop): the fit step crops and halves it
					slot.setPage(ArchiveReader.placeholder(placeholderPage(slot.sourceRegion, -1), 2, trimToMode), slot.fullRegion, slot.sourceRegion, slot.forced);
				} else {
					DecodedPage mBitmap = placeholderPage(slot.sourceRegion, 0);
					DecodedPage mBitmap2 = placeholderPage(slot.cropRegion, 0);
					ArchiveReader.fillSplit(this, slot, mBitmap, mBitmap2, slot.fullRegion, slot.sourceRegion, slot.cropRegion);
				}
			} else if (trimToMode == -1) ArchiveReader.fillRegion(this, slot, true);
			else if (trimToMode == -3) ArchiveReader.fillRegionScaled(this, slot, true);
			else if (trimToMode == -2) ArchiveReader.fillRegion(this, slot, false);
			else if (trimToMode == -4) ArchiveReader.fillRegionScaled(this, slot, false);
			return;
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError leaves the slot holding a page marked with rotation 5, as
			// renderPage does.
			if (slot.bitmap == null) slot.bitmap = new PageSource.DecodedPage();
			slot.bitmap.rotation = 5;
		}
	}

	@Override
	public void setTileSize(int w, int h) {
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public BookmarkPosition getPageAt(int tapY) {
		return null;
	}

	/**
	 * Renders part of a page into a tile of tileW x tileH. The crop for trimToMode is scaled to
	 * bitmapW x bitmapH and placed at (left, top). Returns null if there is no renderer, the page
	 * cannot be opened, or memory runs out.
	 */
	public synchronized BitmapItem renderTile(BookmarkPosition pp, float left, float top, float bitmapW, float bitmapH,
								 int tileW, int tileH, int trimToMode) {

		if (renderer == null) {
			DecodedPage d = new DecodedPage();
			d.rotation = state;
			return null;
		}
		try {
			page = renderer.openPage(pp.page);
		} catch (Exception e) {
			return null;
		}
		if (page == null) return null;
		try {
			PageSource.TrimInfo trim = ImageUtils.computeCropRect(page.getWidth(), page.getHeight(), trimToMode, 0);

			if (matrix == null) matrix = new Matrix();
			else matrix.reset();
			if (trim.left != 0 || trim.top != 0) matrix.setTranslate(-1 * trim.left, -1 * trim.top);

			float scale_x2 = bitmapW / trim.right, scale_y2 = bitmapH / trim.bottom;
			float common_ration3 = scale_x2;
			matrix.postScale(scale_x2, scale_y2);
			matrix.postTranslate(left, top);

			// Positive when the tile is larger than the scaled page. The bitmap then shrinks to
			// the page's size in that direction, and the content moves back by half the excess.
			// For example, a 1000-wide tile for an 800-wide page gives an 800-wide bitmap shifted
			// by -100, and groupId records 100.
			int totalLeftOffset2 = (int) (tileW - bitmapW);
			int totalTopOffset2 = (int) (tileH - bitmapH);
			Bitmap target;
			if (totalLeftOffset2 > 0 || totalTopOffset2 > 0) {
				int targetWidth = (int) Math.min(tileW, bitmapW);
				int targetHeight = (int) Math.min(tileH, bitmapH);
				target = BitmapPool2.obtain(targetWidth, targetHeight);
				if (target == null) target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
				if (totalLeftOffset2 > 0 && totalTopOffset2 > 0) matrix.postTranslate(-1 * totalLeftOffset2 / 2, -1 * totalTopOffset2 / 2);
				else if (totalLeftOffset2 > 0) matrix.postTranslate(-1 * totalLeftOffset2 / 2, 0);
				else if (totalTopOffset2 > 0) matrix.postTranslate(0, -1 * totalTopOffset2 / 2);
			} else {
				target = BitmapPool2.obtain(tileW, tileH);
				if (target == null) target = Bitmap.createBitmap(tileW, tileH, Bitmap.Config.ARGB_8888);
			}
			target.eraseColor(Color.WHITE);

			page.render(target, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

			if (trim.trimWidth > 0 && trim.trimHeight > 0) {
				// Uses only the horizontal scale.
				float shadeWidth = trim.trimWidth * common_ration3;
				// When the scaled page is wider than the tile, the bar width is corrected by left
				// and by that overflow so it matches the visible part.
				if (totalLeftOffset2 < 0) {
					if (trim.trimHeight == 2) shadeWidth = shadeWidth + totalLeftOffset2 - left;
					else shadeWidth += left;
				}
				final int w2 = (int) shadeWidth;
				if (w2 > 0) { //draw block;
					canvas.setBitmap(target);
					canvas.save();
					if (trim.trimHeight == 2) canvas.drawRect(target.getWidth() - w2, 0, target.getWidth(), target.getHeight(), ImageUtils.shadePaint);
					else canvas.drawRect(0, 0, w2, target.getHeight(), ImageUtils.shadePaint);
					canvas.restore();
				}
			}
			BitmapItem g = new BitmapItem(target, left, top, bitmapW, bitmapH);
			if (totalLeftOffset2 > 0) g.groupId = totalLeftOffset2 / 2;
			if (totalTopOffset2 > 0) g.sortKey = totalTopOffset2 / 2;
			return g;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			page.close();
		}
	}
}
