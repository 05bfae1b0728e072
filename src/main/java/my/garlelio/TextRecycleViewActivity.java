package my.garlelio;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import my.maru2.R;

/**
 * The scroll-mode text reader: the laid-out lines of textSource are cut into pages of
 * linesPerPage lines, and each page is one MyView2 item of a vertical MyRecylerView. The reading
 * place is kept per file as the paragraph number and the character offset in that paragraph.
 */
public class TextRecycleViewActivity extends Activity {
	static TextRecycleViewActivity instance;
	static TextToSpeech tts;
	static float density = 1.0F;
	/** Set by the settings screen when only the status line changed; applied on resume. */
	static boolean pendingRefresh;
	/** Do-not-disturb filter in force before silent reading started, restored when it stops. */
	static Integer savedInterruptionFilter;

	// views
	MyRecylerView recyclerView;
	LinearLayoutManager layoutManager;
	PageAdapter adapter;
	View topBar;
	View bottomBar;
	View menuButton;
	View menuButton2;
	TextView fileNameView;
	TextView timeView;
	TextView pageView;
	ImageView batteryView;
	ImageButton playButton;
	Bitmap batteryBitmap;

	// text and layout
	DocumentSource textSource;
	/** The laid-out lines; a reload lays out into a new one and swaps it in on the UI thread. */
	TextLayouter textLines = new TextLayouter();
	final Paint paint = new Paint();
	int viewWidth;
	int viewHeight;
	int paintWidth;
	int pageHeight;
	int lineHeight = 1;
	int linesPerPage = 1;
	int currentLine;
	int currentPage;
	int pageCount;
	int sidePadding;
	int topPadding;
	int contentTop;
	int halfLineOffset;
	boolean twoColumn;
	boolean wrapLines = true;
	float textSize;
	float lineSpacing = 1.5F;
	int textColor = -2236963;
	int bgColor = 0xff1e1e1e;
	String backgroundSpec = "#ff1e1e1e";
	/** "sans-serif", "serif", "hui", "pen", "custom" (customFontPath) or "embed" (embedName). */
	String fontType = "sans-serif";
	String customFontPath = "";
	String embedName;
	boolean bold;
	boolean italic;
	boolean shadow;
	boolean underline;
	/** The text being spoken; MyView2.speakPending fills it while an utterance starts. */
	String pageInfo;
	final MyView2.Selection selection = new MyView2.Selection();
	/** Reading place: paragraph number and character offset inside that paragraph. */
	int posParagraph;
	int posOffset;
	int anchorLine = -1;
	boolean needScroll;
	int startPage;

	// text to speech
	boolean ttsActive;
	boolean ttsVisible;
	boolean ttsBusy;
	boolean ttsPaused;
	/** True while a reading run is going on; MyView2 speaks ttsText when a page is drawn. */
	boolean ttsPausedFlag;
	boolean ttsHideUi;
	String ttsText;
	boolean ttsAutoNext;
	int ttsState;
	final HashMap<String, String> ttsParams = new HashMap<String, String>();
	final ArrayList<String> ttsLanguages = new ArrayList<String>();
	ListenerHolder ttsPlayer;
	int savedPage;
	int savedLine;
	BackgroundMusic mediaButtonHandler;
	SpeechNotifier speechNotifier;
	final Runnable ttsDoneTask = new Runnable() {
		@Override
		public void run() {
			if (!ttsActive || ttsPaused) return;
			int next = selection.endLine + 1;
			if (next >= textLines.cacheSize()) {
				stopTts();
				showEndOfFile(true);
			} else {
				speakFrom(next);
			}
		}
	};

	// other state
	boolean slideMode;
	int slidePage;
	boolean slideRunning;
	boolean activityDone;
	long lastTouchTime;
	boolean endOfFile;
	/** Set when a setting changed that needs the screen built again; applied on resume. */
	boolean locked;
	boolean isEpub;
	boolean nextFlag;
	boolean needsReload;
	boolean reloadPending;
	/** Set once the open file was deleted from the end-of-file dialog. */
	boolean shadowEnabled;
	boolean dragged;
	/** Between onStart and onStop; pages are drawn (and speak) only then. */
	boolean visible;
	final Handler handler = new Handler(Looper.getMainLooper());

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			MainActivity.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			MainActivity.batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			MainActivity.batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			MainActivity.batteryChanged = true;
			updateStatusBar();
		}
	};

	private final Runnable slideTick = new Runnable() {
		@Override
		public void run() {
			if (!slideRunning || activityDone) return;
			int page = currentPageIndex() + 1;
			if (page >= pageCount) {
				stopSlide();
				showEndOfFile(true);
				return;
			}
			scrollToPage(page);
			handler.postDelayed(this, slideDelay());
		}
	};

	private final Runnable clockTick = new Runnable() {
		@Override
		public void run() {
			updateStatusBar();
			handler.postDelayed(this, 30000);
		}
	};

	// ---------------------------------------------------------------- pages

	static class PageHolder extends RecyclerView.ViewHolder {
		final MyView2 page;

		PageHolder(MyView2 v) {
			super(v);
			page = v;
		}
	}

	class PageAdapter extends RecyclerView.Adapter<PageHolder> {
		@Override
		public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			MyView2 v = (MyView2) LayoutInflater.from(TextRecycleViewActivity.this).inflate(R.layout.textrecycle_page, parent, false);
			return new PageHolder(v);
		}

		@Override
		public void onBindViewHolder(PageHolder holder, int position) {
			MyView2 v = holder.page;
			// Before the list has its size the screen's size stands in.
			int w = viewWidth > 0 ? viewWidth : getResources().getDisplayMetrics().widthPixels;
			int h = viewHeight > 0 ? viewHeight : getResources().getDisplayMetrics().heightPixels;
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			if (lp.height != h) {
				lp.height = h;
				v.setLayoutParams(lp);
			}
			v.setSize(w, h);
			// Only the page holding the selection gets a copy of it.
			if (selection.pageIndex == position) {
				selection.copyTo(v.selection);
			} else {
				v.resetSelection();
			}
			v.imageMode = textLines.cacheSize() == 0 && textSource != null && textSource.getType() != 1 ? 3 : 0;
			v.setView(position);
		}

		@Override
		public int getItemCount() {
			return pageCount;
		}
	}

	// ---------------------------------------------------------------- life cycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		density = getResources().getDisplayMetrics().density;
		SharedPreferences pref = getSharedPreferences("guelga-pref", 0);
		if (MainActivity.instance == null) {
			MainActivity.initStorage(this);
			MainActivity.loadSettings(pref);
		}
		AppUtils.applyTheme(this, false);
		selection.clear();
		loadStyle(pref);
		// Full screen, orientation and brightness as the paged reader applies them.
		final View decorView = getWindow().getDecorView();
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullscreenMode == 2) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
				});
			}
		}
		setRequestedOrientation(MainActivity.orientation == 4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : MainActivity.orientation);
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
		setContentView(R.layout.textrecycle);
		recyclerView = (MyRecylerView) findViewById(R.id.recycleview);
		topBar = findViewById(R.id.ihead);
		timeView = (TextView) topBar.findViewById(R.id.itime);
		fileNameView = (TextView) topBar.findViewById(R.id.ifile);
		pageView = (TextView) topBar.findViewById(R.id.ipage);
		batteryView = (ImageView) topBar.findViewById(R.id.ibattery);
		bottomBar = findViewById(R.id.ttsbar);
		playButton = (ImageButton) findViewById(R.id.ttsplay);
		menuButton = findViewById(R.id.menub);
		menuButton2 = findViewById(R.id.menub2);
		ShareUtils.applyEllipsize(fileNameView, true);
		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new PageAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView rv, int state) {
				if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
					dragged = true;
				} else if (state == RecyclerView.SCROLL_STATE_IDLE) {
					// A drag that ends with nothing more below it reached the end of the text.
					if (dragged && pageCount > 0 && !rv.canScrollVertically(1) && !ttsActive) {
						showEndOfFile(false);
					}
					dragged = false;
				}
			}

			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				int page = currentPageIndex();
				if (page >= 0 && page != currentPage) {
					currentPage = page;
					currentLine = Math.min(page * linesPerPage, Math.max(0, textLines.cacheSize() - 1));
					updateStatusBar();
				}
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTtsPause();
			}
		});
		findViewById(R.id.ttsstop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopTts();
			}
		});
		prepareStatusBar();
		updateBottomBar(isTtsButtonShown());
		openDocument(getIntent());
	}

	/** Takes the document from the launcher or prepares it from the intent, off the UI thread. */
	private void openDocument(final Intent intent) {
		final boolean fromLauncher = intent.getBooleanExtra("fromlauncher", false);
		AppUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				DocumentSource src = null;
				File file = (File) intent.getSerializableExtra("file");
				try {
					if (fromLauncher) {
						if (TextViewLauncher.pendingResult != null) src = TextViewLauncher.pendingResult.source;
					} else if (file != null) {
						// An archive entry or a book comes prepared by the file browser.
						String ext = AppUtils.getExtension(file.getName());
						if (MainActivity.archiveViewer != null && (intent.getBooleanExtra("archive", false) || "epub".equalsIgnoreCase(ext))) {
							src = MainActivity.archiveViewer;
							MainActivity.archiveViewer = null;
						} else {
							src = TextViewActivity.openFile(TextRecycleViewActivity.this, file, textColor, false);
						}
					}
				} catch (Exception e) {
					src = null;
				}
				if (src == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TextRecycleViewActivity.this, R.string.cannotview, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					return;
				}
				final DocumentSource source = src;
				synchronized (TextRecycleViewActivity.this) {
					textSource = source;
					isEpub = source instanceof BookReader;
					nextFlag = source.getKind() == 1 || isEpub;
					restorePosition(intent.getStringExtra("start"));
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fileNameView.setText(source.getName());
						if (intent.getBooleanExtra("edit", false)) openEdit();
					}
				});
				relayout();
			}
		}, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		visible = true;
	}

	@Override
	public void onStop() {
		visible = false;
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		if (locked) {
			// Settings that change the screen itself rebuild the activity; the place is saved in
			// onPause and read again in onCreate.
			locked = false;
			recreate();
			return;
		}
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		handler.post(clockTick);
		if ((needsReload || reloadPending) && textSource != null) {
			needsReload = false;
			reloadPending = false;
			reload(false);
		}
		if (pendingRefresh) {
			pendingRefresh = false;
			prepareStatusBar();
		}
		updateMenuButtons();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			unregisterReceiver(batteryReceiver);
		} catch (Exception ignored) {
		}
		handler.removeCallbacks(clockTick);
		if (slideMode) {
			slideMode = false;
			stopSlide();
		}
		savePlace();
		saveStyle();
		if (isFinishing()) stopTts();
	}

	@Override
	public void onDestroy() {
		activityDone = true;
		handler.removeCallbacksAndMessages(null);
		if (instance == this) {
			stopTts();
			if (tts != null) {
				tts.shutdown();
				tts = null;
			}
			instance = null;
		}
		if (textSource != null && isFinishing()) textSource.close();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 15) {
			// The editor saved the file: lay it out again at the same place.
			if (resultCode == RESULT_OK) reload(false);
		} else if (requestCode == 42) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				BookmarkChecker.setAllowedUri(this, data.getData(), true);
				openEdit();
			}
		} else if (requestCode == 11 && data != null) {
			switch (data.getIntExtra("action", 0)) {
			case 5:
				V14MenuActivity.showOrientationDialog(this, null);
				break;
			case 10: {
				MyView2 v = firstVisibleView();
				if (v != null) v.showMainMenu();
				break;
			}
			case 13:
				if (textSource != null && textSource.getType() != 1) {
					MyView2 v = firstVisibleView();
					if (v != null) v.showSearchMenu(false);
				}
				break;
			case 11:
				startTtsFrom(false, new int[] { currentPageIndex() });
				break;
			case 12:
				new SlideshowController(this, currentPageIndex(), R.string.slideshow_desc2).resizeDialog();
				break;
			case 99:
				finish();
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (ttsActive) {
			stopTts();
			return;
		}
		Intent data = new Intent();
		if (textSource != null && textSource.getUri() != null) {
			data.putExtra("file", textSource.getUri().getPath());
			data.putExtra("viewer", "text");
		}
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	// ---------------------------------------------------------------- place

	/** Path of the document as the recent list records it, or null. */
	private String recentPath() {
		Uri uri = textSource == null ? null : textSource.getUri();
		if (uri == null) return null;
		return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
	}

	/**
	 * The place is "paragraph:offset", from the caller or else from the recent list; a
	 * content-search hit is ",paragraph,offset word".
	 */
	private void restorePosition(String start) {
		posParagraph = 0;
		posOffset = 0;
		String path = recentPath();
		String place = start;
		if (place != null && place.startsWith(",")) place = place.substring(1).split(" ")[0].replace(',', ':');
		if ((place == null || place.indexOf(':') < 0) && path != null && MainActivity.lastFiles != null) {
			for (String s : MainActivity.lastFiles.split("\n")) {
				String[] info = (s.startsWith("v2:") || s.startsWith("v3:")) ? s.substring(3).split("\t") : s.split("\t");
				if (info.length > 1 && info[0].equals(path)) {
					place = info[1];
					break;
				}
			}
		}
		if (place == null) return;
		String[] parts = place.split(":");
		try {
			posParagraph = Math.max(0, Integer.parseInt(parts[0]));
			if (parts.length > 1) posOffset = Math.max(0, Integer.parseInt(parts[1].split("/")[0]));
		} catch (NumberFormatException e) {
			posParagraph = 0;
			posOffset = 0;
		}
	}

	/** Stores the paragraph and offset of currentLine in posParagraph/posOffset. */
	void savePosition() {
		synchronized (textLines) {
			int count = textLines.cacheSize();
			if (count == 0) return;
			int line = Math.max(0, Math.min(currentLine, count - 1));
			posParagraph = textLines.getNumber(line);
			posOffset = 0;
			for (int i = line - 1; i >= 0 && textLines.getNumber(i) == posParagraph; i--) {
				String t = textLines.getText(i);
				if (t != null) posOffset += t.length();
			}
		}
	}

	/** Records the place in the recent list, in the paged reader's form. */
	private void savePlace() {
		String path = recentPath();
		if (path == null || shadowEnabled || textLines.cacheSize() == 0) return;
		int page = currentPageIndex();
		if (page >= 0 && !endOfFile) currentLine = Math.min(page * linesPerPage, Math.max(0, textLines.cacheSize() - 1));
		savePosition();
		String percent = String.valueOf(pageCount != 0 ? TextViewView.formatPercent(textSource, 100 * (currentLine / linesPerPage + 1) / pageCount) : 0);
		String info = path + '\t' + posParagraph + ":" + posOffset + '\t' + (textSource.getIndexMode() == 1 ? textSource.getIndexLabel() : "-") + '\t' + percent;
		String extra = textSource.getExtraInfo();
		if (extra != null) info += '\t' + extra;
		ImageViewActivity.addRecentFile(info, this);
		getSharedPreferences("guelga-pref", 0).edit().putString("lastfiles", MainActivity.lastFiles).apply();
	}

	/**
	 * Finds the laid-out line holding character offset of paragraph, or with text the line where
	 * text first occurs at or after offset; that match becomes the selection. Returns 0 for an
	 * empty layout.
	 */
	int findLine(int paragraph, int offset, String text) {
		return findLine(textLines, paragraph, offset, text);
	}

	private int findLine(TextLayouter textLines, int paragraph, int offset, String text) {
		synchronized (textLines) {
			int count = textLines.cacheSize();
			if (count == 0) return 0;
			int first = -1;
			int acc = 0;
			StringBuilder joined = new StringBuilder();
			int j;
			for (j = 0; j < count; j++) {
				int num = textLines.getNumber(j);
				if (num < paragraph) continue;
				if (num > paragraph) break;
				String t = textLines.getText(j).replace('\t', ' ');
				if (first < 0) first = j;
				if (text == null) {
					acc += t.length();
					if (acc > offset) return j;
				} else {
					joined.append(t);
				}
			}
			if (first < 0) return Math.min(j, count - 1);
			if (text == null) return j - 1;
			int idx = joined.indexOf(text, Math.max(0, offset));
			if (idx < 0) idx = joined.indexOf(text);
			if (idx < 0) return first;
			int start = -1;
			int pos = 0;
			for (int k = first; k < j; k++) {
				int len = textLines.getText(k).length();
				if (start < 0 && idx < pos + len) {
					start = k;
					selection.startLine = k;
					selection.startChar = idx - pos;
				}
				if (start >= 0 && idx + text.length() <= pos + len) {
					selection.endLine = k;
					selection.endChar = idx + text.length() - pos;
					break;
				}
				pos += len;
			}
			if (start < 0) return first;
			selection.pageIndex = start / linesPerPage;
			return start;
		}
	}

	// ---------------------------------------------------------------- layout

	/**
	 * Applies the font settings to the paint and derives the line height, lines per page, first
	 * baseline and the layouter's width. relayout also clears the layouter's width cache.
	 */
	void setupTextLayout(boolean relayout, boolean embedFont) {
		Typeface tf = currentTypeface(embedFont);
		paint.setAntiAlias(true);
		paint.setTypeface(tf);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setFakeBoldText(bold);
		paint.setTextSkewX(italic ? -0.25F : 0.0F);
		if (shadow) {
			paint.setShadowLayer(Math.max(1.0F, density), density, density, complementaryShadow());
		} else {
			paint.clearShadowLayer();
		}
		lineHeight = Math.max(1, (int) (textSize * lineSpacing));
		int h = viewHeight > 0 ? viewHeight : getResources().getDisplayMetrics().heightPixels;
		int w = viewWidth > 0 ? viewWidth : getResources().getDisplayMetrics().widthPixels;
		int avail = Math.max(lineHeight, h - topPadding * 2);
		int rows = Math.max(1, avail / lineHeight);
		if (twoColumn) {
			halfLineOffset = rows;
			linesPerPage = rows * 2;
		} else {
			halfLineOffset = rows / 2;
			linesPerPage = rows;
		}
		// The spare height goes two fifths above the text; the first baseline is one text size
		// below the top of the first row.
		contentTop = topPadding + (avail % lineHeight) * 2 / 5 + (int) textSize;
		paintWidth = Math.max(1, twoColumn ? (w - sidePadding * 4) / 2 : w - sidePadding * 2);
		pageHeight = avail;
		// relayout drops the width cache of the lines shown now; a reload builds new ones.
		if (relayout) {
			synchronized (textLines) {
				textLines.widthCache.clear();
			}
		}
	}

	/** Sets layouter up for the paint and width of setupTextLayout and reads the whole text. */
	private boolean readLines(TextLayouter layouter) {
		layouter.clearCaches();
		layouter.setup(textSource, paint, 2, 0, paintWidth, false);
		// Inline images of a book are measured against the page.
		if (textSource instanceof BookReader) {
			layouter.setSize(paintWidth, pageHeight, (int) textSize, lineHeight);
		}
		try {
			layouter.readAll();
		} catch (Exception e) {
			layouter.clearCaches();
			return false;
		}
		return true;
	}

	/**
	 * Reads and lays out the whole text, then moves to anchorLine (a paragraph) at offset or to
	 * text in it; a negative anchorLine keeps the saved place.
	 */
	void loadPages(int offset, String text) {
		final TextLayouter fresh = new TextLayouter();
		boolean ok = textSource == null || readLines(fresh);
		if (!ok) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(TextRecycleViewActivity.this, R.string.cannotexpress, Toast.LENGTH_LONG).show();
				}
			});
		}
		int total = fresh.cacheSize();
		// An empty text still gets one page, which shows the no-text message.
		final int pages = total == 0 ? 1 : (total + linesPerPage - 1) / linesPerPage;
		selection.clear();
		int line;
		if (anchorLine >= 0) {
			posParagraph = anchorLine;
			posOffset = Math.max(0, offset);
			line = findLine(fresh, anchorLine, posOffset, text);
		} else {
			line = findLine(fresh, posParagraph, posOffset, null);
		}
		anchorLine = -1;
		final int target = line;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textLines = fresh;
				pageCount = pages;
				currentLine = target;
				currentPage = startPage = target / linesPerPage;
				adapter.notifyDataSetChanged();
				layoutManager.scrollToPositionWithOffset(currentPage, 0);
				needScroll = false;
				updateStatusBar();
				// A reading run that was going on continues at its line in the new layout.
				if (ttsActive && ttsPausedFlag && !ttsPaused) speakFrom(target);
			}
		});
	}

	/** Lays out again at the same place; runs off the UI thread. */
	synchronized void relayout() {
		if (textSource == null) return;
		if (textLines.cacheSize() > 0) savePosition();
		setupTextLayout(true, isEmbedFont());
		anchorLine = -1;
		loadPages(-1, null);
	}

	/** Reloads the text behind a waiting dialog; restart goes back to the beginning. */
	void reload(boolean restart) {
		if (textSource == null) return;
		if (!restart) {
			int page = currentPageIndex();
			if (page >= 0) currentLine = Math.min(page * linesPerPage, Math.max(0, textLines.cacheSize() - 1));
			savePosition();
		}
		AppUtils.showWaitingDialog(this, new ConfirmShowListener(this, restart));
	}

	/** Lays out layouter like the shown text, for the whole-book search. */
	boolean layoutText(TextLayouter layouter) {
		return readLines(layouter) && layouter.cacheSize() > 0;
	}

	/** First step of a resize, on the UI thread: page size, columns and item heights. */
	void applyHorizontalPadding(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		twoColumn = (MainActivity.textOptions & 0x800000) != 0 || ((MainActivity.textOptions & 0x20) != 0 && w > h);
	}

	/** Second step of a resize, off the UI thread: layout at the same place. */
	void onSizeChanged(int w, int h) {
		synchronized (this) {
			viewWidth = w;
			viewHeight = h;
		}
		relayout();
	}

	// ---------------------------------------------------------------- scrolling

	int currentPageIndex() {
		if (layoutManager == null) return currentPage;
		int first = layoutManager.findFirstVisibleItemPosition();
		if (first < 0) return currentPage;
		View v = layoutManager.findViewByPosition(first);
		// A page scrolled more than half out of sight counts as the next one.
		if (v != null && v.getBottom() < viewHeight / 2 && first + 1 < pageCount) return first + 1;
		return first;
	}

	int computeCurrentPage() {
		return currentPageIndex();
	}

	int[] getVisiblePages() {
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		if (first < 0) return new int[] { currentPage };
		int[] pages = new int[last - first + 1];
		for (int i = 0; i < pages.length; i++) pages[i] = first + i;
		return pages;
	}

	void scrollToPage(int page) {
		if (pageCount == 0) return;
		page = Math.max(0, Math.min(page, pageCount - 1));
		currentPage = page;
		currentLine = Math.min(page * linesPerPage, Math.max(0, textLines.cacheSize() - 1));
		layoutManager.scrollToPositionWithOffset(page, 0);
		updateStatusBar();
	}

	void scrollToPageThen(int page, final Runnable then) {
		scrollToPage(page);
		recyclerView.post(then);
	}

	/** Scrolls to the last page and returns its last line, where a backward search starts. */
	int scrollToLast(Runnable then) {
		scrollToPageThen(pageCount - 1, then);
		return Math.max(0, textLines.cacheSize() - 1);
	}

	/** Scrolls to line; during reading aloud, reading goes on from it. */
	void jumpToLine(int line) {
		int count = textLines.cacheSize();
		if (count == 0) return;
		if (line >= count) {
			if (ttsActive) {
				stopTts();
				showEndOfFile(true);
			}
			return;
		}
		line = Math.max(0, line);
		if (ttsActive) {
			speakFrom(line);
		} else {
			scrollToPage(line / linesPerPage);
		}
	}

	/** Moves to character offset of paragraph, or to text in it, which is then selected. */
	void jumpToPosition(int paragraph, int offset, String text) {
		selection.clear();
		int line = findLine(paragraph, offset, text);
		posParagraph = paragraph;
		posOffset = offset;
		scrollToPage(line / linesPerPage);
		adapter.notifyDataSetChanged();
	}

	/** Opens another file of the container (epub chapter, archive entry) at a saved place. */
	void openSavedFile(String filePath, int paragraph, int offset, String text) {
		if (filePath != null && !filePath.equals(textSource.getFilePath())) {
			String previous = textSource.getKind() == 1 ? textSource.getEntryName() : null;
			String previousPath = textSource.getFilePath();
			textSource.setFilePath(filePath);
			try {
				textSource.open(previous);
			} catch (Exception e) {
				textSource.setFilePath(previousPath);
				Toast.makeText(this, R.string.cannotview, Toast.LENGTH_SHORT).show();
				return;
			}
			AppUtils.showWaitingDialog(this, new DialogShowListener(this, paragraph, offset, text));
			return;
		}
		jumpToPosition(paragraph, offset, text);
	}

	/** Opens the chapter or entry named path at its start; false when the source refuses it. */
	boolean openChapter(String path) {
		String previous = textSource.getKind() == 1 ? textSource.getEntryName() : null;
		if (!textSource.changeSource(path)) return false;
		try {
			textSource.open(previous);
		} catch (Exception e) {
			return false;
		}
		AppUtils.showWaitingDialog(this, new DialogShowListener(this, 0, 0, null));
		return true;
	}

	/** Top of line on the screen, in pixels from the top of the reader (status line included). */
	int lineToPixel(int line) {
		int page = line / linesPerPage;
		int row = line % linesPerPage;
		if (twoColumn && row >= halfLineOffset) row -= halfLineOffset;
		int top;
		View v = layoutManager.findViewByPosition(page);
		// Right after a scroll request the views still stand where they were; currentPage is
		// already the page that comes to the top.
		if (v != null && !recyclerView.isLayoutRequested()) {
			top = v.getTop();
		} else {
			top = (page - currentPage) * viewHeight;
		}
		return recyclerView.getTop() + top + contentTop - (int) textSize + row * lineHeight;
	}

	MyView2 firstVisibleView() {
		int first = layoutManager.findFirstVisibleItemPosition();
		View v = first < 0 ? null : layoutManager.findViewByPosition(first);
		return v instanceof MyView2 ? (MyView2) v : null;
	}

	private void refreshPage(int page) {
		if (page >= 0 && page < pageCount) adapter.notifyItemChanged(page);
	}

	// ---------------------------------------------------------------- search and selection

	/**
	 * Finds query from the selection (or from line when nothing is selected) forward or
	 * backward, selects it and scrolls to it. Returns the match's top in pixels, or -1.
	 */
	int findText(String query, boolean forward, int line) {
		int count = textLines.cacheSize();
		if (count == 0 || query.length() == 0) return -1;
		boolean ignoreCase = (MainActivity.fileOpt & 0x80000) == 0;
		String q = ignoreCase ? query.toLowerCase() : query;
		int startLine;
		int startChar;
		if (selection.startLine >= 0) {
			startLine = forward ? selection.endLine : selection.startLine;
			startChar = forward ? selection.endChar : selection.startChar;
		} else {
			startLine = Math.max(0, Math.min(line, count - 1));
			startChar = forward ? 0 : -1;
		}
		int oldPage = selection.pageIndex;
		for (int i = startLine; forward ? i < count : i >= 0; i += forward ? 1 : -1) {
			String t = textLines.getText(i);
			if (t == null || (t.length() > 0 && t.charAt(0) == BookReader.markerChar)) continue;
			if (ignoreCase) t = t.toLowerCase();
			int found;
			if (i == startLine && startChar >= 0) {
				found = forward ? t.indexOf(q, startChar) : (startChar > 0 ? t.substring(0, Math.min(startChar, t.length())).lastIndexOf(q) : -1);
			} else {
				found = forward ? t.indexOf(q) : t.lastIndexOf(q);
			}
			if (found >= 0) {
				selection.clear();
				selection.startLine = selection.endLine = i;
				selection.startChar = found;
				selection.endChar = found + q.length();
				selection.pageIndex = i / linesPerPage;
				scrollToPage(selection.pageIndex);
				refreshPage(oldPage);
				refreshPage(selection.pageIndex);
				return lineToPixel(i);
			}
		}
		return -1;
	}

	void clearSelection() {
		int page = selection.pageIndex;
		selection.clear();
		refreshPage(page);
	}

	/** The lines of the current page that can be bookmarked, as AddBookActivity lists them. */
	ArrayList<SearchActivity2.SearchResult> buildSearchResults() {
		ArrayList<SearchActivity2.SearchResult> items = new ArrayList<SearchActivity2.SearchResult>();
		int first = currentPageIndex() * linesPerPage;
		int last = Math.min(textLines.cacheSize(), first + linesPerPage) - 1;
		for (int line = first, n = 0; line <= last; ++line, ++n) {
			String str = textLines.getText(line);
			if (str != null && str.trim().length() > 0 && str.charAt(0) != BookReader.markerChar) {
				int paragraph = textLines.getNumber(line);
				int offset = 0;
				for (int i = line - 1; i >= 0 && textLines.getNumber(i) == paragraph; i--) {
					offset += textLines.getText(i).replace('\t', ' ').length();
				}
				items.add(new SearchActivity2.SearchResult(str, line, paragraph, offset, String.valueOf(n + 1), null));
			}
		}
		return items;
	}

	/** Embedded book fonts and image pages are not searched as text. */
	boolean isNotSearchable() {
		return isEmbedFont() || (textSource != null && textSource.getType() == 1);
	}

	// ---------------------------------------------------------------- colours

	private static int parseSpec(String spec) {
		int skip = spec.startsWith("hsv#") ? 4 : 1;
		return (int) Long.parseLong(spec.substring(skip), 16);
	}

	/** Selection colour: the text colour's hue turned half round; grey text gets orange. */
	int complementaryColor() {
		float[] hsv = new float[3];
		Color.colorToHSV(textColor, hsv);
		if (hsv[1] < 0.2F) return Color.HSVToColor(new float[] { 30.0F, 1.0F, Math.max(hsv[2], 0.8F) });
		hsv[0] = (hsv[0] + 180.0F) % 360.0F;
		return Color.HSVToColor(hsv);
	}

	/** Shadow under the glyphs: dark under light text, light under dark text. */
	private int complementaryShadow() {
		float[] hsv = new float[3];
		Color.colorToHSV(textColor, hsv);
		return hsv[2] > 0.5F ? 0xa0000000 : 0xa0ffffff;
	}

	private void setTextColor(int color) {
		textColor = color;
		paint.setColor(color);
		if (textSource instanceof BookReader) ((BookReader) textSource).setTextColor(color);
		updateTextColors();
		redrawAll();
	}

	/** Background from a "#aarrggbb" spec, text colour fg. */
	void applyBackgroundColor(int fg, String spec) {
		backgroundSpec = spec;
		bgColor = parseSpec(spec);
		setTextColor(fg);
	}

	/** Background from hue/saturation/value (0-360, 0-100, 0-100), or from r,g,b when rgb. */
	void applyBackgroundHsv(int fg, int h, int s, int v, boolean rgb) {
		float[] hsv = new float[3];
		if (rgb) {
			bgColor = Color.rgb(h, s, v);
		} else {
			hsv[0] = h;
			hsv[1] = s / 100.0F;
			hsv[2] = v / 100.0F;
			bgColor = Color.HSVToColor(hsv);
		}
		backgroundSpec = "hsv#" + Integer.toHexString(bgColor);
		setTextColor(fg);
	}

	void applyTextRgb(int r, int g, int b) {
		setTextColor(Color.rgb(r, g, b));
	}

	/** Text colour from r,g,b when rgb, else from hue and saturation/value percents. */
	void applyTextHsv(int a, int b, int c, boolean rgb) {
		setTextColor(rgb ? Color.rgb(a, b, c) : Color.HSVToColor(new float[] { a, b / 100.0F, c / 100.0F }));
	}

	/** Colours of the list background and of the status line (text colour with bit 0x1000000). */
	void updateTextColors() {
		if (recyclerView == null) return;
		recyclerView.setBackgroundColor(bgColor);
		int barText = (MainActivity.statusBar & 0x1000000) != 0 ? textColor : AppUtils.getHighlightColor();
		topBar.setBackgroundColor(bgColor);
		timeView.setTextColor(barText);
		fileNameView.setTextColor(barText);
		pageView.setTextColor(barText);
		batteryBitmap = null;
		setBatteryBitmap(0);
	}

	private void redrawAll() {
		if (recyclerView == null) return;
		for (int i = 0; i < recyclerView.getChildCount(); i++) recyclerView.getChildAt(i).invalidate();
	}

	// ---------------------------------------------------------------- fonts

	private Typeface currentTypeface(boolean embedFont) {
		if (embedFont && embedName != null && TextPageView.embedFonts.get(embedName) != null) return TextPageView.embedFonts.get(embedName);
		if ("custom".equals(fontType)) {
			if (TextPageView.customTypeface == null && customFontPath.length() > 0) {
				try {
					TextPageView.customTypeface = Typeface.createFromFile(customFontPath);
				} catch (Exception ignored) {
				}
			}
			if (TextPageView.customTypeface != null) return TextPageView.customTypeface;
		} else if ("serif".equals(fontType)) {
			if (TextPageView.serifTypeface == null) TextPageView.serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
			return TextPageView.serifTypeface;
		} else if ("hui".equals(fontType)) {
			if (TextPageView.boldTypeface == null) {
				try {
					TextPageView.boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/NanumMyeongjo.ttf");
				} catch (Exception e) {
					TextPageView.boldTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
				}
			}
			return TextPageView.boldTypeface;
		} else if ("pen".equals(fontType)) {
			if (TextPageView.penTypeface == null) {
				try {
					FontSetupActivity.clearFontIfUnsupported(AppUtils.getLocale());
					File f = FontSetupActivity.getCurrentFontFile(this);
					if (f != null && f.canRead()) TextPageView.penTypeface = Typeface.createFromFile(f);
				} catch (Exception ignored) {
				}
			}
			if (TextPageView.penTypeface != null) return TextPageView.penTypeface;
		}
		return TextPageView.sansTypeface;
	}

	/** Applies a style change: relayout at the same place behind the caller's waiting dialog. */
	private void restyle() {
		saveStyle();
		if (textSource == null) {
			setupTextLayout(true, isEmbedFont());
			return;
		}
		int page = currentPageIndex();
		if (page >= 0) currentLine = Math.min(page * linesPerPage, Math.max(0, textLines.cacheSize() - 1));
		if (textLines.cacheSize() > 0) savePosition();
		setupTextLayout(true, isEmbedFont());
		anchorLine = -1;
		loadPages(-1, null);
	}

	private void setFont(String type) {
		fontType = type;
		embedName = null;
		if (!"custom".equals(type)) customFontPath = "";
		restyle();
	}

	String getFontType() {
		return fontType;
	}

	boolean isEmbedFont() {
		return fontType.startsWith("embed") && embedName != null;
	}

	void setSansSerifFont() {
		setFont("sans-serif");
	}

	void setSerifFont() {
		setFont("serif");
	}

	void setHuiFont() {
		setFont("hui");
	}

	void setPenFont() {
		TextPageView.penTypeface = null;
		setFont("pen");
	}

	/** A font file; "" goes back to the default font. */
	void setCustomFont(String path) {
		customFontPath = path;
		try {
			TextPageView.customTypeface = path.length() > 0 ? Typeface.createFromFile(path) : TextPageView.defaultTypeface;
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(TextRecycleViewActivity.this, R.string.fontloadfail, Toast.LENGTH_SHORT).show();
				}
			});
			TextPageView.customTypeface = TextPageView.defaultTypeface;
		}
		setFont("custom");
	}

	/** A font embedded in the book. */
	void setEmbedFont(String name) {
		fontType = "embed";
		embedName = name;
		restyle();
	}

	String getFontSize() {
		return String.valueOf(Math.round(textSize / density));
	}

	void changeFontSize(int sign) {
		// Same bounds as the paged reader, in steps of one dp.
		textSize = Math.max(TextPageView.defaultGap, Math.min(textSize + sign * density, TextPageView.defaultDpi));
		restyle();
	}

	String getLineSpace() {
		return String.valueOf(Math.round(lineSpacing * 100) / 100.0F);
	}

	void changeLineSpace(boolean inc) {
		float spacing = Math.round(lineSpacing * 100) + (inc ? 10.0F : -10.0F);
		lineSpacing = Math.max(100.0F, Math.min(spacing, 350.0F)) / 100.0F;
		restyle();
	}

	String getFontWidth() {
		return Math.round(paint.getTextScaleX() * 100) + "%";
	}

	void changeFontWidth(float step) {
		int scale = Math.round(paint.getTextScaleX() * 100) + Math.round(step * 100);
		paint.setTextScaleX(Math.max(50, Math.min(scale, 150)) / 100.0F);
		restyle();
	}

	String getPadding() {
		return String.valueOf((int) (sidePadding / density));
	}

	String getHPadding() {
		int dp = (int) (topPadding / density);
		return dp > 0 ? "+" + dp : String.valueOf(dp);
	}

	void changePadding(int step) {
		sidePadding = clampPadding(sidePadding + step);
		restyle();
	}

	void changeHPadding(int step) {
		topPadding = clampPadding(topPadding + step);
		restyle();
	}

	private int clampPadding(int pad) {
		return Math.max((int) (2 * density), Math.min(pad, getResources().getDimensionPixelSize(R.dimen.padding_max)));
	}

	boolean canAutoPad() {
		return viewHeight > 0 && lineHeight > 1;
	}

	/** Top and bottom padding that leave no spare height under the last row. */
	void autoHPadding() {
		if (!canAutoPad()) return;
		int min = (int) (2 * density);
		int rows = Math.max(1, (viewHeight - min * 2) / lineHeight);
		topPadding = Math.max(min, (viewHeight - rows * lineHeight) / 2);
		restyle();
	}

	void setBold(boolean on, boolean apply) {
		bold = on;
		if (apply) restyle();
	}

	void setItalic(boolean on, boolean apply) {
		italic = on;
		if (apply) restyle();
	}

	/** radius is unused here (the shadow follows the density); apply relays out. */
	void setShadow(boolean on, float radius, boolean apply) {
		shadow = on;
		if (apply) restyle();
	}

	void setUnderline(boolean on, boolean apply) {
		underline = on;
		if (apply) redrawAll();
		saveStyle();
	}

	/** The look is stored under the paged reader's keys, so both readers share it. */
	private void loadStyle(SharedPreferences p) {
		textColor = p.getInt("tcolor", -2236963);
		backgroundSpec = p.getString("tbgcolor", "#ff1e1e1e");
		try {
			bgColor = parseSpec(backgroundSpec);
		} catch (Exception e) {
			backgroundSpec = "#ff1e1e1e";
			bgColor = 0xff1e1e1e;
		}
		textSize = p.getFloat("tsize", 18 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextScaleX(p.getFloat("tletter", 1.0F));
		lineSpacing = p.getFloat("tspacing", 1.6F);
		String font = p.getString("tfont", "sans-serif");
		if (font.startsWith("custom")) {
			fontType = "custom";
			customFontPath = font.substring(6);
		} else if (font.startsWith("embed")) {
			fontType = "embed";
			embedName = font.length() > 5 ? font.substring(5) : null;
		} else {
			fontType = font;
		}
		sidePadding = p.getInt("tleft", (int) (12 * density));
		topPadding = p.getInt("ttop", (int) (8 * density));
		bold = p.getBoolean("tbold", false);
		italic = p.getBoolean("titalic", false);
		shadow = p.getBoolean("tshadow", false);
		underline = p.getBoolean("tunderline", false);
		paint.setColor(textColor);
	}

	private void saveStyle() {
		String font = "custom".equals(fontType) ? fontType + customFontPath : "embed".equals(fontType) ? fontType + (embedName != null ? embedName : "") : fontType;
		getSharedPreferences("guelga-pref", 0).edit()
				.putInt("tcolor", textColor)
				.putString("tbgcolor", backgroundSpec)
				.putFloat("tsize", textSize)
				.putFloat("tletter", paint.getTextScaleX())
				.putFloat("tspacing", lineSpacing)
				.putString("tfont", font)
				.putInt("tleft", sidePadding)
				.putInt("ttop", topPadding)
				.putBoolean("tbold", bold)
				.putBoolean("titalic", italic)
				.putBoolean("tshadow", shadow)
				.putBoolean("tunderline", underline)
				.apply();
	}

	// ---------------------------------------------------------------- screens it opens

	void openFontSettings(boolean goToLine) {
		Intent intent = new Intent(this, FontSetupActivity3.class);
		intent.putExtra("go-line", goToLine);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	void openColorSettings() {
		Intent intent = new Intent(this, ColorSetupActivity3.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/** Edits the shown .txt from the first line of the page. */
	void openEdit() {
		if (textSource == null) return;
		MyView2.openEditorWithChecks(this, currentPageIndex() * linesPerPage, 0);
	}

	/** Book information for an epub; the character set choice for other text. */
	void openBookInfo() {
		if (textSource == null) return;
		if (isEpub) {
			CharSequence title = textSource.getTitle();
			String info = (title != null ? title + "\n" : "") + textSource.getName() + "\n" + getString(R.string.page) + " " + (currentPageIndex() + 1) + "/" + pageCount;
			new MessageDialog(this, getString(R.string.info), info).resizeDialog();
			return;
		}
		final String[] names = TextViewView.charsetNames.toArray(new String[0]);
		int current = TextViewView.charsetNames.indexOf(textSource.getEncoding());
		new ListDialog(this, getString(R.string.charset), names, current) {
			@Override
			public void onChosen() {
				if (selectedIndex < 0 || selectedIndex >= names.length) return;
				textSource.setEncoding(names[selectedIndex]);
				reload(false);
			}
		}.showDialog();
	}

	/** The text menu (V14MenuActivity) or, with the seek-panel style, FSTextActivity. */
	public void showOpt(View view) {
		lastTouchTime = SystemClock.uptimeMillis();
		if (slideMode) {
			slideMode = false;
			stopSlide();
		}
		Intent intent;
		int mode = MainActivity.expand;
		if ((mode & 0xff00) != 0x100 && (mode & 0xff00) != 0x300) {
			intent = new Intent(this, V14MenuActivity.class);
			intent.putExtra("layout", R.layout.textmenu);
			intent.setFlags(0x44010000);
		} else {
			intent = new Intent(this, FSTextActivity.class);
			intent.putExtra("menu", Boolean.TRUE);
			intent.putExtra("file", textSource == null ? null : textSource.getUri());
			intent.setFlags(0x4010000);
		}
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		intent.putExtra("class", "TextRecycleViewActivity");
		startActivityForResult(intent, 11);
	}

	/** The seek and bookmark panel. */
	public void showSeek(View view) {
		Intent intent = new Intent(this, FSTextActivity.class);
		intent.putExtra("menu", false);
		intent.putExtra("file", textSource == null ? null : textSource.getUri());
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		intent.putExtra("class", "TextRecycleViewActivity");
		intent.setFlags(0x4010000);
		startActivityForResult(intent, 11);
	}

	// ---------------------------------------------------------------- bars

	private boolean isTtsButtonShown() {
		String[] ss = MainActivity.speechInfo.split(":");
		try {
			return ss.length > 3 && (Integer.parseInt(ss[3]) & 0x100) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** Shows the read-aloud bar; it stays while reading or with the TTS button option. */
	void updateBottomBar(boolean show) {
		if (bottomBar == null) return;
		bottomBar.setVisibility(show || ttsActive || ttsVisible ? View.VISIBLE : View.GONE);
		playButton.setImageResource(ttsActive && !ttsPaused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	/** Menu buttons and bars after a panel over the reader went away. */
	void updateMenuButtons() {
		if (menuButton == null) return;
		int vis = ttsActive && ttsHideUi ? View.GONE : View.VISIBLE;
		menuButton.setVisibility(vis);
		menuButton2.setVisibility(vis);
		updateBottomBar(isTtsButtonShown());
		updateStatusBar();
	}

	/** Move-play: shows or hides the read-aloud bar and the menu buttons. */
	void toggleMenuButtons() {
		ttsVisible = !ttsVisible;
		updateBottomBar(isTtsButtonShown());
		menuButton.setVisibility(ttsVisible ? View.GONE : View.VISIBLE);
		menuButton2.setVisibility(ttsVisible ? View.GONE : View.VISIBLE);
	}

	void resetTtsButtons() {
		ttsVisible = false;
		updateMenuButtons();
	}

	/** Text size, colours and visibility of the status line ((statusBar & 0xff) != 0 shows it). */
	void prepareStatusBar() {
		if (topBar == null) return;
		topBar.setVisibility((MainActivity.statusBar & 0xff) != 0 ? View.VISIBLE : View.GONE);
		float size = 12.0F * ((MainActivity.statusBar & 0xff) > 1 ? 1.25F : 1.0F);
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		fileNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		pageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		updateTextColors();
		updateStatusBar();
	}

	/** Clock, page number and battery of the status line. */
	void updateStatusBar() {
		if (topBar == null) return;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateStatusBar();
				}
			});
			return;
		}
		if (topBar.getVisibility() != View.VISIBLE) return;
		timeView.setText(AppUtils.getTimeFormat().format(new Date()));
		pageView.setText(pageCount == 0 ? "-/-" : (currentPageIndex() + 1) + "/" + pageCount);
		if (MainActivity.batteryChanged) {
			MainActivity.batteryChanged = false;
			setBatteryBitmap(MainActivity.batteryLevel);
		}
	}

	/** Battery icon of the status line in the status colours; level is informational. */
	void setBatteryBitmap(int level) {
		batteryBitmap = IconBitmaps.buildProgressIcon(this, (MainActivity.statusBar & 0x1000000) != 0 ? textColor : AppUtils.getHighlightColor(), bgColor);
		if (batteryBitmap == null) {
			batteryView.setVisibility(View.GONE);
		} else {
			batteryView.setVisibility(View.VISIBLE);
			batteryView.setImageBitmap(batteryBitmap);
		}
	}

	/** Header icon for the seek panel. */
	Bitmap getPageBitmap(int index) {
		if (batteryBitmap == null) setBatteryBitmap(index);
		return batteryBitmap;
	}

	/** Keeps the screen on (and, for lock-screen reading, shows over the lock screen). */
	void setKeepScreenOn(final boolean on, final boolean overLock) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (on) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				setShowWhenLocked(overLock);
			}
		});
	}

	// ---------------------------------------------------------------- end of file

	/**
	 * The end of the text was reached: a container goes on with its next file; otherwise the
	 * file-end action of the paged reader applies. A negative action closes without asking, and
	 * only when repeat (reading aloud, slide show) got here; -2 rewinds first.
	 */
	void showEndOfFile(boolean repeat) {
		if (endOfFile || textSource == null || isFinishing()) return;
		if (nextFlag && textSource.next()) {
			try {
				textSource.open(null);
			} catch (Exception ignored) {
			}
			AppUtils.showWaitingDialog(this, new ConfirmShowListener(this, true));
			return;
		}
		final Uri uri = textSource.getUri();
		int endAction = MainActivity.showLast;
		if (endAction < 0) {
			if (repeat && uri != null) {
				if (endAction == -2) {
					currentLine = 0;
					currentPage = 0;
					endOfFile = true;
					finishWithFile(uri, false);
				} else {
					finishWithFile(uri, true);
				}
			}
			return;
		}
		endOfFile = true;
		int flags = MainActivity.paging2;
		boolean longPressHelp = (flags & 0x40) != 0 || (flags & 0x200) != 0 || (flags & 0x1000) != 0 || (flags & 8) != 0;
		if (uri != null && "file".equalsIgnoreCase(uri.getScheme()) && MainActivity.showLast > 0) {
			File file = new File(uri.getPath());
			new FileOperationCallback(this, this, file, longPressHelp, uri, file).adjustDialogSize();
		} else {
			int closeLabel = MainActivity.closeFileMode > 0 ? R.string.closefile2 : R.string.closefile;
			int setupLabel = MainActivity.closeFileMode > 0 ? R.string.setup2 : R.string.setup;
			new MessageDialog(this, getString(R.string.fileclose), getString(R.string.islast), getString(closeLabel), false, true, false,
					getString(setupLabel), longPressHelp) {
				@Override
				public void onCancelled() {
					if (secondaryClicked) ConfirmDialog.showCloseChoice(TextRecycleViewActivity.this, false);
					endOfFile = false;
				}

				@Override
				public void onConfirmed() {
					endOfFile = false;
					if (uri != null) finishWithFile(uri, true);
					else finish();
				}
			}.resizeDialog();
		}
	}

	/** Returns the file to the caller as closed; firstFile also deletes a shared copy. */
	void finishWithFile(Uri uri, boolean firstFile) {
		savePlace();
		Intent data = new Intent();
		data.putExtra("file", uri.getPath());
		data.putExtra("viewer", "text");
		data.putExtra("closed", true);
		int displayMode = TextViewView.lastDisplayMode;
		if (displayMode == 2 || displayMode == 6) data.putExtra("autonext", displayMode);
		setResult(RESULT_OK, data);
		finish();
		if (firstFile) ShareUtils.deleteSharedFile(uri, this);
	}

	/** The USB volume went away: drop the document and close. */
	void closeContent() {
		stopTts();
		if (textSource != null) textSource.close();
		textSource = null;
		textLines = new TextLayouter();
		pageCount = 0;
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	// ---------------------------------------------------------------- slide show

	private long slideDelay() {
		return Math.max(1, MainActivity.slide & 0xff) * 1000L;
	}

	/** Starts the slide show from slidePage after delay ms; runs off the UI thread. */
	void delayedStart(int delay) {
		try {
			Thread.sleep(delay);
		} catch (Exception ignored) {
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!slideMode || activityDone) return;
				scrollToPage(slidePage);
				slideRunning = true;
				Toast.makeText(TextRecycleViewActivity.this, R.string.slide, Toast.LENGTH_SHORT).show();
				handler.postDelayed(slideTick, slideDelay());
			}
		});
	}

	void stopSlide() {
		handler.removeCallbacks(slideTick);
		if (slideRunning) Toast.makeText(this, R.string.slide_stop, Toast.LENGTH_SHORT).show();
		slideRunning = false;
	}

	// ---------------------------------------------------------------- reading aloud

	/** Opens the read-aloud dialog offering pages as start places. */
	void startTtsFrom(boolean fromTop, int[] pages) {
		if (textLines.cacheSize() == 0) {
			Toast.makeText(this, R.string.notext, Toast.LENGTH_SHORT).show();
			return;
		}
		if (slideMode) {
			slideMode = false;
			stopSlide();
		}
		if (ttsActive) stopTts();
		ttsPlayer = new ListenerHolder(this, textSource.getName(), fromTop, pages, false);
		ttsPlayer.resizeDialog();
	}

	/** Creates the engine off the UI thread; cb gets the languages, onFail runs on failure. */
	void loadPagesAsync(Activity act, ListenerHolder.ListCallback cb, Runnable onFail) {
		// Each dialog gets a fresh engine; the one from an earlier dialog is let go.
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		AppUtils.runInBackground(new TtsInitializer(this, act, cb, onFail), act);
	}

	void loadTtsLanguages(TextToSpeech engine) {
		synchronized (ttsLanguages) {
			ttsLanguages.clear();
			if (engine.isLanguageAvailable(Locale.KOREAN) == TextToSpeech.LANG_AVAILABLE) ttsLanguages.add(getString(R.string.korean));
			if (engine.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) ttsLanguages.add(getString(R.string.english));
			if (engine.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_AVAILABLE) ttsLanguages.add(getString(R.string.japanese));
			if (engine.isLanguageAvailable(Locale.CHINESE) == TextToSpeech.LANG_AVAILABLE) ttsLanguages.add(getString(R.string.chinese));
		}
	}

	/** Silent reading (bit 0x200) turns do-not-disturb on; false when that is not allowed. */
	boolean checkSilentMode() {
		String[] ss = MainActivity.speechInfo.split(":");
		int flags = 0;
		try {
			if (ss.length > 3) flags = Integer.parseInt(ss[3]);
		} catch (Exception ignored) {
		}
		if ((flags & 0x200) == 0) return true;
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (!nm.isNotificationPolicyAccessGranted()) {
			new MessageDialog(this, getString(R.string.silentmode), getString(R.string.silentmodeperm_desc).replace("{0}", getString(R.string.app_name)), false, false).resizeDialog();
			return false;
		}
		if (savedInterruptionFilter == null) savedInterruptionFilter = nm.getCurrentInterruptionFilter();
		nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
		return true;
	}

	/**
	 * Sets language and rate from the settings and starts reading: fromTop reads from the top of
	 * page, otherwise from its first line too; page -1 reads from savedPage and savedLine.
	 */
	void startTts(boolean fromTop, int page, DialogInterface dialog) {
		AppUtils.dismissQuietly(dialog);
		if (tts == null || textLines.cacheSize() == 0) {
			ttsActive = false;
			return;
		}
		String lang = "";
		synchronized (ttsLanguages) {
			if (MainActivity.lastLang < 0) MainActivity.lastLang = ListenerHolder.defaultLangIndex(ttsLanguages, this);
			if (MainActivity.lastLang < ttsLanguages.size()) lang = ttsLanguages.get(MainActivity.lastLang);
		}
		try {
			if (lang.equals(getString(R.string.korean))) tts.setLanguage(Locale.KOREAN);
			else if (lang.equals(getString(R.string.english))) tts.setLanguage(Locale.ENGLISH);
			else if (lang.equals(getString(R.string.japanese))) tts.setLanguage(Locale.JAPANESE);
			else if (lang.equals(getString(R.string.chinese))) tts.setLanguage(Locale.CHINESE);
			else tts.setLanguage(AppUtils.getLocale());
		} catch (IllegalArgumentException e) {
			ttsActive = false;
			ShareUtils.showTtsErrorDialog(this);
			return;
		}
		// speed:startPosition:skipSpecial:flags; speed 3 is the normal rate.
		String[] params = MainActivity.speechInfo.split(":");
		tts.setSpeechRate((Integer.parseInt(params[0]) + 2) / 5.0F);
		ttsAutoNext = params.length < 3 || Integer.parseInt(params[2]) > 0;
		boolean lockScreen = false;
		if (params.length > 3) {
			int flags = Integer.parseInt(params[3]);
			lockScreen = (flags & 1) != 0 || (flags & 0x400) != 0;
		}
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getClass().getCanonicalName());
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String id) {
			}

			@Override
			public void onDone(String id) {
				runOnUiThread(ttsDoneTask);
			}

			@Override
			public void onError(String id) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopTts();
						ShareUtils.showTtsErrorDialog(TextRecycleViewActivity.this);
					}
				});
			}
		});
		int line;
		if (page < 0) {
			line = savedPage * linesPerPage + savedLine;
		} else {
			line = page * linesPerPage;
		}
		line = Math.max(0, Math.min(line, textLines.cacheSize() - 1));
		ttsActive = true;
		ttsPaused = false;
		setKeepScreenOn(true, lockScreen);
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) < 20) {
			Toast.makeText(this, R.string.lowvolume, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.ttsstart, Toast.LENGTH_SHORT).show();
		}
		updateMenuButtons();
		speakFrom(line);
	}

	/**
	 * Reads from line to the end of its paragraph or page: the lines are selected, the page is
	 * shown, and MyView2 speaks ttsText when it draws the page.
	 */
	void speakFrom(int line) {
		int count = textLines.cacheSize();
		if (!ttsActive || count == 0) return;
		int page = line / linesPerPage;
		int pageEnd = Math.min(count, (page + 1) * linesPerPage) - 1;
		int paragraph = textLines.getNumber(line);
		StringBuilder sb = new StringBuilder();
		int end = line;
		for (int i = line; i <= pageEnd && textLines.getNumber(i) == paragraph; i++) {
			String t = textLines.getText(i);
			if (t != null && !(t.length() > 0 && t.charAt(0) == BookReader.markerChar)) sb.append(t);
			end = i;
		}
		int oldPage = selection.pageIndex;
		selection.clear();
		selection.startLine = line;
		selection.endLine = end;
		selection.startChar = 0;
		selection.pageIndex = page;
		savedPage = page;
		savedLine = line - page * linesPerPage;
		ttsText = sb.toString();
		ttsState = 1;
		ttsPausedFlag = true;
		if (page != currentPageIndex()) scrollToPage(page);
		refreshPage(oldPage);
		refreshPage(page);
		// Without drawing (screen off, another screen in front) the text is spoken at once.
		if (!visible) MyView2.speakPending(this, selection);
	}

	/** The read-aloud bar's play button: pause, or go on from the paragraph read last. */
	void toggleTtsPause() {
		if (!ttsActive) {
			startTtsFrom(false, new int[] { currentPageIndex() });
			return;
		}
		if (ttsPaused) {
			ttsPaused = false;
			if (speechNotifier != null) speechNotifier.showReading();
			speakFrom(Math.max(0, selection.startLine));
		} else {
			ttsPaused = true;
			ttsText = null;
			if (tts != null) tts.stop();
			if (speechNotifier != null) speechNotifier.showPaused();
			Toast.makeText(this, R.string.ttspaused, Toast.LENGTH_SHORT).show();
		}
		updateBottomBar(isTtsButtonShown());
	}

	/** Media buttons (option 0x20000) and the notification for a reading run. */
	void initTtsTimer() {
		if (!ttsActive) return;
		lastTouchTime = SystemClock.uptimeMillis();
		if (speechNotifier == null) speechNotifier = new SpeechNotifier(this, textSource.getName());
		speechNotifier.showReading();
		if ((MainActivity.textOptions & 0x20000) != 0 && mediaButtonHandler == null) {
			mediaButtonHandler = new BackgroundMusic();
			mediaButtonHandler.start(this, new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toggleTtsPause();
						}
					});
				}
			}, new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ttsActive && !ttsPaused) toggleTtsPause();
						}
					});
				}
			});
		}
	}

	void stopTts() {
		boolean wasActive = ttsActive;
		ttsActive = false;
		ttsPaused = false;
		ttsPausedFlag = false;
		ttsHideUi = false;
		ttsText = null;
		ttsState = 0;
		if (tts != null) {
			try {
				tts.stop();
			} catch (Exception ignored) {
			}
		}
		if (mediaButtonHandler != null) {
			mediaButtonHandler.stop();
			mediaButtonHandler.release();
			mediaButtonHandler = null;
		}
		if (speechNotifier != null) {
			speechNotifier.stop();
			speechNotifier.release();
			speechNotifier = null;
		}
		if (savedInterruptionFilter != null) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				nm.setInterruptionFilter(savedInterruptionFilter);
			} catch (Exception ignored) {
			}
			savedInterruptionFilter = null;
		}
		if (wasActive) {
			int page = selection.pageIndex;
			selection.clear();
			refreshPage(page);
			setKeepScreenOn(false, false);
			if (!activityDone) Toast.makeText(this, R.string.ttsstop, Toast.LENGTH_SHORT).show();
		}
		if (!activityDone) updateMenuButtons();
	}
}
