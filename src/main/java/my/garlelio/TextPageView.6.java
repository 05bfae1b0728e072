package my.garlelio;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import my.maru2.R;

public class TextPageView extends View {
    static int smallStep = 8;
    static int largeStep = 20;
    static Typeface penTypeface;
    static Typeface boldTypeface;
    static Typeface serifTypeface;
    static String embeddedFontName;
    static int pageTurnCount;
    static HashMap<String, Typeface> embeddedFonts = new HashMap<>();
    static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
    int charOffset;
    int lastPage;
    int endType;
    int charCount;
    int lastSpokenPos;
    DocumentSource document;
    int lineIndex;
    float fontScale;
    int flingVelocity;
    boolean twoColumn;
    long flingStartTime;
    boolean scrolling;
    protected boolean finishOnSave;
    TextViewActivity activity; // parent activity
    Bitmap pageBitmap;
    private boolean controlVisible;
    private SimpleDateFormat dateFormat;
    private String clockText;
    BMP foreMap;
    BMP backMap;
    boolean bookmarked;
    boolean initialized;
    boolean isPending;
    boolean pageScheduled;
    private boolean blinking;
    boolean allowAnim;
    private int backgroundColor;
    boolean imeVisible;
    int lineHeight;
    String currentPath;
    int linesPerPage;
    Window window;
    private float baseOffset;
    int contentState;
    String speechKey;
    private float footerSize;
    long lastDrawTime;
    int charOffsetInPage;
    private float scrollOffset;
    int pageCount;
    int lastTopLine;
    int initialStart;
    boolean justify;
    private int viewHeight;
    private int viewWidth;
    int currentPage;
    int currentLine;
    boolean closingDialog;
    int currentParagraph;
    ImageView clockView;
    final Paint textPaint2 = new Paint();
    protected float lineSpacing = 1.6f;
    float[] hsvBuffer = new float[3];
    int hitStartLine = -1;
    int highlightStart = -1;
    int highlightEnd = -1;
    int hitEndWord = -1;
    CurlPoint cornerPoint = new CurlPoint();
    CurlPoint curlEnd = new CurlPoint();
    int animCount;
    int flingSteps;
    final ArrayList<Integer> lineBreaks;
    int dragThreshold;
    String[] speechParts;
    private final Rect clipRect;
    int startX;
    int startY;
    private Date dateHolder;
    private PointF touchPoint;
    private PointF currentPoint;
    long downTime;
    long lastEventTime;
    LineEllipsizer lineSource;
    TextEllipsizer lineMapper;
    private Path selectionPath;
    private InvalidateHandler touchHandler;
    private PageLayoutHandler redrawHandler;

    /**
     * Runs only while animCount is 2 or 5 (flingStep sets 5). f is the scroll distance in pixels;
     * positive moves toward the start of the text.
     */
    synchronized void scrollLines(float f, boolean allowNext) {
        if (animCount != 2 && animCount != 5)
            return;

        flingStartTime = SystemClock.uptimeMillis();

        // At the top line and scrolling back: the first step of a gesture (flingSteps 0) opens the
        // previous document once. flingSteps becomes -1 so later steps of the same gesture do not
        // repeat it; those steps stop the animation instead.
        if (currentLine == 0 && f > 0 && lastSpokenPos == 0) {
            if (flingSteps == 0) {
                flingSteps = -1;

                String s1 = null;
                // The entry name is passed only for format 1 documents.
                if (document.getFormat() == 1)
                    s1 = document.getEntryName();

                if (document.previous()) {
                    this.saveAndOpen(false, s1);
                }
            } else {
                blinking = true;
                animCount = 0;
            }
        } else if (currentLine == lastTopLine && f < 0) {
            // At the last top line, the end is acted on only once the partial-line offset is used
            // up and nextFileAction is not negative.
            if ((int) scrollOffset <= (int)this.baseOffset && MainActivity.nextFileAction >= 0) {
                blinking = true;
                animCount = 0;
                stopSpeech();

                if (allowNext && flingSteps == 0)
                    finishOrNext(true);
            }
        } else {
            stopSpeech();

            // Splits the accumulated offset into whole lines plus a remainder that is kept between
            // -lineHeight and 0. Example: lineHeight 40, fontScale -10, f 25 gives sum 15,
            // lineDelta 0, remainder 15; that is positive, so it becomes -25 with lineDelta 1.
            int lineDelta = (int)((fontScale + f) / (float) lineHeight);
            fontScale = (fontScale + f) % (float) lineHeight;

            if (fontScale > 0f) {
                fontScale -= lineHeight;
                ++lineDelta;
            }

            int line = currentLine;
            // Target top line, clamped to 0..lastTopLine.
            int pos = Math.max(0, Math.min(lastTopLine, line - lineDelta));

            line = 0;
            // At line 0 with no remaining offset, the offset snaps to baseOffset. At lastTopLine
            // while moving forward, it also snaps, so the view cannot scroll past the end.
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

            // A jump of more than one page away is not taken. In that case the view moves a single
            // line in the scroll direction, so a large f cannot skip text.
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
            // Cached page, paragraph and highlight state are reset so the next draw recomputes
            // them.
            lastPage = -1;
            currentParagraph = -1;
            highlightStart = -1;
            hitStartLine = -1;
            hitEndWord = -1;
            highlightEnd = -1;
            activity.lastPage = -1;
            activity.lastLayout = -1;
            flingSteps += 1;

            invalidate();
        }
    }

    /**
     * Returns true while the fling continues. The distance is velocity in pixels per second times
     * the elapsed time. Example: velocity 1200 and 50 ms since the last step give 60 px. Velocity
     * then drops by dragThreshold per step, and the fling ends once it is no larger than
     * dragThreshold.
     */
    boolean flingStep(boolean allowNext) {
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
            // lineBreaks is shared, so it is cleared under its own lock.
            synchronized (this.lineBreaks) {
                lineBreaks.clear();
            }

            animCount = 0;
            return false;
        }
    }

    // splits the text at every single space, keeping empty parts
    String[] splitBySpace(String speechText) {
        // Empty input gives one empty part, and the buffer is not touched.
        if (speechText.length() == 0) {
            String[] empty = new String[]{""};
            return empty;
        } else {
            // n characters hold at most n spaces, so there are at most n+1 parts; the buffer is
            // grown to that size.
            if (speechText.length() >= speechParts.length) {
                speechParts = new String[speechText.length() + 1];
            }

            int startPos = 0;
            for (int index = 0; ; ++index) {
                // indexOf returns -1 when no space is left, and the rest then becomes the last
                // part. Example: "a  b" gives ["a", "", "b"], and "a " gives ["a", ""].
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

    Bitmap createHeaderBitmap(int iconColor) {
        // A color of 0 means the color is picked from STATE_HEADER. When bit 0x1000000 is set, the
        // text color is used.
        if (iconColor == 0) {
            if ((MainActivity.STATE_HEADER & 0x1000000) != 0) {
                iconColor = textPaint2.getColor();
            } else iconColor = getHeaderColor();
        }

        return IconBitmaps.buildProgressIcon(activity, iconColor, backgroundColor);
    }

    // lays out the document text into lines; returns false and sets contentState when not possible
    boolean layoutLines(LineEllipsizer lineSource) {
        if (document == null) {
            return false;
        }
        // Two columns take four paddings (outer and inner sides) and split the rest. Example:
        // width 1000 and padding 20 give 460 per column, or 960 with one column.
        int paintWidth = twoColumn ? (viewWidth - getPaddingLeft() * 4) / 2 : viewWidth - getPaddingLeft() * 2;

        int elideWidth;
        Typeface typeface = textPaint2.getTypeface();
        int elideMethod = 0;

        // Embedded fonts use method 2 and built-in typefaces method 1 with a measured sample
        // width. Any other typeface uses method 0.
        if (embeddedFonts.values().contains(typeface)) {
            elideMethod = 2;
            elideWidth = 0;
        } else if (typeface == boldTypeface || typeface == sansTypeface || typeface == serifTypeface) {
            elideMethod = 1;
            elideWidth = allowAnim ? TextEllipsizer.measureSampleWidth(activity, textPaint2) : (int)(textPaint2.measureText("\uac00") * 100);
        } else elideWidth = 0;

        lineSource.clearCaches();
        // Byte 1 of LINE_STYLESHEET: 2 turns on justify, and any nonzero value sets the last setup
        // flag.
        this.justify = (MainActivity.LINE_STYLESHEET >> 8 & 0xff) == 2;
        lineSource.setup(document, textPaint2, elideMethod, elideWidth, paintWidth, (MainActivity.LINE_STYLESHEET >> 8 & 0xff) > 0);

        int state;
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
                // Load progress sits above the low byte. Example: 40% gives (40 << 8) | 5 = 10245.
                if (state < 100) {
                    this.contentState = state << 8 | 5;
                    return false;
                }
            }
        }
        float textSize = textPaint2.getTextSize();
        // Example: text size 30 and spacing 1.6 give lineHeight 48.
        this.lineHeight = (int) (textPaint2.getTextSize() * lineSpacing);
        if (activity.hasEmbeddedFonts && (MainActivity.STATE_EXTFONT & 0x8000) != 0) {
            lineSource.setSize(paintWidth, viewHeight - (getPaddingTop() * 2 + (int) getStatusBarPos()), (int) textSize, lineHeight);
        }
        try {
            lineSource.readAll();
        } catch (Exception ex) {
            lineSource.clearCaches();
            // The activity is finished only when the failing source is the one this view displays.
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

        // No lines produced counts as empty content (state 3).
        if (lineSource.cacheSize() == 0) {
            this.contentState = 3;
            return false;
        } else {
            return true;
        }
    }

    int getLineTop(int line) {
        // Lines above currentLine give negative offsets, so a line's top can lie above the visible
        // area.
        return (int)((float) getPaddingTop() + getStatusBarPos() + footerSize * 2f / 5f + (line - currentLine) * lineHeight);
    }

    void moveToNextPageStart() {
        int pos = getNextPageStart(false);
        // getNextPageStart can return a negative value or one past the end, and then nothing
        // moves.
        if (pos >= 0 && pos < lineSource.cacheSize()) {
            int line = currentLine = pos;
            currentPage = line / linesPerPage;

            lineIndex = lineSource.getNumber(line);
        }
    }

    @SuppressLint("NewApi")
    void updateMenuState() {
        if ((MainActivity.AUDIO_STYLESHEET & 0xff) == 1) {
            if (activity.menuButton != null && activity.menuButton2 != null) {
                activity.menuButton2.setVisibility(View.GONE);
                this.showHeader();
            }
        } else if ((MainActivity.AUDIO_STYLESHEET & 0xff) != 2 && (MainActivity.AUDIO_STYLESHEET & 0xff) != 4) {
            if ((MainActivity.AUDIO_STYLESHEET & 0xff) == 3 && activity.menuButton != null && activity.menuButton2 != null) {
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

        switch (MainActivity.STATE_HEADER & 0xff) {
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

    String getFileLine() {
        // Format is "lineIndex:charOffsetInPage", or "-1:" plus the offset when finishOnSave is
        // set. It is "0:0" when no line is laid out at currentLine.
        return this.lineSource != null && this.currentLine < this.lineSource.cacheSize() ?
                (this.finishOnSave ? "-1:" : this.lineIndex + ":") + this.charOffsetInPage : "0:0";
    }

    int getHeaderColor() {
        // The first constant is returned for low brightness (value at most 0.6) or for hue 200 to
        // 280 with saturation at least 0.4.
        return this.hsvBuffer[2] <= 0.6f || this.hsvBuffer[0] >= 200f && this.hsvBuffer[0] <= 280f && this.hsvBuffer[1] >= 0.4f ?
                -11385 : -13421773;
    }

    int getLastLine() {
        // Ends at the last line of the page that contains currentLine, clamped to the last cached
        // line. Example: 20 lines per page and currentLine 25 give 39.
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
        // paragraph counts lines from currentLine, so the label passed is the 1-based position on
        // the page.
        for (int line = this.currentLine, paragraph = 0; line <= lastLine; ++line, ++paragraph) {
            String str = this.lineSource.getText(line);
            // Blank lines and lines starting with markerChar are skipped.
            if (str != null && str.trim().length() > 0 && str.charAt(0) != BookReader.markerChar) {
                int prevParagraph = this.lineSource.getNumber(line);

                SearchActivity2.SearchResult result = new SearchActivity2.SearchResult(str, line, prevParagraph, this.countLeadingChars(this.lineSource, prevParagraph, this.currentLine + paragraph), String.valueOf(paragraph + 1), null);
                items.add(result);
            }
        }

        return items;
    }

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
        } else if (embeddedFonts.containsValue(typeface)) {
            return embeddedFontName != null ? "embed" + embeddedFontName : "embed";
        } else {
            return "custom";
        }
    }

    int getVisibleFirst() {
        // Once more than a quarter of the top line has scrolled off, the next line counts as
        // first. Example: lineHeight 48 gives a threshold of 12.
        return this.currentLine + (-this.fontScale > (float) (this.lineHeight / 4) ? 1 : 0);
    }

    int getYellowColor() {
        if (this.getHeaderColor() != -11385) {
            float[] hsv = new float[3];
            // The hue is turned 180 degrees, and saturation and value are shifted by 0.8, wrapping
            // at 1. Example: saturation 0.5 becomes 0.3.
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
    void clearHighlight() {
        this.highlightStart = -1;
        this.hitStartLine = -1;
        this.hitEndWord = -1;
        this.highlightEnd = -1;
        this.lastPage = -1;
        this.currentParagraph = -1;
        this.markBitmapsFree();

        this.invalidate();
    }

    void releaseBitmaps() {
        this.initialized = false;
        this.animCount = 0;
        // Bitmaps are recycled before their holders are dropped, and initialized is cleared so
        // they get recreated.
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

    void resetCurl() {
        this.initCurl();
    }

    void resetPageTurnCount() {
        pageTurnCount = 0;
    }

    void reload() {
        this.loadText(this.charOffsetInPage, null);
    }

    void markBitmapsFree() {
        if (this.foreMap != null) {
            this.foreMap.markFree();
        }

        if (this.backMap != null) {
            this.backMap.markFree();
        }

    }

    void loadText(int targetPage, String targetAnchor) {
        try {
            if (lineSource != null) {
                lineSource.clearCaches();
            }
            // Only content type 2 is laid out into lines. Every other type is shown as a single
            // page.
            if (document.getContentType() == 2) {
                // isPending stays false during layout and becomes true only after positioning
                // succeeds.
                isPending = false;

                if (bookmarked = layoutLines(lineSource)) {
                    contentState = 0;

                    computePages();
                } else {
                    // The low byte of contentState holds the state kind. A nonzero value means
                    // there is a status to draw.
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

                // A negative target opens at the last top line, with the speech offsets set to -1.
                if (targetPage < 0) {
                    currentLine = lastTopLine;

                    computeCharOffset();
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
                    moveToAnchor(targetPage, targetAnchor);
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

                    int fmt = document.getContentType();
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

        // Layout may run off the UI thread, so the redraw, speech restart or slide scheduling is
        // posted to it.
        activity.runOnUiThread(task);
    }

    void startReading(final int startLine, final int charOffsetInLine) {
        endType = 0;
        // Speech starts at startLine, at charOffsetInLine characters into it.
        currentParagraph = startLine;
        charOffset = charOffsetInLine;

        advanceReading();
    }
}
