package my.garlelio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.util.Date;

import my.maru2.R;

/**
 * Paged text view. currentPage and currentLine move together: showPage puts currentLine at
 * linesPerPage * currentPage, capped at the last line the layouter has cached.
 */
public class TextPageView extends View {
    static int defaultLayout = 3;
    static int defaultDpi = 160;
    /**
     * Besides its name, this value is the throttle interval in milliseconds for both handlers'
     * postThrottled.
     */
    static int defaultFontSize = 24;
    DocumentSource document;
    TextViewActivity activity;
    Bitmap pageBitmap;
    private boolean autoPlay;
    private String clockText;
    BitmapPool foreMap;
    boolean bookmarked;
    boolean isPending;
    boolean dirty;
    private boolean k0;
    boolean allowAnim;
    private float scrollOffset;
    private int backgroundColor;
    boolean closingDialog;
    boolean controlsLocked;
    boolean hasPendingTouch;
    TextEllipsizer lineMapper;
    int lineIndex;
    int chunkIndex;
    int contentState;
    private boolean isSelecting;
    private boolean autoNext;
    final Paint textPaint2 = new Paint();
    final Paint highlightPaint = new Paint();
    private final Paint highlightPaint2 = new Paint();
    private final Paint linePaint = new Paint();
    protected float lineSpacing = 1.6f;
    int lineHeight;
    private float baseOffset;
    private int viewWidth;
    long lastDrawTime;
    final Handler handler;
    static float baseTextSize = 24f;
    TextLayouter layouter;
    /**
     * -1 in hitStartLine, hitEndWord, highlightStart and highlightEnd means there is no hit or
     * highlight. showPage resets all four to -1 on a page change.
     */
    int hitStartLine = -1;
    int endType;
    int currentLine;
    int currentPage;
    int linesPerPage;
    boolean dragLeft;
    boolean dragRight;
    int currentParagraph;
    int pageCount;
    int lastPage;
    int columnOffset;
    int highlightStart = -1;
    int highlightEnd = -1;
    int animSpeed;
    int hitEndWord = -1;
    int pageTop;
    int pageBottom;
    int pageLineCount;
    CurlPoint curlStart = new CurlPoint();
    CurlPoint curlEnd = new CurlPoint();
    CurlPoint charPoints = new CurlPoint();
    int lastSpokenPos;
    boolean pendingLayout;
    Runnable onFinish;
    private InvalidateHandler touchHandler;
    private PageLayoutHandler redrawHandler;
    Runnable idleRunnable;
    protected boolean animating;
    boolean flipping;
    Window window;
    boolean dragThreshold;
    private PointF touchPoint;
    private PointF currentPoint;
    private Date dateHolder;
    private Path flingPath;
    private Path selectionPath;
    private Path clipPath;
    float[] hsvBuffer = new float[3];

    /**
     * Mutable x/y pair. equals compares the floats exactly, so a point only equals one with
     * identical coordinates.
     */
    private class CurlPoint {
        float pointX;
        float pointY;

        public CurlPoint() {}

        void set(float x, float y) {
            this.pointX = x;
            this.pointY = y;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CurlPoint) {
                CurlPoint other = (CurlPoint) obj;
                return other.pointX == this.pointX && other.pointY == this.pointY;
            }
            return false;
        }

        @Override
        public String toString() {
            return "(" + this.pointX + "," + this.pointY + ")";
        }
    }

    // Redraws the page when the clock text shown on it changes; returns whether it invalidated.
    boolean refreshText(String newText) {
        // Nothing is redrawn while a flip is running or before the view has a width.
        if (flipping || viewWidth <= 0) {
            return false;
        } else {
            // The low 8 bits of statusBar choose the clock format. 0 means no clock is shown, so
            // there is nothing to refresh.
            int clockMode = MainActivity.statusBar & 255;
            if (clockMode != 0 && document != null) {
                String text = formatClock(newText == null ? getClock() : newText, clockMode);
                // forceStatusRefresh redraws even when the formatted text has not changed. The
                // flag is cleared only on the branch that reloads bitmap 0.
                if (!text.equals(clockText) || MainActivity.forceStatusRefresh) {
                    if (MainActivity.forceStatusRefresh && 0 != MainActivity.backgroundImageMode) {
                        MainActivity.forceStatusRefresh = false;
                        loadBitmap(0);
                    }
                    clockText = text;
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
        // -16777216 equals Color.BLACK. Other colors get a highlight of the same hue at 90%
        // brightness, e.g. value 1.0 becomes 0.9. Black has no darker shade, so a fixed color is
        // used instead.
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

    void setItalic(boolean italic, boolean forceRefresh) {
        // Does nothing when the requested state already holds. forceRefresh also runs
        // refreshPage(0, null) before the redraw.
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
        // A redraw happens only when the enabled state flips. Changing only the size while enabled
        // does not invalidate here.
        if (isSelecting != enabled) {
            isSelecting = enabled;
            invalidate();
        }
    }

    void seekTo(int lineIndex, int charOffset, String text) {
        this.lineIndex = lineIndex;
        // Any seek restarts from the top offset. A null text seeks by character offset, otherwise
        // by the given text.
        scrollOffset = baseOffset;
        if (text == null) {
            seekToOffset(charOffset);
        } else {
            seekToText(charOffset, text);
        }
        invalidate();
    }

    // Moves to the given page unless already there (or, with checkBounds, already aligned to a page start).
    void showPage(int page, boolean samePage, boolean checkBounds, boolean noRedraw) {
        // With checkBounds, the same page is applied again when currentLine is not on a page
        // boundary. The linesPerPage != 0 test keeps the modulo from dividing by zero.
        if (currentPage != page ||
                (linesPerPage != 0 && checkBounds && currentLine % linesPerPage != 0)) {
            currentPage = page;
            // Example: 20 lines per page and page 5 gives line 100. With only 80 lines cached it
            // becomes 79. With an empty cache it is -1.
            currentLine = Math.min(linesPerPage * page, -1 + this.layouter.cacheSize());
            lineIndex = layouter.getNumber(currentLine);
            // A real page change forgets lastPage and currentParagraph. samePage keeps them.
            if (!samePage) {
                lastPage = -1;
                currentParagraph = -1;
            }
            highlightEnd = hitEndWord = -1;
            highlightStart = hitStartLine = -1;
            scrollOffset = baseOffset;
        }
        // refreshText may already have invalidated, so invalidate is only called when it did not.
        boolean refreshed = refreshText(null);
        // noRedraw only skips restarting the slide timer. The view is redrawn either way.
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

    void openTextFile(String filePath, int startLine, int charOffset, String text) {
        // The document is reopened only for a different path. For the same file, or a null path,
        // it only seeks.
        if (filePath != null && !filePath.equals(document.getFilePath())) {
            String previousFile = null;
            // For source type 1, the current entry name is handed to open().
            if (document.getSourceType() == 1) {
                previousFile = document.getEntryName();
            }
            document.setFilePath(filePath);
            try {
                document.open(previousFile);
            } catch (Exception e) {
                return;
            }
            // The seek is deferred to the listener, which runs once the waiting dialog is shown.
            DialogInterface.OnShowListener listener = new DialogShowListener(this, startLine, charOffset, text);
            AppUtils.showWaitingDialog(activity, listener);
            return;
        }
        seekTo(startLine, charOffset, text);
    }

    /**
     * Returns false when changeSource refuses the path or open throws. Returns true once loading
     * has been scheduled.
     */
    boolean switchFile(final String filePath) {
        String previousFile = null;
        if (document.getSourceType() == 1) {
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
        // The position is reset before loading, so the new file starts at line 0.
        lineIndex = 0;
        scrollOffset = baseOffset;

        DialogInterface.OnShowListener listener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // init runs off the UI thread after the waiting dialog appears. Font
                            // and page refresh follow it, and the dialog is dismissed last.
                            document.init();
                        } catch (Exception e) {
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

    void openCurrentFile(boolean promptIfReadOnly) {
        Uri uri = getTextInterface().getUri();
        // Only file: URIs can be edited. Other schemes get a warning and stop here.
        if (!"file".equals(uri.getScheme())) {
            new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.edittext_unsupport1), false, false).resizeDialog();
            return;
        }
        // Files under the app cache directory are refused, as are names without a text extension.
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
                                public void onCancel() {
                                    if (checked) {
                                        BookmarkChecker.openHelpPage(activity);
                                    }
                                }
                                @Override
                                public void onConfirm() {
                                    BookmarkChecker.requestTreePicker(activity, BookmarkChecker.buildTreeUriFromPath(str), 42);
                                }
                            }.showGuide();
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
     * Shows page pageCount - 1 and returns the index of the last cached line. When pageCount is 0
     * or less it does nothing and returns 0.
     */
    int previousPage() {
        int cacheSize = 0;
        if (this.pageCount > 0) {
            cacheSize = pageCount - 1;
            this.setView(cacheSize);
            cacheSize = this.layouter.cacheSize() - 1;
        }
        return cacheSize;
    }

    void showMenu(final boolean useAltAction) {
        if (activity.slideMode) {
            activity.slideMode = false;
            activity.stopSlideShow();
        }
        Resources res = activity.getResources();
        String[] items;
        Bitmap[] icons;
        String ext = AppUtils.getExtension(document.getName());
        // Items and icons must stay index-aligned. Which entry sits at each index in the switch
        // below depends on isCompressed and isTextExt, so changing one list means changing the
        // switch too.
        final boolean isCompressed = document.getContainerType() == 1;
        // The "met" extension is excluded, so it never gets the edittext entry.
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
                        // Index 0 is the arrow-settings entry for compressed documents. For the
                        // others it is the bookmark entry.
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
                        // In compressed documents index 1 is the slideshow entry, so those fall
                        // through to the slideshow below.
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
                        // Compressed documents have only three entries, so index 2 is their last
                        // one (showmenu or info).
                        if (isCompressed) {
                            if (useAltAction) {
                                activity.showOpt(null);
                                return;
                            } else {
                                TextViewActivity.openBlog(activity);
                                return;
                            }
                        }
                        showSearchDialog(!useAltAction);
                        return;
                    case 3:
                        startSearch(!useAltAction);
                        return;
                    case 4:
                        SlideshowController slideshow;
                        // Row = ceil((touch y - baseOffset) / lineHeight), clamped to
                        // 0..linesPerPage-1. Example: baseOffset 10, lineHeight 30, y 100 gives
                        // row 3. With currentLine 40 and 20 lines per page, (3 + 40) / 20 = page
                        // 2.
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
                        // Without the edittext entry, index 5 is the last entry (showmenu or
                        // info).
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

    void showSubMenu(final boolean useAltAction) {
        if (activity.slideMode) {
            activity.slideMode = false;
            activity.stopSlideShow();
        }
        Resources r = activity.getResources();
        String[] labels;
        Bitmap[] icons;
        String ext = AppUtils.getExtension(document.getName());
        // Same index scheme as showMenu. Compressed documents have just two entries, so index 1 is
        // their last one.
        final boolean isCompressed = document.getContainerType() == 1;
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

    /**
     * Runs invalidate on its owner's thread. Calls to postThrottled come through here instead of
     * invalidating directly.
     */
    private static class InvalidateHandler extends Handler {
        private long lastRedrawTime;
        TextPageView owner;

        InvalidateHandler(TextPageView owner) {
            this.owner = owner;
        }

        // Coalesces requests so that messages arrive at most about once per interval.
        void postThrottled() {
            long now = SystemClock.uptimeMillis();
            long gap = now - lastRedrawTime;
            long maxGap = defaultFontSize;
            lastRedrawTime = now;
            // Dropping the pending message turns a burst of calls into one delivery.
            removeMessages(0);
            // The timestamp is already set to now, so the delayed path always waits the full
            // defaultFontSize milliseconds. Calls closer together than that keep postponing
            // delivery until they pause. A call after a longer quiet gap is delivered at once.
            if (gap < maxGap) {
                sendMessageDelayed(obtainMessage(0), defaultFontSize - (now - lastRedrawTime));
            } else {
                sendMessage(obtainMessage(0));
            }
        }

        @Override
        public void handleMessage(Message msg) {
            owner.invalidate();
        }
    }

    /**
     * Same throttling as InvalidateHandler, but each delivery runs animateFlip on the owner.
     */
    private static class PageLayoutHandler extends Handler {
        private long lastTick;
        TextPageView owner;

        PageLayoutHandler(TextPageView owner) {
            this.owner = owner;
        }

        // Coalesces requests so that messages arrive at most about once per interval.
        void postThrottled() {
            long now = SystemClock.uptimeMillis();
            long gap = now - lastTick;
            long maxGap = defaultFontSize;
            lastTick = now;
            // Dropping the pending message turns a burst of calls into one animateFlip.
            removeMessages(0);
            // The timestamp is already set to now, so the delayed path always waits the full
            // defaultFontSize milliseconds. A steady stream of calls keeps pushing the next frame
            // back.
            if (gap < maxGap) {
                sendMessageDelayed(obtainMessage(0), defaultFontSize - (now - lastTick));
            } else {
                sendMessage(obtainMessage(0));
            }
        }

        @Override
        public void handleMessage(Message msg) {
            owner.animateFlip();
        }
    }
}
