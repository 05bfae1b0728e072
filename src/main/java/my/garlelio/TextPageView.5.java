package my.garlelio;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import my.maru2.R;

public class TextPageView extends View {
    static int READ_FLAGS = 1310740;
    static Typeface bold;
    static Typeface boldTypeface;
    static TextToSpeech tts;
    static Resources appResources;
    static int pageTurnCount;
    int charOffset;
    int pendingParagraph;
    int endType;
    int pendingOffset;
    boolean speechStarting;
    String currentOutput;
    DocumentSource fileSource;
    int lineIndex;
    boolean isSpeaking;
    int lastSpokenPos;
    float fontScale;
    private boolean boldEnabled;
    int flingVelocity;
    private boolean centered;
    private boolean autoNext;
    boolean controlsLocked;
    boolean autoAdvance;
    long eventTime;
    boolean ttsSkipFlag;
    protected boolean finishOnSave;
    protected boolean dirty;
    boolean flipping;
    int dividerWidth;
    boolean isForward;
    TextViewActivity activity;
    private boolean rubiShown;
    private SimpleDateFormat dateFormat;
    private String clockText;
    BitmapPool foreMap;
    BitmapPool backMap;
    boolean twoColumn;
    private boolean busy;
    boolean scrolling;
    boolean closingDialog;
    int columnOffset;
    int linesPerPage;
    Window window;
    int wrapWidth;
    private float baseOffset;
    String pageText;
    private float dragX;
    long lastDrawTime;
    private float scrollOffset;
    int downX;
    int downY;
    int chunkIndex;
    private int viewHeight;
    int currentPage;
    boolean dragLeft;
    int currentLine;
    boolean dragRight;
    int currentParagraph;
    final Paint textPaint2 = new Paint();
    final Paint infoPaint = new Paint();
    private final Paint highlightPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    protected float lineSpacing = 1.6F;
    int selectedLine = -1;
    CurlPoint curlPoint = new CurlPoint();
    int animCount;
    ArrayList<String> languageList;
    final Handler handler;
    HashMap<String, String> bookmarkCache;
    Runnable onSpeakDone;
    Matrix flipMatrix;
    int animStep;
    int pageStart;
    int pageEnd;
    private BitmapFactory.Options decodeOptions;
    private final Rect dirtyRect;
    private final Rect drawRect;
    int selectionStart;
    int selectionEnd;
    int selectionLine;
    private PointF touchStart;
    private PointF touchLast;
    TextLayouter lineSource;
    TextEllipsizer lineMapper;
    private PageLayoutHandler updateRunnable;

    private static class PageLayoutHandler extends Handler {
        private long lastTick;
        TextPageView owner;

        PageLayoutHandler(TextPageView view) {
            this.owner = view;
        }

        // Coalesces frequent redraw requests into at most one message per interval.
        void postThrottled() {
            long curTick = SystemClock.uptimeMillis();
            long elapsed = curTick - this.lastTick;
            long interval = TextPageView.defaultFontSize;
            this.lastTick = curTick;
            // Any queued request is dropped first, so at most one animation message is pending. A
            // call within the interval since the previous call is delayed, and a later call is
            // sent at once.
            removeMessages(0);
            if (elapsed < interval) {
                sendMessageDelayed(obtainMessage(0), TextPageView.defaultFontSize - (curTick - this.lastTick));
            } else {
                sendMessage(obtainMessage(0));
            }
        }

        @Override
        public void handleMessage(Message msg) {
            this.owner.animateFlip();
        }
    }

    void startSpeech(int startPage, int startPos, final DialogInterface dialog) {
        if (tts == null) {
            AppUtils.dismissQuietly(dialog);
            return;
        }
        this.endType = 0;
        // Stream type 3 is the music audio stream. The utterance id is the class name for every
        // call that uses this map.
        this.bookmarkCache.put("streamType", String.valueOf(3));
        this.bookmarkCache.put("utteranceId", getClass().getCanonicalName());
        // The language index is resolved once and cached in the static field. If no default can be
        // found, the dialog is closed and speech does not start.
        if (MainActivity.lastLang < 0
                && (MainActivity.lastLang = ListenerHolder.defaultLangIndex(this.languageList, this.activity)) < 0) {
            AppUtils.dismissQuietly(dialog);
            return;
        }
        String currentStr = "";
        // The list is read under its own monitor, as the voice list callback does. An index at or
        // past the size is ignored.
        synchronized (this.languageList) {
            if (MainActivity.lastLang < this.languageList.size()) {
                currentStr = this.languageList.get(MainActivity.lastLang);
            }
        }
        try {
            Resources resources;
            // Languages are matched by their localized display labels. Each match also switches
            // appResources to the resource set with index 0 to 3.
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
        String[] params = MainActivity.ttsSettings.split(":");
        // The speed setting maps linearly to the rate. 3 gives 1.0, 0 gives 0.4 and 8 gives 2.0.
        tts.setSpeechRate((Integer.parseInt(params[0]) + 2) / 5.0F);
        this.currentParagraph = startPage;
        this.charOffset = startPos;
        // Bit 1 of the option flags sets ttsSkipFlag, which also forces controlsLocked. Bit 0x400
        // locks the controls on its own. Without a fourth field both stay off.
        if (params.length > 3) {
            int settings = Integer.parseInt(params[3]);
            this.ttsSkipFlag = (settings & 1) != 0;
            this.controlsLocked = this.ttsSkipFlag || (settings & 0x400) != 0;
        } else {
            this.controlsLocked = false;
            this.ttsSkipFlag = false;
        }
        // When the third field is missing, auto next is on. When it is present, auto next is on
        // only for a positive value.
        this.autoNext = params.length < 3 || Integer.parseInt(params[2]) > 0;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextPageView.this.activity.applyScreenFlags(!TextPageView.this.ttsSkipFlag, true);
            }
        });
        this.lastSpokenPos = 0;
        this.lastDrawTime = 0L;
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                TextPageView.this.isSpeaking = false;
                TextPageView.this.activity.runOnUiThread(TextPageView.this.onSpeakDone);
            }

            @Override
            public void onError(String utteranceId) {
                TextPageView.this.isSpeaking = false;
            }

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
        // As the last step on the UI thread, this closes the waiting dialog, applies the pause and
        // lock state and starts reading. It runs only after all settings above are in place.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.dismissQuietly(dialog);
                TextPageView.this.activity.pauseTts(TextPageView.this.controlsLocked);
                TextPageView.this.advanceReading();
            }
        });
    }

    void adjustBottomBar(boolean show) {
        if (this.activity.isTtsBarShown() || show) {
            int bottomMargin = this.activity.playBottomPref;
            int distance;
            // playBottomPref holds the bottom margin in ten-thousandths of the view height, and a
            // negative value means unset, which centers the panel. With viewHeight 1920, centering
            // gives 960 px and stores 5000. A stored 2500 gives 480 px.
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

    void loadVoiceList(Activity activity, ListenerHolder.ListCallback listener, Runnable r) {
        AppUtils.runInBackground(new VoiceListLoader(this, activity, listener, r), activity);
    }

    void restartSpeech(int speed) {
        // animCount stays 2 while the rate is applied, so isSpeakingMode reports true for that
        // span, and it returns to 0 afterwards. ttsActive is cleared first so stopSpeech takes the
        // full stop path rather than the pause path.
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

    void showSpeechIdle() {
        this.dragRight = false;
        this.activity.playButton.setBackgroundResource(R.drawable.tts_playx);
        this.activity.ttsButton.setBackgroundResource(R.drawable.tts_setupx);
    }

    void beginSpeechSetup() {
        int cacheSize = this.lineSource.cacheSize();
        int tryStop = 0;
        // Empty text cannot be read aloud, so a notice is shown before any speech state changes.
        if (cacheSize == 0) {
            Context context = this.activity;
            Toast.makeText(context, context.getString(R.string.notext), 0).show();
            return;
        }
        stopSpeech();
        if (!this.activity.checkSilentMode()) {
            return;
        }
        // The loop waits at most 50 tries of 100 ms, about five seconds, and continues even if the
        // size never settles.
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
                            // An empty voice list means no usable language. The wait dialog is
                            // closed and the TTS error is shown.
                            if (list.size() == 0) {
                                AppUtils.dismissQuietly(dialog);
                                ShareUtils.showTtsErrorDialog(TextPageView.this.activity);
                                return;
                            }
                        }
                        TextViewActivity activity = TextPageView.this.activity;
                        activity.readAloud = true;
                        activity.ttsActive = false;
                        // Without a saved position, reading starts at the first visible line with
                        // offset 0.
                        if (activity.lastPage < 0) {
                            activity.lastPage = TextPageView.this.getVisibleFirst();
                            TextPageView.this.activity.lastLayout = 0;
                        }
                        // Mode 2 is later passed out by finishWithFile as the autonext extra.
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
            // The reading position is copied to the activity before the fields below are reset to
            // -1. Swapping these steps would save -1 instead of the spoken position.
            this.activity.lastPage = this.currentParagraph;
            this.activity.lastLayout = this.charOffset;
            this.pendingParagraph = -1;
            this.currentParagraph = -1;
            this.pendingOffset = -1;
            this.charOffset = -1;
            this.currentOutput = null;
            // A set ttsActive means a pause, so the notifier is kept and shows the paused state.
            // Otherwise the notifier is stopped, released and dropped.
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
            // The saved filter is applied back once and then cleared, so a second stop leaves it
            // alone. A saved value of 4 is cleared without being applied.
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
        // This runs whether or not speech was active.
        if (!isInUse()) {
            releaseSharedResources();
        }
    }

    boolean isReady() {
        return this.boldEnabled;
    }

    void placeTopBar(int y) {
        int barHeight = this.activity.bottomButtons.getHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.activity.bottomButtons.getLayoutParams();
        // The bar is centered on y, then clamped so at least 10 px stay free below and above it.
        // max is applied last, so on a view shorter than the bar the margin is 10. With viewHeight
        // 1000, barHeight 100 and y 300, the margin is 650 and is stored as 6500.
        int margin = params.bottomMargin = Math.max(10,
                Math.min(this.viewHeight - (barHeight + 10), this.viewHeight - (y + barHeight / 2)));
        this.activity.bottomButtons.setLayoutParams(params);
        this.activity.arrowStyle = margin * 10000 / this.viewHeight;
        this.activity.savePreferences();
    }

    boolean isViewSizeStable() {
        // pageTurnCount is compared as a height here. A value of zero or below counts as not
        // measured yet.
        int height = pageTurnCount;
        return height > 0 && height == this.viewHeight;
    }

    void placeBottomBar(int y) {
        int ttsHeight = this.activity.ttsPanel.getHeight();
        RelativeLayout.LayoutParams ttsParams = (RelativeLayout.LayoutParams) this.activity.ttsPanel.getLayoutParams();
        // Same clamping and storage as placeTopBar, applied to the speech panel and kept in
        // playBottomPref.
        int margin = ttsParams.bottomMargin = Math.max(10,
                Math.min(this.viewHeight - (ttsHeight + 10), this.viewHeight - (y + ttsHeight / 2)));
        this.activity.ttsPanel.setLayoutParams(ttsParams);
        this.activity.playBottomPref = margin * 10000 / this.viewHeight;
        this.activity.savePreferences();
    }

    void applyTextStyle(Typeface font, float size, float lineHeight, int margin, int vMargin, float skewScale, boolean updateLines) {
        // Nothing happens when no value changed, so repeat calls do not relayout. With updateLines
        // false, the style is set but lines are not relaid out or redrawn.
        if (this.textPaint2.getTypeface() == font && this.lineSpacing == lineHeight && this.textPaint2.getTextSize() == size
                && margin == getPaddingLeft() && vMargin == getPaddingTop() && skewScale == this.textPaint2.getTextScaleX()) {
            return;
        }
        setPadding(margin, vMargin, margin, vMargin);
        this.textPaint2.setTypeface(font);
        this.textPaint2.setTextSize(size);
        this.textPaint2.setTextScaleX(skewScale);
        this.lineMapper.setPaint(this.activity, this.infoPaint);
        this.lineSpacing = lineHeight;
        if (updateLines) {
            relayout();
            redrawText(0, null);
        }
    }

    boolean isItalic() {
        return this.textPaint2.getTextSkewX() != 0.0F;
    }

    void finishWithFile(Uri uri, boolean firstFile) {
        if (firstFile) {
            this.finishOnSave = true;
        }
        Intent data = new Intent();
        data.putExtra("file", uri.getPath());
        data.putExtra("viewer", "text");
        data.putExtra("closed", true);
        int displayMode = TextViewView.lastDisplayMode;
        // Only display modes 2 and 6 are forwarded to the caller.
        if (displayMode == 2 || displayMode == 6) {
            data.putExtra("autonext", displayMode);
        }
        // -1 is RESULT_OK. A firstFile source is deleted only after the activity is told to
        // finish.
        this.activity.setResult(-1, data);
        this.activity.finish();
        if (firstFile) {
            ShareUtils.deleteSharedFile(uri, this.activity);
        }
    }

    boolean isSpeakingMode() {
        int mode = this.animCount;
        // This reads as mode 2, or mode 5 with a nonzero fling velocity, because && binds tighter
        // than ||.
        return mode == 2 || mode == 5 && this.flingVelocity != 0;
    }

    void finishOrNext(boolean repeat) {
        // This guards against opening a second close prompt. The dialog buttons clear the guard.
        if (this.closingDialog) {
            return;
        }
        // The entry name is taken before next() moves the source, then handed to saveAndOpen.
        String closeCheck = this.fileSource.getKind() == 1 ? this.fileSource.getEntryName() : null;
        if (this.fileSource.next()) {
            saveAndOpen(true, closeCheck);
            return;
        }
        this.closingDialog = true;
        if (this.activity.ttsRunning) {
            stopSpeech();
            if (MainActivity.fileEndAction >= 0) {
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
        final Uri closeUri = this.fileSource.getUri();
        int endAction = MainActivity.fileEndAction;
        // Negative end actions close without a dialog, and only when repeat is set. -2 rewinds to
        // the start and keeps the file. Any other negative value closes with firstFile true, which
        // deletes the shared file.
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
        int flags = MainActivity.pageTurnFlags;
        // Any of these page-turn bits turns on the long-press help flag passed to either dialog.
        boolean longPressHelp = (flags & 0x40) != 0 || (flags & 0x200) != 0 || (flags & 0x1000) != 0 || (flags & 8) != 0;
        // The last-file dialog is used only for file URIs with a positive end action. Other URIs,
        // and action 0, get the plain close prompt.
        if ("file".equalsIgnoreCase(closeUri.getScheme()) && MainActivity.fileEndAction > 0) {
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

    void cleanup() {
        // Pending type 2 messages are dropped before the speech stops and the page bitmaps are
        // recycled.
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

    void turnPage(boolean forward) {
        DocumentSource source = this.fileSource;
        if (source == null) {
            return;
        }
        int count = source.getCount();
        String closeCheck = null;
        // A single-page source turns files instead of pages. Forward ends or moves to the next
        // file, and backward opens the previous one.
        if (count == 1) {
            if (forward) {
                finishOrNext(true);
            } else {
                if (this.fileSource.getKind() == 1) {
                    closeCheck = this.fileSource.getEntryName();
                }
                if (this.fileSource.previous()) {
                    saveAndOpen(false, closeCheck);
                }
            }
            return;
        }
        // A turn is ignored while a flip, an earlier turn or a drag is in progress.
        if (this.flipping || this.busy || this.dragLeft) {
            return;
        }
        stopSpeech();
        this.animCount = 3;
        this.isForward = forward;
        this.busy = true;
        int target = getNextPageStart(forward);
        // Flag values of 16 and above take the animated path. Bits 0x10, 0x20, 0x40 or 0x2000 use
        // the drag animation, and otherwise startFlip runs.
        if (MainActivity.pageTurnFlags >= 16) {
            if (forward) {
                // A target outside the cached lines marks the end of the text, so the view moves
                // on to the next file.
                if (target < 0 || this.currentLine < 0 || target >= this.lineSource.cacheSize()) {
                    finishOrNext(true);
                    this.busy = false;
                    return;
                }
            } else if (target < 0 || this.currentLine < 0 || target >= this.lineSource.cacheSize()) {
                this.busy = false;
                if (this.fileSource.getKind() == 1) {
                    closeCheck = this.fileSource.getEntryName();
                }
                if (this.fileSource.previous()) {
                    saveAndOpen(false, closeCheck);
                }
                return;
            }
            int flags = MainActivity.pageTurnFlags;
            if ((flags & 0x2000) == 0 && (flags & 0x10) == 0 && (flags & 0x20) == 0 && (flags & 0x40) == 0) {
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
                    return;
                }
            } else if (target < 0 || this.currentLine < 0 || target >= this.lineSource.cacheSize()) {
                this.busy = false;
                if (this.fileSource.getKind() == 1) {
                    closeCheck = this.fileSource.getEntryName();
                }
                if (this.fileSource.previous()) {
                    saveAndOpen(false, closeCheck);
                }
                return;
            }
            this.currentLine = target;
            // The page number is the line divided by lines per page, so line 45 with 20 lines per
            // page is page 2.
            this.currentPage = target / this.linesPerPage;
            this.scrollOffset = this.baseOffset;
            this.lineIndex = this.lineSource.getNumber(this.currentLine);
            invalidate();
        }
        if (this.activity.slideMode) {
            this.activity.startTimer();
        }
    }

    void showSearchDialog(final boolean forward) {
        if (this.lineSource.cacheSize() == 0) {
            Context context = this.activity;
            Toast.makeText(context, context.getString(R.string.notext), 0).show();
            return;
        }
        int searchType = MainActivity.searchType;
        // Whole-book search (3) applies only to EPUB and multi-chapter sources. Other sources fall
        // back to type 2.
        if (searchType == 3) {
            DocumentSource source = this.fileSource;
            if (!(source instanceof EpubSource) && !(source instanceof MultiChapterSource)) {
                searchType = 2;
            }
        }
        // A search type of 0 means the user is asked. A choice made with the ask-again box cleared
        // is saved as the new default.
        if (searchType > 0) {
            search(searchType, forward);
        } else {
            DocumentSource source = this.fileSource;
            if (!(source instanceof EpubSource) && !(source instanceof MultiChapterSource)) {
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

    void adjustTopBar(boolean show) {
        if (this.activity.isButtonBarShown() || show) {
            int bottomMargin = this.activity.arrowStyle;
            int distance;
            // Same scheme as adjustBottomBar, but arrowStyle holds the button bar's margin in
            // ten-thousandths of the height.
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
}
