/*
 * Shows the pages of a PageSource as a horizontal RecyclerView strip, one ImageView per page, and
 * implements PageProvider so other code can read and move the current position. onCreate builds
 * the views, then runs loadFromIntent on a worker thread to open the content and pick the start
 * page and paging mode. After that, onPageOpen installs the adapter, the touch and scroll
 * listeners, and a 200 ms ticker thread. The ticker drives the header clock, the battery icon, the
 * idle timeout and the slideshow countdown. Taps, keys and the mouse wheel all step pages through
 * scrollToNextPage and scrollToPrevPage. Start-up dialogs are chained through checkStartupDialogs,
 * and leaving the last page goes through closeFile and finishWithResult, which return the file and
 * its state to the caller.
 */
package my.garlelio;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

@TargetApi (21)
public class ImageRecycleViewHorizontal extends Activity implements PageProvider {
	// Static handle set in onCreate to the newest instance; shareImages reads the content through
	// it, so it refers to whichever viewer was created last.
	public static ImageRecycleViewHorizontal instance;
	// Set by reopenMe before finishing; onPause clears it once and, for content type 11, closes
	// the content there instead of leaving that to onDestroy.
	boolean reopenRequested;
	// Created on the first use of filter 1 in applyColorFilter and then shared by every page view,
	// like the other filter fields declared after that method.
	private ColorFilter customFilter;
	private SimpleDateFormat dateFormat;		// 현재 시간 표시
	// Reused by updateHeaderText, which only resets its time on each tick before formatting it.
	private Date currentDate=new Date();
	
	// From the fromlauncher extra. When true, loadFromIntent takes the one-shot
	// ImageViewLauncher.lastResult instead of parsing the intent, the reopen question is always
	// allowed, and the force-textviewer offer in checkStartupDialogs is skipped.
	boolean fromLauncher;
	// Open page source; it stays null until loadFromIntent finishes on the worker thread, which is
	// why several callers check it first.
	PageSource content;
	TextView pageTextView;
	TextView fileTextView;
	// Highest position handed to the background size pass of preloadAt; it starts at 0, so
	// preloadAt(0) does nothing.
	private int preloadedUpTo;
	// Mirrors onWindowFocusChanged; waitAndPreload polls it before starting the slide timer.
	boolean hasWindowFocus;
	// exiting and closing are set by finishWithResult. currentPageSpec then records page 0 for
	// exiting or the last item for closing, and onDestroy deletes the shared file when closing is
	// set.
	boolean exiting;
	boolean closing;
	// Set by showNoContentHelp; binds then show the noimage text, and page labels become -/- or
	// -%.
	boolean noImage;
	// From the next extra. Together with autoSlide, it makes a fresh launch start at page 0 and
	// keeps the page-order dialog from appearing at start-up.
	boolean nextFile;
	
	// Latest icon from IconBitmaps.buildProgressIcon; a null icon hides batteryView.
	Bitmap batteryBitmap;
	// Last text written to timeTextView, so the 200 ms tick only calls setText when the text
	// actually changes.
	String lastStatusText;
	String lastPageLabel="";
	// info.reopen from loadFromIntent; when true, the page-order dialog is not offered at
	// start-up.
	boolean autoOpen;

	// startPageIndex and startPosition are chosen by loadFromIntent and consumed once by
	// onPageOpen, which moves to content.getPageNumber(startPosition).
	int startPageIndex;
	BookmarkPosition startPosition;
	// Set when the window gains focus before content is loaded; onPageOpen then runs
	// checkStartupDialogs itself.
	boolean needsInit;
	RecyclerView recyclerView;
	View decorView;
	
	TextView timeTextView;
	ImageView batteryView;
	PageAdapter adapter;
	// Given focus on each window focus gain while MainActivity.keyboard is positive.
	View dummyKeyboardView;
	// loadFromIntent resets any value other than 1 or 2 to 1, and mode 2 also switches the layout
	// manager to reverse layout.
	int pagingMode;				// 입력값 : 1 - 정순, 2 - 역순
	// Found lazily by startTimer; restartSlideTimer does nothing while it is still null.
	ProgressBar timerBar;
	LinearLayoutManager layoutManager;
	
	// Starts true from the unlocked extra, or when ShareUtils.isFourDigitPin is false. Request 100
	// sets it on RESULT_OK. Unless fromMain is set, onResume calls AppUtils.startLockScreen while
	// it is false, and onWindowFocusChanged returns early.
	boolean unlocked;
	View headerView;
	ImageButton menuButton;
	ImageButton menuButton2;
	// True when content is an ArchiveImageSource. It enables the onPageReady waits in binding and
	// the download checks in the scroll listener, and those paths cast content to
	// ArchiveImageSource.
	boolean isDownloadable;
	// Positions whose onPageReady callback has run, plus the first page if it was decoded
	// synchronously. In the async bind path, a downloadable page is decoded at once only when its
	// position is in this set.
	private HashSet<Integer> pendingDownloads = new HashSet<>();
	// Positions that already got a bitmap result; the scroll listener skips them when looking for
	// finished downloads.
	private HashSet<Integer> loadedPages = new HashSet<>();
	// Static flag. checkStartupDialogs clears it on its next run and reapplies the menu buttons
	// and visible item labels; while it is set, the estimate dialog is not offered.
	static boolean refreshPending;
	// Set when the start position's page is negative; checkStartupDialogs then offers
	// showRewindDialog once.
	boolean startMenuPending;

	// pageWidth and pageHeight stay 0 until the first bind copies the RecyclerView's size; every
	// sizing method uses them as the page box.
	int pageWidth;
	int pageHeight;
	int pageExtraHeight;					// 픽셀, 페이지 텍스트가 차지하는 높이
	int touchSlop;							// 픽셀, 스크롤 상태로 간주하기 위한 터치 이동거리
	// Display density, stored while initLayout computes wheelScrollStep.
	float density;
	int wheelScrollStep;					// 픽셀, 마우스 휠 한 번의 스크롤 거리

	// Once true, checkStartupDialogs skips its dialog chain. It is set by any step that shows a
	// dialog and is forced true at the end of the first run.
	boolean startupHandled;
	// Slideshow mode, from autonext 4 at launch or restarted after a closeFile continue. While it
	// is false, tickRunnable does not call tickSlide.
	boolean autoSlide;
	// True while toggleSlidePause holds the slideshow paused; slideDeadline then holds the
	// remaining milliseconds.
	boolean slideInProgress;
	boolean fromMain;
	// Gates tickSlide. It is cleared on pause, at each deadline and by stopSlide, and set again by
	// restartSlideTimer or on resume.
	boolean slideRunning;
	// Set on every counted tick and cleared by stopSlide. stopSlide shows its stop toast only when
	// it is set, and checkStartupDialogs starts the timer only when it is clear.
	boolean slidePaused;
	// Set by the delete finish task after processBookmarkFile succeeds; currentPageSpec passes it
	// to ImageViewView.buildHistoryEntry.
	boolean dualView;
	
	// Page offered by showReopenDialog, or -1 for none; pendingJumpSecondary is the image part
	// that move receives with it.
	int pendingJumpPage;
	int pendingJumpSecondary;
	int lastVisiblePage; 			// 현재 화면에서 가장 먼저 표시한 페이지 번호
	// Holds an absolute System.currentTimeMillis deadline while the slideshow runs, and the
	// remaining milliseconds while it is paused.
	long slideDeadline;
	long lastInteractionTime; 		// 마지막 조작 시간 - 자동 종료 타이머용
	
	// Ends the 200 ms ticker thread and the waitAndPreload loop; set in onDestroy and when the
	// idle timeout finishes the activity.
	boolean destroyed;

	// Time of the last handled volume key while throttling is on; it is -1 while a step is in
	// progress.
	long lastVolumeKeyTime;

	// Copies battery level, scale and status into MainActivity statics and flags a change;
	// updateHeaderText rebuilds the icon on its next tick.
	private BroadcastReceiver batteryReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null) {
				// Missing extras read as 0, and a scale of 0 keeps updateHeaderText from
				// rebuilding the icon.
				int level=intent.getIntExtra("level", 0);
				MainActivity.batteryScale=intent.getIntExtra("scale", 0);
				int status=intent.getIntExtra("status", 0);
				MainActivity.batteryChanged=true;
				MainActivity.batteryLevel=level;
				MainActivity.batteryStatus=status;
			}
		}
	};

	// 200ms 마다 UI 스레드에서 실행된다.
	final Runnable tickRunnable=new Runnable() {
		@Override
		public void run() {
			updateHeaderText();
			if(autoSlide) tickSlide();
			// Compares against lastInteractionTime, which touches, keys and menu openings refresh
			// and onPause sets to 0.
			if(ImageViewActivity.isTimedOut(lastInteractionTime)) {
				Toast.makeText(ImageRecycleViewHorizontal.this, my.maru2.R.string.timerfinish, Toast.LENGTH_SHORT).show();
				finish();
				// Setting destroyed at once stops the ticker thread before onDestroy runs, so no
				// further ticks are posted after finish.
				destroyed=true;
			}
		}
	};

	// Horizontal layout manager whose smoothScrollToPosition reuses one SnapToStartScroller, so a
	// smooth scroll ends with the target item at the start edge.
	public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
		RecyclerView.SmoothScroller pageScroller;
		/**
		 * LinearSmoothScroller that snaps to the start edge on both axes and asks the enclosing
		 * manager for the scroll direction.
		 */
		private class SnapToStartScroller extends LinearSmoothScroller {

			public SnapToStartScroller(Context context) {
				super(context);
			}

			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
			}

			@Override
			protected int getVerticalSnapPreference() {
				// -1 is LinearSmoothScroller.SNAP_TO_START, which aligns the target's start with
				// the RecyclerView's start.
				return -1;
			}
			
		    @Override
		    protected int getHorizontalSnapPreference() {
		        return -1; 
		    }
		}
	
		
		public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
			super(context, orientation, reverseLayout);
			// One scroller is created per manager; smoothScrollToPosition only changes its target
			// before each start.
			pageScroller = new SnapToStartScroller(context);
		}
		
		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
			pageScroller.setTargetPosition(position);
			startSmoothScroll(pageScroller);
		}

	    @Override
	    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
	        // Only IndexOutOfBoundsException from super.onLayoutChildren is dropped; other exceptions still
	        // propagate.
	        try {
	            super.onLayoutChildren(recycler, state);
	        } catch (IndexOutOfBoundsException e) {
	        }
	    }
	}

	
	class PageTouchListener implements RecyclerView.OnItemTouchListener {
		/**
		 * Where the current gesture went down; each later move is measured from it against
		 * touchSlop.
		 */
		PointF lastDownPoint = new PointF();
		GestureDetector gestureDetector;
		
		public PageTouchListener(Context context) {
			// Only a single tap up returns true, so the paging code in onInterceptTouchEvent
			// reacts to taps and ignores drags and flings.
			gestureDetector=new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent event) {
					return true;
				}
			});
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
			// Every intercepted event counts as user activity for the idle timer.
			lastInteractionTime=SystemClock.uptimeMillis();
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
				lastDownPoint.set(event.getX(), event.getY());
			}
			else if(event.getAction()==MotionEvent.ACTION_MOVE 
					&& (Math.abs(event.getX()-lastDownPoint.x)>touchSlop || Math.abs(event.getY()-lastDownPoint.y)>touchSlop) ) {
				// A drag past touchSlop on either axis pauses a running slideshow. It never
				// resumes one, because toggleSlidePause is called only while slideInProgress is
				// false.
				if(autoSlide && !slideInProgress) toggleSlidePause();
			}

			if(gestureDetector.onTouchEvent(event)) {
				// Tap zones are computed from the RecyclerView's own size and the event's
				// coordinates.
				int vw=rv.getWidth(), vh=rv.getHeight();
				int x=(int)event.getX(), y=(int)event.getY();
				if((MainActivity.expand&0xff)==4) {		// 탭
					// Centre ninth of the view. For a 900 by 1500 view, a tap with x from 300 to
					// 600 and y from 500 to 1000 opens the menu.
					if(y>=vh/3 && y<=vh*2/3 && x>=vw/3 && x<=vw*2/3) {
						openMenu(false);
						return true;
					}
					else if ( autoSlide ) {
						// During a slideshow, any other tap pauses or resumes it instead of
						// turning the page. When bit 1 of paging3 is clear, taps are swallowed
						// without turning the page.
						toggleSlidePause();
						return true;
					}
					else if((MainActivity.paging3&0b10)==0)
						return true;
					
					// 역순: 오른쪽 탭은 이전 페이지
					if(pagingMode==2) {
						// An x exactly at vw/2 counts as the right half in both modes.
						if(x>=vw/2) {
							scrollToPrevPage();
							return true;
						}
						else if(x<vw/2) {
							scrollToNextPage();
							return true;
						}
					}
					// 정순: 왼쪽 탭은 이전 페이지
					else {
						if(x<vw/2) {
							scrollToPrevPage();
							return true;
						}
						else if(x>=vw/2) {
							scrollToNextPage();
							return true;
						}
					}
				}
				else if ( autoSlide ) {
					toggleSlidePause();
					return true;
				}
				else if((MainActivity.paging3&0b10)==0)
					return true;
				else {
					if(pagingMode==2) {
						if(x>=vw/2) {
							scrollToPrevPage();
							return true;
						}
						else if(x<vw/2) {
							scrollToNextPage();
							return true;
						}
					}
					else {
						if(x<vw/2) {
							scrollToPrevPage();
							return true;
						}
						else if(x>=vw/2) {
							scrollToNextPage();
							return true;
						}
					}
				}
			}
			// Returning false for anything but a handled tap lets RecyclerView scroll normally.
			return false;
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}
	}
	
	// Binds one page per item. The first bind decodes on the UI thread; later binds go through
	// LoadTask, or wait for a download to finish. Each image view is first sized from cached page
	// dimensions.
	public class PageAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {
		int lastMeasuredWidth;
		LayoutInflater inflater;
		int leftMargin;
		
		public PageAdapter() {
			inflater=getLayoutInflater();
			// A 3 dp gap applied to items in reverse mode only; other modes keep the layout's own
			// margins.
			leftMargin=AppUtils.dpToPixels(ImageRecycleViewHorizontal.this, 3);
		}
		@Override
		public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RelativeLayout itemView=(RelativeLayout)inflater.inflate(my.maru2.R.layout.imagerecycleview2, parent, false);
			ImageView image=(ImageView)itemView.findViewById(my.maru2.R.id.img);
			// In reverse layout, the gap goes on the left and the right margin is zeroed.
			if(pagingMode==2) {
				ViewGroup.MarginLayoutParams params=(RecyclerView.LayoutParams)itemView.getLayoutParams();
				params.leftMargin=leftMargin; params.rightMargin=0;
				itemView.setLayoutParams(params);
			}
			image.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The holder is looked up at click time because the view may have been rebound
					// to another position since it was created.
					ThumbnailViewHolder holder=(ThumbnailViewHolder)recyclerView.findContainingViewHolder(itemView);
					if(holder!=null) {
						int i=holder.getLayoutPosition();
						Drawable drawable=image.getDrawable();
						// A page counts as shown only when its drawable is a BitmapDrawable
						// holding a bitmap; the bookmark and single-share actions require that.
						boolean isDownloaded=drawable!=null && 
								(drawable instanceof BitmapDrawable) && ((BitmapDrawable)drawable).getBitmap()!=null;
			            // MainActivity.magnifier picks the long-press action. Each handled action
			            // vibrates first, and every path returns false, so the long click is never
			            // reported as consumed.
			            if(MainActivity.magnifier==3) {				// 북마크
			            	if(!isDownloaded) return false;
		            		AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
			            	addBookmark(i);
			            }
			            else if(MainActivity.magnifier==0x20) {
		            		AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
			            	showPageActionMenu(i);
			            }
						else if(MainActivity.magnifier==5) {			// 슬라이드
		            		AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
		            		if(autoSlide) {
		            			autoSlide=false;
		            			stopSlide();
		            		}
		            		new SlideShowDialog(ImageRecycleViewHorizontal.this, false, true, my.maru2.R.string.slide_desc2, pageNumberText(i)).resizeDialog();
						}
						else if(MainActivity.magnifier==0x100) {		// 빨리넘기기
		            		AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
			            	Toast.makeText(ImageRecycleViewHorizontal.this, my.maru2.R.string.fastskip_desc2, Toast.LENGTH_SHORT).show();
			            }
			            else if(MainActivity.magnifier==0x200) {		// 별도공유
							if(!isDownloaded) return false;
							AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
		            		if(autoSlide) {
		            			autoSlide=false;
		            			stopSlide();
		            		}
			            	shareSinglePage(i);
			            }
			            else if(MainActivity.magnifier==4) {			//화살표 설정
		            		AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
		            		new MessageDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.longclick), getString(my.maru2.R.string.filterlimit2).replace("{0}", getString(my.maru2.R.string.arrowsetting)), getString(my.maru2.R.string.showsetting)) {
								@Override
								public void onConfirmed() {
									Intent intent = new Intent(ImageRecycleViewHorizontal.this, PrefActivity.class);
									intent.putExtra("popup","dorvitra_longclickm");
									intent.putExtra("class","ImageRecycleViewHorizontal");
									intent.putExtra("width",decorView.getWidth());
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
									ImageRecycleViewHorizontal.this.startActivity(intent);
								}
							}.resizeDialog();
			            }
						else if(MainActivity.magnifier==1 || MainActivity.magnifier==2) {		// 확대
	            			AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
						    new MessageDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.longclick), 
          					  getString(my.maru2.R.string.filterlimit2).replace("{0}",getString(my.maru2.R.string.showmag_title)), getString(my.maru2.R.string.showsetting)) {

						      @Override
						      public void onConfirmed() {
		        				  Intent intent=new Intent(ImageRecycleViewHorizontal.this, PrefActivity.class);
		        				  intent.putExtra("popup","dorvitra_longclickm");
								  intent.putExtra("class","ImageRecycleViewHorizontal");
								  intent.putExtra("width",decorView.getWidth());
		        				  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        				  ImageRecycleViewHorizontal.this.startActivity(intent);
		        			  }
						    }.resizeDialog();
	            		}
						else return false;
			        }
			        return false;
				}
			});
			return new ThumbnailViewHolder(itemView, image,
					(TextView)itemView.findViewById(my.maru2.R.id.page),
					(TextView)itemView.findViewById(my.maru2.R.id.desc));
		}
		
		@Override
		public void onViewAttachedToWindow(ThumbnailViewHolder holder) {
			super.onViewAttachedToWindow(holder);
			// Per-item titles show only when the low byte of statusBar is nonzero and its second
			// byte is 0; refreshVisibleItems uses the same test.
			if((MainActivity.statusBar&0xff)!=0 && (MainActivity.statusBar&0xff00)==0) {
				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
				updateTextLabel(holder.getLayoutPosition(), 0, holder.titleView, true);
    			holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
    		}
			else
    			holder.titleView.setVisibility(View.GONE);
		}
		@Override
		public void onViewRecycled(ThumbnailViewHolder holder) {
			super.onViewRecycled(holder);
			// 보이지 않게 된 항목의 비트맵은 재사용을 위해 돌려준다.
			Drawable drawable=holder.thumbnail.getDrawable();
			if ( drawable instanceof BitmapDrawable) {
				BitmapPool.release(((BitmapDrawable)drawable).getBitmap());
				// Clearing the view after release keeps it from drawing a bitmap that the pool may
				// hand to another page.
				holder.thumbnail.setImageBitmap(null);
			}
		}
	
		void setImageHeight(ImageView view) {
			ViewGroup.LayoutParams lparams=view.getLayoutParams();
			// Leaves pageExtraHeight free below the image for the page text.
			lparams.height=pageHeight - pageExtraHeight;
			lparams.width=pageWidth;
			view.setLayoutParams(lparams);			
		}
			
		@Override
		public int getItemCount() {
			// Modes 3 and 4 give two items per page, so 10 pages would report 20 items.
			return pagingMode==3 || pagingMode==4 ? content.size()*2 : content.size();
		}
		
		/**
		 * Sizes an image view from the cached dimensions of page p. With no cache entry, including
		 * p of -1, it falls back to the full page width.
		 */
		int sizeView(ImageView view, int p) {
			ViewGroup.LayoutParams lparams=view.getLayoutParams();
			PageSource.DecodedPage page=bitmapCache.get(p);
			
			int width=pageWidth, height=pageHeight;
			lparams.height=height-pageExtraHeight;
			// A computeFitWidth result of 0 also falls back to pageWidth. The method returns the
			// computed width, which may be that 0, or pageWidth when nothing was cached.
			if(page==null || (width=BitmapPool.computeFitWidth(page.width, page.height,  width, height, pagingMode, pageExtraHeight))==0)
				lparams.width=pageWidth;
			else
				lparams.width=width;
			view.setLayoutParams(lparams);
			return width;
		}
		
		/**
		 * Sets the view width through computeScaledWidth from the decoded size, but always returns
		 * pageWidth; the first bind stores that return in lastMeasuredWidth.
		 */
		int sizeViewForBitmap(ImageView view, PageSource.DecodedPage page) {
			ViewGroup.LayoutParams lparams=view.getLayoutParams();
			
			int width=pageWidth, height=pageHeight;
			lparams.height=height-pageExtraHeight;
			if(page==null)
				lparams.width=width;
			else
				lparams.width=BitmapPool.computeScaledWidth(page.width, page.height,  width, height, pageExtraHeight);
			view.setLayoutParams(lparams);
			return width;
		}
		
		/**
		 * Decodes one page off the UI thread for the holder bound at index; the holder and index
		 * fields must be set before execute.
		 */
		class LoadTask extends AsyncTask<Integer, Integer, PageSource.DecodedPage> {
			public ThumbnailViewHolder holder;
			public int index;
			@Override
			protected PageSource.DecodedPage doInBackground(Integer... keys) {
				try {
					// Any exception or null result becomes an empty DecodedPage, so onPostExecute
					// always receives a page and shows an error in its no-bitmap branch.
					PageSource.DecodedPage page=content.decodePage(content.getPage(index), pageWidth, pageHeight, 0);
					if(page==null) page=new PageSource.DecodedPage();
					return page;
				}catch(Exception e) {
					PageSource.DecodedPage page=new PageSource.DecodedPage();
					return page;
				}
			}

			@Override
			protected void onPostExecute(PageSource.DecodedPage page) {
				// The holder may have been rebound to another position while decoding; the result
				// is dropped then.
				if(holder.getBindingAdapterPosition()!=index) return;
				if ( page.bitmap != null ) {
					// A bitmap whose longer side exceeds ImageViewView.getBitmapMax gets the
					// long-image panel instead of being displayed.
					if(isBitmapWithinLimit(page.bitmap)) {
						holder.subtitleView.setVisibility(View.GONE);
						holder.thumbnail.setBackgroundColor(0);
						applyColorFilter(holder.thumbnail, page.bitmap);
						page.width=page.bitmap.getWidth();
						page.height=page.bitmap.getHeight();
						page.bitmap=null;		// 캐시에는 크기만 보관
						// Only width and height stay in bitmapCache, where sizeView later reads
						// them for this page.
						bitmapCache.put(index, page);
					
						sizeViewForBitmap(holder.thumbnail, page);
					}
					else {
						holder.thumbnail.setImageBitmap(null);
						setImageHeight(holder.thumbnail);
						showLongImageError(holder);
					}

					loadedPages.add(index);
					// The item title shows the page path whenever a bitmap arrived, whether or not
					// it fit the limit.
					holder.titleView.setText(content.getPagePath(content.getPage(index)));

				}
				else {
					holder.thumbnail.setImageBitmap(null);
					{
						// With no bitmap, the low byte of page.rotation carries an error code. 2,
						// 3, 5, 6, 7 and 8 each pick a message. Any other value shows
						// invalidimage6, or the pdflib message for a pdf while
						// PdfDocumentSource.securityBlocked is set.
						if((page.rotation&0xff)==2)
		    			{
	    					showErrorText(holder, my.maru2.R.string.invalidimage4, my.maru2.R.string.image_error4);
		    			}
		    			else if((page.rotation&0xff)==5) showErrorTooLow(holder);
		    			else if((page.rotation&0xff)==3) {
		    				setImageHeight(holder.thumbnail);
		    				showLongImageError(holder);
		    			}
		    			else if((page.rotation&0xff)==6) showErrorText(holder, my.maru2.R.string.pdfliberror, my.maru2.R.string.pdfliberror2);
		    			else if((page.rotation&0xff)==8) showErrorText(holder, my.maru2.R.string.filenamelong, my.maru2.R.string.changenameshort);
		    			else if((page.rotation&0xff)==7) {
	    					showErrorText(holder, my.maru2.R.string.downloading2, my.maru2.R.string.showafterdone);
		    			}
		    			else {
		    				if(	"pdf".equals(AppUtils.getExtension(content.getName())) && PdfDocumentSource.securityBlocked) {
		    	    			showErrorText(holder, my.maru2.R.string.pdfliberror, my.maru2.R.string.pdfliberror2);
		    				}
		    				else {
		    					showErrorText(holder, my.maru2.R.string.invalidimage6, 0);
		    				}
			    		}
					}
					// Resizes from any cached dimensions so the error text sits in a page-sized
					// box.
					sizeView(holder.thumbnail, index);
				}
			}
		}
			
		/**
		 * Starts a LoadTask for the holder; AsyncTask.execute runs tasks one at a time on the
		 * shared serial executor.
		 */
		void loadImageAsync(ThumbnailViewHolder holder, int index) {
			LoadTask task=new LoadTask();
			task.holder=holder;
			task.index=index;
			task.execute(0);
		}
		
		@Override
		public void onBindViewHolder(ThumbnailViewHolder holder, int i) {
			// The page box is taken from the RecyclerView on the first bind, after layout has
			// given it a size.
			if(pageWidth==0) {
				pageWidth=recyclerView.getWidth();
				pageHeight=recyclerView.getHeight();
			}
			
			// With no content, every item shows the noimage text at full page width.
			if(noImage) {
				sizeView(holder.thumbnail, -1);
				
				holder.thumbnail.setImageBitmap(null);
				holder.thumbnail.setBackgroundColor(0);
				showErrorText(holder, my.maru2.R.string.noimage, 0);
			}
			else {
				holder.subtitleView.setVisibility(View.GONE);
				holder.thumbnail.setBackgroundColor(0);

				// 첫 페이지만 동기로 로딩하고 나머지는 비동기로 로딩한다.
				if(lastMeasuredWidth==0) {
					// lastMeasuredWidth stays 0 until a bitmap within the limit is shown, so a
					// failed first page keeps later binds decoding synchronously too.
					PageSource.DecodedPage page = content.decodePage(content.getPage(i), pageWidth, pageHeight, 0);
					if(page==null) {
						holder.thumbnail.setImageBitmap(null);
						sizeView(holder.thumbnail, i);
						showErrorText(holder, my.maru2.R.string.invalidimage4, my.maru2.R.string.image_error4);
					}
					else if ( page.bitmap != null ) {
						if(isBitmapWithinLimit(page.bitmap)) {
							applyColorFilter(holder.thumbnail, page.bitmap);
							page.width=page.bitmap.getWidth();
							page.height=page.bitmap.getHeight();
							page.bitmap=null;		// 캐시에는 크기만 보관
							bitmapCache.put(i, page);
						
							int width=sizeViewForBitmap(holder.thumbnail, page);
							// Starts the background size pass for the pages before i.
							preloadAt(i);
							lastMeasuredWidth=width;
						}
						else {
							holder.thumbnail.setImageBitmap(null);
							setImageHeight(holder.thumbnail);
							showLongImageError(holder);
						}

						loadedPages.add(i);
						holder.titleView.setText(content.getPagePath(content.getPage(i)));
						// The first downloadable page is already decoded, so it is recorded as
						// ready; the async path can then decode it directly on later rebinds.
						if(isDownloadable) pendingDownloads.add(i);
					}
					else {
						holder.thumbnail.setImageBitmap(null);
						sizeView(holder.thumbnail, i);
		    			// Same error codes as in LoadTask, except that code 7 also registers for
		    			// the page's download.
		    			if((page.rotation&0xff)==2)
		    			{
	    					showErrorText(holder, my.maru2.R.string.invalidimage4, my.maru2.R.string.image_error4);
		    			}
		    			else if((page.rotation&0xff)==3) showLongImageError(holder);
		    			else if((page.rotation&0xff)==5)
	    					showErrorTooLow(holder);
		    			else if((page.rotation&0xff)==6) showErrorText(holder, my.maru2.R.string.pdfliberror, my.maru2.R.string.pdfliberror2);
		    			else if((page.rotation&0xff)==8) showErrorText(holder, my.maru2.R.string.filenamelong, my.maru2.R.string.changenameshort);
		    			else if((page.rotation&0xff)==7) {
	    					((ArchiveImageSource)content).onPageReady(i, new Runnable() {
	    						@Override
    							public void run() {
        							pendingDownloads.add(i);
	    							// This callback may fire long after binding. It reloads only
	    							// while holder.getBindingAdapterPosition() still equals i and the view is attached.
	    							// Otherwise i stays in pendingDownloads, and the scroll
	    							// listener loads the page when it is seen again.
	    							if ( i == holder.getBindingAdapterPosition() && holder.thumbnail.isAttachedToWindow() ) {
	    								loadImageAsync(holder, i);
	    							}
	    						}
	    					});
	    					showErrorText(holder, my.maru2.R.string.downloading2, my.maru2.R.string.showafterdone);
		    			}
		    			else {
		    				if(	"pdf".equals(AppUtils.getExtension(content.getName())) && PdfDocumentSource.securityBlocked ) {
		    	    			showErrorText(holder, my.maru2.R.string.pdfliberror, my.maru2.R.string.pdfliberror2);
		    				}
		    				else {
		    					showErrorText(holder, my.maru2.R.string.invalidimage6, 0);
		    				}
			    		}
					}
				}
				else {
					// Later binds size the view from cached dimensions first, so the strip keeps
					// its layout while decoding runs.
					sizeView(holder.thumbnail, i);

					holder.thumbnail.setImageBitmap(null);
					// A downloadable page not yet reported ready shows downloading2 and waits for
					// onPageReady. A page already reported ready, or any page of another source,
					// is decoded at once.
					if(isDownloadable && !pendingDownloads.contains(i)) {
						if(isDownloadable) {
	    					showErrorText(holder, my.maru2.R.string.downloading2, my.maru2.R.string.showafterdone);
	    			    	((ArchiveImageSource)content).onPageReady(i, new Runnable() {
	    			    		@Override
								public void run() {
	    							pendingDownloads.add(i);
	    			    			if ( i == holder.getBindingAdapterPosition() && holder.thumbnail.isAttachedToWindow() ) {
	    			    				loadImageAsync(holder, i);
	    			    			}
	    			    		}
	    			    	});
						}
	    			}
					else {
						loadImageAsync(holder, i);
					}
				}
			}
		}		
	}

	// Turns the item into a text panel: background color, the message, the page path and, when
	// detailId is nonzero, a detail paragraph in the contrast accent color.
	void showErrorText(ThumbnailViewHolder holder, int msgId, int detailId) {
		holder.thumbnail.setBackgroundColor(MainActivity.backgroundColor);

		holder.subtitleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
		ViewGroup.LayoutParams lparams=holder.subtitleView.getLayoutParams();
		lparams.width=pageWidth;
		holder.subtitleView.setLayoutParams(lparams);

		String msg=getString(msgId)+"\n";
		// The path is found from the holder's bound position; a null path leaves only the message
		// line.
		String pagePath=content.getPagePath(content.getPage(holder.getBindingAdapterPosition()));
		if(pagePath!=null) msg+=pagePath;
		if(detailId!=0) {
			String detail=getString(detailId);
			SpannableStringBuilder ssb=new SpannableStringBuilder(msg+"\n\n"+detail);
			// The span skips the two newlines after msg. A msg of 8 chars and a detail of 5
			// colours chars 10 to 15.
			ssb.setSpan(new ForegroundColorSpan(AppUtils.getContrastAccentColor(MainActivity.backgroundColor)), msg.length()+2, msg.length()+detail.length()+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.subtitleView.setText(ssb);
		}
		else
			holder.subtitleView.setText(msg);
	}
	// 메모리가 부족한 경우
	void showErrorTooLow(ThumbnailViewHolder holder) {
		// Same panel layout as showErrorText, with a fixed low-memory message and two accented
		// lines.
		holder.thumbnail.setBackgroundColor(MainActivity.backgroundColor);

		holder.subtitleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));

		String msg=getString(my.maru2.R.string.toolowmem)+"\n";
		msg+=content.getPagePath(content.getPage(holder.getBindingAdapterPosition()));
		
		String firstMsg=getString(my.maru2.R.string.image_error);
    	String subMsg=getString(my.maru2.R.string.rslv_path);
    	SpannableStringBuilder ssb=new SpannableStringBuilder(msg+"\n\n"+firstMsg+"\n"+subMsg);
    	// The accent covers both added lines and the newline between them. With msg of 10 chars,
    	// firstMsg of 4 and subMsg of 6, it spans 12 to 23.
    	ssb.setSpan(new ForegroundColorSpan(AppUtils.getContrastAccentColor(MainActivity.backgroundColor)), msg.length()+2, msg.length()+firstMsg.length()+subMsg.length()+3,
    			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    	holder.subtitleView.setText(ssb);
	}

	
	// Same panel with a fixed long-image message and accented detail; it is used when a bitmap
	// exceeds the size limit or the error code is 3.
	void showLongImageError(ThumbnailViewHolder holder) {
		holder.thumbnail.setBackgroundColor(MainActivity.backgroundColor);
		
		holder.subtitleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));

		String msg=getString(my.maru2.R.string.longimage6)+"\n";
		msg+=content.getPagePath(content.getPage(holder.getBindingAdapterPosition()));
		String msg3=getString(my.maru2.R.string.longimage8);
		SpannableStringBuilder ssb=new SpannableStringBuilder(msg+"\n\n"+msg3);
		ssb.setSpan(new ForegroundColorSpan(AppUtils.getContrastAccentColor(MainActivity.backgroundColor)), msg.length()+2, msg.length()+msg3.length()+2,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.subtitleView.setText(ssb);
	}
	
	// Hides the countdown bar and clears both slide flags. Callers clear autoSlide themselves;
	// only stopAutoSlide also resets ImageViewView.autoNextMode.
	void stopSlide() {
		if(timerBar!=null) timerBar.setVisibility(View.GONE);
		if(slidePaused) {
			if((MainActivity.showStartEnd&0xff)>0) Toast.makeText(ImageRecycleViewHorizontal.this, my.maru2.R.string.slide_stop, Toast.LENGTH_SHORT).show();
		}
		slideRunning=false; 
		slidePaused=false;	
	}

	// The low byte of invert2 selects the filter: 1 invert, 2 grayscale, 3 overlay, 4
	// darken, 7 sepia. Other values, or a null bitmap, clear the filter. Each filter is built once
	// and then reused.
	void applyColorFilter(ImageView view, Bitmap bitmap) {
		int colorFilter=MainActivity.invert2&0xff;

		// The bitmap is set first, so getDrawable returns the new drawable that the filter is
		// applied to.
		view.setImageBitmap(bitmap);
		if(bitmap!=null) {
			if(colorFilter==1) {
				if(customFilter==null) {
					customFilter = new ColorMatrixColorFilter(ImageViewView.filterMatrix);
				}
				view.getDrawable().setColorFilter(customFilter);
				return;
			}
			else if(colorFilter==2) {
				if(grayscaleFilter==null) {
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(0f);
					grayscaleFilter = new ColorMatrixColorFilter(matrix);
				}
				view.getDrawable().setColorFilter(grayscaleFilter);
				return;
			}
			else if(colorFilter==3) {
				if(overlayFilter==null) {
					overlayFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.OVERLAY);
				}
				view.getDrawable().setColorFilter(overlayFilter);
				return;
			}
			else if(colorFilter==4) {
				if(darkenFilter==null) {
					darkenFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.DARKEN);
				}
				view.getDrawable().setColorFilter(darkenFilter);
				return;
			}
			else if(colorFilter==7) {
				if(sepiaFilter==null) {
					ColorMatrix matrix=new ColorMatrix();
					matrix.setSaturation(0);
					ColorMatrix matrix2=new ColorMatrix();
					matrix2.setScale(1, 0.95f, 0.82f, 1);
					// setConcat(matrix2, matrix) applies the desaturation first, then scales green
					// by 0.95 and blue by 0.82.
					matrix.setConcat(matrix2, matrix);
					sepiaFilter=new ColorMatrixColorFilter(matrix);
				}
				view.getDrawable().setColorFilter(sepiaFilter);
				return;
			}
		}
		// Clears any filter a reused view kept from an earlier page.
		view.getDrawable().setColorFilter(null);
	}
	
	private ColorFilter grayscaleFilter;
	private ColorFilter overlayFilter;
	private ColorFilter darkenFilter;
	private ColorFilter sepiaFilter;
	
	// Rebuilds the battery icon from the current text and background colors; a null icon hides the
	// view.
	void updateBatteryIcon() {
		batteryBitmap=IconBitmaps.buildProgressIcon(this, ImageViewActivity.getTextColor(), MainActivity.backgroundColor);
		if(batteryBitmap==null)
			batteryView.setVisibility(View.GONE);
		else {
			batteryView.setVisibility(View.VISIBLE);
			batteryView.setImageBitmap(batteryBitmap);
		}
	}
	
	// Runs on every tick. It refreshes the clock or elapsed text, the page name, and the battery
	// icon after the receiver reports a change.
	void updateHeaderText() {
		int textVisible=MainActivity.statusBar&0xff;
		
		String statusText="";
		// A low byte of 1 or 8 shows the clock, 2 or 16 the elapsed text, and 0 skips the whole
		// update; any other value writes an empty time text and still updates the rest.
		if(textVisible==1||textVisible==8) {
			currentDate.setTime(System.currentTimeMillis());
			
			if(dateFormat == null) {
				dateFormat = AppUtils.getTimeFormat();
			}
			
			statusText=dateFormat.format(currentDate);
		}
		else if(textVisible==2||textVisible==16) {
			// A null elapsed text shows the below1m string.
			String str=ImageViewView.elapsedText(this);
			if(str==null)
				statusText=getString(my.maru2.R.string.below1m);
			else
				statusText=str+" "+getString(my.maru2.R.string.using);
		}
		else if(textVisible==0) {
			return;
		}

		if(!statusText.equals(lastStatusText)) {
			lastStatusText=statusText;
			timeTextView.setText(statusText);
		}
		
		// The page name follows getPosition only when shouldShowProgressText holds; otherwise the
		// content name set on focus stays.
		if(shouldShowProgressText()) fileTextView.setText(getPageName(getPosition()));
		
		// Rebuilding only after a broadcast with a nonzero scale keeps the icon from being redrawn
		// every 200 ms.
		if(MainActivity.batteryChanged && MainActivity.batteryScale!=0) {
			updateBatteryIcon();
			MainActivity.batteryChanged=false;
		}			
	}
	
	// i-1 페이지의 크기를 캐시하고 그 번호를 돌려준다. 실패하면 -1.
	private int cachePage(int i) {
		// Only pages missing from bitmapCache are fetched through getPageSize; a page already
		// cached still returns its index.
		int prev=i-1;
		if(bitmapCache.get(prev)==null) {
	    	PageSource.DecodedPage page=content.getPageSize(content.getPage(prev));
	    	if(page==null)
	    		return -1;
	   		bitmapCache.put(prev, page);
		}
		return prev;
	}

	// Page dimensions keyed by position. The map is synchronized because preloadAt's background
	// pass writes to it while UI binds read it; bitmaps are never kept here.
	Map<Integer, PageSource.DecodedPage> bitmapCache=Collections.synchronizedMap(new HashMap<Integer, PageSource.DecodedPage>());
	// Sleeps interval ms, then polls focus up to 30 times at 100 ms before posting
	// recordCurrentPage and startTimer to the UI thread. It stops early once the slideshow is
	// paused or stopped or the activity is destroyed. Because it sleeps, callers must run it off
	// the UI thread.
	void waitAndPreload(final int interval) {
		try { Thread.sleep(interval); }catch(Exception ignore) {}
		int i=0;
		while(i<30 && !slidePaused && !destroyed && autoSlide) {
			if(!hasWindowFocus) {
				try { Thread.sleep(100); }catch(Exception ignore) {}
				++i;
				continue;
			}
			
			synchronized( ImageRecycleViewHorizontal.this ) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						recordCurrentPage();
						startTimer();
					}
				});
			}
			return;
		}
	}
	
	void startTimer() {
		if(timerBar==null) {
			timerBar=(ProgressBar)findViewById(my.maru2.R.id.timer);
		}
		timerBar.setVisibility(View.VISIBLE);
		
		// Progress counts in 100 ms steps, so a slide setting of 5 seconds gives a max of 49.
		timerBar.setMax((MainActivity.slide&0xff)*10-1);
		if((MainActivity.showStartEnd&0xff)>0) Toast.makeText(ImageRecycleViewHorizontal.this, my.maru2.R.string.slide_start, Toast.LENGTH_SHORT).show();
		restartSlideTimer();
	}
	
	// Shows the BrightnessController dialog. Finishing it or applying a preset stores the
	// show-again choice, then offers the next start-up dialog.
	void showSetupDialog() {
		new BrightnessController(ImageRecycleViewHorizontal.this) {
			@Override
			public void onFinished() {
				// Bit 0x10 of openPopup is the show-again choice. checkStartupDialogs reopens
				// setup when it is set and BrightnessController.isReshowDue agrees.
				MainActivity.openPopup=(isShowAgainChecked() ? (MainActivity.openPopup|0b10000) : (MainActivity.openPopup&~0b10000));
				MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
				
				// Same order as in checkStartupDialogs: openPopup bit 4 without autoOpen or
				// nextFile, then a pending reopen, then AppUtils.checkEstDialog.
				if(!autoOpen && !nextFile && (MainActivity.openPopup & 4) > 0)
					showPageOrderDialog();
				else if(pendingJumpPage >= 0)
					showReopenDialog();
				else if(!MainActivity.estimated)
					MainActivity.estimated = AppUtils.checkEstDialog(ImageRecycleViewHorizontal.this);
    		}
			
			@Override
			public void applyPreset(int preset) {
				super.applyPreset(preset);

				MainActivity.openPopup=(isShowAgainChecked() ? (MainActivity.openPopup|0b10000) : (MainActivity.openPopup&~0b10000));
				MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
				
				if(!autoOpen && !nextFile && (MainActivity.openPopup & 4) > 0)
					showPageOrderDialog();
				else if(pendingJumpPage >= 0)
					showReopenDialog();
				else if(!MainActivity.estimated)
					MainActivity.estimated = AppUtils.checkEstDialog(ImageRecycleViewHorizontal.this);
			}
		}.showDialog();
	}
	
	// A new adapter is needed because item margins depend on mode 2 at inflate time, and the first
	// visible item is kept. pageOrderState keeps its upper bits, so 0x0301 with mode 2 becomes 0x0302.
	private void changePagingMode(int oldMode, int newMode) {
		if((oldMode==2)!=(newMode==2))
		{
			int prevPos=firstVisiblePosition();
			
			if(newMode==2)	{
				layoutManager.setReverseLayout(true);
	    		Toast.makeText(this, getString(my.maru2.R.string.pagingchanged).replace("{0}", getString(my.maru2.R.string.right_left)), Toast.LENGTH_SHORT).show();
			}
			else {
				layoutManager.setReverseLayout(false);
	    		Toast.makeText(this, getString(my.maru2.R.string.pagingchanged).replace("{0}", getString(my.maru2.R.string.left_right)), Toast.LENGTH_SHORT).show();
			}
			adapter=new PageAdapter();
			recyclerView.setAdapter(adapter);

			// Offset 0 puts the kept page's start edge at the screen's start edge, which is the
			// right edge in reverse layout.
			layoutManager.scrollToPositionWithOffset(prevPos, 0);
		}
		
		pagingMode=newMode;
		MainActivity.pageOrderState=(MainActivity.pageOrderState&~0xff)|(newMode&0xff);
		MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
	}
	
	void showRewindDialog() {
		// Offered only when openPopup bit 8 is set and there are at least two pages. Either
		// answer clears bit 8 unless isShowAgainUnchecked() is true. Confirming also jumps to page
		// 0.
		if((MainActivity.openPopup&0b100000000)!=0 && content.size()>=2) {
			// Marks start-up as handled, so checkStartupDialogs chains no further dialogs.
			startupHandled=true;
			new MessageDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.guide), getString(my.maru2.R.string.rewindclosed), 
				getString(my.maru2.R.string.rewindall), false, true, true, null, false) {
				@Override
				public void onConfirmed() {
					if(!isShowAgainUnchecked()) {
						MainActivity.openPopup&=~0b100000000;
						MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
					}
					
					// Jumps to page 0 with the image part derived from the low byte of
					// pageOrderState.
					move(0, ImageViewView.toLayerType((byte)MainActivity.pageOrderState));
				}
				@Override
				public void onCancelled() {
					if(secondaryClicked && !isShowAgainUnchecked()) {
						MainActivity.openPopup&=~0b100000000;
						MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
					}
				}
			}.resizeDialog();
		}
	}

	// Tests the longer side against ImageViewView.getBitmapMax; a limit of 0 or below means no
	// limit. With a limit of 4096, a 3000 by 5000 bitmap fails.
	static boolean isBitmapWithinLimit(Bitmap bm) {
		int max = Math.max(bm.getWidth(), bm.getHeight());
		int limit = ImageViewView.getBitmapMax();
		return limit <= 0 || max <= limit;
	}

	// A low byte of 0 hides the header and 4 shows only the file text. Values 1 to 3 show the time
	// and keep the file text invisible, so it still holds its space; higher values show both.
	void applyHeaderVisibility() {
		int textVisible=MainActivity.statusBar&0xff;
		if(textVisible==0) {
			headerView.setVisibility(View.GONE);
		}
		else {
			headerView.setVisibility(View.VISIBLE);
			applyTheme();
			
			if(textVisible==4) timeTextView.setVisibility(View.GONE);
			else {
				timeTextView.setVisibility(View.VISIBLE);
				if(textVisible<4) {
					fileTextView.setVisibility(View.INVISIBLE);
					return;
				}
			}
			fileTextView.setVisibility(View.VISIBLE);
		}
	}
	
	// Recolors the header texts and rebuilds the battery icon to match the new colors.
	void applyTheme() {
		headerView.setBackgroundColor(MainActivity.backgroundColor);
		int textColor=ImageViewActivity.getTextColor();
		timeTextView.setTextColor(textColor);
		fileTextView.setTextColor(textColor);
		pageTextView.setTextColor(textColor);
		updateBatteryIcon();
	}
	
	// Writes MainActivity.lastFiles and the other settings to the guelga-pref store with apply, so
	// the write finishes in the background; any exception is sent as an error report.
	void saveRecents() {
		try {
			SharedPreferences.Editor editor=getSharedPreferences("guelga-pref",0).edit();
			editor.putString("lastfiles", MainActivity.lastFiles);
			MainActivity.writePreferences(editor);
			editor.apply();
		} catch (Exception e) {
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e), my.maru2.R.string.errormail_title);
		}
	}
	
	// Refreshes the header page label and the titles of visible items, then notifyDataSetChanged
	// rebinds every item so sizes and colors follow the new settings.
	void refreshVisibleItems() {
		updateTextLabel(getPosition(),0,pageTextView,false);

		int first=layoutManager.findFirstVisibleItemPosition();
		int last=layoutManager.findLastVisibleItemPosition();
	
		for(int i=first;i<=last;++i) {
			ThumbnailViewHolder holder=(ThumbnailViewHolder)recyclerView.findViewHolderForAdapterPosition(i);
			if(holder!=null) {
				int textVisible=MainActivity.statusBar;
    			if((textVisible&0xff)!=0 && (textVisible&0xff00)==0) {
    				holder.titleView.setVisibility(View.VISIBLE);
    				holder.titleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
    				updateTextLabel(i,0,holder.titleView,true);

        			holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
        		}
        		else
        			holder.titleView.setVisibility(View.GONE);
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	// Adapter positions from first to last visible. With nothing laid out, both ends are
	// RecyclerView.NO_POSITION, which gives a one-element array holding -1.
	public int[] visiblePositions() {
		int first=layoutManager.findFirstVisibleItemPosition();
		int last=layoutManager.findLastVisibleItemPosition();
		
		int len=last-first+1;
		int[] positions=new int[len];
		for(int i=first;i<=last;++i) {
			positions[i-first]=i;
		}
		return positions;
	}
	
	// Builds the recent-files entry saved in onPause. It is null when content or the layout
	// manager is not ready, or when the screen was opened with the dcim extra.
	String currentPageSpec() {
		if(content==null || layoutManager==null || getIntent().getBooleanExtra("dcim", false)) return null;
		// finishWithResult decides the saved page: exiting records page 0, closing records the
		// last item, and otherwise the current position is used.
		int pos=exiting ? 0 : (closing ? adapter.getItemCount()-1 : getPosition());

		return ImageViewView.buildHistoryEntry(this.content, content.getPage(pos), 0, pagingMode, -1, closing, dualView);
	}
	
	@Override
	public void select(int pos) {
    	preloadAt(pos);
	}
	
	// Returns at once when pos is at or below preloadedUpTo; otherwise a background task caches
	// sizes for pages preloadedUpTo through pos-1.
	synchronized void preloadAt(int pos) {
		if(pos<=preloadedUpTo) return;
		
		final int newPos=pos;
		AppUtils.runInBackground(new Runnable() {
				@Override
    			public void run() {
    				// preloadedUpTo only advances when the background task runs, not when it is
    				// queued.
    				int oldPos=preloadedUpTo;
    		    	preloadedUpTo=newPos;
    		    	
    		    	// Walks backward. From oldPos 0 and newPos 5, cachePage caches 4, 3, 2, 1 and
    		    	// 0, then stops because 0 is not above oldPos; a null size ends the walk
    		    	// early.
    		    	int i=newPos;
    		    	while((i=cachePage(i))>oldPos);
    			}
    		}, this);
	}

	@Override
	public void move(int pos, int imagePos) {
		if(imagePos==1 || imagePos==2) {
			new MessageDialog(this, getString(my.maru2.R.string.guide), getString(my.maru2.R.string.onemode), false, false) {
				@Override
				public void onConfirmed() {
					layoutManager.scrollToPositionWithOffset(pos, 0);
			    	preloadAt(pos);
					updateTextLabel(pos,0,pageTextView,false);
	    		}
			}.resizeDialog();
		}
		else {
			layoutManager.scrollToPositionWithOffset(mapPageIndex(pos, imagePos), 0);
	    	preloadAt(pos);
			updateTextLabel(pos,imagePos,pageTextView,false);
		}
	}

	@Override
	public void scrollToPage(int pos) {
		// Jumps without the label update or preload that move performs.
		layoutManager.scrollToPositionWithOffset(pos, 0);
	}
	
	@Override
	public String getPathAt(int i) {
		return getNameAt(i);
	}
	
	@Override
	public String getNameAt(int i) {
		// The page path is exposed only when the low byte of statusBar is 4 or more; otherwise an
		// empty string.
		if((MainActivity.statusBar&0xff) >= 4)
			return content.getPagePath(content.getPage(i));
		else
			return "";
	}
	
	@Override
	public String getTitleAt(int mode) {
		return buildPageLabel(mode, getPosition(), 0, false);
	}
	
	// 파일명 표시
	private boolean shouldShowProgressText() {
		// && binds tighter than ||, so this is true for a single-level source, or for a level
		// count of 0 when bit 0x10 of sortFlags is set.
		return content.getLevelCount() == 1 || (MainActivity.sortFlags & 0x10) != 0 && content.getLevelCount() == 0;
	}

	public String getPageName(int i) {
		return content.getPagePath(content.getPage(i));
	}
	
	// Lets the user name a bookmark for page pos of an archive or pdf, then merges it into the
	// tab-separated list stored under bm-img- plus the content path.
	void addBookmark(final int pos) {
		String ext=AppUtils.getExtension(content.getName());
		
		if(!AppUtils.isArchiveExtension(ext) && !ext.equals("pdf")) {
			new MessageDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.info),
				getString(my.maru2.R.string.notzip), false, false).resizeDialog();
			return;
		}
		// Positions at or beyond the page count, which item counts above the page count allow,
		// only show a toast.
		if(pos>=content.size()) {
			Toast.makeText(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}
		
		String pagePath=content.getPagePath(content.getPage(pos));
		String msg=getString(my.maru2.R.string.addbookmark)+"\n\n";
		msg+=getString(my.maru2.R.string.lineno)+" "+AppUtils.getOrdinal(this, pos+1)+"\n";
		msg+=getString(my.maru2.R.string.file)+" "+pagePath;

		final String key="bm-img-"+content.getUri().getPath();
		final SharedPreferences prefs=getSharedPreferences("guelga-pref",0);
		final String existing=prefs.getString(key, null);
		
		RenameDialog renameDialog=new RenameDialog(ImageRecycleViewHorizontal.this,
			getString(my.maru2.R.string.bookmark), AppUtils.styleParagraphs(msg), null) {

			@Override
			public void onNamed(String text) {
				String info="";
				// Entries take the form name,page:0 with a 1-based page. Naming page index 4 ch2
				// stores ch2,5:0, and an empty name stores ,5:0.
				if(text==null||text.length()==0) info=","+String.valueOf(pos+1)+":0";
				else info=text+","+String.valueOf(pos+1)+":0";
				
				String val;
				// Existing entries are split on tabs and merged with the new one through
				// AppUtils.updateRecentList.
				if(existing!=null) val=AppUtils.updateRecentList(existing.split("\t"), info, true);
				else val=info;
				
	    		SharedPreferences.Editor editor=prefs.edit();
		        editor.putString(key, val);
		        editor.apply();
		        
		        Toast.makeText(ImageRecycleViewHorizontal.this, my.maru2.R.string.bookmarkadded, Toast.LENGTH_SHORT).show();
			}
		};
		renameDialog.setValidator(new RenameDialog.NameValidator() {

			@Override
			public boolean validate(TextView edit, String name) {
				if(existing!=null && name!=null) {
					String err=null;
					int pos=name.indexOf(' ');
					if(pos>=0) err=getString(my.maru2.R.string.invalidname5);
					else {
						String[] items=existing.split("\t");
						for(String item : items) {
							if(name.equals(item.substring(0,item.indexOf(',')))) {
								err=getString(my.maru2.R.string.invalidname2);
								break;
							}
						}
					}
					if(err!=null) {
						edit.setText(err);
						return false;
					}
					else return true;
				}
				else return true;
			}
		});
		renameDialog.resizeDialog();
	}
	
	// The spec is pos or pos:imagePos. Specs from getNames carry only the position, so imagePos is
	// then 0.
	private void openFromSpec(String spec) {
		String[] items=spec.split(":");
		int pos=Integer.parseInt(items[0]);
		int imagePos=items.length>1?Integer.parseInt(items[1]):0;

		// Stores the page through ImageViewView.addBookmark with its path and positions.
		ImageViewView.addBookmark(this, content.getUri(), content.getPagePath(content.getPage(pos)), pos, imagePos, null);
	}
	
	// For a document extension, bookmarks a visible page through openFromSpec. One visible
	// position is used directly; several open a picker labelled by
	// FSImageActivity.formatPageLabel.
	void shareImages() {
		String ext=AppUtils.getExtension(instance.content.getName());
		if(!AppUtils.isDocumentExtension(ext)) {
			new MessageDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.info),
				getString(my.maru2.R.string.notzip), false, false).resizeDialog();
		}
		else {
			final String[] pages=getNames();
			if(pages.length==1)
				openFromSpec(pages[0]);
			else if(pages.length>1) {
				String[] items=new String[pages.length];
				for(int i=0;i<pages.length;++i) {
					items[i]=FSImageActivity.formatPageLabel(this, pages[i], 1);
				}
				new ListDialog(this, getString(my.maru2.R.string.addbookmark3), items, 0) {
					@Override
					public void onChosen() {
						openFromSpec(pages[selectedIndex]);
					}
				}.showDialog();
			}
		}
	}

	@Override
	public PageSource getContent() {
		return content;
	}

	@Override
	public int getCount() {
		return pagingMode;
	}

	@Override
	public int getIndex() {
		return adapter.getItemCount();
	}
	
	// With no completely visible item, this takes first+1 if last-first is above 0, else first.
	// First 4 and last 6 give 5.
	@Override
	public int getPosition() {
		int pos0=layoutManager.findFirstCompletelyVisibleItemPosition();
		if(pos0>=0) return pos0;
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		
		pos0 = last-first>0 ? first+1 : first;
		return pos0;
	}

	@Override
	public String[] getNames() {
		int first=layoutManager.findFirstVisibleItemPosition();
		int last=layoutManager.findLastVisibleItemPosition();
		
		int len=last-first+1;
		String[] items=new String[len];
		for(int i=first;i<=last;++i) 
			items[i-first]=""+i;
		
		return items;
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
		hasWindowFocus=hasFocus;
		focusedOnce |= hasFocus;

		if(hasFocus) {
			if(!fromMain && !unlocked) return;
			if ( MainActivity.keyboard > 0 )
		    	dummyKeyboardView.requestFocus();
			// Help flag 0x400000 is set after the first showing, and that focus gain returns
			// before the start-up dialogs; they run on the next focus gain.
			if((MainActivity.helpFlags&0x400000)==0) {
				showHelpIfPortrait();
				MainActivity.helpFlags|=0x400000;
				MainActivity.savePreferences(this);
				return;
			}
			else applyMenuVisibility();
			
			if(content==null) {
				// Content is still loading, so onPageOpen runs checkStartupDialogs itself once it
				// sees needsInit.
				needsInit=true;
				return;
			}

			if(fileTextView!=null && content!=null) {
				if(shouldShowProgressText()) {
					synchronized(fileTextView) {
						fileTextView.setText(getPageName(getPosition()));
					}
				}
				else fileTextView.setText(content.getName());
			}
			// A pending reopen notice counts as handled, so no start-up dialog covers it.
			startupHandled |= needsReopen;
			checkStartupDialogs();
		}
    }

	// Shows the needreopen notice with its button; onResume calls it when needsReopen is set and
	// also hides the strip.
	void showNeedReopen() {
		View view=findViewById(my.maru2.R.id.helpbtns);
		view.setVisibility(View.VISIBLE);
		TextView desc=(TextView)view.findViewById(my.maru2.R.id.desc);
		desc.setVisibility(View.VISIBLE);
		desc.setText(my.maru2.R.string.needreopen);
		view.findViewById(my.maru2.R.id.helpbtn).setVisibility(View.VISIBLE);
	}
	
	boolean focusedOnce;
	boolean needsReopen;
	// Asks whether to jump to pendingJumpPage, or to the last page when it is negative.
	// pendingJumpPage is cleared first, so the question comes only once.
	void showReopenDialog() {
		int page=pendingJumpPage; 
		if(page<0) page=content.size()-1;
		pendingJumpPage=-1;

		final int dpage=page;
		String pagePath=content.getPagePath(content.getPage(page));
		MessageDialog dialog=new MessageDialog(this, getString(my.maru2.R.string.lastfile2), 
			getString(my.maru2.R.string.showreopen).replace("{0}", pagePath), 
			getString(my.maru2.R.string.movelast), false, true, !fromLauncher, getString(my.maru2.R.string.noo), false) {
			@Override
			public void onConfirmed() {
				// Unless the show-again box is unchecked, confirming clears openPopup bit 0x20 and
				// sets 0x40, and cancelling clears 0x20 and sets 0x80. loadFromIntent reads 0x20
				// to decide whether to ask, and 0x80 to start at the saved position.
				if(!isShowAgainUnchecked()) {
					MainActivity.openPopup=(MainActivity.openPopup&~0b100000)|0b1000000;
					MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
				}
				move(dpage, pendingJumpSecondary);
			}
			@Override
			public void onCancelled() {
				if(!isShowAgainUnchecked()) {
					MainActivity.openPopup=(MainActivity.openPopup&~0b100000)|0b10000000;
					MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
				}
			}
		};
		dialog.onShown();
		dialog.resizeDialog();
	}
	
	void showPageOrderDialog() {
		// Maps modes 1 and 2 to rows 0 and 1, and any other mode preselects row 0; the chosen row
		// plus one becomes the new mode.
		int sel=pagingMode==2||pagingMode==1 ? pagingMode-1 : 0;
		new ListDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.pageorder2),
			new String[] { getString(my.maru2.R.string.left_right), getString(my.maru2.R.string.right_left)}, sel)
		{
			@Override
			public void onChosen() {
				changePagingMode(pagingMode, selectedIndex+1);
		    }
		}.showDialog();
	}
	
	// Restarts the countdown. With slide set to 5, the deadline becomes now plus 5000 ms and the
	// bar starts full at 49. Nothing happens before startTimer has found the bar.
	void restartSlideTimer() {
		if(timerBar==null) return;
		slideRunning=true;
		slideInProgress=false;

		slideDeadline=System.currentTimeMillis()+(MainActivity.slide&0xff)*1000;
		timerBar.setProgress((MainActivity.slide&0xff)*10-1);
	}
	
	// Each counted tick either updates the bar with the remaining tenths of a second or, at the
	// deadline, moves one page on; at the last page it stops and goes through closeFile.
	void tickSlide() {
		if((!slideRunning))
			return;
		
		slidePaused=true;
		// diff is the remaining time; with 2350 ms left, the bar shows 23.
		long diff=slideDeadline-System.currentTimeMillis();
		if(diff<=0) {
			slideRunning=false;
			// The end test uses lastVisiblePage, which recordCurrentPage and toggleSlidePause set.
			if(lastVisiblePage+1<adapter.getItemCount()) {
				scrollToNextPage();
				restartSlideTimer();
			}
			else {
				autoSlide=false;
				stopSlide();
				closeFile(true, null);
			}
		}
		else timerBar.setProgress(Math.max(0, (int)(diff/100)));
	}
	
	// Records the first visible position as the slideshow's page.
	void recordCurrentPage() {
		lastVisiblePage=layoutManager.findFirstVisibleItemPosition();
	}
	
	void closeContent() {
		if(content!=null) content.close();
	}

	// Low byte of expand: 1 shows only the top button, 3 only the bottom one, and 2 or 4 neither;
	// any other value leaves the buttons as they are.
	void applyMenuVisibility() {
		if((MainActivity.expand&0xff)==1) {
			menuButton2.setVisibility(View.GONE);
			showTopMenuButton();
		}
		else if((MainActivity.expand&0xff)==2) {
			hideMenuButtons();
		}
		else if((MainActivity.expand&0xff)==4) {
			hideMenuButtons();
		}
		else if((MainActivity.expand&0xff)==3) {
			menuButton.setVisibility(View.GONE);
			showBottomMenuButton();
		}
	}

	private void hideMenuButtons() {
		menuButton.setVisibility(View.GONE);
		menuButton2.setVisibility(View.GONE);
	}

	private void showBottomMenuButton() {
		menuButton2.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams marginParams=(RelativeLayout.LayoutParams)menuButton2.getLayoutParams();
		int userUnit=AppUtils.dpToPixels(this, 20);
		marginParams.bottomMargin=userUnit;
		menuButton2.setLayoutParams(marginParams);
	}

	private void showTopMenuButton() {
		menuButton.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams marginParams=(RelativeLayout.LayoutParams)menuButton.getLayoutParams();
		int userUnit=AppUtils.dpToPixels(this, 5);
		// The top button sits 5 dp below the header while the header is shown, and 5 dp from the
		// top otherwise.
		int defHeight=((MainActivity.statusBar&0xff)!=0 ? headerView.getHeight() : 0);
		marginParams.topMargin=userUnit+defHeight;
		menuButton.setLayoutParams(marginParams);
	}
	
	// Hides the strip and shows the help panel. getPageCount2 values 2 and 6 choose their own
	// messages, and 6 adds a button that calls ImageRecycleViewActivity.openGuide and finishes.
	void showNoContentHelp() {
		this.noImage=true;
		recyclerView.setVisibility(View.GONE);
		
		View view=findViewById(my.maru2.R.id.helpbtns);
		view.setVisibility(View.VISIBLE);
		TextView desc=(TextView)view.findViewById(my.maru2.R.id.desc);
		if(content.getPageCount2()==2) {
			desc.setText(my.maru2.R.string.invalidimage4);
			view.findViewById(my.maru2.R.id.helpbtn).setVisibility(View.GONE);
		}
		else if(content.getPageCount2()==6) {
			desc.setText(AppUtils.highlightText(getString(my.maru2.R.string.pdfliberror)+"\n"
    				+"#"+getString(my.maru2.R.string.pdfliberror2)+"#"));
			Button button=(Button)view.findViewById(my.maru2.R.id.helpbtn);
			button.setText(my.maru2.R.string.guide);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageRecycleViewActivity.openGuide(ImageRecycleViewHorizontal.this);
					finish();
				}
			});
		}
		else {
			desc.setText(my.maru2.R.string.noimage);
			view.findViewById(my.maru2.R.id.helpbtn).setVisibility(View.GONE);
		}
		desc.setTypeface(null, Typeface.ITALIC);
		desc.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
	}
	
	// Panel shown by initLayout until onPageOpen hides it or replaces its text.
	void showGetReady() {
		View view=findViewById(my.maru2.R.id.helpbtns);
		view.setVisibility(View.VISIBLE);
		TextView desc=(TextView)view.findViewById(my.maru2.R.id.desc);
		desc.setText(my.maru2.R.string.getready);
		view.findViewById(my.maru2.R.id.helpbtn).setVisibility(View.GONE);
	}
	
	// Opens PrefActivity with the dorvitra_reslvl popup, passing this screen's width.
	public void goRslv(View v) {
		Intent intent=new Intent(this, PrefActivity.class);
		intent.putExtra("popup","dorvitra_reslvl");
		intent.putExtra("class","ImageRecycleViewHorizontal");
		intent.putExtra("width",decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	@Override
	public PageSource.DecodedPage getPageAt(int i, int imagePos, int width, int height) {
		return content.decodePage(content.getPage(i), width, height, imagePos);
	}
  
	// Steps forward. Inside a page wider than the screen, it moves by about one screen until the
	// far edge shows; only then does it advance to the next item, and after the last item it calls
	// closeFile.
	private void scrollToNextPage() {
		int count = layoutManager.getChildCount();
		if(count == 0) return;
		
		// The last laid-out child is the furthest page in reading order, in both layouts.
		View view = layoutManager.getChildAt(count-1);
		
		int position = layoutManager.getPosition(view);
		Rect rectf = new Rect();
		// The local visible rect gives the part of that page on screen, in the page's own
		// coordinates.
		view.getLocalVisibleRect(rectf);
		
		// 한 페이지가 화면보다 넓으면 페이지 안에서 먼저 이동한다.
		int width=view.getWidth();
		int viewWidth=recyclerView.getWidth();
		// spacingPixel is 20 dp when any bit of showStartEnd 16 to 23 is set. It is added to the
		// offsets for steps inside a wide page.
		int spacingPixel = (MainActivity.showStartEnd&0xff0000)!=0
				? AppUtils.dpToPixels(this, 20) 
						: 0;
		
		// Reverse layout measures offsets from the right edge. For a 3000 px page on a 1000 px
		// screen showing 2000 to 3000, the offset is -1000 and 1000 to 2000 shows. The next step
		// sees 1000 - 1000 = 0 and uses -2000, which shows the left end.
		if(pagingMode==2) {
    		if(rectf.left!=0) {
    			if(rectf.left-viewWidth<=0)
        			layoutManager.scrollToPositionWithOffset(position, -(width-viewWidth));
    			else    			
    				layoutManager.scrollToPositionWithOffset(position, -(width-rectf.left)+spacingPixel);
    		}
    		else if(position+1 < adapter.getItemCount()) {
    			layoutManager.scrollToPositionWithOffset(position+1, 0);
    			// The timer restarts only during a slideshow; a manual step returns here.
    			if(!autoSlide) return;
    			// 스크롤을 할 때마다 다시 설정
    			restartSlideTimer();
    		}	
    		else closeFile(true, null);
		} else {
    		// Forward layout. For a 3000 px page on a 1000 px screen at 0 to 1000, 1000 + 1000 is
    		// below 3000 and left is 0, so the offset is -1000. At 1000 to 2000, 2000 + 1000
    		// reaches 3000, and -2000 shows the right end.
    		if(rectf.right!=width) {
    			if(rectf.right+viewWidth>=width)
        			layoutManager.scrollToPositionWithOffset(position, -(width-viewWidth));	
        		else if(rectf.left==0) {
        			layoutManager.scrollToPositionWithOffset(position,-rectf.right+spacingPixel);	
        		}
    			else    			
    				layoutManager.scrollToPositionWithOffset(position, -(rectf.left+viewWidth)+spacingPixel);
    		}
    		else if(position+1 < adapter.getItemCount()) {
    			layoutManager.scrollToPositionWithOffset(position+1, 0);
    			if(!autoSlide) return;
    			// 스크롤을 할 때마다 다시 설정
    			restartSlideTimer();
    		}	
    		else closeFile(true, null);
		}
	}
	
	// Steps back. A page whose start edge is off screen first snaps to that edge; otherwise the
	// previous item is shown from its start. At position 0 nothing happens.
	private void scrollToPrevPage() {
		if(layoutManager.getChildCount()==0) return;
		
		View view=layoutManager.getChildAt(0);		// 가장 앞쪽 아이템 View
		int position = layoutManager.getPosition(view);
		Rect rect = new Rect();
		view.getLocalVisibleRect(rect);

		if(pagingMode==2) {
    		// In reverse layout the start edge is the right one, so a clipped right side snaps
    		// back first.
    		if(rect.right != view.getWidth()) {
    			layoutManager.scrollToPositionWithOffset(position, 0);
    		}
    		else if(position > 0) {
    			layoutManager.scrollToPositionWithOffset(position-1, 0);	
    			if(!autoSlide) return;
    			// 스크롤을 할 때마다 다시 설정
    			restartSlideTimer();
    		}	
		} else {
    		if(rect.left != 0) {
    			layoutManager.scrollToPositionWithOffset(position, 0);
    		}
    		else if(position > 0) {
    			layoutManager.scrollToPositionWithOffset(position-1, 0);	
    			if(!autoSlide) return;
    			// 스크롤을 할 때마다 다시 설정
    			restartSlideTimer();
    		}	
		}
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	lastInteractionTime=SystemClock.uptimeMillis();

    	// A second byte of 1 or 3 in expand uses FSRecycleImageActivity with the menu extra; other
    	// values use V14MenuActivity with the bottom layout.
    	if((MainActivity.expand&0xff00)==0x100 || (MainActivity.expand&0xff00)==0x300) {
    		Intent intent=new Intent(this, FSRecycleImageActivity.class);
        	intent.putExtra("menu", Boolean.TRUE);
        	intent.putExtra("file", AppUtils.getPathName(content.getUri()));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("class","ImageRecycleViewHorizontal");
			intent.putExtra("width",decorView.getWidth());
			startActivityForResult(intent, 11);
		}
		else {
    		Intent intent=new Intent(this, V14MenuActivity.class);
			intent.putExtra("layout",my.maru2.R.layout.imagemenu_bottom);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("class","ImageRecycleViewHorizontal");
			intent.putExtra("width",decorView.getWidth());
			startActivityForResult(intent, 11);
		}
		return false;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A Throwable here clears a pending export and is sent as an error report.
        try {
    		super.onActivityResult(requestCode, resultCode, data);
        	
        	// Request 100: RESULT_OK sets unlocked, and any other result finishes.
        	if ( requestCode == 100 ) {
        		if(resultCode==Activity.RESULT_OK) unlocked=true;
        		else finish();
        	}
        	else if ( requestCode == 11 ) {
            	// Request 11 carries the chosen menu action in the action extra; a null result
            	// does nothing.
            	if(data==null) return;
            	
        		int action=data.getIntExtra("action", 0);
    			if(action==1) 
					openFileInfo();
	            else if(action==2) 
        			openCrop();
	            else if(action==3)
        			openColorSetup();
	            else if(action==4)
        			showPageOrderDialog();
	            else if(action==9)
	            	ImageViewActivity.openBlogLink(ImageRecycleViewHorizontal.this);
	            else if(action==99)		// 파일 종료
	            	finish();
	            else if(action==5) {
	            	new MessageDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.orientation), 
	            		getString(my.maru2.R.string.filterlimit3), getString(my.maru2.R.string.closefile)) {
						@Override
						public void onConfirmed() {
	        				ImageRecycleViewHorizontal.this.finish();
	        			}
	        		}.resizeDialog();
	            }
	            else if(action==10) 
	    			showMore(null);
	            else if(action==12) {
					if ( autoSlide ) {
						autoSlide=false;
						stopSlide();
					}
					new SlideShowDialog(this, false, true, my.maru2.R.string.slide_desc2, pageNumberText(getPosition())).resizeDialog();
    			}
        	}
        	else if ( requestCode == 55 ) {
            	if (data != null && resultCode == Activity.RESULT_OK) {
            		// Request 55 saves or shares the frame left in
            		// ImageViewActivity.pendingExport, using the path in the home extra. The frame
            		// is cleared afterwards, whatever the result.
            		PageSource.ImageFrame frame=ImageViewActivity.pendingExport;
            		if(frame!=null) {
            			String sel=data.getStringExtra("home");
            			if(sel!=null) {
            				boolean cropRemained=data.getBooleanExtra("convert", false);
            				int[] format=new int[] { 0 };
            				ShareUtils.shareOrSaveImage(this, frame, new File(sel), cropRemained, format);
            			}
            		}
            	}
            	ImageViewActivity.pendingExport=null;
            }
		}catch(Throwable e) {
			if(requestCode==55) ImageViewActivity.pendingExport=null;
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e), my.maru2.R.string.errormail_title);
		}
    }
    
    // Passes the current position and paging mode as pos and way, with part 0.
    void openCrop() {
    	int pos=getPosition();
		Intent intent=new Intent(this, CropImageActivity.class);
		intent.putExtra("class", "ImageRecycleViewHorizontal");
		intent.putExtra("way",pagingMode);
		intent.putExtra("pos",pos);
		intent.putExtra("part",0);
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
    
    void openColorSetup() {
		Intent intent=new Intent(this, ColorSetupActivity2.class);
		intent.putExtra("class", "ImageRecycleViewHorizontal");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
    
    // Starts HelpActivity with the help_imagescroll_horizontal drawable, but only in portrait; the
    // caller sets the help flag either way.
    void showHelpIfPortrait() {
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Intent intent=new Intent(this, HelpActivity.class);
			intent.putExtra("w", decorView.getWidth());
			intent.putExtra("h", decorView.getHeight());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("width",decorView.getWidth());
			intent.putExtra("src", my.maru2.R.drawable.help_imagescroll_horizontal);
			startActivity(intent);
		}
	}
    
	// bottom picks the bottom layout only on the V14MenuActivity route; both routes report back
	// through request 11.
	private void openMenu(final boolean bottom) {
    	if((MainActivity.expand&0xff00)==0x100 || (MainActivity.expand&0xff00)==0x300) {
    		Intent intent=new Intent(ImageRecycleViewHorizontal.this, FSRecycleImageActivity.class);
        	intent.putExtra("menu", Boolean.TRUE);
        	intent.putExtra("file", AppUtils.getPathName(content.getUri()));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("class","ImageRecycleViewHorizontal");
			intent.putExtra("width",decorView.getWidth());
			startActivityForResult(intent, 11);
		}
		else {
    		Intent intent=new Intent(this, V14MenuActivity.class);
			intent.putExtra("layout",bottom ? my.maru2.R.layout.imagemenu_bottom : my.maru2.R.layout.imagemenu);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	intent.putExtra("class","ImageRecycleViewHorizontal");
	    	intent.putExtra("width",decorView.getWidth());
	    	startActivityForResult(intent, 11);
		}
    }
    
    // Opens FSRecycleImageActivity for the content's path without waiting for a result.
    void openFileInfo() {
		Intent intent=new Intent(this, FSRecycleImageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("file", AppUtils.getPathName(content.getUri()));
		intent.putExtra("class","ImageRecycleViewHorizontal");
    	intent.putExtra("width",decorView.getWidth());
		startActivity(intent);
	}
    
    public void showMore(View v) {
    	showMoreDialog();
    }
    
    // Stops any slideshow, then offers four actions. With a second byte of 2 or 3 in expand, the
    // second row opens color setup instead of the slideshow dialog.
    void showMoreDialog() {
    	if(autoSlide) {
			autoSlide=false;
			stopSlide();
		}
		
		boolean useSegmen=(MainActivity.expand>>8&0xff)==2 || (MainActivity.expand>>8&0xff)==3;
		
		Resources res=getResources();
		String[] items;
		Bitmap[] images;
		if(useSegmen) {
			items=new String[] { getString(my.maru2.R.string.selectact1), getString(my.maru2.R.string.colorsettings), 
					getString(my.maru2.R.string.shareimage), 
					getString(my.maru2.R.string.info)};
			images=new Bitmap[]{ IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedPdfIconAlt(res),
					IconBitmaps.getThemedUnknownIcon(res),
					IconBitmaps.getThemedEpubIcon(res)};
		}
		else {
			items=new String[] { getString(my.maru2.R.string.selectact1), getString(my.maru2.R.string.slide), 
					getString(my.maru2.R.string.shareimage), 
					getString(my.maru2.R.string.info)};
			images=new Bitmap[]{ IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedUnknownIconAlt(res),
					IconBitmaps.getThemedUnknownIcon(res),
					IconBitmaps.getThemedEpubIcon(res)};
		}

    	final boolean alt=useSegmen;
    	new ListDialog(this, getString(my.maru2.R.string.selectact), items, images) {

			@Override
			public void onChosen() {
				// Row 0 bookmarks through shareImages. Row 2 shares one visible page, with a
				// picker first when several are visible, and row 3 calls
				// ImageViewActivity.openBlogLink.
				if(selectedIndex==0) {
					shareImages();
				}
				else if(selectedIndex==1) {
					if ( alt )
						openColorSetup();
					else {
						new SlideShowDialog(ImageRecycleViewHorizontal.this, false, true, my.maru2.R.string.slide_desc2, pageNumberText(visiblePositions()[0])).resizeDialog();
					}
				}
				else if ( selectedIndex==2 ) {
					final String[] pages=getNames();
					if(pages.length==1) {
						shareSinglePage(Integer.parseInt(pages[0]));
					}
					else if(pages.length>1) {
						String[] items=new String[pages.length];
						for(int j=0;j<pages.length;++j) {
							items[j]=FSImageActivity.formatPageLabel(ImageRecycleViewHorizontal.this, pages[j], 1);
						}
						new ListDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.shareimage), items, 0) {
							@Override
							public void onChosen() {
								shareSinglePage(Integer.parseInt(pages[selectedIndex]));
							}
						}.showDialog();
					}
				}
				else if ( selectedIndex==3 )  {
					ImageViewActivity.openBlogLink(ImageRecycleViewHorizontal.this);
				}
			}
		}.showDialog();
    }
    
    // Like showMoreDialog, but for the long-pressed position: bookmark, color setup or slideshow,
    // share, then openMenu through showOpt.
    void showPageActionMenu(final int pos) {
    	if(autoSlide) {
			autoSlide=false;
			stopSlide();
		}
		
		boolean useSegmen=(MainActivity.expand>>8&0xff)==2 || (MainActivity.expand>>8&0xff)==3;
		
		Resources res=getResources();
		String[] items;
		Bitmap[] images;
		if(useSegmen) {
			items=new String[] { getString(my.maru2.R.string.selectact1), getString(my.maru2.R.string.colorsettings), 
					getString(my.maru2.R.string.shareimage), 
					getString(my.maru2.R.string.showmenu)};
			images=new Bitmap[]{ IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedPdfIconAlt(res),
					IconBitmaps.getThemedUnknownIcon(res),
					IconBitmaps.getThemedFastSkipIcon(res)};
		}
		else {
			items=new String[] { getString(my.maru2.R.string.selectact1), getString(my.maru2.R.string.slide), 
					getString(my.maru2.R.string.shareimage), 
					getString(my.maru2.R.string.showmenu)};
			images=new Bitmap[]{ IconBitmaps.getThemedTextIcon(res), IconBitmaps.getThemedUnknownIconAlt(res),
					IconBitmaps.getThemedUnknownIcon(res),
					IconBitmaps.getThemedFastSkipIcon(res)};
		}

    	final boolean alt=useSegmen;
    	new ListDialog(this, getString(my.maru2.R.string.selectact), items, images) {

			@Override
			public void onChosen() {
				if(selectedIndex==0) {
					addBookmark(pos);
				}
				else if(selectedIndex==1) {
					if ( alt )
						openColorSetup();
					else
						new SlideShowDialog(ImageRecycleViewHorizontal.this, false, true, my.maru2.R.string.slide_desc2, pageNumberText(pos)).resizeDialog();
				}
				else if(selectedIndex==2) {
					shareSinglePage(pos);
				}
				else if(selectedIndex==3) {
					showOpt(null);
				}
			}
		}.showDialog();
    }
    
    // Shares the bitmap shown at position i. It does nothing when that item is not bound or shows
    // no BitmapDrawable, and a BitmapDrawable without a bitmap only shows the invalidimg toast.
    void shareSinglePage(int i) {
		ThumbnailViewHolder holder=(ThumbnailViewHolder)recyclerView.findViewHolderForAdapterPosition(i);
		if (holder != null) {
			Drawable drawable=holder.thumbnail.getDrawable();
			if(drawable!=null && (drawable instanceof BitmapDrawable)) {
				final PageSource current=content;
				final Bitmap bitmap=((BitmapDrawable)drawable).getBitmap();
				final BookmarkPosition position=content.getPage(i);
				// The frame is also kept in ImageViewActivity.pendingExport, which the request-55
				// branch of onActivityResult reads and clears.
				PageSource.ImageFrame frame=ImageViewActivity.pendingExport=new PageSource.ImageFrame() {
					@Override
					public BookmarkPosition getPageRegion() {
						return position;
					}
					@Override
					public Bitmap getBitmap() {
						return bitmap;
					}
					@Override
					public boolean isRecycled() {
						// Computed each time it is asked, from the source's current level count.
						return current.getLevelCount()!=1;
					}
					@Override
					public boolean isLoaded() {
				    	// True only for pages whose extension is not png, jpg or jpeg and whose
				    	// source content type is 0 or 100.
				    	String ext=AppUtils.getExtension(current.getPagePath(position));
						return !"png".equals(ext) && !"jpg".equals(ext) && !"jpeg".equals(ext)
								&&(current.getContentType()==0||
								current.getContentType()==100);
					}
					@Override
					public PageSource getContent() {
						return current;
					}
				};
				
				if(bitmap!=null) {
					ShareUtils.showShareImageDialog(this, frame);
				}
				else
	    	    	Toast.makeText(this, my.maru2.R.string.invalidimg, Toast.LENGTH_SHORT).show();
			}
		}
    }
    
    // Both menu button handlers count as activity; showOpt2 asks for the bottom menu layout.
    public void showOpt(View v) {
    	lastInteractionTime=SystemClock.uptimeMillis();
    	openMenu(false);
    }
    
    public void showOpt2(View v) {
    	lastInteractionTime=SystemClock.uptimeMillis();
    	openMenu(true);
    }
	
	// 중복 호출을 막기 위한 값.
	boolean navigating;
	// Only the dialog handlers below clear navigating. The showDelete<0 path and the delete path
	// leave it set, so later calls on this screen return at once.
	void closeFile(boolean fromPositive, final Runnable callback) {
		if (navigating) return;
		// Set before any dialog, so a second call from a tap, key or tick while one is open
		// returns at once.
		navigating=true;
		
		final Uri uri=content.getUri();
			
		// A negative showDelete closes without asking: -2 finishes as exited, and any other
		// negative value finishes as closed. Nothing happens unless fromPositive is true.
		if(MainActivity.showDelete<0) {
			if(fromPositive) {
				if(MainActivity.showDelete==-2) finishWithResult(uri, false);
				else finishWithResult(uri, true);
			}
			return;
		}
		
		final String path=uri.getPath();
		final File file=new File(path);
		// isImage chooses the delete route and is passed on to ConfirmDialog.showCloseChoice and
		// HorizontalDeleteCallback.
		final boolean isImage=AppUtils.isImageFileName(content.getName());
		// A local file goes to HorizontalDeleteCallback only when showDelete is positive, no
		// callback was given, and the file is not an image or showDelete is 2.
		if("file".equalsIgnoreCase(uri.getScheme()) && (!isImage||MainActivity.showDelete==2) && MainActivity.showDelete>0 && callback==null) {
			new HorizontalDeleteCallback(this, ImageRecycleViewHorizontal.this, file, true, uri, file, isImage).start();
		}
		else {
			int ctext=my.maru2.R.string.closefile;
			if(callback!=null) {
				// The slideshow state is captured before the stop at the end of this method, so
				// choosing continue can restart it.
				final boolean u2=autoSlide;
				MessageDialog dialog = new MessageDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.fileclose), 
					getString(my.maru2.R.string.islast3), getString(my.maru2.R.string.closefile), false, true, false, getString(my.maru2.R.string.continue2), true) {
					@Override
					public void onConfirmed() {
						finishWithResult(uri, false);	
						navigating=false;
					}
		
					@Override
					public void onCancelled() {
						if(secondaryClicked) {
							callback.run();
							if ( u2 ) {
								autoSlide=true;
								startTimer();
							}
						}
						navigating=false;
					}
				};
				dialog.onShown();
				dialog.resizeDialog();
			}
			else {
				int ktext;
				// With a keyboard in use, the close and settings buttons take their keyboard
				// texts.
				if(MainActivity.keyboard>0) {
					ctext=my.maru2.R.string.closefile2;
					ktext=my.maru2.R.string.setup2;
				}
				else ktext=my.maru2.R.string.setup;

				new MessageDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.fileclose),
					getString(my.maru2.R.string.islast), 
					getString(ctext), false, true, false, getString(ktext), true) {
		
					@Override
					public void onConfirmed() {
						finishWithResult(uri, true);
						navigating=false;
					}
					@Override
					public void onCancelled() {
						if(secondaryClicked)
							ConfirmDialog.showCloseChoice(ImageRecycleViewHorizontal.this, isImage);
						navigating=false;
					}
				}.resizeDialog();
			}
		}

		// Any slideshow stops while a dialog or delete prompt is up; the negative showDelete path
		// returns before reaching here.
		if ( autoSlide ) {
			autoSlide=false;
			stopSlide();
		}
	}
	
	// Marks the kind of exit for currentPageSpec. The result carries the file path, the viewer
	// type, the last page's path for single-level sources and autonext 4 while that mode is
	// active, then the activity finishes.
	void finishWithResult(Uri uri, boolean closed) {
		if(closed) closing=true;
		else exiting=true;
		
		Intent intent=new Intent();
		intent.putExtra("file", uri.getPath());
		intent.putExtra("viewer", "image");
		if(content.getLevelCount()==1) {
			BookmarkPosition last=content.getPage(content.size()-1);
			intent.putExtra("lastfile", content.getPagePath(last));
		}
		if(ImageViewView.autoNextMode==4) intent.putExtra("autonext", 4);
		intent.putExtra("closed", true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// Asks the caller to reopen the same file, with force-last for single-level sources;
	// reopenRequested lets onPause close type 11 content.
	public void reopenMe(View view) {
		Intent intent=new Intent();
		intent.putExtra("file", content.getUri().getPath());
		if(content.getLevelCount()==1) intent.putExtra("force-last", true);
		setResult(RESULT_OK, intent);
		this.reopenRequested=true;
		finish();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true keeps the options menu enabled, so onPrepareOptionsMenu runs when it is
		// requested.
		return true;
    }
	
	// Runs its dialog chain once per activity, and the first matching step shows one dialog. The
	// order is the text-viewer offer, setup, rewind, page order and reopen, then the estimate
	// dialog or a reset of unsupported layouts.
	private void checkStartupDialogs() {
		if ( !startupHandled ) {
			// Offered when noImage is set and content.isDecoding() is true, unless the screen came
			// from the launcher.
			if(noImage && content.isDecoding() && !fromLauncher) {
				startupHandled=true;
				MessageDialog dialog=new MessageDialog(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.guide), 
					getString(my.maru2.R.string.launchastext), getString(my.maru2.R.string.textviewer), getString(my.maru2.R.string.closefile)) {
					@Override
					public void onConfirmed() {
						Intent intent=new Intent();
						intent.putExtra("file", content.getUri().getPath());
						intent.putExtra("force-textviewer", true);
						setResult(RESULT_OK, intent);
						ImageRecycleViewHorizontal.this.finish();
					}
					@Override
					public void onCancelled() {
						if(secondaryClicked) ImageRecycleViewHorizontal.this.finish();
					}
				};
				dialog.resizeDialog();
			}
			else if(((MainActivity.openPopup&0b00010001)>0 && (MainActivity.openPopup&0b10000)==0) 
					|| ((MainActivity.openPopup&0b00010000)>0 && BrightnessController.isReshowDue())) {
				startupHandled=true;
				showSetupDialog();
			}
			else if (startMenuPending) {
				startMenuPending=false;
				showRewindDialog();
			}
			else if(!autoOpen && !nextFile && (MainActivity.openPopup&4)>0) {
				startupHandled = true;
				if(!noImage) showPageOrderDialog();
			}
			else if ( pendingJumpPage >=0 ) {
				startupHandled=true;
				showReopenDialog();
			}
			else {
				// The low byte of pageOrderState is read as a signed byte. Below 3, only the
				// estimate dialog may appear; 3 or more is reset to 0 with a toast, and the
				// page-order dialog opens.
				byte layout=(byte)MainActivity.pageOrderState;
				if(layout==0 || layout<3) {
					if(!refreshPending && !MainActivity.estimated) {
						// The result is kept in MainActivity.estimated, so the estimate dialog is
						// not offered again once it returns true.
						startupHandled=MainActivity.estimated=AppUtils.checkEstDialog(this);
					}
				}
				else {
					startupHandled=true;
					String limit=layout==3 || layout==4 ?
						getString(my.maru2.R.string.left_right_crop) :
						getString(my.maru2.R.string.pagemerge);
					Toast.makeText(this, getString(my.maru2.R.string.limit).replace("{0}", limit), Toast.LENGTH_SHORT).show();
					MainActivity.pageOrderState&=~0xff;
					showPageOrderDialog();
				}
			}
			
			// A dialog shown by this pass ends a slideshow launched with autonext 4.
			if ( autoSlide && startupHandled )
				stopAutoSlide();
			
			// Forced true, so the chain runs only once even when no step showed anything.
			startupHandled=true;
		}
		
		if(refreshPending) {
			refreshPending=false;
			applyMenuVisibility();
			refreshVisibleItems();
		}

		// 다이얼로그 표시 이후부터 슬라이드 타이머를 진행한다.
		if((autoSlide)) {
			synchronized(ImageRecycleViewHorizontal.this) {
				// A paused slideshow keeps its remaining time; otherwise the timer starts from the
				// first visible page.
				if(!slidePaused) {
					recordCurrentPage();
					startTimer();
				}
			}
		}
	}
	
	// The first call pauses and keeps the remaining time; the next one resumes. With a deadline of
	// 10000 at time 7000, 3000 is kept, and resuming at 20000 gives 23000.
	private void toggleSlidePause() {
		if(!slideInProgress) {
			slideRunning=false;
			slideInProgress=true;

			if((MainActivity.showStartEnd&0xff)>0) Toast.makeText(ImageRecycleViewHorizontal.this, my.maru2.R.string.slide_pause, Toast.LENGTH_SHORT).show();

			// 남은 시간 기록
			slideDeadline-=System.currentTimeMillis();
		}
		else {
			slideDeadline+=System.currentTimeMillis();

			// Resuming records the first visible page as the slideshow's page.
			lastVisiblePage=visiblePositions()[0];
			slideRunning=true;
			slideInProgress=false;
		}
	}
	
	// Position of the first laid-out child, or 0 when there is none; changePagingMode keeps this
	// page across adapter swaps.
	int firstVisiblePosition() {
		if(layoutManager.getChildCount()==0) return 0;
		View view=layoutManager.getChildAt(0);		// 가장 앞쪽 아이템 View
		int position = layoutManager.getPosition(view);
		return position;
	}
	
	// 1-based page number as text.
	String pageNumberText(int pos) {
		return String.valueOf(pos+1);
	}
	
	// Identity mapping: in this screen, positions and page indexes are the same.
	int mapPageIndex(int pos, int imagePos) {
		return pos;
	}
	
	// noImage gives -% or -/-. Mode 4 gives a percentage cut to one decimal: page index 2 of 7
	// gives 3000 / 7 = 428, shown as 42.8%, and the last page gives 100%.
	private String buildPageLabel(int mode, int pos, int imagePos, boolean withName) {
		if(noImage) {
			if(mode==4) return "-%";
			return "-/-";
		}
		String suffix;
		// sideLabel is appended only in modes above 2.
		if(pagingMode>2) suffix=ImageViewView.sideLabel(imagePos);
		else suffix="";
		if(withName) {
			return getNameAt(pos)+"   "+(pos+1)+suffix+"/"+content.size();
		}
		if(mode==4) {
			int next=pos+1;
			if(next==content.size()) return "100"+suffix+"%";
			return next*1000/content.size()/10.0f+suffix+"%";
		}
		return (pos+1)+suffix+"/"+content.size();
	}
	
	void updateTextLabel(int pos, int imagePos, TextView view, boolean withName) {
		// lastPageLabel keeps the text last written by any caller.
		view.setText(lastPageLabel=buildPageLabel(MainActivity.statusBar&0xff, pos, imagePos, withName));
	}
	
	// Repaints the background and text colors of bound visible items without rebinding them.
	void refreshVisibleColors() {
		recyclerView.setBackgroundColor(MainActivity.backgroundColor);
		int first=layoutManager.findFirstVisibleItemPosition();
		int last=layoutManager.findLastVisibleItemPosition();
		for(int i=first;i<=last;++i) {
			ThumbnailViewHolder holder=(ThumbnailViewHolder)recyclerView.findViewHolderForAdapterPosition(i);
			if(holder==null) continue;
			holder.titleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
			holder.thumbnail.setBackgroundColor(MainActivity.backgroundColor);
			holder.subtitleView.setTextColor(AppUtils.adjustColorValue(MainActivity.backgroundColor));
		}
	}
	
	// Unlike refreshVisibleColors, this rebinds every item.
	void refreshTheme() {
		recyclerView.setBackgroundColor(MainActivity.backgroundColor);
		adapter.notifyDataSetChanged();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// Every key press counts as activity for the idle timer.
    	lastInteractionTime=SystemClock.uptimeMillis();
    	
    	// Key codes 24 and 25 are volume up and volume down. Up goes forward when bit 0x40000000
    	// or 0x01000000 of keyFlags is set. Down goes forward when 0x40000000 is set or
    	// 0x01000000 is clear. So 0x40000000 makes both keys go forward, and 0x01000000 swaps
    	// their directions.
    	if(keyCode==24) {
			// With bit 0x8 of paging3 clear, volume keys get the default handling.
			if((MainActivity.paging3&0x8)==0) return super.onKeyDown(keyCode, event);
			if((MainActivity.keyFlags&0x2000)!=0) {
				// 연속 입력은 400ms 간격으로 제한
				if(lastVolumeKeyTime>=0 && SystemClock.uptimeMillis()-lastVolumeKeyTime>400) {
					// -1 marks a step in progress. The time is stored again after the step, so
					// presses within 400 ms of it are ignored.
					lastVolumeKeyTime=-1;
					
					if((MainActivity.keyFlags&0x40000000)!=0 || (MainActivity.keyFlags&0x01000000)!=0)
						scrollToNextPage();
					else
						scrollToPrevPage();
					
					lastVolumeKeyTime=SystemClock.uptimeMillis();
				}
			}
			else {
				if((MainActivity.keyFlags&0x40000000)!=0 || (MainActivity.keyFlags&0x01000000)!=0)
					scrollToNextPage();
				else
					scrollToPrevPage();
			}
    		return true;
    	}
    	else if(keyCode==25) {
			if((MainActivity.paging3&0x8)==0) return super.onKeyDown(keyCode, event);
			if((MainActivity.keyFlags&0x2000)!=0) {
				// 연속 입력은 400ms 간격으로 제한
				if(lastVolumeKeyTime>=0 && SystemClock.uptimeMillis()-lastVolumeKeyTime>400) {
					lastVolumeKeyTime=-1;
					
					if((MainActivity.keyFlags&0x40000000)!=0 || (MainActivity.keyFlags&0x01000000)==0)
						scrollToNextPage();
					else
						scrollToPrevPage();
					
					lastVolumeKeyTime=SystemClock.uptimeMillis();
				}
			}
			else {
				if((MainActivity.keyFlags&0x40000000)!=0 || (MainActivity.keyFlags&0x01000000)==0)
					scrollToNextPage();
				else
					scrollToPrevPage();
			}
    		return true;
    	}
    	else if(keyCode==KeyEvent.KEYCODE_BACK) {
			// Back stops a slideshow first. When the last page is visible it goes through
			// closeFile; otherwise it finishes with closed set.
			if(content==null) return super.onKeyDown(keyCode, event);

      		if ( autoSlide ) {
      			stopAutoSlide();
      			return true;
      		}
  			Intent intent;
			if(noImage)
				intent=new Intent();
			else {
				// 마지막 페이지가 보이면 닫기 확인
				if(layoutManager!=null && layoutManager.findLastVisibleItemPosition()==mapPageIndex(content.size()-1, ImageViewView.endSide(pagingMode))) {
					closeFile(true, null);
					return true;
				}
				intent=new Intent();
			}
			intent.putExtra("closed", true);
			setResult(RESULT_OK, intent);
			finish();
			return true;
    	}
    	else if ( keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
    		// The headset button toggles the pause only during a slideshow; otherwise it reaches
    		// the default handling.
    		if ( autoSlide ) {
    			toggleSlidePause();
    			return true;
    		}
    	}
    	else if(AppUtils.handleKeyEvent(this, event, my.maru2.R.string.keyboarddesc_viewer))
    		return true;
    	else if((MainActivity.keyboard>0) && (keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_UP||keyCode==KeyEvent.KEYCODE_PAGE_UP)) {
    		// Arrow and page keys step pages only while MainActivity.keyboard is positive.
    		scrollToPrevPage();
    		return true;
    	}
    	else if((MainActivity.keyboard>0) && (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT||keyCode==KeyEvent.KEYCODE_DPAD_DOWN||keyCode==KeyEvent.KEYCODE_PAGE_DOWN)) {
    		scrollToNextPage();
    		return true;
    	}
    	else if(keyCode==KeyEvent.KEYCODE_TAB) {
    		// Tab is always consumed, and only Ctrl+Tab opens the menu.
    		if(event.isCtrlPressed()) showOpt(null);
    		return true;
    	}
    	else if(event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_N) {
    		// Ctrl+N and Ctrl+P do nothing while StorageUtils.isInputBlocked holds, and toggle the
    		// pause during a slideshow.
    		if(StorageUtils.isInputBlocked(this)) return true;
    		if ( autoSlide ) {
    			toggleSlidePause();
    			return true;
    		}
    		else {
    			scrollToNextPage();
    			return true;
    		}
    	}
    	else if(event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_P) {
    		if(StorageUtils.isInputBlocked(this)) return true;
    		if ( autoSlide ) {
    			toggleSlidePause();
    			return true;
    		}
    		else {
    			scrollToPrevPage();
    			return true;
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    // Also resets ImageViewView.autoNextMode, so finishWithResult no longer reports autonext 4.
    private void stopAutoSlide() {
		autoSlide=false;
		ImageViewView.autoNextMode=0;
    	stopSlide();
    }

    // Runs on the UI thread after loadFromIntent. It sizes the text area, installs the adapter and
    // listeners, moves to the start page or shows the no-content help, then starts the ticker.
    private void onPageOpen() {
    	if(!fromMain)
    		MainActivity.lastActionTime=System.currentTimeMillis();
    	
    	// pageExtraHeight is 3 dp plus the row text size while per-item text can show, and 0 when
    	// the second byte of statusBar is nonzero.
    	if((MainActivity.statusBar&0xff00)!=0) pageExtraHeight=0;
    	else pageExtraHeight=AppUtils.dpToPixels(this, 3)+getResources().getDimensionPixelSize(my.maru2.R.dimen.maru_row_text_size);
    	
    	adapter=new PageAdapter();
    	recyclerView.setAdapter(adapter);
    	recyclerView.addOnItemTouchListener(new PageTouchListener(this));
    	recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
    		// 다운로드가 끝난 페이지를 표시한다.
    		private void checkLoaded(ThumbnailViewHolder holder, int pos) {
    			// An empty view is reloaded only after its download was reported; a view with a
    			// bitmap is recorded as loaded.
    			if(((BitmapDrawable)holder.thumbnail.getDrawable()).getBitmap()==null) {
    				if(pendingDownloads.contains(pos)) adapter.loadImageAsync(holder, pos);
    			}
    			else loadedPages.add(pos);
    		}

    		@Override
    		public void onScrollStateChanged(RecyclerView view, int newState) {
    			// Once scrolling settles, the visible positions plus one on each side are checked
    			// for finished downloads.
    			if(isDownloadable && newState==0) {
    				int first=layoutManager.findFirstVisibleItemPosition();
    				int last=layoutManager.findLastVisibleItemPosition();
    				if(first>0) first--;
    				if(last+1<adapter.getItemCount()) last++;
    				for(int i=first;i<=last;++i) {
    					if(!loadedPages.contains(i)) {
    						ThumbnailViewHolder holder=(ThumbnailViewHolder)view.findViewHolderForAdapterPosition(i);
    						if(holder!=null) checkLoaded(holder, i);
    					}
    				}
    			}
    		}

    		@Override
    		public void onScrolled(RecyclerView view, int dx, int dy) {
    			// Each scroll step refreshes the header labels and checks the current page for a
    			// finished download.
    			int pos=getPosition();
    			if(shouldShowProgressText()) fileTextView.setText(getPageName(pos));
    			updateTextLabel(pos, 0, pageTextView, false);
    			if(isDownloadable) {
    				if(loadedPages.contains(pos)) return;
    				ThumbnailViewHolder holder=(ThumbnailViewHolder)view.findViewHolderForAdapterPosition(pos);
    				if(holder!=null) checkLoaded(holder, pos);
    			}
    		}
    	});
    	
    	if(content!=null && content.size()!=0) {
    		findViewById(my.maru2.R.id.helpbtns).setVisibility(View.GONE);
    		// Moves to the page chosen by loadFromIntent, whose first bind then decodes
    		// synchronously.
    		move(content.getPageNumber(startPosition), startPageIndex);
    		if(needsInit) {
    			needsInit=false;
    			checkStartupDialogs();
    		}
    	}
    	else showNoContentHelp();
    	
    	// Posts tickRunnable every 200 ms until destroyed is set.
    	new Thread() {
    		@Override
    		public void run() {
    			do {
    				runOnUiThread(tickRunnable);
    				try {
    					Thread.sleep(200);
    				} catch(InterruptedException e) {}
    			} while(!destroyed);
    		}
    	}.start();
    }
    
    // Worker-thread part of onCreate. It gets the open result, picks the start page and paging
    // mode, and registers the battery receiver.
    private void loadFromIntent(boolean restored) {
    	Intent intent=getIntent();
    	ImageViewActivity.OpenResult info;
    	if(fromLauncher) {
    		// The launcher's result is taken only once, and a missing one finishes the activity.
    		info=ImageViewLauncher.lastResult;
    		ImageViewLauncher.lastResult=null;
    		if(info==null) {
    			finish();
    			return;
    		}
    	}
    	else {
    		info=ImageViewActivity.parseIntent(this, intent, false, intent.getBooleanExtra("match-exact", false));
    		// A failed parse shows a toast and leaves content null, so the UI part of onCreate
    		// finishes the activity.
    		if(info==null) {
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					Toast.makeText(ImageRecycleViewHorizontal.this, my.maru2.R.string.nofile, Toast.LENGTH_SHORT).show();
    				}
    			});
    			return;
    		}
    	}
    	// A fresh next-file or slideshow launch starts at the first page unless any of nextAlg
    	// bits 8 to 23 is set.
    	if(!restored && (MainActivity.nextAlg&0xffff00)==0 && (nextFile || autoSlide)) {
    		info.exactMatch=true;
    		BookmarkPosition position=info.position;
    		position.page=0;
    		position.offset=0;
    		// The part is derived from info.way through ImageViewView.toLayerType.
    		info.part=ImageViewView.toLayerType(info.way);
    	}
    	PageSource loaded=info.content;
    	content=loaded;
    	isDownloadable=loaded instanceof ArchiveImageSource;
    	MainActivity.usbUri=loaded.getUri();
    	autoOpen=info.reopen;
    	boolean forceLast=getIntent().getBooleanExtra("force-last", false);
    	boolean dcim=getIntent().getBooleanExtra("dcim", false);
    	boolean askReopen=(MainActivity.openPopup&0x20)!=0 || fromLauncher;
    	pendingJumpPage=-1;
    	// Only single-level sources opened without force-last, dcim, an exact match or a restore
    	// choose between the saved position and a reopen question.
    	if(content.getLevelCount()==1 && !forceLast && !dcim && !info.exactMatch && !restored) {
    		if(info.reopen && askReopen) {
    			// When asking is allowed, a page or part that differs from the saved one becomes
    			// pendingJumpPage, and the strip opens at the saved position.
    			if(info.same && info.position.page<content.size()) {
    				int index=info.position.page;
    				if(index!=info.savedPosition.page || info.part!=info.savedPart) {
    					pendingJumpPage=index;
    					pendingJumpSecondary=info.part;
    				}
    			}
    			else if(!info.same && info.prevIdx<content.size()) {
    				int index=info.prevIdx;
    				if(index!=info.savedPosition.page || info.prevPart!=info.savedPart) {
    					pendingJumpPage=index;
    					pendingJumpSecondary=info.prevPart;
    				}
    			}
    			startPageIndex=info.savedPart;
    			startPosition=info.savedPosition;
    			pagingMode=info.way;
    		}
    		else if((MainActivity.openPopup&0x80)==0) {
    			if(info.prevIdx>=0) {
    				BookmarkPosition position=new BookmarkPosition();
    				position.segment=content.size();
    				position.tag=position.page=info.prevIdx;
    				startPosition=position;
    				pagingMode=info.way;
    				startPageIndex=info.prevPart;
    			}
    			else {
    				pagingMode=info.way;
    				startPageIndex=info.part;
    				startPosition=info.position;
    			}
    		}
    		else {
    			startPageIndex=info.savedPart;
    			startPosition=info.savedPosition;
    			pagingMode=info.way;
    		}
    	}
    	else {
    		pagingMode=info.way;
    		startPageIndex=info.part;
    		startPosition=info.position;
    	}
    	// Only modes 1 and 2 are used; anything else becomes 1.
    	if(pagingMode!=1 && pagingMode!=2) pagingMode=1;
    	layoutManager.setReverseLayout(pagingMode==2);
    	// A negative start page makes checkStartupDialogs offer the rewind dialog later.
    	startMenuPending=info.position.page<0;
    	ImageViewView.applyPosition(startPosition, 0, content, this, pagingMode);
    	// Above API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; system broadcasts
    	// such as battery changes still arrive.
    	if(Build.VERSION.SDK_INT>33)
    		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
    	else
    		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	final int colorFilter=MainActivity.invert2&0xff;
    	// Content type 11 with filter 5 or 6 only gets a toast naming the effect; applyColorFilter
    	// has no branch for those values.
    	if(content.getContentType()==11 && (colorFilter==5 || colorFilter==6)) {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(ImageRecycleViewHorizontal.this, getString(my.maru2.R.string.filterlimit7).replace("{0}", getString(ColorSetupActivity2.effectLabels[colorFilter])), Toast.LENGTH_SHORT).show();
    			}
    		});
    	}
    }
    
    // UI-thread setup before loading: settings, unlock state, views, the horizontal layout
    // manager, fullscreen handling and the getready panel.
    private void initLayout() {
    	SharedPreferences prefs=getSharedPreferences("guelga-pref", 0);
    	MainActivity.initDisplayMetrics(this);
    	MainActivity.loadSettings(prefs);
    	ImageViewView.maxBitmapWidth=prefs.getInt("transient-bitmap-max", 0);
    	ImageViewView.softMaxWidth=prefs.getInt("transient-bitmap-soft", 0);
    	Intent intent=getIntent();
    	fromMain=intent.getBooleanExtra("fromMain", false);
    	fromLauncher=intent.getBooleanExtra("fromlauncher", false);
    	if(intent.getBooleanExtra("unlocked", false)) unlocked=true;
    	else unlocked=!ShareUtils.isFourDigitPin();
    	AppUtils.applyTheme(this, false);
    	setContentView(my.maru2.R.layout.imagerecycle);
    	recyclerView=(RecyclerView)findViewById(my.maru2.R.id.recycleview);
    	// One wheel notch scrolls 50 dp, which is 100 px at density 2.
    	wheelScrollStep=(int)((density=getResources().getDisplayMetrics().density)*50);
    	// Orientation 0 is LinearLayoutManager.HORIZONTAL; reverse layout is set later from the
    	// paging mode.
    	LinearLayoutManagerWithSmoothScroller scroller=new LinearLayoutManagerWithSmoothScroller(this, 0, false);
    	layoutManager=scroller;
    	recyclerView.setLayoutManager(scroller);
    	headerView=findViewById(my.maru2.R.id.ihead);
    	if(AppUtils.isAvailable()) {
    		headerView.setPadding(AppUtils.dpToPixels(this, 12), headerView.getPaddingTop(), AppUtils.dpToPixels(this, 12), headerView.getPaddingBottom());
    	}
    	timeTextView=(TextView)headerView.findViewById(my.maru2.R.id.itime);
    	fileTextView=(TextView)headerView.findViewById(my.maru2.R.id.ifile);
    	ShareUtils.applyEllipsize(fileTextView, true);
    	pageTextView=(TextView)headerView.findViewById(my.maru2.R.id.ipage);
    	batteryView=(ImageView)headerView.findViewById(my.maru2.R.id.ibattery);
    	menuButton=(ImageButton)findViewById(my.maru2.R.id.menub);
    	menuButton2=(ImageButton)findViewById(my.maru2.R.id.menub2);
    	// 3 is AudioManager.STREAM_MUSIC, so volume keys not used for paging change the media
    	// volume.
    	setVolumeControlStream(3);
    	nextFile=intent.getBooleanExtra("next", false);
    	MainActivity.estimated=false;
    	// autonext 4 starts the slideshow, and the value is also kept in
    	// ImageViewView.autoNextMode.
    	autoSlide=(ImageViewView.autoNextMode=intent.getIntExtra("autonext", 0))==4;
    	if(!fromMain && !fromLauncher) {
    		MainActivity.migrateRecentList(prefs, false, this);
    	}
    	recyclerView.setBackgroundColor(MainActivity.backgroundColor);
    	decorView=getWindow().getDecorView();
    	if(MainActivity.fullscreenMode>0) {
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		if(MainActivity.fullscreenMode==2) {
    			// In mode 2, whenever the navigation bar reappears, immersive-sticky hiding is
    			// requested again.
    			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
    				@Override
    				public void onSystemUiVisibilityChange(int visibility) {
    					if((visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0) {
    						decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    					}
    				}
    			});
    		}
    	}
    	dummyKeyboardView=findViewById(my.maru2.R.id.dummy4keyboard);
    	applyHeaderVisibility();
    	touchSlop=AppUtils.dpToPixels(this, 5);
    	showGetReady();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	instance=this;
    	MainActivity.initStorage(this);
    	initLayout();
    	AppUtils.runAsyncTask(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				boolean restored;
    				if(savedInstanceState!=null) {
    					// A destroy-temp timestamp saved by onSaveInstanceState marks a restore,
    					// which keeps the saved position.
    					restored=savedInstanceState.getLong("destroy-temp", 0L)>0L;
    					StateRestorer.preloadInstance(ImageRecycleViewHorizontal.this);
    				}
    				else restored=false;
    				loadFromIntent(restored);
    				// 요청한 화면 방향이 적용될 때까지 최대 2초 기다린다.
    				boolean landscape=getIntent().getBooleanExtra("landscape", false);
    				if(!focusedOnce && landscape!=AppUtils.isPortraitOrientation(ImageRecycleViewHorizontal.this)) {
    					for(int i=0;i<20;++i) {
    						try {
    							Thread.sleep(100);
    						} catch(Exception e) {}
    						// The wait ends early once focus has arrived or the orientation
    						// matches.
    						if(focusedOnce || landscape==AppUtils.isPortraitOrientation(ImageRecycleViewHorizontal.this)) return;
    					}
    				}
    			} catch(Throwable e) {}
    		}
    	}, new Runnable() {
    		@Override
    		public void run() {
    			if(content==null) {
    				finish();
    				return;
    			}
    			try {
    				onPageOpen();
    			} catch(Throwable e) {
    				// Errors while opening are sent as an error report instead of ending the
    				// activity.
    				AppUtils.sendErrorReport(ImageRecycleViewHorizontal.this, AppUtils.getStackTraceString(e), my.maru2.R.string.errormail_title);
    			}
    		}
    	}, this);
    }
    
    @Override
    public void onDestroy() {
    	// Stops the ticker and slide loops through destroyed, clears the page sizes, backs up the
    	// preferences, closes the content, and deletes the shared file when closing is set.
    	super.onDestroy();
    	try {
    		unregisterReceiver(batteryReceiver);
    	} catch(Exception e) {}
    	bitmapCache.clear();
    	PrefsBackup.writeBackup(this, false, false);
    	try {
    		content.close();
    		if(closing) ShareUtils.deleteSharedFile(content.getUri(), this);
    	} catch(Exception e) {}
    	destroyed=true;
    	System.gc();
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
    	// Mouse wheel. Turning it stops a slideshow; a negative vertical axis scrolls the strip
    	// right by wheelScrollStep, and a positive one scrolls it left.
    	if((event.getSource()&InputDevice.SOURCE_CLASS_POINTER)!=0 && event.getAction()==MotionEvent.ACTION_SCROLL) {
    		if(autoSlide) {
    			autoSlide=false;
    			stopSlide();
    		}
    		if(event.getAxisValue(MotionEvent.AXIS_VSCROLL)<0)
    			recyclerView.scrollBy(wheelScrollStep, 0);
    		else
    			recyclerView.scrollBy(-wheelScrollStep, 0);
    		return true;
    	}
    	return super.onGenericMotionEvent(event);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	if(autoSlide) {
    		autoSlide=false;
    		stopSlide();
    	}
    	ImageViewActivity.addRecentFile(currentPageSpec(), this);
    	saveRecents();
    	if(reopenRequested) {
    		reopenRequested=false;
    		if(content.getContentType()==11) content.close();
    	}
    	lastInteractionTime=0;
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	if(!fromMain && !unlocked) {
    		AppUtils.startLockScreen(this);
    		return;
    	}
    	try {
    		int orientation=MainActivity.orientation;
    		// An orientation of 4 or below 0 locks the current rotation instead of requesting one.
    		if(orientation>=0 && orientation!=4) setRequestedOrientation(orientation);
    		else AppUtils.lockRotation(this);
    		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
    		if(MainActivity.fullscreenMode==2) {
    			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    		}
    		if(MainActivity.keepScreenOn!=0) {
    			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			lastInteractionTime=SystemClock.uptimeMillis();
    		}
    		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		if(needsReopen) {
    			showNeedReopen();
    			recyclerView.setVisibility(View.GONE);
    			return;
    		}
    	} catch(Exception e) {
    		AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e), my.maru2.R.string.errormail_title);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    	// The timestamp tells onCreate that the next creation is a restore; the preferences are
    	// backed up as well.
    	bundle.putLong("destroy-temp", System.currentTimeMillis());
    	PrefsBackup.writeBackup(this, false, false);
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's locale after a configuration change.
		AppUtils.applyLocale(this);
    }
	// ConfirmDialog subclass that closeFile starts for local non-image files, or for any local
	// file when showDelete is 2. Each outcome either finishes with a result or clears
	// host.navigating.
	static class HorizontalDeleteCallback extends ConfirmDialog {
		final ImageRecycleViewHorizontal host;
		final Uri uri;
		final File bookmarkFile;
		final boolean keepOpen;

		HorizontalDeleteCallback(ImageRecycleViewHorizontal host, Activity activity, File file, boolean option, Uri uri, File bookmarkFile, boolean keepOpen) {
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
			this.host.navigating = false;
		}

		@Override
		public void onYesDismissed() {
			// Yes finishes as closed.
			this.host.finishWithResult(this.uri, true);
		}


		@Override
		public void onDeleteCancelled() {
			// Runs the finish task behind a waiting dialog, then frees closeFile for later calls.
			AppUtils.runWithWaitingDialog(this.host, new HorizontalDeleteFinishTask(this));
			this.host.navigating = false;
		}


		@Override
		public void onRewind() {
			// Rewind finishes as exited, so currentPageSpec records page 0.
			this.host.finishWithResult(this.uri, false);
			this.host.navigating = false;
		}

		/**
		 * Processes the bookmark file. Success sets dualView and MainActivity.listDirty, failure
		 * posts the notdeleted toast, and either way the activity finishes as closed.
		 */
		static final class HorizontalDeleteFinishTask implements Runnable {
			final HorizontalDeleteCallback callback;

			HorizontalDeleteFinishTask(HorizontalDeleteCallback callback) {
				this.callback = callback;
			}

			@Override
			public void run() {
				if (AppUtils.processBookmarkFile(this.callback.bookmarkFile, this.callback.host)) {
					this.callback.host.dualView = true;
					MainActivity.listDirty = true;
				} else {
					this.callback.host.runOnUiThread(new HorizontalShowToastTask(this));
				}

				this.callback.host.finishWithResult(this.callback.uri, true);
			}

			static final class HorizontalShowToastTask implements Runnable {
				final HorizontalDeleteFinishTask this$2;

				HorizontalShowToastTask(HorizontalDeleteFinishTask finishTask) {
					this.this$2 = finishTask;
				}

				@Override
				public void run() {
					Context context = this.this$2.callback.host;
					// Duration 1 is Toast.LENGTH_LONG.
					Toast.makeText(context, context.getString(R.string.notdeleted), 1).show();
				}
			}
		}
	}
}
