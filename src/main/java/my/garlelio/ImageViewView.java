package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import my.maru2.R;

/**
 * The page view of ImageViewActivity (R.id.curlview). It shows the decoded pages of its
 * PageSource: one page (modes 0 to 2), one half of a page (modes 3 and 4) or a two-page spread
 * (negative modes, the merge orders). Pages are decoded off the UI thread.
 */
public class ImageViewView extends View {
	/** Page codes for loadPage and setView: refresh the shown page, or reload it from the source. */
	static int refreshCode = -2, reloadCode = -3;
	/** 3: the slideshow stops at the last page; 4: it goes on to the next file. */
	static int autoNextMode;
	/** Largest bitmap side the hardware and the software canvas draw, 0 while unknown. */
	static int maxBitmapWidth, softMaxWidth;
	/** Colour filter 1 of invert2: inverts the colours. */
	static final float[] filterMatrix = new float[] {
		-1, 0, 0, 0, 255,
		0, -1, 0, 0, 255,
		0, 0, -1, 0, 255,
		0, 0, 0, 1, 0 };

	ImageViewActivity activity;
	PageSource content;
	BookmarkPosition currentPage;
	/** The spread shown in merge modes: bitmap is the first page, nextBitmap the second. */
	PageSource.PageSlot spreadPages = new PageSource.PageSlot();
	int pageMode, halfPart, displayMode;
	/** The first page shown, as the source decoded it; never null. */
	PageSource.DecodedPage singleBitmap = new PageSource.DecodedPage();
	/** The size and status of that page; release() on it makes applyScale decode again. */
	PageSource.DecodedPage decodedPage = new PageSource.DecodedPage();
	final Scaler scaler = new Scaler();
	float zoomScale = 1f;
	boolean swipeLocked, reopening, reopenNeeded, closing, showInfo;

	private float zoomMax = 5f;
	private boolean flipScroll, decoding, slideRunning, slidePaused, pendingDecode, scaleMoved;
	private long slideStart, lastRetry;
	private int decodeGeneration;
	private String lastTimeText;
	private int filterMode = -1;
	private ColorFilter colorFilter;
	/** GPU effect 5 or 6 of invert2, and the filtered copies of the shown bitmaps. */
	private GPUImageFilter gpuFilter;
	private Bitmap filteredSourceA, filteredA, filteredSourceB, filteredB;
	private boolean filtering;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix drawMatrix = new Matrix();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private static final ExecutorService decoder = Executors.newSingleThreadExecutor();
	private GestureDetector gestures;
	private ScaleGestureDetector scaleGestures;

	/**
	 * Zoom and pan of the shown content. panX and panY are the offsets of the content's top
	 * left corner on the view; NaN means not placed yet.
	 */
	static class Scaler {
		float zoom = 1f;
		float panX = Float.NaN, panY = Float.NaN;
		/** full also resets the zoom. */
		void reset(boolean full) {
			if (full) zoom = 1f;
			panX = panY = Float.NaN;
		}
	}

	public ImageViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof ImageViewActivity) activity = (ImageViewActivity) context;
		textPaint.setColor(0xffc0c0c0);
		textPaint.setTextSize(AppUtils.dpToPixels(context, 16));
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				onTap(e.getX());
				return true;
			}
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (scaler.zoom > 1.01f) setZoom(1f, e.getX(), e.getY());
				else setZoom(Math.min(2f, zoomMax), e.getX(), e.getY());
				return true;
			}
			@Override
			public void onLongPress(MotionEvent e) {
				if (!swipeLocked) showMenu(false);
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (canPan()) {
					scaler.panX -= dx;
					scaler.panY -= dy;
					clampPan();
					invalidate();
				}
				return true;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (swipeLocked || scaleMoved || Math.abs(vx) < Math.abs(vy) * 1.5f) return false;
				// A fling only turns the page when the content cannot pan further that way.
				if (vx < 0 && !atEdge(false)) return false;
				if (vx > 0 && !atEdge(true)) return false;
				boolean forward = (vx < 0) != (MainActivity.leftRight3 == 4);
				if (forward) swipeNext();
				else swipePrev();
				return true;
			}
		});
		scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				scaleMoved = true;
				setZoom(scaler.zoom * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
	}

	// ---- content and position

	/**
	 * way is the page mode, part the half shown in split modes (0 picks the mode's first half).
	 * flip starts a wide page at its far side.
	 */
	void setContent(PageSource source, BookmarkPosition page, int way, int part, boolean flip) {
		content = source;
		pageMode = way;
		currentPage = page != null ? page.clone() : source.getPage(0);
		if (currentPage.page < 0) currentPage.page = 0;
		if (source.size() > 0 && currentPage.page >= source.size()) currentPage.page = source.size() - 1;
		halfPart = way > 2 ? (part == 1 || part == 2 ? part : toLayerType(way)) : 0;
		flipScroll = flip;
		scaler.reset(true);
		releaseFiltered();
		setupBars();
		decodeCurrent();
	}

	/** Opens page idx of the content; part picks the half in split modes. */
	void openPage(int idx, int part) {
		if (content == null) return;
		if (idx < 0 || idx >= content.size()) return;
		currentPage = content.getPage(idx);
		halfPart = pageMode > 2 ? (part == 1 || part == 2 ? part : toLayerType(pageMode)) : 0;
		flipScroll = false;
		scaler.reset(true);
		decodeCurrent();
	}

	/** refreshCode redraws the page as decoded; reloadCode or a page index decodes it again. */
	void loadPage(int code) {
		if (content == null) return;
		if (code >= 0) {
			openPage(code, halfPart);
			return;
		}
		if (code == refreshCode && singleBitmap.bitmap != null) {
			releaseFiltered();
			invalidate();
			updateInfoBar();
			return;
		}
		decodeCurrent();
	}

	/** Rebuilds the view for the current page mode; a half of 0 becomes the mode's first half. */
	void setView(int code) {
		if (content == null) return;
		if (pageMode > 2) {
			if (halfPart == 0) halfPart = toLayerType(pageMode);
		} else halfPart = 0;
		scaler.reset(true);
		loadPage(code == refreshCode ? reloadCode : code);
	}

	/** Nonzero in modes that show halves of a page. */
	int pageBits(int mode) {
		return mode > 2 ? mode : 0;
	}

	/** The first half a mode shows: 1 (left) for mode 3, 2 (right) for mode 4, else 0. */
	static int toLayerType(int mode) {
		if (mode == 3) return 1;
		if (mode == 4) return 2;
		return 0;
	}

	/** The half a mode shows last: 2 for mode 3, 1 for mode 4, else 0. */
	static int endSide(int mode) {
		if (mode == 3) return 2;
		if (mode == 4) return 1;
		return 0;
	}

	static String sideLabel(int sub) {
		if (sub == 1) return "L";
		if (sub == 2) return "R";
		return "";
	}

	boolean isDualView() {
		return pageMode < 0;
	}

	/** The first page index of the spread that holds page p in merge mode mode. */
	private static int spreadStart(int p, int mode) {
		boolean cover = mode == -1 || mode == -2;
		if (cover) return p == 0 ? 0 : (p % 2 == 1 ? p : p - 1);
		return p - p % 2;
	}

	/** The second page of the spread starting at s, or -1 when the spread holds one page. */
	private int spreadSecond(int s) {
		boolean cover = pageMode == -1 || pageMode == -2;
		if (cover && s == 0) return -1;
		return s + 1 < content.size() ? s + 1 : -1;
	}

	/** In orders -2 and -4 the first page of a spread is drawn on the right. */
	private boolean spreadRightToLeft() {
		return pageMode == -2 || pageMode == -4;
	}

	// ---- decoding

	boolean isDecoding() {
		return decoding;
	}

	private void decodeCurrent() {
		final PageSource source = content;
		if (source == null || currentPage == null) return;
		final int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0) {
			pendingDecode = true;
			return;
		}
		pendingDecode = false;
		final int gen = ++decodeGeneration;
		final int mode = pageMode;
		final BookmarkPosition first, second;
		final int part = mode > 2 ? halfPart : 0;
		if (mode < 0) {
			int s = spreadStart(currentPage.page, mode);
			currentPage = source.getPage(s);
			int s2 = spreadSecond(s);
			first = currentPage;
			second = s2 >= 0 ? source.getPage(s2) : null;
		} else {
			first = currentPage;
			second = null;
		}
		// Wide pages in modes 1 and 2 fit the height, so they are decoded wider than the view.
		final int reqW = second != null ? w / 2 : (mode == 1 || mode == 2 ? Math.min(w * 3, limitFor(w)) : w);
		// The manual rotation of the crop screen (quarter turns in bits 8-11 of cropViewState)
		// applies in split modes: the whole page is turned, then halved here.
		final int degrees = mode > 2 ? ((MainActivity.cropViewState >> 8) & 0xf) * 90 % 360 : 0;
		decoding = true;
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				PageSource.DecodedPage a = null, b = null;
				// Sources keep the last requested size in fields, so one decode runs at a time.
				synchronized (source) {
					try {
						if (degrees != 0) a = rotatedHalf(source.decodePage(first, reqW * 2, h, 0), degrees, part);
						else a = source.decodePage(first, reqW, h, part);
						if (second != null) b = source.decodePage(second, reqW, h, 0);
					} catch (Throwable e) {
						// A page that does not fit in memory shows the no-memory message.
						if (a == null && e instanceof OutOfMemoryError) {
							a = new PageSource.DecodedPage();
							a.rotation = 5;
						}
					}
				}
				final PageSource.DecodedPage pa = a, pb = b;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (gen != decodeGeneration) return;
						decoding = false;
						showPages(pa, pb, first, second);
					}
				});
			}
		});
	}

	/** page turned by degrees, then its left (part 1) or right (part 2) half. */
	private static PageSource.DecodedPage rotatedHalf(PageSource.DecodedPage page, int degrees, int part) {
		if (page == null || page.bitmap == null) return page;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		Bitmap turned = Bitmap.createBitmap(page.bitmap, 0, 0, page.bitmap.getWidth(), page.bitmap.getHeight(), m, true);
		int half = turned.getWidth() / 2;
		Bitmap out = part == 2 ? Bitmap.createBitmap(turned, half, 0, turned.getWidth() - half, turned.getHeight())
				: Bitmap.createBitmap(turned, 0, 0, half, turned.getHeight());
		PageSource.DecodedPage result = new PageSource.DecodedPage(out, page.status, page.label);
		result.flags = page.flags;
		result.rotation = page.rotation;
		return result;
	}

	private static int limitFor(int w) {
		int max = getBitmapMax();
		return max > w ? max : w;
	}

	private void showPages(PageSource.DecodedPage a, PageSource.DecodedPage b, BookmarkPosition first, BookmarkPosition second) {
		if (a == null) a = new PageSource.DecodedPage();
		singleBitmap = a;
		decodedPage = new PageSource.DecodedPage(a.width, a.height, a.label);
		decodedPage.status = a.status;
		decodedPage.rotation = a.rotation;
		decodedPage.flags = a.flags;
		// Sources may hand out the same holder again, which the slot must not release.
		if (spreadPages.bitmap == a || spreadPages.bitmap == b) spreadPages.bitmap = null;
		if (spreadPages.nextBitmap == a || spreadPages.nextBitmap == b) spreadPages.nextBitmap = null;
		// A spread sets ready, with the left page in sourceRegion and the right one in cropRegion.
		if (second != null && b != null) {
			boolean rtl = spreadRightToLeft();
			spreadPages.setPages(a, b, first, rtl ? second : first, rtl ? first : second);
		} else {
			spreadPages.setPage(a, first, first, false);
			spreadPages.cropRegion = first;
		}
		spreadPages.pageNumber = first.page;
		displayMode = a.bitmap == null && a.drawable == null ? (a.rotation & 0xff) : 0;
		if (displayMode == 0 && a.bitmap == null && a.drawable == null) displayMode = 2;
		if (a.bitmap != null && Math.max(a.width, a.height) > getBitmapMax()) displayMode = 3;
		if (activity != null) {
			activity.showImageInfo(isAnimated() ? a : null);
			// A page too large to draw offers software drawing (goSoft) and the resolution setting.
			if (activity.helpBar != null) activity.helpBar.setVisibility(displayMode == 3 ? View.VISIBLE : View.GONE);
			if (displayMode == 3 && activity.helpButton2 != null) activity.helpButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.openResolutionPrefs();
				}
			});
		}
		scaler.reset(false);
		int effect = MainActivity.invert2 & 0xff;
		if (gpuFilter == null && (effect == 5 || effect == 6)) gpuFilter = ColorSetupActivity2.createFilter(effect);
		else if (effect != 5 && effect != 6) gpuFilter = null;
		releaseFiltered();
		applyGpuFilter();
		invalidate();
		updateInfoBar();
		setPageNo(true);
	}

	/** Decodes page pos (half sub in split modes) at w x h for the fast-seek preview. */
	PageSource.DecodedPage createPreview(int pos, int sub, int w, int h) {
		if (content == null || pos < 0 || pos >= content.size()) return null;
		synchronized (content) {
			try {
				return content.decodePage(content.getPage(pos), w, h, pageMode > 2 ? sub : 0);
			} catch (Throwable e) {
				return null;
			}
		}
	}

	boolean isAnimated() {
		return singleBitmap.isAnimated();
	}

	boolean isAnimatedGif() {
		if (!isAnimated() || content == null) return false;
		String path = content.getPagePath(currentPage);
		return path != null && "gif".equals(AppUtils.getExtension(path));
	}

	// ---- navigation

	private boolean atLastPosition() {
		if (content == null) return true;
		int last = content.size() - 1;
		if (pageMode < 0) {
			int s = spreadStart(currentPage.page, pageMode);
			int s2 = spreadSecond(s);
			return (s2 >= 0 ? s2 : s) >= last;
		}
		if (pageMode > 2 && halfPart != endSide(pageMode)) return false;
		return currentPage.page >= last;
	}

	void swipeNext() {
		if (content == null || swipeLocked || decoding) return;
		if (canPanFurther(true)) {
			scrollHorizontal(true);
			return;
		}
		if (pageMode > 2 && halfPart != endSide(pageMode)) {
			halfPart = endSide(pageMode);
			scaler.reset(true);
			decodeCurrent();
			return;
		}
		if (atLastPosition()) {
			closeFile();
			return;
		}
		int next;
		if (pageMode < 0) {
			int s = spreadStart(currentPage.page, pageMode);
			int s2 = spreadSecond(s);
			next = (s2 >= 0 ? s2 : s) + 1;
		} else next = currentPage.page + 1;
		currentPage = content.getPage(next);
		halfPart = toLayerType(pageMode);
		flipScroll = false;
		scaler.reset(true);
		decodeCurrent();
	}

	void swipePrev() {
		if (content == null || swipeLocked || decoding) return;
		if (canPanFurther(false)) {
			scrollHorizontal(false);
			return;
		}
		if (pageMode > 2 && halfPart != toLayerType(pageMode)) {
			halfPart = toLayerType(pageMode);
			scaler.reset(true);
			decodeCurrent();
			return;
		}
		int prev;
		if (pageMode < 0) prev = spreadStart(currentPage.page, pageMode) - 1;
		else prev = currentPage.page - 1;
		if (prev < 0) {
			Toast.makeText(getContext(), R.string.image_viewer_first_page, Toast.LENGTH_SHORT).show();
			return;
		}
		if (pageMode < 0) prev = spreadStart(prev, pageMode);
		currentPage = content.getPage(prev);
		halfPart = endSide(pageMode);
		// Going back starts a wide page at its far side.
		flipScroll = true;
		scaler.reset(true);
		decodeCurrent();
	}

	/** The tap areas: the outer thirds turn pages, the middle opens the menu. */
	private void onTap(float x) {
		if (activity != null) activity.lastInteraction = SystemClock.uptimeMillis();
		if (swipeLocked) return;
		int w = getWidth();
		boolean reversed = MainActivity.leftRight3 == 4;
		if (x < w / 3f) {
			if (reversed) swipeNext();
			else swipePrev();
		} else if (x > w * 2 / 3f) {
			if (reversed) swipePrev();
			else swipeNext();
		} else if (activity != null) {
			activity.fadeButtons(true);
			showMenu(false);
		}
	}

	/**
	 * At the end of the content: negative showDelete closes at once (-2 as exited), a positive one
	 * offers deletion for local files, otherwise the user confirms closing.
	 */
	void closeFile() {
		if (closing || activity == null) return;
		closing = true;
		final Uri uri = content.getUri();
		if (slideRunning) {
			stopSlide();
			activity.autoNext = false;
		}
		if (MainActivity.showDelete < 0) {
			finishWithResult(uri, MainActivity.showDelete != -2);
			return;
		}
		final boolean isImage = AppUtils.isImageFileName(content.getName());
		if ("file".equalsIgnoreCase(uri.getScheme()) && (!isImage || MainActivity.showDelete == 2) && MainActivity.showDelete > 0) {
			File file = new File(uri.getPath());
			new DeleteCallback(this, activity, file, true, uri, file, isImage).start();
			return;
		}
		new MessageDialog(activity, activity.getString(R.string.fileclose), activity.getString(R.string.islast),
				activity.getString(R.string.closefile), false, true, false, activity.getString(R.string.setup), true) {
			@Override
			public void onConfirmed() {
				finishWithResult(uri, true);
				closing = false;
			}
			@Override
			public void onCancelled() {
				if (secondaryClicked) ConfirmDialog.showCloseChoice(activity, isImage);
				closing = false;
			}
		}.resizeDialog();
	}

	/**
	 * closed true records the file as read to its end; false keeps the current position. Either
	 * way the main screen is told the file was closed, so it can open the next one.
	 */
	void finishWithResult(Uri uri, boolean closed) {
		if (activity == null) return;
		closing = closed;
		Intent intent = new Intent();
		intent.putExtra("file", uri.getPath());
		intent.putExtra("viewer", "image");
		if (content != null && content.getLevelCount() == 1 && content.size() > 0)
			intent.putExtra("lastfile", content.getPagePath(content.getPage(content.size() - 1)));
		if (autoNextMode == 4) intent.putExtra("autonext", 4);
		intent.putExtra("closed", true);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	// ---- slideshow

	void startSlide() {
		slideRunning = true;
		slidePaused = false;
		slideStart = SystemClock.uptimeMillis();
	}

	void stopSlide() {
		slideRunning = false;
		slidePaused = false;
	}

	void togglePause() {
		slidePaused = !slidePaused;
		slideStart = SystemClock.uptimeMillis();
		int message = slidePaused ? R.string.image_viewer_slide_paused : R.string.image_viewer_slide_resumed;
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	/** Called every 200 ms while a slideshow runs: turns the page once the interval has passed. */
	void tickSlide() {
		if (!slideRunning || slidePaused || decoding || closing) return;
		int seconds = Math.max(1, MainActivity.slide & 0xff);
		long now = SystemClock.uptimeMillis();
		if (now - slideStart < seconds * 1000L) return;
		slideStart = now;
		if (atLastPosition()) {
			if (autoNextMode == 4) {
				stopSlide();
				finishWithResult(content.getUri(), true);
			} else {
				stopSlide();
				if (activity != null) activity.autoNext = false;
				autoNextMode = 0;
				closeFile();
			}
			return;
		}
		swipeNext();
	}

	/** Lets touches turn pages again after swipeLocked was set. */
	void resume() {
		swipeLocked = false;
		if (activity != null) activity.fadeButtons(true);
	}

	// ---- zoom and pan

	/** The size of the shown content before scaling: one page, one half or a spread. */
	private float[] contentSize() {
		PageSource.DecodedPage a = singleBitmap;
		Bitmap ba = a.bitmap;
		// A page larger than the canvas can draw shows a message instead.
		if (ba == null || displayMode == 3) return null;
		float w = ba.getWidth(), h = ba.getHeight();
		PageSource.DecodedPage b = spreadPages.ready ? spreadPages.nextBitmap : null;
		if (b != null && b.bitmap != null) {
			float h2 = b.bitmap.getHeight(), hs = Math.max(h, h2);
			w = w * hs / h + b.bitmap.getWidth() * hs / h2;
			h = hs;
		}
		return new float[] { w, h };
	}

	/** The scale that fits the content: wide pages in modes 1 and 2 fit the height. */
	private float fitScale(float[] size) {
		float vw = getWidth(), vh = getHeight();
		float fit = Math.min(vw / size[0], vh / size[1]);
		if ((pageMode == 1 || pageMode == 2) && size[0] > size[1]) fit = vh / size[1];
		return fit;
	}

	private boolean canPan() {
		float[] size = contentSize();
		if (size == null) return false;
		float s = fitScale(size) * scaler.zoom;
		return size[0] * s > getWidth() + 1 || size[1] * s > getHeight() + 1;
	}

	/** Places the content for a new page, then keeps it inside the view. */
	private void clampPan() {
		float[] size = contentSize();
		if (size == null) return;
		float s = fitScale(size) * scaler.zoom;
		float cw = size[0] * s, ch = size[1] * s, vw = getWidth(), vh = getHeight();
		if (Float.isNaN(scaler.panX)) {
			// Mode 2 starts at the right side, mode 1 and the others at the left; flipScroll swaps.
			boolean right = (pageMode == 2) != flipScroll;
			scaler.panX = right ? vw - cw : 0;
			scaler.panY = 0;
		}
		if (cw <= vw) scaler.panX = (vw - cw) / 2;
		else scaler.panX = Math.max(vw - cw, Math.min(0, scaler.panX));
		if (ch <= vh) scaler.panY = (vh - ch) / 2;
		else scaler.panY = Math.max(vh - ch, Math.min(0, scaler.panY));
		zoomScale = scaler.zoom;
	}

	/** True when the content touches the left (left true) or right edge of the view. */
	private boolean atEdge(boolean left) {
		float[] size = contentSize();
		if (size == null) return true;
		clampPan();
		float cw = size[0] * fitScale(size) * scaler.zoom;
		if (cw <= getWidth() + 1) return true;
		return left ? scaler.panX >= -1 : scaler.panX <= getWidth() - cw + 1;
	}

	/** Whether the page can still scroll in its reading direction before the page turns. */
	private boolean canPanFurther(boolean forward) {
		if (scaler.zoom > 1.01f) return false;
		if (pageMode != 1 && pageMode != 2) return false;
		boolean towardsRight = forward == (pageMode == 1);
		return !atEdge(!towardsRight);
	}

	/** True when a wide page is moved left of centre, so more of its right side shows. */
	boolean isPannedLeft() {
		float[] size = contentSize();
		if (size == null) return false;
		clampPan();
		float cw = size[0] * fitScale(size) * scaler.zoom;
		return cw > getWidth() + 1 && scaler.panX + cw / 2 < getWidth() / 2f;
	}

	/** Scrolls a wide page to its far side: right (right true) or left. */
	void scrollHorizontal(boolean right) {
		float[] size = contentSize();
		if (size == null) return;
		float cw = size[0] * fitScale(size) * scaler.zoom;
		// In mode 2 the far side of a page is its left side.
		if (pageMode == 2) right = !right;
		scaler.panX = right ? getWidth() - cw : 0;
		clampPan();
		invalidate();
	}

	void clearSavedTranslation() {
		scaler.panX = scaler.panY = Float.NaN;
	}

	/** Fits the page to the view again; reload (or a pending reopen) decodes it anew. */
	void applyScale(boolean reload) {
		if (reload || reopenNeeded || decodedPage.width == 0 || singleBitmap.bitmap == null) {
			reopenNeeded = false;
			decodeCurrent();
			return;
		}
		clampPan();
		invalidate();
	}

	/** Decodes again after crop or rotation changed; otherwise just redraws. */
	void updateMatrixIfChanged(boolean changed) {
		if (changed) decodeCurrent();
		else invalidate();
	}

	private void setZoom(float zoom, float fx, float fy) {
		float[] size = contentSize();
		if (size == null) return;
		zoom = Math.max(1f, Math.min(zoomMax, zoom));
		clampPan();
		float ratio = zoom / scaler.zoom;
		scaler.panX = fx - (fx - scaler.panX) * ratio;
		scaler.panY = fy - (fy - scaler.panY) * ratio;
		scaler.zoom = zoom;
		clampPan();
		invalidate();
	}

	/** keepRatio bit 8 (refined PDF pages) allows deeper zoom. */
	void setZoomMax(int flags) {
		zoomMax = (flags & 8) != 0 ? 8f : 5f;
		if (scaler.zoom > zoomMax) setZoom(zoomMax, getWidth() / 2f, getHeight() / 2f);
	}

	// ---- filters

	/** Drops the colour filter and the GPU-filtered copies; the next draw makes them again. */
	void releaseFiltered() {
		filterMode = -1;
		colorFilter = null;
		filteredSourceA = filteredA = filteredSourceB = filteredB = null;
		invalidate();
	}

	/** Sets the GPU effect (null for none); redraw applies it to the shown page at once. */
	void setFilter(GPUImageFilter filter, boolean redraw) {
		gpuFilter = filter;
		releaseFiltered();
		if (redraw) applyGpuFilter();
	}

	/** Filters the shown bitmaps off the UI thread; without a GL context they stay unfiltered. */
	private void applyGpuFilter() {
		final GPUImageFilter filter = gpuFilter;
		final Bitmap a = singleBitmap.bitmap;
		final Bitmap b = spreadPages.ready && spreadPages.nextBitmap != null ? spreadPages.nextBitmap.bitmap : null;
		if (filter == null || a == null || filtering) return;
		filtering = true;
		final int gen = decodeGeneration;
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap fa = null, fb = null;
				try {
					GPUImage gpu = new GPUImage(getContext());
					gpu.setFilter(filter);
					fa = gpu.getBitmapWithFilterApplied(a);
					if (b != null) fb = gpu.getBitmapWithFilterApplied(b);
				} catch (Throwable e) {
				}
				final Bitmap ra = fa, rb = fb;
				handler.post(new Runnable() {
					@Override
					public void run() {
						filtering = false;
						// A page or effect changed meanwhile: filter what is shown now.
						if (gen != decodeGeneration || filter != gpuFilter) {
							applyGpuFilter();
							return;
						}
						filteredSourceA = a;
						filteredA = ra;
						filteredSourceB = b;
						filteredB = rb;
						invalidate();
					}
				});
			}
		});
	}

	/** The bitmap to draw for src: its GPU-filtered copy when there is one. */
	private Bitmap filtered(Bitmap src) {
		if (gpuFilter == null) return src;
		if (src == filteredSourceA && filteredA != null) return filteredA;
		if (src == filteredSourceB && filteredB != null) return filteredB;
		return src;
	}

	private ColorFilter currentFilter() {
		int mode = MainActivity.invert2 & 0xff;
		if (mode == filterMode) return colorFilter;
		filterMode = mode;
		ColorMatrix matrix;
		switch (mode) {
		case 1:
			colorFilter = new ColorMatrixColorFilter(filterMatrix);
			break;
		case 2:
			matrix = new ColorMatrix();
			matrix.setSaturation(0f);
			colorFilter = new ColorMatrixColorFilter(matrix);
			break;
		case 3:
			colorFilter = new PorterDuffColorFilter(1862270976, PorterDuff.Mode.OVERLAY);
			break;
		case 4:
			colorFilter = new PorterDuffColorFilter(1862270976, PorterDuff.Mode.DARKEN);
			break;
		case 7:
			matrix = new ColorMatrix();
			matrix.setSaturation(0f);
			ColorMatrix scale = new ColorMatrix();
			scale.setScale(1f, 0.95f, 0.82f, 1f);
			matrix.setConcat(scale, matrix);
			colorFilter = new ColorMatrixColorFilter(matrix);
			break;
		default:
			colorFilter = null;
		}
		return colorFilter;
	}

	// ---- drawing

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingDecode || (content != null && (w != oldw || h != oldh))) {
			scaler.reset(false);
			decodeCurrent();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		captureCanvas(getLayerType(), canvas);
		canvas.drawColor(MainActivity.backgroundColor);
		if (content == null) return;
		float[] size = contentSize();
		if (size == null) {
			if (decoding || isAnimated()) return;
			String message;
			switch (displayMode) {
			case 3:
				message = getContext().getString(R.string.longimage6);
				break;
			case 5:
				message = getContext().getString(R.string.image_viewer_no_memory);
				break;
			case 7:
				message = getContext().getString(R.string.downloading2);
				break;
			default:
				message = getContext().getString(R.string.invalidimage2);
			}
			drawOverlayText(activity, content.getPagePath(currentPage), textPaint, canvas, getWidth(), getHeight(), message, null);
			return;
		}
		clampPan();
		float s = fitScale(size) * scaler.zoom;
		bitmapPaint.setColorFilter(currentFilter());
		Bitmap ba = filtered(singleBitmap.bitmap);
		PageSource.DecodedPage b = spreadPages.ready ? spreadPages.nextBitmap : null;
		if (b == null || b.bitmap == null) {
			drawMatrix.setScale(s, s);
			drawMatrix.postTranslate(scaler.panX, scaler.panY);
			canvas.drawBitmap(ba, drawMatrix, bitmapPaint);
			return;
		}
		// A spread: both pages at the same height, the first on the left unless right-to-left.
		Bitmap bb = filtered(b.bitmap);
		float sa = s * size[1] / ba.getHeight(), sb = s * size[1] / bb.getHeight();
		Bitmap left = spreadRightToLeft() ? bb : ba, right = spreadRightToLeft() ? ba : bb;
		float sl = spreadRightToLeft() ? sb : sa, sr = spreadRightToLeft() ? sa : sb;
		drawMatrix.setScale(sl, sl);
		drawMatrix.postTranslate(scaler.panX, scaler.panY);
		canvas.drawBitmap(left, drawMatrix, bitmapPaint);
		drawMatrix.setScale(sr, sr);
		drawMatrix.postTranslate(scaler.panX + left.getWidth() * sl, scaler.panY);
		canvas.drawBitmap(right, drawMatrix, bitmapPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (activity != null) activity.lastInteraction = SystemClock.uptimeMillis();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) scaleMoved = false;
		scaleGestures.onTouchEvent(event);
		if (scaleGestures.isInProgress()) return true;
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	void redraw() {
		invalidate();
		updateInfoBar();
	}

	/**
	 * Draws a status message centred on a view: the title (a file name) above, the message in
	 * the middle and the detail below. Null parts are left out.
	 */
	static void drawOverlayText(Activity act, String title, Paint paint, Canvas canvas, int w, int h, String message, String detail) {
		float size = paint.getTextSize();
		float y = h * 2 / 5f;
		if (title != null) {
			canvas.drawText(title, Math.max(0, (w - paint.measureText(title)) / 2), y - size * 2, paint);
		}
		if (message != null) {
			canvas.drawText(message, Math.max(0, (w - paint.measureText(message)) / 2), y, paint);
		}
		if (detail != null) {
			canvas.drawText(detail, Math.max(0, (w - paint.measureText(detail)) / 2), y + size * 2, paint);
		}
	}

	/**
	 * Records the largest bitmap the canvas can draw: a hardware canvas in maxBitmapWidth, a
	 * software one (or a software layer) in softMaxWidth. MainActivity saves both.
	 */
	static void captureCanvas(int layerType, Canvas canvas) {
		int max = canvas.getMaximumBitmapWidth();
		if (max <= 0) return;
		if (canvas.isHardwareAccelerated() && layerType != View.LAYER_TYPE_SOFTWARE) {
			if (maxBitmapWidth != max) maxBitmapWidth = max;
		} else if (softMaxWidth != max) softMaxWidth = max;
	}

	/** The largest bitmap side that can be shown; 4096 until a canvas has told. */
	static int getBitmapMax() {
		int max = (MainActivity.fileOpt2 & 0x10000000) != 0 ? softMaxWidth : maxBitmapWidth;
		if (max <= 0) max = Math.max(maxBitmapWidth, softMaxWidth);
		return max > 0 ? max : 4096;
	}

	// ---- bars and info

	/** Page number text: "12/200", or "12L/200" for a half, "12-13/200" for a spread. */
	String getPageNumberText() {
		return pageLabel(8);
	}

	/** The current page label; flag 8 adds the page count. */
	String pageLabel(int flags) {
		if (content == null || currentPage == null) return "";
		StringBuilder sb = new StringBuilder();
		sb.append(currentPage.page + 1);
		if (pageMode > 2) sb.append(sideLabel(halfPart));
		else if (pageMode < 0 && spreadPages.ready) {
			int s2 = spreadSecond(spreadStart(currentPage.page, pageMode));
			if (s2 >= 0) sb.append('-').append(s2 + 1);
		}
		if ((flags & 8) != 0) sb.append('/').append(content.size());
		return sb.toString();
	}

	void setPageNo(boolean force) {
		if (activity == null || activity.pageText == null) return;
		activity.pageText.setText(getPageNumberText());
		if (activity.fileNameView != null && content != null) {
			String name = content.getLevelCount() == 1 ? content.getPagePath(currentPage) : content.getName();
			activity.fileNameView.setText(name != null ? name : content.getName());
		}
	}

	/** Called every 200 ms: clock or elapsed time, battery, and a retry while a page downloads. */
	void updateInfoBar() {
		if (activity == null) return;
		int mode = MainActivity.statusBar & 0xff;
		if (mode != 0 && activity.timeText != null) {
			String text;
			if (mode == 2 || mode == 16) {
				text = elapsedText(activity);
				if (text == null) text = activity.getString(R.string.below1m);
			} else text = AppUtils.getTimeFormat().format(new Date());
			if (!text.equals(lastTimeText)) {
				lastTimeText = text;
				activity.timeText.setText(text);
			}
		}
		if (MainActivity.batteryChanged) {
			MainActivity.batteryChanged = false;
			loadIcon();
		}
		// A page still downloading is asked for again once a second.
		if (displayMode == 7 && !decoding && SystemClock.uptimeMillis() - lastRetry > 1000) {
			lastRetry = SystemClock.uptimeMillis();
			decodeCurrent();
		}
	}

	/** The battery icon of the header, drawn in the header's text colour. */
	void loadIcon() {
		if (activity == null || activity.batteryIcon == null) return;
		Bitmap icon = IconBitmaps.buildProgressIcon(activity, ImageViewActivity.getTextColor(), MainActivity.batteryLevel);
		activity.batteryIcon.setImageBitmap(icon);
		activity.batteryIcon.setVisibility(icon != null ? View.VISIBLE : View.GONE);
	}

	void prepareStatusBar() {
		if (activity != null) activity.updateStatusBar();
	}

	/** Applies header, arrow and menu button settings to the activity's bars. */
	void setupBars() {
		if (activity == null) return;
		activity.updateStatusBar();
		updateSeekBar(true);
		// The low byte of menuButton places the menu button: 1 top, 3 bottom, 2 and 4 none.
		if (activity.menuButton != null && activity.menuButton2 != null) {
			int where = MainActivity.menuButton & 0xff;
			activity.menuButton.setVisibility(where == 2 || where == 3 || where == 4 ? View.GONE : View.VISIBLE);
			activity.menuButton2.setVisibility(where == 3 ? View.VISIBLE : View.GONE);
		}
		activity.refreshView();
	}

	/** Redraws the arrow buttons after their style, direction or place changed; show brings them up. */
	void updateSeekBar(boolean show) {
		if (activity == null) return;
		activity.updateArrowIcons();
		arrangeButtons((MainActivity.arrowType >> 16) & 0xff, activity.prevButton, activity.nextButton, activity.buttonBar, activity);
		if (show) activity.fadeButtons(true);
	}

	/** Opens the viewer menu, at the bottom when bottom is true. */
	void showMenu(boolean bottom) {
		if (activity == null) return;
		if (bottom) activity.showOpt2(null);
		else activity.showOpt(null);
	}

	/** Minutes since the viewer session began, or null below one minute. */
	static String elapsedText(Activity act) {
		long start = MainActivity.lastActionTime;
		if (start <= 0) return null;
		long minutes = (System.currentTimeMillis() - start) / 60000;
		if (minutes < 1) return null;
		if (minutes < 60) return minutes + act.getString(R.string.image_viewer_minutes);
		return (minutes / 60) + act.getString(R.string.image_viewer_hours) + (minutes % 60) + act.getString(R.string.image_viewer_minutes);
	}

	/**
	 * Places the arrow buttons: 0 at the bottom corners, 1 at the middle of the sides, 2 at the top
	 * corners, 3 both at the bottom right.
	 */
	static void arrangeButtons(int position, View prev, View next, View bar, Activity act) {
		if (prev == null || next == null) return;
		if (!(prev.getLayoutParams() instanceof RelativeLayout.LayoutParams) || !(next.getLayoutParams() instanceof RelativeLayout.LayoutParams)) return;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) prev.getLayoutParams();
		RelativeLayout.LayoutParams ln = (RelativeLayout.LayoutParams) next.getLayoutParams();
		int[] rules = { RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_VERTICAL, RelativeLayout.LEFT_OF };
		for (int r : rules) {
			lp.removeRule(r);
			ln.removeRule(r);
		}
		int vertical = position == 1 ? RelativeLayout.CENTER_VERTICAL : position == 2 ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM;
		lp.addRule(vertical);
		ln.addRule(vertical);
		ln.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if (position == 3) lp.addRule(RelativeLayout.LEFT_OF, next.getId());
		else lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		prev.setLayoutParams(lp);
		next.setLayoutParams(ln);
		if (bar != null) bar.requestLayout();
	}

	/** The arrow settings menu: move the arrows, their position, their shape. */
	static void showArrowMenu(Activity act, View anchor, View prev, View next, View bar) {
		new ArrowSettingsMenu(act, act.getString(R.string.image_viewer_arrow_settings), new String[] {
				act.getString(R.string.movearrow), act.getString(R.string.arrowpos), act.getString(R.string.arrowtype) },
				-1, anchor, act, prev, next, bar).showDialog();
	}

	// ---- history and bookmarks

	/**
	 * The recent-list record of the shown page, or null when the file was deleted (showInfo) or
	 * nothing is open.
	 */
	String getLastInfo() {
		if (content == null || currentPage == null || showInfo) return null;
		BookmarkPosition pos = currentPage;
		int part = halfPart;
		if (closing && content.size() > 0) {
			pos = content.getPage(content.size() - 1);
			part = endSide(pageMode);
		}
		return buildHistoryEntry(content, pos, part, pageMode, content.getContentType() == 2 ? pos.page : -1, closing, pageMode < 0);
	}

	/**
	 * A recent-list record: "v3:path \t page:offset:segment/min/max/split \t mode:part \t
	 * progress% \t crop". split is "-" when pos is negative; dual counts the spread's second page
	 * as read.
	 */
	static String buildHistoryEntry(PageSource content, BookmarkPosition page, int sub, int mode, int pos, boolean atEnd, boolean dual) {
		if (content == null || page == null) return null;
		Uri uri = content.getUri();
		String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
		int size = content.size();
		int read = page.page + (dual ? 2 : 1);
		int progress = atEnd || size <= 0 ? 100 : Math.min(100, read * 100 / size);
		StringBuilder sb = new StringBuilder("v3:");
		sb.append(path).append('\t');
		sb.append(page.page).append(':').append(page.offset).append(':').append(page.segment);
		sb.append('/').append(content.getPath());
		sb.append('/').append(pos >= 0 ? String.valueOf(pos) : "-").append('\t');
		sb.append(mode).append(':').append(sub).append('\t');
		sb.append(progress).append('%').append('\t');
		sb.append(CropImageActivity.cropLeft).append(':').append(CropImageActivity.cropRight).append(':')
				.append(CropImageActivity.cropTop).append(':').append(CropImageActivity.cropBottom).append(':')
				.append(CropImageActivity.cropCenter).append(':').append(CropImageActivity.rateFixed);
		return sb.toString();
	}

	/**
	 * Brings a start position into the content's range and tells the content which page opens
	 * first. A negative page (nothing saved) is left as it is.
	 */
	static void applyPosition(BookmarkPosition pos, int offset, PageSource content, Activity act, int mode) {
		if (pos == null || content == null || pos.page < 0) return;
		int size = content.size();
		if (size > 0 && pos.page >= size) pos.page = size - 1;
		pos.offset += offset;
		content.selectPage(pos.page);
	}

	static void addBookmark(Activity act, Uri uri, String name, int page, int sub, Runnable onUpdate) {
		addBookmark(act, AppUtils.getPathName(uri), name, page, sub, onUpdate);
	}

	/**
	 * Appends a bookmark for page (0-based) and half sub to the file's "bm-img-" list. A record is
	 * "[name<RS>],page[:sub]" with a 1-based page; an existing record for the same place is kept
	 * instead.
	 */
	static void addBookmark(Activity act, String path, String name, int page, int sub, Runnable onUpdate) {
		SharedPreferences pref = act.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		String key = "bm-img-" + path;
		String place = (page + 1) + (sub > 0 ? ":" + sub : "");
		String old = pref.getString(key, null);
		if (old != null) {
			for (String record : old.split("\t")) {
				if (record.substring(record.lastIndexOf(',') + 1).equals(place)) {
					Toast.makeText(act, R.string.image_viewer_bookmark_exists, Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		String reserved = name == null ? "" : name.replace('\t', ' ').replace(TextPageView.RECORD_SEPARATOR, " ");
		String record = (reserved.length() > 0 ? reserved + TextPageView.RECORD_SEPARATOR : "") + "," + place;
		pref.edit().putString(key, old == null || old.length() == 0 ? record : old + "\t" + record).apply();
		Toast.makeText(act, R.string.image_viewer_bookmark_added, Toast.LENGTH_SHORT).show();
		if (onUpdate != null) onUpdate.run();
	}

	/**
	 * The images of a text, listed by name; the chosen one opens in the image viewer, from the
	 * folder or archive at path. The text view is in image mode while the list is shown.
	 */
	static void open(final Activity act, final TextPageView view, final List<String> images, final String path, int position) {
		if (images == null || images.isEmpty() || path == null) return;
		String[] names = new String[images.size()];
		for (int i = 0; i < names.length; i++) {
			String s = images.get(i);
			names[i] = s.substring(s.lastIndexOf('/') + 1);
		}
		view.imageMode = true;
		new ListDialog(act, act.getString(R.string.image_viewer_images), names, position) {
			@Override
			public void onChosen() {
				view.imageMode = false;
				File source = new File(path);
				Intent intent = new Intent(act, ImageViewActivity.class);
				// Loose images open at the chosen file, an archive at the chosen entry.
				if (source.isDirectory()) intent.putExtra("file", new File(source, images.get(selectedIndex)));
				else {
					intent.putExtra("file", source);
					intent.putExtra("start", "," + selectedIndex);
				}
				act.startActivity(intent);
			}
			@Override
			public void onCancelled() {
				view.imageMode = false;
			}
		}.showDialog();
	}

	// ---- release

	void releaseResources() {
		decodeGeneration++;
		stopSlide();
		spreadPages.recycle(false);
		singleBitmap = new PageSource.DecodedPage();
		decodedPage = new PageSource.DecodedPage();
	}
}
