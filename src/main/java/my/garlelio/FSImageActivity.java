/*
 * Fast-seek and bookmark screen for the image viewer that ImageViewActivity.instance already
 * holds; every page change is sent to that shared viewer. MainActivity.seekControlType picks the
 * controls: a seek bar, a wheel, both, or a numeric keypad. Seek input only records a target page
 * and a time. A background loop, started once in restorePosition, posts showPage to the UI thread
 * after input has been quiet for more than 100 ms, and it exits when lastSeekTime goes negative.
 * Bookmarks for the open file are loaded from shared preferences into bookmarks, shown through
 * BookmarkAdapter and previewed in previewView. In menu mode the screen shows a button menu whose
 * buttons finish with an "action" result extra.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.maru2.R;
import wheel.WheelAdapter;
import wheel.NumberWheelAdapter;
import wheel.TextWheelAdapter;

@SuppressLint("NewApi")
public class FSImageActivity extends ListActivity {
	/**
	 * Window decor view, kept so the immersive flags can be set again in fullscreenMode 2.
	 */
	View decorView;
	FSImageView previewView;
	ImageViewView imageView;
	TextView seekTitle;
	TextView seekSubtitle;
	TextView detailName;
	/**
	 * Last seek position opened by showPage, counted in halves when pageMode > 2. Its start value
	 * of -1 makes the first showPage call always open a page.
	 */
	int currentPage = -1;
	/**
	 * Seek position picked by the controls. The background loop reads it, and setTargetPage writes
	 * it under the activity lock.
	 */
	int targetPage = -1;
	/**
	 * Number of seek positions: files.size(), doubled when pageMode > 2 so each half of a spread
	 * is its own position. For example, 30 images in mode 3 give 60.
	 */
	int pageCount;
	TextView numberInput;
	SeekBar fastSeekBar;
	AbstractWheel wheel;
	WheelAdapter wheelAdapter;
	/**
	 * File from the "file" intent extra. When it is null, loadBookmarks leaves the list empty.
	 */
	Uri fileUri;
	View bookmarkHead;
	ArrayList<FileItem.TypedFileItem> bookmarks = new ArrayList<FileItem.TypedFileItem>();
	Button collaps;
	Button addBookButton;
	Button sortBookButton;
	View spaceView;
	HeightAnimation slideAnimation;
	View bookmarkButtonView;
	/**
	 * Name chosen in the rename dialog. The next loadBookmarks selects the entry carrying this
	 * name and then clears the field, so it applies once.
	 */
	String pendingBookmarkName;
	/**
	 * Set once restorePosition has found a current page. Until then, onWindowFocusChanged tries
	 * again.
	 */
	boolean positionApplied;
	/**
	 * Stops a second polling loop from starting when onResume runs again.
	 */
	boolean seekLoopStarted;
	/**
	 * Time of the last seek input in ms. Zero means nothing is pending (set on pause), and a
	 * negative value makes the polling loop exit.
	 */
	long lastSeekTime;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are loaded before anything else because the layout choice, the theme and the
		// fullscreen flags all read MainActivity statics.
		MainActivity.initStorage(this);
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", 0));
		// With no live viewer there is nothing to seek in, so the activity closes at once.
		if (ImageViewActivity.instance == null || ImageViewActivity.instance.viewer == null) {
			finish();
			return;
		}
		AppUtils.applyTheme(this, true);
		// Seek control type 2 uses the layout that holds the keypad grid; every other type shares
		// one layout.
		setContentView(MainActivity.seekControlType != 2 ? R.layout.fastseekactivity2
				: R.layout.fastseekactivity2_no);
		previewView = (FSImageView) findViewById(R.id.preview);
		imageView = ImageViewActivity.instance.viewer;
		seekTitle = (TextView) findViewById(R.id.fastseektitle);
		seekSubtitle = (TextView) findViewById(R.id.fastseektitle2);
		detailName = (TextView) findViewById(R.id.detailname);
		bookmarkHead = findViewById(R.id.bookmark_head);
		// bookmarkFoot is a field declared further down the class.
		bookmarkFoot = findViewById(R.id.bookmark_foot);
		bookmarkFoot.setBackgroundColor(AppUtils.getTransparentThemeColor(getResources()));
		collaps = (Button) bookmarkHead.findViewById(R.id.collaps);
		addBookButton = (Button) bookmarkHead.findViewById(R.id.addbook);
		sortBookButton = (Button) bookmarkHead.findViewById(R.id.sortbook);
		bookmarkButtonView = findViewById(R.id.bookmark);
		spaceView = findViewById(R.id.space);
		menusView = findViewById(R.id.menus);
		// The "menu" extra opens the screen as a button menu with the bookmark header hidden;
		// showImageSearch2 can switch back to bookmarks.
		menuMode = getIntent().getBooleanExtra("menu", false);
		if (menuMode) {
			bookmarkHead.setVisibility(View.GONE);
			menusView.setVisibility(View.VISIBLE);
            // Bits 8-15 of menuButton select the menu layout; value 3 replaces the invert item
            // with the slide item.
            int q = (MainActivity.menuButton >> 8) & 0xFF;
            if (q == 3) {
                findViewById(R.id.invertId).setVisibility(View.GONE);
                findViewById(R.id.slideId).setVisibility(View.VISIBLE);
            }
		}
		decorView = getWindow().getDecorView();
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// In fullscreen mode 2, whenever the navigation bar becomes visible, it is hidden
			// again with sticky immersive mode.
			if (MainActivity.fullscreenMode == 2) decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
						decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
				}
			});
		}
		adContainer = (ViewGroup) findViewById(R.id.garlelio);
		adContainer.setVisibility(View.VISIBLE);
		// The file whose bookmarks are listed; loadBookmarks reads its path.
		fileUri = (Uri) getIntent().getParcelableExtra("file");
		// A long press on a bookmark row opens the rename/delete menu. Returning true consumes the
		// long press.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int pos, long id) {
				showBookmarkMenu((FileItem.TypedFileItem) parent.getItemAtPosition(pos));
				return true;
			}
		});
		// Bookmarks are loaded here, but the preview is skipped while previewView has no size yet.
		loadBookmarks(getSharedPreferences("guelga-pref", 0));
	}

	/**
	 * Builds the seek controls from the viewer's current content. It runs on every onResume, so
	 * each step must tolerate running again.
	 */
	private void setupSeekControls() {
		PageSource files = imageView.content;
		// With no content the controls stay unset, so restorePosition must not rely on them in
		// this case.
		if (files == null) {
			Toast.makeText(this, getString(R.string.nofile),
					Toast.LENGTH_LONG).show();
			return;
		}
		pageCount = files.size();
		if (imageView.pageMode > 2)
			pageCount *= 2;
		// Types: 2 keypad, 1 wheel, 3 wheel plus seek bar, anything else seek bar only.
		int theme = MainActivity.seekControlType;
		if (theme == 2) {
			GridView gridKeypad = (GridView) findViewById(R.id.gridview2);
			// The keypad adapter forwards each key click to onKeypadPress, which opens pages
			// directly without the polling loop.
			gridKeypad.setAdapter(new KeypadAdapter(this) {
				@Override
				public void onKeyClick(Button key) {
					onKeypadPress(key);
				}
			});
			numberInput = (TextView) findViewById(R.id.number);
			numberInput.setTypeface(null, Typeface.BOLD);
		} else if (theme == 1) {
			setupWheel();
		} else if (theme == 3) {
			setupWheel();
			setupFastSeek();
		} else {
			setupFastSeek();
		}
	}

	/** 현재 보고 있는 페이지로 탐색 위치를 맞추고, 탐색한 페이지를 열어 주는 백그라운드 루프를 시작한다. */
	private void restorePosition() {
		// If no page is current, positionApplied stays false and the next window focus gain
		// retries.
		BookmarkPosition pp = getCurrentItem();
		if (pp == null)
			return;
		positionApplied = true;
		// The page number becomes a seek position. For example, pageMode 3, page 5 and halfPart 2
		// give 5*2+1 = 11; in mode 4 it is halfPart 1 that adds one.
		targetPage = imageView.content.getPageNumber(pp);
		if (imageView.pageMode > 2) {
			targetPage *= 2;
			if ((imageView.pageMode == 3 && imageView.halfPart == 2)
					|| (imageView.pageMode == 4 && imageView.halfPart == 1)) {
				targetPage++;
			}
		}
		// Redraws the viewer's current page before the labels and controls are synced to it.
		imageView.loadPage(ImageViewView.refreshCode);
		updateLabels(targetPage);
		detailName.setText(imageView.content.getPagePath(pp));
		// Controls are set after setupSeekControls created them. The seek bar listener ignores
		// these non-user changes.
		if (MainActivity.seekControlType == 1) {
			wheel.setCurrentItem(targetPage);
		} else if (MainActivity.seekControlType == 3) {
			wheel.setCurrentItem(targetPage);
			fastSeekBar.setProgress(targetPage);
		} else if (MainActivity.seekControlType == 0) {
			fastSeekBar.setProgress(targetPage);
		}
		// The keypad opens pages itself, so only the wheel and seek bar modes need the polling
		// loop.
		if (MainActivity.seekControlType != 2 && !seekLoopStarted) {
			seekLoopStarted = true;
			Runnable update = new Runnable() {
				public void run() {
					for (;;) {
						// Copied once per pass so the exit test and the pending test see the same
						// value.
						long seekTime = lastSeekTime;
						if (seekTime < 0) break;
						// 마지막 탐색 후 100ms가 지나면 탐색한 페이지를 연다.
						if (targetPage >= 0 && seekTime > 0) {
							long currentTime = System.currentTimeMillis();
							if (currentTime - lastSeekTime > 100) {
								runOnUiThread(updateRunnable);
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException ignored) {
						}
					}
				}
			};
			// The loop runs off the UI thread and exits only through a negative lastSeekTime set
			// by cls, goTo or onDestroy.
			AppUtils.runInBackground(update, this);
		}
	}

	/**
	 * Rebuilds bookmarks from the preference entry "bm-img-" plus the file path, picks the
	 * selected entry, and refreshes the list and preview.
	 */
	private void loadBookmarks(SharedPreferences mp) {
		bookmarks.clear();
		if (fileUri != null) {
			String path = AppUtils.getPathName(this.fileUri);
			String entries = mp.getString("bm-img-" + path, null);
			// Reset so that goTo does nothing when the file has no bookmarks.
			bookmarkPage = -1;
			if (entries != null) {
				File currentfile = new File(path);
				List<FileItem.TypedFileItem> marks = FileActions2.parseEntries(this, currentfile, entries, true);
				FileActions2.sortEntries(marks);
				if (pendingBookmarkName != null) {
					// Summaries have the form name,page[:sub]. Matching name plus a comma,
					// searched from the end, finds the renamed entry.
					String mark3 = pendingBookmarkName + ",";
					pendingBookmarkName = null;
					for (int i = marks.size() - 1; i >= 0; i--) {
						FileItem.TypedFileItem bmi = marks.get(i);
						if (bmi.getSummary().startsWith(mark3)) {
							bookmarkIndex = i;
							break;
						}
					}
				}
				// Uses the current bookmarkIndex, which must be a valid index into marks. The text
				// after the last comma is a 1-based page; for example, "Ch2,15:1" gives page 14
				// and sub-page 1.
				String loc = marks.get(bookmarkIndex).getSummary();
				loc = loc.substring(loc.lastIndexOf(',') + 1);
				String[] r = loc.split(":");
				bookmarkPage = Integer.parseInt(r[0]) - 1;
				if (r.length > 1) {
					bookmarkSubPage = Integer.parseInt(r[1]);
				} else {
					bookmarkSubPage = 0;
				}
				bookmarks.addAll(marks);
			}
		}
		// The adapter wraps the bookmarks list itself, so after the first call a change notice is
		// enough.
		ArrayAdapter<?> adapter = (ArrayAdapter<?>) getListAdapter();
		if (adapter == null) {
			setListAdapter(new BookmarkAdapter(this));
		} else {
			adapter.notifyDataSetChanged();
		}
		// The preview is drawn only once it has a size; an empty list shows the empty state.
		if (previewView.getWidth() > 0 && previewView.getHeight() > 0) {
			if (bookmarks.size() == 0) {
				previewView.showEmpty();
			} else {
				previewView.updatePage(bookmarkPage, bookmarkSubPage);
			}
		}
	}

	/**
	 * 전체 이미지파일의 현재위치(%)와 페이지 번호 표시를 갱신한다.
	 * 
	 * @param position
	 *            현재 이미지 번호
	 */
	private void updateLabels(int position) {
		// Zero pages would divide by zero, so 0% is shown.
		if (pageCount == 0) {
			seekTitle.setText(getString(R.string.fastseek) + " 0%");
		} else if (position + 1 == pageCount) {
			seekTitle.setText(getString(R.string.fastseek) + " 100%");
		} else {
			// Integer math truncates to 0.1%. For example, position 0 of 3 gives 1000/3 = 333,
			// shown as 33.3%.
			seekTitle.setText(getString(R.string.fastseek) + " " + ((position + 1) * 1000 / pageCount) / 10.0f + "%");
		}
		if (imageView.pageMode > 2) {
			// Odd positions are the second half of a spread. Mode 4 swaps the L/R letters relative
			// to mode 3.
			boolean right = (position % 2) > 0;
			if (MainActivity.seekControlType == 2) {
				// The keypad mode also shows the raw position, because keypad numbers count
				// halves. For example, position 5 of 60 in mode 3 reads "6(3R)/60".
				seekSubtitle.setText(""
						+ (position + 1)
						+ "("
						+ (1 + position / 2)
						+ (imageView.pageMode == 3 ? (right ? "R)/"
								: "L)/") : (right ? "L)/" : "R)/")) + pageCount);
			} else {
				// Other modes show only the spread number and side. For example, position 5 of 60
				// in mode 3 reads "3R/30".
				seekSubtitle.setText(""
						+ (1 + position / 2)
						+ (imageView.pageMode == 3 ? (right ? "R/" : "L/")
								: (right ? "L/" : "R/")) + (pageCount / 2));
			}
		} else {
			seekSubtitle.setText("" + (position + 1) + "/" + pageCount);
		}
		// infoPage is set only when showInfoHeader has shown the in-app header.
		if (infoPage != null) infoPage.setText(seekSubtitle.getText());
	}

	TextView infoPage;
	/**
	 * Closes the screen; it is attached to the header only while the bookmark panel is collapsed.
	 */
	final View.OnClickListener headClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cls(null);
		}
	};
	/**
	 * Posted by the polling loop; it opens whatever targetPage holds at run time.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run() {
			showPage(targetPage);
		}
	};
	/**
	 * Bound to the UI thread's looper because the activity is built there; used by
	 * onListItemClick.
	 */
	Handler handler = new Handler();
	/**
	 * 이미 보고 있는 페이지가 아니면 해당 페이지를 연다.
	 */
	private synchronized void showPage(int position) {
		// In spread modes position2 is the half (1 or 2) to open; otherwise it stays 0.
		int position2 = 0;
		if (imageView.pageMode > 2)
			position2 = getPagesPerSpread(position);
		// A page opens only when the position or half differs. For example, position 7 in mode 3
		// opens image 3, half 2.
		if (currentPage != position || imageView.halfPart != position2) {
			if (imageView.pageMode > 2) {
				imageView.openPage(position / 2, position2);
			} else {
				imageView.openPage(position, position2);
			}
		} else
			return;
		updateLabels(position);
		BookmarkPosition item = getCurrentItem();
		if (item != null)
			detailName.setText(imageView.content.getPagePath(item));
		// Updated last, so a failed open leaves currentPage unchanged.
		currentPage = position;
	}

	private BookmarkPosition getCurrentItem() {
		// Non-negative page modes use the current page; a negative mode uses the spread's crop
		// region once the spread is ready.
		if (imageView.pageMode >= 0)
			return imageView.currentPage;
		return imageView.spreadPages.ready ? imageView.spreadPages.cropRegion
				: imageView.currentPage;
	}

	/**
	 * 양쪽페이지보기에서 현재위치가 가리키는 반쪽 번호(1 또는 2)를 리턴한다.
	 */
	int getPagesPerSpread(int position) {
		// Mode 3 gives half 2 for odd positions and mode 4 gives half 2 for even ones. For
		// example, position 4 in mode 4 gives 2, and position 4 in mode 3 gives 1.
		return ((position % 2) > 0) && imageView.pageMode == 3 ? 2
				: ((position % 2) == 0) && imageView.pageMode == 4 ? 2 : 1;
	}

	
	/**
	 * Opens the fast-seek help page with ACTION_VIEW.
	 */
	public void goHelp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/guide/fastseek"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	public void cls(View v) {
		// Setting -1 stops the polling loop before the screen closes.
		lastSeekTime = -1;
		finish();
	}

	/**
	 * Opens the selected bookmark's image index and half directly, bypassing seek positions, then
	 * closes.
	 */
	public void goTo(View v) {
		if (bookmarkPage >= 0) {
			lastSeekTime = -1;
			imageView.openPage(bookmarkPage, bookmarkSubPage);
			finish();
		}
	}

	/**
	 * Records the position and time only; the polling loop opens the page after 100 ms without
	 * further input.
	 */
	private synchronized void setTargetPage(int page) {
		targetPage = page;
		lastSeekTime = System.currentTimeMillis();
	}

	void setupWheel() {
		// The listener is added only on the first setup, so repeated onResume calls do not stack
		// listeners.
		boolean firstSetup = wheel == null;
		wheel = (AbstractWheel) findViewById(R.id.fastseek2);
		wheel.setVisibility(View.VISIBLE);
		int mode = imageView.pageMode;
		// Spread modes list pageCount/2 spreads with two side labels each; other modes number the
		// positions 1 to pageCount.
		wheelAdapter = mode == 3 ? new TextWheelAdapter(this, 1, pageCount / 2, new String[] {"L", "R"}) : 
				mode == 4 ? new TextWheelAdapter(this, 1, pageCount / 2, new String[] {"R", "L"}) :
					new NumberWheelAdapter(this, 1, pageCount);
		wheelAdapter.setItemResource(R.layout.wheel_text);
		wheelAdapter.setTextSize(18);
		wheelAdapter.setItemTextResource(R.id.text);
		wheel.setViewAdapter(wheelAdapter);
		if (firstSetup) wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldVal, int newVal) {
				// Locked with showPage so the target and the mirrored seek bar change together.
				synchronized (FSImageActivity.this) {
					setTargetPage(newVal);
					if (fastSeekBar != null)
						fastSeekBar.setProgress(newVal);
				}
			}
		});
	}

	void setupFastSeek() {
		fastSeekBar = (SeekBar) findViewById(R.id.fastseek);
		fastSeekBar.setVisibility(View.VISIBLE);
		// A max of pageCount-1 makes progress equal the zero-based seek position.
		fastSeekBar.setMax(pageCount - 1);
		fastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				// Only user drags count; setProgress calls from the wheel or restorePosition
				// arrive with fromUser false and do not start a seek.
				if (fromUser) {
					setTargetPage(progress);
					if (wheel != null)
						wheel.setCurrentItem(progress);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			ShareUtils.applyRequestedOrientation(this, ImageViewActivity.instance);
			AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
			if (MainActivity.fullscreenMode == 2) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			// The controls must exist before restorePosition writes to them. Any exception is sent
			// as an error report instead of crashing the screen.
			setupSeekControls();
			restorePosition();
		} catch (Exception e) {
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e), R.string.errormail_title);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Zero keeps the polling loop alive but stops it from opening pages until new input
		// arrives.
		lastSeekTime = 0;
	}
	
	@Override
    public void onWindowFocusChanged (boolean focus) {
    	// On focus the ad starts, and the position is applied if it could not be earlier.
    	if (focus) {
    		startAd();
    		if (!positionApplied) restorePosition();
    	} else {
			// On focus loss the pending ad work is cancelled and dropped.
			if (adHelper != null) {
				adHelper.cancelPending();
				adHelper = null;
			}
    	}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the polling loop, which would otherwise keep running after the activity is gone.
		lastSeekTime = -1;
		if (adHelper != null) {
			adHelper.cancelPending();
			adHelper = null;
		}
	}
	
	public void addbook(View v) {
		final PageSource content = ImageViewActivity.instance.viewer.content;
		// Bookmarks are allowed only for document-type files; other files get an info dialog.
		if (!AppUtils.isDocumentExtension(AppUtils.getExtension(content.getName()))) {
			MessageDialog d = new MessageDialog(this, getString(R.string.info), getString(R.string.notzip), false, false);
			d.resizeDialog();
			return;
		}
		final int page = content.getPageNumber(ImageViewActivity.instance.viewer.currentPage);
		// A page number at or past the content size has no image to bookmark.
		if (page >= content.size()) {
			Toast.makeText(this, getString(R.string.nocontent),
					Toast.LENGTH_SHORT).show();
			return;
		}
    	// Reloads the list after a bookmark is saved.
    	final Runnable callback = new Runnable() { public void run() {
			loadBookmarks(getSharedPreferences("guelga-pref", 0));
    	}};
		// With a ready dual spread, the dialog offers both pages: confirming bookmarks the first
		// (sourceRegion), the secondary button bookmarks the second (cropRegion), and a plain
		// cancel saves nothing.
		if (ImageViewActivity.instance.viewer.isDualView() &&
				ImageViewActivity.instance.viewer.spreadPages.ready) {
			final PageSource.PageSlot slot = ImageViewActivity.instance.viewer.spreadPages;
			final int page1 = content.getPageNumber(slot.sourceRegion);
			final int page2 = content.getPageNumber(ImageViewActivity.instance.viewer.spreadPages.cropRegion);
			MessageDialog d = new MessageDialog(this, 
					getString(R.string.bookmark), getString(R.string.addbookmark4), 
					AppUtils.getOrdinal(this, 1 + page1), 
					AppUtils.getOrdinal(this, 1 + page2)) {
				@Override
				public void onConfirmed() {
					ImageViewView.addBookmark(FSImageActivity.this, content.getUri(),
							content.getPagePath(ImageViewActivity.instance.viewer.spreadPages.sourceRegion), page1, 0, callback);
				}
				@Override
				public void onCancelled() {
					if (secondaryClicked) {
						ImageViewView.addBookmark(FSImageActivity.this, content.getUri(),
								content.getPagePath(ImageViewActivity.instance.viewer.spreadPages.cropRegion), page2, 0, callback);
					}
				}
			};
			d.onShown();
			d.resizeDialog();
		} else {
			// A single page is bookmarked with the viewer's current half as the sub-page.
			ImageViewView.addBookmark(this, content.getUri(),
					content.getPagePath(ImageViewActivity.instance.viewer.currentPage), 
					page, ImageViewActivity.instance.viewer.halfPart, callback);
		}
	}
	
	public void sortbook(View v) {
		final String[] sort = new String[] {
				getString(R.string.sort_add),
				getString(R.string.bm_pos_up2),
				getString(R.string.bm_name_up2)
		};
		// The bookmark sort choice is kept in bits 16-23 of sortFlags.
		final int q2 = (MainActivity.sortFlags >> 16) & 0xff;
		ListDialog dlg = new ListDialog(this, 
				getString(R.string.bmsort), sort, q2) {
			@Override
			public void onChosen() {
				if (selectedIndex != q2) {
					// Only those bits are replaced. For example, choosing index 2 turns 0x00010005
					// into 0x00020005; the list is then reloaded and the settings saved.
					MainActivity.sortFlags = (MainActivity.sortFlags & ~0xFF0000) | (selectedIndex << 16);
					loadBookmarks(getSharedPreferences("guelga-pref", 0));
					MainActivity.savePreferences(FSImageActivity.this);
					if (selectedIndex == 2 && !MainActivity.nameSortUsed) {
						MainActivity.nameSortUsed = true;
					}
				}
			}
		};
		dlg.showDialog();
	}

	void onImageLongClick() {
		if (bookmarks.size() == 0) {
			Toast.makeText(this, R.string.nobookmark, Toast.LENGTH_SHORT).show();
			return;
		}
		// Checked because bookmarkIndex can point past the end after the list shrinks.
		if (bookmarkIndex < bookmarks.size()) {
			showBookmarkMenu(bookmarks.get(bookmarkIndex));
		}
	}
	
	void showBookmarkMenu(final FileItem.TypedFileItem bookmark) {
		AppUtils.vibrateShort(this);
		// Type 1 entries offer adding a name and other types offer renaming; item 1 is always
		// delete.
		final int type = bookmark.getType();
		final String[] sort = new String[] {
			type == 1 ? getString(R.string.addname2bm) : getString(R.string.rename2bm),
			getString(R.string.deletebm)
		};
		ListDialog dlg = new ListDialog(this,
				getString(R.string.selectact), sort, -1) {
			@Override
			public void onChosen() {
				File currentfile = new File(AppUtils.getPathName(fileUri));
				if (selectedIndex == 1) {
					FileActions2.confirmDeleteBookmark(FSImageActivity.this, bookmark, currentfile, type, new Runnable() { 
						public void run() {
							// After a delete the selection moves to the first entry before
							// reloading.
							bookmarkIndex = 0;
							loadBookmarks(getSharedPreferences("guelga-pref", 0));
						}
					});
				} else {
					FileActions2.RenameCallback callback = new FileActions2.RenameCallback() {
						@Override
						public void onNameChosen(String newName) {
							// The new name is kept so loadBookmarks can select the renamed entry.
							pendingBookmarkName = newName;
							loadBookmarks(getSharedPreferences("guelga-pref", 0));
						}
					};
					FileActions2.showBookmarkNameDialog(FSImageActivity.this,
							bookmark,
							currentfile,
							type,
							type == 1 ? FSImageActivity.this.getString(R.string.addname2bm) : FSImageActivity.this.getString(R.string.rename2bm),
							callback);
				}
			}
		};
		dlg.showDialog();
	}
	
	@Override
	protected void onListItemClick(final ListView l, final View v, int position, long id) {
		// Tapping the row that is already selected jumps to that bookmark.
		if (bookmarkIndex == position) {
			goTo(null);
			return;
		}
		resetRowIcons(l, v);
		final String loc = ((FileItem.TypedFileItem) l.getItemAtPosition(position)).getSummary();
		bookmarkTag = null;
		// The summary is tag,page[:sub]. The tag is kept only when the comma is past the start;
		// with no comma the whole string is the page part.
		int pos = loc.lastIndexOf(',');
		if (pos > 0) bookmarkTag = loc.substring(0, pos);
		String loc2 = loc.substring(pos + 1);
		bookmarkIndex = position;
		String[] r = loc2.split(":");
		// Pages are stored 1-based. For example, "Ch2,15" selects page 14 with sub-page 0.
		bookmarkPage = Integer.parseInt(r[0]) - 1;
		if (r.length > 1) {
			bookmarkSubPage = Integer.parseInt(r[1]);
		} else {
			bookmarkSubPage = 0;
		}
		// Highlighting the row and redrawing the preview are deferred to a later UI-thread turn.
		handler.post(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						RowHolder holder = (RowHolder) v.getTag();
						if ((MainActivity.showLast & 0xFF00) == 256) {
							holder.icon.setImageResource(R.drawable.bookmark_act_black);
							holder.fileNo.setTextColor(Color.BLACK);
						} else {
							holder.icon.setImageResource(R.drawable.bookmark_act);
							holder.fileNo.setTextColor(0xFFFFD387);
						}
						holder.fileNo.setTypeface(MainActivity.boldTypeface);
						previewView.updatePage(bookmarkPage, bookmarkSubPage);
					}
				});
			}
		});
	}

	/**
	 * Only rows on screen are restyled here; rows scrolled into view are styled by getView from
	 * bookmarkIndex.
	 */
	private void resetRowIcons(final ListView l, final View v) {
		for (int i = 0; i < l.getChildCount(); i++) {
			final View row = l.getChildAt(i);
			if (row != v) {
				RowHolder holder = (RowHolder) row.getTag();
				if ((MainActivity.showLast & 0xFF00) == 256) {
					holder.icon.setImageResource(R.drawable.bookmark2white);
					holder.fileNo.setTextColor(Color.BLACK);
				} else {
					holder.icon.setImageResource(R.drawable.bookmark2);
					holder.fileNo.setTextColor(Color.WHITE);
				}
				holder.fileNo.setTypeface(MainActivity.sansTypeface);
			}
		}
	}
	/**
	 * Text before the last comma of the selected summary, or null when there is none.
	 */
	String bookmarkTag;
	/**
	 * Index in bookmarks of the selected row; it starts at 0.
	 */
	int bookmarkIndex;
	/**
	 * Zero-based image index of the selected bookmark; -1 means none, and goTo then does nothing.
	 */
	int bookmarkPage = -1;
	/**
	 * Half number stored after the colon in the summary; 0 when absent.
	 */
	int bookmarkSubPage;
	View bookmarkFoot;
	/**
	 * Renders bookmark rows straight from the activity's bookmarks list, so loadBookmarks only has
	 * to change the list and notify.
	 */
	public class BookmarkAdapter extends ArrayAdapter<FileItem.TypedFileItem> {
		private final Context context;
		public BookmarkAdapter(Context context) {
			super(context, R.layout.file_row4, bookmarks);
			this.context = context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			ImageView imageView;
			TextView textView;
			// New rows cache their icon and text view in a RowHolder tag; recycled rows reuse it.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.file_row4, parent, false);
				imageView = (ImageView) rowView.findViewById(R.id.icon);
				textView = (TextView) rowView.findViewById(R.id.fileno);
				textView.setTextScaleX(0.8f);
				rowView.setTag(new RowHolder(imageView, textView));
			} else {
				rowView = convertView;
				RowHolder holder = (RowHolder) rowView.getTag();
				imageView = holder.icon;
				textView = holder.fileNo;
			}
			// The selected row gets the same active styling that onListItemClick applies, so both
			// stay in step.
			if (position == bookmarkIndex) {
				if ((MainActivity.showLast & 0xFF00) == 256) {
					imageView.setImageResource(R.drawable.bookmark_act_black);
					textView.setTextColor(Color.BLACK);
				} else {
					imageView.setImageResource(R.drawable.bookmark_act);
					textView.setTextColor(0xFFFFD387);
				}
				textView.setTypeface(MainActivity.boldTypeface);
			} else {
				if ((MainActivity.showLast & 0xFF00) == 256) {
					imageView.setImageResource(R.drawable.bookmark2white);
					textView.setTextColor(Color.BLACK);
				} else {
					imageView.setImageResource(R.drawable.bookmark2);
					textView.setTextColor(Color.WHITE);
				}
				textView.setTypeface(MainActivity.sansTypeface);
			}
			// Rows show the name part of the summary. An unnamed entry shows its page label
			// instead; for example, ",12:2" becomes "12:2", which formatPageLabel turns into an
			// ordinal plus a side label.
			String loc = bookmarks.get(position).getSummary();
			int pos = loc.lastIndexOf(',');
			if (pos > 0) {
				loc = loc.substring(0, pos);
			} else {
				loc = (pos == 0) ? loc.substring(1) : (loc);
				loc = formatPageLabel(FSImageActivity.this, loc, 0);
			}
			textView.setText(loc);
			return rowView;
		}
	}
	/**
	 * '쪽번호(페이지번호:하위페이지번호)형식의 문자열을 받아서 페이지번호에 shift값이 더해진 표시형식으로 리턴한다.
	 */
	static String formatPageLabel(Context context, String pageInfo, int shift) {
		// For example, "12:2" with shift 0 gives the ordinal of 12 followed by sideLabel(2); "12"
		// gives only the ordinal.
		String[] pages = pageInfo.split(":");
		int page = Integer.parseInt(pages[0]);
		pageInfo = AppUtils.getOrdinal(context, page + shift);
		if (pages.length > 1) {
			pageInfo += ImageViewView.sideLabel(Integer.parseInt(pages[1]));
		}
		return pageInfo;
	}
	/**
	 * Per-row view cache stored as the row's tag and read by getView, onListItemClick and
	 * resetRowIcons.
	 */
	static class RowHolder {
		public RowHolder(ImageView icon, TextView fileNo) {
			this.icon = icon;
			this.fileNo = fileNo;
		}
		ImageView icon;
		TextView fileNo;
	}

	/** 북마크 영역의 높이와 펼침/접힘 애니메이션을 처음 한 번 준비한다. */
	void setupBookmarkPanel() {
		// The panel is set up only once. The low byte of expandInfo is 0 when collapsed:
		// the spacer then takes the full preview height and a tap on the header closes the
		// activity. When it is nonzero, the spacer shrinks to minHeight.
		if (slideAnimation == null) {
			// The spacer's expanded height starts from the preview height.
			int height = previewView.getHeight();
			int minHeight = (int) getResources().getDimension(R.dimen.maru_status_height);
			if ((MainActivity.statusBar & 0xFF) == 0) {
				// With the status bar hidden the collapsed height is 1; otherwise the expanded
				// height grows by the status bar height.
				minHeight = 1;
			} else {
				height += minHeight;
			}
			ViewGroup.LayoutParams lp = spaceView.getLayoutParams();
			if ((MainActivity.expandInfo & 0xFF) == 0) {
				lp.height = height;
				addBookButton.setVisibility(View.INVISIBLE);
				sortBookButton.setVisibility(View.INVISIBLE);
				collaps.setText(getString(R.string.bookmark2) + " \u25B2");
				collaps.setBackgroundResource(AppUtils.getThemeIconId());
				bookmarkHead.setBackgroundColor(0);
				bookmarkHead.setOnClickListener(headClickListener);
			} else {
				lp.height = minHeight;
				collaps.setText(getString(R.string.bookmark2) + " \u25BC");
				bookmarkHead.setBackgroundColor(AppUtils.getTransparentThemeColor(getResources()));
				bookmarkHead.setOnClickListener(null);
				if (menuMode) {
					bookmarkFoot.setVisibility(View.GONE);
				}
			}
			spaceView.setLayoutParams(lp);
			// A 300 ms animation between the two heights; expand picks the direction. onFinished
			// reads expandInfo, which expand has already toggled.
			slideAnimation = new HeightAnimation(spaceView, 300, height, minHeight) {
				@Override
				public void onFinished() {
					if ((MainActivity.expandInfo & 0xFF) > 0) {
						collaps.setText(getString(R.string.bookmark2) + " \u25BC");
						addBookButton.setVisibility(View.VISIBLE);
						sortBookButton.setVisibility(View.VISIBLE);
						bookmarkHead.setOnClickListener(null);
					} else {
						collaps.setText(getString(R.string.bookmark2) + " \u25B2");
						collaps.setBackgroundResource(AppUtils.getThemeIconId());
						bookmarkHead.setBackgroundColor(0);
						addBookButton.setVisibility(View.INVISIBLE);
						sortBookButton.setVisibility(View.INVISIBLE);
						bookmarkHead.setOnClickListener(headClickListener);
					}
					bookmarkHead.invalidate();
				}
			};
		}
	}

	/**
	 * Needs slideAnimation from setupBookmarkPanel. A nonzero low byte animates one way and clears
	 * it; zero animates the other way and sets it to 1.
	 */
	public void expand(View v) {
		int q = MainActivity.expandInfo & 0xFF;
		if (q > 0) {
			slideAnimation.setMode(1); spaceView.startAnimation(slideAnimation);
			q = MainActivity.expandInfo & ~0xFF;
		} else {
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)
					collaps.getLayoutParams();
			// The button's current width is fixed before its background is removed, so the button
			// keeps its size.
			p.width = collaps.getWidth();
			collaps.setLayoutParams(p);
			collaps.setBackgroundResource(0);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentThemeColor(getResources()));
			slideAnimation.setMode(0); spaceView.startAnimation(slideAnimation);
			q = (MainActivity.expandInfo & ~0xFF) | 1;
		}
		// Only the low byte of expandInfo is toggled; the upper bits are kept.
		MainActivity.expandInfo = q;
	}

	AdBannerManager adHelper;
	ViewGroup adContainer;
	public void startAd() {
		// Any earlier helper's pending work is cancelled before a new one replaces it.
		if (adHelper != null) adHelper.cancelPending();
		adHelper = AdBannerManager.getInstance(this, adContainer, true);
		adHelper.resume();
	}

	/**
	 * Edits the number typed on the keypad and opens the page on Go. The number counts seek
	 * positions, which are halves in spread modes.
	 */
	void onKeypadPress(Button key) {
		if (numberInput == null)
			return;
		String k = key.getText().toString();
		CharSequence t = numberInput.getText().toString();
		if (k.equals("C")) {
			if (t.length() <= 0)
				return;
			// Text returns to 16dp once fewer than 8 characters remain.
			if (t.length() - 1 < 8) numberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			t = t.subSequence(0, t.length() - 1);
		} else if (k.equals("Go") || k.equals("G")) {
			if (t.length() <= 0)
				return;
			// Numbers from 1 to pageCount open position number-1; larger values show a toast. The
			// input is cleared either way.
			int number = Integer.parseInt(t.toString());
			if (number <= 0)
				return;
			if (number > pageCount) {
				Toast.makeText(this, R.string.outofrange, Toast.LENGTH_SHORT)
						.show();
			} else {
				showPage(number - 1);
			}
			t = "";
		} else {
			t = t.toString() + k;
			// At most 9 digits are accepted, which keeps parseInt within int range.
			if (t.length() >= 10)
				return;
			int number = Integer.parseInt(t.toString());
			// A leading zero parses to 0 and is rejected, so entries never start with 0.
			if (number <= 0)
				return;
			if (t.length() > 7) numberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		}
		numberInput.setText(t);
	}

	/**
	 * Grid of 12 keys: ten digits, clear and Go. The layout depends on orientation, and screens
	 * under 7 inches get 36dp-high keys.
	 */
	abstract static class KeypadAdapter extends BaseAdapter {	
		Activity activity;
		KeypadAdapter(Activity activity) {
			this.activity = activity;
		}
		public abstract void onKeyClick(Button key);
		@Override
		public int getCount() {
			return 12;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean isWide = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (isWide) {
				if (MainActivity.screenInches < 7)
					return createLandscapeKey(position, convertView, true);
				return createLandscapeKey(position, convertView, false);
			} else {
				if (MainActivity.screenInches < 7)
					return createPortraitKey(position, convertView, true);
				return createPortraitKey(position, convertView, false);
			}
		}
		
		/**
		 * Portrait order: positions 0-2 are 1-3, 3 is 0, 4-6 are 4-6, 7 is C, 8-10 are 7-9, 11 is
		 * Go.
		 */
		public View createPortraitKey(int position, View convertView, boolean ow) {
			Button key;
			if (convertView == null) {
				key = new Button(activity);
				int color = 0xFF101010;
				int q = MainActivity.showLast & 0xFF00;
				// Colours and backgrounds are set only when a button is created; labels are set on
				// every call.
				if (position == 7) {
					// Meaning "del".
					if (q == 256) {
						key.setBackgroundResource(R.drawable.q_dark_w);
					} else {
						key.setBackgroundResource(R.drawable.q_dark);
						color = 0xFFA0A0A0;
					}
				} else if (position == 11) {
					if (q == 256) {
						key.setBackgroundResource(R.drawable.q_go_w);
						color = 0xFF332000;
					} else {
						key.setBackgroundResource(R.drawable.q_go);
					}
				} else {
					if (q == 256) {
						key.setBackgroundResource(R.drawable.q_grey2_w);
					} else {
						key.setBackgroundResource(R.drawable.q_grey2);
						color = 0xFFE0E0E0;
					}
				}
				key.setTextColor(color);
				key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				if (ow) {
					key.setPadding(key.getPaddingLeft(), 0, key.getPaddingRight(), 0);
					key.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(activity, 36f)));
				}
				key.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onKeyClick((Button) v);
					}
				});
			} else {
				key = (Button) convertView;
			}
			String label;
			if (position == 7) {
				label = "C";
			} else if (position == 3) {
				label = "0";
			} else if (position == 11) {
				// In multi-window mode the label is "G"; onKeypadPress accepts both labels.
				label = activity.isInMultiWindowMode() ? "G" : "Go";
			} else {
				if (position < 3)
					position++;
				else if (position >= 7)
					position--;
				label = String.valueOf(position);
			}
			key.setText(label);
			return key;
		}
				
		/**
		 * Landscape order: positions 0-4 are 1-5, 5 is C, 6-9 are 6-9, 10 is 0, 11 is Go.
		 */
		public View createLandscapeKey(int position, View convertView, boolean ow) {
			Button key;
			if (convertView == null) {
				key = new Button(activity);
				int color = 0xFF101010;
				int q = MainActivity.showLast & 0xFF00;
				if (position == 5) {
					// Meaning "del".
					if (q == 256) {
						key.setBackgroundResource(R.drawable.q_dark_w);
					} else {
						key.setBackgroundResource(R.drawable.q_dark);
						color = 0xFFA0A0A0;
					}
				} else if (position == 11) {
					if (q == 256) {
						key.setBackgroundResource(R.drawable.q_go_w);
						color = 0xFF332000;
					} else {
						key.setBackgroundResource(R.drawable.q_go);
					}
				} else {
					if (q == 256) {
						key.setBackgroundResource(R.drawable.q_grey2_w);
					} else {
						key.setBackgroundResource(R.drawable.q_grey2);
						color = 0xFFE0E0E0;
					}
				}
				key.setTextColor(color);
				key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				if (ow) {
					key.setPadding(key.getPaddingLeft(), 0, key.getPaddingRight(), 0);
					key.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(activity, 36f)));
				}
				key.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onKeyClick((Button) v);
					}
				});
			} else {
				key = (Button) convertView;
			}
			String label;
			if (position == 5) {
				label = "C";
			} else if (position == 10) {
				label = "0";
			} else if (position == 11) {
				label = activity.isInMultiWindowMode() ? "G" : "Go";
			} else {
				if (position < 5)
					position++;
				label = String.valueOf(position);
			}
			key.setText(label);
			return key;
		}
	}
    View menusView;
    boolean menuMode;
	
	/**
	 * Each menu button below returns RESULT_OK with an "action" code for the calling activity to
	 * handle, then closes.
	 */
	public void showPageOrder(View v) {
        Intent intent = new Intent();
        intent.putExtra("action", 4);
        setResult(RESULT_OK, intent);
        finish();
	}
	
	public void showCropImage(View v) {
        Intent intent = new Intent();
        intent.putExtra("action", 2);
        setResult(RESULT_OK, intent);
        finish();
	}
	
	public void showInvert(View v) {
        Intent intent = new Intent();
        intent.putExtra("action", 3);
        setResult(RESULT_OK, intent);
        finish();
	}

	public void showOrient(View v) {
        Intent intent = new Intent();
        intent.putExtra("action", 5);
        setResult(RESULT_OK, intent);
        finish();
	}

	public void showSlide(View v) {
        Intent intent = new Intent();
        intent.putExtra("action", 12);
        setResult(RESULT_OK, intent);
        finish();
	}
	
	/**
	 * Switches from menu mode to the bookmark panel in place, without closing.
	 */
	public void showImageSearch2(View v) {
		bookmarkHead.setVisibility(View.VISIBLE);
		bookmarkFoot.setVisibility(View.VISIBLE);
		menusView.setVisibility(View.GONE);
	}
	
	public void showMore(View v) {
        Intent intent = new Intent();
        intent.putExtra("action", 10);
        setResult(RESULT_OK, intent);
        finish();
	}

	public void showSettings(View v) {
		// The screen closes first, then the preferences screen opens.
		finish();
		MainActivity.startPrefActivity(this, "ImageViewActivity");
	}
	
	void showInfoHeader() {
		// The in-app header is shown only when bits 0-7 of statusBar are 0. Setting infoPage
		// here makes updateLabels mirror the page text into it.
		if ((MainActivity.statusBar & 0xFF) == 0) {
			View ihead = findViewById(R.id.ihead);
			TextView itime = (TextView) ihead.findViewById(R.id.itime);
			infoPage = (TextView) ihead.findViewById(R.id.ipage);
			// The header also shows the time, the file name and a battery icon built from
			// MainActivity.batteryLevel, all as of this call.
			infoPage.setText(imageView.pageLabel(8));
			TextView ifile = (TextView) ihead.findViewById(R.id.ifile);
			java.text.DateFormat time = AppUtils.getTimeFormat();
			itime.setText(time.format(new Date()));
			ifile.setText(imageView.content.getName());
			ImageView ibatteryIcon = (ImageView) ihead.findViewById(R.id.ibattery);
			Bitmap bitmap = IconBitmaps.buildProgressIcon(
					this, ImageViewActivity.getTextColor(), MainActivity.batteryLevel);
			ibatteryIcon.setImageBitmap(bitmap);
			ihead.setVisibility(View.VISIBLE);
		}
	}
}
