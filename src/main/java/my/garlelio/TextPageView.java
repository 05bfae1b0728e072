package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import my.maru2.R;

// Page-rendering view for text files. Used here, declared in the other parts of the class:
//   static String normalizeText(boolean enabled, String text, Context context)
//   private void animateFlip()
//   private void drawBackground(Canvas canvas)
//   private void drawContent(Canvas canvas)
//   private void init()
//   private void syncPageFromPosition()
//   private String getMaxSuffix()
//   private float getStatusBarPos()
//   private void runFastSkip(boolean flag)
//   private int normalizePage(int page)
//   private void setView(Canvas canvas)
//   private void bookmarkAtTouch()
//   private void showPageMenu()
//   void showSearchDialog(boolean flag)
//   void resetSpeech()
//   void showSpeechIdle()
//   void finishOrNext(boolean flag)
//   void openCurrentFile(boolean flag)
//   boolean advanceFling(boolean flag)
//   void syncPageBackward()
//   void moveToLine(int line, int offset)
//   void advanceReading()
//   void showPage(int page, boolean a, boolean b, boolean c)
//   void startSearch(boolean flag)
//   void showMenu(boolean flag)
//   void showSubMenu(boolean flag)
public class TextPageView extends View {

    /**
     * Mutable point for the page-curl geometry; equals compares both coordinates exactly.
     */
    private class CurlPoint {
        float pointX;
        float pointY;

        public CurlPoint() {
        }

        void set(float x, float y) {
            this.pointX = x;
            this.pointY = y;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof CurlPoint) {
                CurlPoint p = (CurlPoint) o;
                if (p.pointX == this.pointX && p.pointY == this.pointY)
                    return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "(" + pointX + "," + pointY + ")";
        }
    }

    private static class FlipHandler extends Handler {
        private long lastTick;
        TextPageView owner;

        FlipHandler(TextPageView view) {
            owner = view;
        }

        void postThrottled() {
            long now = SystemClock.uptimeMillis();
            long passed = now - this.lastTick;
            long frameDelay = TextPageView.frameInterval;
            this.lastTick = now;
            // Drops a step still pending, so a burst of calls collapses into one animateFlip.
            removeMessages(0);
            if (passed < frameDelay)
                sendMessageDelayed(obtainMessage(0),
                    TextPageView.frameInterval - (now - this.lastTick));
            else
                sendMessage(obtainMessage(0));
        }

        @Override
        public void handleMessage(Message msg) {
            owner.animateFlip();
        }
    }

    private static class InvalidateHandler extends Handler {
        private long lastRedrawTime;
        TextPageView owner;

        InvalidateHandler(TextPageView view) {
            owner = view;
        }

        void postThrottled() {
            long now = SystemClock.uptimeMillis();
            long passed = now - this.lastRedrawTime;
            long frameDelay = TextPageView.frameInterval;
            this.lastRedrawTime = now;
            // Drops a redraw still pending, so a burst of calls collapses into one invalidate.
            removeMessages(0);
            if (passed < frameDelay)
                sendMessageDelayed(obtainMessage(0),
                    TextPageView.frameInterval - (now - this.lastRedrawTime));
            else
                sendMessage(obtainMessage(0));
        }

        @Override
        public void handleMessage(Message msg) {
            owner.invalidate();
        }
    }

    static int defaultGap = 8;
    static int defaultMargin = 20;
    static int defaultIndent = 3;
    static int defaultAlign = 1;
    static int defaultMode = 1310740;
    static Typeface penTypeface;
    static Typeface myeongjoTypeface;
    static Typeface customTypeface;
    static Typeface serifTypeface;
    static String embedName;
    static TextToSpeech tts;
    static Resources appResources;
    static AudioManager audioManager;
    static Paint captionPaint;
    static int layoutPass;
    static int defaultDpi = 160;
    /**
     * ASCII record separator character (0x1E).
     */
    static final String RECORD_SEPARATOR = String.valueOf('\036');
    static float baseTextSize = 24;
    static int frameInterval = 24;
    static HashMap<String, Typeface> embedFonts = new HashMap<String, Typeface>();
    static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    static Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    static long holdDelay = 800L;
    static StringBuilder stringBuffer = new StringBuilder();
    int hitStartOffset;
    int hitEndLine;
    int readState;
    int hitEndOffset;
    boolean justify;
    int indentWidth;
    boolean showClock;
    String currentPath;
    String pendingSpeech;
    DocumentSource document;
    int paragraph;
    boolean hasNextText;
    int textColor;
    float fontScale;
    private boolean isSpeaking;
    int flingVelocity;
    private boolean isSelecting;
    private boolean autoNext;
    boolean atEnd;
    boolean twoColumn;
    long flingStartTime;
    boolean paused;
    boolean reachedEnd;
    protected boolean animating;
    protected boolean pendingRedraw;
    boolean flipping;
    int animSpeed;
    boolean isForward;
    TextViewActivity activity;
    Bitmap pageBitmap;
    private boolean blinking;
    private SimpleDateFormat dateFormat;
    private String clockText;
    BitmapPool foreMap;
    BitmapPool backMap;
    boolean initialized;
    boolean longPressed;
    boolean busy;
    private boolean closingDialog;
    boolean hasPendingTouch;
    private boolean autoPlay;
    boolean flingActive;
    private int backgroundColor;
    boolean showBattery;
    int lineHeight;
    String fontName;
    int linesPerPage;
    Window window;
    int columnOffset;
    private float baseOffset;
    int dividerWidth;
    String blankLine;
    private float footerSize;
    long lastDrawTime;
    int dragThreshold;
    private float scrollOffset;
    int pageCount;
    int marginPx;
    private int animStep;
    int lastPageStart;
    int lineLimit;
    boolean touchMoved;
    private int viewHeight;
    private int viewWidth;
    Runnable skipStep;
    int currentPage;
    Runnable skipPause;
    boolean imageMode;
    int pageStartLine;
    boolean skipForward;
    boolean movePlayPending;
    int hitStartLine;
    ImageView fastSkipView;
    final Paint textPaint = new Paint();
    final Paint infoPaint = new Paint();
    private final Paint highlightPaint = new Paint();
    private final Paint linePaint = new Paint();
    protected float lineSpacing = 1.6f;
    float[] hsvBuffer = new float[3];
    int selectStartLine = -1;
    int selectStartOffset = -1;
    int selectEndLine = -1;
    int selectEndOffset = -1;
    CurlPoint cornerPoint = new CurlPoint();
    CurlPoint dragPoint = new CurlPoint();
    CurlPoint bezierStart1 = new CurlPoint();
    CurlPoint bezierControl1 = new CurlPoint();
    CurlPoint bezierStart2 = new CurlPoint();
    CurlPoint bezierControl2 = new CurlPoint();
    CurlPoint bezierVertex = new CurlPoint();
    final float density;
    int touchState;
    ArrayList<String> speechQueue;
    final Handler longPressHandler;
    HashMap<String, String> ttsParams;
    Runnable onSpeakDone;
    Matrix drawMatrix;
    int flingSteps;
    final ArrayList<Integer> flingSamples;
    int flingUnit;
    int flingThreshold;
    private BitmapFactory.Options decodeOptions;
    int lineWidths[];
    String speechParts[];
    private final Rect pageRect;
    private final Rect nextRect;
    private final Rect clipRect;
    int swipeDistance;
    int swipeSlop;
    int tapSlop;
    private Date dateHolder;
    private PointF touchPoint;
    private PointF currentPoint;
    long downTime;
    long lastEventTime;
    TextLayouter lineSource;
    TextEllipsizer lineMapper;
    private Path curlPath;
    private Path shadowPath;
    private InvalidateHandler invalidateHandler;
    private FlipHandler flipHandler;
    private Path foldPath;

    public TextPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = 20.0f;
        touchState = 0;
        speechQueue = new ArrayList<>();
        // Runs the configured long-press action. Only a what-2 message acts, and only while
        // touchState is still 1. Setting it to 6 keeps the same press from acting twice. Nothing
        // happens once the activity is closing.
        longPressHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                TextPageView view = TextPageView.this;
                TextViewActivity host = view.activity;
                if (host.closing) {
                    return;
                }
                if (message.what == 2 && view.touchState == 1) {
                    view.touchState = 6;
                    int action = MainActivity.longClickText;
                    if (action == 1) {
                        AppUtils.vibrateShort(host);
                        TextPageView.this.bookmarkAtTouch();
                    } else if (action != 4 && !view.imageMode) {
                        int fallbackLine = 0;
                        if (view.movePlayPending) {
                            AppUtils.vibrateShort(host);
                            if (TextPageView.this.activity.checkTtsReady()) {
                                TextPageView.this.movePlayPending = false;
                                TextPageView.this.showSpeechIdle();
                            }
                        } else if (action == 16) {
                            AppUtils.vibrateShort(host);
                            TextPageView.this.openCurrentFile(false);
                        } else if (action == 32) {
                            AppUtils.vibrateShort(host);
                            int style = MainActivity.menuButton;
                            // The second byte of menuButton picks the menu: 2 or 3 opens the
                            // sub-menu.
                            if ((style >> 8 & 0xff) != 2 && (style >> 8 & 0xff) != 3) {
                                TextPageView.this.showMenu(true);
                            } else {
                                TextPageView.this.showSubMenu(true);
                            }
                        } else if (action == 64) {
                            AppUtils.vibrateShort(host);
                            TextPageView.this.showSearchDialog(false);
                        } else if (action == 128) {
                            AppUtils.vibrateShort(host);
                            TextPageView.this.startSearch(false);
                        } else if (action == 5) {
                            AppUtils.vibrateShort(host);
                            TextViewActivity current = TextPageView.this.activity;
                            if (current.autoScrolling) {
                                current.autoScrolling = false;
                                current.stopAutoScroll();
                            }
                            TextPageView self = TextPageView.this;
                            // Touched line from the y position, counted down from the first
                            // baseline and clamped to the page. For example, y 100, baseOffset 62
                            // and lineHeight 38 give ceil(1.0) = 1.
                            int line = Math.max(0, Math.min(self.linesPerPage - 1,
                                    (int) Math.ceil((self.touchPoint.y - self.baseOffset) / self.lineHeight)));
                            int startLine = line >= 0 ? line : fallbackLine;
                            // The slideshow starts on the page that holds the touched line.
                            new SlideshowDialog(self.activity, (startLine + self.pageStartLine) / self.linesPerPage,
                                    R.string.slideshow_desc2).show();
                        } else if (action == 256) {
                            AppUtils.vibrateShort(host);
                            TextViewActivity current = TextPageView.this.activity;
                            // Reading aloud is stopped, or running auto scroll paused, before fast
                            // skip starts.
                            if (current.readAloud) {
                                current.stopReading(1);
                            } else if (current.autoScrolling && !current.autoScrollPaused) {
                                current.pauseAutoScroll();
                            }
                            TextPageView.this.startFastSkip();
                            TextPageView.this.runFastSkip(false);
                        }
                    } else {
                        AppUtils.vibrateShort(host);
                        boolean hasImages = TextPageView.this.activity.hasImages();
                        TextPageView self = TextPageView.this;
                        if (hasImages) {
                            if (!self.imageMode) {
                                TextViewActivity current = self.activity;
                                ImageViewView.open(current, self, current.imageList, current.imagePath,
                                        current.imagePosition);
                            } else {
                                self.resetSpeech();
                            }
                        } else {
                            self.showPageMenu();
                        }
                    }
                }
            }
        };
        ttsParams = new HashMap<>();
        // Runs after a chunk has been spoken, and the end of that range becomes the start of the
        // next. readState 1 means the page ran out: it moves to 2 and the next page is shown, or
        // finishOrNext runs after the last page.
        onSpeakDone = new Runnable() {
            @Override
            public void run() {
                TextPageView view = TextPageView.this;
                view.hitStartLine = view.hitEndLine;
                view.hitStartOffset = view.hitEndOffset;
                view.hitEndOffset = -1;
                view.hitEndLine = -1;
                if (view.readState == 1) {
                    view.readState = 2;
                    int page = view.normalizePage(view.currentPage + 1);
                    if (page < view.pageCount) {
                        view.showPage(page, true, false, false);
                    } else {
                        view.finishOrNext(true);
                    }
                } else {
                    view.advanceReading();
                }
            }
        };
        drawMatrix = new Matrix();
        flingSteps = 0;
        flingSamples = new ArrayList<>(5);
        flingUnit = 50;
        flingThreshold = 50 * 5;
        decodeOptions = new BitmapFactory.Options();
        lineWidths = new int[100];
        speechParts = new String[500];
        pageRect = new Rect();
        nextRect = new Rect();
        clipRect = new Rect();
        swipeDistance = 60;
        swipeSlop = 5;
        tapSlop = 10;
        dateHolder = new Date();
        touchPoint = new PointF();
        currentPoint = new PointF();
        downTime = 0L;
        lastEventTime = 0L;
        lineSource = TextLayouter.getInstance();
        lineMapper = TextEllipsizer.forLocale(AppUtils.getLocale());
        curlPath = new Path();
        shadowPath = new Path();
        invalidateHandler = new InvalidateHandler(this);
        flipHandler = new FlipHandler(this);
        foldPath = new Path();
        this.init();
    }

    /**
     * Finds where `text` first occurs at or after character `offset` of paragraph `paragraph` and
     * sets the hit start and end. It clears any selection and moves currentPage to the page
     * holding the paragraph. hitEndOffset stays -1 when the text doesn't occur before the
     * paragraph ends.
     */
    private void locateMatch(int offset, String text) {
        int j = 0;
        pageStartLine = 0;
        hitEndOffset = -1;
        hitStartOffset = -1;
        hitEndLine = -1;
        hitStartLine = -1;
        selectStartOffset = -1;
        selectStartLine = -1;
        selectEndOffset = -1;
        selectEndLine = -1;
        StringBuilder accumulated = new StringBuilder();
        int pageStart = 0;
        for (; j < lineSource.cacheSize(); ++j) {
            // pageStart is the first line of the page that holds line j.
            if ((j % linesPerPage) == 0) pageStart = j;
            int num = lineSource.getNumber(j);
            int target = paragraph;
            if (num == target) {
                pageStartLine = pageStart;
                // Each tab becomes a single space, so lengths and offsets still match the line
                // text.
                String lineText = lineSource.getText(j).replace('\t', ' ');
                accumulated.append(lineText);
                if (hitStartLine < 0 && offset < accumulated.length()) {
                    hitStartLine = j;
                    // Offset within this line of the character at paragraph offset `offset`. For
                    // example, lines "hello " and "world" with offset 8 give 11 characters, so 5 -
                    // (11 - 8) = 2, which is the 'r' of "world".
                    hitStartOffset = lineText.length() - (accumulated.length() - offset);
                    // From here on, accumulated restarts at the hit line, so indexOf positions
                    // count from the start of that line.
                    accumulated = new StringBuilder(lineText);
                }
                if (hitStartLine >= 0) {
                    hitEndLine = j;
                    int idx = hitStartOffset > 0 ? accumulated.indexOf(text, hitStartOffset) : accumulated.indexOf(text);
                    if (idx >= 0) {
                        // Turns the match end into an offset in the last appended line. For
                        // example, lines "abc" and "def" searched for "cd" give idx 2 and end 4,
                        // so 3 - (6 - 4) = 1 in "def".
                        hitEndOffset = lineText.length() - (accumulated.length() - (idx + text.length()));
                        break;
                    }
                }
            } else if (num > target) {
                if (target > 0 && pageStartLine == 0) pageStartLine = pageStart;
                break;
            }
        }
        // linesPerPage must be positive here; computeLayout sets it.
        currentPage = pageStartLine / linesPerPage;
    }

    /**
     * Like locateMatch without the search: moves currentPage to the page holding character
     * `offset` of `paragraph` and clears hit and selection state. An offset past the paragraph's
     * end keeps the paragraph's last page.
     */
    private void locateCharOffset(int offset) {
        int j = 0;
        pageStartLine = 0;
        hitEndOffset = -1;
        hitStartOffset = -1;
        hitEndLine = -1;
        hitStartLine = -1;
        selectStartOffset = -1;
        selectStartLine = -1;
        selectEndOffset = -1;
        selectEndLine = -1;
        int pageStart = 0;
        int accumulated = 0;
        for (; j < lineSource.cacheSize(); ++j) {
            if ((j % linesPerPage) == 0) pageStart = j;
            int num = lineSource.getNumber(j);
            int target = paragraph;
            if (num == target) {
                pageStartLine = pageStart;
                accumulated += lineSource.getText(j).length();
                if (accumulated > offset) break;
            } else if (num > target) {
                if (target > 0 && pageStartLine == 0) pageStartLine = pageStart;
                break;
            }
        }
        currentPage = pageStartLine / linesPerPage;
    }

    /**
     * Loads the shared typefaces once per process. The pen font loads only in "pen" mode and stays
     * null when it can't be read. A failing Myeongjo asset falls back to defaultTypeface, so that
     * field is non-null afterwards.
     */
    static void loadTypefaces(Activity activity, String mode) {
        try {
            if ("pen".equals(mode) && penTypeface == null) {
                FontSetupActivity.clearFontIfUnsupported(AppUtils.getLocale());
                File fontFile = FontSetupActivity.getCurrentFontFile(activity);
                if (fontFile != null && fontFile.canRead()) penTypeface = Typeface.createFromFile(fontFile);
            }
        } catch (Throwable t) {}
        try {
            if (myeongjoTypeface == null) myeongjoTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumMyeongjo.ttf");
        } catch (Throwable t) {
            myeongjoTypeface = defaultTypeface;
        }
        if (serifTypeface == null) serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    }

    /**
     * Shows menuButton2 raised 50 dp above the bottom edge.
     */
    private void showBottomButton() {
        activity.menuButton2.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.menuButton2.getLayoutParams();
        lp.bottomMargin = AppUtils.dpToPixels(activity, 50.0f);
        activity.menuButton2.setLayoutParams(lp);
    }

    /**
     * Splits the view height into pages of whole lines. lineHeight must be positive.
     */
    private void computeLayout() {
        float textSize = textPaint.getTextSize();
        int total = lineSource.cacheSize();
        float avail = (viewHeight - (2 * this.getPaddingTop() + getStatusBarPos()));
        // For example, avail 1000 with lineHeight 38 gives 26 lines and 12 px left over.
        linesPerPage = (int) (avail / lineHeight);
        // In two-column mode a page holds both columns and columnOffset is the first line of the
        // second column; otherwise it marks the middle of the page.
        if (this.twoColumn) {
            columnOffset = linesPerPage;
            linesPerPage *= 2;
        } else {
            columnOffset = linesPerPage / 2;
        }
        pageCount = total / linesPerPage;
        // Rounds up, so 250 lines at 24 per page give pageCount 11 and lastPageStart 240.
        if (total % linesPerPage > 0) pageCount++;
        lastPageStart = linesPerPage * (pageCount - 1);
        // A negative paragraph asks for the last page; it becomes the paragraph number of that
        // page's first line.
        if (paragraph < 0) paragraph = lineSource.getNumber(lastPageStart);
        // Leftover height plus line spacing beyond 1.2 times the text size. With the numbers
        // above, lineSpacing 1.6 and text size 24, this is 12 + 9.6 = 21.6.
        footerSize = (avail % lineHeight) + Math.max(0.0f, (lineSpacing - 1.2f) * textSize);
        // First-line baseline. Text is drawn from its baseline, so one text size is added, and two
        // fifths of the spare height go above the text.
        scrollOffset = baseOffset = this.getPaddingTop() + getStatusBarPos() + footerSize * 2 / 5.0f + textSize;
    }

    /**
     * The paint is created once and shared. Size, typeface and the -0.25 skew are reapplied on
     * every call.
     */
    static void initCaptionPaint(Context context) {
        if (captionPaint == null) {
            captionPaint = new Paint();
        }
        captionPaint.setTextSize(AppUtils.dpToPixels(context, 14));
        captionPaint.setTypeface(MainActivity.sansTypeface);
        captionPaint.setTextSkewX(-0.25f);
        captionPaint.setAntiAlias(true);
    }

    static void showTtsButtonDialog(final Activity activity) {
        new MessageDialog(activity,
            activity.getString(R.string.showttsbutton),
            activity.getString(R.string.needttsbtn),
            activity.getString(R.string.showsetting), false, false)
        {
            @Override
            public void onConfirmed() {
                Intent intent = new Intent(activity, PrefActivity.class);
                intent.putExtra("popup", "dorvitra_textopt");
                intent.putExtra("class", "TextViewActivity");
                // CLEAR_TOP reuses a PrefActivity already in the task instead of stacking a new
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        }.resizeDialog();
    }

    // Builds the header text; from mode 4 on it is ellipsized together with the document name.
    private String formatHeader(String text, int mode) {
        // The document name gets "#" and the entry name when the two differ. The width leaves out
        // the margins and, when pageBitmap is set, its width plus 5 dp.
        if (mode >= 4) {
            String name = document.getName();
            String entryName = document.getEntryName();
            if (entryName != null && !entryName.equals(name)) {
                name = name + "#" + entryName;
            }
            if (pageBitmap != null) {
                int iconSpace = AppUtils.dpToPixels(activity, 5.0f) + pageBitmap.getWidth();
                return lineMapper.ellipsize(text, getMaxSuffix(), name, viewWidth - (marginPx * 2 + iconSpace));
            }
            return lineMapper.ellipsize(text, getMaxSuffix(), name, viewWidth - marginPx);
        }
        if (text == null) {
            return "";
        }
        return text;
    }

    /**
     * Enters fast skip (touchState 8). The direction comes from oneWayMode and the finger
     * position: 1 is always forward, 2 is forward on the lower half, 4 on the upper half, 0 on the
     * right half and 3 on the left half. Any other value acts like 0.
     */
    private void startFastSkip() {
        touchState = 8;
        int side = MainActivity.oneWayMode;
        skipForward = side == 1 || (side == 2 ? currentPoint.y > viewHeight / 2
                : side == 4 ? currentPoint.y < viewHeight / 2
                : side == 0 ? currentPoint.x > viewWidth / 2
                : side == 3 ? currentPoint.x < viewWidth / 2 : currentPoint.x > viewWidth / 2);
        if (fastSkipView == null) {
            fastSkipView = (ImageView) activity.findViewById(R.id.fastskip);
        }
        fastSkipView.setVisibility(View.VISIBLE);
        Bitmap icon;
        if (skipForward) {
            // A second byte of 1 in showLast (the theme) selects the alternative icon set.
            if ((MainActivity.showLast & 0xff00) == 256) {
                icon = AltSkipIcons.forward(activity);
            } else {
                icon = SkipIcons.forward(activity);
            }
        } else if ((MainActivity.showLast & 0xff00) == 256) {
            icon = AltSkipIcons.backward(activity);
        } else {
            icon = SkipIcons.backward(activity);
        }
        fastSkipView.setImageBitmap(icon);
        // Both runnables are created once and reused by later skips. skipPause blocks whichever
        // thread runs it for 150 ms.
        if (skipPause == null) {
            skipPause = new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(150L);
                    } catch (Exception e) {}
                }
            };
        }
        if (skipStep == null) {
            skipStep = new Runnable() {
                @Override
                public void run() {
                    TextPageView view = TextPageView.this;
                    view.showPage(view.skipForward ? view.currentPage + 1 : view.currentPage - 1, false, false, true);
                }
            };
        }
    }

    /**
     * tts is null afterwards even when stop or shutdown throws.
     */
    static void stopTts() {
        TextToSpeech speech = tts;
        if (speech != null) {
            try {
                speech.stop();
                tts.shutdown();
            } catch (Exception e) {} finally {
                tts = null;
            }
        }
    }

    //----------------------------------------------------------------------
    // misc
    //----------------------------------------------------------------------
    private void animateSlide(Canvas canvas) {
        if (!flipping) {
            setView(canvas);
            return;
        }
        if (isForward) {
            // The page moves animSpeed * 4 / 3 px per frame, clamped to one view width. For
            // example, animSpeed 30 on a 1080 px view gives 40 px per frame and 27 frames.
            animStep = Math.max(animStep - animSpeed * 4 / 3, -viewWidth);
            pageRect.left = animStep;
            pageRect.right = animStep + viewWidth;
            // With any of these effect bits, the next page moves in beside the current one.
            if ((0x8000 & MainActivity.paging2) != 0 ||
                    (MainActivity.paging2 & 0x0400) != 0 ||
                    (MainActivity.paging2 & 0x0800) != 0 ||
                    (MainActivity.paging2 & 0x1000) != 0) {
                nextRect.left = animStep + viewWidth;
                nextRect.right = animStep + viewWidth * 2;
            }
        } else {
            animStep = Math.min(animStep + animSpeed * 4 / 3, viewWidth);
            pageRect.left = animStep - viewWidth;
            pageRect.right = animStep;
            if ((0x8000 & MainActivity.paging2) != 0 ||
                    (MainActivity.paging2 & 0x0400) != 0 ||
                    (MainActivity.paging2 & 0x0800) != 0 ||
                    (MainActivity.paging2 & 0x1000) != 0) {
                nextRect.left = animStep;
                nextRect.right = animStep + viewWidth;
            }
        }
        drawContent(canvas);
        drawBackground(canvas);
        // At a full width the flip ends. The page position is synced in the flip direction, and
        // hits and selection are cleared so old highlights don't show on the new page.
        if (isForward && -animStep >= viewWidth || !isForward && animStep >= viewWidth) {
            scrollOffset = baseOffset;
            flipping = false;
            animStep = 0;
            pageRect.left = 0;
            pageRect.right = viewWidth;
            if (isForward) syncPageFromPosition();
            else syncPageBackward();
            hitEndLine = -1;
            hitStartLine = -1;
            selectStartOffset = -1;
            selectStartLine = -1;
            selectEndOffset = -1;
            selectEndLine = -1;
            invalidate();
        } else {
            // Later frames are paced through the throttled handler instead of being redrawn at
            // once.
            invalidateHandler.postThrottled();
        }
    }

    //----------------------------------------------------------------------
    private void speakNext() {
        if (activity.readAloud && activity.ttsMode) {
            if (pendingSpeech != null) {
                String nextText = pendingSpeech;
                pendingSpeech = null;
                final String normalized = normalizeText(autoNext, nextText, activity);
                if (normalized.length() == 0) {
                    hasNextText = false;
                    activity.runOnUiThread(onSpeakDone);
                } else {
                    if (tts != null)
                        tts.speak(normalized, TextToSpeech.QUEUE_FLUSH, ttsParams);
                }
            } else if (!hasNextText && readState == 2) {
                // Resumes from the last hit when it lies on the current page, otherwise from the
                // page's first line.
                if (hitStartLine >= pageStartLine)
                    moveToLine(hitStartLine, hitStartOffset);
                else
                    moveToLine(pageStartLine, 0);
            }
        }
    }

    //----------------------------------------------------------------------
    // slideshow
    //----------------------------------------------------------------------
    private boolean startFling(int startVelocity) {
        if (Math.abs(startVelocity) > flingThreshold) {
            flingVelocity = startVelocity;
            flingSamples.clear();
            if (advanceFling(true)) return true;
            touchState = 0;
            return true;
        } else {
            return false;
        }
    }

    //----------------------------------------------------------------------
    // menu
    //----------------------------------------------------------------------
    static void showMovePlayDialog(Activity activity, View view,
                                           final View playView, final View setupView) {
        // Flags the move-play request before the dialog shows. On a TextPageView, the next long
        // press then goes to the move-play handling.
        if (activity instanceof TextRecycleViewActivity) {
            TextRecycleViewActivity recycle = (TextRecycleViewActivity) activity;
            recycle.ttsVisible = true;
        } else if (view instanceof TextPageView) {
            ((TextPageView) view).movePlayPending = true;
        }
        new MessageDialog(activity, activity.getString(R.string.moveplay),
            activity.getString(R.string.moveplay_desc), false, false) {
            @Override
            public void onCancelled() {
                playView.setBackgroundResource(R.drawable.tts_playx);
                setupView.setBackgroundResource(R.drawable.tts_setupx);
            }

            @Override
            public void onConfirmed() {
                playView.setBackgroundResource(R.drawable.tts_play2_m);
                setupView.setBackgroundResource(R.drawable.tts_setup2_m);
            }
        }.resizeDialog();
    }

}
