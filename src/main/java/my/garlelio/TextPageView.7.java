package my.garlelio;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import my.maru2.R;

/**
 * Draws the current page (laid-out text or one decoded image) and turns touches into page turns,
 * swipe scrolling, flings and taps. It also advances read-aloud and runs text search. The state
 * fields are plain ints and flags that the drawing and touch code switch on.
 */
public class TextPageView extends View {
    static Typeface boldTypeface;
    static Paint textPaint;
    static int pageTurnCount;
    static final String RECORD_SEPARATOR = String.valueOf((char) 30);
    static int defaultFontSize = 24;
    static long longPressDelay = 800L;
    int charOffset;
    int lastPage;
    int lastLine;
    boolean isSpeaking;
    boolean reachedEnd;
    String currentSpeech;
    DocumentSource document;
    int lastRotation;
    boolean hasNextText;
    int bottomLine;
    private boolean boldEnabled;
    int flingVelocity;
    private boolean allowAnim;
    boolean controlsLocked;
    boolean twoColumn;
    long flingStartTime;
    boolean needsRelayout;
    boolean atEnd;
    boolean closingDialog;
    TextViewActivity activity;
    Bitmap pageBitmap;
    private String clockText;
    PageOverlay overlay;
    boolean bookmarked;
    boolean needRefresh;
    boolean isPending;
    private boolean busy;
    boolean dirty;
    private boolean blinking;
    boolean hasPendingTouch;
    private int backgroundColor;
    boolean initialized;
    int columnOffset;
    int linesPerPage;
    Window window;
    int chunkIndex;
    private float backupVolume;
    int contentState;
    String currentPath;
    private float footerSize;
    long lastDrawTime;
    int pageCount;
    int marginPx;
    private int animStep;
    int lastSpokenPos;
    int lastHighlight;
    private int viewHeight;
    private int viewWidth;
    Runnable onFinish;
    int currentPage;
    boolean dragLeft;
    int currentLine;
    boolean pendingLayout;
    boolean dragRight;
    int currentParagraph;
    final Paint textPaint2 = new Paint();
    final Paint highlightPaint = new Paint();
    private final Paint highlightPaint2 = new Paint();
    protected float lineSpacing = 1.6F;
    int hitStartLine = -1;
    int highlightStart = -1;
    int highlightEnd = -1;
    int hitEndWord = -1;
    CurlPoint scroller = new CurlPoint();
    final float density;
    int animCount;
    ArrayList<String> languageList;
    final Handler handler;
    Matrix drawMatrix;
    int flingSteps;
    /**
     * In this class the list holds recent vertical swipe speeds in pixels per second, at most five
     * of them. Both the touch-move and touch-up code use it only while holding its lock.
     */
    final ArrayList<Integer> lineBreaks;
    int dragThreshold;
    int flingSpeedLimit;
    String[] speechParts;
    private final Rect pageRect;
    private final Rect clipRect;
    int downX;
    int downY;
    int bottomMargin;
    private Date dateHolder;
    private PointF touchPoint;
    private PointF currentPoint;
    long downTime;
    long lastEventTime;
    TextLayouter lineSource;
    private Path selectionPath;
    private PageLayoutHandler redrawHandler;
    private Path clipPath;

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        if (document == null) {
            return;
        }
        // Type 1 shows one decoded bitmap. Without a bitmap it falls through to the state
        // messages, with the low byte of rotation 7 meaning "downloading" (5).
        if (document.getType() == 1) {
            PageSource.DecodedPage decodedPage = document.getDecodedPage();
            if (decodedPage != null && decodedPage.bitmap != null) {
                canvas.save();
                canvas.drawColor(backgroundColor);
                float topMargin = getStatusBarPos() + AppUtils.dpToPixels(activity, 5.0F);
                // Fit inside the area below the top margin and keep the aspect ratio. A 1000x2000
                // bitmap in a 1080x1920 view with a 100 px margin gives min(1.08, 0.91) = 0.91.
                // That leaves 170 px free across (offset 85) and a y offset of 100.
                float scale = Math.min(
                        (viewWidth * 1.0F) / decodedPage.bitmap.getWidth(),
                        ((viewHeight - topMargin) * 1.0F) / decodedPage.bitmap.getHeight()
                );
                // setScale replaces the whole matrix, so translations from earlier draws do not
                // build up.
                drawMatrix.setScale(scale, scale);
                // center the scaled image below the status bar
                float freeWidth = viewWidth - decodedPage.bitmap.getWidth() * scale;
                float freeHeight = viewHeight - topMargin - scale * decodedPage.bitmap.getHeight();
                drawMatrix.postTranslate(freeWidth / 2.0F, freeHeight / 2.0F + topMargin);
                canvas.drawBitmap(
                        decodedPage.bitmap,
                        drawMatrix,
                        textPaint2
                );
                canvas.restore();
                if ((MainActivity.fileOpt2 & 0xff) != 0) {
                    drawStatusBar(canvas, 0);
                }
                return;
            }
            bookmarked = false;
            contentState = (decodedPage == null || (decodedPage.rotation & 0xff) != 7) ? 1 : 5;
        }
        // Until the text is laid out, the low byte of contentState picks a message. State 0 draws
        // nothing.
        if (!bookmarked && (contentState & 0xff) > 0) {
            if (textPaint == null) {
                initPaints(activity);
            }
            canvas.drawColor(AppUtils.getThemeContentColor());
            if ((contentState & 0xff) == 3) {
                ImageViewView.drawOverlayText(activity, document.getName(), textPaint, canvas, viewWidth, viewHeight,
                        activity.getString(R.string.notext), null);
                return;
            }
            if ((contentState & 0xff) == 2) {
                ImageViewView.drawOverlayText(activity, document.getName(), textPaint, canvas, viewWidth, viewHeight,
                        activity.getString(R.string.toobigfile), activity.getString(R.string.usesplit));
                return;
            }
            if ((contentState & 0xff) == 4) {
                ImageViewView.drawOverlayText(activity, document.getName(), textPaint, canvas, viewWidth, viewHeight,
                        activity.getString(R.string.invalidimage4), null);
                return;
            }
            if ((contentState & 0xff) == 1) {
                ImageViewView.drawOverlayText(activity, document.getName(), textPaint, canvas, viewWidth, viewHeight,
                        activity.getString(R.string.invalidimage3), null);
                return;
            }
            // Unlike the other branches, this compares the whole value, not the low byte.
            if (contentState == 6) {
                ImageViewView.drawOverlayText(activity, document.getName(), textPaint, canvas, viewWidth, viewHeight,
                        null, activity.getString(R.string.getready));
                return;
            }
            if ((contentState & 0xff) == 5) {
                String str = document.getKey();
                if (str == null) {
                    str = document.getName();
                }
                if (document instanceof ArchiveSource) {
                    int progress = ((ArchiveSource) document).getProgress();
                    if (progress > 0) {
                        str += " (" + progress + "%)";
                    } else if (!dirty) {
                        // alternate the marker on each redraw while the download has no progress yet
                        str += " ●";
                        dirty = true;
                    } else {
                        str += " ○";
                        dirty = false;
                    }
                    String documentKey = document.getKey();
                    ((ArchiveSource) document).fetchAsync(documentKey, new Runnable() {
                        @Override
                        public void run() {
                            // The result is dropped if the view has moved to another document, or
                            // if the key was null.
                            if (documentKey == null || !documentKey.equals(document.getKey())) {
                                return;
                            }
                            String altSource = null;
                            if (document.getState() == 1) {
                                altSource = document.getAltSource();
                            }
                            try {
                                // A failure here is ignored, and the page text is still refreshed.
                                document.setAltSource(altSource);
                            } catch (Exception e_) {
                            }
                            setPageText(0, null);
                        }
                    });
                }
                ImageViewView.drawOverlayText(activity, str, textPaint, canvas, viewWidth, viewHeight,
                        activity.getString(R.string.downloading2), activity.getString(R.string.showafterdone));
                return;
            }
            if ((contentState & 0xff) == 7) {
                ImageViewView.drawOverlayText(activity, document.getName(), textPaint, canvas, viewWidth, viewHeight,
                        activity.getString(R.string.unsupported) + ":" + ((ArchiveSource) document).getMimeType(), null);
                return;
            }
            return;
        }
        // Animated turns need one of the side flags at 16 or above and no read-aloud. An
        // UnsupportedOperationException from the animated draw falls back to a static page with a
        // toast.
        if (animCount == 3) {
            int sideFlags = MainActivity.sideFlags;
            if (sideFlags >= 16 && !activity.readAloud) {
                try {
                    if ((sideFlags & 0x2000) == 0 && (sideFlags & 0x10) == 0
                            && (sideFlags & 0x20) == 0 && (sideFlags & 0x40) == 0) {
                        drawPlain(canvas);
                        return;
                    }
                    drawFlip(canvas);
                    return;
                } catch (UnsupportedOperationException e) {
                    Toast.makeText(activity, R.string.cannotani, 0).show();
                    setView(canvas);
                    return;
                }
            }
        }
        setView(canvas);
        // The fling (5) and turn (8) states advance one step per draw.
        if (animCount == 5) {
            advancePage(false);
        } else if (animCount == 8) {
            turnPage2(false);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int prevWidth, int prevHeight) {
        try {
            boolean isMultiWindow = activity.isInMultiWindowMode();
            // While speech is active, resizes are ignored outside multi-window. In multi-window,
            // speech is stopped before relaying out.
            if (activity.ttsMode && viewHeight > 0) {
                if (!isMultiWindow) {
                    return;
                }
                stopSpeech();
            }
            animCount = 0;
            blinking = false;
            if (!isMultiWindow) {
                if (activity.systemUiHidden) {
                    if (bookmarked) {
                        // The non-short-circuit & still needs both sides true. Once laid out, a
                        // size change that keeps the orientation and only shrinks the height
                        // (portrait) or width (landscape) is ignored. viewWidth and viewHeight
                        // then keep their old values.
                        if (((height > width) & (prevHeight > prevWidth))
                                && viewHeight >= height && viewWidth == width) {
                            return;
                        }
                        if (((height < width) & (prevHeight < prevWidth))
                                && viewWidth >= width && viewHeight == height) {
                            return;
                        }
                    }
                } else if (bookmarked && prevWidth > 0 && prevHeight > 0
                        && (((height > width) & (prevHeight > prevWidth))
                        || ((height < width) & (prevHeight < prevWidth)))) {
                    return;
                }
            }
            // Recorded only when the new height is larger than the previous one.
            if (height > 0 && height > prevHeight) {
                TextPageView.pageTurnCount = height;
            }
            pageRect.left = clipRect.left = 0;
            pageRect.top = clipRect.top = 0;
            viewWidth = pageRect.right = clipRect.right = width;
            viewHeight = pageRect.bottom = clipRect.bottom = height;
            twoColumn = false;
            if (!isMultiWindow && (
                    !activity.hasEmbeddedFonts || (MainActivity.textOptions & 0x8000) == 0)
            ) {
                int layoutFlags = MainActivity.textOptions;
                if ((layoutFlags & 0x20) != 0
                        || (layoutFlags & 0x800000) != 0 &&
                        width > height) {
                    twoColumn = true;
                }
            }
            // The threshold scales with the short side at 50 px per 1080 and never goes below 25.
            // A 1080 side gives 50, 720 gives 33, and 480 gives 22, which becomes 25.
            dragThreshold = Math.max(25, Math.min(width, height) * 50 / 1080);
            if (AppUtils.isAvailable()) {
                if (viewWidth > viewHeight) {
                    marginPx = (int) (TextViewActivity.density * 30.0F);
                } else {
                    marginPx = (int) (TextViewActivity.density * 15.0F);
                }
            } else {
                marginPx = (int) (TextViewActivity.density * 3.0F);
            }
            int clockMode = MainActivity.fileOpt2 & 0xff;
            if (clockMode != 0) {
                clockText = formatClock(getClock(), clockMode);
            }
            computeTextSize();
            setMeasuredDimension(viewWidth, viewHeight);
            // A change of size after a layout shows the "get ready" state (6) and relays out in
            // the background. A first layout runs here directly.
            boolean wasLaidOut = bookmarked;
            if (!wasLaidOut || prevWidth != width || prevHeight != height) {
                if (wasLaidOut) {
                    bookmarked = false;
                    contentState = 6;
                    activity.fontEmbedState = 3;
                    invalidate();
                } else {
                    contentState = 0;
                    if (document == null) {
                        return;
                    }
                }
                if (document.getType() == 2) {
                    // State 6 is only set just above, so only a relayout takes the background
                    // path.
                    if (contentState == 6) {
                        boolean embedFonts = activity.isEmbeddedFontActive();
                        AppUtils.runAsyncTask(() -> reloadPage(embedFonts), () -> resetSelection(), activity);
                        return;
                    }
                    boolean embedFonts = activity.isEmbeddedFontActive();
                    activity.applyEmbeddedFont(embedFonts, embedFonts);
                    isPending = false;
                    // The layout result decides whether text is drawn, or onDraw shows a state
                    // message instead.
                    bookmarked = layoutLines(lineSource);
                    loadPageState();
                } else {
                    bookmarked = true;
                    isPending = true;
                    contentState = 0;
                    pageCount = 1;
                    currentPage = 0;
                }
                // -1 makes the activity treat its cached page and layout as unknown.
                activity.lastPage = -1;
                activity.lastLayout = -1;
            }
        } catch (IOException e) {
            bookmarked = false;
            contentState = 1;
        } catch (OutOfMemoryError e2) {
            bookmarked = false;
            contentState = 2;
        } catch (Throwable e3) {
            // Other errors are reported unless the activity is finishing. The bar reset is posted
            // to run later, and scheduleRefresh is skipped.
            if (!activity.isFinishing()) {
                AppUtils.sendErrorReport(activity, AppUtils.getStackTraceString(e3),
                        R.string.errormail_title);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        adjustTopBar(false);
                        resetTouch();
                        adjustBottomBar(false);
                    }
                });
            }
            return;
        }
        try {
            scheduleRefresh();
        } catch (Exception e_) {
            if (!activity.isFinishing()) {
                AppUtils.sendErrorReport(activity, AppUtils.getStackTraceString(e_),
                        R.string.errormail_title);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stamped before the busy check, so ignored touches still count as activity.
        activity.lastInteractionTime = SystemClock.uptimeMillis();
        if (busy) {
            return true;
        }
        // While reading aloud with controls locked, a touch only brings back the speech panel.
        if (activity.readAloud && controlsLocked) {
            if (!activity.shouldHideButtons()) {
                activity.ttsPanel.setVisibility(View.VISIBLE);
                activity.lastShowTime = System.currentTimeMillis();
            }
            return true;
        }
        activity.showControls(true);
        currentPoint.set(event.getX(), event.getY());

        boolean forward = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                blinking = false;
                flingSteps = 0;
                touchPoint.set(event.getX(), event.getY());
                // Each touch-down cancels a pending long press. Only the listed tap modes schedule
                // a new one, longPressDelay ms after the down time.
                handler.removeMessages(2);
                // A touch during a fling moves it to state 7, and lifting in state 7 only stops
                // it. Touching halts a fling without turning the page.
                if (animCount == 5) {
                    animCount = 7;
                } else {
                    int tapMode = MainActivity.tapMode;
                    if (tapMode != 1 &&
                            tapMode != 4 &&
                            tapMode != 0x10 &&
                            tapMode != 0x20 &&
                            tapMode != 0x40 &&
                            tapMode != 0x80 &&
                            tapMode != 5 &&
                            tapMode != 0x100) {
                        animCount = 4;
                    } else {
                        animCount = 1;
                        handler.sendEmptyMessageAtTime(2, event.getDownTime() + longPressDelay);
                    }
                }
                flingVelocity = 0;
                flingStartTime = lastEventTime = 0;
                downTime = SystemClock.uptimeMillis();
                break;
            }
            case MotionEvent.ACTION_UP: {
                blinking = false;
                if (dragLeft) {
                    animCount = 0;
                    placeTopBar((int) currentPoint.y);
                    break;
                }
                if (dragRight) {
                    animCount = 0;
                    placeBottomBar((int) currentPoint.y);
                    break;
                }
                if (animCount == 6 || animCount == 7) {
                    animCount = 0;
                    break;
                }
                if (animCount == 2) {
                    if ((MainActivity.swipeMode & 0xff) == 2) {
                        // Fling rule: drop the newest sample, then compare the last two that
                        // remain. A fling starts when the later speed is above flingSpeedLimit,
                        // equals the earlier one, or is growing in the same direction. For
                        // example, -800 then -1200 gives flingVelocity -1000 (integer average).
                        synchronized (lineBreaks) {
                            if (lineBreaks.size() > 2) {
                                lineBreaks.remove(lineBreaks.size() - 1);
                                int speed1 = lineBreaks.get(lineBreaks.size() - 1);
                                int speed2 = lineBreaks.get(lineBreaks.size() - 2);
                                if (Math.abs(speed1) > flingSpeedLimit || speed1 == speed2 || speed1 > 0 && speed1 > speed2 || speed1 < 0 && speed1 < speed2) {
                                    flingVelocity = (speed1 + speed2) / 2;
                                    lineBreaks.clear();
                                    // If advancePage(true) declines the fling, the animation state
                                    // is cleared so the next touch starts fresh.
                                    if (advancePage(true)) {
                                        return true;
                                    }
                                    animCount = 0;
                                    return true;
                                }
                            } else if (lineBreaks.size() > 1) {
                                lineBreaks.remove(lineBreaks.size() - 1);
                                if (handleFling(lineBreaks.get(lineBreaks.size() - 1))) {
                                    return true;
                                }
                            } else if (lineBreaks.size() > 0) {
                                if (handleFling(lineBreaks.get(lineBreaks.size() - 1))) {
                                    return true;
                                }
                            }
                            lineBreaks.clear();
                        }
                    }
                    animCount = 0;
                    break;
                }
                if (animCount == 8) {
                    turnPage2(true);
                    break;
                }
                if (animCount == 0) {
                    break;
                }
                int dx = (int) Math.abs(currentPoint.x - touchPoint.x);
                int dy = (int) Math.abs(currentPoint.y - touchPoint.y);
                // Moves smaller than downX on both axes count as a tap.
                if (dx < downX && dy < downX) {
                    if (activity.slideMode) {
                        activity.toggleSlidePause();
                        animCount = 0;
                        break;
                    }
                    // a tap in the middle third of the screen opens the options
                    if ((animCount == 4 || animCount == 1) && (MainActivity.tapArea & 0xff) == 4
                            && currentPoint.y >= viewHeight / 3 && currentPoint.y <= viewHeight * 2 / 3
                            && currentPoint.x >= viewWidth / 3 && currentPoint.x <= viewWidth * 2 / 3) {
                        activity.showOpt(null);
                        animCount = 0;
                        break;
                    }
                    animCount = 0;
                    int sideFlags = MainActivity.sideFlags;
                    if ((sideFlags & 1) != 0 || (sideFlags & 0x2000) != 0 || (sideFlags & 0x4000) != 0 || (sideFlags & 0x8000) != 0) {
                        int tapZone = MainActivity.tapZone;
                        // Zone 1 always goes forward. Zones 2 and 4 split the screen top and
                        // bottom, zones 0 and 3 split it left and right. Any other zone ignores
                        // the tap.
                        if (tapZone == 1) {
                            turnPage(true);
                        } else {
                            if (tapZone == 2) {
                                forward = currentPoint.y > viewHeight / 2;
                            } else if (tapZone == 4) {
                                forward = currentPoint.y < viewHeight / 2;
                            } else if (tapZone == 0) {
                                forward = currentPoint.x > viewWidth / 2;
                            } else if (tapZone == 3) {
                                forward = currentPoint.x < viewWidth / 2;
                            } else {
                                return true;
                            }
                            turnPage(forward);
                        }
                    }
                } else {
                    animCount = 0;
                    // In two-column mode, the warning about vertical swipes is shown only once.
                    if (twoColumn && dx < dy && (MainActivity.swipeMode & 0xff) > 0 && !needsRelayout) {
                        needsRelayout = true;
                        Toast.makeText(activity, R.string.widewarn, 0).show();
                    }
                    int sideFlags = MainActivity.sideFlags;
                    if ((sideFlags & 2) != 0
                            || (sideFlags & 0x10) != 0
                            || (sideFlags & 0x80) != 0
                            || (sideFlags & 0x400) != 0) {
                        if (dx < dy && (MainActivity.pageFlags & 2) != 0) {
                            // Vertical swipes that start or end within 50 px of the top never turn
                            // the page.
                            if (currentPoint.y <= 50.0F || touchPoint.y <= 50.0F) {
                                return true;
                            }
                            forward = touchPoint.y > currentPoint.y;
                        } else {
                            if (dx < dy || (MainActivity.pageFlags & 1) == 0) {
                                return true;
                            }
                            forward = touchPoint.x > currentPoint.x;
                        }
                        turnPage(forward);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (animCount == 6 || animCount == 8) {
                    break;
                }
                // Two-column mode never scrolls on move, and neither do touches that start above
                // bottomMargin.
                if (twoColumn) {
                    break;
                }
                if (touchPoint.y < bottomMargin) {
                    break;
                }
                float dx = currentPoint.x - touchPoint.x;
                float dy = currentPoint.y - touchPoint.y;
                if (activity.slideMode && !activity.slidePaused && (Math.abs(dx) > downY || Math.abs(dy) > downY)) {
                    activity.toggleSlidePause();
                    animCount = 0;
                } else if (animCount != 2 && ((MainActivity.swipeMode & 0xff) <= 0 || Math.abs(dy) <= Math.abs(dx) || Math.abs(dy) <= downY)) {
                    if (Math.abs(dy) > downY || Math.abs(dx) > downY) {
                        animCount = 4;
                    }
                } else if (!blinking) {
                    animCount = 2;
                    lastEventTime = SystemClock.uptimeMillis();
                    // keep the last few swipe speeds to decide on a fling when the finger lifts
                    if ((MainActivity.swipeMode & 0xff) == 2 && downTime > 0L) {
                        // Speed is measured since the previous move event, not since touch-down.
                        // For example, -30 px in 20 ms gives -1500 px/s. Zero speeds are not
                        // stored.
                        int speed = Math.round((currentPoint.y - touchPoint.y) * 1000.0F / (lastEventTime - downTime));
                        if (speed != 0) {
                            synchronized (lineBreaks) {
                                if (lineBreaks.size() == 5) {
                                    lineBreaks.remove(0);
                                }
                                lineBreaks.add(speed);
                            }
                        }
                    }
                    // The reference point moves with the finger, so scrollBy only gets the
                    // distance since the last move event.
                    touchPoint.x = currentPoint.x;
                    touchPoint.y = currentPoint.y;
                    downTime = lastEventTime;
                    scrollBy(dy, true);
                }
                break;
            }
        }
        return true;
    }

    /**
     * Returns the line to jump to, or -1 when already at the limit. Forward is capped at
     * lastSpokenPos and backward at 0. With currentLine 40, linesPerPage 20 and lastSpokenPos 50,
     * forward gives 50 and backward gives 20.
     */
    int findNextOffset(boolean forward) {
        int offset = -1;
        if (forward) {
            if (currentLine < lastSpokenPos) {
                offset = Math.min(lastSpokenPos, currentLine + linesPerPage);
            }
        } else {
            if (currentLine != 0) {
                offset = Math.max(0, currentLine - linesPerPage);
            }
        }
        return offset;
    }

    void advanceReading() {
        if (!activity.readAloud) {
            return;
        }
        // Past the last cached paragraph, reading finishes on the last page. Otherwise speech
        // stops and the screen flags are restored.
        if (currentParagraph > lineSource.cacheSize() - 1) {
            if (currentPage + 1 >= pageCount) {
                finishOrNext(true);
            } else {
                stopSpeech();
                activity.applyScreenFlags(true, false);
            }
            return;
        }
        // The last paragraph has been spoken to its end.
        if (currentParagraph == lineSource.cacheSize() - 1
                && charOffset >= lineSource.getText(currentParagraph).length()) {
            if (currentPage + 1 >= pageCount || getNextSpeech() == null) {
                finishOrNext(true);
            } else {
                stopSpeech();
                activity.applyScreenFlags(true, false);
            }
            return;
        }
        activity.ttsMode = true;
        isSpeaking = false;
        // ttsMode stays set even when there is no paragraph to read.
        if (currentParagraph < 0) {
            return;
        }
        String text = getNextSpeech();
        if (text == null) {
            stopSpeech();
            activity.applyScreenFlags(true, false);
            return;
        }
        currentSpeech = text.trim();
        hasNextText = true;
        currentPage = getMinPage(currentPage);
        // Snap to the start of the page. For example, page 3 with 20 lines per page gives line 60.
        currentLine = currentPage * linesPerPage;
        if (lastPage >= currentLine + linesPerPage) {
            currentLine = currentParagraph;
        }
        invalidate();
    }

    /**
     * Returns the page of the next hit, or -1. needsPaging searches forward from the current line.
     * Otherwise it searches backward from the last visible line. An existing highlight is first
     * searched past within its own line.
     */
    int findMatch(String query, boolean needsPaging, int check) {
        if (highlightEnd < 0) {
            if (check < 0) {
                if (needsPaging) {
                    check = currentLine;
                } else {
                    // For example, line 90 with 20 lines per page and 100 cached lines gives 99.
                    check = currentLine + linesPerPage;
                    if (check > lineSource.cacheSize()) {
                        check = lineSource.cacheSize();
                    }
                    check--;
                }
            }
        } else {
            if (needsPaging) {
                int line = hitEndWord;
                if (search(true, line, highlightStart, query)) {
                    invalidate();
                    return pageFromLine(line);
                }
                check = line + 1;
            } else {
                int line = highlightEnd;
                if (search(false, line, hitStartLine, query)) {
                    invalidate();
                    return pageFromLine(line);
                }
                check = line - 1;
            }
        }
        if (needsPaging) {
            int i = check;
            while (i < lineSource.cacheSize()) {
                if (search(true, i, 0, query)) {
                    invalidate();
                    return pageFromLine(i);
                }
                i++;
            }
        } else {
            int pageNum = check;
            while (pageNum >= 0) {
                if (search(false, pageNum, -1, query)) {
                    invalidate();
                    return pageFromLine(pageNum);
                }
                pageNum--;
            }
        }
        return -1;
    }

    /**
     * The paint flag is always applied. The text is reset and redrawn only when the setting
     * actually changes.
     */
    void setBold(boolean enable, boolean updatePage) {
        if (enable) {
            textPaint2.setFakeBoldText(true);
        } else {
            textPaint2.setFakeBoldText(false);
        }
        if (boldEnabled != enable) {
            boldEnabled = enable;
            if (updatePage) {
                setPageText(0, null);
            }
            invalidate();
        }
    }
}
