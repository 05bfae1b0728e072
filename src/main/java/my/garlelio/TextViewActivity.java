package my.garlelio;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import my.maru2.R;

/**
 * The paged text reader: hosts a TextViewView that reads txt and epub files page by page, with
 * its menu, arrow and read-aloud buttons, the slideshow timer and the screens it starts.
 */
public class TextViewActivity extends Activity {
	/** The open reader; activeInstance and instance are the same object. */
	static TextViewActivity activeInstance;
	static TextViewActivity instance;
	static float density;
	/** Do-not-disturb filter in force before reading aloud began, restored by stopSpeech. */
	static Integer savedInterruptionFilter;
	/** Set by the settings screen: the text is laid out again on resume. */
	static boolean reloadRequested;

	/** What prepareOpen found: a source to read, or failed when the content must be copied first. */
	static class LoadResult {
		boolean failed;
		DocumentSource source;
	}

	TextViewView textView;
	TextViewView pageView;
	TextViewActivity controller;
	View decorView;
	View menuButton, menuButton2, bottomButtons, ttsPanel;
	ImageView playButton, ttsButton, prevButton, nextButton;

	boolean readAloud, ttsActive, ttsMode, ttsRunning, ttsBusy, speechRequested;
	boolean slideMode, slidePaused;
	int slideStartPos;
	boolean autoScrolling, autoScrollPaused;
	boolean closing, systemUiHidden, hasEmbeddedFonts, isEpub, showingHelp, titleChanged, clockChanged;
	boolean pageMarks;
	boolean needsReload;
	boolean nextFlag;
	/** Saved speech position: paragraph and offset, -1 when none. */
	int lastPage = -1, lastLayout = -1;
	/** Bar positions as bottom margins in 1/10000 of the view height, -1 = centred. */
	int playBottomPref = -1, arrowStyle = -1;
	int fontEmbedState;
	long lastInteractionTime, lastShowTime;
	ArrayList<String> imageList;
	String imagePath;
	int imagePosition;
	ListenerHolder actionQueue;
	SpeechNotifier speechNotifier;
	BackgroundMusic mediaButtonHandler;

	static final int VOLUME_BITS = 8 | 0x40 | 0x200 | 0x1000;
	Handler handler = new Handler();
	boolean fromLauncher, fromMain, unlocked;
	File file;
	private final Runnable slideTask = new Runnable() {
		@Override
		public void run() {
			if (!slideMode || slidePaused || textView == null) return;
			int page = textView.getCurrentPage();
			if (page >= textView.getPageCount() - 1) {
				slideMode = false;
				stopSlideShow();
				textView.finishOrNext(true);
				return;
			}
			textView.showPage(page + 1, false, true, false);
		}
	};
	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			if (shouldHideButtons()) showControls(false);
		}
	};

	static void openBlog(Activity activity) {
		ImageViewActivity.openBlogLink(activity);
	}

	/**
	 * Finds the document an intent names. Runs on a worker thread. A file: Uri or "file" extra
	 * opens in place (epub as a BookReader, anything else as a FileSource); other content is read
	 * into a TextSource, except archives and epubs, which report failed so the caller copies them.
	 */
	static LoadResult prepareOpen(Activity activity, Intent intent, int textColor, boolean archive) throws IOException {
		LoadResult result = new LoadResult();
		Uri uri = intent.getData();
		Bundle b = intent.getExtras();
		if (uri == null && b != null && b.get(Intent.EXTRA_STREAM) instanceof Uri) uri = (Uri) b.get(Intent.EXTRA_STREAM);
		File file = null;
		if (b != null && b.get("file") instanceof File) file = (File) b.get("file");
		else if (uri != null && "file".equals(uri.getScheme())) file = new File(uri.getPath());
		if (file != null) {
			result.source = openFile(activity, file, textColor, archive);
			return result;
		}
		if (uri == null) return result;
		ContentResolver resolver = activity.getContentResolver();
		String name = uri.getLastPathSegment();
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		String ext = AppUtils.getExtension(name == null ? "" : name).toLowerCase();
		if (archive || "epub".equals(ext) || "zip".equals(ext)) {
			result.failed = true;
			return result;
		}
		InputStream in = resolver.openInputStream(uri);
		if (in == null) return result;
		result.source = new TextSource(name, uri, in);
		return result;
	}

	static DocumentSource openFile(Context context, File file, int textColor, boolean archive) throws IOException {
		if ("epub".equalsIgnoreCase(AppUtils.getExtension(file.getName()))) return new BookReader(file, context, textColor);
		FileSource source = new FileSource(file);
		// null runs the charset detection.
		source.setEncoding(null);
		return source;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before the window's decor is made, so it is made without a title bar.
		AppUtils.applyTheme(this, false);
		activeInstance = instance = this;
		controller = this;
		density = getResources().getDisplayMetrics().density;
		SharedPreferences pref = getSharedPreferences("guelga-pref", 0);
		Intent intent = getIntent();
		fromLauncher = intent.getBooleanExtra("fromlauncher", false);
		fromMain = intent.getBooleanExtra("fromMain", false);
		unlocked = intent.getBooleanExtra("unlocked", false) || !ShareUtils.isFourDigitPin();
		decorView = getWindow().getDecorView();
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			systemUiHidden = true;
			if (MainActivity.fullscreenMode == 2) {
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
		setContentView(R.layout.textviewactivity);
		textView = pageView = (TextViewView) findViewById(R.id.textview);
		menuButton = findViewById(R.id.menubutton);
		menuButton2 = findViewById(R.id.menubutton2);
		bottomButtons = findViewById(R.id.bottombuttons);
		ttsPanel = findViewById(R.id.ttspanel);
		playButton = (ImageView) findViewById(R.id.playbutton);
		ttsButton = (ImageView) findViewById(R.id.ttsbutton);
		prevButton = (ImageView) findViewById(R.id.prevbutton);
		nextButton = (ImageView) findViewById(R.id.nextbutton);
		bindButtons();

		playBottomPref = pref.getInt("tplaybottom", -1);
		arrowStyle = pref.getInt("tarrowbottom", -1);

		DocumentSource source = null;
		file = (File) intent.getSerializableExtra("file");
		try {
			if (fromLauncher) {
				if (TextViewLauncher.pendingResult != null) source = TextViewLauncher.pendingResult.source;
			} else if (file != null) {
				String ext = AppUtils.getExtension(file.getName());
				if (MainActivity.archiveViewer != null && (intent.getBooleanExtra("archive", false) || "epub".equalsIgnoreCase(ext))) {
					source = MainActivity.archiveViewer;
					MainActivity.archiveViewer = null;
				} else source = openFile(this, file, pref.getInt("tcolor", -2236963), false);
			}
		} catch (Exception e) {
			source = null;
		}
		if (source == null) {
			Toast.makeText(this, R.string.cannotview, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		isEpub = source instanceof BookReader;
		hasEmbeddedFonts = isEpub;
		nextFlag = intent.getBooleanExtra("next", false);
		openDocument(source, pref, intent.getStringExtra("start"));
		// "edit" opens the editor on the file, "autonext" 2 goes on reading aloud (the previous
		// file ended while reading); both once the text is laid out.
		final boolean edit = intent.getBooleanExtra("edit", false);
		final boolean readOn = intent.getIntExtra("autonext", 0) == 2;
		if (edit || readOn) handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				if (edit) textView.openCurrentFile(false);
				else textView.startSearch(true);
			}
		}, 500);
	}

	static String documentPath(DocumentSource source) {
		Uri uri = source.getUri();
		if (uri == null) return null;
		return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
	}

	/** Hands the document and the stored look to the view; the text is laid out once the view has its size. */
	private void openDocument(DocumentSource source, SharedPreferences pref, String start) {
		String path = documentPath(source);
		// The place is "line:offset", from the caller or from the recent list; a content-search
		// hit is ",line,column word".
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
		int line = 0, offset = -1;
		if (place != null) {
			String[] parts = place.split(":");
			try {
				line = Math.max(0, Integer.parseInt(parts[0]));
				if (parts.length > 1) offset = Integer.parseInt(parts[1].split("/")[0]);
			} catch (NumberFormatException e) {
				line = 0;
				offset = -1;
			}
		}
		int textColor = pref.getInt("tcolor", -2236963);
		String colorSpec = pref.getString("tbgcolor", "#ff1e1e1e");
		float size = pref.getFloat("tsize", 18 * getResources().getDisplayMetrics().scaledDensity);
		float letterWidth = pref.getFloat("tletter", 1f);
		float spacing = pref.getFloat("tspacing", 1.6f);
		String font = pref.getString("tfont", "sans-serif");
		int left = pref.getInt("tleft", (int) (12 * density));
		int top = pref.getInt("ttop", (int) (8 * density));
		textView.activity = this;
		textView.applyStyle(source, line, textColor, colorSpec, size, letterWidth, spacing, font, left, top,
				pref.getBoolean("tbold", false), pref.getBoolean("titalic", false), pref.getBoolean("tshadow", false),
				pref.getBoolean("tunderline", false), getWindow());
		textView.setPositionInfo(Math.max(0, offset), path);
		textView.charOffset = offset;
		textView.repositionPending = true;
		if (isEpub) fontEmbedState = 3;
	}

	private void bindButtons() {
		if (menuButton != null) menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOpt(null);
			}
		});
		if (menuButton2 != null) menuButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSeekPanel(false);
			}
		});
		if (prevButton != null) prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastInteractionTime = SystemClock.uptimeMillis();
				textView.turnPage(false);
			}
		});
		if (nextButton != null) nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastInteractionTime = SystemClock.uptimeMillis();
				textView.turnPage(true);
			}
		});
		if (playButton != null) playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTts();
			}
		});
		if (ttsButton != null) ttsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (readAloud) stopReading(0);
				textView.beginSpeechSetup();
			}
		});
	}

	// ---- bars and buttons

	void showControls(boolean show) {
		lastShowTime = System.currentTimeMillis();
		handler.removeCallbacks(hideTask);
		int state = show ? View.VISIBLE : View.GONE;
		if (menuButton != null) menuButton.setVisibility(state);
		if (menuButton2 != null) menuButton2.setVisibility(state);
		if (bottomButtons != null) bottomButtons.setVisibility(show && isButtonBarShown() ? View.VISIBLE : View.GONE);
		if (ttsPanel != null) ttsPanel.setVisibility(show && (ttsMode || isTtsBarShown()) ? View.VISIBLE : View.GONE);
		if (show) {
			textView.adjustTopBar(false);
			textView.adjustBottomBar(false);
			handler.postDelayed(hideTask, 4000);
		}
	}

	boolean isControlsVisible() {
		return menuButton2 != null && menuButton2.getVisibility() == View.VISIBLE;
	}

	/** The arrow buttons are one of the page-turn inputs (dorvitra_paging2: any "arrow" bit of paging2). */
	boolean isButtonBarShown() {
		return (MainActivity.paging2 & (4 | 0x20 | 0x100 | 0x800)) != 0;
	}

	/** The read-aloud bar: speechInfo's fourth field, bit 0x100. */
	boolean isTtsBarShown() {
		String[] prefs = MainActivity.speechInfo.split(":");
		return prefs.length > 3 && (Integer.parseInt(prefs[3]) & 0x100) != 0;
	}

	boolean shouldHideButtons() {
		return SystemClock.uptimeMillis() - lastInteractionTime > 3000 && !slideMode;
	}

	void updateBottomBar(boolean show) {
		if (ttsPanel == null) return;
		ttsPanel.setVisibility(show && isTtsBarShown() ? View.VISIBLE : View.GONE);
		if (show) textView.adjustBottomBar(true);
	}

	void refreshControls(boolean show) {
		updateNavIcons();
		showControls(show);
	}

	/** Arrow buttons take the shape chosen in the arrow settings (arrowType's low byte). */
	void updateNavIcons() {
		if (prevButton == null) return;
		int background;
		switch (MainActivity.arrowType & 0xff) {
		case 1:
			background = R.drawable.leaf_m;
			break;
		case 2:
			background = R.drawable.clover_m;
			break;
		case 3:
			background = R.drawable.circle2_m;
			break;
		case 4:
			background = R.drawable.square_m;
			break;
		default:
			background = R.drawable.prev2_m;
		}
		prevButton.setBackgroundResource(background);
		nextButton.setBackgroundResource(background);
	}

	void closePanels() {
		if (actionQueue != null) {
			actionQueue.close();
			actionQueue = null;
		}
		showControls(false);
	}

	/** Opens the viewer menu (V14MenuActivity), or the seek panel when the menu style says so. */
	void showOpt(String from) {
		lastInteractionTime = SystemClock.uptimeMillis();
		int style = MainActivity.menuButton & 0xff00;
		if (style == 0x100 || style == 0x300) {
			openSeekPanel(true);
			return;
		}
		Intent intent = new Intent(this, V14MenuActivity.class);
		intent.putExtra("layout", (MainActivity.menuButton >> 16 & 0xff) == 2 ? R.layout.textmenu_bottom : R.layout.textmenu);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", "TextViewActivity");
		intent.putExtra("width", decorView.getWidth());
		startActivityForResult(intent, 11);
	}

	void openSeekPanel(boolean menu) {
		Intent intent = new Intent(this, FSTextActivity.class);
		intent.putExtra("class", "TextViewActivity");
		intent.putExtra("menu", menu);
		intent.putExtra("file", textView.document.getUri());
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 11);
	}

	// ---- fonts, colours, charset

	boolean isEmbeddedFontActive() {
		return hasEmbeddedFonts && textView.getTypeFace().startsWith("embed");
	}

	/**
	 * Loads the book's own fonts when asked and they are not loaded yet (fontEmbedState 3 asks
	 * again), and with active selects the chosen one for the text.
	 */
	void applyEmbeddedFont(boolean load, boolean active) {
		if (!load || !(textView.document instanceof BookReader)) return;
		if (fontEmbedState == 3 || TextPageView.embedFonts.isEmpty()) {
			HashMap<String, Typeface> fonts = ((BookReader) textView.document).loadFonts();
			TextPageView.embedFonts.clear();
			TextPageView.embedFonts.putAll(fonts);
			hasEmbeddedFonts = !fonts.isEmpty();
			fontEmbedState = 1;
		}
		if (active && TextPageView.embedName != null) {
			Typeface tf = TextPageView.embedFonts.get(TextPageView.embedName);
			if (tf != null) textView.textPaint2.setTypeface(tf);
		}
	}

	void openFontSetup() {
		Intent intent = new Intent(this, FontSetupActivity.class);
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	void openColorSetup() {
		Intent intent = new Intent(this, ColorSetupActivity.class);
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/** Lets the reader pick the charset; the text is read again in it. */
	void showCharsetSetup() {
		final DocumentSource doc = textView.document;
		if (doc == null || doc.getType() != 2) return;
		final String[] names = TextViewView.charsetNames.toArray(new String[0]);
		int selected = TextViewView.charsetNames.indexOf(doc.getEncoding());
		new ListDialog(this, getString(R.string.charset), names, selected) {
			@Override
			public void onChosen() {
				if (selectedIndex < 0 || selectedIndex >= names.length) return;
				doc.setEncoding(names[selectedIndex]);
				keepPlace();
				textView.reload();
			}
		}.showDialog();
	}

	/**
	 * Back to the file browser, which refreshes its list ("closed" without "file": a "file" would
	 * open that file, and with it "closed" would open the next one).
	 */
	void openFileBrowser() {
		Intent data = new Intent();
		data.putExtra("viewer", "text");
		data.putExtra("closed", true);
		setResult(RESULT_OK, data);
		finish();
	}

	// ---- search and images

	boolean hasImages() {
		return imageList != null && imageList.size() > 0;
	}

	/** Search is limited to the loaded chapter for an epub. */
	boolean hasSearchLimit() {
		return isEpub;
	}

	// ---- read aloud

	/**
	 * With silent mode on (speechInfo's fourth field, bit 0x200) switches do-not-disturb to
	 * alarms only while reading and keeps the filter that was in force. False when the
	 * permission is missing: its settings page is opened instead.
	 */
	boolean checkSilentMode() {
		String[] prefs = MainActivity.speechInfo.split(":");
		if (prefs.length <= 3 || (Integer.parseInt(prefs[3]) & 0x200) == 0) return true;
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (!nm.isNotificationPolicyAccessGranted()) {
			Toast.makeText(this, R.string.silentmode, Toast.LENGTH_SHORT).show();
			startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
			return false;
		}
		if (savedInterruptionFilter == null) {
			savedInterruptionFilter = nm.getCurrentInterruptionFilter();
			if (savedInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALARMS)
				nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
		}
		return true;
	}

	/** False while the speech engine is still being set up. */
	boolean checkTtsReady() {
		if (ttsBusy) {
			Toast.makeText(this, R.string.getready, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** Pauses reading: the position is kept and the play button resumes it. */
	void pauseTts(boolean locked) {
		ttsMode = true;
		updateTtsControls(readAloud);
		if (locked) showControls(false);
	}

	/** Ends reading aloud; mode 1 keeps the read-aloud bar. */
	void stopReading(int mode) {
		ttsActive = false;
		textView.stopSpeech();
		if (mode == 0) {
			ttsMode = false;
			if (ttsPanel != null && !isTtsBarShown()) ttsPanel.setVisibility(View.GONE);
		}
		if (mediaButtonHandler != null) {
			mediaButtonHandler.stop();
			mediaButtonHandler.release();
			mediaButtonHandler = null;
		}
		applyScreenFlags(true, false);
	}

	/** Play/pause from the bar, the menu or a media button. */
	void toggleTts() {
		lastInteractionTime = SystemClock.uptimeMillis();
		if (readAloud) {
			ttsActive = true;
			textView.stopSpeech();
		} else if (ttsActive && lastPage >= 0) {
			if (!checkSilentMode()) return;
			ttsActive = false;
			readAloud = true;
			textView.prepareSpeech(false, null);
		} else {
			textView.beginSpeechSetup();
		}
	}

	void updateTtsControls(boolean stopped) {
		if (playButton == null) return;
		playButton.setBackgroundResource(stopped ? R.drawable.tts_playx : R.drawable.tts_play2_m);
		if (ttsPanel != null && (ttsMode || readAloud)) ttsPanel.setVisibility(View.VISIBLE);
	}

	/** Lets headset media keys pause and resume reading (text option bit 0x20000). */
	void startVolumeKeys() {
		if ((MainActivity.textOptions & 0x20000) == 0 || mediaButtonHandler != null) return;
		mediaButtonHandler = new BackgroundMusic();
		mediaButtonHandler.start(this, new Runnable() {
			@Override
			public void run() {
				toggleTts();
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (readAloud) {
					ttsActive = true;
					textView.stopSpeech();
				}
			}
		});
	}

	/** Action 1: a page turn during reading aloud restarts it on the new page. */
	void requestAction(int action) {
		if (action == 1 && ttsActive) {
			lastPage = -1;
			lastLayout = -1;
			ttsActive = false;
			readAloud = true;
			textView.prepareSpeech(true, null);
		}
	}

	/** Keeps the screen on while reading aloud; restore brings the bars back. */
	void applyScreenFlags(boolean restore, boolean keepOn) {
		if (keepOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (restore) updateTtsControls(!readAloud);
	}

	// ---- slideshow and auto scroll

	/** Time on a page: its characters at 20 x (slide bits 8-15) characters a minute. */
	private long slideDelay() {
		int perMinute = 20 * Math.max(10, MainActivity.slide >> 8 & 0xff);
		int chars = 0;
		TextLayouter lines = textView.lineSource;
		if (lines != null) {
			int first = textView.currentLine;
			int end = Math.min(lines.cacheSize(), first + textView.linesPerPage);
			for (int i = Math.max(0, first); i < end; i++) {
				String s = lines.getText(i);
				if (s != null) chars += s.length();
			}
		}
		return Math.max(1000L, chars * 60000L / perMinute);
	}

	void startTimer() {
		handler.removeCallbacks(slideTask);
		if (!slideMode || slidePaused) return;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		handler.postDelayed(slideTask, slideDelay());
	}

	void scheduleNextSlide() {
		startTimer();
	}

	void stopSlideShow() {
		slideMode = false;
		slidePaused = false;
		handler.removeCallbacks(slideTask);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void toggleSlidePause() {
		slidePaused = !slidePaused;
		Toast.makeText(this, slidePaused ? R.string.ttspaused : R.string.slide, Toast.LENGTH_SHORT).show();
		if (slidePaused) handler.removeCallbacks(slideTask);
		else startTimer();
	}

	/**
	 * Runs on a worker thread after the slideshow dialog closes: waits, then up to 3 s for the
	 * window focus, then shows the start page and starts the timer.
	 */
	void delayedStart(int delay) {
		try {
			Thread.sleep(delay);
			for (int i = 0; i < 30 && !hasWindowFocus(); i++) Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!slideMode || isFinishing()) return;
				slidePaused = false;
				showControls(false);
				textView.showPage(slideStartPos, false, false, false);
				startTimer();
			}
		});
	}

	void stopAutoScroll() {
		autoScrolling = false;
		autoScrollPaused = false;
	}

	void pauseAutoScroll() {
		autoScrollPaused = true;
	}

	// ---- state

	/** Stores the look and the bar positions, and the place in the recent list. */
	void savePreferences() {
		if (textView == null || textView.document == null) return;
		SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", 0).edit();
		editor.putInt("tcolor", textView.textPaint2.getColor());
		if (textView.colorSpec != null) editor.putString("tbgcolor", textView.colorSpec);
		editor.putFloat("tsize", textView.textPaint2.getTextSize());
		editor.putFloat("tletter", textView.textPaint2.getTextScaleX());
		editor.putFloat("tspacing", textView.lineSpacing);
		String font = textView.getTypeFace();
		editor.putString("tfont", "custom".equals(font) ? font + textView.customFontPath : font);
		editor.putInt("tleft", textView.getPaddingLeft());
		editor.putInt("ttop", textView.getPaddingTop());
		editor.putBoolean("tbold", textView.isBold());
		editor.putBoolean("titalic", textView.isItalic());
		editor.putBoolean("tshadow", textView.isShadow());
		editor.putBoolean("tunderline", textView.isUnderline());
		editor.putInt("tplaybottom", playBottomPref);
		editor.putInt("tarrowbottom", arrowStyle);
		keepPlace();
		String info = textView.getLastInfo();
		if (info != null) {
			ImageViewActivity.addRecentFile(info, this);
			editor.putString("lastfiles", MainActivity.lastFiles);
		}
		editor.apply();
	}

	/**
	 * Stores the place for getFileLine() and reload(): setPositionInfo gets the offset savePosition
	 * found (not while reading aloud, when charOffset holds the spoken range).
	 */
	private void keepPlace() {
		if (!readAloud && textView.savePosition()) textView.setPositionInfo(textView.charOffset, documentPath(textView.document));
	}

	void onDialogDismissed() {
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
		showControls(false);
	}

	/** Closes the document (its file is being moved or deleted) and leaves the reader. */
	void closeContent() {
		stopSlideShow();
		if (readAloud) stopReading(0);
		if (textView != null && textView.document != null) textView.document.close();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		activeInstance = instance = this;
		// Opened from outside the app with a PIN set: the lock screen first (request 100).
		if (!fromMain && !unlocked) {
			AppUtils.startLockScreen(this);
			return;
		}
		if (MainActivity.fullscreenMode == 2)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		if (textView == null) return;
		if (needsReload || reloadRequested) {
			needsReload = false;
			reloadRequested = false;
			keepPlace();
			textView.reload();
		}
		if (titleChanged || clockChanged) {
			titleChanged = clockChanged = false;
			textView.invalidate();
		}
		showingHelp = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		savePreferences();
		MainActivity.savePreferences(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closing = true;
		handler.removeCallbacksAndMessages(null);
		if (textView != null) {
			if (readAloud) textView.stopSpeech();
			textView.releaseResources();
		}
		if (speechNotifier != null) {
			speechNotifier.stop();
			speechNotifier.release();
			speechNotifier = null;
		}
		if (mediaButtonHandler != null) {
			mediaButtonHandler.stop();
			mediaButtonHandler.release();
			mediaButtonHandler = null;
		}
		if (activeInstance == this) activeInstance = instance = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		lastInteractionTime = SystemClock.uptimeMillis();
		if (textView != null && textView.document != null) {
			// Volume keys turn pages when they are a page-turn input ("volume" bits of paging2).
			if ((MainActivity.paging2 & VOLUME_BITS) != 0 && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
				if (!readAloud) textView.turnPage(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
				textView.turnPage(true);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
				textView.turnPage(false);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				showOpt(null);
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (slideMode) {
				stopSlideShow();
				return true;
			}
			if (readAloud || ttsMode) {
				stopReading(0);
				return true;
			}
			// finishWithFile is for the end of the file (the browser then opens the next one).
			if (textView != null && textView.document != null) {
				openFileBrowser();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((MainActivity.paging2 & VOLUME_BITS) != 0 && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			unlocked = resultCode == RESULT_OK;
			return;
		}
		if (textView == null || textView.document == null) return;
		switch (requestCode) {
		case 10:
			// AddBookActivity wrote the bookmark; redraw the marks.
			textView.invalidate();
			break;
		case 15:
			// EditActivity saved the file: read it again at the same place.
			if (resultCode == RESULT_OK) {
				keepPlace();
				textView.reload();
			}
			break;
		case 42:
			// Tree picker: write access granted for the folder, then edit.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				BookmarkChecker.setAllowedUri(this, data.getData(), true);
				textView.openCurrentFile(false);
			}
			break;
		case 11:
			if (data != null) handleAction(data.getIntExtra("action", 0));
			else if (resultCode == RESULT_OK) textView.invalidate();
			break;
		default:
			break;
		}
	}

	/** The "action" extra of V14MenuActivity and FSTextActivity. */
	private void handleAction(int action) {
		switch (action) {
		case 5:
			V14MenuActivity.showOrientationDialog(this, new Runnable() {
				@Override
				public void run() {
					int orientation = MainActivity.orientation;
					setRequestedOrientation(orientation == 4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : orientation);
				}
			});
			break;
		case 9:
			openBlog(this);
			break;
		case 10:
			textView.showMenu(false);
			break;
		case 11:
			if (readAloud) stopReading(0);
			else textView.beginSpeechSetup();
			break;
		case 12:
			if (slideMode) stopSlideShow();
			new SlideshowController(this, textView.getCurrentPage(), R.string.slideshow_desc2).resizeDialog();
			break;
		case 13:
			textView.showSearchDialog(true);
			break;
		default:
			break;
		}
	}
}
