/*
 * Renders a laid-out text document one page at a time and drives reading it. A TextLayouter holds
 * the wrapped lines, each tagged with a paragraph number, and every position is kept as
 * currentLine, the cache index of the top line. onSizeChanged and refreshPage lay the text out
 * through layoutLines and prepareLayout, then restore the place from lineIndex and charOffset.
 * onDraw paints the page through drawText, or a slide or curl animation, or a status message
 * chosen by contentState. Touches run a state machine in animCount that ends in turnPage,
 * scrollLines, a fling, fast skip or a long-press action. Read-aloud loops from advanceReading,
 * which picks and highlights the next chunk, to the redraw that speaks it in refreshLayout, to
 * onSpeakDone when the engine finishes.
 */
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
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.Color;
import java.io.InputStream;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;
import android.app.NotificationManager;
import android.speech.tts.UtteranceProgressListener;
import java.io.IOException;
import android.view.MotionEvent;

/**
 * Paged text view. currentPage and currentLine move together: showPage puts currentLine at
 * linesPerPage * currentPage, capped at the last line the layouter has cached.
 * Draws the current page (laid-out text or one decoded image) and turns touches into page turns,
 * swipe scrolling, flings and taps. It also advances read-aloud and runs text search. The state
 * fields are plain ints and flags that the drawing and touch code switch on.
 */
public class TextPageView extends View {


    /**
     * Mutable 2D point for the page-curl geometry; computeCurl and resetSliders overwrite the
     * fields in place every frame instead of allocating new points.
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
            // Two CurlPoints are equal only when both float coordinates match exactly; an object
            // of any other type is never equal.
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

    /**
     * Paces the slide animation: each postThrottled call leads to one invalidate, so drawPlain
     * runs again and draws the next frame.
     */
    private static class InvalidateHandler extends Handler {
        /**
         * Uptime in milliseconds of the previous redraw request.
         */
        private long lastRedrawTime;
        TextPageView owner;

        InvalidateHandler(TextPageView view) {
            owner = view;
        }

        /**
         * Keeps at most one message 0 queued. A call within defaultFontSize ms of the previous one
         * is delayed by the full defaultFontSize ms (24 by default), since lastRedrawTime already
         * holds now when the delay is computed; a later call redraws at once.
         */
        void postThrottled() {
            long now = SystemClock.uptimeMillis();
            long passed = now - this.lastRedrawTime;
            // defaultFontSize doubles here as the frame interval in milliseconds.
            long frameDelay = TextPageView.defaultFontSize;
            this.lastRedrawTime = now;
            removeMessages(0);
            if (passed < frameDelay)
                sendMessageDelayed(obtainMessage(0),
                    TextPageView.defaultFontSize - (now - this.lastRedrawTime));
            else
                sendMessage(obtainMessage(0));
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that created the handler, the UI thread for this view, so
            // invalidate is allowed.
            owner.invalidate();
        }
    }

    static int defaultGap = 8;
    static int defaultMargin = 20;
    static int defaultIndent = 3;
    static int defaultAlign = 1;
    static int defaultMode = 1310740;
    static Typeface penTypeface;
    static Typeface boldTypeface;
    static Typeface customTypeface;
    static Typeface serifTypeface;
    static String embedName;
    /**
     * One speech engine for the whole app; stopTts shuts it down and sets it to null, and the code
     * here checks it for null before use.
     */
    static TextToSpeech tts;
    /**
     * Resources the spoken currency, percent and degree words come from; startSpeech swaps in
     * resources for the chosen speech language, so the words match the voice.
     */
    static Resources appResources;
    static AudioManager audioManager;
    /**
     * Paint for the full-screen status messages drawn by onDraw, built lazily by initPaints.
     */
    static Paint textPaint;
    static int layoutPass;
    static int defaultDpi = 160;
    /**
     * The ASCII record separator; it joins a section name to a bookmark entry and is replaced by a
     * space inside stored bookmark text so it never appears there.
     */
    static final String RECORD_SEPARATOR = String.valueOf('\036');
    /**
     * Reference size for setShadow; init sets it to 8 dp in pixels.
     */
    static float baseTextSize = 24;
    static int defaultFontSize = 24;
    /**
     * Typefaces embedded in the current book, keyed by name; setFontByName picks from it and
     * layoutLines checks membership to choose the measuring mode.
     */
    static HashMap<String, Typeface> embedFonts = new HashMap<String, Typeface>();
    /**
     * Built once at class load; applyStyle recreates them only if they were set to null.
     */
    static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    static Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    /**
     * Milliseconds a finger must stay down before the long-press message 2 fires.
     */
    static long longPressDelay = 800L;
    /**
     * Scratch builder shared by normalizeText and appendCurrencySymbol: the first clears and fills
     * it, the second appends to it or inserts into it at positions normalizeText tracks, so both
     * must run on one thread, one call at a time.
     */
    static StringBuilder stringBuffer = new StringBuilder();
    /**
     * Character index in line currentParagraph where the highlighted or spoken range starts; -1
     * when there is none. When no range is active, loadPageState and seekTo read it as the offset
     * within paragraph lineIndex.
     */
    int charOffset = -1;
    /**
     * Cache index of the line where the highlighted range ends, paired with charCount; -1 when
     * there is no range.
     */
    int lastPage = -1;
    /**
     * How the last collectText call stopped: 1 when it used up its line range, 2 when it hit a
     * sentence end; startSpeech and startReading reset it to 0.
     */
    int endType;
    /**
     * Exclusive end of the highlighted range within line lastPage; -1 when there is none.
     */
    int charCount = -1;
    boolean justify;
    int indentWidth;
    boolean showClock;
    String currentPath;
    /**
     * Chunk advanceReading picked for speaking; refreshLayout speaks it on the next full draw and
     * clears it, so the page with its highlight is on screen first.
     */
    String pendingSpeech;
    DocumentSource document;
    /**
     * Paragraph number (TextLayouter.getNumber) of the top line. It survives a relayout while
     * currentLine does not, so the place is restored from it; a negative value opens on the last
     * page.
     */
    int lineIndex;
    /**
     * Set while a chunk is queued or being spoken; refreshLayout restarts reading only when it is
     * false and the last chunk ended at a sentence.
     */
    boolean hasNextText;
    int textColor;
    float fontScale;
    /**
     * True from prepareSpeech until the engine reports done, an error or a stop; while set,
     * prepareSpeech refuses a second start.
     */
    private boolean isSpeaking;
    /**
     * Fling speed in pixels per second, signed like the drag; advancePage lowers its size by
     * dragThreshold per frame until it is no more than dragThreshold.
     */
    int flingVelocity;
    private boolean isSelecting;
    /**
     * From the speech settings; passed to normalizeText as its space flag, which keeps break
     * characters when set.
     */
    private boolean autoNext;
    boolean twoColumn;
    /**
     * Uptime of the last scroll step; advancePage measures the next fling step from it, and 0
     * stops a fling.
     */
    long flingStartTime;
    boolean paused;
    boolean reachedEnd;
    protected boolean animating;
    protected boolean pendingRedraw;
    /**
     * True while a slide or curl turn runs; drawing, turnPage, setDragPosition and refreshText
     * check it.
     */
    boolean flipping;
    /**
     * Pixels a turning page moves per frame, set by setAnimSpeed.
     */
    int animSpeed;
    boolean isForward;
    TextViewActivity activity;
    /**
     * Header icon drawn left of the clock; when present it also narrows the room formatClock gives
     * the header text.
     */
    Bitmap pageBitmap;
    private boolean blinking;
    private SimpleDateFormat dateFormat;
    /**
     * Header text as last drawn; refreshText compares new text against it to skip needless
     * redraws.
     */
    private String clockText;
    /**
     * Cached renderings for the curl: foreMap holds the page at currentLine, backMap the page
     * being uncovered. Each is rendered again only when its inUse is false.
     */
    BitmapPool foreMap;
    BitmapPool backMap;
    boolean initialized;
    boolean longPressed;
    /**
     * Set while a page turn or a layout draw is running; onTouchEvent swallows every touch until
     * drawText or the end of the turn clears it.
     */
    boolean busy;
    /**
     * Keeps finishOrNext from opening a second end-of-document dialog while one is showing.
     */
    boolean closingDialog;
    boolean hasPendingTouch;
    private boolean autoPlay;
    boolean flingActive;
    private int backgroundColor;
    boolean showBattery;
    /**
     * Pixel distance between baselines, text size times lineSpacing truncated, set by layoutLines.
     */
    int lineHeight;
    // text size change per step of adjustTextSize, in pixels (1 dp)
    float textSizeStep;
    String fontName;
    /**
     * Lines on one page, counting both columns in two-column mode.
     */
    int linesPerPage;
    Window window;
    /**
     * Index within a page where drawing jumps to the second column; only read when twoColumn is
     * set.
     */
    int columnOffset;
    /**
     * Y of the first baseline when the page is not scrolled.
     */
    private float baseOffset;
    /**
     * Gap of 2 dp added under the status text to form the status band.
     */
    int dividerWidth;
    String blankLine;
    /**
     * Height left over below the last full line plus any extra line spacing; two fifths of it go
     * above the text and the rest below.
     */
    private float footerSize;
    long lastDrawTime;
    /**
     * Fling speeds must exceed it to keep moving, and each fling frame removes it from the speed;
     * onSizeChanged resets it from the screen size.
     */
    int dragThreshold;
    /**
     * Y of the first baseline while scrolling: baseOffset plus the negative part-line offset kept
     * in fontScale.
     */
    private float scrollOffset;
    int pageCount;
    int marginPx;
    /**
     * Horizontal travel of the slide animation so far, from 0 towards -viewWidth when going
     * forward or viewWidth when going back.
     */
    private int animStep;
    int lineLimit;
    boolean touchMoved;
    /**
     * Set in onSizeChanged; 0 before the first size, which makes refreshText do nothing until
     * then.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * Fast-skip step pair, created once by startFastSkip: idleRunnable waits in the background,
     * onFinish turns the page on the UI thread afterwards.
     */
    Runnable onFinish;
    /**
     * Page number, normally currentLine / linesPerPage.
     */
    int currentPage;
    Runnable idleRunnable;
    boolean imageMode;
    /**
     * Cache index of the top line on screen; a multiple of linesPerPage except after swipe
     * scrolling or when advanceReading moves a long range to the top.
     */
    int currentLine;
    boolean skipForward;
    boolean movePlayPending;
    /**
     * Cache index of the line where the highlighted or spoken range starts; -1 when there is none.
     */
    int currentParagraph = -1;
    /**
     * Fast-skip indicator image, looked up the first time it is needed.
     */
    ImageView clockView;
    /**
     * Paint for the page text; its typeface, size, skew and scale are what layoutLines measures
     * with, so changing them needs a relayout.
     */
    final Paint textPaint2 = new Paint();
    /**
     * Paint for the status line and header icon.
     */
    final Paint highlightPaint = new Paint();
    /**
     * Fills the curl shadow, derived from the background color.
     */
    private final Paint highlightPaint2 = new Paint();
    private final Paint linePaint = new Paint();
    protected float lineSpacing = 1.6f;
    /**
     * Background color in HSV with its value cut to nine tenths; setBackgroundColor writes it,
     * getHeaderColor and getYellowColor read it.
     */
    float[] hsvBuffer = new float[3];
    /**
     * Lines and character positions of the last search hit; findMatch continues after highlightEnd
     * on hitEndWord or before highlightStart on hitStartLine. -1 means no hit.
     */
    int hitStartLine = -1;
    int highlightStart = -1;
    int hitEndWord = -1;
    int highlightEnd = -1;
    /**
     * Curl geometry: cornerPoint is where the lifted corner touches the bottom edge, and
     * dragPoint.pointX is how far the drag has travelled.
     */
    CurlPoint cornerPoint = new CurlPoint();
    CurlPoint dragPoint = new CurlPoint();
    final float density;
    /**
     * Touch and animation state: 0 idle, 1 down and waiting for a long press, 2 drag scrolling, 3
     * page turn, 4 tap or move without long press, 5 fling, 6 long press handled, 7 down during a
     * fling, 8 fast skip.
     */
    int animCount;
    final Handler handler;
    /**
     * Parameters handed to tts.speak: stream type and utterance id, filled in by startSpeech.
     */
    HashMap<String, String> bookmarkCache;
    /**
     * Runs on the UI thread after an utterance ends and moves on to the next chunk.
     */
    Runnable onSpeakDone;
    /**
     * Reused matrix for the page image drawn by onDraw.
     */
    Matrix drawMatrix;
    /**
     * Scroll steps since the finger went down; scrollLines opens the previous document only while
     * it is 0 and then sets it to -1.
     */
    int flingSteps;
    /**
     * The last swipe speeds, up to five, in pixels per second; every read and write locks on the
     * list.
     */
    final ArrayList<Integer> lineBreaks;
    int flingUnit;
    /**
     * Minimum lift speed for a fling: 250 pixels per second.
     */
    int flingThreshold;
    /**
     * Reused decode options; drawImage overwrites the config and sample size on every call.
     */
    private BitmapFactory.Options decodeOptions;
    /**
     * Scratch word widths for drawJustifiedText, replaced by a larger array when a line has more
     * words.
     */
    int lineWidths[];
    /**
     * Scratch parts for splitWords, replaced by one with a slot more than the text length when too
     * small.
     */
    String speechParts[];
    /**
     * pageRect is the outgoing or current page in view coordinates; clipRect is where the incoming
     * page's background is painted.
     */
    private final Rect pageRect;
    private final Rect nextRect;
    private final Rect clipRect;
    int swipeDistance;
    int swipeSlop;
    int tapSlop;
    private Date dateHolder;
    /**
     * touchPoint is where the current touch went down, moved along while drag scrolling;
     * long-press actions read the touched row from it. currentPoint is the latest finger position.
     */
    private PointF touchPoint;
    private PointF currentPoint;
    long downTime;
    long lastEventTime;
    /**
     * Laid-out lines: getText gives a line's text and getNumber its paragraph number; the position
     * loops stop at the first larger number, so they depend on numbers rising through the cache.
     */
    TextLayouter lineSource;
    /**
     * Ellipsizes and measures the header line with highlightPaint.
     */
    TextEllipsizer lineMapper;
    private Path selectionPath;
    private Path foldPath2;
    /**
     * touchHandler paces the slide animation, redrawHandler paces the curl animation.
     */
    private InvalidateHandler touchHandler;
    private PageLayoutHandler redrawHandler;
    private Path clipPath;

    /**
     * Builds the long-press handler, the end-of-utterance callback and scratch objects; init at
     * the end reads the host activity from the context, so the view must be inflated inside a
     * TextViewActivity.
     */
    public TextPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = 20.0f;
        animCount = 0;
        languageList = new ArrayList<>();
        // Handles message 2, the long press that ACTION_DOWN posts at down time plus
        // longPressDelay; it acts only if animCount is still 1, so any move, lift or new touch in
        // between cancels it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                TextPageView view = TextPageView.this;
                TextViewActivity host = view.activity;
                // Nothing runs once the activity is closing.
                if (host.closing) {
                    return;
                }
                if (message.what == 2 && view.animCount == 1) {
                    // State 6 makes the coming moves and the lift of this touch be ignored.
                    view.animCount = 6;
                    // longClickText selects the action: 1 bookmark, 16 edit, 32 menu, 64 search,
                    // 128 read aloud, 5 slideshow, 256 fast skip; 4, or any long press in image
                    // mode other than 1, opens images or the page list.
                    int action = MainActivity.longClickText;
                    if (action == 1) {
                        AppUtils.vibrateShort(host);
                        TextPageView.this.bookmarkAtTouch();
                    } else if (action != 4 && !view.imageMode) {
                        int fallbackLine = 0;
                        // A pending move of the read-aloud buttons takes priority over the chosen
                        // action and ends once the engine is ready.
                        if (view.movePlayPending) {
                            AppUtils.vibrateShort(host);
                            if (TextPageView.this.activity.checkTtsReady()) {
                                TextPageView.this.movePlayPending = false;
                                TextPageView.this.showSpeechIdle();
                            }
                        } else if (action == 16) {
                            AppUtils.vibrateShort(host);
                            // false opens the editor at the touched character rather than at the
                            // top line.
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
                            // false makes the search start from the touched word.
                            TextPageView.this.showSearchDialog(false);
                        } else if (action == 128) {
                            AppUtils.vibrateShort(host);
                            // false starts reading at the touched line instead of the top line.
                            TextPageView.this.startSearch(false);
                        } else if (action == 5) {
                            AppUtils.vibrateShort(host);
                            TextViewActivity current = TextPageView.this.activity;
                            if (current.autoScrolling) {
                                current.autoScrolling = false;
                                current.stopAutoScroll();
                            }
                            TextPageView self = TextPageView.this;
                            // Row under the finger: ceil((y - baseOffset) / lineHeight) clamped to
                            // 0..linesPerPage-1; with y 300, baseOffset 100 and lineHeight 48 it
                            // is ceil(4.17) = 5.
                            int line = Math.max(0, Math.min(self.linesPerPage - 1,
                                    (int) Math.ceil((self.touchPoint.y - self.baseOffset) / self.lineHeight)));
                            int startLine = line >= 0 ? line : fallbackLine;
                            // Page holding the touched line, where the slideshow starts.
                            new SlideshowController(self.activity, (startLine + self.currentLine) / self.linesPerPage,
                                    R.string.slideshow_desc2).resizeDialog();
                        } else if (action == 256) {
                            AppUtils.vibrateShort(host);
                            TextViewActivity current = TextPageView.this.activity;
                            // Reading and auto scroll stop first so they do not move the page
                            // during the skip.
                            if (current.readAloud) {
                                current.stopReading(1);
                            } else if (current.autoScrolling && !current.autoScrollPaused) {
                                current.pauseAutoScroll();
                            }
                            // turnPage2(false) schedules the first step; each redraw in state 8
                            // schedules the next, until the finger lifts or an end of the document
                            // is reached.
                            TextPageView.this.startFastSkip();
                            TextPageView.this.turnPage2(false);
                        }
                    } else {
                        AppUtils.vibrateShort(host);
                        // With images the long press opens the image viewer, or calls resetSpeech
                        // when the view is in image mode; without images it shows the page list.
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
        bookmarkCache = new HashMap<>();
        // The end of the range just spoken becomes the next start: lastPage and charCount move
        // into currentParagraph and charOffset.
        onSpeakDone = new Runnable() {
            @Override
            public void run() {
                TextPageView view = TextPageView.this;
                view.currentParagraph = view.lastPage;
                view.charOffset = view.charCount;
                view.charCount = -1;
                view.lastPage = -1;
                // endType 1 means the chunk ran to the end of its line range without a sentence
                // end; the view turns to the later of the next page and the page of the new start,
                // or ends the document when none is left, and marks the end as 2, the state in
                // which refreshLayout may start reading again.
                if (view.endType == 1) {
                    view.endType = 2;
                    int page = view.getMinPage(view.currentPage + 1);
                    if (page < view.pageCount) {
                        view.showPage(page, true, false, false);
                    } else {
                        view.finishOrNext(true);
                    }
                } else {
                    // Otherwise the next chunk is picked right away.
                    view.advanceReading();
                }
            }
        };
        drawMatrix = new Matrix();
        flingSteps = 0;
        lineBreaks = new ArrayList<>(5);
        flingUnit = 50;
        flingThreshold = 50 * 5;
        decodeOptions = new BitmapFactory.Options();
        lineWidths = new int[100];
        speechParts = new String[500];
        pageRect = new Rect();
        nextRect = new Rect();
        clipRect = new Rect();
        clipRect2 = new Rect();
        swipeDistance = 60;
        swipeSlop = 5;
        tapSlop = 10;
        dateHolder = new Date();
        touchPoint = new PointF();
        currentPoint = new PointF();
        downTime = 0L;
        lastEventTime = 0L;
        lineSource = TextLayouter.obtain();
        lineMapper = TextEllipsizer.forLocale(AppUtils.getLocale());
        selectionPath = new Path();
        foldPath2 = new Path();
        touchHandler = new InvalidateHandler(this);
        redrawHandler = new PageLayoutHandler(this);
        clipPath = new Path();
        this.init();
    }

    /**
     * Positions on paragraph lineIndex at character offset and highlights the first occurrence of
     * text at or after it. The paragraph's lines are joined in accumulated; charOffset becomes the
     * offset within the line holding it: with lines of 5 and 5 characters and offset 7, the second
     * line gives 5 - (10 - 7) = 2. From there accumulated restarts with that line so a match can
     * run across later lines, and charCount is relative to the line where the match ends.
     */
    private void moveToText(int offset, String text) {
        int j = 0;
        currentLine = 0;
        charCount = -1;
        charOffset = -1;
        lastPage = -1;
        currentParagraph = -1;
        highlightStart = -1;
        hitStartLine = -1;
        highlightEnd = -1;
        hitEndWord = -1;
        StringBuilder accumulated = new StringBuilder();
        int pageStart = 0;
        // The page start of each line is tracked so currentLine always lands on a page boundary.
        for (; j < lineSource.cacheSize(); ++j) {
            if ((j % linesPerPage) == 0) pageStart = j;
            int num = lineSource.getNumber(j);
            int target = lineIndex;
            if (num == target) {
                // Updated for every line of the paragraph, so the page shown is the one holding
                // the line where the loop stops.
                currentLine = pageStart;
                // Tabs count as one character each, as in countLeadingChars.
                String lineText = lineSource.getText(j).replace('\t', ' ');
                accumulated.append(lineText);
                if (currentParagraph < 0 && offset < accumulated.length()) {
                    currentParagraph = j;
                    charOffset = lineText.length() - (accumulated.length() - offset);
                    accumulated = new StringBuilder(lineText);
                }
                if (currentParagraph >= 0) {
                    lastPage = j;
                    int idx = charOffset > 0 ? accumulated.indexOf(text, charOffset) : accumulated.indexOf(text);
                    if (idx >= 0) {
                        charCount = lineText.length() - (accumulated.length() - (idx + text.length()));
                        break;
                    }
                }
            } else if (num > target) {
                // A later paragraph means lineIndex has no lines left to search. When no line of
                // lineIndex came before, the page of the first later paragraph is used; lineIndex
                // 0 stays on the first page.
                if (target > 0 && currentLine == 0) currentLine = pageStart;
                break;
            }
        }
        currentPage = currentLine / linesPerPage;
    }

    /**
     * Puts the page holding character offset of paragraph lineIndex on top, without a highlight.
     * Line lengths are summed until they pass offset: with lines of 30, 30 and 30 characters and
     * offset 45, the sum passes at the second line (60), so its page is shown.
     */
    private void moveToOffset(int offset) {
        int j = 0;
        currentLine = 0;
        charCount = -1;
        charOffset = -1;
        lastPage = -1;
        currentParagraph = -1;
        highlightStart = -1;
        hitStartLine = -1;
        highlightEnd = -1;
        hitEndWord = -1;
        int pageStart = 0;
        int accumulated = 0;
        for (; j < lineSource.cacheSize(); ++j) {
            if ((j % linesPerPage) == 0) pageStart = j;
            int num = lineSource.getNumber(j);
            int target = lineIndex;
            if (num == target) {
                currentLine = pageStart;
                accumulated += lineSource.getText(j).length();
                if (accumulated > offset) break;
            } else if (num > target) {
                // Same fallback as in moveToText when paragraph lineIndex has no line.
                if (target > 0 && currentLine == 0) currentLine = pageStart;
                break;
            }
        }
        currentPage = currentLine / linesPerPage;
    }

    /**
     * Loads each static typeface once: the pen font from the file FontSetupActivity chose, only in
     * "pen" mode; the asset font as boldTypeface; and the system serif. A failed pen load leaves
     * penTypeface null, a failed asset load falls back to defaultTypeface.
     */
    static void loadTypeface(Activity activity, String mode) {
        try {
            if ("pen".equals(mode) && penTypeface == null) {
                FontSetupActivity.clearFontIfUnsupported(AppUtils.getLocale());
                File fontFile = FontSetupActivity.getCurrentFontFile(activity);
                if (fontFile != null && fontFile.canRead()) penTypeface = Typeface.createFromFile(fontFile);
            }
        } catch (Throwable t) {}
        try {
            if (boldTypeface == null) boldTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumMyeongjo.ttf");
        } catch (Throwable t) {
            boldTypeface = defaultTypeface;
        }
        if (serifTypeface == null) serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    }

    // At the app's start: the resources the spoken currency and unit words come from, and the
    // typefaces for the given font mode.
    static void prepare(Activity activity, String fontMode) {
        appResources = activity.getResources();
        loadTypeface(activity, fontMode);
    }

    // When the app closes: the speech engine and the fonts of the last book are let go.
    static void releaseAll() {
        stopTts();
        embedFonts.clear();
    }

    /**
     * Shows the second menu button 50 dp above the bottom edge; recomputeLayout uses it for the
     * bottom placement.
     */
    private void showFooter() {
        activity.menuButton2.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.menuButton2.getLayoutParams();
        lp.bottomMargin = AppUtils.dpToPixels(activity, 50.0f);
        activity.menuButton2.setLayoutParams(lp);
    }

    /**
     * Derives the page geometry from the laid-out lines and the view height. With viewHeight 1600,
     * padding 40 and a 50 px status band, avail is 1600 - (80 + 50) = 1470; at lineHeight 38 that
     * fits 38 lines, or 76 in two columns with the second column starting at 38.
     */
    private void prepareLayout() {
        float textSize = textPaint2.getTextSize();
        int total = lineSource.cacheSize();
        float avail = (viewHeight - (2 * this.getPaddingTop() + getStatusBarPos()));
        linesPerPage = (int) (avail / lineHeight);
        if (this.twoColumn) {
            columnOffset = linesPerPage;
            linesPerPage *= 2;
        } else {
            columnOffset = linesPerPage / 2;
        }
        pageCount = total / linesPerPage;
        // Rounds up, so 250 lines at 24 per page give pageCount 11 and lastTopLine 240.
        if (total % linesPerPage > 0) pageCount++;
        lastTopLine = linesPerPage * (pageCount - 1);
        // A negative lineIndex asks for the end: it takes the paragraph of the last page's top
        // line.
        if (lineIndex < 0) lineIndex = lineSource.getNumber(lastTopLine);
        // Leftover pixels under the last full line, plus the extra height a spacing above 1.2
        // adds: at spacing 1.6 and text size 40 that is 16 px more.
        footerSize = (avail % lineHeight) + Math.max(0.0f, (lineSpacing - 1.2f) * textSize);
        // The first baseline sits one text size below the top band made of padding, status band
        // and two fifths of footerSize.
        scrollOffset = baseOffset = this.getPaddingTop() + getStatusBarPos() + footerSize * 2 / 5.0f + textSize;
    }

    /**
     * Builds or updates the static message paint: 14 dp sans text slanted by -0.25 and
     * anti-aliased.
     */
    static void initPaints(Context context) {
        if (textPaint == null) {
            textPaint = new Paint();
        }
        textPaint.setTextSize(AppUtils.dpToPixels(context, 14));
        textPaint.setTypeface(MainActivity.sansTypeface);
        textPaint.setTextSkewX(-0.25f);
        textPaint.setAntiAlias(true);
    }

    /**
     * Tells the user the read-aloud button is needed and offers to open the text options page
     * where it is switched on.
     */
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
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        }.resizeDialog();
    }

    // Builds the header text; from mode 4 on it is ellipsized together with the document name.
    private String formatClock(String text, int mode) {
        if (mode >= 4) {
            String name = document.getName();
            String entryName = document.getEntryName();
            // Inside an archive the entry name follows the document name after '#', unless the two
            // are the same.
            if (entryName != null && !entryName.equals(name)) {
                name = name + "#" + entryName;
            }
            // The header icon drawn before the clock takes its width plus a 5 dp gap away from the
            // room.
            if (pageBitmap != null) {
                int iconSpace = AppUtils.dpToPixels(activity, 5.0f) + pageBitmap.getWidth();
                // getMaxSuffix reserves room for the widest progress text on the right.
                return lineMapper.ellipsize(text, getMaxSuffix(), name, viewWidth - (marginPx * 2 + iconSpace));
            }
            return lineMapper.ellipsize(text, getMaxSuffix(), name, viewWidth - marginPx * 2);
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
        animCount = 8;
        int side = MainActivity.oneWayMode;
        skipForward = side == 1 || (side == 2 ? currentPoint.y > viewHeight / 2
                : side == 4 ? currentPoint.y < viewHeight / 2
                : side == 0 ? currentPoint.x > viewWidth / 2
                : side == 3 ? currentPoint.x < viewWidth / 2 : currentPoint.x > viewWidth / 2);
        // The fast-skip indicator is looked up once and reused.
        if (clockView == null) {
            clockView = (ImageView) activity.findViewById(R.id.fastskip);
        }
        clockView.setVisibility(View.VISIBLE);
        Bitmap icon;
        if (skipForward) {
            // A second byte of 1 in showLast (the theme) selects the alternative icon set.
            if ((MainActivity.showLast & 0xff00) == 256) {
                icon = IconBitmaps.getThemedFastSkipIcon(activity.getResources());
            } else {
                icon = IconBitmaps.getFastSkipIcon(activity);
            }
        } else if ((MainActivity.showLast & 0xff00) == 256) {
            icon = IconBitmaps.getThemedFastSkipMirrored(activity.getResources());
        } else {
            icon = IconBitmaps.getFastSkipMirroredIcon(activity);
        }
        clockView.setImageBitmap(icon);
        // The background step only waits 150 ms; onFinish then turns one page on the UI thread,
        // and the redraw in state 8 calls turnPage2 for the next step, so skipping runs at about
        // one page per 150 ms plus a draw.
        if (idleRunnable == null) {
            idleRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(150L);
                    } catch (Exception e) {}
                }
            };
        }
        if (onFinish == null) {
            onFinish = new Runnable() {
                @Override
                public void run() {
                    TextPageView view = TextPageView.this;
                    // noRedraw keeps showPage from restarting the slideshow timer on every skipped
                    // page.
                    view.showPage(view.skipForward ? view.currentPage + 1 : view.currentPage - 1, false, false, true);
                }
            };
        }
    }

    /**
     * The field is set to null in finally, so even a failing stop or shutdown leaves no
     * half-closed engine for the next start.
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
    private void drawPlain(Canvas canvas) {
        if (!flipping) {
            setView(canvas);
            return;
        }
        if (isForward) {
            animStep = Math.max(animStep - animSpeed * 4 / 3, -viewWidth);
            pageRect.left = animStep;
            pageRect.right = animStep + viewWidth;
            // These paging2 bits select the style where both pages move together; nextRect tracks
            // the incoming page one view width to the right.
            if ((0x8000 & MainActivity.paging2) != 0 ||
                    (MainActivity.paging2 & 0x0400) != 0 ||
                    (MainActivity.paging2 & 0x0800) != 0 ||
                    (MainActivity.paging2 & 0x1000) != 0) {
                nextRect.left = animStep + viewWidth;
                nextRect.right = animStep + viewWidth * 2;
            }
        } else {
            // Backward, the previous page slides in from the left, with pageRect ending at
            // animStep.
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
        // Order matters: the incoming page is painted last, clipped to the area right of pageRect.
        drawContent(canvas);
        drawBackground(canvas);
        // Done once the page has travelled a full width: the position moves to the new page and
        // highlights are cleared before the final plain redraw.
        if (isForward && -animStep >= viewWidth || !isForward && animStep >= viewWidth) {
            scrollOffset = baseOffset;
            flipping = false;
            animStep = 0;
            pageRect.left = 0;
            pageRect.right = viewWidth;
            if (isForward) syncPageFromPosition();
            else syncPageBackward();
            lastPage = -1;
            currentParagraph = -1;
            highlightStart = -1;
            hitStartLine = -1;
            highlightEnd = -1;
            hitEndWord = -1;
            invalidate();
        } else {
            // Otherwise the next frame is requested through the throttled handler.
            touchHandler.postThrottled();
        }
    }

    //----------------------------------------------------------------------
    private void refreshLayout() {
        if (activity.readAloud && activity.ttsMode) {
            if (pendingSpeech != null) {
                String nextText = pendingSpeech;
                pendingSpeech = null;
                final String normalized = normalizeText(autoNext, nextText, activity);
                // Text that normalizes to nothing, such as bare punctuation, is skipped by running
                // onSpeakDone directly.
                if (normalized.length() == 0) {
                    hasNextText = false;
                    activity.runOnUiThread(onSpeakDone);
                } else {
                    // QUEUE_FLUSH drops anything still queued; onDone of this utterance runs
                    // onSpeakDone.
                    if (tts != null)
                        tts.speak(normalized, TextToSpeech.QUEUE_FLUSH, bookmarkCache);
                }
            } else if (!hasNextText && endType == 2) {
                if (currentParagraph >= currentLine)
                    startReading(currentParagraph, charOffset);
                else
                    startReading(currentLine, 0);
            }
        }
    }

    //----------------------------------------------------------------------
    // slideshow
    //----------------------------------------------------------------------
    private boolean handleFling(int startVelocity) {
        if (Math.abs(startVelocity) > flingThreshold) {
            flingVelocity = startVelocity;
            lineBreaks.clear();
            if (advancePage(true)) return true;
            animCount = 0;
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
	/**
	 * Scratch rectangle for the margin bands painted by drawMargins.
	 */
	private final Rect clipRect2;
	/**
	 * Names of the speech languages the engine offers; accessed while synchronized on the list
	 * because startSpeech reads it on a worker thread.
	 */
	ArrayList<String> languageList;
	/**
	 * Touches starting above this y, 10 dp by init, never scroll.
	 */
	int bottomMargin;
	/**
	 * True once the text was laid out; when false, onDraw shows the message chosen by contentState
	 * instead of text.
	 */
	boolean bookmarked;

	int highlightStart2;
	boolean pendingRelayout;
	
	/**
	 * downX is the 30 dp slop for a tap, downY the 5 dp slop before a move counts.
	 */
	int downX;
	int downY;
	CurlPoint scroller = new CurlPoint();
	CurlPoint bottomCorner = new CurlPoint();
	CurlPoint curlStart = new CurlPoint();
	CurlPoint curlEnd = new CurlPoint();
	CurlPoint charPoints = new CurlPoint();
	/**
	 * True while the shown position is valid; savePosition stores nothing until a layout has been
	 * placed.
	 */
	boolean isPending;
	/**
	 * dragLeft: the next lift places the arrow bar; dragRight: it places the read-aloud panel.
	 */
	boolean dragLeft;
	boolean dragRight;
	/**
	 * Its low byte chooses onDraw's message: 1 and 4 error texts, 2 file too big, 3 no text, 5
	 * downloading with the percent in the bits above, 6 preparing, 7 unsupported type; 0 means no
	 * message.
	 */
	int contentState;

	/**
	 * Rebuilds the text for reading aloud: digits are kept together with their
	 * currency and degree signs, other break characters become spaces.
	 */
	static String normalizeText(boolean space, String str, Context context) {
		StringBuilder sb2 = stringBuffer;
		sb2.setLength(0);
		char[] chars = str.toCharArray();
		int n6 = chars.length;
		// currency symbol seen before a number
		char cc2 = 0;
		// previous character
		char cc = 0;
		// start of the current number in sb2, or -1
		int n7 = -1;
		// Example: "$1,200 at 30℃" becomes "1200" followed by the dollar word, then " at ", the
		// string for 'C', " 30" and the degree word; commas inside numbers vanish and each symbol
		// becomes a word from appResources.
		for (int i = 0; i < n6; ++i) {
			final char c = chars[i];
			// Digits: the first one records in n7 where the number starts in the buffer.
			if (c > '/' && c < ':') {
				if (n7 < 0) {
					n7 = sb2.length();
				}
				sb2.append(c);
				cc = c;
				continue;
			}
			// A currency sign before a number is held in cc2 and spoken after the number; one
			// right after a number is spoken at once.
			if (isCurrencySymbol(c)) {
				if (n7 < 0) {
					sb2.append(' ');
					cc2 = c;
					cc = ' ';
					continue;
				}
				appendCurrencySymbol(n7, c, c);
			} else {
				// Thousands separators between digits are dropped, so "1,200" is read as one
				// number.
				if (c == ',' && n7 >= 0 && i + 1 < n6 && chars[i + 1] > '/' && chars[i + 1] < ':') {
					continue;
				}
				// The number after a held currency sign has ended, so its word follows now.
				if (isCurrencySymbol(cc2)) {
					appendCurrencySymbol(n7, cc2, cc2);
					cc2 = 0;
				}

				// With textOptions bit 0x4000, CJK characters are replaced by spaces.
				if ((MainActivity.textOptions & 0x4000) != 0 && ShareUtils.isCjkCodePoint(c)) {
					sb2.append(' ');
				} else if (c == '\u2103') {
					appendCurrencySymbol(n7, '\u00b0', 'C');
					n7 = -1;
					cc = 'C';
					continue;
				} else if (c == '\u2109') {
					appendCurrencySymbol(n7, '\u00b0', 'F');
					n7 = -1;
					cc = 'F';
					continue;
				} else if (c == '\u00ba' || c == '\u00b0') {
					char unit = '\u00b0';
					// A following C or F is consumed as the unit.
					if (i + 1 < n6 && (chars[i + 1] == 'C' || chars[i + 1] == 'F')) {
						i = i + 1;
						unit = chars[i];
					}
					appendCurrencySymbol(n7, '\u00b0', unit);
					n7 = -1;
					cc = unit;
					continue;
				} else if (!space && ShareUtils.isBreakCharacter(c)) {
					boolean afterDigit = cc > '/' && cc < ':';
					if (c == '%' && afterDigit) {
						sb2.append(c);
						n7 = -1;
						continue;
					}
					if ((c == '.' && afterDigit) || ((c == '+' || c == '-') && i + 1 < n6)) {
						char next = i + 1 < n6 ? chars[i + 1] : 0;
						if (next > '/' && next < ':') {
							n7 = sb2.length();
							sb2.append(c);
							sb2.append(next);
							cc = next;
							i = i + 1;
							continue;
						}
					} else if (c != '\'') {
						sb2.append(' ');
					}
				} else {
					sb2.append(c);
				}
			}
			// Any other character ends the current number.
			n7 = -1;
			cc = c;
		}
		// A held currency sign whose number runs to the end of the text.
		if (n7 >= 0 && isCurrencySymbol(cc2)) {
			appendCurrencySymbol(n7, cc2, cc2);
		}

		// Surrounding spaces are dropped; an empty result means there is nothing to speak.
		return sb2.toString().trim();
	}

	/**
	 * Reads an image marker line: the marker character and image index, then the sample size, and
	 * optionally the number of lines the image spans and this line's place in it, all separated by
	 * single spaces. Returns 2 or 4 numbers, or null for a plain line or bad numbers; a line with
	 * three parts yields only the first two.
	 */
	private int[] parseRange(String str) {
		if (str.length() > 0 && str.charAt(0) == BookReader.markerChar) {
			String[] arr = str.split(" ");
			if (arr.length < 2) {
				return null;
			}
			try {
				int n = Integer.parseInt(arr[0].substring(1));
				int n2 = Integer.parseInt(arr[1]);
				if (arr.length > 3) {
					return new int[]{n, n2, Integer.parseInt(arr[2]), Integer.parseInt(arr[3])};
				}
				return new int[]{n, n2};
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Outline of the uncovered back page during the curl: cornerPoint, scroller, bottomCorner,
	 * curlStart and back; the same Path is reset and reused every frame.
	 */
	private Path buildFoldPath() {
		selectionPath.reset();
		selectionPath.moveTo(cornerPoint.pointX, cornerPoint.pointY);
		selectionPath.lineTo(scroller.pointX, scroller.pointY);
		selectionPath.lineTo(bottomCorner.pointX, bottomCorner.pointY);
		selectionPath.lineTo(curlStart.pointX, curlStart.pointY);
		selectionPath.lineTo(cornerPoint.pointX, cornerPoint.pointY);
		return selectionPath;
	}

	/**
	 * Outline of the folded-over flap, filled as the fold shadow.
	 */
	private Path buildCurlPath() {
		foldPath2.reset();

		foldPath2.moveTo(cornerPoint.pointX, cornerPoint.pointY);
		foldPath2.lineTo(curlStart.pointX, curlStart.pointY);
		foldPath2.lineTo(curlEnd.pointX, curlEnd.pointY);
		foldPath2.lineTo(charPoints.pointX, charPoints.pointY);
		foldPath2.lineTo(cornerPoint.pointX, cornerPoint.pointY);
		return foldPath2;
	}

	/**
	 * True for the signs appendCurrencySymbol turns into words: won, yen, dollar, cent, pound and
	 * euro in their normal and full-width forms, and the percent sign, so a percentage is read
	 * like an amount after its number.
	 */
	static boolean isCurrencySymbol(char c) {

		return ((char) 165 == c) || ((char) 8361 == c) || ((char) 36 == c) || ((char) 37 == c)
				|| ((char) 163 == c) || ((char) 162 == c) || ((char) 65129 == c)
				|| ((char) 65284 == c) || ((char) 65505 == c) || ((char) 65504 == c)
				|| ((char) 8364 == c) || ((char) 65510 == c) || ((char) 65509 == c);
	}

	/**
	 * Area right of the outgoing page: up to the view edge when only one page moves, or one view
	 * width wide when both pages move.
	 */
	private Path buildClipPath() {
		Path path = clipPath;
		path.reset();
		if (((MainActivity.paging2 & 0x8000) == 0)
				&& ((MainActivity.paging2 & 0x400) == 0)
				&& ((MainActivity.paging2 & 0x800) == 0)
				&& ((MainActivity.paging2 & 0x1000) == 0)) {
			this.clipPath.moveTo(pageRect.right, 0.0F);
			this.clipPath.lineTo(viewWidth, 0.0F);
			this.clipPath.lineTo(viewWidth, viewHeight);
			this.clipPath.lineTo(pageRect.right, viewHeight);
			this.clipPath.lineTo(pageRect.right, 0.0F);
		} else {
			this.clipPath.moveTo(pageRect.right, 0.0F);
			this.clipPath.lineTo(pageRect.right + viewWidth, 0.0F);
			this.clipPath.lineTo(pageRect.right + viewWidth, viewHeight);
			this.clipPath.lineTo(pageRect.right, viewHeight);
			this.clipPath.lineTo(pageRect.right, 0.0F);
		}
		return clipPath;
	}

	/**
	 * Background half of a relayout after a size change: applies the embedded font setting and
	 * lays the text out; any failure shows the read-error message.
	 */
	private void reloadPage(boolean prev) {
		try {
			activity.applyEmbeddedFont(prev, prev);
			isPending = false;
			bookmarked = layoutLines(lineSource);
		} catch (Throwable ex) {
			bookmarked = false;
			contentState = 1;
		}
	}

	/**
	 * UI half after reloadPage: restores the place, forgets the saved read position and refreshes
	 * the bars.
	 */
	private void resetSelection() {
		loadPageState();
		activity.lastPage = -1;
		activity.lastLayout = -1;
		scheduleRefresh();
	}

	/**
	 * Opens the document with the given encoding, then lays it out again behind a wait dialog,
	 * passing prev to the listener; if opening fails nothing changes on screen.
	 */
	private void saveAndOpen(boolean prev, String encoding) {
		try {
			document.open(encoding);
			AppUtils.showWaitingDialog(activity, new ToggleDialogShowListener(this, prev));
		} catch (Exception e) {
		}
	}
	
	/**
	 * One frame of the curl turn: dragPoint moves animSpeed pixels forward or back and computeCurl
	 * rebuilds the geometry. The turn ends when the corner comes within 1 px of either edge, after
	 * 24 frames at width 1080 and step 45. After a forward turn the position moves to the next
	 * page and the two cached pages swap, so the page just uncovered is reused without drawing it
	 * again.
	 */
	private void animateFlip() {
		if(!flipping) return;
		float step = animSpeed;
		if (!isForward) {
			step *= -1;
		}
		dragPoint.pointX += step;
		computeCurl();
		if ((this.cornerPoint.pointX < 1.0f)
				|| (this.cornerPoint.pointX > (this.viewWidth - 1))) {
			scrollOffset = baseOffset;
			if (isForward) {
				syncPageFromPosition();
				if (backMap != null && foreMap != null) {
					BitmapPool temp = foreMap;
					foreMap = backMap;
					backMap = temp;
					temp.inUse = false;
				}

			}
			resetSliders();
			computeCurl();

			flipping = false;
			this.busy = false;
			this.animCount = 0;
		} else {
			redrawHandler.postThrottled();
		}
		// Highlights are cleared on every frame, since the page under them is moving.
		this.lastPage = -1;
		currentParagraph = -1;
		highlightStart = -1;
		hitStartLine = -1;
		hitEndWord = -1;
		highlightEnd = -1;
		invalidate();
	}

	/**
	 * Opens the search screen with a starting query: on relaunch, the last query if it was made in
	 * this document, otherwise the word under the last touch, at most 20 characters. layout 1
	 * opens SearchActivity, 2 and 3 open SearchActivity2, and 3 also sets the showfrg extra.
	 */
	private void search(int layout, boolean relaunch) {
		String extractedStr = "";
		int hitLineOffset = 0;
		if (relaunch) {
			if(document.getName().toString().equals(SearchActivity.pendingText)) {
				extractedStr = SearchActivity.lastQuery;
			} else {
				extractedStr = null;
			}
			
			if (extractedStr == null) {
				extractedStr = "";
			}
		} else {
			 // Row under the finger, computed as in the long-press handler.
			 hitLineOffset = Math.max(
							0,
							Math.min(this.linesPerPage - 1, (int) Math.ceil((this.touchPoint.y - this.baseOffset) / this.lineHeight)));
			final float touchX = this.touchPoint.x;
			if (this.currentLine + hitLineOffset >= 0
					&& this.currentLine + hitLineOffset < this.lineSource
							.cacheSize()) {
				final String line = this.lineSource.getText(this.currentLine
						+ hitLineOffset).trim();
				final int len = line.length();
				if (len > 0) {
					final int xPos = this.getPaddingLeft();
					// Prefix widths grow with i; the first prefix reaching the touch x ends at the
					// touched character, so the word around character i - 1 is taken.
					for (int i = 1;; ++i) {
						if (i >= len) {
							break;
						}
						if (xPos + this.textPaint2.measureText(line, 0, i) >= touchX) {
							extractedStr = this.extractWord(line, i - 1, 20);
							break;
						}
					}
				}
			}
		}
		Intent intent;
		if (layout > 1) {
			intent = new Intent(this.activity, SearchActivity2.class);
			if (layout == 3) {
				intent.putExtra("showfrg", true);
			}
		} else {
			intent = new Intent(this.activity, SearchActivity.class);
		}
		intent.setFlags(67174400);
		intent.putExtra("text", extractedStr);
		// The touched line's index and the view height go to the search screen with the query.
		intent.putExtra("line", this.currentLine + hitLineOffset);
		intent.putExtra("height", this.getHeight());
		activity.startActivity(intent);
	}
	
	/**
	 * Prepares a slide turn: forward, the current page starts full screen and slides out;
	 * backward, the previous page starts one width off the left edge. clipRect is where the
	 * incoming page's background is painted. Ignored while a turn runs.
	 */
	private void startFlip(boolean forward) {
		if(flipping) return;
		isForward = forward;
		flipping = true;
		animStep = 0;
		if (forward) {
			pageRect.left = 0;
			pageRect.right = viewWidth;
			if ((MainActivity.paging2 & 0x4000) != 0
					 || (MainActivity.paging2 & 0x80) != 0
					|| (MainActivity.paging2 & 0x100) != 0
					 || (MainActivity.paging2 & 0x200) != 0) {
				clipRect.left = 0;
				clipRect.right = viewWidth;
			} else if ((MainActivity.paging2 & 0x8000) != 0
					 || (MainActivity.paging2 & 0x400) != 0
					 || (MainActivity.paging2 & 0x800) != 0
					 || (MainActivity.paging2 & 0x1000) != 0) {
				clipRect.left = viewWidth;
				clipRect.right = viewWidth << 1;
			} 
		} else {
			pageRect.left = -viewWidth;
			pageRect.right = 0;
			if ((MainActivity.paging2 & 0x4000) != 0
					|| (MainActivity.paging2 & 0x80) != 0
					|| (MainActivity.paging2 & 0x100) != 0
					 || (MainActivity.paging2 & 0x200) != 0
					|| (MainActivity.paging2 & 0x8000) != 0
					 || (MainActivity.paging2 & 0x400) != 0
					|| (MainActivity.paging2 & 0x800) != 0
					|| (MainActivity.paging2 & 0x1000) != 0) {
				clipRect.left = 0;
				clipRect.right = viewWidth;
			}
		}
		pageRect.top = 0;
		pageRect.bottom = viewHeight;
		invalidate();
	}
	

	

	

	/**
	 * Paints the incoming page of a slide turn inside buildClipPath: forward the next page,
	 * backward the current one, shifted by pageRect.right in the style where both pages move.
	 * Backward passes animMode true, so it uses scrollOffset and may draw one extra line.
	 */
	private void drawBackground(Canvas canvas) {
		canvas.save();
		canvas.clipPath(buildClipPath());
		Drawable drawable = getBackground();
		drawable.setBounds(clipRect);
	    drawable.draw(canvas);
	    int line;
	    int px;
	    boolean textColorToggled = false;
	    if (isForward) {
	    	if ((MainActivity.paging2 & 0x8000) == 0
	   			 && (MainActivity.paging2 & 0x400) == 0
	   			&& (MainActivity.paging2 & 0x800) == 0
	   			 && (MainActivity.paging2 & 0x1000) == 0) {
	    		line = getNextPageStart(true);
	    		px = getPaddingLeft();
	    	} else {
	    		line = getNextPageStart(true);
	    		px = this.pageRect.right + this.getPaddingLeft(); 
	    	}
	    } else {
	    	if ((MainActivity.paging2 & 0x8000) == 0
	    			 && (MainActivity.paging2 & 0x400) == 0
	   			&& (MainActivity.paging2 & 0x800) == 0
	   			 && (MainActivity.paging2 & 0x1000) == 0) {
	    		line = currentLine;
	    		px = getPaddingLeft();
	    	} else {
	    		line = currentLine;
	    		px = this.pageRect.right + this.getPaddingLeft();
	    	}
	    	textColorToggled = true;
	    }
	    drawText(canvas, line, false, px, textColorToggled);
		
		canvas.restore();
	}

	/**
	 * Paints the page being uncovered by the curl. It is rendered into backMap once per target
	 * line and afterwards only copied, clipped to the fold outline.
	 */
	private void drawBackPage(Canvas canvas) {
		int start = getNextPageStart(true);
		BitmapPool bitmapPool = getBackMap(start);
		if (!bitmapPool.inUse) {
			Drawable bg = this.getBackground();
			bg.setBounds(pageRect);
			bitmapPool.canvas.save();
			bg.draw(bitmapPool.canvas);
			this.drawText(bitmapPool.canvas, start, false, getPaddingLeft(),
					!isForward);
			bitmapPool.canvas.restore();
			bitmapPool.inUse = true;
		}
		canvas.save();
		canvas.clipPath(buildFoldPath());	
		canvas.drawBitmap(bitmapPool.bitmap, null, pageRect, null);
		canvas.restore();
	}

	/**
	 * Draws a line inside the highlighted range, spread to targetWidth. Leading and trailing
	 * whitespace is cut and the indices move left by the cut, so with 2 leading spaces a range
	 * 5..9 becomes 3..7, and a range ending inside the cut disappears. Text before charOffset
	 * keeps the current color, the range is drawn in getYellowColor, the rest in textColor again.
	 */
	private void drawJustifiedLine(Canvas canvas, String line, int lineNum,
			int startX, float yPos, int textColor, int targetWidth) {
		String baseStr = line;
		int totalLength = baseStr.length();
		int leadingWhitespace = 0;
		while (leadingWhitespace < totalLength
				&& baseStr.charAt(leadingWhitespace) <= ' ') {
			++leadingWhitespace;
		}
		while (leadingWhitespace < totalLength
				&& baseStr.charAt(totalLength - 1) <= ' ') {
			--totalLength;
		}
		String trimmedStr;
		if (leadingWhitespace > 0 || totalLength < line.length()) {
			trimmedStr = baseStr.substring(leadingWhitespace, totalLength);
		} else {
			trimmedStr = baseStr;
		}
		if (trimmedStr.length() == 0) {
			return;
		}
		int startIdx = this.charOffset;
		int endIdx = this.charCount;
		if (leadingWhitespace > 0) {
			if (leadingWhitespace < startIdx) {
				startIdx -= leadingWhitespace;
				endIdx -= leadingWhitespace;
			} else {
				if (leadingWhitespace >= endIdx) {
					startIdx = endIdx = -1;
				} else {
					startIdx = 0;
					endIdx -= leadingWhitespace;
				}
			}
		}
		String[] words = splitWords(trimmedStr);
		float spaceWidth = 0;
		if (words.length > 1) {
			int totalWordsWidth = 0;
			for (String word : words) {
				if (word.length() > 0) {
					totalWordsWidth += lineSource.measureWidth(word);
				}
			}
			// The gap is computed in integers, so any remainder is lost: 1000 px for 4 words of
			// 820 px in all gives 60 px gaps.
			spaceWidth = (targetWidth - totalWordsWidth) / (words.length - 1);
		}
		float cursorX = startX;
		if (lineNum == currentParagraph) {
			if (startIdx >= 0) {
				if (startIdx > trimmedStr.length()) {
					startIdx = trimmedStr.length();
				}
				String leadingStr = trimmedStr.substring(0, startIdx);
				cursorX = drawSpacedText(canvas, leadingStr, cursorX, yPos,
						spaceWidth);
				trimmedStr = trimmedStr.substring(startIdx);
			}
			// On a line where the range both starts and ends, the end becomes relative to the part
			// after the start.
			if (lineNum == lastPage) {
				endIdx -= startIdx;
			}
		}
		textPaint2.setColor(getYellowColor());
		// Only the end line is split; lines fully inside the range are drawn highlighted
		// throughout.
		if (lineNum == lastPage && endIdx >= 0 && endIdx != trimmedStr.length()) {
			if (endIdx > trimmedStr.length()) {
				endIdx = trimmedStr.length();
			}
			String highlightedStr = trimmedStr.substring(0, endIdx);
			cursorX = drawSpacedText(canvas, highlightedStr, cursorX, yPos,
					spaceWidth);
			textPaint2.setColor(textColor);
			String remainingStr = trimmedStr.substring(endIdx);
			drawSpacedText(canvas, remainingStr, cursorX, yPos,
					spaceWidth);
		} else {
			drawSpacedText(canvas, trimmedStr, cursorX, yPos,
					spaceWidth);
			textPaint2.setColor(textColor);
		}
	}

	/**
	 * Same highlight split as drawJustifiedLine without spreading; x advances by measured widths.
	 * adjustForWhiteSpace trims the line and shifts the indices the same way, for justified-mode
	 * lines that are not spread.
	 */
	private void drawLine(Canvas canvas, String line, int lineNum,
			int startX, float yPos, int textColor, boolean adjustForWhiteSpace) {
		float cursorX = startX;
		int startIdx = this.charOffset;
		int endIdx = this.charCount;
		if (adjustForWhiteSpace) {
			int leadingWhitespace = 0;
			int totalLength = line.length();
			while (leadingWhitespace < totalLength
					&& line.charAt(leadingWhitespace) <= ' ') {
				++leadingWhitespace;
			}
			while (leadingWhitespace < totalLength
					&& line.charAt(totalLength - 1) <= ' ') {
				--totalLength;
			}
			if (leadingWhitespace > 0 || totalLength < line.length()) {
				line = line.substring(leadingWhitespace, totalLength);
			}
			if (leadingWhitespace > 0) {
				if (leadingWhitespace < startIdx) {
					startIdx -= leadingWhitespace;
					endIdx -= leadingWhitespace;
				} else {
					if (leadingWhitespace >= endIdx) {
						startIdx = endIdx = -1;
					} else {
						startIdx = 0;
						endIdx -= leadingWhitespace;
					}
				}
			}
		}
		if (lineNum == currentParagraph) {
			if (startIdx >= 0) {
				if (startIdx > line.length()) {
					startIdx = line.length();
				}
				String leadingStr = line.substring(0, startIdx);
				canvas.drawText(leadingStr, cursorX, yPos, textPaint2);
				cursorX += textPaint2.measureText(leadingStr);
				line = line.substring(startIdx);
			}
			if (lineNum == lastPage) {
				endIdx -= startIdx;
			}
		}
		textPaint2.setColor(getYellowColor());
		if (lineNum == lastPage && endIdx >= 0 && endIdx < line.length()) {
			canvas.drawText(line.substring(0, endIdx), cursorX, yPos,
					textPaint2);
			textPaint2.setColor(textColor);
			canvas.drawText(line.substring(endIdx), cursorX
					+ textPaint2.measureText(line.substring(0, endIdx)), yPos,
					textPaint2);
		} else {
			canvas.drawText(line, cursorX, yPos, textPaint2);
			textPaint2.setColor(textColor);
		}
	}
	
	/**
	 * Rebuilds the curl points from dragPoint.pointX. The corner sits on the bottom edge at
	 * viewWidth - drag. Past the middle the fold meets the right edge at a height from similar
	 * triangles: width 1000, height 1600 and drag 200 put the corner at 800 and curlStart at
	 * (1000, 1600 - 200 * 1600 / 800) = (1000, 1200). Otherwise it meets the top edge at twice the
	 * corner x. charPoints lies drag pixels from the corner, turned by twice the fold angle.
	 */
	private void computeCurl() {
		CurlPoint corner = this.cornerPoint;
		corner.pointX = this.viewWidth - this.dragPoint.pointX;
		corner.pointY = this.viewHeight;

		CurlPoint curve = this.curlStart;
		curve.pointX = 0.0f;
		curve.pointY = 0.0f;

		CurlPoint curve2 = this.curlEnd;
		CurlPoint curer = this.charPoints;
		if (corner.pointX > this.viewWidth / 2) {
			curve.pointX = this.viewWidth;
			curve.pointY = this.viewHeight - (this.viewWidth - corner.pointX)
					* this.viewHeight / corner.pointX;
		} else {
			curve.pointX = corner.pointX * 2;
		}
		double angle = 2.0 * Math
				.atan((this.viewHeight - curve.pointY)
						/ (curve.pointX + this.dragPoint.pointX - this.viewWidth));
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		curer.pointX = (float) (this.viewWidth - this.dragPoint.pointX + this.dragPoint.pointX
				* cos);
		curer.pointY = (float) (this.viewHeight - this.dragPoint.pointX * sin);

		if (this.cornerPoint.pointX > this.viewWidth / 2) {
			curve2.pointX = this.curlStart.pointX;
			curve2.pointY = this.curlStart.pointY;
		} else {
			curve2.pointX = (float) (this.curlStart.pointX + cos
					* (this.viewWidth - this.curlStart.pointX));
			curve2.pointY = (float) -(sin * (this.viewWidth - this.curlStart.pointX));
		}

	
	}

	/**
	 * The curl points are set up on first use; then the current page, the uncovered page and the
	 * flap shadow are painted in that order.
	 */
	private void drawFlip(Canvas canvas) {
		if (!initialized) {
			initialized = true;
			initCurl();
		}
		drawForePage(canvas);
		drawBackPage(canvas);
		drawFoldShadow(canvas);
	}

	/**
	 * True for layout mode 2 while no split page index is chosen.
	 */
	private boolean isSplitLayout() {
		return TextViewView.layoutMode == 2 && MainActivity.splitPageIndex < 0;
	}
	
	/**
	 * Pixel sizes from TextViewActivity.density: 30 dp tap slop, 5 dp move slop, a 10 dp top band
	 * where touches do not scroll, 3 dp side margin and 2 dp divider. It also resets
	 * MainActivity.startTime, so the reading-time clock counts from the view's creation. The cast
	 * requires the context to be a TextViewActivity.
	 */
	@SuppressLint("NewApi")
	private void init() {
		MainActivity.startTime = System.currentTimeMillis();
		textSizeStep = TextViewActivity.density;
		setAnimSpeed();
		activity = (TextViewActivity) getContext();
		blankLine = activity.getString(R.string.surpressimage);
		
		Resources res;
		downX = (int) (30 * TextViewActivity.density);
		downY = (int) (5 * TextViewActivity.density);
		bottomMargin = downY * 2;
		marginPx = (int) (3 * TextViewActivity.density);
		dividerWidth = (int) (2 * TextViewActivity.density);
		res = getResources();
		
		highlightPaint.setTextSize(res.getDimension(R.dimen.maru_small_text_size));
		// Reference text size for setShadow.
		baseTextSize = 8 * TextViewActivity.density;
		// Replaced by a value from the screen size in onSizeChanged.
		dragThreshold = (int) (10 * TextViewActivity.density);
		highlightStart2 = (int) (dragThreshold * 5);
	}

	/**
	 * highlightPaint2 holds the background darkened by a tenth.
	 */
	private void drawFoldShadow(Canvas canvas) {
		canvas.drawPath(buildCurlPath(), highlightPaint2);
	}

	/**
	 * After a forward turn: moves to the next page start; -1, meaning already at the end, leaves
	 * the position unchanged.
	 */
	private void syncPageFromPosition() {
		int start = getNextPageStart(true);
		if (start >= 0 && start < lineSource.cacheSize()) {
			currentLine = start;
			currentPage = currentLine / linesPerPage;
			lineIndex = lineSource.getNumber(start);
		}
	}
	
	/**
	 * Draws the current page, rendered into foreMap only when foreMap was invalidated or its line
	 * changed.
	 */
	private void drawForePage(Canvas canvas) {
		BitmapPool bitmapPool = getForeMap();
		if (!bitmapPool.inUse) {
			Drawable bg = this.getBackground();
			bg.setBounds(pageRect);
			bitmapPool.canvas.save();
			bg.draw(bitmapPool.canvas);
			int px = getPaddingLeft();
			this.drawText(bitmapPool.canvas, currentLine, false, px,
					isForward);
			bitmapPool.canvas.restore();
			bitmapPool.inUse = true;
		}
		canvas.save();
		canvas.drawBitmap(bitmapPool.bitmap, null, pageRect, null);
		canvas.restore();
	}

	
	// Pixels a turning page moves per frame, from the speed setting: textAnimationFlags 0x200 is
	// fast, 0x400 slow, neither normal.
	private void setAnimSpeed() {
		int dp = (MainActivity.textAnimationFlags & 0x200) != 0 ? 30 : (MainActivity.textAnimationFlags & 0x400) != 0 ? 8 : 15;
		// At density 3 the normal speed gives 45 px per frame; never less than 1.
		animSpeed = Math.max(1, (int) (dp * TextViewActivity.density));
	}

	/**
	 * Puts the curl at its start and computes the first frame.
	 */
	private void initCurl() {
		resetSliders();
		computeCurl();
	}

	/**
	 * Starts a curl: forward, the drag begins 20 px in; backward, the position moves to target
	 * first and the drag begins at full width and decreases. Ignored while a turn runs.
	 */
	private void setDragPosition(boolean paginate, int line) {
		if(flipping) {
			return;
		}
		if (paginate) {
			CurlPoint dp = this.dragPoint;
			dp.pointX = 20.0f;
			dp.pointY = 20.0f;
		} else {
			currentLine = line;
			currentPage = currentLine / linesPerPage;
			lineIndex = lineSource.getNumber(line);
			CurlPoint dp = this.dragPoint;
			dp.pointX = this.viewWidth;
			dp.pointY = 20.0f;
		}
	} // 1: stopped at the end of the range, 2: stopped at a sentence break
	/**
	 * 0 after page 0 was drawn unscrolled, -1 after any later start line was drawn.
	 */
	int lastDrawnLine;
	private int viewSize;
	/**
	 * Offset handed to refreshPage by reload and written out by getFileLine.
	 */
	int charOffsetInPage;

	/**
	 * Paints the outgoing page of a slide turn in pageRect: forward the current page at
	 * scrollOffset, backward the previous page at baseOffset.
	 */
	private void drawContent(Canvas c) {
		c.save();
		Drawable d = getBackground();
		d.setBounds(pageRect);
		d.draw(c);
		int startLine;
		int xOffset;
		boolean animMode;
		if (isForward) {
			startLine = currentLine;
			xOffset = pageRect.left + getPaddingLeft();
			animMode = true;
		}
		else {
			startLine = getNextPageStart(false);
			xOffset = pageRect.left + getPaddingLeft();
			animMode = false;
		}
		drawText(c, startLine, false, xOffset, animMode);
		c.restore();
	}

	/**
	 * Reading time since MainActivity.startTime: "hh:mm" from one hour, so 3,900,000 ms gives
	 * "01:05"; whole minutes plus the minute word below that; null below one minute.
	 */
	private String getElapsed() {
		long delta = System.currentTimeMillis() - MainActivity.startTime;
		String s;
		if (delta >= 3600000L) {
			final long n2 = delta / 3600000L, n3 = delta % 3600000L / 60000L;
			s = (n2 > 9L ? n2 : ("0" + n2)) + ":" + (n3 > 9L ? n3 : ("0" + n3));
		}
		else {
			if (delta >= 60000L) {
				s = delta / 60000L + activity.getString(R.string.minute);
			}
			else {
				s = null;
			}
		}
		return s;
	}

	/**
	 * Created on first use at the page size; a new top line only marks it for redrawing.
	 */
	private BitmapPool getForeMap() {
		if (foreMap == null) {
			foreMap = new BitmapPool(pageRect.width(), pageRect.height(), currentLine);
		}
		else if (foreMap.pageIndex != currentLine) {
			foreMap.pageIndex = currentLine;
			foreMap.inUse = false;
		}
		return foreMap;
	}

	/**
	 * Widest progress text, such as "120/120", so the header text never runs into it.
	 */
	private String getMaxSuffix() {
		if ((MainActivity.statusBar & 0xff) == 4) {
			return "99.9%";
		}
		return pageCount + "/" + pageCount;
	}

	/**
	 * Searches one cache line for query: forward from charIndex, backward in the part before
	 * charIndex, or the whole line when charIndex is -1. A hit moves to the page holding the line
	 * and records the range both as the highlight and as the last hit. Null and image-marker lines
	 * never match.
	 */
	private boolean search(boolean forward, int line, int charIndex, String query) {
		String token = lineSource.getText(line);
		if (token != null && (token.length() <= 0 || token.charAt(0) != BookReader.markerChar)) {
			// Without option 0x80000 (case-sensitive) the search ignores case, by lowercasing both the query and the
			// line.
			if ((MainActivity.fileOpt & 0x80000) == 0) {
				query = query.toLowerCase();
				token = token.toLowerCase();
			}
			int found;
			if (forward) {
				found = token.indexOf(query, charIndex);
			}
			else if (charIndex < 0) {
				found = token.lastIndexOf(query);
			}
			else {
				found = token.substring(0, charIndex).lastIndexOf(query);
			}
			if (found >= 0) {
				int perPage = linesPerPage;
				// The top line becomes the page start, capped at the last cache line.
				currentLine = Math.min((currentPage = line / perPage) * perPage, lineSource.cacheSize() - 1);
				lineIndex = lineSource.getNumber(line);
				scrollOffset = baseOffset;
				currentParagraph = line;
				charOffset = found;
				highlightStart = found;
				lastPage = line;
				hitEndWord = line;
				hitStartLine = line;
				highlightEnd = charCount = found + query.length();
				return true;
			}
			// the match may span two display lines of the same paragraph
			int nextLine = line + 1;
			int firstLength;
			String joined;
			// Forward, a match counts only if it crosses into the next line of the same paragraph.
			if (forward && nextLine < lineSource.cacheSize() && lineSource.getNumber(line) == lineSource.getNumber(nextLine)) {
				firstLength = token.length();
				if ((0x80000 & MainActivity.fileOpt) == 0) {
					joined = token + lineSource.getText(nextLine).toLowerCase();
				}
				else {
					joined = token + lineSource.getText(nextLine);
				}
			}
			else {
				// Backward, the previous line of the same paragraph is put in front and charIndex
				// shifted by its length.
				if (forward || line <= 0 || lineSource.getNumber(line) != lineSource.getNumber(line - 1)) {
					return false;
				}
				int prevLine = line - 1;
				String previous = lineSource.getText(prevLine);
				if ((0x80000 & MainActivity.fileOpt) == 0) {
					previous = previous.toLowerCase();
				}
				joined = previous + token;
				firstLength = previous.length();
				if (charIndex >= 0) {
					charIndex += firstLength;
				}
				nextLine = line;
				line = prevLine;
			}
			int crossIndex;
			if (forward) {
				crossIndex = joined.indexOf(query, charIndex);
			}
			else if (charIndex < 0) {
				crossIndex = joined.lastIndexOf(query);
			}
			else {
				crossIndex = joined.substring(0, charIndex).lastIndexOf(query);
			}
			// The match must start in the first line and end in the second: with a first line of
			// 20 characters, "hello" at 17 ends at 22, so charCount is 2 on the next line.
			if (crossIndex >= 0 && crossIndex < firstLength && query.length() + crossIndex > firstLength) {
				int perPage = linesPerPage;
				currentLine = Math.min((currentPage = line / perPage) * perPage, lineSource.cacheSize() - 1);
				lineIndex = lineSource.getNumber(line);
				scrollOffset = baseOffset;
				currentParagraph = line;
				charOffset = crossIndex;
				highlightStart = crossIndex;
				lastPage = nextLine;
				highlightEnd = charCount = crossIndex + query.length() - firstLength;
				hitStartLine = line;
				hitEndWord = nextLine;
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes the image at the sample size in RGB_565 and draws it centred across the view and
	 * within the lineCount lines it spans, moved up by lineOffset lines when the page starts
	 * inside it. Returns false when decoding fails.
	 */
	private boolean drawImage(Canvas c, int imageIndex, int lineOffset, int lineCount, float left, float top, int inSampleSize) {
		InputStream stream = lineSource.imageSource.openImage(imageIndex);
		BitmapFactory.Options options = decodeOptions;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = inSampleSize;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(stream, null, options);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		if (bitmap != null) {
			int availWidth = viewWidth - getPaddingLeft() * 2;
			float imageTop = lineOffset * -1 * lineHeight + top;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// small images are enlarged
			float scale;
			// A 200 x 150 image in a 1000 px wide, 1600 px high area is under a third both ways
			// and is drawn at 600 x 450.
			if (width < availWidth / 3 && height < viewHeight / 3) {
				scale = 3.0f;
			}
			else if (width < availWidth / 2 && height < viewHeight / 2) {
				scale = 2.0f;
			}
			else {
				scale = 1.0f;
			}
			float centerY = (lineHeight * lineCount - height * scale) / 2.0f;
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate(left + (viewWidth - width * scale) / 2.0f, imageTop + centerY);
			c.drawBitmap(bitmap, matrix, textPaint2);
			return true;
		}
		return false;
	}

	/**
	 * Draws one page from startLine at x offset xOffset. animMode uses the scrolled baseline and
	 * one extra line for the partly shown bottom row. Lines in the highlight range go through
	 * drawLine or drawJustifiedLine, others are drawn plain or spread when the layouter flagged
	 * them, and image markers draw the image once and skip the lines it covers. drawMargins then
	 * paints over the top and bottom bands and adds the status line; eraseBackground clears busy.
	 */
	private void drawText(Canvas c, int startLine, boolean eraseBackground, int xOffset, boolean animMode) {
		if (startLine < 0) {
			if (eraseBackground) {
				busy = false;
			}
			return;
		}
		else if (startLine > 0) {
			lastDrawnLine = -1;
		}
		int lastLine = Math.min(lineSource.cacheSize(), linesPerPage + startLine) - 1;
		float startY;
		if (animMode) {
			startY = scrollOffset;
		}
		else {
			startY = baseOffset;
		}
		// One more line is drawn when scrolling, or in embedded-font layout when the next line is
		// an image marker.
		if (lastLine + 1 < lineSource.cacheSize()
			&& (animMode || activity.hasEmbeddedFonts && (MainActivity.textOptions & 0x8000) != 0 &&
				parseRange(lineSource.getText(lastLine + 1)) != null)) {
			lastLine++;
		}
		int secondColumn = viewWidth / 2 + getPaddingLeft();
		int textColor = textPaint2.getColor();
		// Underline mode: a rule a few pixels below each baseline in the color halfway between
		// text and background; at density 3 it is 1 * 4 = 4 px below.
		if (autoPlay) {
			textPaint2.setColor(Color.rgb((Color.red(textColor) + Color.red(backgroundColor)) / 2, (Color.green(textColor) + Color.green(backgroundColor)) / 2, (Color.blue(textColor) + Color.blue(backgroundColor)) / 2));
			int underline = Math.max(1, (int) (TextViewActivity.density / 2.0f)) * 4;
			int right = (twoColumn ? viewWidth / 2 : viewWidth) - getPaddingLeft();
			int left = xOffset;
			float lineY = startY;
			for (int i = startLine; i <= lastLine; i++) {
				// Two columns: at columnOffset the rules restart at the top of the right half.
				if (twoColumn && i - startLine == columnOffset) {
					right = viewWidth - getPaddingLeft();
					lineY = startY;
					left = secondColumn;
				}
				float underlineY = lineY + underline;
				c.drawLine((float) left, underlineY, (float) right, underlineY, textPaint2);
				lineY += (float) lineHeight;
			}
			textPaint2.setColor(textColor);
		}
		int textWidth;
		if (twoColumn) {
			textWidth = (viewWidth - getPaddingLeft() * 4) / 2;
		}
		else {
			textWidth = viewWidth - getPaddingLeft() * 2;
		}
		float textSize = textPaint2.getTextSize();
		int column = xOffset;
		int prevIndex = Integer.MAX_VALUE;
		int i = startLine;
		float textY = startY;
		while (i <= lastLine) {
			// The second column starts at the same baseline as the first.
			if (twoColumn && i - startLine == columnOffset) {
				textY = startY;
				column = secondColumn;
			}
			String t = lineSource.getText(i);
			// A null line only advances the baseline.
			if (t == null) {
				textY = lineHeight + textY;
				i++;
				continue;
			}
			int[] range = parseRange(t);
			if (range != null) {
				try {
					// A sample size of 0 or a marker without span numbers cannot be drawn and
					// shows the image error text.
					if (range[1] != 0 && range.length > 3) {
						int curIndex = range[0];
						// the rest of an image already drawn is not drawn again
						if (curIndex == prevIndex) {
							i++;
							textY += (float) lineHeight;
							continue;
						}
						// The image box starts at the top of this line, one text size above the
						// baseline; xOffset minus the padding keeps it aligned with a sliding
						// page.
						if (!drawImage(c, curIndex, range[3], range[2], xOffset - getPaddingLeft(), textY - textSize, range[1])) {
							c.drawText(activity.getString(R.string.image_err), column, textY, textPaint2);
						}
						// Only the image's lines from this one on are skipped: 10 lines with
						// offset 4 skips 6.
						int skipped = range[2] - range[3];
						i += skipped;
						textY += (float) (skipped * lineHeight);
						prevIndex = range[0];
						continue;
					}
					c.drawText(activity.getString(R.string.image_err), column, textY, textPaint2);
					i++;
					textY += (float) lineHeight;
					continue;
				}
				catch (Exception ex) {
				}
				// After an exception the marker line itself is drawn as text.
				c.drawText(t, column, textY, textPaint2);
				textY = lineHeight + textY;
				i++;
			}
			else {
				// Lines between the highlight start and end lines need the split drawing.
				if (i >= currentParagraph && i <= lastPage) {
					if (justify) {
						if (lineSource.hasCachedFlag(i)) {
							this.drawJustifiedLine(c, t, i, column, textY, textColor, textWidth);
						} else {
							this.drawLine(c, t, i, column, textY, textColor, true);
						}
					}
					else {
						this.drawLine(c, t, i, column, textY, textColor, false);
					}
				}
				else if (justify) {
					t = t.trim();
					if (lineSource.hasCachedFlag(i)) {
						drawJustifiedText(c, t, column, textY, textWidth);
					} else {
						c.drawText(t, column, textY, textPaint2);
					}
				}
				else {
					c.drawText(t, column, textY, textPaint2);
				}
				i++;
				textY = lineHeight + textY;
			}
		}
		drawMargins(c, startLine);
		if (eraseBackground) {
			busy = false;
		}
		if (startLine == 0 && startY == baseOffset) {
			lastDrawnLine = startLine;
		}
	}

	/**
	 * Puts the curl at its start: forward the drag is 20 px, backward a full width, and the other
	 * points go back to fixed values.
	 */
	private void resetSliders() {
		if (isForward) {
			dragPoint.pointX = 20.0f;
		}
		else {
			dragPoint.pointX = viewWidth;
		}
		this.cornerPoint.set(20.0f, 0.0f);
		this.scroller.set(viewWidth, getHeight());
		this.bottomCorner.set(viewWidth, 0.0f);
		this.curlStart.set(0.0f, 0.0f);
		this.curlEnd.set(0.0f, 0.0f);
		this.charPoints.set(0.0f, 0.0f);
	}

	/**
	 * Draws words separated by n3 extra pixels from x n and returns the x after the last word; an
	 * empty part, from a double space, still adds a gap. Words are measured by the layouter.
	 */
	private float drawSpacedText(Canvas c, String s, float n, float n2, float n3) {
		if (s.length() == 0) {
			return n;
		}
		final String[] splitWords = splitWords(s);
		float n4 = n;
		for (int i = 0; i < splitWords.length; ++i) {
			if (splitWords[i].length() > 0) {
				c.drawText(splitWords[i], n4, n2, textPaint2);
				if (i + 1 < splitWords.length) {
					n4 += lineSource.measureWidth(splitWords[i]) + n3;
				}
				else if (i + 1 == splitWords.length) {
					n4 += lineSource.measureWidth(splitWords[i]);
				}
			}
			else if (i + 1 < splitWords.length) {
				n4 += n3;
			}
		}
		return n4;
	}

	/**
	 * Paints background over the band above the first line's top and the band below the last full
	 * line, hiding rows that scroll into them, then adds the status line when statusBar's low byte
	 * is not 0.
	 */
	private void drawMargins(Canvas c, int n2) {
		clipRect2.left = 0;
		clipRect2.right = viewWidth;
		clipRect2.top = 0;
		clipRect2.bottom = (int) (this.baseOffset - textPaint2.getTextSize());
		linePaint.setColor(backgroundColor);
		c.drawRect(clipRect2, linePaint);
		clipRect2.top = (int) (viewHeight - (getPaddingTop() + footerSize * 2.0f / 5.0f));
		clipRect2.bottom = viewHeight;
		c.drawRect(clipRect2, linePaint);
		if ((MainActivity.statusBar & 0xff) != 0) {
			drawPageProgress(c, n2);
		}
	}

	/**
	 * Sized to clipRect on first use; a new target line marks it for redrawing.
	 */
	private BitmapPool getBackMap(int lastPage) {
		if (backMap == null) {
			backMap = new BitmapPool(this.clipRect.width(), clipRect.height(), lastPage);
		}
		else if (backMap.pageIndex != lastPage) {
			backMap.pageIndex = lastPage;
			backMap.inUse = false;
		}
		return backMap;
	}

	/**
	 * One fast-skip step. With reload false and a page left in the skip direction, idleRunnable
	 * runs in the background and onFinish after it. Otherwise, or when the finger lifted (reload
	 * true), skipping ends: the icon hides, requestAction(1) is sent while ttsActive is set, and a
	 * paused slideshow restarts its timer or stops at the last page.
	 */
	private void turnPage2(boolean reload) {
		if (!reload) {
			if ((!this.skipForward || this.currentPage < this.pageCount - 1) && (this.skipForward || this.currentPage != 0)) {
				AppUtils.runAsyncTask(idleRunnable, onFinish, activity);
				return;
			}
		}
		this.animCount = 0;
		clockView.setVisibility(View.GONE);
		if (this.activity.ttsActive) {
			activity.requestAction(1);
		}
		else if (this.activity.slideMode && this.activity.slidePaused) {
			if (this.currentPage >= this.pageCount - 1) {
				activity.slideMode = false;
				activity.stopSlideShow();
			}
			else {
				activity.startTimer();
			}
		}
	}

	/**
	 * Collects the text of lines from..to, starting at startChar of the first, for one utterance,
	 * and records where it stopped in lastPage, charCount and endType. Lines are joined with a
	 * space; placeholder and image-marker lines are skipped, a blank first line gives "" so the
	 * caller moves on, and a missing line gives null.
	 */
	private String collectText(int from, int startChar, int to) {
		final StringBuilder b = new StringBuilder();
		String text = null;
		String previous = null;
		char last = '\0';
		for (int i = from; i <= to; ++i) {
			text = lineSource.getText(i);
			if (text == null) {
				return null;
			}
			if (!blankLine.equals(text) && (text.length() <= 0 || text.charAt(0) != BookReader.markerChar)) {
				if (b.length() > 0) {
					b.append(' ');
				}
				else if (text.trim().length() == 0) {
					return "";
				}
				final int length = text.length();
				int j;
				if (i == from) {
					j = startChar;
				}
				else {
					j = 0;
				}
				while (true) {
					if (j < length) {
						char ch = text.charAt(j);
						b.append(ch);
						// a period inside a number or after an abbreviation does not end a sentence
						if (ch == '.') {
							// A point between digits keeps both, so "3.5" is not split.
							if (last > '/' && last < ':') {
								int next = j + 1;
								if (next < length) {
									char nextCh = text.charAt(next);
									if (nextCh > '/' && nextCh < ':') {
										b.append(nextCh);
										j = next;
										last = nextCh;
										j++;
										continue;
									}
								}
							}
							// A known abbreviation ending here does not end the sentence.
							if (ShareUtils.expandTrailingAbbreviation(b)) {
								last = '.';
								j++;
								continue;
							}
							// An uppercase letter followed by a point counts as an initial when it
							// starts the text or follows a space or point, as in "J. R.".
							if (last > '@' && last < '[') {
								if (b.length() == 2) {
									last = '.';
									j++;
									continue;
								}
								if (b.length() > 2) {
									char before = b.charAt(b.length() - 3);
									if (before == ' ' || before == '.') {
										last = '.';
										j++;
										continue;
									}
								}
							}
						}
						// Characters in CLOSING_QUOTES end the utterance on this line; so does the
						// first space after 1000 characters.
						if (FileActions.CLOSING_QUOTES.contains(ch)) {
							lastPage = i;
						}
						else {
							if (b.length() <= 1000 || ch != ' ') {
								last = ch;
								j++;
								continue;
							}
							lastPage = i;
						}
						// charCount becomes the index just past the ending character.
						j++;
					}
					else {
						// At a line's end reading continues with the next line, unless that line
						// added only whitespace; then the utterance ends there.
						if (previous == null || !b.toString().trim().equals(previous.trim())) {
							previous = b.toString();
							break;
						}
						lastPage = i;
					}
					charCount = j;
					endType = 2;
					return b.toString();
				}
			}
		}
		if (text == null) {
			return null;
		}
		// Ran out of lines without a sentence end: the whole range is taken and endType is 1.
		lastPage = to;
		charCount = text.length();
		endType = 1;
		return b.toString();
	}

	/**
	 * The later of page n and the page holding currentParagraph, so the spoken start stays on
	 * screen.
	 */
	private int getMinPage(int n) {
		return Math.max(currentParagraph / this.linesPerPage, n);
	}

	/**
	 * Characters of paragraph prevNum in the lines just before line y; with earlier lines of 30
	 * and 25 characters it returns 55. It stops at the first line of another paragraph.
	 */
	static int countLeadingChars(TextLayouter layout, int prevNum, int y) {
		int n = 0;
		for (int n2 = y - 1; n2 >= 0 && prevNum == layout.getNumber(n2); --n2) {
			n += layout.getText(n2).replace('\t', ' ').length();
		}
		return n;
	}

	/**
	 * Plain draw of the page at currentLine over the whole view; drawText clears busy, and
	 * refreshLayout then speaks any queued chunk.
	 */
	private void setView(Canvas c) {
		this.pageRect.left = 0;
		this.pageRect.right = viewWidth;
		this.pageRect.top = 0;
		this.pageRect.bottom = viewHeight;
		Drawable d = this.getBackground();
		d.setBounds(this.pageRect);
		d.draw(c);
		this.drawText(c, this.currentLine, true, this.getPaddingLeft(), true);
		this.refreshLayout();
	}

	/**
	 * Percent mode 4 shows tenths: page index 4 of 12 gives 5 * 1000 / 12 = 416, so "41.6%"; the
	 * last page is exactly "100%". Other modes give "5/12".
	 */
	private String formatProgress(int pageIndex) {
		final int progressMode = MainActivity.statusBar & 0xff;
		if (progressMode == 4) {
			if (pageCount == 0) {
				return "0%";
			}
			if (pageIndex + 1 == pageCount) {
				return "100%";
			}
			return (float)((pageIndex + 1) * 1000 / this.pageCount) / 10.0f + "%";
		}
		return (pageIndex + 1) + "/" + pageCount;
	}

	/**
	 * Height of the status band: the divider plus the small text size, or 0 without a status bar.
	 */
	private float getStatusBarPos() {
		if ((MainActivity.statusBar & 0xff) == 0) {
			return 0.0f;
		}
		return (float)dividerWidth + highlightPaint.getTextSize();
	}

	/**
	 * Opens the editor at the line under the last touch and the character under its x, or at the
	 * top line when fromStart; the activity gets the result under request code 15.
	 */
	private void openEditor(boolean fromStart, File originalFile) {
		int lineNum = 0;
		int charIndex = 0;
		if (lineSource.cacheSize() > 0) {
			int targetLine;
			int lineOffset;
			if (!fromStart) {
				lineOffset = Math.max(0, Math.min(linesPerPage - 1, (int) Math.ceil((this.touchPoint.y - this.baseOffset) / lineHeight)));
				targetLine = currentLine + lineOffset;
				if (targetLine >= 0) {
					// Rows past the last line fall back to the last line.
					lineNum = targetLine >= lineSource.cacheSize() ? lineSource.cacheSize() - 1 : targetLine;
				}
				String lineText = lineSource.getText(lineNum);
				charIndex = lineSource.findBreakIndex(lineText, this.touchPoint.x, getPaddingLeft());
			}
			else {
				lineNum = currentLine;
			}
		}
		Intent intent = new Intent(this.activity, EditActivity.class);
		intent.putExtra("line", lineNum);
		intent.putExtra("index", charIndex);
		intent.putExtra("file", originalFile);
		intent.putExtra("width", activity.decorView.getWidth());
		intent.setFlags(67174400);
		this.activity.startActivityForResult(intent, 15);
	}

	/**
	 * Spreads a line outside the highlight over n pixels: word widths go into lineWidths and the
	 * integer gap is (n - total) / (words - 1). A single word is drawn as it is; the return is the
	 * x after the last word, or that word's width.
	 */
	private float drawJustifiedText(Canvas c, String t, float left, float textY, int n) {
		if (t.length() == 0) {
			return 0.0f;
		}
		final String[] originalWords = splitWords(t);
		if (originalWords.length > 1) {
			if (originalWords.length > lineWidths.length) {
				lineWidths = new int[originalWords.length];
			}
			int totalWidth = 0;
			for (int j = 0; j < originalWords.length; ++j) {
				if (originalWords[j].length() > 0) {
					totalWidth += lineWidths[j] = lineSource.measureWidth(originalWords[j]);
				}
				else {
					lineWidths[j] = 0;
				}
			}
			float gap = (n - totalWidth) / (originalWords.length - 1);
			int k = 0;
			float drawX = left;
			for (int j = 0; j < originalWords.length; ++j) {
				if (originalWords[j].length() > 0) {
					c.drawText(originalWords[j], drawX, textY, textPaint2);
				}
				if (++k < originalWords.length) {
					drawX += lineWidths[j] + gap;
				}
				else if (k == originalWords.length) {
					drawX += lineWidths[j];
				}
			}
			return drawX;
		}
		c.drawText(t, left, textY, textPaint2);
		return lineSource.measureWidth(t);
	}

	/**
	 * Finds the next chunk from currentParagraph and charOffset: collectText gets one page of
	 * lines, then two, and so on up to ten pages, until the text ends at a sentence or reaches the
	 * last line. A blank start line moves on to the next line at offset 0 without using up a try.
	 */
	private String getNextSpeech() {
		String mergedText = null;
		int i = 1;
		while (i < 11) {
			mergedText = this.collectText(currentParagraph, charOffset, Math.min(lineSource.cacheSize(), currentParagraph + linesPerPage * i) - 1);
			if (mergedText == null) {
				return null;
			}
			if (mergedText.length() == 0) {
				currentParagraph++;
				charOffset = 0;
				continue;
			}
			if (endType == 2 || endType == 0 || this.lastPage >= lineSource.cacheSize() - 1) {
				break;
			}
			i++;
		}
		return mergedText;
	}

	/**
	 * Status line: the header icon and clock text at the left, 5 dp apart, and the progress of the
	 * page holding line n at the right edge.
	 */
	private void drawPageProgress(Canvas c, int n) {
		final int n4 = linesPerPage == 0 ? 0 : n / linesPerPage;
		final String format = this.formatProgress(n4);
		final float n2 = this.lineMapper.measureText(format) / 100.0f;
		final float n3 = this.getStatusBarPos();
		if (pageBitmap != null) {
			c.drawBitmap(this.pageBitmap, this.marginPx, this.dividerWidth, this.highlightPaint);
			if (clockText != null) {
				c.drawText(clockText, this.marginPx + TextViewActivity.density * 5.0f + pageBitmap.getWidth(), n3, highlightPaint);
			}
		}
		else if (clockText != null) {
			c.drawText(clockText, this.marginPx, n3, this.highlightPaint);
		}
		c.drawText(format, viewWidth - n2 - this.marginPx, n3, this.highlightPaint);
	}
	static int defaultLayout = 3;
	int lastLine;
	int chunkIndex;
	boolean speakFromTop;
	String infoText;
	boolean drawRight;
	int statusTextSize;
	boolean repositionPending;
	boolean dirty;
	String customFontPath;
	String targetText;
	long lastTime;
	boolean overlayShown;
	float[] colorValues = new float[3];
	int selectedLine = -1;
	int selectedStart = -1;
	int selectedEnd = -1;
	Runnable pendingAction;
	Matrix matrix;
	int lastSpokenPos;
	private PointF startTouch;
	private Path linePath;

	/**
	 * Same pacing as InvalidateHandler, but each message runs the next curl frame through
	 * animateFlip.
	 */
	private static class PageLayoutHandler extends Handler {
		private long lastTick;
		TextPageView v;

		PageLayoutHandler(TextPageView parent) {
			v = parent;
		}

		void postThrottled() {
			long time = SystemClock.uptimeMillis();
			long diff = time - lastTick;
			long throttle = defaultFontSize;
			lastTick = time;
			this.removeMessages(0);
			if (diff < throttle) {
				this.sendMessageDelayed(obtainMessage(0), defaultFontSize - (time - lastTick));
			} else {
				this.sendMessage(obtainMessage(0));
			}
		}

		@Override
		public void handleMessage(Message msg) {
			v.animateFlip();
		}
	}

	/**
	 * Offers a bookmark for the line under the last touch, stored as paragraph number and the
	 * characters before it in that paragraph, so it still points to the same text after a
	 * relayout.
	 */
	private void bookmarkAtTouch() {
		if (lineSource.cacheSize() == 0) {
			Context context = activity;
			Toast.makeText(context, context.getString(my.maru2.R.string.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		int max = Math.max(0, Math.min(linesPerPage - 1, (int) Math.ceil((touchPoint.y - baseOffset) / lineHeight)));
		int first = currentLine;
		// Proceeds only when currentLine plus the row is at least 0 and below the line count.
		if (first + max >= 0 && first + max < lineSource.cacheSize()) {
			int base;
			// the right column continues after the left one
			if (twoColumn && touchPoint.x > viewWidth / 2) {
				// Right half: the row is counted from the column's first line, so row 3 with
				// columnOffset 20 gives currentLine + 23.
				base = currentLine + max;
				max = columnOffset;
			} else {
				base = currentLine;
			}
			int index = base + max;
			String text = lineSource.getText(index);
			// Blank and placeholder lines cannot be bookmarked.
			if (text != null && text.trim().length() != 0 && !blankLine.equals(text)) {
				int number = lineSource.getNumber(index);
				int offset = countLeadingChars(lineSource, number, index);
				showBookmarkDialog(activity, getTextInterface(), text, number, offset, activity.hasSearchLimit(), null);
				return;
			}
			Context context = activity;
			Toast.makeText(context, context.getString(my.maru2.R.string.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		Context context = activity;
		Toast.makeText(context, context.getString(my.maru2.R.string.nocontent), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the word around index start, bounded by SKIPPED_CHARS and SENTENCE_ENDS and cut to
	 * cap characters from its start; "" when start itself is such a character. A word at 4..9 with
	 * cap 20 gives substring(4, 10).
	 */
	private String extractWord(String text, int start, int cap) {
		int length = text.length();
		char c = text.charAt(start);
		if (!FileActions.SKIPPED_CHARS.contains(c) && !FileActions.SENTENCE_ENDS.contains(c)) {
			int end = start + 1;
			while (end < length) {
				c = text.charAt(end);
				if (!FileActions.SKIPPED_CHARS.contains(c) && !FileActions.SENTENCE_ENDS.contains(c)) {
					end++;
				} else {
					// Shortening length makes it the word's end for the cut below.
					length = end;
					break;
				}
			}

			int cut = start - 1;
			while (cut >= 0) {
				c = text.charAt(cut);
				if (!FileActions.SKIPPED_CHARS.contains(c) && !FileActions.SENTENCE_ENDS.contains(c)) {
					cut--;
				} else {
					cut++;
					break;
				}
			}
			if (cut < 0) {
				cut = 0;
			}

			int span = length - cut;
			if (span > cap) {
				span = cap;
			}
			return text.substring(cut, cut + span);
		}
		return "";
	}

	/**
	 * Asks for an optional bookmark name and adds "name,line,offset text" to the tab-separated
	 * list stored under "bm-txt-" plus the document's path name; a section name goes in front,
	 * joined by RECORD_SEPARATOR. updateRecentList merges the new entry into the saved ones.
	 * onAdded, when given, replaces the default toast.
	 */
	static void showBookmarkDialog(Activity activity, DocumentSource document, String text, int line, int offset,
			boolean limited, Runnable onAdded) {
		// Tabs separate entries and the record separator joins the section, so both become spaces
		// in the stored text.
		String cleanText = text.replace('\t', ' ').replace('\u001e', ' ');
		String message = activity.getString(my.maru2.R.string.addbookmark) + "\n\n"
				+ activity.getString(my.maru2.R.string.lineno) + " " + line + "," + offset + "\n"
				+ activity.getString(my.maru2.R.string.content) + " " + cleanText;
		// length marks where the optional search-limit note begins, for styleBody.
		int length = message.length();
		String fullMessage = limited ? message + "\n\n" + activity.getString(my.maru2.R.string.notsearch3) : message;
		String key = "bm-txt-" + AppUtils.getPathName(document.getUri());
		SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		// Read once when the dialog is built; onNamed and the validator both use this snapshot.
		String saved = prefs.getString(key, null);
		String section = document.getSection();
		RenameDialog dialog = new RenameDialog(activity, activity.getString(my.maru2.R.string.bookmark),
				AppUtils.styleBody(fullMessage, length, activity.getResources().getColor(my.maru2.R.color.warn_text)), null) {
			@Override
			public void onNamed(String name) {
				String entry;
				if (name != null && name.length() != 0) {
					entry = name + "," + line + "," + offset + " " + cleanText;
				} else {
					entry = "," + line + "," + offset + " " + cleanText;
				}
				if (section != null) {
					entry = section + TextPageView.RECORD_SEPARATOR + entry;
				}
				String previous = saved;
				String merged = previous != null ? AppUtils.updateRecentList(previous.split("\t"), entry, true) : entry;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(key, merged);
				editor.apply();
				Runnable runnable = onAdded;
				if (runnable != null) {
					runnable.run();
				} else {
					Toast.makeText(activity, my.maru2.R.string.bookmarkadded, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// bookmark names may not contain spaces or commas and must be unique
		dialog.setValidator(new RenameDialog.NameValidator() {
			@Override
			public boolean validate(TextView view, String name) {
				// Names are always checked; duplicates only against saved bookmarks.
				if (name != null) {
					int error;
					if (name.indexOf(' ') >= 0) {
						error = my.maru2.R.string.invalidname5;
					} else {
						if (name.indexOf(',') < 0) {
							// Each saved entry's name is the text before its first comma, with any
							// section prefix removed.
							if (saved != null) for (String item : saved.split("\t")) {
								String existing = item.substring(0, item.indexOf(','));
								int sep = existing.indexOf(TextPageView.RECORD_SEPARATOR);
								if (sep > 0) {
									sep++;
									existing = existing.substring(sep);
								}
								if (name.equals(existing)) {
									error = my.maru2.R.string.invalidname2;
									view.setText(error);
									return false;
								}
							}
							return true;
						}
						error = my.maru2.R.string.invalidname6;
					}
					view.setText(error);
					return false;
				}
				return true;
			}
		});
		dialog.resizeDialog();
	}

	private void loadPageState() {
		// When the text was not laid out, only redraws the state and refreshes the bars after the current
		// message is handled.
		if (!bookmarked) {
			if ((contentState & 0xff) > 0) {
				invalidate();
			}
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					TextPageView.this.adjustTopBar(false);
					TextPageView.this.recomputeLayout();
					TextPageView.this.adjustBottomBar(false);
				}
			});
			return;
		}
		// With the text laid out: geometry first, then the place, from targetText, an offset in
		// paragraph lineIndex, or else the page of lineIndex. isPending then lets savePosition
		// run.
		prepareLayout();
		String text = targetText;
		if (text == null) {
			int offset = this.charOffset;
			if (offset < 0) {
				computeFirstLine();
			} else {
				moveToOffset(offset);
			}
		} else {
			moveToText(this.charOffset, text);
		}
		isPending = true;
	}

	/**
	 * Explains that the arrow buttons are off; confirming opens their settings page, and the
	 * second button opens an information page in the browser.
	 */
	private void showArrowSettingDialog() {
		new MessageDialog(activity, activity.getString(my.maru2.R.string.arrowsetting),
				activity.getString(my.maru2.R.string.needarrow_t),
				activity.getString(my.maru2.R.string.showsetting),
				activity.getString(my.maru2.R.string.info)) {
			@Override
			public void onConfirmed() {
				Intent intent = new Intent(activity, PrefActivity.class);
				intent.putExtra("popup", "dorvitra_paging2");
				intent.putExtra("class", "TextViewActivity");
				intent.putExtra("width", activity.decorView.getWidth());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				activity.startActivity(intent);
			}

			@Override
			public void onCancelled() {
				if (secondaryClicked) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/info"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(intent);
				}
			}
		}.resizeDialog();
	}

	/**
	 * Posts the bar placement after the current message, when the new size is in effect; an open
	 * page list dialog is reopened on the current page.
	 */
	private void scheduleRefresh() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				TextPageView.this.adjustTopBar(false);
				TextPageView.this.recomputeLayout();
				TextPageView.this.adjustBottomBar(false);
				if (activity.actionQueue != null) {
					activity.actionQueue.reopenWithPage(currentPage);
				}
			}
		});
		invalidate();
	}

	/**
	 * Adds the spoken word for symbol c to the shared buffer after a number that starts at i; for
	 * the degree sign the C or F word is inserted before the number and the degree word appended.
	 * Returns false, adding nothing, when there is no number (i < 0); an unknown symbol is
	 * appended as it is and also returns false.
	 */
	private static boolean appendCurrencySymbol(int i, char c, char c2) {
		if (i < 0) {
			return false;
		}
		if (c == 65510 || c == 8361) {
			stringBuffer.append(appResources.getString(my.maru2.R.string.won));
		} else if (c == 65509 || c == 165) {
			stringBuffer.append(appResources.getString(my.maru2.R.string.yen));
		} else if (c == 65284 || c == 65129 || c == 36) {
			stringBuffer.append(appResources.getString(my.maru2.R.string.dollar));
		} else if (c == 65504 || c == 162) {
			stringBuffer.append(appResources.getString(my.maru2.R.string.cent));
		} else if (c == 8364) {
			stringBuffer.append(appResources.getString(my.maru2.R.string.euro));
		} else if (c == 65505 || c == 163) {
			stringBuffer.append(appResources.getString(my.maru2.R.string.pound));
		} else if (c == 37) {
			stringBuffer.append(appResources.getString(my.maru2.R.string.percent));
		} else if (c == 176) {
			if (c2 == 'C') {
				stringBuffer.insert(i,
									appResources.getString(my.maru2.R.string.c2) + " ");
			} else if (c2 == 'F') {
				stringBuffer.insert(i,
									appResources.getString(my.maru2.R.string.f2) + " ");
			}
			stringBuffer.append(appResources.getString(my.maru2.R.string.do2));
		} else {
			stringBuffer.append(c);
			return false;
		}
		return true;
	}

	private void computeFirstLine() {
		//recomputes currentLine(currentPage) from lineIndex
		currentLine = 0;
		// currentLine becomes the last page start at or before the first line whose paragraph
		// number exceeds lineIndex; lineIndex 0 or less keeps the first page.
		if (lineIndex > 0) {
			int c = 0;
			for (int i = 0; i < lineSource.cacheSize(); i++) {
				if (i % linesPerPage == 0) {
					c = i;
				}
				if (lineSource.getNumber(i) > lineIndex) {
					break;
				}
			}
			currentLine = c;
		}
		currentPage = currentLine / linesPerPage;
	}

	/**
	 * Hides both menu buttons when they exist.
	 */
	private void hideOverlays() {
		if (activity.menuButton != null) {
			activity.menuButton.setVisibility(GONE);
		}
		if (activity.menuButton2 != null) {
			activity.menuButton2.setVisibility(GONE);
		}
	}

	/**
	 * Sets the document, the top paragraph i and the window, and loads typefaces for the font
	 * mode. A "custom" mode carries a font file path after the word; a path that fails to load
	 * shows a toast and falls back to the default typeface.
	 */
	void applyStyle(DocumentSource documentReference, int i, Window window2, String font) {
		customFontPath = "";
		if (sansTypeface == null) {
			sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		}
		if (defaultTypeface == null) {
			defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		}
		loadTypeface(activity, font);
		if (font.startsWith("custom")) {
			customFontPath = font.substring(6);
			if (customFontPath != null && customFontPath.length() > 0) {
				try {
					customTypeface = null;
					customTypeface = Typeface.createFromFile(customFontPath);
				} catch (Exception e) {
					Toast.makeText(activity, activity.getString(my.maru2.R.string.nocustom2), Toast.LENGTH_LONG).show();
					customFontPath = "";
					customTypeface = defaultTypeface;
				}
			} else {
				customTypeface = defaultTypeface;
			}
		}
		document = documentReference;
		lineIndex = i;
		window = window2;
		highlightPaint.setAntiAlias(true);
		highlightPaint.setTypeface(sansTypeface);
		updateAntiAlias();
	}

	/**
	 * Places the menu button 5 dp below the status band.
	 */
	void showHeader() {
		activity.menuButton.setVisibility(VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.menuButton.getLayoutParams();
		lp.topMargin = (int) Math.ceil(getStatusBarPos()) + AppUtils.dpToPixels(activity, 5.0F);
		activity.menuButton.setLayoutParams(lp);
	}

	/**
	 * Option 256 with certain display types forces anti-aliasing on; otherwise a density above 3
	 * with displayType 16 or more turns it off, and every other case turns it on.
	 */
	void updateAntiAlias() {
		if ((MainActivity.options & 256) != 0 && (MainActivity.displayType == 16 || MainActivity.displayType == 8192
				|| MainActivity.displayType == 64 || MainActivity.displayType == 32)) {
			textPaint2.setAntiAlias(true);
		} else if (TextViewActivity.density > 3.0F && MainActivity.displayType >= 16) {
			if (textPaint2.isAntiAlias()) {
				textPaint2.setAntiAlias(false);
			}
		} else if (!textPaint2.isAntiAlias()) {
			textPaint2.setAntiAlias(true);
		}
	}

	/**
	 * Shows the page list. Reading stops and the saved read position is dropped; the current page
	 * is marked only when the top line is also the first visible one.
	 */
	void showPageList(boolean selectMode) {
		if (lineSource.cacheSize() == 0) {
			Context context = activity;
			Toast.makeText(context, context.getString(my.maru2.R.string.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		TextViewView.lastDisplayMode = 0;
		stopSpeech();
		activity.lastPage = -1;
		activity.lastLayout = -1;
		if (getVisibleFirst() == currentLine) {
			activity.actionQueue = new ListenerHolder(activity, lineSource.file.getName(), selectMode,
					new int[]{currentPage}, activity.pageMarks);
		} else {
			activity.actionQueue = new ListenerHolder(activity, lineSource.file.getName(), selectMode,
					new int[0], activity.pageMarks);
		}
		activity.actionQueue.resizeDialog();
	}

	/**
	 * Stores the paragraph number of the current line and the character offset of that line
	 * within its paragraph.
	 */
	boolean savePosition() {
		TextLayouter source = this.lineSource;
		boolean saved = false;
		if (source != null && isPending) {
			charOffset = 0;
			lineIndex = source.getNumber(currentLine);
			int line = currentLine;
			saved = true;
			// Every earlier line is scanned, but only lines of the same paragraph add their
			// length.
			for (int i = line - 1; i > -1; i--) {
				if (this.lineSource.getNumber(i) == lineIndex) {
					String text = this.lineSource.getText(i);
					if (text != null) {
						charOffset += text.length();
					}
				}
			}
		}
		return saved;
	}

	@TargetApi(28)
	void computeTextSize() {
		int opts = MainActivity.options;
		int size = statusTextSize = (int) (((opts & 0x400) != 0 ? 18.0F : (opts & 0x200) != 0 ? 16.0F : 12.0F)
				* TextViewActivity.density);
		int scale = MainActivity.textScale;
		if (scale > 6) {
			statusTextSize = size * scale / 6;
		}
		int width = viewWidth;
		int height = viewHeight;
		if (width > height) {
			statusTextSize = statusTextSize * width / height;
		}
	}

	/**
	 * Lists the localized names of Korean, English, Japanese and Chinese when the engine reports
	 * them available; startSpeech maps the chosen name back to a locale.
	 */
	void loadTtsLanguages(TextToSpeech textToSpeech) {
		synchronized (languageList) {
			languageList.clear();
			if (textToSpeech.isLanguageAvailable(Locale.KOREAN) == TextToSpeech.LANG_AVAILABLE) {
				languageList.add(activity.getString(my.maru2.R.string.korean));
			}
			if (textToSpeech.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
				languageList.add(activity.getString(my.maru2.R.string.english));
			}
			if (textToSpeech.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_AVAILABLE) {
				languageList.add(activity.getString(my.maru2.R.string.japanese));
			}
			if (textToSpeech.isLanguageAvailable(Locale.CHINESE) == TextToSpeech.LANG_AVAILABLE) {
				languageList.add(activity.getString(my.maru2.R.string.chinese));
			}
		}
	}

	/**
	 * Marks the overlay closed, closes the panels and shows the controls.
	 */
	void closeOverlay() {
		overlayShown = false;
		activity.closePanels();
		activity.showControls(true);
	}

	/**
	 * Picks where reading starts and starts the engine on a worker thread. A saved pause position
	 * is used when it lies on the page above its last line, otherwise the top line; without a
	 * saved position it is the touched line, or the top line when fromTop. While speaking or while
	 * the engine is busy only the dialog is closed.
	 */
	void prepareSpeech(boolean fromTop, DialogInterface dialog) {
		if (!isSpeaking) {
			if (!activity.ttsBusy) {
				isSpeaking = true;
				speakFromTop = fromTop;
				int selected = activity.lastPage;
				int line;
				int offset;
				if (selected >= 0 && activity.lastLayout >= 0) {
					if (selected >= currentLine && selected < Math.min(lineSource.cacheSize(), currentLine + linesPerPage) - 1) {
						line = activity.lastPage;
						offset = activity.lastLayout;
						activity.lastPage = -1;
						activity.lastLayout = -1;
					} else {
						line = currentLine;
						offset = 0;
					}
				} else {
					if (!fromTop) {
						int max = Math.max(0, Math.min(linesPerPage - 1, (int) Math.ceil((touchPoint.y - baseOffset) / lineHeight)));
						int first = currentLine;
						if (first + max < 0 || first + max >= lineSource.cacheSize()) {
							AppUtils.dismissQuietly(dialog);
							Context context = activity;
							Toast.makeText(context, context.getString(my.maru2.R.string.nocontent), Toast.LENGTH_SHORT).show();
							activity.speechRequested = false;
							return;
						}
						int base;
						// Right-column rows count from columnOffset, as in bookmarkAtTouch.
						if (twoColumn && touchPoint.x > viewWidth / 2) {
							base = currentLine + max;
							max = columnOffset;
						} else {
							base = currentLine;
						}
						line = base + max;
					} else {
						line = currentLine;
					}
					offset = 0;
				}
				int messageId;
				// A volume below 20 % of the maximum shows a warning instead of the start notice.
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
						/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) < 20) {
					messageId = my.maru2.R.string.lowvolume;
				} else {
					messageId = my.maru2.R.string.ttsstart;
				}
				Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
				int startLine = line;
				int startOffset = offset;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// A NullPointerException during the start is dropped, leaving reading
							// not started.
							TextPageView.this.startSpeech(startLine, startOffset, dialog);
						} catch (NullPointerException ignored) {
						}
					}
				}).start();
				return;
			}
		}
		AppUtils.dismissQuietly(dialog);
	}

	void loadBitmap(int index) {
		pageBitmap = createHeaderBitmap(index);
	}
    static int READ_FLAGS = 1310740;
    static Typeface bold;
    /**
     * Tallest view height seen, shared by all instances; resetPageTurnCount clears it.
     */
    static int pageTurnCount;
    boolean speechStarting;
    private boolean boldEnabled;
    private boolean centered;
    /**
     * While reading with this set, touches only show the read-aloud panel.
     */
    boolean controlsLocked;
    boolean autoAdvance;
    long eventTime;
    boolean ttsSkipFlag;
    /**
     * Set when the file was finished, so getFileLine saves -1 as the paragraph.
     */
    protected boolean finishOnSave;
    private boolean rubiShown;
    boolean scrolling;
    int wrapWidth;
    String pageText;
    private float dragX;
    private final Paint dividerPaint = new Paint();
    CurlPoint curlPoint = new CurlPoint();
    Matrix flipMatrix;
    int pageStart;
    int pageEnd;
    int selectionStart;
    int selectionEnd;
    int selectionLine;
    private PointF touchStart;
    private PointF touchLast;
    private PageLayoutHandler updateRunnable;

    /**
     * Runs on a worker thread: sets the shared engine's language and speed, switches appResources
     * to that language for the spoken symbol words and installs the progress listener; then, on
     * the UI thread, closes the dialog and calls advanceReading, which queues the first chunk.
     */
    void startSpeech(int startPage, int startPos, final DialogInterface dialog) {
        if (tts == null) {
            AppUtils.dismissQuietly(dialog);
            return;
        }
        this.endType = 0;
        this.bookmarkCache.put("streamType", String.valueOf(3));
        this.bookmarkCache.put("utteranceId", getClass().getCanonicalName());
        // With no language chosen yet a default is picked and saved; without one, reading cannot
        // start.
        if (MainActivity.lastLang < 0
                && (MainActivity.lastLang = ListenerHolder.defaultLangIndex(this.languageList, this.activity)) < 0) {
            AppUtils.dismissQuietly(dialog);
            return;
        }
        String currentStr = "";
        synchronized (this.languageList) {
            if (MainActivity.lastLang < this.languageList.size()) {
                currentStr = this.languageList.get(MainActivity.lastLang);
            }
        }
        try {
            Resources resources;
            if (currentStr.equals(this.activity.getString(R.string.korean))) {
                tts.setLanguage(Locale.KOREAN);
                resources = ShareUtils.localizedResources(this.activity, 0);
            } else if (currentStr.equals(this.activity.getString(R.string.english))) {
                tts.setLanguage(Locale.ENGLISH);
                resources = ShareUtils.localizedResources(this.activity, 1);
            } else if (currentStr.equals(this.activity.getString(R.string.japanese))) {
                tts.setLanguage(Locale.JAPANESE);
                resources = ShareUtils.localizedResources(this.activity, 2);
            } else if (currentStr.equals(this.activity.getString(R.string.chinese))) {
                tts.setLanguage(Locale.CHINESE);
                resources = ShareUtils.localizedResources(this.activity, 3);
            } else {
                Locale deviceLocale = AppUtils.getLocale();
                tts.setLanguage(deviceLocale);
                resources = ShareUtils.localizedResources(this.activity, ShareUtils.languageIndex(deviceLocale));
            }
            appResources = resources;
        } catch (IllegalArgumentException e) {
            // A rejected language abandons the start with an error dialog.
            AppUtils.dismissQuietly(dialog);
            this.speechStarting = false;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareUtils.showTtsErrorDialog(TextPageView.this.activity);
                }
            });
            return;
        }
        // Settings are colon separated: speed, ?, auto next, option flags.
        String[] params = MainActivity.speechInfo.split(":");
        // (speed + 2) / 5, so speed 3 gives the normal rate 1.0.
        tts.setSpeechRate((Integer.parseInt(params[0]) + 2) / 5.0F);
        this.currentParagraph = startPage;
        this.charOffset = startPos;
        if (params.length > 3) {
            int settings = Integer.parseInt(params[3]);
            // Bit 1 sets ttsSkipFlag, which also locks the controls; bit 0x400 locks them on its
            // own.
            this.ttsSkipFlag = (settings & 1) != 0;
            this.controlsLocked = this.ttsSkipFlag || (settings & 0x400) != 0;
        } else {
            this.controlsLocked = false;
            this.ttsSkipFlag = false;
        }
        // Auto next holds when the third field is missing or positive.
        this.autoNext = params.length < 3 || Integer.parseInt(params[2]) > 0;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextPageView.this.activity.applyScreenFlags(!TextPageView.this.ttsSkipFlag, true);
                TextPageView.this.activity.startVolumeKeys();
            }
        });
        this.lastSpokenPos = 0;
        this.lastDrawTime = 0L;
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                TextPageView.this.isSpeaking = false;
                // onDone runs on the engine's thread, so the next step is posted to the UI thread.
                TextPageView.this.activity.runOnUiThread(TextPageView.this.onSpeakDone);
            }

            @Override
            public void onError(String utteranceId) {
                TextPageView.this.isSpeaking = false;
            }

            // Errors with a code stop reading and show the code in a dialog.
            @Override
            public void onError(String utteranceId, final int errorCode) {
                TextPageView.this.isSpeaking = false;
                TextPageView.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextPageView.this.stopSpeech();
                        TextPageView.this.activity.applyScreenFlags(true, false);
                        new MessageDialog(TextPageView.this.activity,
                                TextPageView.this.activity.getString(R.string.err) + "("
                                + TextPageView.this.activity.getString(R.string.errcode) + ":" + errorCode + ")",
                                TextPageView.this.activity.getString(R.string.ttserror),
                                TextPageView.this.activity.getString(R.string.info)) {
                            @Override
                            public void onConfirmed() {
                                Intent i = new Intent("android.intent.action.VIEW",
                                        Uri.parse("http://help.example/tts-error"));
                                i.setFlags(67174400);
                                TextPageView.this.activity.startActivity(i);
                            }
                        }.resizeDialog();
                    }
                });
            }

            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onStop(String utteranceId, boolean interrupt) {
                TextPageView.this.isSpeaking = false;
            }
        });
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.dismissQuietly(dialog);
                TextPageView.this.activity.pauseTts(TextPageView.this.controlsLocked);
                TextPageView.this.advanceReading();
            }
        });
    }

    /**
     * Places the read-aloud panel from playBottomPref, its bottom margin in ten-thousandths of the
     * view height: 2500 at height 1600 gives 400 px. A negative value puts it at half height and
     * stores 5000.
     */
    void adjustBottomBar(boolean show) {
        if (this.activity.isTtsBarShown() || show) {
            int bottomMargin = this.activity.playBottomPref;
            int distance;
            if (bottomMargin < 0) {
                distance = this.viewHeight / 2;
                this.activity.playBottomPref = distance * 10000 / this.viewHeight;
            } else {
                distance = bottomMargin * this.viewHeight / 10000;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.activity.ttsPanel.getLayoutParams();
            params.bottomMargin = distance;
            this.activity.ttsPanel.setLayoutParams(params);
        }
    }

    /**
     * TtsStarter runs in the background and reports through listener and r.
     */
    void loadVoiceList(Activity activity, ListenerHolder.ListCallback listener, Runnable r) {
        AppUtils.runInBackground(new TtsStarter(this, activity, listener, r), activity);
    }

    /**
     * Applies a new speed: reading and slideshow stop, and setSpeechRate resumes from the saved
     * position.
     */
    void restartSpeech(int speed) {
        this.animCount = 2;
        this.animStep = 0;
        if (this.activity.readAloud) {
            this.activity.ttsActive = false;
            stopSpeech();
        }
        if (this.activity.slideMode) {
            this.activity.stopSlideShow();
        }
        setSpeechRate(speed, true);
        this.animCount = 0;
    }

    /**
     * Ends moving the read-aloud buttons and restores their icons.
     */
    void showSpeechIdle() {
        this.dragRight = false;
        this.activity.playButton.setBackgroundResource(R.drawable.tts_playx);
        this.activity.ttsButton.setBackgroundResource(R.drawable.tts_setupx);
    }

    // Ends moving the arrow buttons (dragLeft): touches turn pages again and the arrows get their icons back.
    void resetSpeech() {
        this.dragLeft = false;
        this.activity.updateNavIcons();
    }

    // Read-aloud from the menu or a long press: stops it when reading, resumes a loaded engine,
    // else loads the voices first. fromTop is false when a touch picks the line to start from.
    void startSearch(boolean fromTop) {
        if (this.activity.readAloud) {
            stopSpeech();
        } else if (tts != null && this.activity.lastPage >= 0) {
            if (!this.activity.checkSilentMode()) {
                return;
            }
            this.activity.readAloud = true;
            this.activity.ttsActive = false;
            prepareSpeech(fromTop, null);
        } else {
            beginSpeechSetup();
        }
    }

    // Speed setting to engine rate: 0 gives 0.4, 3 gives 1.0, 8 gives 2.0. With resume, reading
    // goes on from the saved position.
    void setSpeechRate(int speed, boolean resume) {
        if (tts == null) {
            return;
        }
        tts.setSpeechRate((speed + 2) / 5.0F);
        if (resume && this.activity.lastPage >= 0) {
            this.activity.readAloud = true;
            prepareSpeech(false, null);
        }
    }

    // The engine is kept while reading runs or is paused.
    boolean isInUse() {
        return this.activity.readAloud || this.activity.ttsActive;
    }



    /**
     * First start of reading: needs text, stops any reading, checks silent mode, loads the voices
     * behind a wait dialog and starts from the saved position or the first visible line. With the
     * system bars hidden it first sleeps the calling thread up to 50 times 100 ms until the view
     * height equals the tallest height seen.
     */
    void beginSpeechSetup() {
        int cacheSize = this.lineSource.cacheSize();
        int tryStop = 0;
        if (cacheSize == 0) {
            Context context = this.activity;
            Toast.makeText(context, context.getString(R.string.notext), 0).show();
            return;
        }
        stopSpeech();
        if (!this.activity.checkSilentMode()) {
            return;
        }
        if (this.activity.systemUiHidden) {
            // Give the layout time to settle after the system UI changes.
            for (; tryStop < 50 && !isViewSizeStable(); tryStop++) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            }
        }
        AppUtils.showWaitingDialog(this.activity, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                TextPageView.this.loadVoiceList(TextPageView.this.activity, new ListenerHolder.ListCallback() {
                    @Override
                    public void onLoaded(ArrayList<String> list) {
                        synchronized (list) {
                            if (list.size() == 0) {
                                AppUtils.dismissQuietly(dialog);
                                ShareUtils.showTtsErrorDialog(TextPageView.this.activity);
                                return;
                            }
                        }
                        TextViewActivity activity = TextPageView.this.activity;
                        activity.readAloud = true;
                        activity.ttsActive = false;
                        if (activity.lastPage < 0) {
                            activity.lastPage = TextPageView.this.getVisibleFirst();
                            TextPageView.this.activity.lastLayout = 0;
                        }
                        TextViewView.lastDisplayMode = 2;
                        TextPageView.this.prepareSpeech(false, dialog);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Stops reading and saves the spoken start in activity.lastPage and lastLayout, where
     * prepareSpeech resumes from. With ttsActive set the notification shows paused, otherwise it
     * is removed.
     */
    void stopSpeech() {
        this.speechStarting = false;
        if (this.activity.readAloud) {
            TextToSpeech speech = tts;
            if (speech != null) {
                speech.stop();
            }
            this.activity.readAloud = false;
            this.activity.ttsRunning = false;
            this.isSpeaking = false;
            this.activity.lastPage = this.currentParagraph;
            this.activity.lastLayout = this.charOffset;
            this.lastPage = -1;
            this.currentParagraph = -1;
            this.charCount = -1;
            this.charOffset = -1;
            this.pendingSpeech = null;
            if (this.activity.ttsActive) {
                Toast.makeText(this.activity, R.string.ttspaused, 0).show();
                SpeechNotifier notifier = this.activity.speechNotifier;
                if (notifier != null) {
                    notifier.showPaused();
                }
            } else {
                Toast.makeText(this.activity, R.string.ttsstop, 0).show();
                SpeechNotifier notifier = this.activity.speechNotifier;
                if (notifier != null) {
                    notifier.stop();
                    this.activity.speechNotifier.release();
                    this.activity.speechNotifier = null;
                }
            }
            invalidate();
            // Restore the do-not-disturb mode that was active before reading aloud.
            Integer savedFilter = TextViewActivity.savedInterruptionFilter;
            // The saved do-not-disturb filter is put back unless it is 4, and then forgotten.
            if (savedFilter != null) {
                if (savedFilter.intValue() != 4) {
                    ((NotificationManager) this.activity.getSystemService("notification"))
                            .setInterruptionFilter(TextViewActivity.savedInterruptionFilter.intValue());
                }
                TextViewActivity.savedInterruptionFilter = null;
            }
            this.activity.updateTtsControls(true);
        } else {
            this.activity.updateTtsControls(false);
        }
        // The engine is shut down once neither reading nor a pause needs it.
        if (!isInUse()) {
            stopTts();
        }
    }

    boolean isBold() {
        return this.boldEnabled;
    }

    // shadow under the text (setShadow)
    boolean isShadow() {
        return this.isSelecting;
    }

    // underline rules under the lines (setUnderline)
    boolean isUnderline() {
        return this.autoPlay;
    }

    /**
     * Centres the arrow bar on finger y, at least 10 px from either edge, and saves its margin in
     * ten-thousandths of the height: height 1600, bar 100 and y 400 give margin 1150 and
     * arrowStyle 7187.
     */
    void placeTopBar(int y) {
        int barHeight = this.activity.bottomButtons.getHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.activity.bottomButtons.getLayoutParams();
        int margin = params.bottomMargin = Math.max(10,
                Math.min(this.viewHeight - (barHeight + 10), this.viewHeight - (y + barHeight / 2)));
        this.activity.bottomButtons.setLayoutParams(params);
        this.activity.arrowStyle = margin * 10000 / this.viewHeight;
        this.activity.savePreferences();
    }

    /**
     * pageTurnCount holds the tallest height onSizeChanged has seen; the view is settled when it
     * has that height again.
     */
    boolean isViewSizeStable() {
        int height = pageTurnCount;
        return height > 0 && height == this.viewHeight;
    }

    /**
     * Same placement for the read-aloud panel, saved in playBottomPref.
     */
    void placeBottomBar(int y) {
        int ttsHeight = this.activity.ttsPanel.getHeight();
        RelativeLayout.LayoutParams ttsParams = (RelativeLayout.LayoutParams) this.activity.ttsPanel.getLayoutParams();
        int margin = ttsParams.bottomMargin = Math.max(10,
                Math.min(this.viewHeight - (ttsHeight + 10), this.viewHeight - (y + ttsHeight / 2)));
        this.activity.ttsPanel.setLayoutParams(ttsParams);
        this.activity.playBottomPref = margin * 10000 / this.viewHeight;
        this.activity.savePreferences();
    }

    /**
     * Applies font, size, line spacing, margins and horizontal text scale, returning early when
     * nothing changed. With updateLines the paragraph place is saved and the text laid out again
     * at once.
     */
    void applyTextStyle(Typeface font, float size, float lineHeight, int margin, int vMargin, float skewScale, boolean updateLines) {
        if (this.textPaint2.getTypeface() == font && this.lineSpacing == lineHeight && this.textPaint2.getTextSize() == size
                && margin == getPaddingLeft() && vMargin == getPaddingTop() && skewScale == this.textPaint2.getTextScaleX()) {
            return;
        }
        setPadding(margin, vMargin, margin, vMargin);
        this.textPaint2.setTypeface(font);
        this.textPaint2.setTextSize(size);
        this.textPaint2.setTextScaleX(skewScale);
        this.lineMapper.setPaint(this.activity, this.highlightPaint);
        this.lineSpacing = lineHeight;
        if (updateLines) {
            relayout();
            // The view reopens at the start of the saved paragraph.
            refreshPage(0, null);
        }
    }

    boolean isItalic() {
        return this.textPaint2.getTextSkewX() != 0.0F;
    }

    /**
     * Returns the file path to the caller and closes the viewer; display mode 2 or 6 is passed as
     * autonext. With firstFile the shared copy of the file is deleted after finishing.
     */
    void finishWithFile(Uri uri, boolean firstFile) {
        if (firstFile) {
            this.finishOnSave = true;
        }
        Intent data = new Intent();
        data.putExtra("file", uri.getPath());
        data.putExtra("viewer", "text");
        data.putExtra("closed", true);
        int displayMode = TextViewView.lastDisplayMode;
        if (displayMode == 2 || displayMode == 6) {
            data.putExtra("autonext", displayMode);
        }
        this.activity.setResult(-1, data);
        this.activity.finish();
        if (firstFile) {
            ShareUtils.deleteSharedFile(uri, this.activity);
        }
    }

    /**
     * True while dragging, or while a fling still has speed.
     */
    boolean isSpeakingMode() {
        int mode = this.animCount;
        return mode == 2 || mode == 5 && this.flingVelocity != 0;
    }

    /**
     * Runs at the end of a document. A following entry opens in place; otherwise reading and the
     * slideshow stop and showLast decides: a negative value finishes the viewer when repeat is set
     * (-2 back at the top), a local file with showLast above 0 gets the last-file dialog, and
     * anything else a close-or-setup dialog.
     */
    void finishOrNext(boolean repeat) {
        if (this.closingDialog) {
            return;
        }
        // For archives the current entry name is passed to the reopen.
        String closeCheck = this.document.getKind() == 1 ? this.document.getEntryName() : null;
        if (this.document.next()) {
            saveAndOpen(true, closeCheck);
            return;
        }
        this.closingDialog = true;
        if (this.activity.ttsRunning) {
            stopSpeech();
            if (MainActivity.showLast >= 0) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextPageView.this.activity.applyScreenFlags(true, false);
                    }
                });
            }
        }
        if (this.activity.slideMode) {
            this.activity.slideMode = false;
            this.activity.stopSlideShow();
        }
        final Uri closeUri = this.document.getUri();
        int endAction = MainActivity.showLast;
        if (endAction < 0) {
            if (repeat) {
                if (endAction == -2) {
                    this.currentLine = 0;
                    this.currentPage = 0;
                    finishWithFile(closeUri, false);
                } else {
                    finishWithFile(closeUri, true);
                }
            }
            return;
        }
        int flags = MainActivity.paging2;
        boolean longPressHelp = (flags & 0x40) != 0 || (flags & 0x200) != 0 || (flags & 0x1000) != 0 || (flags & 8) != 0;
        if ("file".equalsIgnoreCase(closeUri.getScheme()) && MainActivity.showLast > 0) {
            String path = closeUri.getPath();
            File file = new File(path);
            new LastFileDialog(this, this.activity, file, longPressHelp, closeUri, file).adjustDialogSize();
        } else {
            int closeLabel;
            int setupLabel;
            if (MainActivity.closeFileMode > 0) {
                closeLabel = R.string.closefile2;
                setupLabel = R.string.setup2;
            } else {
                closeLabel = R.string.closefile;
                setupLabel = R.string.setup;
            }
            new MessageDialog(this.activity, this.activity.getString(R.string.fileclose),
                    this.activity.getString(R.string.islast), this.activity.getString(closeLabel), false, true, false,
                    this.activity.getString(setupLabel), longPressHelp) {
                @Override
                public void onCancelled() {
                    // secondaryClicked tells a press of the setup button apart from a plain
                    // dismissal.
                    if (secondaryClicked) {
                        ConfirmDialog.showCloseChoice(TextPageView.this.activity, false);
                    }
                    TextPageView.this.closingDialog = false;
                }

                @Override
                public void onConfirmed() {
                    TextPageView.this.finishWithFile(closeUri, true);
                    TextPageView.this.closingDialog = false;
                }
            }.resizeDialog();
        }
    }

    boolean isCentered() {
        return this.centered;
    }

    boolean isRubiShown() {
        return this.rubiShown;
    }

    /**
     * Cancels a pending long press, stops reading and recycles both cached page bitmaps.
     */
    void cleanup() {
        this.handler.removeMessages(2);
        if (this.activity.readAloud) {
            stopSpeech();
        }
        BitmapPool foreMap = this.foreMap;
        if (foreMap != null) {
            BitmapPool.recycle(foreMap.bitmap);
        }
        BitmapPool backMap = this.backMap;
        if (backMap != null) {
            BitmapPool.recycle(backMap.bitmap);
        }
    }

    /**
     * Turns one page. A document reporting a count of 1 moves between documents instead.
     * Otherwise, unless a turn runs or the arrow bar is being placed, reading stops and the target
     * page start is computed; at either end the view finishes or opens the previous document.
     * paging2 of 16 or more animates, with a curl for bits 0x2000, 0x10, 0x20 or 0x40 and a slide
     * otherwise; lower values jump.
     */
    void turnPage(boolean forward) {
        DocumentSource source = this.document;
        if (source == null) {
            return;
        }
        int count = source.getCount();
        String closeCheck = null;
        if (count == 1) {
            if (forward) {
                finishOrNext(true);
            } else {
                if (this.document.getKind() == 1) {
                    closeCheck = this.document.getEntryName();
                }
                if (this.document.previous()) {
                    saveAndOpen(false, closeCheck);
                }
            }
            return;
        }
        if (this.flipping || this.busy || this.dragLeft) {
            return;
        }
        stopSpeech();
        this.animCount = 3;
        this.isForward = forward;
        // busy blocks touches until the turn's drawing ends.
        this.busy = true;
        int target = getNextPageStart(forward);
        if (MainActivity.paging2 >= 16) {
            if (forward) {
                if (target < 0 || this.currentLine < 0 || target >= this.lineSource.cacheSize()) {
                    finishOrNext(true);
                    this.busy = false;
                    return;
                }
            } else if (target < 0 || this.currentLine < 0 || target >= this.lineSource.cacheSize()) {
                this.busy = false;
                if (this.document.getKind() == 1) {
                    closeCheck = this.document.getEntryName();
                }
                if (this.document.previous()) {
                    saveAndOpen(false, closeCheck);
                }
                return;
            }
            int flags = MainActivity.paging2;
            if ((flags & 0x2000) == 0 && (flags & 0x10) == 0 && (flags & 0x20) == 0 && (flags & 0x40) == 0) {
                // The slide's final plain draw clears busy; the curl clears it in animateFlip.
                startFlip(forward);
            } else {
                setDragPosition(forward, target);
                this.flipping = true;
                animateFlip();
            }
        } else {
            if (forward) {
                if (target < 0 || this.currentLine < 0 || target >= this.lineSource.cacheSize()) {
                    finishOrNext(true);
                    this.busy = false;
                    return;
                }
            } else if (target < 0 || this.currentLine < 0 || target >= this.lineSource.cacheSize()) {
                this.busy = false;
                if (this.document.getKind() == 1) {
                    closeCheck = this.document.getEntryName();
                }
                if (this.document.previous()) {
                    saveAndOpen(false, closeCheck);
                }
                return;
            }
            // Without animation the next draw is a plain one at the new top line.
            this.currentLine = target;
            this.currentPage = target / this.linesPerPage;
            this.scrollOffset = this.baseOffset;
            this.lineIndex = this.lineSource.getNumber(this.currentLine);
            invalidate();
        }
        // A slideshow restarts its timer after any turn.
        if (this.activity.slideMode) {
            this.activity.startTimer();
        }
    }

    /**
     * Chooses how to search: searchType 1 and 2 go straight to the matching screen, and 3 (whole
     * book) only for BookReader or archive documents, else 2. With 0 the user picks, and the
     * choice is saved unless the user wants to be asked again.
     */
    void showSearchDialog(final boolean forward) {
        if (this.lineSource.cacheSize() == 0) {
            Context context = this.activity;
            Toast.makeText(context, context.getString(R.string.notext), 0).show();
            return;
        }
        int searchType = MainActivity.searchType;
        if (searchType == 3) {
            DocumentSource source = this.document;
            if (!(source instanceof BookReader) && source.getKind() != 1) {
                searchType = 2;
            }
        }
        if (searchType > 0) {
            search(searchType, forward);
        } else {
            DocumentSource source = this.document;
            if (!(source instanceof BookReader) && source.getKind() != 1) {
                MessageDialog dialog = new MessageDialog(this.activity, this.activity.getString(R.string.selectact3),
                        this.activity.getString(R.string.searchtext_desc), this.activity.getString(R.string.searchtype1),
                        false, true, true, this.activity.getString(R.string.searchtype2), false) {
                    @Override
                    public void onCancelled() {
                        if (secondaryClicked) {
                            if (isShowAgainUnchecked()) {
                                MainActivity.searchType = 2;
                                MainActivity.savePreferences(TextPageView.this.activity);
                            }
                            TextPageView.this.search(2, forward);
                        }
                    }

                    @Override
                    public void onConfirmed() {
                        if (isShowAgainUnchecked()) {
                            MainActivity.searchType = 1;
                            MainActivity.savePreferences(TextPageView.this.activity);
                        }
                        TextPageView.this.search(1, forward);
                    }
                };
                dialog.setShowAgainVisible(true);
                dialog.resizeDialog();
            } else {
                DirectionDialog dialog = new DirectionDialog(this.activity, this.activity.getString(R.string.selectact3),
                        this.activity.getString(R.string.searchtext_desc), this.activity.getString(R.string.searchtype1),
                        this.activity.getString(R.string.searchtype2), this.activity.getString(R.string.wholeepub), true,
                        true) {
                    @Override
                    public void onDefaultDismiss() {
                        if (neutralClicked) {
                            if (!shouldAskAgain()) {
                                MainActivity.searchType = 3;
                                MainActivity.savePreferences(TextPageView.this.activity);
                            }
                            TextPageView.this.search(3, forward);
                        }
                    }

                    @Override
                    public void onYesDismissed() {
                        if (!shouldAskAgain()) {
                            MainActivity.searchType = 1;
                            MainActivity.savePreferences(TextPageView.this.activity);
                        }
                        TextPageView.this.search(1, forward);
                    }

                    @Override
                    public void onNoDismissed() {
                        if (!shouldAskAgain()) {
                            MainActivity.searchType = 2;
                            MainActivity.savePreferences(TextPageView.this.activity);
                        }
                        TextPageView.this.search(2, forward);
                    }
                };
                dialog.expandNeutralButton();
                dialog.adjustDialogSize();
            }
        }
    }

    /**
     * Same placement as adjustBottomBar for the arrow bar, from arrowStyle.
     */
    void adjustTopBar(boolean show) {
        if (this.activity.isButtonBarShown() || show) {
            int bottomMargin = this.activity.arrowStyle;
            int distance;
            if (bottomMargin < 0) {
                distance = this.viewHeight / 2;
                this.activity.arrowStyle = distance * 10000 / this.viewHeight;
            } else {
                distance = bottomMargin * this.viewHeight / 10000;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.activity.bottomButtons.getLayoutParams();
            params.bottomMargin = distance;
            this.activity.bottomButtons.setLayoutParams(params);
        }
    }
    static int smallStep = 8;
    static int largeStep = 20;
    private boolean controlVisible;
    boolean pageScheduled;
    boolean allowAnim;
    boolean imeVisible;
    String speechKey;
    /**
     * Top line of the last page; scrolling and getNextPageStart stop there.
     */
    int lastTopLine;
    int initialStart;
    int startX;
    int startY;

    /**
     * Moves the text by f pixels, positive pulling it down, during a drag (2) or fling (5).
     * fontScale keeps the part of a line in (-lineHeight, 0]: with lineHeight 40, fontScale -10
     * and f 25 the sum is 15, so one line comes back into view and fontScale becomes -25, drawn 25
     * px above baseOffset. The top line stays between 0 and lastTopLine.
     */
    synchronized void scrollLines(float f, boolean allowNext) {
        if (animCount != 2 && animCount != 5)
            return;

        flingStartTime = SystemClock.uptimeMillis();

        // Pulling down at the very top: the first step of a touch opens the previous document;
        // later steps stop scrolling until the next touch.
        if (currentLine == 0 && f > 0 && lastSpokenPos == 0) {
            if (flingSteps == 0) {
                flingSteps = -1;

                String s1 = null;
                if (document.getKind() == 1)
                    s1 = document.getEntryName();

                if (document.previous()) {
                    this.saveAndOpen(false, s1);
                }
            } else {
                blinking = true;
                animCount = 0;
            }
        } else if (currentLine == lastTopLine && f < 0) {
            if ((int) scrollOffset <= (int)this.baseOffset && MainActivity.showLast >= 0) {
                blinking = true;
                animCount = 0;
                stopSpeech();

                if (allowNext && flingSteps == 0)
                    finishOrNext(true);
            }
        } else {
            stopSpeech();

            int lineDelta = (int)((fontScale + f) / (float) lineHeight);
            fontScale = (fontScale + f) % (float) lineHeight;

            if (fontScale > 0f) {
                fontScale -= lineHeight;
                ++lineDelta;
            }

            int line = currentLine;
            int pos = Math.max(0, Math.min(lastTopLine, line - lineDelta));

            line = 0;
            if (!(fontScale + f >= 0f) || pos != 0) {
                if (fontScale + f <= 0f) {
                    line = lastTopLine;
                    if (pos == line) {
                        scrollOffset = baseOffset;
                    } else {
                        scrollOffset = baseOffset + fontScale;
                        line = pos;
                    }
                } else {
                    scrollOffset = baseOffset + fontScale;
                    line = pos;
                }
            } else {
                scrollOffset = baseOffset;
            }

            // A target more than a page away moves only one line.
            if (line <= currentLine + linesPerPage && (currentLine <= linesPerPage || line >= currentLine - linesPerPage)) {
                currentLine = line;
            } else if (f < 0f) {
                currentLine += 1;
            } else {
                currentLine -= 1;
            }
            line = lineSource.getNumber(currentLine);

            lineIndex = line;
            pos = linesPerPage;
            currentPage = (currentLine / pos);
            lastPage = -1;
            currentParagraph = -1;
            highlightStart = -1;
            hitStartLine = -1;
            hitEndWord = -1;
            highlightEnd = -1;
            // Scrolling drops highlights and the saved read position.
            activity.lastPage = -1;
            activity.lastLayout = -1;
            flingSteps += 1;

            invalidate();
        }
    }

    /**
     * One fling frame: while the speed exceeds dragThreshold it scrolls by speed times the
     * milliseconds since the last step, so 1000 px/s over 16 ms gives 16 px, then lowers the speed
     * by dragThreshold. onDraw calls it again in state 5. Otherwise the fling ends and all timing
     * and samples are reset.
     */
    boolean advancePage(boolean allowNext) {
        if (Math.abs(flingVelocity) > dragThreshold && flingStartTime != 0L) {
            animCount = 5;

            long t = SystemClock.uptimeMillis();
            scrollLines((float)(flingVelocity * (t - flingStartTime) / 1000L), allowNext);
            if (flingVelocity > 0) {
                flingVelocity -= dragThreshold;
            } else flingVelocity += dragThreshold;

            return true;
        } else {
            lastEventTime = downTime = flingStartTime = 0L;
            flingVelocity = 0;
            synchronized (this.lineBreaks) {
                lineBreaks.clear();
            }

            animCount = 0;
            return false;
        }
    }

    // splits the text at every single space, keeping empty parts
    String[] splitWords(String speechText) {
        if (speechText.length() == 0) {
            String[] empty = new String[]{""};
            return empty;
        } else {
            if (speechText.length() >= speechParts.length) {
                speechParts = new String[speechText.length() + 1];
            }

            int startPos = 0;
            for (int index = 0; ; ++index) {
                // "a  b" gives "a", "" and "b"; a trailing space gives a final empty part.
                int spacePos = speechText.indexOf(32, startPos);

                if (spacePos == startPos) {
                    speechParts[index] = "";
                } else {
                    if (spacePos > startPos) {
                        speechParts[index] = speechText.substring(startPos, spacePos);
                    } else {
                        speechParts[index] = speechText.substring(startPos);
                        String[] result = new String[index + 1];
                        System.arraycopy(speechParts, 0, result, 0, index + 1);

                        return result;
                    }
                }

                startPos = spacePos + 1;
            }
        }
    }

    /**
     * Builds the header icon; color 0 means the text color when statusBar bit 0x1000000 is set,
     * else getHeaderColor.
     */
    Bitmap createHeaderBitmap(int iconColor) {
        if (iconColor == 0) {
            if ((MainActivity.statusBar & 0x1000000) != 0) {
                iconColor = textPaint2.getColor();
            } else iconColor = getHeaderColor();
        }

        return IconBitmaps.buildProgressIcon(activity, iconColor, backgroundColor);
    }

    // lays out the document text into lines; returns false and sets contentState when not possible
    boolean layoutLines(TextLayouter lineSource) throws IOException {
        if (document == null) {
            return false;
        }
        // Line width: per column in two-column mode after four paddings, else the view width minus
        // both paddings.
        int paintWidth = twoColumn ? (viewWidth - getPaddingLeft() * 4) / 2 : viewWidth - getPaddingLeft() * 2;

        int elideWidth;
        Typeface typeface = textPaint2.getTypeface();
        int elideMethod = 0;

        // Measuring mode for the layouter: 2 for an embedded font, 1 with a sample width for the
        // built-in fonts, 0 otherwise.
        if (embedFonts.values().contains(typeface)) {
            elideMethod = 2;
            elideWidth = 0;
        } else if (typeface == boldTypeface || typeface == sansTypeface || typeface == serifTypeface) {
            elideMethod = 1;
            elideWidth = allowAnim ? TextEllipsizer.measureSampleWidth(activity, textPaint2) : (int)(textPaint2.measureText("\uac00") * 100);
        } else elideWidth = 0;

        lineSource.clearCaches();
        // The second byte of LINE_STYLESHEET: 2 justifies, and any non-zero value is passed on as
        // a flag.
        this.justify = (MainActivity.LINE_STYLESHEET >> 8 & 0xff) == 2;
        lineSource.setup(document, textPaint2, elideMethod, elideWidth, paintWidth, (MainActivity.LINE_STYLESHEET >> 8 & 0xff) > 0);

        int state;
        // An archive still loading: status 2 and 12 give messages 4 and 7, and under 100 %
        // progress the percent is kept above the low byte, 37 % giving 37 << 8 | 5 = 9477.
        if (document instanceof ArchiveSource) {
            state = ((ArchiveSource) this.document).status;
            if (state == 2) {
                this.contentState = 4;
                return false;
            }

            if (state == 12) {
                this.contentState = 7;
                return false;
            } else {
                state = ((ArchiveSource) document).getProgress();
                if (state < 100) {
                    this.contentState = state << 8 | 5;
                    return false;
                }
            }
        }
        float textSize = textPaint2.getTextSize();
        this.lineHeight = (int) (textPaint2.getTextSize() * lineSpacing);
        // In embedded-font layout the layouter also gets the page box, text size and line height.
        if (activity.hasEmbeddedFonts && (MainActivity.textOptions & 0x8000) != 0) {
            lineSource.setSize(paintWidth, viewHeight - (getPaddingTop() * 2 + (int) getStatusBarPos()), (int) textSize, lineHeight);
        }
        try {
            lineSource.readAll();
        } catch (Exception ex) {
            lineSource.clearCaches();
            // Only a failure of the view's own layouter closes the viewer with a toast.
            if (this.lineSource == lineSource) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.cannotexpress), 1).show();
                    }

                });
                activity.finish();
            }

            return false;
        }

        if (lineSource.cacheSize() == 0) {
            this.contentState = 3;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Top of the box of line, counted from the top line: with padding 40, a 50 px band, footerSize
     * 20 and lineHeight 48, line currentLine + 2 is at 40 + 50 + 8 + 96 = 194.
     */
    int lineToPixel(int line) {
        return (int)((float) getPaddingTop() + getStatusBarPos() + footerSize * 2f / 5f + (line - currentLine) * lineHeight);
    }

    /**
     * After a backward turn: moves to the previous page start, unless already at the top.
     */
    void syncPageBackward() {
        int pos = getNextPageStart(false);
        if (pos >= 0 && pos < lineSource.cacheSize()) {
            int line = currentLine = pos;
            currentPage = line / linesPerPage;

            lineIndex = lineSource.getNumber(line);
        }
    }

    @SuppressLint("NewApi")
    void recomputeLayout() {
        if ((MainActivity.menuButton & 0xff) == 1) {
            if (activity.menuButton != null && activity.menuButton2 != null) {
                activity.menuButton2.setVisibility(View.GONE);
                this.showHeader();
            }
        } else if ((MainActivity.menuButton & 0xff) != 2 && (MainActivity.menuButton & 0xff) != 4) {
            if ((MainActivity.menuButton & 0xff) == 3 && activity.menuButton != null && activity.menuButton2 != null) {
                activity.menuButton.setVisibility(View.GONE);
                this.showFooter();
            }
        } else this.hideOverlays();
    }

    int getBGColor() {
        return this.backgroundColor;
    }

    // returns the current time or the elapsed reading time
    String getClock() {
        String result = null;

        // statusBar low byte: 1 and 8 show the time of day, 2 and 16 the reading time, 0 nothing.
        switch (MainActivity.statusBar & 0xff) {
        case 0:
            break;
        case 1:
        case 8:
            this.dateHolder.setTime(System.currentTimeMillis());

            if (this.dateFormat == null)
                this.dateFormat = AppUtils.getTimeFormat();

            result = this.dateFormat.format(this.dateHolder);
            break;
        case 2:
        case 16:
            result = this.getElapsed();

            if (result == null) {
                result = this.activity.getString(R.string.below1m);
            } else result = result + " " + this.activity.getString(R.string.using);

            break;
        }

        return result;
    }

    int getColor() {
        return this.textPaint2.getColor();
    }

    int getCurrentPage() {
        return this.currentPage;
    }

    /**
     * Position to save as "paragraph:offset"; "-1:" marks a finished file and "0:0" a view with no
     * valid top line.
     */
    String getFileLine() {
        return this.lineSource != null && this.currentLine < this.lineSource.cacheSize() ?
                (this.finishOnSave ? "-1:" : this.lineIndex + ":") + this.charOffsetInPage : "0:0";
    }

    /**
     * One fixed color on dark backgrounds (value at most 0.6) and on saturated blue-violet ones
     * (hue 200 to 280, saturation 0.4 or more), another fixed color elsewhere.
     */
    int getHeaderColor() {
        return this.hsvBuffer[2] <= 0.6f || this.hsvBuffer[0] >= 200f && this.hsvBuffer[0] <= 280f && this.hsvBuffer[1] >= 0.4f ?
                -11385 : -13421773;
    }

    int getLastLine() {
        int pos = this.currentLine % this.linesPerPage != 0 ?
                Math.min(this.lineSource.cacheSize() - 1, this.linesPerPage * (1 + this.currentLine / this.linesPerPage) - 1) :
                Math.min(this.lineSource.cacheSize() - 1, this.currentLine + this.linesPerPage - 1);
        return pos;
    }

    float getLineSpace() {
        return this.lineSpacing;
    }

    int getPageCount() {
        return this.pageCount;
    }

    DocumentSource getTextInterface() {
        return this.document;
    }

    float getTextSize() {
        return this.textPaint2.getTextSize();
    }

    // collect text items found in the current page
    ArrayList<SearchActivity2.SearchResult> getTextsInPage() {
        ArrayList<SearchActivity2.SearchResult> items = new ArrayList<SearchActivity2.SearchResult>();

        int lastLine = Math.min(this.lineSource.cacheSize(), this.currentLine + this.linesPerPage) - 1;
        for (int line = this.currentLine, paragraph = 0; line <= lastLine; ++line, ++paragraph) {
            String str = this.lineSource.getText(line);
            if (str != null && str.trim().length() > 0 && str.charAt(0) != BookReader.markerChar) {
                int prevParagraph = this.lineSource.getNumber(line);

                SearchActivity2.SearchResult result = new SearchActivity2.SearchResult(str, line, prevParagraph, this.countLeadingChars(this.lineSource, prevParagraph, this.currentLine + paragraph), String.valueOf(paragraph + 1), null);
                items.add(result);
            }
        }

        return items;
    }

    /**
     * Preference name of the current typeface; anything not recognised is "custom".
     */
    String getTypeFace() {
        Typeface typeface = this.textPaint2.getTypeface();
        if (typeface == penTypeface) {
            return "pen";
        } else if (typeface == boldTypeface) {
            return "hui";
        } else if (typeface == sansTypeface) {
            return "sans-serif";
        } else if (typeface == TextPageView.serifTypeface) {
            return "serif";
        } else if (embedFonts.containsValue(typeface)) {
            return embedName != null ? "embed" + embedName : "embed";
        } else {
            return "custom";
        }
    }

    /**
     * First line mostly visible: with lineHeight 40 and fontScale -15, 15 > 10, so the line after
     * currentLine.
     */
    int getVisibleFirst() {
        return this.currentLine + (-this.fontScale > (float) (this.lineHeight / 4) ? 1 : 0);
    }

    /**
     * Highlight color. On the fixed-color backgrounds it is that header color; otherwise the
     * background hue turns by 180 degrees and saturation and value each rise by 0.8, wrapping past
     * 1: (60, 0.2, 0.9) gives (240, 0, 0.7).
     */
    int getYellowColor() {
        if (this.getHeaderColor() != -11385) {
            float[] hsv = new float[3];
            hsv[0] = (float)(((int)this.hsvBuffer[0] + 180) % 360);
            hsv[1] = (float)(((int)(this.hsvBuffer[1] * 100f) + 80) % 100);
            hsv[1] /= 100f;
            hsv[2] = (float)(((int)(this.hsvBuffer[2] * 100f) + 80) % 100);
            hsv[2] /= 100f;
            int color = Color.HSVToColor(hsv);
            return color;
        } else {
            return -11385;
        }
    }

    // reset highlighting
    void clearSelection() {
        this.highlightStart = -1;
        this.hitStartLine = -1;
        this.hitEndWord = -1;
        this.highlightEnd = -1;
        this.lastPage = -1;
        this.currentParagraph = -1;
        this.markBitmapsFree();

        this.invalidate();
    }

    /**
     * Recycles and drops both cached page bitmaps; initialized false makes the next curl set
     * itself up again.
     */
    void releaseResources() {
        this.initialized = false;
        this.animCount = 0;
        if (foreMap != null) {
            if (this.foreMap.bitmap != null) {
                this.foreMap.bitmap.recycle();
            }
        }
        foreMap = null;
        if (backMap != null) {
            if (this.backMap.bitmap != null) {
                this.backMap.bitmap.recycle();
            }
        }
        backMap = null;
    }

    /**
     * Rereads the speed setting and puts the curl back at its start.
     */
    void resetAnimation() {
        setAnimSpeed();
        this.initCurl();
    }

    void resetPageTurnCount() {
        pageTurnCount = 0;
    }

    /**
     * Lays out again and reopens at charOffsetInPage of paragraph lineIndex.
     */
    void reload() {
        this.refreshPage(this.charOffsetInPage, null);
    }

    // Keeps the paragraph of the top line, so a new layout reopens there.
    void relayout() {
        savePosition();
    }

    // Before the document is read again behind the wait dialog: reading aloud stops and the page
    // is not drawn until it is laid out again.
    void prepareDialog() {
        if (this.activity.readAloud) {
            stopSpeech();
        }
        this.isPending = false;
    }

    // After the document was read again: new layout, then offset pos of paragraph lineIndex, or
    // the given word.
    void jumpToLine(int pos, String word) {
        refreshPage(pos, word);
    }

    // The status bar mode changed: the next draw builds the status line again.
    void refreshStatusBar() {
        this.clockText = null;
        invalidate();
    }

    // Text color fg and a background spec ("#" or "hsv#" then hex); TextViewView also keeps the spec.
    void setColorFromSpec(int fg, String spec, boolean redraw) {
        setBackgroundColor((int) Long.parseLong(spec.substring(spec.startsWith("hsv#") ? 4 : 1), 16));
        textPaint2.setColor(fg);
        if (redraw) {
            invalidate();
        }
    }

    // A font file by path; an empty path or a failed load gives the default typeface.
    void setFontFile(String filename) {
        customFontPath = filename;
        Typeface font = defaultTypeface;
        try {
            if (filename.length() > 0) {
                font = Typeface.createFromFile(filename);
            }
        } catch (Exception e) {
        }
        applyTextStyle(font, textPaint2.getTextSize(), lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint2.getTextScaleX(), true);
    }

    // One of the fonts embedded in the book.
    void setFontByName(String name) {
        embedName = name;
        applyTextStyle(embedFonts.get(name), textPaint2.getTextSize(), lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint2.getTextScaleX(), true);
    }

    int pageFromLine(int line) {
        return line / linesPerPage;
    }

    // The page list of the long press when there are no images.
    void showPageMenu() {
        showPageList(false);
    }


    /**
     * Forces both cached page renderings to be drawn again on next use.
     */
    void markBitmapsFree() {
        if (this.foreMap != null) {
            this.foreMap.markFree();
        }

        if (this.backMap != null) {
            this.backMap.markFree();
        }

    }

    /**
     * Lays the text out again and restores the place, possibly off the UI thread: targetPage is
     * the character offset in paragraph lineIndex, negative for the last page, and targetAnchor a
     * word to find. Other document types become one page. Errors set contentState 1 for reading or
     * 2 for memory, or send an error report. Afterwards, on the UI thread, reading restarts at the
     * top line, a slideshow restarts on the current page, or the page is redrawn.
     */
    void refreshPage(int targetPage, String targetAnchor) {
        try {
            if (lineSource != null) {
                lineSource.clearCaches();
            }
            if (document.getType() == 2) {
                isPending = false;

                if (bookmarked = layoutLines(lineSource)) {
                    contentState = 0;

                    prepareLayout();
                } else {
                    // A failure that has a message is drawn on the UI thread.
                    if ((contentState & 255) > 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                invalidate();
                            }
                        });
                    }
                    if (activity.readAloud) {
                        stopSpeech();
                    }
                    return;
                }

                // Last page: its top line becomes the saved place and all highlights are cleared.
                if (targetPage < 0) {
                    currentLine = lastTopLine;

                    savePosition();
                    charCount = charOffset = -1;

                    lastPage = -1;
                    currentParagraph = -1;
                    highlightStart = -1;
                    hitStartLine = -1;
                    hitEndWord = -1;
                    highlightEnd = -1;
                    currentPage = (currentLine / linesPerPage);
                } else if (targetAnchor == null) {
                    moveToOffset(targetPage);
                } else {
                    moveToText(targetPage, targetAnchor);
                }

                isPending = true;
            } else {
                bookmarked = true;
                contentState = 0;
                pageCount = 1;
                currentPage = 0;
            }
        } catch (IOException ioex) {
            bookmarked = false;
            contentState = 1;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.readAloud) {
                        stopSpeech();
                    }
                    invalidate();
                }
            });
        } catch (OutOfMemoryError err) {
            bookmarked = false;
            contentState = 2;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.readAloud) {
                        stopSpeech();
                    }
                    invalidate();
                }
            });
            return;
        } catch (Throwable t) {
            final String stacktrace = AppUtils.getStackTraceString(t);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.readAloud) {
                        stopSpeech();
                    }
                    AppUtils.sendErrorReport(activity, stacktrace, R.string.errormail_title);
                }

            });
            return;
        }

        Runnable task;

        if (activity.readAloud) {
            task = new Runnable() {
                @Override
                public void run() {
                    refreshText(null);

                    int fmt = document.getType();
                    if (fmt == 2) {
                        startReading(currentLine, 0);
                    } else invalidate();
                }

            };
        } else if (activity.slideMode) {
            task = new Runnable() {
                @Override
                public void run() {
                    int pos = currentPage;
                    activity.slideStartPos = (pos);
                    // checkBounds true realigns a scrolled top line to its page.
                    showPage(pos, false, true, false);
                    activity.scheduleNextSlide();
                }

            };
        } else task = new Runnable() {
            @Override
            public void run() {
                refreshText(null);

                invalidate();
            }

        };

        activity.runOnUiThread(task);
    }

    /**
     * Starts reading at charOffsetInLine of cache line startLine.
     */
    void startReading(final int startLine, final int charOffsetInLine) {
        endType = 0;
        currentParagraph = startLine;
        charOffset = charOffsetInLine;

        advanceReading();
    }
    int lastRotation;
    int bottomLine;
    boolean needsRelayout;
    /**
     * needsRelayout is set after the two-column scroll warning so it is shown once.
     */
    boolean needRefresh;
    private float backupVolume;
    int lastHighlight;
    boolean pendingLayout;

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        if (document == null) {
            return;
        }
        if (document.getType() == 1) {
            PageSource.DecodedPage decodedPage = document.getDecodedPage();
            if (decodedPage != null && decodedPage.bitmap != null) {
                canvas.save();
                canvas.drawColor(backgroundColor);
                float topMargin = getStatusBarPos() + AppUtils.dpToPixels(activity, 5.0F);
                // The image is fitted into the area below the status band and centred: 1000 x 2000
                // in 1080 x 1920 with a 60 px band gives min(1.08, 0.93) = 0.93.
                float scale = Math.min(
                        (viewWidth * 1.0F) / decodedPage.bitmap.getWidth(),
                        ((viewHeight - topMargin) * 1.0F) / decodedPage.bitmap.getHeight()
                );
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
                    drawPageProgress(canvas, 0);
                }
                return;
            }
            bookmarked = false;
            // No decoded page: a rotation low byte of 7 shows the downloading message, anything
            // else the error.
            contentState = (decodedPage == null || (decodedPage.rotation & 0xff) != 7) ? 1 : 5;
        }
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
                    // The key at the start of the fetch; on completion the page is laid out again
                    // only if the document still has that key.
                    String documentKey = document.getKey();
                    ((ArchiveSource) document).fetchAsync(documentKey, new Runnable() {
                        @Override
                        public void run() {
                            if (documentKey == null || !documentKey.equals(document.getKey())) {
                                return;
                            }
                            String altSource = null;
                            if (document.getState() == 1) {
                                altSource = document.getAltSource();
                            }
                            try {
                                document.setAltSource(altSource);
                            } catch (Exception e_) {
                            }
                            refreshPage(0, null);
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
        if (animCount == 3) {
            int sideFlags = MainActivity.paging2;
            // Turns animate only when paging2 is 16 or more and nothing is read aloud.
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
                    // If the canvas rejects the animation's operations, a toast is shown and the
                    // page is drawn plainly.
                    Toast.makeText(activity, R.string.cannotani, 0).show();
                    setView(canvas);
                    return;
                }
            }
        }
        setView(canvas);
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
            // pageTurnCount keeps the tallest height, which isViewSizeStable waits for.
            if (height > 0 && height > prevHeight) {
                TextPageView.pageTurnCount = height;
            }
            pageRect.left = clipRect.left = 0;
            pageRect.top = clipRect.top = 0;
            viewWidth = pageRect.right = clipRect.right = width;
            viewHeight = pageRect.bottom = clipRect.bottom = height;
            twoColumn = false;
            // Two columns: options bit 0x20 always, bit 0x800000 only in landscape; never in
            // multi-window or embedded-font layout.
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
            // 50 px per 1080 px of the short side, at least 25: 1440 gives 66.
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
            boolean wasLaidOut = bookmarked;
            // A changed size after a layout shows the preparing message and lays out in the
            // background; a first layout runs here on this thread.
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
                    if (contentState == 6) {
                        boolean embedFonts = activity.isEmbeddedFontActive();
                        AppUtils.runAsyncTask(() -> reloadPage(embedFonts), () -> resetSelection(), activity);
                        return;
                    }
                    boolean embedFonts = activity.isEmbeddedFontActive();
                    activity.applyEmbeddedFont(embedFonts, embedFonts);
                    isPending = false;
                    bookmarked = layoutLines(lineSource);
                    loadPageState();
                } else {
                    bookmarked = true;
                    isPending = true;
                    contentState = 0;
                    pageCount = 1;
                    currentPage = 0;
                }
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
            if (!activity.isFinishing()) {
                AppUtils.sendErrorReport(activity, AppUtils.getStackTraceString(e3),
                        R.string.errormail_title);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        adjustTopBar(false);
                        recomputeLayout();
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
        activity.lastInteractionTime = SystemClock.uptimeMillis();
        // Touches are swallowed while a turn or layout runs.
        if (busy) {
            return true;
        }
        // Locked reading controls: a touch only shows the read-aloud panel.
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
                handler.removeMessages(2);
                // A touch during a fling stops it: state 7 draws plainly and its lift is ignored.
                if (animCount == 5) {
                    animCount = 7;
                } else {
                    // Only the long-press actions the handler knows arm message 2; other settings
                    // make the touch a plain tap.
                    int tapMode = MainActivity.longClickText;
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
                    if ((MainActivity.scrollFlags & 0xff) == 2) {
                        // Fling rule: drop the newest sample, then compare the last two that
                        // remain. A fling starts when the later speed is above flingThreshold,
                        // equals the earlier one, or is growing in the same direction. For
                        // example, -800 then -1200 gives flingVelocity -1000 (integer average).
                        synchronized (lineBreaks) {
                            if (lineBreaks.size() > 2) {
                                lineBreaks.remove(lineBreaks.size() - 1);
                                int speed1 = lineBreaks.get(lineBreaks.size() - 1);
                                int speed2 = lineBreaks.get(lineBreaks.size() - 2);
                                if (Math.abs(speed1) > flingThreshold || speed1 == speed2 || speed1 > 0 && speed1 > speed2 || speed1 < 0 && speed1 < speed2) {
                                    flingVelocity = (speed1 + speed2) / 2;
                                    lineBreaks.clear();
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
                // A lift within downX of the start in both directions is a tap.
                int dx = (int) Math.abs(currentPoint.x - touchPoint.x);
                int dy = (int) Math.abs(currentPoint.y - touchPoint.y);
                if (dx < downX && dy < downX) {
                    if (activity.slideMode) {
                        activity.toggleSlidePause();
                        animCount = 0;
                        break;
                    }
                    // a tap in the middle third of the screen opens the options
                    if ((animCount == 4 || animCount == 1) && (MainActivity.menuButton & 0xff) == 4
                            && currentPoint.y >= viewHeight / 3 && currentPoint.y <= viewHeight * 2 / 3
                            && currentPoint.x >= viewWidth / 3 && currentPoint.x <= viewWidth * 2 / 3) {
                        activity.showOpt(null);
                        animCount = 0;
                        break;
                    }
                    animCount = 0;
                    int sideFlags = MainActivity.paging2;
                    // Tap paging: oneWayMode picks the zones as in startFastSkip, 1 always
                    // forward; an unknown mode does nothing.
                    if ((sideFlags & 1) != 0 || (sideFlags & 0x2000) != 0 || (sideFlags & 0x4000) != 0 || (sideFlags & 0x8000) != 0) {
                        int tapZone = MainActivity.oneWayMode;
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
                    // Vertical swipes in two-column mode warn once that scrolling is off there.
                    if (twoColumn && dx < dy && (MainActivity.scrollFlags & 0xff) > 0 && !needsRelayout) {
                        needsRelayout = true;
                        Toast.makeText(activity, R.string.widewarn, 0).show();
                    }
                    int sideFlags = MainActivity.paging2;
                    // Swipe paging: vertical swipes when pageFlags bit 2 is set, ignoring touches
                    // within 50 px of the top; horizontal ones when bit 1 is set. Moving up or
                    // left turns forward.
                    if ((sideFlags & 2) != 0
                            || (sideFlags & 0x10) != 0
                            || (sideFlags & 0x80) != 0
                            || (sideFlags & 0x400) != 0) {
                        if (dx < dy && (MainActivity.pageFlags & 2) != 0) {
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
                // No drag scrolling in two-column mode or from the top band.
                if (twoColumn) {
                    break;
                }
                if (touchPoint.y < bottomMargin) {
                    break;
                }
                float dx = currentPoint.x - touchPoint.x;
                float dy = currentPoint.y - touchPoint.y;
                // A running slideshow pauses on any real move.
                if (activity.slideMode && !activity.slidePaused && (Math.abs(dx) > downY || Math.abs(dy) > downY)) {
                    activity.toggleSlidePause();
                    animCount = 0;
                } else if (animCount != 2 && ((MainActivity.scrollFlags & 0xff) <= 0 || Math.abs(dy) <= Math.abs(dx) || Math.abs(dy) <= downY)) {
                    if (Math.abs(dy) > downY || Math.abs(dx) > downY) {
                        animCount = 4;
                    }
                } else if (!blinking) {
                    animCount = 2;
                    lastEventTime = SystemClock.uptimeMillis();
                    // keep the last few swipe speeds to decide on a fling when the finger lifts
                    if ((MainActivity.scrollFlags & 0xff) == 2 && downTime > 0L) {
                        // Speed in px/s since the previous move: 30 px in 20 ms gives 1500.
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
                    // The start point follows the finger, so each step scrolls by the change since
                    // the last event.
                    touchPoint.x = currentPoint.x;
                    touchPoint.y = currentPoint.y;
                    downTime = lastEventTime;
                    scrollLines(dy, true);
                }
                break;
            }
        }
        return true;
    }

    /**
     * Returns the line to jump to, or -1 when already at the limit. Forward is capped at
     * lastTopLine and backward at 0. With currentLine 40, linesPerPage 20 and lastTopLine 50,
     * forward gives 50 and backward gives 20.
     */
    int getNextPageStart(boolean forward) {
        int offset = -1;
        if (forward) {
            if (currentLine < lastTopLine) {
                offset = Math.min(lastTopLine, currentLine + linesPerPage);
            }
        } else {
            if (currentLine != 0) {
                offset = Math.max(0, currentLine - linesPerPage);
            }
        }
        return offset;
    }

    /**
     * Queues the next chunk after startSpeech, startReading or onSpeakDone. Past the last line, or
     * with the last line fully read, the document ends on the last page and reading stops
     * elsewhere. Otherwise getNextSpeech picks the chunk, pendingSpeech holds it and the page
     * moves so its start is on screen; the redraw then speaks it. A negative currentParagraph does
     * nothing.
     */
    void advanceReading() {
        if (!activity.readAloud) {
            return;
        }
        if (currentParagraph > lineSource.cacheSize() - 1) {
            if (currentPage + 1 >= pageCount) {
                finishOrNext(true);
            } else {
                stopSpeech();
                activity.applyScreenFlags(true, false);
            }
            return;
        }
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
        if (currentParagraph < 0) {
            return;
        }
        String text = getNextSpeech();
        if (text == null) {
            stopSpeech();
            activity.applyScreenFlags(true, false);
            return;
        }
        pendingSpeech = text.trim();
        hasNextText = true;
        currentPage = getMinPage(currentPage);
        currentLine = currentPage * linesPerPage;
        // A range ending beyond the page puts its start line on top, even off a page boundary.
        if (lastPage >= currentLine + linesPerPage) {
            currentLine = currentParagraph;
        }
        invalidate();
    }

    /**
     * Finds query from the last hit or from the page: forward (needsPaging) after the hit's end or
     * from the top line, backward before the hit's start or from the page's last line; check gives
     * another start line when there is no hit. Scans line by line and returns the page of the
     * match, or -1.
     */
    int findMatch(String query, boolean needsPaging, int check) {
        if (highlightEnd < 0) {
            if (check < 0) {
                if (needsPaging) {
                    check = currentLine;
                } else {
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
                if (search(true, line, highlightEnd, query)) {
                    invalidate();
                    return pageFromLine(line);
                }
                check = line + 1;
            } else {
                int line = hitStartLine;
                if (search(false, line, highlightStart, query)) {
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
     * Fake bold widens glyphs, so a change lays the text out again when updatePage is set.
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
                refreshPage(0, null);
            }
            invalidate();
        }
    }
    private boolean k0;
    int pageTop;
    int pageBottom;
    int pageLineCount;
    private Path flingPath;

    // Redraws the page when the clock text shown on it changes; returns whether it invalidated.
    boolean refreshText(String newText) {
        if (flipping || viewWidth <= 0) {
            return false;
        } else {
            // The low 8 bits of statusBar choose the clock format. 0 means no clock is shown, so
            // there is nothing to refresh.
            int clockMode = MainActivity.statusBar & 255;
            if (clockMode != 0 && document != null) {
                String text = formatClock(newText == null ? getClock() : newText, clockMode);
                if (!text.equals(clockText) || MainActivity.forceStatusRefresh) {
                    // A forced refresh with a background image mode also rebuilds the header icon.
                    if (MainActivity.forceStatusRefresh && 0 != MainActivity.backgroundImageMode) {
                        MainActivity.forceStatusRefresh = false;
                        loadBitmap(0);
                    }
                    clockText = text;
                    // The cached curl rendering includes the status line, so it is invalidated
                    // too.
                    if (foreMap != null) {
                        foreMap.inUse = false;
                    }
                    invalidate();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
        this.backgroundColor = backgroundColor;
        if (backgroundColor != -16777216) {
            Color.colorToHSV(backgroundColor, hsvBuffer);
            hsvBuffer[2] = (hsvBuffer[2] * 9f) / 10f;
            highlightPaint2.setColor(Color.HSVToColor(hsvBuffer));
        } else {
            highlightPaint2.setColor(-14671840);
        }
    }

    void setUnderline(boolean underline) {
        this.autoPlay = underline;
        invalidate();
    }

    void setView(int page) {
        showPage(page, false, false, false);
    }

    /**
     * Synthetic italic through a -0.25 skew; widths change, so forceRefresh lays the text out
     * again.
     */
    void setItalic(boolean italic, boolean forceRefresh) {
        if (italic && !isItalic()) {
            textPaint2.setTextSkewX(-0.25f);
            if (forceRefresh) refreshPage(0, null);
            invalidate();
        } else if (!italic && isItalic()) {
            textPaint2.setTextSkewX(0.0f);
            if (forceRefresh) refreshPage(0, null);
            invalidate();
        } else return;
    }

    /**
     * Shadow radius and offset are three quarters of the text size over baseTextSize, so 48 and 24
     * give 1.5; a negative shadowSize uses the current text size. The shadow is black, or another
     * fixed color when the text is black.
     */
    void setShadow(boolean enabled, float shadowSize) {
        if (!enabled) {
            textPaint2.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        } else if (shadowSize < 0.0f) {
            shadowSize = textPaint2.getTextSize();
            float scale = (shadowSize * 3.0f) / 4.0f / baseTextSize;
            textPaint2.setShadowLayer(scale, scale, scale, (textPaint2.getColor() == -16777216) ? -14671840 : -16777216);
        } else {
            shadowSize = (shadowSize * 3.0f) / 4.0f / baseTextSize;
            textPaint2.setShadowLayer(shadowSize, shadowSize, shadowSize, (textPaint2.getColor() == -16777216) ? -14671840 : -16777216);
        }
        if (isSelecting != enabled) {
            isSelecting = enabled;
            invalidate();
        }
    }

    /**
     * Jumps to paragraph lineIndex: at offset charOffset, or at the first match of text from
     * there.
     */
    void seekTo(int lineIndex, int charOffset, String text) {
        this.lineIndex = lineIndex;
        scrollOffset = baseOffset;
        if (text == null) {
            moveToOffset(charOffset);
        } else {
            moveToText(charOffset, text);
        }
        invalidate();
    }

    // Moves to the given page unless already there (or, with checkBounds, already aligned to a page start).
    void showPage(int page, boolean samePage, boolean checkBounds, boolean noRedraw) {
        if (currentPage != page ||
                (linesPerPage != 0 && checkBounds && currentLine % linesPerPage != 0)) {
            currentPage = page;
            // Capped at the last cache line; samePage keeps the read-aloud start so reading
            // continues on the new page.
            currentLine = Math.min(linesPerPage * page, -1 + this.lineSource.cacheSize());
            lineIndex = lineSource.getNumber(currentLine);
            if (!samePage) {
                lastPage = -1;
                currentParagraph = -1;
            }
            highlightEnd = hitEndWord = -1;
            highlightStart = hitStartLine = -1;
            scrollOffset = baseOffset;
        }
        // refreshText invalidates only when the clock text changed, so a plain invalidate is
        // needed otherwise.
        boolean refreshed = refreshText(null);
        if (noRedraw) {
            if (!refreshed) {
                invalidate();
            }
            return;
        }
        if (!refreshed) {
            invalidate();
        }
        if (activity.slideMode) {
            activity.startTimer();
        }
    }

    /**
     * A different file is opened first and positioned behind a wait dialog by
     * PageDialogShowListener; the same file only seeks.
     */
    void openTextFile(String filePath, int startLine, int charOffset, String text) {
        if (filePath != null && !filePath.equals(document.getFilePath())) {
            String previousFile = null;
            if (document.getKind() == 1) {
                previousFile = document.getEntryName();
            }
            document.setFilePath(filePath);
            try {
                document.open(previousFile);
            } catch (Exception e) {
                return;
            }
            DialogInterface.OnShowListener listener = new PageDialogShowListener(this, startLine, charOffset, text);
            AppUtils.showWaitingDialog(activity, listener);
            return;
        }
        seekTo(startLine, charOffset, text);
    }

    /**
     * Switches the source, opens it and lays it out in the background from paragraph 0 behind a
     * wait dialog; false when the switch or the open fails.
     */
    boolean switchFile(final String filePath) {
        String previousFile = null;
        if (document.getKind() == 1) {
            previousFile = document.getEntryName();
        }
        if (!document.changeSource(filePath)) {
            return false;
        }
        try {
            document.open(previousFile);
        } catch (Exception e) {
            return false;
        }
        lineIndex = 0;
        scrollOffset = baseOffset;

        DialogInterface.OnShowListener listener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            document.init();
                        } catch (Exception e) {
                            AppUtils.dismissQuietly(dialog);
                            return;
                        }
                        activity.applyEmbeddedFont(true, activity.isEmbeddedFontActive());
                        refreshPage(0, null);
                        AppUtils.dismissQuietly(dialog);
                    }
                }, activity);
            }
        };
        AppUtils.showWaitingDialog(activity, listener);
        return true;
    }

    /**
     * Editing needs a local file outside the app cache with a text extension; each other case is
     * explained in a dialog.
     */
    void openCurrentFile(boolean promptIfReadOnly) {
        Uri uri = getTextInterface().getUri();
        if (!"file".equals(uri.getScheme())) {
            new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.edittext_unsupport1), false, false).resizeDialog();
            return;
        }
        if (uri.getPath().startsWith(activity.getCacheDir().getAbsolutePath())) {
            new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.edittext_unsupport2), false, false).resizeDialog();
            return;
        }
        final File file = new File(uri.getPath());
        if (!AppUtils.isTextExtension(AppUtils.getExtension(file.getName()))) {
            MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.editwarn2), false, false);
            dialog.resizeDialog();
            return;
        }
        // Paths under one of DriveChooser.files go through the write-permission check first. The
        // editor opens only once a URI is resolved. Otherwise a guide offers the tree picker with
        // request code 42.
        if (BookmarkChecker.isPathInList(file.getAbsolutePath(), DriveChooser.files)) {
            BookmarkChecker.checkWritePermission(file, activity, 6,
                    new BookmarkChecker.PermissionCallback() {
                        @Override
                        public void onUriUnresolved(final String str) {
                            new GuideDialog(activity, R.string.info) {
                                @Override
                                public void onCancelled() {
                                    if (secondaryClicked) {
                                        BookmarkChecker.openHelpPage(activity);
                                    }
                                }
                                @Override
                                public void onConfirmed() {
                                    BookmarkChecker.requestTreePicker(activity, BookmarkChecker.buildTreeUriFromPath(str), 42);
                                }
                            }.resizeDialog();
                        }
                        @Override
                        public void onUriResolved(Uri resolvedUri, String displayName) {
                            openEditor(promptIfReadOnly, file);
                        }
                    });
        } else {
            openEditor(promptIfReadOnly, file);
        }
    }

    /**
     * Shows the last page and returns the last cache line index, or 0 when there are no pages.
     */
    int previousPage() {
        int cacheSize = 0;
        if (this.pageCount > 0) {
            cacheSize = pageCount - 1;
            this.setView(cacheSize);
            cacheSize = this.lineSource.cacheSize() - 1;
        }
        return cacheSize;
    }

    /**
     * Action list; its entries depend on whether the document is an archive entry (kind 1) and has
     * an editable text extension. useAltAction, from a long press, makes the last entry open the
     * options screen and makes bookmark, search, read aloud and slideshow start from the touched
     * spot. A running slideshow stops first.
     */
    void showMenu(final boolean useAltAction) {
        if (activity.slideMode) {
            activity.slideMode = false;
            activity.stopSlideShow();
        }
        Resources res = activity.getResources();
        String[] items;
        Bitmap[] icons;
        String ext = AppUtils.getExtension(document.getName());
        final boolean isCompressed = document.getKind() == 1;
        final boolean isTextExt = AppUtils.isTextExtension(ext) && !"met".equals(ext);
        if (isCompressed) {
            if (useAltAction) {
                items = new String[]{activity.getString(R.string.selectact2), activity.getString(R.string.slide), activity.getString(R.string.showmenu)};
                icons = new Bitmap[]{IconBitmaps.getThemedZipIcon(res), IconBitmaps.getThemedUnknownIconAlt(res), IconBitmaps.getThemedFastSkipIcon(res)};
            } else {
                items = new String[]{activity.getString(R.string.selectact2), activity.getString(R.string.slide), activity.getString(R.string.info)};
                icons = new Bitmap[]{IconBitmaps.getThemedZipIcon(res), IconBitmaps.getThemedUnknownIconAlt(res), IconBitmaps.getThemedEpubIcon(res)};
            }
        } else if (useAltAction) {
            if (isTextExt) {
                items = new String[]{activity.getString(R.string.selectact1), activity.getString(R.string.selectact2), activity.getString(R.string.selectact3), activity.getString(R.string.tts), activity.getString(R.string.slide), activity.getString(R.string.edittext), activity.getString(R.string.showmenu)};
                icons = new Bitmap[]{IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedZipIcon(res), IconBitmaps.getThemedFastSkipMirrored(res), IconBitmaps.getThemedFolderIcon(res), IconBitmaps.getThemedUnknownIconAlt(res), IconBitmaps.getThemedFoldersIcon(res), IconBitmaps.getThemedFastSkipIcon(res)};
            } else {
                items = new String[]{activity.getString(R.string.selectact1), activity.getString(R.string.selectact2), activity.getString(R.string.selectact3), activity.getString(R.string.tts), activity.getString(R.string.slide), activity.getString(R.string.showmenu)};
                icons = new Bitmap[]{IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedZipIcon(res), IconBitmaps.getThemedFastSkipMirrored(res), IconBitmaps.getThemedFolderIcon(res), IconBitmaps.getThemedUnknownIconAlt(res), IconBitmaps.getThemedFastSkipIcon(res)};
            }
        } else {
            if (isTextExt) {
                items = new String[]{activity.getString(R.string.selectact1), activity.getString(R.string.selectact2), activity.getString(R.string.selectact3), activity.getString(R.string.tts), activity.getString(R.string.slide), activity.getString(R.string.edittext), activity.getString(R.string.info)};
                icons = new Bitmap[]{IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedZipIcon(res), IconBitmaps.getThemedFastSkipMirrored(res), IconBitmaps.getThemedFolderIcon(res), IconBitmaps.getThemedUnknownIconAlt(res), IconBitmaps.getThemedFoldersIcon(res), IconBitmaps.getThemedEpubIcon(res)};
            } else {
                items = new String[]{activity.getString(R.string.selectact1), activity.getString(R.string.selectact2), activity.getString(R.string.selectact3), activity.getString(R.string.tts), activity.getString(R.string.slide), activity.getString(R.string.info)};
                icons = new Bitmap[]{IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedZipIcon(res), IconBitmaps.getThemedFastSkipMirrored(res), IconBitmaps.getThemedFolderIcon(res), IconBitmaps.getThemedUnknownIconAlt(res), IconBitmaps.getThemedEpubIcon(res)};
            }
        }
        new ListDialog(activity, activity.getString(R.string.selectact), items, icons) {
            @Override
            public void onChosen() {
                switch (selectedIndex) {
                    case 0:
                        if (!isCompressed) {
                            if (useAltAction) {
                                bookmarkAtTouch();
                                return;
                            } else {
                                Intent intent = new Intent(activity, AddBookActivity.class);
                                intent.putExtra("class", "TextViewActivity");
                                intent.setFlags(67174400);
                                intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
                                activity.startActivityForResult(intent, 10);
                                return;
                            }
                        } else if (activity.isControlsVisible()) {
                            if (dragLeft) {
                                resetSpeech();
                                return;
                            } else {
                                ImageViewView.showArrowMenu(activity, TextPageView.this, activity.prevButton, activity.nextButton, activity.bottomButtons);
                                return;
                            }
                        } else {
                            showArrowSettingDialog();
                            return;
                        }
                    case 1: {
                        if (!isCompressed) {
                            if (activity.isControlsVisible()) {
                                if (dragLeft) {
                                    resetSpeech();
                                    return;
                                } else {
                                    ImageViewView.showArrowMenu(activity, TextPageView.this, activity.prevButton, activity.nextButton, activity.bottomButtons);
                                    return;
                                }
                            } else {
                                showArrowSettingDialog();
                                return;
                            }
                        }
                        SlideshowController slideshow = new SlideshowController(activity, currentPage, R.string.slideshow_desc2);
                        slideshow.resizeDialog();
                        return;
                    }
                    case 2:
                        if (isCompressed) {
                            if (useAltAction) {
                                activity.showOpt(null);
                                return;
                            } else {
                                TextViewActivity.openBlog(activity);
                                return;
                            }
                        }
                        // From the menu the last query is reused; from a long press the touched
                        // word starts the search.
                        showSearchDialog(!useAltAction);
                        return;
                    case 3:
                        // From the menu reading starts at the top line, from a long press at the
                        // touched line.
                        startSearch(!useAltAction);
                        return;
                    case 4:
                        SlideshowController slideshow;
                        if (useAltAction) {
                            // Start from the page of the touched line.
                            slideshow = new SlideshowController(activity,
                                    (Math.max(0, Math.min(linesPerPage - 1, (int) Math.ceil((touchPoint.y - baseOffset) / lineHeight))) + currentLine) / linesPerPage,
                                    R.string.slideshow_desc2);
                        } else {
                            slideshow = new SlideshowController(activity, currentPage, R.string.slideshow_desc2);
                        }
                        slideshow.resizeDialog();
                        return;
                    case 5:
                        if (isTextExt) {
                            openCurrentFile(!useAltAction);
                            return;
                        } else if (useAltAction) {
                            activity.showOpt(null);
                            return;
                        } else {
                            TextViewActivity.openBlog(activity);
                            return;
                        }
                    case 6:
                        if (useAltAction) {
                            activity.showOpt(null);
                            return;
                        } else {
                            TextViewActivity.openBlog(activity);
                            return;
                        }
                }
            }
        }.showDialog();
    }

    /**
     * Like showMenu, with font, color and character set settings at entries 2 to 4 for documents
     * that are not archive entries.
     */
    void showSubMenu(final boolean useAltAction) {
        if (activity.slideMode) {
            activity.slideMode = false;
            activity.stopSlideShow();
        }
        Resources r = activity.getResources();
        String[] labels;
        Bitmap[] icons;
        String ext = AppUtils.getExtension(document.getName());
        final boolean isCompressed = document.getKind() == 1;
        final boolean isTextExt = AppUtils.isTextExtension(ext) && !"met".equals(ext);
        if (isCompressed) {
            if (useAltAction) {
                labels = new String[]{activity.getString(R.string.selectact2), activity.getString(R.string.showmenu)};
                icons = new Bitmap[]{IconBitmaps.getThemedZipIcon(r), IconBitmaps.getThemedFastSkipIcon(r)};
            } else {
                labels = new String[]{activity.getString(R.string.selectact2), activity.getString(R.string.info)};
                icons = new Bitmap[]{IconBitmaps.getThemedZipIcon(r), IconBitmaps.getThemedEpubIcon(r)};
            }
        } else if (useAltAction) {
            if (isTextExt) {
                labels = new String[]{activity.getString(R.string.selectact1), activity.getString(R.string.selectact2), activity.getString(R.string.font_effect), activity.getString(R.string.colorsettings), activity.getString(R.string.charset), activity.getString(R.string.edittext), activity.getString(R.string.showmenu)};
                icons = new Bitmap[]{IconBitmaps.getThemedTextIcon(r), IconBitmaps.getThemedZipIcon(r), IconBitmaps.getThemedPdfIcon(r), IconBitmaps.getThemedPdfIconAlt(r), IconBitmaps.getThemedEpubIconAlt(r), IconBitmaps.getThemedFoldersIcon(r), IconBitmaps.getThemedFastSkipIcon(r)};
            } else {
                labels = new String[]{activity.getString(R.string.selectact1), activity.getString(R.string.selectact2), activity.getString(R.string.font_effect), activity.getString(R.string.colorsettings), activity.getString(R.string.charset), activity.getString(R.string.showmenu)};
                icons = new Bitmap[]{IconBitmaps.getThemedTextIcon(r), IconBitmaps.getThemedZipIcon(r), IconBitmaps.getThemedPdfIcon(r), IconBitmaps.getThemedPdfIconAlt(r), IconBitmaps.getThemedEpubIconAlt(r), IconBitmaps.getThemedFastSkipIcon(r)};
            }
        } else {
            if (isTextExt) {
                labels = new String[]{activity.getString(R.string.selectact1), activity.getString(R.string.selectact2), activity.getString(R.string.font_effect), activity.getString(R.string.colorsettings), activity.getString(R.string.charset), activity.getString(R.string.edittext), activity.getString(R.string.info)};
                icons = new Bitmap[]{IconBitmaps.getThemedTextIcon(r), IconBitmaps.getThemedZipIcon(r), IconBitmaps.getThemedPdfIcon(r), IconBitmaps.getThemedPdfIconAlt(r), IconBitmaps.getThemedEpubIconAlt(r), IconBitmaps.getThemedFoldersIcon(r), IconBitmaps.getThemedEpubIcon(r)};
            } else {
                labels = new String[]{activity.getString(R.string.selectact1), activity.getString(R.string.selectact2), activity.getString(R.string.font_effect), activity.getString(R.string.colorsettings), activity.getString(R.string.charset), activity.getString(R.string.info)};
                icons = new Bitmap[]{IconBitmaps.getThemedTextIcon(r), IconBitmaps.getThemedZipIcon(r), IconBitmaps.getThemedPdfIcon(r), IconBitmaps.getThemedPdfIconAlt(r), IconBitmaps.getThemedEpubIconAlt(r), IconBitmaps.getThemedEpubIcon(r)};
            }
        }
        new ListDialog(activity, activity.getString(R.string.selectact), labels, icons) {
            @Override
            public void onChosen() {
                switch (selectedIndex) {
                    case 0:
                        if (!isCompressed) {
                            if (useAltAction) {
                                bookmarkAtTouch();
                                return;
                            } else {
                                Intent intent = new Intent(activity, AddBookActivity.class);
                                intent.putExtra("class", "TextViewActivity");
                                intent.setFlags(67174400);
                                intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
                                activity.startActivityForResult(intent, 10);
                                return;
                            }
                        } else if (activity.isControlsVisible()) {
                            if (dragLeft) {
                                resetSpeech();
                                return;
                            } else {
                                ImageViewView.showArrowMenu(activity, TextPageView.this, activity.prevButton, activity.nextButton, activity.bottomButtons);
                                return;
                            }
                        } else {
                            showArrowSettingDialog();
                            return;
                        }
                    case 1:
                        if (!isCompressed) {
                            if (activity.isControlsVisible()) {
                                if (dragLeft) {
                                    resetSpeech();
                                    return;
                                } else {
                                    ImageViewView.showArrowMenu(activity, TextPageView.this, activity.prevButton, activity.nextButton, activity.bottomButtons);
                                    return;
                                }
                            } else {
                                showArrowSettingDialog();
                                return;
                            }
                        }
                        // For an archive entry, entry 1 is the last one: the options screen or the
                        // information page.
                        if (useAltAction) {
                            activity.showOpt(null);
                            return;
                        } else {
                            TextViewActivity.openBlog(activity);
                            return;
                        }
                    case 2:
                        activity.openFontSetup();
                        return;
                    case 3:
                        activity.openColorSetup();
                        return;
                    case 4:
                        activity.showCharsetSetup();
                        return;
                    case 5:
                        if (isTextExt) {
                            openCurrentFile(!useAltAction);
                            return;
                        } else if (useAltAction) {
                            activity.showOpt(null);
                            return;
                        } else {
                            TextViewActivity.openBlog(activity);
                            return;
                        }
                    case 6:
                        if (useAltAction) {
                            activity.showOpt(null);
                            return;
                        } else {
                            TextViewActivity.openBlog(activity);
                            return;
                        }
                }
            }
        }.showDialog();
    }
}
