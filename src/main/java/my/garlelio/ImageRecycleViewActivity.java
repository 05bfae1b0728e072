/*
 * Shows the pages of a PageSource as a vertically scrolling RecyclerView, with one row per page,
 * or two rows per page when viewMode is 3 or 4 so that each side of a page gets its own row.
 * onCreate builds the views from the settings held in MainActivity statics and hands openContent,
 * then setupList, to AppUtils.runAsyncTask. setupList attaches ImageAdapter, the touch and scroll
 * listeners, and a thread that posts slideTick every 200 ms until finished is set. ImageAdapter
 * decodes rows synchronously until one screen is filled and uses AsyncTask after that, keeping
 * decoded sizes in pageCache by row so unbound rows keep their height. Paging by taps, arrow and
 * volume keys, and slideshow ticks goes through goNextPage and scrollPrev, or through
 * scrollNextEdge and scrollPrevEdge when the low byte of ani2 is 0xff, and moving past the end
 * leads to closeFile.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import my.maru2.R;

@TargetApi(21)
public class ImageRecycleViewActivity extends Activity implements PageProvider {
	/**
	 * Set to the newest instance in onCreate. openFromArchive reads the content through this
	 * static rather than through this.
	 */
	public static ImageRecycleViewActivity instance;
	/**
	 * Static, so it outlives the activity. checkPendingActions skips the estimate dialog while it
	 * is set, then clears it and lays out the menu buttons and page labels again.
	 */
	static boolean pendingRecreate;
	/**
	 * Set by reopenMe. The next onPause clears it and closes the content when it is of type 11.
	 */
	boolean reopened;
	/**
	 * True for content type 2. Such content is forced to viewMode 0 and side 0, its start comes
	 * from bookPage, and getPathAt and getPageAt read through the inner source.
	 */
	boolean isBookMode;
	boolean fileDeleted;
	/**
	 * Set when the opened position has a negative page. checkPendingActions consumes it once to
	 * offer the rewind prompt.
	 */
	boolean rewindPending;
	/**
	 * True for content type 100, whose pages may arrive later. Rows show a downloading text and
	 * are bound once ArchiveImageSource reports the page ready or scrolling stops.
	 */
	boolean isRemoteContent;
	/**
	 * Row index last used by the scroll helpers and the slideshow. scrollPrevEdge falls back to it
	 * when no row is visible.
	 */
	int currentPosition;
	/**
	 * Pixels taken off a full-screen row to leave room for the page label under it, set in
	 * setupList. It is zero in continuous mode or when the status bar high byte is 0x1100.
	 */
	int rowOffset;
	/**
	 * While running, this is the wall-clock time of the next advance. toggleSlideshow turns it
	 * into the time remaining on pause and back into a deadline on resume, so a deadline 3000 ms
	 * away at pause is again 3000 ms away after resuming.
	 */
	long slideDeadline;
	/**
	 * Uptime of the last key, touch or menu use. slideTick passes it to
	 * ImageViewActivity.isTimedOut and closes the activity when that reports a timeout. onPause
	 * resets it to 0.
	 */
	long lastInteractionTime;
	ProgressBar timerBar;
	ImageAdapter adapter;
	ImageButton prevButton;
	ImageButton nextButton;
	BookmarkPosition pagePosition;
	/**
	 * Page layout taken from the opened position. Values 3 and 4 give two rows per page: 3 puts
	 * side 1 on the even row and side 2 on the odd row, and 4 does the reverse. Other values give
	 * one row per page.
	 */
	int viewMode;
	/**
	 * Side of the start page, passed to move by setupList.
	 */
	int subIndex;
	/**
	 * Side offered by the reopen prompt together with reopenPage.
	 */
	int subPage;
	PageSource content;
	/**
	 * Once checkPendingActions has run its prompt block, this stays true. Later focus changes
	 * therefore skip the prompts and only refresh the labels and the slideshow.
	 */
	boolean pendingPrompt;
	/**
	 * Set when focus arrives before openContent has finished. setupList then runs
	 * checkPendingActions itself.
	 */
	boolean needsRestore;
	/**
	 * Polled by waitAndStartSlide, which starts the slideshow only while the window has focus.
	 */
	boolean hasWindowFocus;
	/**
	 * Lets onCreate stop waiting for an orientation change once the window has had focus.
	 */
	boolean focusedOnce;
	/**
	 * Ends the loop of the tick thread started in setupList. It is set in onDestroy and on
	 * timeout.
	 */
	boolean finished;
	RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	private SimpleDateFormat dateFormat;
	View headerView;
	String lastHeaderText;
	View dummyView;
	TextView timeView;
	Bitmap batteryBitmap;
	TextView fileNameView;
	TextView pageView;
	long lastKeyTime;
	ImageView batteryView;
	/**
	 * Highest content index that preloadAround has asked for. Requests at or below it return at
	 * once.
	 */
	private int loadedUpToIndex;
	View decorView;
	boolean fromMain;
	private ColorFilter matrixFilter;
	private ColorFilter grayMatrixFilter;
	private ColorFilter overlayFilter;
	private ColorFilter darkenFilter;
	private ColorFilter warmFilter;
	/**
	 * The opened entry came from history (result.reopen). This flag and nextFlag both suppress the
	 * split-options prompt.
	 */
	boolean historyFlag;
	/**
	 * Set from the next extra. Together with slideshow, it makes openContent start at page 0.
	 */
	boolean nextFlag;
	/**
	 * Set by finishWithResult. getHistoryEntry then records the last row, and onDestroy asks
	 * ShareUtils to delete the shared file.
	 */
	boolean closedAtEnd;
	// Set by the option screens when a change needs the file reopened; onResume then offers it.
	boolean resumeSlideshow;
	/**
	 * Set by finishWithResult for a close at the start. getHistoryEntry then records row 0.
	 */
	boolean closedAtStart;
	/**
	 * Set by showNoImage. Page texts become placeholders and rows show the no-image text.
	 */
	boolean noImage;
	/**
	 * Slideshow flags: slideRunning lets tickSlide count down, slideActive is set by the first
	 * tick and cleared by stopSlide, slidePaused marks a pause from toggleSlideshow, and slideshow
	 * is the request to advance automatically, set from autonext 4.
	 */
	boolean slideRunning;
	boolean slideActive;
	boolean slidePaused;
	boolean slideshow;
	boolean fromLauncher;
	/**
	 * Stays false until the lock screen reports success (request 100), unless the unlocked extra
	 * is given or no four-digit PIN is set. While it is false, onResume starts the lock screen,
	 * except when the activity was opened from the main screen.
	 */
	boolean unlocked;
	/**
	 * Blocks a second closeFile while a close dialog or a delete is pending. The dialog callbacks
	 * and DeleteCallback clear it.
	 */
	boolean closeInProgress;
	/**
	 * Row area size, read from the RecyclerView at the first bind. While either value is zero,
	 * prepareBitmapPage returns null outside continuous mode.
	 */
	int viewWidth;
	int viewHeight;
	/**
	 * Distance a touch may move before it pauses the slideshow. initViews resets it to 5 dp.
	 */
	int touchSlop = 5;	// pixel
	/**
	 * Content indices of remote pages that have arrived. It is filled by the onPageReady callbacks
	 * and by synchronous binds.
	 */
	private HashSet<Integer> readyPages = new HashSet<Integer>();
	/**
	 * Row positions already showing their image, so the remote-content scroll listener does not
	 * bind them again.
	 */
	private HashSet<Integer> loadedPages = new HashSet<Integer>();
	/**
	 * Only copies the battery extras into MainActivity statics and raises batteryChanged.
	 * updateHeader redraws the icon on its next tick when the scale is nonzero.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent==null) return;
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			MainActivity.batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			MainActivity.batteryChanged = true;
			MainActivity.batteryLevel = level;
			MainActivity.batteryStatus = status;
		}
	};
	/**
	 * Page the reopen prompt offers, or -1 for none. openContent sets it and reopenLastFile clears
	 * it.
	 */
	int reopenPage = -1;
	/**
	 * Start page for book-mode content, used by setupList instead of the bookmark position.
	 */
	int bookPage = -1;
	/**
	 * Run on the UI thread every 200 ms by the thread in setupList. It refreshes the header,
	 * advances the slideshow, and closes the activity after the idle timeout.
	 */
	final Runnable slideTick = new Runnable() {
		@Override
		public void run() {
			updateHeader();
			if(slideshow) tickSlide();
			if(ImageViewActivity.isTimedOut(lastInteractionTime)){
				Toast.makeText(ImageRecycleViewActivity.this,
						R.string.timerfinish,Toast.LENGTH_SHORT).show();
				finish();
				finished = true;
			}
		}
	};
	/**
	 * Reused by updateHeader so each tick formats the clock without creating a new Date.
	 */
	private Date currentDate = new Date();
	/**
	 * Row whose name and label were last written. onScrolled, updateHeader and
	 * onWindowFocusChanged all access it under the fileNameView lock, so each row change is
	 * written once.
	 */
	int lastPage = -1;
	String pageText = "";
	/**
	 * Page sizes keyed by row position, stored without bitmaps. preloadAround fills it from a
	 * background runnable and the adapter fills it from the UI thread, hence the synchronized map.
	 */
	Map<Integer,PageSource.DecodedPage> pageCache =
			Collections.synchronizedMap(new HashMap<Integer,PageSource.DecodedPage>());

	/**
	 * Caches the size of content index position-1 and returns that index, or returns -1 when the
	 * source has no size for it, so preloadAround can walk downwards. In split modes both rows of
	 * the page share one DecodedPage: position 5 in mode 3 fills keys 8 and 9. An entry that is
	 * already cached is kept as is.
	 */
	private int preloadPage(int position) {
		int index = position-1;
		if(viewMode!=3 && viewMode!=4) {
			if(pageCache.get(index)==null) {
				PageSource.DecodedPage page = content.getPageSize(content.getPage(index));
				if(page==null) return -1;
				pageCache.put(index, prepareBitmapPage(page));
			}
		} else {
			int key = index*2;
			if(pageCache.get(key)==null || pageCache.get(key+1)==null) {
				PageSource.DecodedPage page = content.getPageSize(content.getPage(index));
				if(page==null) return -1;
				PageSource.DecodedPage prepared = prepareBitmapPage(page);
				if(prepared!=null) {
					pageCache.put(key, prepared);
					key++;
					pageCache.put(key, prepared);
				}
			}
		}
		return index;
	}
	/**
	 * Takes a spec from getNames. For content with an inner container, the index and
	 * name are translated into the inner content before the bookmark is stored.
	 */
	private void openPageSpec(String spec) {
		// A spec is "page" or "page:side", as built by getNames. A missing side means 0.
		String[] parts = spec.split(":");
		int pageIndex = Integer.parseInt(parts[0]);
		int sub = (parts.length>1)? Integer.parseInt(parts[1]) : 0;
		BookmarkPosition ref = content.getPageAt(pageIndex);
		String name;
		// A non-null ref means the page lives in an inner container, so its number and name are
		// taken from that inner source.
		if(ref!=null) {
			PageSource inner = content.getSource();
			pageIndex = inner.getPageNumber(ref);
			name = inner.getPagePath(ref);
		} else name = content.getPagePath(content.getPage(pageIndex));
		ImageViewView.addBookmark(this,content.getUri(),name,pageIndex,sub,null);
	}
	/**
	 * Turns a getNames spec back into a row: "7:2" in mode 3 gives toViewIndex(7,2) = 15.
	 */
	private int specToPosition(String spec) {
		String[] parts = spec.split(":");
		return toViewIndex(Integer.parseInt(parts[0]), (parts.length>1)? Integer.parseInt(parts[1]) : 0);
	}
	/**
	 * Builds the header text for a page, where displayMode is the status bar low byte. Mode 4
	 * shows a percentage and the other modes show "page/total", with the side label added in split
	 * modes. With 8 pages and index 4, the percentage is 5*1000/8 = 625, then 62.5, giving
	 * "62.5%", while the plain form is "5/8". The last page gives exactly "100%".
	 */
	private String buildPageText(int displayMode,int index,int sub,boolean withFileName) {
		if(noImage) {
			return (displayMode==4)? "-%" : "-/-";
		}
		String side = (viewMode>2)? ImageViewView.sideLabel(sub) : "";
		if(withFileName)
			return getNameAt(index) + "   " + (index + 1) + side + "/" + content.size();
		if(displayMode==4) {
			int pageNo = index + 1;
			if(pageNo==content.size()) return "100" + side + "%";
			return pageNo * 1000 / content.size() / 10.0F + side + "%";
		}
		return (index + 1) + side + "/" + content.size();
	}
	/**
	 * True when the content has a single level, or has no level and sortFlags bit 0x10 is set. In
	 * that case the header shows the current page's file name.
	 */
	private boolean isSinglePage() {
		return (content.getLevelCount() == 1) || (((MainActivity.sortFlags&0x10)!=0) && content.getLevelCount()==0);
	}
	/**
	 * Maps a row to a content index. In modes 3 and 4 two rows share a page, so row 7 is page 3.
	 * Other modes map one to one.
	 */
	static int toContentIndex(int viewMode, int position) {
		if(viewMode!=3 && viewMode!=4) return position;
		return position/2;
	}
	/**
	 * Places the previous button below the header when the status bar low byte is nonzero, and 5
	 * dp from the top otherwise.
	 */
	private void showPrevButton() {
		prevButton.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)prevButton.getLayoutParams();
		params.topMargin = ((MainActivity.statusBar&0xff)!=0)?
				headerView.getHeight()+AppUtils.dpToPixels(this, 5.0F) :
					AppUtils.dpToPixels(this, 5.0F);
		prevButton.setLayoutParams(params);
	}
	private void showNextButton() {
		nextButton.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)nextButton.getLayoutParams();
		params.bottomMargin = AppUtils.dpToPixels(this, 20.0F);
		nextButton.setLayoutParams(params);
	}
	/**
	 * Only the low byte of pageOrderState is replaced: 0x1203 with mode 4 becomes 0x1204. The
	 * preferences are written before the adapter rebuilds its rows.
	 */
	private void setViewMode(int mode, SharedPreferences.Editor editor) {
		viewMode = mode;
		MainActivity.pageOrderState = mode & 0xff | MainActivity.pageOrderState & ~0xff;
		MainActivity.writePreferences(editor);
		editor.apply();
		refreshAdapter();
	}
	/**
	 * The row count doubles or halves when changing between one and two rows per page, so the
	 * current row is rescaled the same way: row 5 becomes 10 on entering a split mode and 2 on
	 * leaving it.
	 */
	private void setModeAndScroll(int mode, boolean scroll) {
		setViewMode(mode, getSharedPreferences("guelga-pref", 0).edit());
		if(mode>2) layoutManager.scrollToPositionWithOffset(getCurrentPosition()*2, 0);
		else layoutManager.scrollToPositionWithOffset(getCurrentPosition()/2, 0);
	}
	/**
	 * A maximum of zero or less from ImageViewView.getBitmapMax means no limit. Otherwise the
	 * longer side must not exceed the maximum.
	 */
	static boolean isBitmapWithinLimit(Bitmap bitmap) {
		int n=Math.max(bitmap.getWidth(),bitmap.getHeight());
		int n2 = ImageViewView.getBitmapMax();
		return (n2<=0 || n<=n2);
	}
	/**
	 * Runs the open-time prompts once, then handles the recreate refresh and the slideshow start.
	 * Only the first matching prompt is shown, checked in this order: the text-viewer offer when
	 * there is no image and content.isDecoding(), the settings dialog, rewind, split options,
	 * reopen, the continuous-mode reset, and finally the estimate dialog or the reset of a limited
	 * page order.
	 */
	private void checkPendingActions() {
		if(!pendingPrompt) {
			if(noImage && content.isDecoding() && !fromLauncher) {
				pendingPrompt = true;
				new MessageDialog(this,getString(R.string.guide),getString(R.string.launchastext),
						getString(R.string.textviewer),getString(R.string.closefile)) {
					@Override
					public void onCancelled() {
						if(secondaryClicked) finish();
					}
					@Override
					public void onConfirmed() {
						Intent intent = new Intent();
						intent.putExtra("file",content.getUri().getPath());
						intent.putExtra("force-textviewer",true);
						setResult(RESULT_OK,intent);
						finish();
					}
				}.show();
			} else {
				int flags = MainActivity.openPopup;
				// Bit 1 of openPopup asks for the settings dialog on every open unless 0x10 is
				// set. With 0x10 set, the dialog appears only when
				// BrightnessController.isReshowDue returns true.
				if((flags&1)>0 && (flags&0x10)==0 || (flags&0x10)>0 && BrightnessController.isReshowDue()) {
					pendingPrompt = true;
					promptSettings();
				} else if(rewindPending) {
					rewindPending = false;
					showRewindPrompt();
				} else if(!historyFlag && !nextFlag && (MainActivity.openPopup&4)>0) {
					pendingPrompt = true;
					if(!noImage && (MainActivity.ani2&0xff)!=0xff) showSplitOptions();
				} else if(reopenPage>=0) {
					pendingPrompt = true;
					reopenLastFile();
				} else if((MainActivity.ani2&0xff)==0xff) {
					// Continuous mode takes the page mode back to 0 through applyMode.
					applyMode(viewMode,0);
				} else {
					// The low byte is read as a signed byte, so the values 1, 2 and anything above
					// 0x7f take the else branch. There, a toast names the order, the low byte is
					// cleared, and the split options are shown.
					byte mode = (byte)MainActivity.pageOrderState;
					if(mode==0 || mode>=3) {
						if(!pendingRecreate && !MainActivity.estimated)
							pendingPrompt = MainActivity.estimated = AppUtils.checkEstDialog(this);
					} else {
						pendingPrompt = true;
						String modeName = (mode==1||mode==2)? getString(R.string.left_right) : getString(R.string.pagemerge);
						Toast.makeText(this, getString(R.string.limit).replace("{0}",modeName),0).show();
						MainActivity.pageOrderState &= ~0xff;
						showSplitOptions();
					}
				}
			}
			// A running slideshow is stopped when one of the prompts above was raised.
			if(slideshow && pendingPrompt) stopSlideshow();
			// Set whichever branch ran, so this block runs only on the first call.
			pendingPrompt = true;
		}
		if(pendingRecreate) {
			pendingRecreate = false;
			updateMenuButtons();
			refreshPageLabels();
		}
		// Starts the slideshow when no tick has marked it active yet. The check runs under the
		// activity's monitor, which waitAndStartSlide also uses.
		if(slideshow) {
			synchronized (this) {
				if(!slideActive) {
					resetPageIndex();
					startSlide();
				}
			}
		}
	}
	/**
	 * Scales the trimmed size to the view width, for example a 800x1200 trim on width 1080 gives
	 * height 1620. With imageMin 3 a height over the view height is capped and the width shrinks
	 * instead: view height 1500 gives 1000x1500. imageMin 4 or a zero trim width fills the view
	 * minus offset.
	 */
	static void computePageSize(PageSource.DecodedPage page, int width, int height, int mode, int offset) {
		if(MainActivity.imageMin!=4) {
			int sub = (mode!=3 && mode!=4)? 0 : 1;
			PageSource.TrimInfo trim = BitmapPool.getTrimInfo(page.width,page.height,sub);
			if(trim.right!=0) {
				int newHeight = trim.bottom*width/trim.right;
				if(MainActivity.imageMin==3 && newHeight>height) {
					page.height = height;
					page.width = trim.right*height/trim.bottom;
				} else {
					page.height = newHeight;
					page.width = width;
				}
				return;
			}
		}
		page.width = width;
		page.height = height-offset;
	}
	/**
	 * Same rule as computePageSize on an untrimmed size. imageMin 3 caps the row at the view height
	 * minus offset, and a zero page width falls back to that full height rather than dividing by
	 * zero.
	 */
	static int computeItemHeight(PageSource.DecodedPage page, int width, int height, int offset) {
		int fit = MainActivity.imageMin;
		if(fit==4) return height-offset;
		if(page.width==0) return height-offset;
		int newHeight = page.height*width/page.width;
		return (fit==3)? Math.min(height-offset, newHeight) : newHeight;
	}
	/**
	 * Returns the cached size of the row, or decodes the page's size afresh without storing it.
	 */
	private PageSource.DecodedPage getPageInfo(int position) {
		PageSource.DecodedPage page = pageCache.get(position);
		if(page==null)
			return prepareBitmapPage(content.getPageSize(content.getPage(toContentIndex(viewMode,position))));
		return page;
	}
	/**
	 * Opens the guide web page in a separate activity.
	 */
	static void openGuide(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://blog.example/guide/pdf"));
		intent.setFlags(0x4010000);
		context.startActivity(intent);
	}
	private void hideNavButtons() {
		prevButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
	}
	/**
	 * Runs on the background thread started from onCreate, so its toasts are posted with
	 * runOnUiThread. It picks the content first, then the start page, side and viewMode, and
	 * finally registers the battery receiver.
	 */
	private void openContent(boolean restored) {
		Intent intent = getIntent();
		ImageViewActivity.OpenResult result;
		if(fromLauncher) {
			// The launcher hands its parse result over once through a static. Clearing the static
			// keeps a later open from reusing it.
			result = ImageViewLauncher.lastResult;
			ImageViewLauncher.lastResult = null;
			if(result==null) {
				finish();
				return;
			}
		} else {
			result = ImageViewActivity.parseIntent(this,intent,false,intent.getBooleanExtra("match-exact",false));
			if(result==null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ImageRecycleViewActivity.this,R.string.nofile,0).show();
					}
				});
				return;
			}
		}
		// Next-file and slideshow opens start at page 0 unless the 0xffff00 bits of nextAlg
		// are set or the state is being restored.
		if(!restored && (MainActivity.nextAlg&0xffff00)==0 && (nextFlag || slideshow)) {
			// start from the beginning
			result.exactMatch = true;
			BookmarkPosition position = result.position;
			position.page = 0;
			position.offset = 0;
			result.part = ImageViewView.toLayerType(result.way);
		}
		// The usbUri static is updated to this content's URI.
		MainActivity.usbUri = (content = result.content).getUri();
		historyFlag = result.reopen;
		isBookMode = content.getContentType()==2;
		isRemoteContent = content.getContentType()==100;
		if(isBookMode) {
			bookPage = result.savedSplit;
			content.selectPage(3072);
		}
		boolean forceLast = getIntent().getBooleanExtra("force-last",false);
		boolean fromCamera = getIntent().getBooleanExtra("dcim",false);
		boolean askReopen = (MainActivity.openPopup&0x20)!=0 || fromLauncher;
		reopenPage = -1;
		// The reopen choice applies only to single-level content opened normally. With a history
		// entry and askReopen, the view opens at the saved position, and reopenPage is set when
		// the last-viewed page or side differs from it, so that checkPendingActions can offer that
		// page.
		if(content.getLevelCount()==1 && !forceLast && !fromCamera && !result.exactMatch && !restored) {
			if(result.reopen && askReopen) {
				if(result.same && result.position.page<content.size()) {
					if(!isBookMode) {
						int index = result.position.page;
						if(index!=result.savedPosition.page || result.part!=result.savedPart) {
							reopenPage = index;
							subPage = result.part;
						}
					} else {
						int page = result.split;
						if(page>=0 && page!=result.savedSplit) {
							reopenPage = page;
							subPage = 0;
						}
					}
				} else if(!result.same && result.prevIdx<content.size()) {
					if(!isBookMode) {
						int index = result.prevIdx;
						if(index!=result.savedPosition.page || result.prevPart!=result.savedPart) {
							reopenPage = index;
							subPage = result.prevPart;
						}
					} else {
						int page = result.prevSplit;
						if(page>=0 && page!=result.savedSplit) {
							reopenPage = page;
							subPage = 0;
						}
					}
				}
				if(!isBookMode) {
					subIndex = result.savedPart;
					pagePosition = result.savedPosition;
					viewMode = result.way;
				} else {
					bookPage = result.savedSplit;
				}
			} else if((MainActivity.openPopup&0x80)==0) {
				if(result.prevIdx>=0) {
					if(isBookMode) {
						BookmarkPosition position = new BookmarkPosition();
						position.segment = content.size();
						position.tag = position.page = result.prevIdx;
						pagePosition = position;
						bookPage = result.prevSplit;
					} else {
						BookmarkPosition position = new BookmarkPosition();
						position.segment = content.size();
						position.tag = position.page = result.prevIdx;
						pagePosition = position;
						viewMode = result.way;
						subIndex = result.prevPart;
					}
				} else if(isBookMode) {
					pagePosition = result.position;
					bookPage = result.split;
				} else {
					viewMode = result.way;
					subIndex = result.part;
					pagePosition = result.position;
				}
			} else if(!isBookMode) {
				subIndex = result.savedPart;
				pagePosition = result.savedPosition;
				viewMode = result.way;
			} else {
				bookPage = result.savedSplit;
			}
		} else if(!isBookMode) {
			viewMode = result.way;
			subIndex = result.part;
			pagePosition = result.position;
		} else {
			pagePosition = result.position;
			bookPage = result.split;
		}
		if(isBookMode) {
			viewMode = 0;
			subIndex = 0;
			subPage = 0;
		}
		// A negative page in the parsed position asks for the rewind prompt later.
		rewindPending = result.position.page<0;
		ImageViewView.applyPosition(pagePosition,0,content,this,viewMode);
		if(Build.VERSION.SDK_INT>33) {
			registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED),4);
		} else {
			registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		// For content type 11, color effects 5 and 6 bring a toast naming the effect from
		// ColorSetupActivity2.effectLabels.
		final int filter = MainActivity.invert2&0xff;
		if(content.getContentType()==11 && (filter==5 || filter==6)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ImageRecycleViewActivity.this,
							getString(R.string.filterlimit7).replace("{0}",getString(ColorSetupActivity2.effectLabels[filter])),0)
							.show();
				}
			});
		}
	}
	/**
	 * Runs after openContent. It sets the row offset, attaches the adapter and the touch and
	 * scroll listeners, moves to the start page, and starts the tick thread. Opens from the main
	 * screen skip setting lastActionTime.
	 */
	private void setupList() {
		if(!fromMain) MainActivity.lastActionTime = System.currentTimeMillis();
		int headerMode;
		// headerMode is assigned only when the first test passes. A nonzero status bar high byte
		// leaves 3 dp under each row, while zero also adds the row text size for the page label.
		if((MainActivity.ani2&0xff)!=0xff && (((headerMode = MainActivity.statusBar)&0xff00)!=0x1100)) {
			rowOffset = ((headerMode&0xff00)!=0)? AppUtils.dpToPixels(this,3.0F) :
				AppUtils.dpToPixels(this,3.0F)+getResources().getDimensionPixelSize(R.dimen.maru_row_text_size);
		} else rowOffset = 0;
		adapter = new ImageAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.addOnItemTouchListener(new GestureTouchListener(this));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			// Starts an async load for a remote row without a bitmap once its page is in
			// readyPages. A row that already has a bitmap is only marked as loaded.
			private void bindPage(ThumbnailViewHolder holder,int index) {
				if(((BitmapDrawable)holder.thumbnail.getDrawable()).getBitmap()==null) {
					int p = toContentIndex(viewMode,index);
					if(readyPages.contains(p))
						adapter.loadPageAsync(holder,p,getPageSubIndex(index),index);
				} else loadedPages.add(index);
			}
			@Override
			public void onScrollStateChanged(RecyclerView view, int state) {
				// Remote content binds rows when scrolling stops: the visible range is widened by
				// one row each way, and rows already loaded are skipped.
				if(isRemoteContent && state==RecyclerView.SCROLL_STATE_IDLE) {
					int first = layoutManager.findFirstVisibleItemPosition();
					int last = layoutManager.findLastVisibleItemPosition();
					if(first>0) first--;
					if(last+1<adapter.getItemCount()) last++;
					for(int i=first;i<=last;i++) {
						if(loadedPages.contains(i)) continue;
						ThumbnailViewHolder holder = (ThumbnailViewHolder)view.findViewHolderForAdapterPosition(i);
						if(holder!=null) bindPage(holder,i);
					}
				}
			}
			@Override
			public void onScrolled(RecyclerView view,int dx,int dy) {
				// Labels change only when the current row changes. For remote content, the current
				// row is also bound at that point if it is still empty.
				final int position = getCurrentPosition();
				synchronized(fileNameView) {
					if(lastPage!=position) {
						lastPage = position;
						int p = toContentIndex(viewMode,position);
						if(isSinglePage()) {
							fileNameView.setText(content.getPagePath(content.getPage(p)));
						}
						updatePageLabel(p,getPageSubIndex(position),pageView,false);
						if(isRemoteContent) {
							// fetch next images
							if(loadedPages.contains(position)) return;
							ThumbnailViewHolder holder = (ThumbnailViewHolder)view.findViewHolderForAdapterPosition(position);
							if(holder!=null) bindPage(holder,position);
						}
					}
				}
			}
		});
		// Hides the get-ready text and moves to the start page, and runs the pending prompts now
		// if focus came first. Empty content shows the no-image screen instead.
		if(content!=null && content.size()!=0) {
			findViewById(R.id.helpbtns).setVisibility(View.GONE);
			move(isBookMode? bookPage : content.getPageNumber(pagePosition), subIndex);
			if(needsRestore) {
				needsRestore = false;
				checkPendingActions();
			}
		} else showNoImage();
		// Posts slideTick to the UI thread every 200 ms until finished is set.
		new Thread(){
			@Override
			public void run(){
				do {
					runOnUiThread(slideTick);
					try {
						Thread.sleep(200L);
					} catch(InterruptedException e) { }
				} while(!finished);
			}
		}.start();
	}
	/**
	 * Crossing between the one-row modes and the split modes rebuilds the rows and rescales the
	 * position. Changing between 3 and 4 rebuilds the rows without scrolling, since the row count
	 * stays the same. Any other change only stores the mode. For example, 0 to 3 rescales, 3 to 4
	 * rebuilds, and 1 to 2 only saves.
	 */
	private void applyMode(int oldMode, int newMode) {
		boolean oldSplit = oldMode > 2;
		boolean newSplit = newMode > 2;
		if(oldSplit != newSplit) {
			setModeAndScroll(newMode,true);
		} else if(oldMode > 2 && newMode > 2 && newMode!=oldMode) {
			setViewMode(newMode,getSharedPreferences("guelga-pref",0).edit());
		} else {
			viewMode = newMode;
			MainActivity.pageOrderState = MainActivity.pageOrderState & ~0xff | newMode & 0xff;
			MainActivity.savePreferences(this);
		}
	}
	/**
	 * keyFlags bit 0x40000000 makes both volume keys go forward. Otherwise volume down goes
	 * forward and volume up goes back, swapped when bit 0x1000000 is set. Continuous mode uses the
	 * edge scrolls.
	 */
	private void handleVolumeKey(boolean down) {
		int flags = MainActivity.keyFlags;
		if((flags&0x40000000)!=0) {
			if((MainActivity.ani2&0xff)==0xff) scrollNextEdge();
			else goNextPage();
		} else if((flags&0x1000000)==0) {
			if(down) {
				if((MainActivity.ani2&0xff)==0xff) scrollNextEdge();
				else goNextPage();
			} else {
				if((MainActivity.ani2&0xff)==0xff) scrollPrevEdge();
				else scrollPrev();
			}
		} else {
			if(down) {
				if((MainActivity.ani2&0xff)==0xff) scrollPrevEdge();
				else scrollPrev();
			} else {
				if((MainActivity.ani2&0xff)==0xff) scrollNextEdge();
				else goNextPage();
			}
		}
	}
	/**
	 * A menu byte of expand equal to 0x100 or 0x300 opens the file screen in menu mode. Other
	 * values open the menu activity with the top or bottom layout. The choice comes back as
	 * request 11 in onActivityResult.
	 */
	private void showOptionsMenu(boolean bottom) {
		int mode = MainActivity.expand;
		Intent intent;
		if((mode&0xff00)!=0x100 && (mode&0xff00)!=0x300) {
			intent = new Intent(this,V14MenuActivity.class);
			intent.putExtra("layout",bottom? R.layout.imagemenu_bottom : R.layout.imagemenu);
			intent.setFlags(0x44010000);
		} else {
			intent = new Intent(this,FSRecycleImageActivity.class);
			intent.putExtra("menu",Boolean.TRUE);
			intent.putExtra("file",AppUtils.getPathName(content.getUri()));
			intent.setFlags(0x4010000);
		}
		intent.putExtra("width",decorView.getWidth());
		intent.putExtra("class","ImageRecycleViewActivity");
		startActivityForResult(intent,11);
	}
	/**
	 * Moves one row forward from the first visible row while the last row is not fully visible.
	 * Once it is, or no next row exists, the slideshow ends and closeFile asks about closing. The
	 * false result tells tickSlide not to restart the timer.
	 */
	private boolean goNextPage() {
		if(layoutManager.findLastCompletelyVisibleItemPosition()+1!=adapter.getItemCount()) {
			final int first = layoutManager.findFirstVisibleItemPosition();
			int nextPosition = first+1;
			if(nextPosition<adapter.getItemCount()) {
				// A nonzero 0xff00 byte of showStartEnd selects animated scrolling, here and in
				// scrollPrev and scrollPrevEdge.
				if((MainActivity.showStartEnd&0xff00)!=0) layoutManager.smoothScrollToPosition(recyclerView,null,nextPosition);
				else layoutManager.scrollToPositionWithOffset(nextPosition,0);
				if(nextPosition==adapter.getItemCount()-1) {
					// When the target is the last row, the labels for that row are written again
					// 200 ms later.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							int nextPosition = first+1;
							int p = toContentIndex(viewMode,nextPosition);
							if(isSinglePage()) {
								fileNameView.setText(content.getPagePath(content.getPage(p)));
							}
							updatePageLabel(p,getPageSubIndex(nextPosition),pageView,false);
						}
					},200L);
				}
				if(slideshow) restartSlideTimer();
				return true;
			}
		}
		slideshow = false;
		stopSlide();
		closeFile(true,null);
		return false;
	}
	/**
	 * Also clears autoNextMode, so finishWithResult no longer passes autonext 4 back.
	 */
	private void stopSlideshow() {
		slideshow = false;
		ImageViewView.autoNextMode = 0;
		stopSlide();
	}
	static String getSideLabel(int side) {
		if(side==1) return "L";
		if(side==2) return "R";
		return "";
	}
	/**
	 * Pausing stores the remaining time in slideDeadline. Resuming adds the current time back and
	 * resyncs currentPosition to the first visible row.
	 */
	private void toggleSlideshow() {
		if(!slidePaused) {
			slideRunning = false;
			slidePaused = true;
			if((MainActivity.showStartEnd&0xff)>0) Toast.makeText(this,R.string.slide_pause,0).show();
			slideDeadline -= System.currentTimeMillis();
		} else {
			slideDeadline += System.currentTimeMillis();
			currentPosition = getVisiblePositions()[0];
			slideRunning = true;
			slidePaused = false;
		}
	}
	/**
	 * Settings are loaded first because everything after them reads MainActivity statics. The
	 * method ends by showing the get-ready text, which setupList hides once content is shown.
	 */
	private void initViews() {
		SharedPreferences pref = getSharedPreferences("guelga-pref",0);
		MainActivity.initStorage(this);
		MainActivity.loadSettings(pref);
		ImageViewView.maxBitmapWidth = pref.getInt("transient-bitmap-max",0);
		ImageViewView.softMaxWidth = pref.getInt("transient-bitmap-soft",0);
		Intent intent = getIntent();
		fromMain = intent.getBooleanExtra("fromMain",false);
		fromLauncher = intent.getBooleanExtra("fromlauncher",false);
		// Without the unlocked extra, the lock applies only when a four-digit PIN is set.
		if(intent.getBooleanExtra("unlocked",false)) unlocked = true;
		else unlocked = !ShareUtils.isFourDigitPin();
		AppUtils.applyTheme(this,false);
		setContentView(R.layout.imagerecycle);
		recyclerView = (RecyclerView)findViewById(R.id.recycleview);
		layoutManager = new LinearLayoutManagerWithSmoothScroller(this,LinearLayoutManager.VERTICAL,false);
		recyclerView.setLayoutManager(layoutManager);
		headerView = findViewById(R.id.ihead);
		if(AppUtils.isAvailable()) headerView.setPadding(AppUtils.dpToPixels(this,12.0F),headerView.getPaddingTop(),
				AppUtils.dpToPixels(this,12.0F),headerView.getPaddingBottom());
		timeView = (TextView)headerView.findViewById(R.id.itime);
		fileNameView = (TextView)headerView.findViewById(R.id.ifile);
		ShareUtils.applyEllipsize(fileNameView,true);
		pageView = (TextView)headerView.findViewById(R.id.ipage);
		batteryView = (ImageView)headerView.findViewById(R.id.ibattery);
		prevButton = (ImageButton)findViewById(R.id.menub);
		nextButton = (ImageButton)findViewById(R.id.menub2);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		nextFlag = intent.getBooleanExtra("next",false);
		MainActivity.estimated = false;
		// autonext 4 requests the slideshow. The value is also kept in ImageViewView.autoNextMode.
		slideshow = (ImageViewView.autoNextMode = intent.getIntExtra("autonext",0))==4;
		if(!fromMain && !fromLauncher) MainActivity.migrateRecentList(pref,false,this);
		recyclerView.setBackgroundColor(MainActivity.backgroundColor);
		decorView = getWindow().getDecorView();
		if(MainActivity.fullscreenMode>0) {
			getWindow().setFlags(1024, 1024);
			// In full-screen mode 2, a listener applies the hidden system UI again whenever bit 2
			// of the visibility flags clears.
			if(MainActivity.fullscreenMode==2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int flag) {
						if((flag&2)==0) decorView.setSystemUiVisibility(0x1002);
					}
				});
			}
		}
		dummyView = findViewById(R.id.dummy4keyboard);
		updateHeaderVisibility();
		touchSlop = AppUtils.dpToPixels(this,5.0F);
		showGetReady();
	}
	/**
	 * If the first visible row is cut off at the top (r.top > 0), snaps to that row's top.
	 * Otherwise goes to the previous row. At row 0 nothing moves and the slideshow timer is not
	 * restarted.
	 */
	private void scrollPrev() {
		View child = recyclerView.getChildAt(0);
		Rect r = new Rect(0,0,child.getWidth(),child.getHeight());
		if(child.getLocalVisibleRect(r)) {
			currentPosition = recyclerView.getChildAdapterPosition(child);
			if(r.top>0){
				if((MainActivity.showStartEnd&0xff00)!=0) layoutManager.smoothScrollToPosition(recyclerView,null,currentPosition);
				else layoutManager.scrollToPositionWithOffset(currentPosition,0);
				return;
			}
			if(currentPosition<=0) return;
			if((MainActivity.showStartEnd&0xff00)!=0) layoutManager.smoothScrollToPosition(recyclerView,null,currentPosition-1);
			else layoutManager.scrollToPositionWithOffset(currentPosition-1,0);
		} else {
			currentPosition = layoutManager.findFirstVisibleItemPosition();
			if(currentPosition<=0) return;
			if((MainActivity.showStartEnd&0xff00)!=0) layoutManager.smoothScrollToPosition(recyclerView,null,currentPosition-1);
			else layoutManager.scrollToPositionWithOffset(currentPosition-1,0);
		}
		if(slideshow) restartSlideTimer();
	}
	/**
	 * A status bar low byte of 1 or 8 shows the clock, 2 or 16 shows the time in use, and 0
	 * returns at once. Other values skip the text but still update the file name and the battery
	 * icon. The text view is written only when its text has changed.
	 */
	void updateHeader() {
		String text = "";
		int mode = MainActivity.statusBar&0xff;
		if(mode==1 || mode==8) {
			currentDate.setTime(System.currentTimeMillis());
			if(dateFormat==null) dateFormat = AppUtils.getTimeFormat();
			text = dateFormat.format(currentDate);
		} else if(mode==2 || mode==16) {
			String elapsed = ImageViewView.elapsedText(this);
			if(elapsed==null) text = getString(R.string.below1m);
			else text = elapsed+" "+getString(R.string.using);
		} else if(mode==0) return;
		if(!text.equals(lastHeaderText)) {
			lastHeaderText = text;
			timeView.setText(text);
		}
		if(isSinglePage()) {
			int index = getCurrentPosition();
			synchronized(fileNameView) {
				if(lastPage!=index) {
					lastPage = index;
					fileNameView.setText(getPageText(index));
				}
			}
		}
		if(MainActivity.batteryChanged && MainActivity.batteryScale!=0) {
			updateBatteryIcon();
			MainActivity.batteryChanged = false;
		}
	}
	/**
	 * Low byte 4 shows only the file name. Below 4, the name is invisible but keeps its space, and
	 * above 4 both the time and the name are shown.
	 */
	void updateHeaderVisibility() {
		int mode = MainActivity.statusBar&0xff;
		if(mode==0) headerView.setVisibility(View.GONE);
		else {
			headerView.setVisibility(View.VISIBLE);
			updateHeaderColors();
			if(mode==4) {
				timeView.setVisibility(View.GONE);
				fileNameView.setVisibility(View.VISIBLE);
			} else {
				timeView.setVisibility(View.VISIBLE);
				if(mode<4) fileNameView.setVisibility(View.INVISIBLE);
				else fileNameView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * The accent span starts after the top text and the two newlines: with a top of length 10, it
	 * covers 12 up to 12 plus the bottom length.
	 */
	void showLongImageHint(ThumbnailViewHolder holder) {
		holder.thumbnail.setBackgroundColor(MainActivity.backgroundColor);
		holder.subtitleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
		String top = getString(R.string.longimage6)+"\n"+content.getPagePath(content.getPage(toContentIndex(viewMode,holder.getBindingAdapterPosition())));
		String bottom = getString(R.string.longimage8);
		SpannableStringBuilder builder = new SpannableStringBuilder(top+"\n\n"+bottom);
		builder.setSpan(new ForegroundColorSpan(AppUtils.getContrastAccentColor(MainActivity.backgroundColor)), top.length()+2,
				top.length()+bottom.length()+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.subtitleView.setText(builder);
	}
	/**
	 * Bookmarks are stored under "bm-img-" plus the path as a tab-separated list, through
	 * AppUtils.updateRecentList. Each entry is "title,page:side" with a one-based page, so index 4
	 * with side 2 titled "a" gives "a,5:2", and no title gives ",5:2".
	 */
	void addBookmark(int position) {
		String ext = AppUtils.getExtension(content.getName());
		// Only archive extensions and pdf allow bookmarks. Other files get an info dialog.
		if(!AppUtils.isArchiveExtension(ext) && !ext.equals("pdf")) {
			new MessageDialog(this,getString(R.string.info),getString(R.string.notzip),false,false).resizeDialog();
			return;
		}
		if(position>=adapter.getItemCount()){
			Toast.makeText(this,getString(R.string.nocontent),0).show();
			return;
		}
		final int sub = getPageSubIndex(position);
		int index = toContentIndex(viewMode, position);
		BookmarkPosition ref = content.getPageAt(index);
		String imgName;
		if(ref!=null) {
			PageSource inner = content.getSource();
			index = inner.getPageNumber(ref);
			imgName = inner.getPagePath(ref);
		} else imgName = content.getPagePath(content.getPage(index));
		String message = getString(R.string.addbookmark) + "\n\n" + getString(R.string.lineno) + " "
				+ AppUtils.getOrdinal(this, index + 1) + ImageViewView.sideLabel(sub) + "\n" + getString(R.string.file) + " " + imgName;
		final String key = "bm-img-" + content.getUri().getPath();
		final SharedPreferences pref = getSharedPreferences("guelga-pref", 0);
		final String saved = pref.getString(key, null);
		final int pageIndex = index;
		RenameDialog dialog = new RenameDialog(this, getString(R.string.bookmark), AppUtils.styleParagraphs(message), null) {
			@Override
			public void onNamed(String title) {
				String entry;
				if(title!=null && title.length()!=0) {
					entry = title + "," + String.valueOf(pageIndex + 1) + ":" + sub;
				} else {
					entry = "," + String.valueOf(pageIndex + 1) + ":" + sub;
				}
				String value = (saved!=null)? AppUtils.updateRecentList(saved.split("\t"), entry, true) : entry;
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(key, value);
				editor.apply();
				Toast.makeText(ImageRecycleViewActivity.this, R.string.bookmarkadded, 0).show();
			}
		};
		dialog.setValidator(new RenameDialog.NameValidator() {
			@Override
			public boolean validate(TextView view, String title) {
				// With a saved list, titles containing a space are refused, and a title equal to
				// the text before the first comma of a saved entry is refused as a duplicate.
				// Without a saved list, every title passes.
				if(saved!=null && title!=null) {
					int error;
					if(title.indexOf(' ')<0) {
						boolean duplicated = false;
						for(String entry : saved.split("\t")) {
							if(title.equals(entry.substring(0, entry.indexOf(',')))) {
								duplicated = true;
								break;
							}
						}
						if(!duplicated) return true;
						error = R.string.invalidname2;
					} else {
						error = R.string.invalidname5;
					}
					view.setText(error);
					return false;
				}
				return true;
			}
		});
		dialog.resizeDialog();
	}
	/**
	 * Both callbacks store the show-again box as openPopup bit 0x10, then continue the chain from
	 * checkPendingActions: split options, then reopen, then the estimate dialog.
	 */
	void promptSettings() {
		new BrightnessController(this) {
			@Override
			public void onFinished() {
				MainActivity.openPopup = isShowAgainChecked()? MainActivity.openPopup|0x10 : MainActivity.openPopup&~0x10;
				MainActivity.savePreferences(ImageRecycleViewActivity.this);
				if(!historyFlag && !nextFlag && (MainActivity.openPopup&4)>0) showSplitOptions();
				else if(reopenPage>=0) reopenLastFile();
				else if(!MainActivity.estimated) MainActivity.estimated = AppUtils.checkEstDialog(ImageRecycleViewActivity.this);
			}
			@Override
			public void applyPreset(int pos) {
				super.applyPreset(pos);
				MainActivity.openPopup = isShowAgainChecked()? MainActivity.openPopup|0x10 : MainActivity.openPopup&~0x10;
				MainActivity.savePreferences(ImageRecycleViewActivity.this);
				if(!historyFlag && !nextFlag && (MainActivity.openPopup&4)>0) showSplitOptions();
				else if(reopenPage>=0) reopenLastFile();
				else if(!MainActivity.estimated) MainActivity.estimated = AppUtils.checkEstDialog(ImageRecycleViewActivity.this);
			}
		}.showDialog();
	}
	/**
	 * After a close-choice dialog (ConfirmDialog.showCloseChoice) the menu buttons are laid out
	 * again, then after runs. The buttons here do not fade, so show is not used.
	 */
	void refreshControls(boolean show, Runnable after) {
		updateMenuButtons();
		if(after!=null) after.run();
	}
	/**
	 * After the day/night brightness dialog its level is applied, and full-screen mode 2 hides
	 * the navigation bar again.
	 */
	void onDialogDismissed() {
		AppUtils.setWindowBrightness(getWindow(),MainActivity.brightness);
		if(MainActivity.fullscreenMode==2) decorView.setSystemUiVisibility(0x1002);
	}
	/**
	 * closeInProgress blocks a second close while one is pending. A negative showDelete finishes
	 * at once, with -2 recording a close at the start and any other value a close at the end.
	 */
	void closeFile(boolean finish, final Runnable onContinue) {
		if(closeInProgress) return;
		closeInProgress = true;
		final Uri uri = content.getUri();
		int action = MainActivity.showDelete;
		if(action<0) {
			if(finish) {
				if(action==-2) finishWithResult(uri,false);
				else finishWithResult(uri,true);
			}
			return;
		}
		File file = new File(uri.getPath());
		final boolean isImage = AppUtils.isImageFileName(content.getName());
		// A positive showDelete on a "file" URI deletes through DeleteCallback, but only for
		// non-image files or showDelete 2, and only without a continue callback.
		if("file".equalsIgnoreCase(uri.getScheme()) && (!isImage || MainActivity.showDelete==2)
				&& MainActivity.showDelete>0 && onContinue==null) {
			new DeleteCallback(this,this,file,true,uri,file,isImage).start();
		} else {
			// With onContinue, the dialog offers closing at the start or continuing, and
			// continuing restarts a slideshow that was running. Without it, the secondary button
			// opens ConfirmDialog.showCloseChoice, and the close and setup labels change when
			// keyboard is set.
			int closeText = R.string.closefile;
			if(onContinue!=null) {
				final boolean wasSlideshow = slideshow;
				MessageDialog dialog = new MessageDialog(this, getString(R.string.fileclose),
						getString(R.string.islast3),
						getString(R.string.closefile),
						false, true, false, getString(R.string.continue2), true) {
					@Override
					public void onConfirmed() {
						finishWithResult(uri,false);
						closeInProgress = false;
					}
					@Override
					public void onCancelled() {
						if(secondaryClicked) {
							onContinue.run();
							if(wasSlideshow) {
								slideshow = true;
								startSlide();
							}
						}
						closeInProgress = false;
					}
				};
				dialog.setModal();
				dialog.resizeDialog();
			} else {
				int setupText;
				if(MainActivity.keyboard>0) {
					closeText = R.string.closefile2;
					setupText = R.string.setup2;
				} else setupText = R.string.setup;
				new MessageDialog(this,getString(R.string.fileclose), getString(R.string.islast),
						getString(closeText), false, true, false, getString(setupText), true) {
					@Override
					public void onConfirmed() {
						finishWithResult(uri,true);
						closeInProgress = false;
					}
					@Override
					public void onCancelled() {
						if(secondaryClicked) ConfirmDialog.showCloseChoice(ImageRecycleViewActivity.this,isImage);
						closeInProgress = false;
					}
				}.show();
			}
		}
		// Reached on every path except a negative showDelete, so a slideshow stops while the close
		// dialog is up.
		if(slideshow) {
			slideshow = false;
			stopSlide();
		}
	}
	/**
	 * A single visible row is bookmarked directly. Several visible rows open a list of their
	 * labels first.
	 */
	void openFromArchive() {
		if(!AppUtils.isArchiveExtension(AppUtils.getExtension(instance.content.getName()))) {
			new MessageDialog(this,getString(R.string.info),getString(R.string.notzip),false,false).resizeDialog();
			return;
		}
		final String[] specs = getNames();
		if(specs.length==1) {
			openPageSpec(specs[0]);
		} else if(specs.length>1) {
			String[] labels = new String[specs.length];
			for(int i=0;i<specs.length;i++)
				labels[i] = FSImageActivity.formatPageLabel(this, specs[i],1);
			new ListDialog(this,getString(R.string.addbookmark3),labels,0){
				@Override
				public void onChosen() {
					openPageSpec(specs[selectedIndex]);
				}
			}.showDialog();
		}
	}
	/**
	 * Continuous mode gets a warning instead of cropping. Otherwise the crop screen receives the
	 * current page, side and mode.
	 */
	void cropImage() {
		if((MainActivity.ani2&0xff)==0xff) {
			new MessageDialog(this,getString(R.string.warning),getString(R.string.notsupportcrop),
					false, false).resizeDialog();
			return;
		}
		int p = getCurrentPosition();
		Intent intent = new Intent(this,CropImageActivity.class);
		intent.putExtra("class", "ImageRecycleViewActivity");
		intent.putExtra("way", viewMode);
		intent.putExtra("pos", toContentIndex(viewMode,p));
		intent.putExtra("part", getPageSubIndex(p));
		intent.putExtra("width",decorView.getWidth());
		intent.setFlags(0x44010000);
		startActivity(intent);
	}
	/**
	 * Low rotation byte 3 is the case shown with the long-image hint, and it always gets a
	 * full-screen row. In continuous mode (ani2 low byte 0xff) only the height is rescaled to
	 * the view width: 1000x3000 on width 1080 becomes height 3240.
	 */
	PageSource.DecodedPage prepareBitmapPage(PageSource.DecodedPage page) {
		if(page!=null && (page.rotation&0xff)!=3) {
			if((MainActivity.ani2&0xff)==0xff) {
				int height = page.height;
				if(height!=0) {
					int width = page.width;
					if(width!=0) page.height = height*viewWidth/width;
				}
				return page;
			}
			// While the row size is still zero, null is returned.
			if(viewWidth!=0 && viewHeight!=0) {
				computePageSize(page,viewWidth,viewHeight,viewMode,rowOffset);
				return page;
			}
			return null;
		}
		// A rotation of 3, or a null page, gets a placeholder one full row high minus the label
		// offset. A null page also takes the view width.
		if(page==null) {
			page = new PageSource.DecodedPage();
			page.width = viewWidth;
		}
		page.height = viewHeight-rowOffset;
		return page;
	}
	/**
	 * Adds a newline after the top text so the page name follows on its own line.
	 */
	void showErrorText(ThumbnailViewHolder holder,int top,int bottom) {
		showTextOnHolder(holder,getString(top)+"\n",bottom);
	}
	/**
	 * The low byte of invert2 picks the filter: 1 is the ImageViewView matrix, 2 is grayscale, 3
	 * and 4 are overlay and darken with a fixed color, and 7 is grayscale followed by scaling
	 * green by 0.95 and blue by 0.82. Filters are built on first use and reused. Any other value,
	 * or a null bitmap, clears the filter.
	 */
	void applyColorFilter(ImageView view, Bitmap bitmap) {
		int filter = MainActivity.invert2&0xff;
		view.setImageBitmap(bitmap);
		if(bitmap!=null) {
			if(filter==1) {
				if(matrixFilter==null) matrixFilter = new ColorMatrixColorFilter(ImageViewView.filterMatrix);
				view.getDrawable().setColorFilter(matrixFilter);
				return;
			}
			if(filter==2) {
				if(grayMatrixFilter==null) {
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(0.0F);
					grayMatrixFilter = new ColorMatrixColorFilter(matrix);
				}
				view.getDrawable().setColorFilter(grayMatrixFilter);
				return;
			}
			if(filter==3) {
				if(overlayFilter==null) overlayFilter = new PorterDuffColorFilter(1862270976, PorterDuff.Mode.OVERLAY);
				view.getDrawable().setColorFilter(overlayFilter);
				return;
			}
			if(filter==4) {
				if(darkenFilter==null) darkenFilter = new PorterDuffColorFilter(1862270976, PorterDuff.Mode.DARKEN);
				view.getDrawable().setColorFilter(darkenFilter);
				return;
			}
			if(filter==7) {
				if(warmFilter==null) {
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(0.0F);
					ColorMatrix scale = new ColorMatrix();
					scale.setScale(1.0F, 0.95F, 0.82F, 1.0F);
					// setConcat(scale, matrix) applies the desaturation first and the scale after
					// it.
					matrix.setConcat(scale, matrix);
					warmFilter = new ColorMatrixColorFilter(matrix);
				}
				view.getDrawable().setColorFilter(warmFilter);
				return;
			}
		}
		view.getDrawable().setColorFilter(null);
	}
	/**
	 * Like showErrorText, but the page name is appended to top when it exists. A bottom of 0 means
	 * there is no accented second paragraph.
	 */
	void showTextOnHolder(ThumbnailViewHolder holder,String top,int bottom) {
		holder.thumbnail.setBackgroundColor(MainActivity.backgroundColor);
		holder.subtitleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
		String name = content.getPagePath(content.getPage(toContentIndex(viewMode,holder.getBindingAdapterPosition())));
		if(name!=null) top = top+name;
		if(bottom!=0) {
			String text = getString(bottom);
			SpannableStringBuilder builder = new SpannableStringBuilder(top+"\n\n"+text);
			builder.setSpan(new ForegroundColorSpan(AppUtils.getContrastAccentColor(MainActivity.backgroundColor)), top.length()+2,
					top.length()+text.length()+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.subtitleView.setText(builder);
		} else holder.subtitleView.setText(top);
	}
	/**
	 * Opens the help image only in portrait, but onWindowFocusChanged marks the help as shown
	 * either way.
	 */
	void showHelpOnce() {
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
			View rootView = getWindow().getDecorView();
			Intent intent = new Intent(this, HelpActivity.class);
			if(rootView!=null) {
				intent.putExtra("w",rootView.getWidth());
				intent.putExtra("h",rootView.getHeight());
			}
			intent.setFlags(0x40010000);
			intent.putExtra("src",R.drawable.help_imagescroll);
			intent.putExtra("width",decorView.getWidth());
			startActivity(intent);
		}
	}
	/**
	 * The text is also kept in pageText.
	 */
	void updatePageLabel(int index,int sub,TextView view,boolean withFileName) {
		view.setText(pageText = buildPageText(MainActivity.statusBar&0xff,index,sub,withFileName));
	}
	void openFileManager() {
		Intent intent = new Intent(this,FSRecycleImageActivity.class);
		intent.setFlags(0x4010000);
		intent.putExtra("file",AppUtils.getPathName(content.getUri()));
		intent.putExtra("width",decorView.getWidth());
		startActivity(intent);
	}
	/**
	 * Inverse of toContentIndex and getPageSubIndex: in mode 3 side 2, and in mode 4 side 1, take
	 * the odd row. For example, mode 4 with index 3 gives row 7 for side 1 and row 6 for side 2.
	 */
	int toViewIndex(int index, int side) {
		if(viewMode<3) return index;
		if((viewMode==3 && side==2) || (viewMode==4 && side==1))
			return index*2+1;
		return index*2;
	}
	/**
	 * A negative reopenPage means the last page. When show-again is unchecked, bit 0x20 of
	 * openPopup is cleared so the question is no longer asked outside the launcher. On No, 0x80 is
	 * also set, which makes openContent use the saved position later; on Yes, 0x40 is set.
	 */
	void reopenLastFile() {
		final int page = (reopenPage<0)? content.size()-1 : reopenPage;
		reopenPage = -1;
		String filename = content.getPagePath(content.getPage(page));
		if(isBookMode) filename = filename+"(#"+(page+1)+")";
		else if(subPage!=0) filename = filename+"("+getSideLabel(subPage)+")";
		MessageDialog reopenDialog = new MessageDialog(this,getString(R.string.lastfile2),
				getString(R.string.showreopen).replace("{0}", filename),getString(R.string.movelast),false,true,
				!fromLauncher,getString(R.string.noo),false) {
			@Override
			public void onCancelled() {
				if(isShowAgainUnchecked()) {
					MainActivity.openPopup = MainActivity.openPopup&~0x20|0x80;
					MainActivity.savePreferences(ImageRecycleViewActivity.this);
				}
			}
			@Override
			public void onConfirmed() {
				if(isShowAgainUnchecked()) {
					MainActivity.openPopup = MainActivity.openPopup&~0x20|0x40;
					MainActivity.savePreferences(ImageRecycleViewActivity.this);
				}
				move(page,subPage);
			}
		};
		reopenDialog.setModal();
		reopenDialog.resizeDialog();
	}
	/**
	 * Returns the side of a row. Mode 3 gives 1 for even rows and 2 for odd rows, mode 4 gives the
	 * reverse, and other modes give 0. Row 6 in mode 4 is side 2.
	 */
	int getPageSubIndex(int index) {
		if(viewMode==3) {
			if(index%2==0) return 1;
			return 2;
		}
		if(viewMode==4) {
			if(index%2==0) return 2;
			return 1;
		}
		return 0;
	}
	/**
	 * Stops a running slideshow, then offers bookmark, slide or color settings, share, and menu
	 * for the long-pressed row.
	 */
	void showImageMenu(final int position, final Drawable drawable) {
		if(slideshow) {
			slideshow = false;
			stopSlide();
		}
		int mode = MainActivity.expand;
		final boolean isTextOption = (mode>>8&0xff)==2 || (mode>>8&0xff)==3;
		Resources res = getResources();
		String[] items = new String[4];
		String first = getString(R.string.selectact1);
		Bitmap[] bitmaps;
		// Menu bytes 2 and 3 swap the slide item for color settings. onChosen depends on this
		// item order.
		if(isTextOption) {
			items[0] = first;
			items[1] = getString(R.string.colorsettings);
			items[2] = getString(R.string.shareimage);
			items[3] = getString(R.string.showmenu);
			bitmaps = new Bitmap[]{IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedPdfIconAlt(res), IconBitmaps.getThemedUnknownIcon(res), IconBitmaps.getThemedFastSkipIcon(res)};
		} else {
			items[0] = first;
			items[1] = getString(R.string.slide);
			items[2] = getString(R.string.shareimage);
			items[3] = getString(R.string.showmenu);
			bitmaps = new Bitmap[]{IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedUnknownIconAlt(res), IconBitmaps.getThemedUnknownIcon(res), IconBitmaps.getThemedFastSkipIcon(res)};
		}
		new ListDialog(this,getString(R.string.selectact),items,bitmaps) {
			@Override
			public void onChosen() {
				int index = selectedIndex;
				if(index==0) addBookmark(position);
				else if(index==1) {
					if(isTextOption) showColorSetup();
					else showSlideDialog(getPageInfoText(position));
				} else if(index==2) {
					// Sharing needs the row's drawable. Without one, a toast reports an invalid
					// image.
					if(drawable==null) {
						Toast.makeText(ImageRecycleViewActivity.this,R.string.invalidimg,0).show();
						return;
					}
					openShareImage(position);
				} else if(index==3) showOpt(null);
			}
		}.showDialog();
	}
	/**
	 * The header text colors and the battery icon follow the current text and background colors.
	 */
	void updateHeaderColors() {
		headerView.setBackgroundColor(MainActivity.backgroundColor);
		int color = ImageViewActivity.getTextColor();
		timeView.setTextColor(color);
		fileNameView.setTextColor(color);
		pageView.setTextColor(color);
		updateBatteryIcon();
	}
	/**
	 * Offers the same kinds of choices as showImageMenu but for the visible rows: bookmarking goes
	 * through openFromArchive, sharing uses a chooser when several rows are visible, and the blog
	 * link replaces the menu.
	 */
	void showMoreMenu() {
		if(slideshow) {
			slideshow = false;
			stopSlide();
		}
		int mode = MainActivity.expand;
		final boolean isTextOption = (mode>>8&0xff)==2 || (mode>>8&0xff)==3;
		Resources res = getResources();
		String[] items = new String[4];
		String first = getString(R.string.selectact1);
		Bitmap[] bitmaps;
		if(isTextOption) {
			items[0] = first;
			items[1] = getString(R.string.colorsettings);
			items[2] = getString(R.string.shareimage);
			items[3] = getString(R.string.info);
			bitmaps = new Bitmap[]{IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedPdfIconAlt(res), IconBitmaps.getThemedUnknownIcon(res), IconBitmaps.getThemedEpubIcon(res)};
		} else {
			items[0] = first;
			items[1] = getString(R.string.slide);
			items[2] = getString(R.string.shareimage);
			items[3] = getString(R.string.info);
			bitmaps = new Bitmap[]{IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedUnknownIconAlt(res), IconBitmaps.getThemedUnknownIcon(res), IconBitmaps.getThemedEpubIcon(res)};
		}
		new ListDialog(this,getString(R.string.selectact),items,bitmaps) {
			@Override
			public void onChosen() {
				int index = selectedIndex;
				if(index==0) openFromArchive();
				else if(index==1) {
					if(isTextOption) showColorSetup();
					else showSlideDialog(getPageInfoText(getVisiblePositions()[0]));
				} else if(index==2) {
					final String[] names = getNames();
					if(names.length==1) {
						openShareImage(specToPosition(names[0]));
					} else if(names.length>1) {
						String[] labels = new String[names.length];
						for(int i=0;i<names.length;i++)
							labels[i] = FSImageActivity.formatPageLabel(ImageRecycleViewActivity.this, names[i],1);
						new ListDialog(ImageRecycleViewActivity.this,getString(R.string.shareimage),labels,0){
							@Override
							public void onChosen() {
								openShareImage(specToPosition(names[selectedIndex]));
							}
						}.showDialog();
					}
				} else if(index==3) ImageViewActivity.openBlogLink(ImageRecycleViewActivity.this);
			}
		}.showDialog();
	}
	/**
	 * A null icon from buildProgressIcon hides the battery view.
	 */
	void updateBatteryIcon() {
		if((batteryBitmap = IconBitmaps.buildProgressIcon(this,ImageViewActivity.getTextColor(),MainActivity.backgroundColor))==null)
			batteryView.setVisibility(View.GONE);
		else {
			batteryView.setVisibility(View.VISIBLE);
			batteryView.setImageBitmap(batteryBitmap);
		}
	}
	/**
	 * Only the visible rows are recolored here. Other rows pick up the colors when they are bound
	 * or attached.
	 */
	void refreshColors() {
		recyclerView.setBackgroundColor(MainActivity.backgroundColor);
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		for(int i=first;i<=last;i++) {
			ThumbnailViewHolder holder = (ThumbnailViewHolder)recyclerView.findViewHolderForAdapterPosition(i);
			holder.titleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
			holder.thumbnail.setBackgroundColor(MainActivity.backgroundColor);
			holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
		}
	}
	void showColorSetup(){
		Intent intent = new Intent(this, ColorSetupActivity2.class);
		intent.putExtra("class","ImageRecycleViewActivity");
		intent.putExtra("width",decorView.getWidth());
		intent.setFlags(0x44010000);
		startActivity(intent);
	}
	/**
	 * getPageCount2 values of 2 and 6 select special messages, and 6 adds a guide button that
	 * opens the guide and closes the activity. Other values, or no content, show the plain
	 * no-image text.
	 */
	void showNoImage() {
		noImage = true;
		recyclerView.setVisibility(View.GONE);
		View helpView = findViewById(R.id.helpbtns);
		helpView.setVisibility(View.VISIBLE);
		TextView description = (TextView)helpView.findViewById(R.id.desc);
		if(content!=null) {
			if(content.getPageCount2()==2) {
				description.setText(R.string.invalidimage4);
				helpView.findViewById(R.id.helpbtn).setVisibility(View.GONE);
			} else if(content.getPageCount2()==6) {
				description.setText(AppUtils.highlightText(getString(R.string.pdfliberror)+"\n#"+getString(R.string.pdfliberror2)+"#"));
				Button help = (Button)helpView.findViewById(R.id.helpbtn);
				help.setText(R.string.guide);
				help.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openGuide(ImageRecycleViewActivity.this);
						finish();
					}
				});
			} else {
				description.setText(R.string.noimage);
				helpView.findViewById(R.id.helpbtn).setVisibility(View.GONE);
			}
		} else {
			description.setText(R.string.noimage);
			helpView.findViewById(R.id.helpbtn).setVisibility(View.GONE);
		}
		description.setTypeface(null,Typeface.ITALIC);
		description.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
	}
	void showNeedReopen() {
		View helpView = findViewById(R.id.helpbtns);
		helpView.setVisibility(View.VISIBLE);
		TextView description = (TextView)helpView.findViewById(R.id.desc);
		description.setVisibility(View.VISIBLE);
		description.setText(R.string.needreopen);
		helpView.findViewById(R.id.helpbtn).setVisibility(View.VISIBLE);
	}
	/**
	 * Confirming moves to page 0 with the side that ImageViewView.toLayerType gives for the page
	 * order. Confirming or the secondary button with show-again unchecked clears 0x100.
	 */
	void showRewindPrompt() {
		// Offered only when 0x100 of openPopup is set and there are at least two pages.
		if((MainActivity.openPopup&0x100)!=0 && content.size()>=2){
			pendingPrompt = true;
			new MessageDialog(this,getString(R.string.guide),getString(R.string.rewindclosed),
						getString(R.string.rewindall),false,true,true,null,false) {
				@Override
				public void onCancelled() {
					if(secondaryClicked && isShowAgainUnchecked()) {
						MainActivity.openPopup &= ~0x100;
						MainActivity.savePreferences(ImageRecycleViewActivity.this);
					}
				}
				@Override
				public void onConfirmed() {
					if(isShowAgainUnchecked()){
						MainActivity.openPopup &= ~0x100;
						MainActivity.savePreferences(ImageRecycleViewActivity.this);
					}
					move(0,ImageViewView.toLayerType((byte)MainActivity.pageOrderState));
				}
			}.show();
		}
	}
	/**
	 * The accent span covers the bottom text, the newline and the path: from the top length plus 2
	 * to the sum of the top, bottom and path lengths plus 3.
	 */
	void showLowMemError(ThumbnailViewHolder holder) {
		holder.thumbnail.setBackgroundColor(MainActivity.backgroundColor);
		holder.subtitleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
		String top = getString(R.string.toolowmem)+"\n"+content.getPagePath(content.getPage(toContentIndex(viewMode,holder.getBindingAdapterPosition())));
		String bottom = getString(R.string.image_error);
		String path = getString(R.string.rslv_path);
		SpannableStringBuilder builder = new SpannableStringBuilder(top+"\n\n"+bottom+"\n"+path);
		builder.setSpan(new ForegroundColorSpan(AppUtils.getContrastAccentColor(MainActivity.backgroundColor)), top.length()+2,
				top.length()+bottom.length()+path.length()+3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.subtitleView.setText(builder);
	}
	void closeContent() {
		if(content!=null) content.close();
	}
	/**
	 * Continuous mode gets the slide dialog with slide_desc4, and paged mode gets the one with
	 * slide_desc3.
	 */
	void showSlideDialog(String pageInfo) {
		((MainActivity.ani2&0xff)==0xff ?
			new SlideShowDialog(this,false,true,R.string.slide_desc4,pageInfo) :
			new SlideShowDialog(this,true,false,R.string.slide_desc3,pageInfo)).resizeDialog();
	}
	/**
	 * Builds the result for the caller: the file path, the "image" viewer, closed, the last page's
	 * path for single-level content, and autonext 4 while that slideshow mode is on.
	 */
	void finishWithResult(Uri uri, boolean atEnd) {
		if(atEnd) closedAtEnd = true; else closedAtStart = true;
		Intent intent = new Intent();
		intent.putExtra("file",uri.getPath());
		intent.putExtra("viewer","image");
		if(content.getLevelCount()==1) {
			BookmarkPosition last = content.getPage(content.size()-1);
			intent.putExtra("lastfile",content.getPagePath(last));
		}
		if(ImageViewView.autoNextMode==4) intent.putExtra("autonext",4);
		intent.putExtra("closed", true);
		setResult(RESULT_OK,intent);
		finish();
	}
	void showGetReady() {
		View helpView = findViewById(R.id.helpbtns);
		helpView.setVisibility(View.VISIBLE);
		((TextView)helpView.findViewById(R.id.desc)).setText(R.string.getready);
		helpView.findViewById(R.id.helpbtn).setVisibility(View.GONE);
	}
	/**
	 * Preloads sizes in a background runnable for content indices below position, down to the
	 * previous mark. With the mark at 3 and position 7, preloadPage loads 6, 5, 4 and 3 and then
	 * stops, and a -1 from a missing size stops it early. The mark moves before the loop, so a
	 * second call for the same position returns at once.
	 */
	synchronized void preloadAround(final int position) {
		if(position<=loadedUpToIndex) return;
		AppUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				int previous = loadedUpToIndex;
				loadedUpToIndex = position;
				int pageNo = position;
				do {
					pageNo = preloadPage(pageNo);
				} while(pageNo>previous);
			}
		}, this);
	}
	/**
	 * The stop toast appears only when a tick had made the slideshow active.
	 */
	void stopSlide() {
		View bar = timerBar;
		if(bar!=null) bar.setVisibility(View.GONE);
		if(slideActive) Toast.makeText(this,R.string.slide_stop,0).show();
		slideRunning = false;
		slideActive = false;
	}
	/**
	 * Blocks the calling thread. It waits delay ms, then polls focus every 100 ms up to 30 times,
	 * and posts resetPageIndex and startSlide once focus is there. It does nothing further if the
	 * slideshow became active, was turned off, or the activity finished.
	 */
	void waitAndStartSlide(int delay) {
		try {
			Thread.sleep(delay);
		} catch(Exception e) { }
		int tries = 0;
		while(tries<30 && !slideActive && !finished && slideshow) {
			if(!hasWindowFocus) {
				try {
					Thread.sleep(100L);
				} catch(Exception e) { }
				tries++;
				continue;
			}
			synchronized(this) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetPageIndex();
						startSlide();
					}
				});
			}
			break;
		}
	}
	@Override
	public int getCount() {
		return viewMode;
	}
	/**
	 * Pages inside an inner container take the bitmap from SplitPageSource. Other pages take it from
	 * the row's drawable. Nothing happens when the row is not bound.
	 */
	void openShareImage(int position) {
		ThumbnailViewHolder holder = (ThumbnailViewHolder)recyclerView.findViewHolderForAdapterPosition(position);
		if(holder!=null) {
			BookmarkPosition ref = content.getPageAt(position);
			PageSource source;
			Bitmap bitmap;
			if(ref!=null) {
				source = content.getSource();
				bitmap = ((SplitPageSource)content).getCurrentBitmap();
			} else {
				Drawable drawable = holder.thumbnail.getDrawable();
				if(drawable==null || !(drawable instanceof BitmapDrawable)) return;
				source = content;
				bitmap = ((BitmapDrawable)drawable).getBitmap();
				ref = content.getPage(toContentIndex(viewMode,position));
			}
			final BookmarkPosition region = ref;
			final Bitmap image = bitmap;
			final PageSource frameContent = source;
			PageSource.ImageFrame imageFrame = new PageSource.ImageFrame(){
				@Override
				public BookmarkPosition getPageRegion() {
					return region;
				}
				@Override
				public Bitmap getBitmap() {
					return image;
				}
				@Override
				public boolean isRecycled() {
					return frameContent.getLevelCount()!=1;
				}
				@Override
				public boolean isLoaded() {
					String ext = AppUtils.getExtension(frameContent.getPagePath(region));
					return !"png".equals(ext) && !"jpg".equals(ext) && !"jpeg".equals(ext) &&
							(frameContent.getContentType()==0 || frameContent.getContentType()==100);
				}
				@Override
				public PageSource getContent() {
					return frameContent;
				}
			};
			// Kept in a static so that request 55 in onActivityResult can share or save it once a
			// destination is picked.
			ImageViewActivity.pendingExport = imageFrame;
			if(bitmap!=null) {
				ShareUtils.showShareImageDialog(this,imageFrame);
			} else Toast.makeText(this,R.string.invalidimg,0).show();
		}
	}
	/**
	 * Names are returned only when the status bar low byte is 4 or more, the modes that show file
	 * names. Otherwise the result is empty.
	 */
	@Override
	public String getNameAt(int index) {
		if((MainActivity.statusBar&0xff)>=4) return content.getPagePath(content.getPage(index));
		return "";
	}
	/**
	 * Returns the rows from the first to the last visible one, inclusive.
	 */
	public int[] getVisiblePositions() {
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		int[] items = new int[last-first+1];
		for(int i=first;i<=last;i++)
			items[i-first] = i;
		return items;
	}
	/**
	 * Book mode reads names from the inner source. Otherwise this is the same as getNameAt.
	 */
	@Override
	public String getPathAt(int index) {
		if(isBookMode) return content.getSource().getPagePath(content.getSource().getPage(index));
		return getNameAt(index);
	}
	@Override
	public String getTitleAt(int displayMode) {
		int position = getCurrentPosition();
		return buildPageText(displayMode, toContentIndex(viewMode,position), getPageSubIndex(position), false);
	}
	/**
	 * Camera opens return null. A close at the start records row 0 and a close at the end records
	 * the last row, and split modes turn the row into a page and a side. The position argument is
	 * the page number for pages in an inner container and -1 otherwise.
	 */
	String getHistoryEntry() {
		if(content!=null && layoutManager!=null) {
			Intent intent = getIntent();
			int sub = 0;
			if(intent.getBooleanExtra("dcim",false)) return null;
			int position;
			if(closedAtStart) position = 0;
			else if(closedAtEnd) position = adapter.getItemCount()-1;
			else position = getCurrentPosition();
			if(viewMode>2) {
				sub = getPageSubIndex(position);
				position = toContentIndex(viewMode,position);
			}
			BookmarkPosition ref = content.getPageAt(position);
			if(ref!=null)
				return ImageViewView.buildHistoryEntry(content,ref,sub,viewMode,position,closedAtEnd,fileDeleted);
			return ImageViewView.buildHistoryEntry(content,content.getPage(position),sub,viewMode,-1,closedAtEnd,fileDeleted);
		}
		return null;
	}
	/**
	 * Selecting a row preloads sizes up to its page.
	 */
	@Override
	public void select(int position) {
		preloadAround(toContentIndex(viewMode,position));
	}
	public String getPageText(int position) {
		return content.getPagePath(content.getPage(toContentIndex(viewMode, position)));
	}
	/**
	 * Continuous and one-row modes have no sides, so a side of 1 or 2 brings a notice and, on
	 * confirm, shows the page with side 0. Otherwise the page and side are mapped to their row.
	 */
	@Override
	public void move(final int page, int side) {
		if((MainActivity.ani2&0xff)==0xff || (viewMode!=3 && viewMode!=4)) {
			if(side==1 || side==2){
				new MessageDialog(this,getString(R.string.guide),
						getString(R.string.onemode),false,false) {
					@Override
					public void onConfirmed() {
						layoutManager.scrollToPositionWithOffset(page,0);
						preloadAround(page);
						updatePageLabel(page,0,pageView,false);
					}
				}.show();
				return;
			}
		}
		// preloadAround is given the page, not the row.
		layoutManager.scrollToPositionWithOffset(toViewIndex(page,side),0);
		preloadAround(page);
		updatePageLabel(page,side,pageView,false);
	}
	@Override
	public void scrollToPage(int position) {
		layoutManager.scrollToPositionWithOffset(position,0);
	}
	@Override
	public PageSource getContent() {
		return content;
	}
	public void goRslv(View view) {
		Intent intent = new Intent(this, PrefActivity.class);
		intent.putExtra("popup","dorvitra_reslvl");
		intent.putExtra("class","ImageRecycleViewActivity");
		intent.putExtra("width",decorView.getWidth());
		intent.setFlags(0x4010000);
		startActivity(intent);
	}
	public void goSoft(View view) {
		Intent intent = new Intent(this, PrefActivity.class);
		intent.putExtra("popup","dorvitra_imageopt_softacc2");
		intent.putExtra("class","ImageRecycleViewActivity");
		intent.putExtra("width",decorView.getWidth());
		intent.setFlags(0x4010000);
		startActivity(intent);
	}
	/**
	 * Builds one spec per visible row, "page" or "page:side" in split modes, in the form that
	 * openPageSpec and specToPosition read.
	 */
	@Override
	public String[] getNames() {
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		String[] names = new String[last-first+1];
		for(int i=first;i<=last;i++)
			if(getPageSubIndex(i)>0)
				names[i-first] = toContentIndex(viewMode,i)+":"+getPageSubIndex(i);
			else names[i-first] = ""+toContentIndex(viewMode,i);
		return names;
	}
	@Override
	public int getIndex() {
		return adapter.getItemCount();
	}
	/**
	 * The bar counts tenths of a second: slide 5 gives a maximum of 49, which tickSlide counts
	 * down as left/100.
	 */
	void startSlide() {
		if(timerBar==null) timerBar = (ProgressBar)findViewById(R.id.timer);
		timerBar.setVisibility(View.VISIBLE);
		timerBar.setMax((MainActivity.slide&0xff)*10-1);
		if((MainActivity.showStartEnd&0xff)>0) Toast.makeText(this, R.string.slide_start,0).show();
		restartSlideTimer();
	}
	/**
	 * Prefers the first fully visible row. When there is none, it uses the second row if several
	 * rows are partly visible, and the only row otherwise: rows 3 and 4 both cut off give 4.
	 */
	public int getCurrentPosition() {
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(position>=0) return position;
		int first = layoutManager.findFirstVisibleItemPosition();
		return (layoutManager.findLastVisibleItemPosition()-first>0)? first+1 : first;
	}
	// The fast-seek screen reads the current row through PageProvider.
	@Override
	public int getPosition() {
		return getCurrentPosition();
	}
	void resetPageIndex() {
		currentPosition = layoutManager.findFirstVisibleItemPosition();
	}
	@Override
	public PageSource.DecodedPage getPageAt(int index, int side, int width, int height) {
		if(isBookMode) {
			PageSource inner = content.getSource();
			return inner.decodePage(inner.getPage(index), width, height, side);
		}
		return content.decodePage(content.getPage(index), width, height, side);
	}
	/**
	 * Failures are sent to the error report rather than thrown to the caller.
	 */
	void saveRecentFiles() {
		try {
			SharedPreferences.Editor editor = getSharedPreferences("guelga-pref",0).edit();
			editor.putString("lastfiles",MainActivity.lastFiles);
			MainActivity.writePreferences(editor);
			editor.apply();
		} catch (Exception e) {
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e),R.string.errormail_title);
		}
	}
	/**
	 * An expand low byte of 1 shows only the previous button, 3 only the next button, and 2 or 4
	 * neither. Other values leave the buttons as they are.
	 */
	void updateMenuButtons(){
		switch(MainActivity.expand&0xff){
		case 1:
			nextButton.setVisibility(View.GONE);
			showPrevButton();
			break;
		case 3:
			prevButton.setVisibility(View.GONE);
			showNextButton();
			break;
		case 2:
		case 4:
			hideNavButtons();
			break;
		}
	}
	/**
	 * If the last visible row is cut off at the bottom, scrolls so that the part already seen
	 * moves off the top: a row visible down to 1200 px gets offset -1200, and the 0xff0000 byte of
	 * showStartEnd keeps 20 dp of that part on screen. A fully shown row moves on to the next row.
	 * At the end, the slideshow stops, closeFile runs, and the method returns false.
	 */
	boolean scrollNextEdge() {
		ViewGroup root = recyclerView;
		View child = root.getChildAt(root.getChildCount()-1);
		Rect r = new Rect(0,0,child.getWidth(),child.getHeight());
		if(child.getLocalVisibleRect(r)) {
			currentPosition = recyclerView.getChildAdapterPosition(child);
			if(r.bottom<child.getHeight()) {
				// scroll the rest of the last visible item into view
				if((MainActivity.showStartEnd&0xff0000)!=0)
					layoutManager.scrollToPositionWithOffset(currentPosition,-r.bottom+AppUtils.dpToPixels(this,20.0F));
				else layoutManager.scrollToPositionWithOffset(currentPosition,-r.bottom);
				if(slideshow) restartSlideTimer();
				return true;
			}
			if(currentPosition+1<adapter.getItemCount()) {
				layoutManager.scrollToPositionWithOffset(++currentPosition,0);
				return true;
			}
		} else if((currentPosition = layoutManager.findLastVisibleItemPosition())+1<adapter.getItemCount()) {
			layoutManager.scrollToPositionWithOffset(++currentPosition,0);
			if(slideshow) restartSlideTimer();
			return true;
		}
		slideshow = false;
		stopSlide();
		closeFile(true,null);
		return false;
	}
	/**
	 * Request 11 carries the menu choice in the action extra, 55 carries the share destination for
	 * pendingExport, and 100 is the lock screen result. Any exception here is swallowed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode) {
			case 11:	// menu closed
				if(data==null) break;
				switch(data.getIntExtra("action",0)) {
				case 1:
					openFileManager();
					break;
				case 2:
					cropImage();
					break;
				case 3:
					showColorSetup();
					break;
				case 4:
					showSplitOptions();
					break;
				case 9:
					ImageViewActivity.openBlogLink(this);
					break;
				case 99:
					finish();
					break;
				case 5:
					new MessageDialog(this,getString(R.string.orientation),getString(R.string.filterlimit3),getString(R.string.closefile)) {
						@Override
						public void onConfirmed() {
							finish();
						}
					}.show();
					break;
				case 10:
					showMore(null);
					break;
				case 12:
					if(slideshow) {
						slideshow = false;
						stopSlide();
					}
					showSlideDialog(getPageInfoText(getCurrentPosition()));
					break;
				}
				break;
			case 55:
				if(data!=null && resultCode==RESULT_OK) {
					PageSource.ImageFrame frame = ImageViewActivity.pendingExport;
					if(frame!=null) {
						String home = data.getStringExtra("home");
						if(home!=null) {
							ShareUtils.shareOrSaveImage(this,frame,new File(home),data.getBooleanExtra("convert", false),
									new int[] {0});
						}
					}
				}
				ImageViewActivity.pendingExport = null;
				break;
			case 100:
				if(resultCode==RESULT_OK) unlocked = true;
				else finish();
				break;
			}
		} catch(Throwable t) { }
	}
	/**
	 * Only applies the app locale again.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		AppUtils.applyLocale(this);
	}
	/**
	 * Views are built at once. openContent and the orientation wait go to AppUtils.runAsyncTask,
	 * followed by setupList, or by finish when no content was opened.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		MainActivity.initStorage(this);
		initViews();
		AppUtils.runAsyncTask(new Runnable() {
			@Override
			public void run() {
				try {
					boolean restored;
					if(savedInstanceState!=null) {
						// onSaveInstanceState stores a timestamp, so a positive value means the
						// activity is being recreated, and openContent then skips the reopen
						// offer.
						restored = savedInstanceState.getLong("destroy-temp", 0L)>0L;
						StateRestorer.preloadInstance(ImageRecycleViewActivity.this);
					} else restored = false;
					openContent(restored);
					boolean landscape = getIntent().getBooleanExtra("landscape", false);
					// When the landscape extra and the current orientation disagree, waits up to
					// 20 times 100 ms for them to agree or for the window to get focus.
					if(!focusedOnce && landscape!=AppUtils.isPortraitOrientation(ImageRecycleViewActivity.this)) {
						// wait for the orientation change to settle
						for(int i=0;i<20;i++) {
							try {
								Thread.sleep(100L);
							} catch(Exception e) { }
							if(focusedOnce || landscape==AppUtils.isPortraitOrientation(ImageRecycleViewActivity.this)) return;
						}
					}
				} catch(Throwable t) { }
			}
		}, new Runnable() {
			@Override
			public void run() {
				if(content==null) {
					finish();
					return;
				}
				try {
					setupList();
				} catch(Throwable t) {
					AppUtils.sendErrorReport(ImageRecycleViewActivity.this, AppUtils.getStackTraceString(t), R.string.errormail_title);
				}
			}
		}, this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * Tears down after the superclass: the receiver, the cache, the preferences backup, the
	 * content, and the shared file when the close was at the end. Setting finished stops the tick
	 * thread.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try { unregisterReceiver(batteryReceiver); } catch (Exception e) { }
		pageCache.clear();
		PrefsBackup.writeBackup(this, false, false);
		try {
			content.close();
			if(closedAtEnd) ShareUtils.deleteSharedFile(content.getUri(), this);
		} catch (Exception e) { }
		finished = true;
		System.gc();
	}
	/**
	 * A mouse wheel scroll stops the slideshow.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if((event.getSource()&android.view.InputDevice.SOURCE_CLASS_POINTER)!=0 &&
				event.getAction()==MotionEvent.ACTION_SCROLL && slideshow) {
			slideshow = false;
			stopSlide();
		}
		return super.onGenericMotionEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key press marks activity for the idle timeout.
		lastInteractionTime = SystemClock.uptimeMillis();
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Without paging3 bit 8, the volume keys keep their system role.
			if((MainActivity.paging3 & 8) == 0) return super.onKeyDown(keyCode, event);
			// keyFlags bit 0x2000 lets a volume key act at most once per 400 ms. lastKeyTime is -1
			// while the action runs.
			if((MainActivity.keyFlags&0x2000)!=0) {
				if(lastKeyTime >= 0 && SystemClock.uptimeMillis()-lastKeyTime>400) {
					lastKeyTime = -1;
					handleVolumeKey(true);
					lastKeyTime = SystemClock.uptimeMillis();
				}
			} else handleVolumeKey(true);
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if((MainActivity.paging3 & 8) == 0) return super.onKeyDown(keyCode, event);
			if((MainActivity.keyFlags&0x2000)!=0) {
				if(lastKeyTime >= 0 && SystemClock.uptimeMillis()-lastKeyTime>400) {
					lastKeyTime = -1;
					handleVolumeKey(false);
					lastKeyTime = SystemClock.uptimeMillis();
				}
			} else handleVolumeKey(false);
			return true;
		}
		// Back ends a slideshow first. When the last row of the last page is visible, closeFile
		// asks instead. Otherwise the activity closes with closed set.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(content==null) return super.onKeyDown(keyCode,event);
			if(slideshow) {
				stopSlideshow();
				return true;
			}
			Intent intent;
			if(noImage) {
				intent = new Intent();
			} else {
				if(layoutManager!=null && layoutManager.findLastVisibleItemPosition()==toViewIndex(content.size()-1,
						ImageViewView.endSide(viewMode))) {
					closeFile(true,null);
					return true;
				}
				intent = new Intent();
			}
			intent.putExtra("closed",true);
			setResult(RESULT_OK,intent);
			finish();
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			if(slideshow) {
				toggleSlideshow();
				return true;
			}
		} else {
			// AppUtils gets the event first. Arrow and page keys page when keyboard is set,
			// Ctrl+Tab opens the menu, and Ctrl+N and Ctrl+P page or toggle a running slideshow.
			if(AppUtils.handleKeyEvent(this,event,R.string.keyboarddesc_viewer)) return true;
			if(MainActivity.keyboard>0) {
				if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_PAGE_UP) {
					if((MainActivity.ani2&0xff)==0xff) scrollPrevEdge();
					else scrollPrev();
					return true;
				}
				if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT || keyCode==KeyEvent.KEYCODE_DPAD_DOWN || keyCode==KeyEvent.KEYCODE_PAGE_DOWN) {
					if((MainActivity.ani2&0xff)==0xff) scrollNextEdge();
					else goNextPage();
					return true;
				}
			}
			if(keyCode==KeyEvent.KEYCODE_TAB) {
				if(event.isCtrlPressed()) showOpt(null);
				return true;
			}
			if(event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_N) {
				if(StorageUtils.isInputBlocked(this)) return true;
				if(slideshow) {
					toggleSlideshow();
					return true;
				}
				if((MainActivity.ani2&0xff)==0xff) scrollNextEdge();
				else goNextPage();
				return true;
			}
			if(event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_P) {
				if(StorageUtils.isInputBlocked(this)) return true;
				if(slideshow) {
					toggleSlideshow();
					return true;
				}
				if((MainActivity.ani2&0xff)==0xff) scrollPrevEdge();
				else scrollPrev();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Stops a slideshow, saves the history and recent files, closes content that reopenMe marked,
	 * and lets the screen turn off.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(slideshow) {
			slideshow = false;
			stopSlide();
		}
		ImageViewActivity.addRecentFile(getHistoryEntry(),this);
		saveRecentFiles();
		if(reopened) {
			reopened = false;
			if(content.getContentType()==11)
				content.close();
		}
		lastInteractionTime = 0L;
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * The menu key opens the menu screen itself, and returning false keeps the system menu from
	 * showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		lastInteractionTime = SystemClock.uptimeMillis();
		int mode = MainActivity.expand;
		Intent intent;
		if((mode&0xff00)!=0x100 && (mode&0xff00)!=0x300) {
			intent = new Intent(this,V14MenuActivity.class);
			intent.putExtra("layout",R.layout.imagemenu_bottom);
			intent.setFlags(0x44010000);
		} else {
			intent = new Intent(this,FSRecycleImageActivity.class);
			intent.putExtra("menu",Boolean.TRUE);
			intent.putExtra("file",AppUtils.getPathName(content.getUri()));
			intent.setFlags(0x4010000);
		}
		intent.putExtra("class","ImageRecycleViewActivity");
		intent.putExtra("width",decorView.getWidth());
		startActivityForResult(intent,11);
		return false;
	}
	/**
	 * Locked sessions go to the lock screen and skip the rest. An orientation of 4 or below 0
	 * locks the current rotation, and other values are requested directly. resumeSlideshow hides
	 * the list and shows the reopen text.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!fromMain && !unlocked) {
			AppUtils.startLockScreen(this);
			return;
		}
		try {
			int orientation = MainActivity.orientation;
			if(orientation>=0 && orientation!=4) setRequestedOrientation(orientation);
			else AppUtils.lockRotation(this);
			AppUtils.setWindowBrightness(getWindow(),MainActivity.brightness);
			if(MainActivity.fullscreenMode == 2)
				decorView.setSystemUiVisibility(0x1002);
			if(MainActivity.keepScreenOn!=0) {
				getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				lastInteractionTime = SystemClock.uptimeMillis();
			}
			else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(resumeSlideshow) {
				showNeedReopen();
				recyclerView.setVisibility(View.GONE);
				return;
			}
		} catch (Exception e) {
			AppUtils.sendErrorReport(this,AppUtils.getStackTraceString(e),R.string.errormail_title);
		}
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putLong("destroy-temp", System.currentTimeMillis());
		PrefsBackup.writeBackup(this,false,false);
	}
	/**
	 * Records focus for the slideshow and orientation waits. The first focus while help is still
	 * unseen only shows the help and returns. Later focus refreshes the buttons and the header
	 * name, then runs checkPendingActions, and without content yet it leaves that to setupList.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		hasWindowFocus = hasFocus;
		focusedOnce |= hasFocus;
		if(!hasFocus) return;
		if(!fromMain && !unlocked) return;
		if(MainActivity.keyboard>0) dummyView.requestFocus();
		if((MainActivity.helpFlags&0x400)==0) {
			showHelpOnce();
			MainActivity.helpFlags|=0x400;
			MainActivity.savePreferences(this);
			return;
		}
		updateMenuButtons();
		if(content==null) {
			needsRestore = true;
			return;
		}
		if(fileNameView!=null && content!=null) {
			if(isSinglePage()) {
				int index = getCurrentPosition();
				synchronized(fileNameView) {
					if(lastPage!=index) {
						lastPage = index;
						fileNameView.setText(getPageText(index));
					}
				}
			} else {
				fileNameView.setText(content.getName());
			}
		}
		// An option change that needs a reopen also suppresses the prompts.
		pendingPrompt |= resumeSlideshow;
		checkPendingActions();
	}
	/**
	 * Row 5 in mode 3 is page 2 side 2, shown as "3" plus the side label. Pages in an inner
	 * container use their inner number.
	 */
	String getPageInfoText(int position) {
		int sub = getPageSubIndex(position);
		int index = toContentIndex(viewMode,position);
		BookmarkPosition region = content.getPageAt(index);
		if(region!=null) index = content.getSource().getPageNumber(region);
		index++;
		return index+ImageViewView.sideLabel(sub);
	}
	/**
	 * Asks the caller to open the same file again, at the last page for single-level content.
	 * reopened makes onPause close type-11 content.
	 */
	public void reopenMe(View view) {
		Intent intent = new Intent();
		intent.putExtra("file", content.getUri().getPath());
		if(content.getLevelCount()==1) intent.putExtra("force-last",true);
		setResult(RESULT_OK, intent);
		reopened = true;
		finish();
	}
	public void showMore(View view) {
		showMoreMenu();
	}
	public void showOpt(View view) {
		lastInteractionTime = SystemClock.uptimeMillis();
		showOptionsMenu(false);
	}
	public void showOpt2(View view) {
		lastInteractionTime = SystemClock.uptimeMillis();
		showOptionsMenu(true);
	}
	/**
	 * If the first visible row starts inside the screen (top < height), walks back up to 10 rows
	 * until one screen height is covered, then scrolls there. With height 2000 and top 500, 1500
	 * px remain; a 1000 px page leaves 500, and a following 1200 px page scrolls to offset -700.
	 * Pages without a size are skipped. A taller row moves up one screen within itself: top 5000
	 * gives offset -3000.
	 */
	void scrollPrevEdge() {
		View child = recyclerView.getChildAt(0);
		Rect r = new Rect(0,0,child.getWidth(),child.getHeight());
		if(child.getLocalVisibleRect(r)) {
			currentPosition = recyclerView.getChildAdapterPosition(child);
			int height = recyclerView.getHeight();
			int top = r.top;
			if(top<height) {
				// walk back over the previous pages until one screen height is covered
				int left = height-top;
				for(int i=0;i<10;i++) {
					int position = currentPosition;
					if(position<=0) break;
					position--;
					currentPosition = position;
					PageSource.DecodedPage page = content.getPageSize(content.getPage(position));
					if(page!=null) {
						int pageHeight = page.height*recyclerView.getWidth()/page.width;
						if(pageHeight>=left) {
							if((MainActivity.showStartEnd&0xff0000)!=0)
								layoutManager.scrollToPositionWithOffset(currentPosition, -(pageHeight-left)-AppUtils.dpToPixels(this,20.0F));
							else layoutManager.scrollToPositionWithOffset(currentPosition, -(pageHeight-left));
							return;
						}
						left -= pageHeight;
					}
				}
				layoutManager.scrollToPositionWithOffset(currentPosition, 0);
				return;
			}
			// The 0xff0000 byte of showStartEnd adds 20 dp to the offset passed, here and in
			// scrollNextEdge.
			if((MainActivity.showStartEnd&0xff0000)!=0)
				layoutManager.scrollToPositionWithOffset(currentPosition,-(top-height)-AppUtils.dpToPixels(this,20.0F));
			else layoutManager.scrollToPositionWithOffset(currentPosition, -(top-height));
			return;
		}
		// With no visible row, the stored currentPosition steps back one row.
		int position = currentPosition;
		if(position>0) {
			position--;
			currentPosition = position;
			layoutManager.scrollToPositionWithOffset(position,0);
		}
	}
	void refreshAdapter() {
		recyclerView.setBackgroundColor(MainActivity.backgroundColor);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Rewrites the header label and the labels of the visible rows, then rebinds all rows.
	 */
	void refreshPageLabels() {
		int pos = getCurrentPosition();
		updatePageLabel(toContentIndex(viewMode,pos),getPageSubIndex(pos),pageView,false);
		int index = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		for(;index<=last;index++) {
			ThumbnailViewHolder holder = (ThumbnailViewHolder)recyclerView.findViewHolderForAdapterPosition(index);
			if(holder!=null && (MainActivity.ani2&0xff)!=0xff) {
				int headerMode = MainActivity.statusBar;
				if((headerMode&0xff)!=0 && (headerMode&0xff00)==0) {
					holder.titleView.setVisibility(View.VISIBLE);
					int n = toContentIndex(viewMode,index);
					int sub = getPageSubIndex(index);
					holder.thumbnail.setBackgroundColor(MainActivity.backgroundColor);
					holder.titleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
					updatePageLabel(n,sub,holder.titleView,true);
					holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * Does nothing before startSlide has created the bar. Slide 5 sets the deadline 5000 ms ahead
	 * and the bar to 49.
	 */
	void restartSlideTimer() {
		if(timerBar==null) return;
		slideRunning = true;
		slidePaused = false;
		long now = System.currentTimeMillis();
		int interval = MainActivity.slide;
		slideDeadline = now + (interval&0xff)*1000;
		timerBar.setProgress((interval&0xff)*10-1);
	}
	/**
	 * Called every 200 ms. On expiry it advances one step and restarts the timer. When the advance
	 * hits the end it returns without restarting, since the slideshow was already stopped there.
	 */
	void tickSlide() {
		if(!slideRunning) return;
		slideActive = true;
		long left = slideDeadline-System.currentTimeMillis();
		if(left<=0L){
			slideRunning = false;
			if((MainActivity.ani2&0xff)==0xff) {
				if(!scrollNextEdge()) return;
			} else if(!goNextPage()) {
				return;
			}
			restartSlideTimer();
		} else {
			timerBar.setProgress(Math.max(0,(int)(left/100L)));
		}
	}
	/**
	 * The items map to modes 0, 3 and 4, and the current mode preselects its item (mode - 2 for
	 * modes 3 and 4).
	 */
	void showSplitOptions() {
		if((MainActivity.ani2&0xff)==0xff) {
			new MessageDialog(this,getString(R.string.warning),getString(R.string.notsupportsplit),
					false, false).resizeDialog();
			return;
		}
		int mode = viewMode;
		int selected = (mode!=0 && mode>=0 && (mode==3 || mode==4))? mode-2 : 0;
		new ListDialog(this,getString(R.string.pageorder2),new String[] {
				getString(R.string.pageorder_none),getString(R.string.left_right_crop),
				getString(R.string.right_left_crop)},selected) {
			@Override
			public void onChosen() {
				if(selectedIndex>0) applyMode(viewMode,selectedIndex+2);
				else applyMode(viewMode,0);
			}
		}.showDialog();
	}
	/**
	 * Linear layout manager whose smooth scrolls reuse one scroller that aligns the target row's
	 * top (snap preference -1, the start).
	 */
	public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
		RecyclerView.SmoothScroller smoothScroller;
		public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
			super(context, orientation, reverseLayout);
			smoothScroller = new SmoothScroller(context);
		}
		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
			smoothScroller.setTargetPosition(position);
			startSmoothScroll(smoothScroller);
		}
		/**
		 * An IndexOutOfBoundsException during layout is dropped, so the layout pass ends without
		 * throwing.
		 */
		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
			try {
				super.onLayoutChildren(recycler, state);
			} catch (IndexOutOfBoundsException e) { }
		}
		private class SmoothScroller extends LinearSmoothScroller {
			public SmoothScroller(Context context) { super(context); }
			@Override
			protected int getVerticalSnapPreference() {
				return -1;
			}
			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
			}
		}
	}
	/**
	 * filledHeight sums the heights of rows decoded on the UI thread. Once it passes the list
	 * height, binds switch to loadPageAsync.
	 */
	public class ImageAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {
		int filledHeight;
		LayoutInflater inflater = getLayoutInflater();
		/**
		 * Returns the row's bitmap to BitmapPool and clears the view, so the pooled bitmap is no
		 * longer drawn by this row.
		 */
		@Override
		public void onViewRecycled(ThumbnailViewHolder holder) {
			super.onViewRecycled(holder);
			Drawable drawable = holder.thumbnail.getDrawable();
			if(drawable instanceof BitmapDrawable) {
				BitmapPool.release(((BitmapDrawable)drawable).getBitmap());
				holder.thumbnail.setImageBitmap(null);
			}
		}
		void resizeView(ImageView view) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = viewHeight-rowOffset;
			view.setLayoutParams(params);
		}
		/**
		 * Two rows per page in modes 3 and 4.
		 */
		@Override
		public int getItemCount() {
			if(viewMode!=3 && viewMode!=4) return content.size();
			return content.size()*2;
		}
		/**
		 * Continuous mode scales the page height to the view width (1000x3000 at width 1080 gives
		 * 3240). Other modes use computeItemHeight. A zero result becomes a full row minus the
		 * label offset. Returns the height that was set.
		 */
		int applyPageSize(ImageView view, PageSource.DecodedPage page) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			int newHeight;
			if((MainActivity.ani2&0xff)==0xff) {
				int pageHeight = page.height;
				if(pageHeight!=0) newHeight = pageHeight*viewWidth/page.width;
				else newHeight = 0;
			} else newHeight = computeItemHeight(page,viewWidth,viewHeight,rowOffset);
			if(newHeight==0) newHeight = viewHeight-rowOffset;
			params.height = newHeight;
			params.width = viewWidth;
			view.setLayoutParams(params);
			return newHeight;
		}
		/**
		 * Decodes off the UI thread. An exception becomes an empty DecodedPage, which takes the
		 * no-bitmap path. A bitmap is shown and its size is stored under the row position. A
		 * bitmap over the size limit, or a rotation code, brings the matching message, and the row
		 * is sized from the result.
		 */
		void loadPageAsync(final ThumbnailViewHolder holder,final int index,final int sub,final int position) {
			final BookmarkPosition region = content.getPage(index);
			new AsyncTask<Integer,Integer,PageSource.DecodedPage>() {
				@Override
				public PageSource.DecodedPage doInBackground(Integer... params) {
					try {
						return content.decodePage(region,viewWidth,viewHeight,sub);
					} catch(Exception e) {
						return new PageSource.DecodedPage();
					}
				}
				@Override
				public void onPostExecute(PageSource.DecodedPage page) {
					// A null result keeps the cached or estimated size and shows the invalid-image
					// text.
					if(page==null) {
						holder.thumbnail.setImageBitmap(null);
						applyPageSize(holder.thumbnail,getPageInfo(position));
						showErrorText(holder,R.string.invalidimage4,R.string.image_error4);
						return;
					}
					Bitmap output = page.bitmap;
					if(output!=null) {
						if(!isBitmapWithinLimit(output)) {
							holder.thumbnail.setImageBitmap(null);
							resizeView(holder.thumbnail);
							showLongImageHint(holder);
						} else {
							holder.subtitleView.setVisibility(View.GONE);
							holder.thumbnail.setBackgroundColor(0);
							applyColorFilter(holder.thumbnail,page.bitmap);
							page.width = page.bitmap.getWidth();
							page.height = page.bitmap.getHeight();
							page.bitmap = null;
							// The cache key is the row position, as getPageInfo looks it up.
							pageCache.put(position,page);
							applyPageSize(holder.thumbnail,page);
						}
						holder.titleView.setText(content.getPagePath(region));
						loadedPages.add(position);
					} else {
						holder.thumbnail.setImageBitmap(null);
						int rotation = page.rotation;
						// Uses the same rotation codes as the synchronous bind, except that code
						// 12 falls through to the generic message here.
						if((rotation&0xff)!=2) {
							if((rotation&0xff)==5) {
								showLowMemError(holder);
							} else if((rotation&0xff)==3) {
								resizeView(holder.thumbnail);
								showLongImageHint(holder);
							} else if((rotation&0xff)!=6) {
								if((rotation&0xff)==8) {
									showErrorText(holder, R.string.filenamelong, R.string.changenameshort);
								} else if((rotation&0xff)==7) {
									showErrorText(holder, R.string.downloading2, R.string.showafterdone);
								} else if(!"pdf".equals(AppUtils.getExtension(content.getName())) || !PdfDocumentSource.securityBlocked) {
									showErrorText(holder,R.string.invalidimage6,0);
								} else {
									showErrorText(holder,R.string.pdfliberror,R.string.pdfliberror2);
								}
							} else {
								showErrorText(holder, R.string.pdfliberror, R.string.pdfliberror2);
							}
						} else {
							showErrorText(holder,R.string.invalidimage4,R.string.image_error4);
						}
						applyPageSize(holder.thumbnail,prepareBitmapPage(page));
					}
				}
			}.execute(0);
		}
		@Override
		public void onBindViewHolder(final ThumbnailViewHolder holder, @SuppressLint("RecyclerView") final int position) {
			if(viewWidth==0) {
				viewWidth = recyclerView.getWidth();
				viewHeight = recyclerView.getHeight();
			}
			if(noImage) {
				ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
				params.height = viewHeight-rowOffset;
				params.width = viewWidth;
				holder.thumbnail.setLayoutParams(params);
				holder.thumbnail.setImageBitmap(null);
				holder.thumbnail.setBackgroundColor(0);
				showErrorText(holder,R.string.noimage,0);
				return;
			}
			final int p = toContentIndex(viewMode,position);
			final int sub = getPageSubIndex(position);
			holder.subtitleView.setVisibility(View.GONE);
			Runnable callback;
			// decode synchronously until the first screen is filled
			if(filledHeight<=recyclerView.getHeight()) {
				PageSource.DecodedPage page = content.decodePage(content.getPage(p),viewWidth,viewHeight,sub);
				if(page==null) {
					holder.thumbnail.setImageBitmap(null);
					applyPageSize(holder.thumbnail,getPageInfo(position));
					showErrorText(holder,R.string.invalidimage4,R.string.image_error4);
					return;
				}
				Bitmap bm = page.bitmap;
				if(bm!=null) {
					if(!isBitmapWithinLimit(bm)) {
						holder.thumbnail.setImageBitmap(null);
						resizeView(holder.thumbnail);
						showLongImageHint(holder);
					} else {
						applyColorFilter(holder.thumbnail,page.bitmap);
						page.width = page.bitmap.getWidth();
						page.height = page.bitmap.getHeight();
						page.bitmap = null;
						// Only the bitmap's size is cached, since the bitmap reference was cleared
						// from the page just before.
						pageCache.put(position,page);
						int newHeight = applyPageSize(holder.thumbnail,page);
						preloadAround(p);
						filledHeight+=newHeight;
					}
					holder.titleView.setText(content.getPagePath(content.getPage(p)));
					loadedPages.add(position);
					if(isRemoteContent) readyPages.add(p);
					return;
				}
				holder.thumbnail.setImageBitmap(null);
				applyPageSize(holder.thumbnail,prepareBitmapPage(page));
				// The low byte of rotation selects the message when no bitmap came back: 2
				// invalidimage4, 3 long image, 5 low memory, 6 pdflib error, 8 long file name, 12
				// unsupported with caption, 7 still downloading. Any other value shows
				// invalidimage6, or the pdflib error for a blocked PDF.
				int rotation = page.rotation;
				if((rotation&0xff)==2) {
					showErrorText(holder,R.string.invalidimage4,R.string.image_error4);
					return;
				}
				if((rotation&0xff)==3) {
					showLongImageHint(holder);
					return;
				}
				if((rotation&0xff)==5) {
					showLowMemError(holder);
					return;
				}
				if((rotation&0xff)==6) {
					showErrorText(holder, R.string.pdfliberror, R.string.pdfliberror2);
					return;
				}
				if((rotation&0xff)==8) {
					showErrorText(holder, R.string.filenamelong, R.string.changenameshort);
					return;
				}
				if((rotation&0xff)==12) {
					showTextOnHolder(holder,getString(R.string.unsupported)+":"+page.caption+"\n",0);
					return;
				}
				if((rotation&0xff)!=7) {
					if(!"pdf".equals(AppUtils.getExtension(content.getName())) || !PdfDocumentSource.securityBlocked) {
						showErrorText(holder,R.string.invalidimage6,0);
						return;
					}
					showErrorText(holder, R.string.pdfliberror, R.string.pdfliberror2);
					return;
				}
				showErrorText(holder,R.string.downloading2,R.string.showafterdone);
				// Once the page is ready it is added to readyPages. It is loaded only if the
				// holder still shows this row and is attached.
				callback = new Runnable(){
					@Override
					public void run() {
						readyPages.add(p);
						if(holder.getBindingAdapterPosition()==position && holder.thumbnail.isAttachedToWindow())
							loadPageAsync(holder,p,sub,position);
					}
				};
				// Remote pages wait for ArchiveImageSource. Other sources reach schedulePage below
				// with the same callback.
				if(isRemoteContent) {
					((ArchiveImageSource)content).onPageReady(p,callback);
					return;
				}
			} else {
				applyPageSize(holder.thumbnail,getPageInfo(position));
				holder.thumbnail.setImageBitmap(null);
				if(!isRemoteContent || readyPages.contains(p)) {
					loadPageAsync(holder,p,sub,position);
					return;
				}
				if(!isRemoteContent) return;
				showErrorText(holder,R.string.downloading2,R.string.showafterdone);
				callback = new Runnable(){
					@Override
					public void run() {
						readyPages.add(p);
						if(holder.getBindingAdapterPosition()==position && holder.thumbnail.isAttachedToWindow())
							loadPageAsync(holder,p,sub,position);
					}
				};
				if(isRemoteContent) {
					((ArchiveImageSource)content).onPageReady(p,callback);
					return;
				}
			}
			((SplitPageSource)content).schedulePage(p,callback);
		}
		/**
		 * Continuous mode and a status bar high byte of 0x1100 use the imagerecycleview3 layout. A
		 * long press acts on the magnifier setting: 3 bookmarks (only with a bitmap), 32 opens the
		 * image menu, 5 the slide dialog, 256 a fast-skip hint, and 4, 1 and 2 a notice leading to
		 * the settings. The listener returns false in every case.
		 */
		@Override
		public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RelativeLayout layout;
			ImageView imageView;
			if((MainActivity.ani2&0xff)==0xff) {
				layout = (RelativeLayout)inflater.inflate(R.layout.imagerecycleview3, parent, false);
				MyImageView img = (MyImageView)layout.findViewById(R.id.img);
				imageView = img;
				img.setAlign(1);
			} else {
				layout = (RelativeLayout)((MainActivity.statusBar&0xff00)==0x1100
						? inflater.inflate(R.layout.imagerecycleview3, parent, false)
						: inflater.inflate(R.layout.imagerecycleview, parent, false));
				imageView = (ImageView)layout.findViewById(R.id.img);
			}
			final RelativeLayout itemView = layout;
			final ImageView image = imageView;
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					RecyclerView.ViewHolder holder = (ThumbnailViewHolder)recyclerView.findContainingViewHolder(itemView);
					if(holder!=null) {
						int position = holder.getBindingAdapterPosition();
						Drawable b = image.getDrawable();
						boolean available = b!=null && (b instanceof BitmapDrawable) &&
								((BitmapDrawable)b).getBitmap()!=null;
						int action = MainActivity.magnifier;
						if(action==3) {
							if(!available) return false;
							AppUtils.vibrateShort(ImageRecycleViewActivity.this);
							addBookmark(position);
						} else if(action==32) {
							AppUtils.vibrateShort(ImageRecycleViewActivity.this);
							showImageMenu(position,b);
						} else if(action==5) {
							AppUtils.vibrateShort(ImageRecycleViewActivity.this);
							if(slideshow) {
								slideshow = false;
								stopSlide();
							}
							showSlideDialog(getPageInfoText(position));
						} else if(action==256) {
							AppUtils.vibrateShort(ImageRecycleViewActivity.this);
							Toast.makeText(ImageRecycleViewActivity.this,R.string.fastskip_desc2, 0).show();
						} else if(action==4) {
							AppUtils.vibrateShort(ImageRecycleViewActivity.this);
							String settingName = getString(R.string.arrowsetting);
							new MessageDialog(ImageRecycleViewActivity.this,
									getString(R.string.longclick),
									getString(R.string.filterlimit2).replace("{0}", settingName),
									getString(R.string.showsetting)) {
								@Override
								public void onConfirmed() {
									Intent intent = new Intent(ImageRecycleViewActivity.this, PrefActivity.class);
									intent.putExtra("popup","dorvitra_longclickm");
									intent.putExtra("class","ImageRecycleViewActivity");
									intent.putExtra("width",decorView.getWidth());
									intent.setFlags(0x4010000);
									startActivity(intent);
								}
							}.show();
						} else if(action==1||action==2) {
							AppUtils.vibrateShort(ImageRecycleViewActivity.this);
							String settingName = getString(R.string.showmag_title);
							new MessageDialog(ImageRecycleViewActivity.this,
									getString(R.string.longclick),
									getString(R.string.filterlimit2).replace("{0}", settingName),
									getString(R.string.showsetting)) {
								@Override
								public void onConfirmed() {
									Intent intent = new Intent(ImageRecycleViewActivity.this, PrefActivity.class);
									intent.putExtra("popup","dorvitra_longclickm");
									intent.putExtra("class","ImageRecycleViewActivity");
									intent.putExtra("width",decorView.getWidth());
									intent.setFlags(0x4010000);
									startActivity(intent);
								}
							}.show();
						} else return false;
					}
					return false;
				}
			});
			return new ThumbnailViewHolder(layout,imageView,(TextView)layout.findViewById(R.id.page),
					(TextView)layout.findViewById(R.id.desc));
		}
		/**
		 * Shows the page label under the row when the status bar low byte is nonzero and the high
		 * byte is zero, and hides it otherwise. Continuous mode leaves the label as it is.
		 */
		@Override
		public void onViewAttachedToWindow(ThumbnailViewHolder holder) {
			super.onViewAttachedToWindow(holder);
			if((MainActivity.ani2&0xff)!=0xff) {
				int headerMode = MainActivity.statusBar;
				if((headerMode&0xff)!=0 && (headerMode&0xff00)==0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
					int n = toContentIndex(viewMode,holder.getBindingAdapterPosition());
					int sub = getPageSubIndex(holder.getBindingAdapterPosition());
					updatePageLabel(n,sub,holder.titleView,true);
					holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
				} else holder.titleView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Watches touches on the list. Any touch marks activity, a move beyond touchSlop pauses a
	 * running slideshow, and taps found by the detector are consumed and turned into paging, a
	 * slideshow toggle, or the menu.
	 */
	class GestureTouchListener implements RecyclerView.OnItemTouchListener {
		class TapListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onSingleTapUp(MotionEvent e) { return true; }
		}
		PointF lastDown = new PointF();
		GestureDetector detector;
		public GestureTouchListener(Context context) {
			detector = new GestureDetector(context,new TapListener());
		}
		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			lastInteractionTime = SystemClock.uptimeMillis();
			if(e.getAction() == MotionEvent.ACTION_DOWN) {
				lastDown.set(e.getX(), e.getY());
			} else if(e.getAction() == MotionEvent.ACTION_MOVE &&
					(Math.abs(e.getX()-lastDown.x)>touchSlop || Math.abs(e.getY()-lastDown.y)>touchSlop)) {
				// A drag pauses the slideshow rather than stopping it.
				if(slideshow && !slidePaused) toggleSlideshow();
			}
			// 탭 감별
			if(detector.onTouchEvent(e)) {
				int width = rv.getWidth();
				int height = rv.getHeight();
				int x1 = (int)e.getX();
				int y1 = (int)e.getY();
				// Menu mode 4 opens the menu on a tap in the center third. Otherwise taps in the
				// upper half go back and those in the lower half go forward. Without paging3
				// bit 2, taps are consumed and do nothing.
				if((MainActivity.expand&0xff)==4) {
					// The center region is the middle third in both directions: on a 1080x1920
					// list, x from 360 to 720 and y from 640 to 1280.
					if(y1>=height/3 && y1<=height*2/3 && x1>=width/3 && x1<=width*2/3) {
						showOptionsMenu(false);
						return true;
					}
					if(slideshow) {
						toggleSlideshow();
						return true;
					}
					if((MainActivity.paging3&2)==0) return true;
					if(y1<height/2) {
						if((MainActivity.ani2&0xff)==0xff) scrollPrevEdge();
						else scrollPrev();
					} else if(y1>=height/2) {
						if((MainActivity.ani2&0xff)==0xff) scrollNextEdge();
						else goNextPage();
					}
					return true;
				} else {
					if(slideshow) {
						toggleSlideshow();
						return true;
					}
					if((MainActivity.paging3&2)==0) return true;
					if(y1<height/2) {
						if((MainActivity.ani2&0xff)==0xff) scrollPrevEdge();
						else scrollPrev();
					} else if(y1>=height/2) {
						if((MainActivity.ani2&0xff)==0xff) scrollNextEdge();
						else goNextPage();
					}
					return true;
				}
			}
			return false;
		}
		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallow) {}
	}
	/**
	 * Relays each ConfirmDialog outcome to the host. Every outcome except onYesDismissed also clears
	 * host.closeInProgress.
	 */
	static class DeleteCallback extends ConfirmDialog {
		final Uri uri;
		final File bookmarkFile;
		/**
		 * Carries the isImage value passed by closeFile, which is handed on to showCloseChoice.
		 */
		final boolean keepOpen;
		final ImageRecycleViewActivity host;

		DeleteCallback(ImageRecycleViewActivity host, Activity activity, File file, boolean option, Uri uri, File bookmarkFile, boolean keepOpen) {
			super(activity, file, option);
			this.host = host;
			this.uri = uri;
			this.bookmarkFile = bookmarkFile;
			this.keepOpen = keepOpen;
		}

		@Override
		public void onThirdDismissed(boolean accepted) {
			if (accepted)
				ConfirmDialog.showCloseChoice(this.host, this.keepOpen);
			this.host.closeInProgress = false;
		}

		/**
		 * Closes at the end without clearing closeInProgress, since the activity finishes.
		 */
		@Override
		public void onYesDismissed() {
			this.host.finishWithResult(this.uri, true);
		}


		@Override
		public void onDeleteCancelled() {
			// The bookmark work runs under a waiting dialog, and closeInProgress is cleared right after it
			// is started.
			AppUtils.runWithWaitingDialog(this.host, new DeleteFinishTask(this));
			this.host.closeInProgress = false;
		}


		@Override
		public void onRewind() {
			this.host.finishWithResult(this.uri, false);
			this.host.closeInProgress = false;
		}

		static final class DeleteFinishTask implements Runnable {
			final DeleteCallback callback;

			DeleteFinishTask(DeleteCallback callback) {
				this.callback = callback;
			}

			/**
			 * On success, the file counts as deleted for the history entry and
			 * MainActivity.listDirty is set. On failure, a toast is posted to the UI thread. The
			 * activity closes at the end in both cases.
			 */
			@Override
			public void run() {
				if (AppUtils.processBookmarkFile(this.callback.bookmarkFile, this.callback.host)) {
					this.callback.host.fileDeleted = true;
					MainActivity.listDirty = true;
				} else {
					this.callback.host.runOnUiThread(new ShowToastTask(this));
				}

				this.callback.host.finishWithResult(this.callback.uri, true);
			}

			/**
			 * Shows the not-deleted toast with the long duration.
			 */
			static final class ShowToastTask implements Runnable {
				final DeleteFinishTask this$2;

				ShowToastTask(DeleteFinishTask finishTask) {
					this.this$2 = finishTask;
				}

				@Override
				public void run() {
					Context context = this.this$2.callback.host;
					Toast.makeText(context, context.getString(R.string.notdeleted), 1).show();
				}
			}
		}
	}
}
