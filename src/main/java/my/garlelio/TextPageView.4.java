package my.garlelio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TextPageView extends View {
	static int defaultGap = 8;
	static int defaultLayout = 3;
	static Typeface boldTypeface;
	static Typeface customTypeface;
	static Resources appResources;
	static AudioManager audioManager;
	static final String RECORD_SEPARATOR = String.valueOf((char) 0x1e);
	static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	static Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	static StringBuilder stringBuffer = new StringBuilder();
	int lastLine;
	int lastPage;
	int chunkIndex;
	int charCount;
	boolean isSpeaking;
	int lastDrawnLine;
	boolean speakFromTop;
	String separatorLine;
	String infoText;
	DocumentSource document;
	int lineIndex;
	int contentState;
	private boolean touchMoved;
	private boolean longPressed;
	boolean twoColumn;
	boolean drawRight;
	int statusTextSize;
	TextViewActivity activity;
	Bitmap pageBitmap;
	boolean repositionPending;
	boolean ready;
	boolean dirty;
	boolean closingDialog;
	int lineHeight;
	String customFontPath;
	int linesPerPage;
	Window window;
	int columnOffset;
	private float topOffset;
	int drawFlags;
	String targetText;
	long lastTime;
	int charOffset;
	int animSpeed;
	int charOffsetInPage;
	private int viewHeight;
	private int viewWidth;
	int currentPage;
	boolean overlayShown;
	int currentLine;
	boolean isPending;
	int bottomMargin;
	ImageView clockView;
	final Paint textPaint2 = new Paint();
	final Paint highlightPaint = new Paint();
	private final Paint highlightPaint2 = new Paint();
	private final Paint linePaint = new Paint();
	protected float lineSpacing = 1.6F;
	float[] colorValues = new float[3];
	int selectedLine = -1;
	int selectedStart = -1;
	int selectedEnd = -1;
	ArrayList<String> languageList;
	HashMap<String, String> bookmarkCache;
	Runnable pendingAction;
	Matrix matrix;
	private final Rect bounds;
	int lastSpokenPos;
	int hitEndWord;
	int dividerWidth;
	private PointF lastTouch;
	private PointF startTouch;
	LineSource lineSource;
	private Path clipPath;
	private Path linePath;

	private static class PageLayoutHandler extends Handler {
		private long lastTick;
		TextPageView v;

		PageLayoutHandler(TextPageView parent) {
			v = parent;
		}

		/**
		 * Collapses bursts of calls into one pending flip; the throttle window is defaultFontSize
		 * milliseconds.
		 */
		void postThrottled() {
			long time = SystemClock.uptimeMillis();
			long diff = time - lastTick;
			long throttle = defaultFontSize;
			lastTick = time;
			// Drops any flip still queued, so only the latest request in a burst runs.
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

	private static class InvalidateHandler extends Handler {
		private long lastRedrawTime;
		TextPageView v;

		InvalidateHandler(TextPageView parent) {
			v = parent;
		}

		/**
		 * Same throttling as PageLayoutHandler, but the message only triggers invalidate().
		 */
		void postThrottled() {
			long time = SystemClock.uptimeMillis();
			long diff = time - lastRedrawTime;
			long throttle = defaultFontSize;
			lastRedrawTime = time;
			this.removeMessages(0);
			if (diff < throttle) {
				this.sendMessageDelayed(obtainMessage(0), defaultFontSize - (time - lastRedrawTime));
			} else {
				this.sendMessage(obtainMessage(0));
			}
		}

		@Override
		public void handleMessage(Message msg) {
			v.invalidate();
		}
	}

	private void bookmarkTouchedLine() {
		if (lineSource.lineCount() == 0) {
			Context context = activity;
			Toast.makeText(context, context.getString(my.maru2.R.string.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		// Screen row under the touch, clamped to 0..linesPerPage-1. For example, with topOffset
		// 40, lineHeight 50 and y 160, ceil(2.4) gives row 3.
		int max = Math.max(0, Math.min(linesPerPage - 1, (int) Math.ceil((lastTouch.y - topOffset) / lineHeight)));
		int first = currentLine;
		// Proceeds only when currentLine plus the row is between 0 and the line count inclusive.
		if (first + max >= 0 && first + max <= lineSource.lineCount()) {
			int base;
			// the right column continues after the left one
			if (twoColumn && lastTouch.x > viewWidth / 2) {
				base = currentLine + max;
				max = columnOffset;
			} else {
				base = currentLine;
			}
			// In the right column the index becomes currentLine + row + columnOffset. For example,
			// 20 + 3 + 15 gives line 38.
			int index = base + max;
			String text = lineSource.getText(index);
			// Blank lines and the separator line cannot be bookmarked.
			if (text != null && text.trim().length() != 0 && !separatorLine.equals(text)) {
				int number = lineSource.getNumber(index);
				int offset = offsetInParagraph(lineSource, number, index);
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
	 * Returns the run of characters around start that contains no skipped or sentence-ending
	 * character, at most cap characters taken from its left edge. It returns "" when the character
	 * at start is itself such a delimiter. start must be below text.length(). For example, with
	 * space skipped, "ab cd" at start 4 gives "cd".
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
					// length is reused from here on as the end index of the word.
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
			// The scan reached the start of the text without finding a delimiter.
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

	static void showBookmarkDialog(Activity activity, DocumentSource document, String text, int line, int offset,
			boolean limited, Runnable onAdded) {
		// Tab separates saved entries and 0x1e separates a section from its entry, so neither may
		// appear inside the stored text.
		String cleanText = text.replace('\t', ' ').replace('\u001e', ' ');
		String message = activity.getString(my.maru2.R.string.addbookmark) + "\n\n"
				+ activity.getString(my.maru2.R.string.lineno) + " " + line + "," + offset + "\n"
				+ activity.getString(my.maru2.R.string.content) + " " + cleanText;
		// length marks where the optional warning begins and is passed to colorTail with the full
		// message.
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
					// Entry format is "name,line,offset text" with an empty name allowed,
					// optionally prefixed by the section and RECORD_SEPARATOR.
					entry = name + "," + line + "," + offset + " " + cleanText;
				} else {
					entry = "," + line + "," + offset + " " + cleanText;
				}
				if (section != null) {
					entry = section + TextPageView.RECORD_SEPARATOR + entry;
				}
				String previous = saved;
				// Saved bookmarks are one tab-separated string per file key.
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
				// Name checks run only when bookmarks already exist for this file.
				if (saved != null && name != null) {
					int error;
					if (name.indexOf(' ') >= 0) {
						error = my.maru2.R.string.invalidname5;
					} else {
						if (name.indexOf(',') < 0) {
							for (String item : saved.split("\t")) {
								// The stored name is everything before the first comma; every
								// entry built above contains one.
								String existing = item.substring(0, item.indexOf(','));
								int sep = existing.indexOf(TextPageView.RECORD_SEPARATOR);
								// Strips a leading section prefix so names are compared without
								// it.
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

	private void restorePosition() {
		// Without a pending reposition, only redraws and refreshes the bars after the current
		// message is handled.
		if (!repositionPending) {
			if ((drawFlags & 0xff) > 0) {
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
		prepareLayout();
		// A target text takes priority, then a non-negative character offset, then the paragraph
		// number in lineIndex.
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
		// Set only after positioning; savePosition does nothing until this is true.
		ready = true;
	}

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
	 * Appends to the shared static stringBuffer. Returns true when a symbol was replaced by its
	 * spoken word. Returns false when c was appended unchanged or, for negative i, when nothing
	 * was appended.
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
			// For a degree sign followed by C or F, the unit name is inserted at position i before
			// the degree word is appended.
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
		// A lineIndex of 0 or less stays on the first page.
		if (lineIndex > 0) {
			int c = 0;
			for (int i = 0; i < lineSource.lineCount(); i++) {
				// c follows the first line of the page holding line i, so the result is the start
				// of the page where the paragraph number first exceeds lineIndex. For example,
				// with 10 lines per page and line 23, currentLine is 20 and currentPage is 2. If
				// no line exceeds it, the last page is used.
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

	private void hideOverlays() {
		if (activity.menuButton != null) {
			activity.menuButton.setVisibility(GONE);
		}
		if (activity.menuButton2 != null) {
			activity.menuButton2.setVisibility(GONE);
		}
	}

	void applyStyle(DocumentSource documentReference, int i, Window window2, String font) {
		customFontPath = "";
		if (sansTypeface == null) {
			sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		}
		if (defaultTypeface == null) {
			defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		}
		loadTypeface(activity, font);
		// The font value is "custom" followed by a file path; a failed load falls back to the
		// default typeface and clears the path.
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

	void showHeader() {
		activity.menuButton.setVisibility(VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.menuButton.getLayoutParams();
		lp.topMargin = (int) Math.ceil(getStatusBarPos()) + AppUtils.dpToPixels(activity, 5.0F);
		activity.menuButton.setLayoutParams(lp);
	}

	void updateAntiAlias() {
		// When option bit 256 is set, the listed display types always get anti-aliasing. Otherwise
		// it is turned off only above density 3 with display type 16 or higher.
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

	void showPageList(boolean selectMode) {
		if (lineSource.lineCount() == 0) {
			Context context = activity;
			Toast.makeText(context, context.getString(my.maru2.R.string.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		TextViewView.lastDisplayMode = 0;
		stopSpeech();
		activity.lastPage = -1;
		activity.lastLayout = -1;
		// The current page is preselected only when the first visible line is currentLine.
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
		LineSource source = this.lineSource;
		boolean saved = false;
		if (source != null && ready) {
			charOffset = 0;
			lineIndex = source.getNumber(currentLine);
			int line = currentLine;
			saved = true;
			// charOffset is the total length of the earlier lines in the same paragraph. For
			// example, two preceding lines of 30 characters give 60.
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
	void computeStatusTextSize() {
		int opts = MainActivity.options;
		// For example, flag 0x400 at density 2 gives 36. A textScale of 9 makes 36*9/6 = 54, and a
		// 1920x1080 landscape view makes 54*1920/1080 = 96, with integer division throughout.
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

	void loadTtsLanguages(TextToSpeech textToSpeech) {
		synchronized (languageList) {
			languageList.clear();
			// Only an exact LANG_AVAILABLE counts; country-level availability results are not
			// listed.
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

	void closeOverlay() {
		overlayShown = false;
		activity.closePanels();
		activity.showControls(true);
	}

	void requestSpeech(boolean fromTop, DialogInterface dialog) {
		if (!isSpeaking) {
			if (!activity.ttsBusy) {
				isSpeaking = true;
				speakFromTop = fromTop;
				int selected = activity.lastPage;
				int line;
				int offset;
				// A stored selection is used only if it lies on the current page before its last
				// line. It is then consumed so it is not reused.
				if (selected >= 0 && activity.lastLayout >= 0) {
					if (selected >= currentLine && selected < Math.min(lineSource.lineCount(), currentLine + linesPerPage) - 1) {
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
						int max = Math.max(0, Math.min(linesPerPage - 1, (int) Math.ceil((lastTouch.y - topOffset) / lineHeight)));
						int first = currentLine;
						if (first + max < 0 || first + max > lineSource.lineCount()) {
							AppUtils.dismissQuietly(dialog);
							Context context = activity;
							Toast.makeText(context, context.getString(my.maru2.R.string.nocontent), Toast.LENGTH_SHORT).show();
							activity.speechRequested = false;
							return;
						}
						int base;
						if (twoColumn && lastTouch.x > viewWidth / 2) {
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
				// Warns when music volume is below 20% of its maximum.
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
						/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) < 20) {
					messageId = my.maru2.R.string.lowvolume;
				} else {
					messageId = my.maru2.R.string.ttsstart;
				}
				Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
				int startLine = line;
				int startOffset = offset;
				// Speech starts on a worker thread; a NullPointerException there is swallowed.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							TextPageView.this.startSpeech(startLine, startOffset, dialog);
						} catch (NullPointerException ignored) {
						}
					}
				}).start();
				return;
			}
		}
		// Reached when speech is already running or TTS is busy; the dialog is dismissed without
		// starting.
		AppUtils.dismissQuietly(dialog);
	}

	void loadPageBitmap(int index) {
		pageBitmap = createHeaderBitmap(index);
	}
}
