/*
 * Runs a screen over an open image reader for jumping to another page: a keypad, a wheel and/or a
 * seek bar, plus a list of stored bookmarks with a preview. The page source is the static instance
 * of the calling reader, chosen by the "class" extra, and every page query and move goes through
 * it. Seek input only records currentPage and lastSeekTime through markSeek; a polling loop
 * started in setupSeekControls later calls showPage on the UI thread. Bookmarks are read from
 * preferences under "bm-img-" plus the file path, and picking one sets targetPage and
 * selectedSubPage for the preview and for goTo. Menu buttons instead return an "action" code in
 * the result intent and finish.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import my.maru2.R;
import wheel.NumberWheelAdapter;
import wheel.TextWheelAdapter;
import wheel.WheelAdapter;

@SuppressLint("NewApi")
public class FSRecycleImageActivity extends ListActivity {
	Button collapseButton;
	ViewGroup garleLio;
	View spaceView;
	View bookmarkHead;
	View menusView;
	View bookmarkFoot;
	View bookmarkPanel;
	Button addBookButton;
	Button sortBookButton;
	TextView detailName;
	TextView seekTitle;
	TextView pageCounter;
	/**
	 * Taken in onCreate from the caller's static instance; the activity finishes at once if that
	 * is null, so later code may assume it is set.
	 */
	PageProvider pageSource;
	/**
	 * Read from pageSource.getIndex() on each resume; bounds the counters, the seek bar, the wheel
	 * and the keypad.
	 */
	int totalPages;
	/**
	 * shownPage is the last index showPage displayed, -1 until one is shown; targetPage is the
	 * 0-based page of the chosen bookmark, -1 when none, and goTo does nothing while it is
	 * negative.
	 */
	int shownPage = -1, targetPage = -1;
	/**
	 * Volatile because the polling loop reads it off the UI thread while seek listeners write it.
	 */
	volatile int currentPage = -1;
	View decorView;
	TextView numberInput;
	TextView infoPage;
	HeightAnimation expandAnimation;
	/**
	 * Milliseconds of the latest seek input; 0 means idle and a negative value ends the polling
	 * loop.
	 */
	volatile long lastSeekTime;
	/**
	 * Bumped for each polling loop started, so an older loop sees a different value and exits.
	 */
	volatile int seekLoopId;
	AbstractWheel wheel;
	SeekBar fastSeekBar;
	WheelAdapter wheelAdapter;
	FSImageView preview;
	boolean menuMode;

	int selectedSubPage;
	/**
	 * Index into bookmarks of the highlighted row; starts at 0, so the first entry is chosen by
	 * default.
	 */
	int selectedBookmark;
	/**
	 * Set by the rename callback and used up by the next reloadBookmarks to find and select the
	 * renamed entry.
	 */
	String pendingBookmarkName;
	/**
	 * From the "file" extra; when null no bookmarks are read and the list stays empty.
	 */
	String filePath;
	String callerClass;
	
	/**
	 * Synchronized with markSeek so a page switch never mixes with a half-written seek. An
	 * unchanged index returns early, which keeps the loop's repeated posts from redoing work.
	 */
	private synchronized void showPage(int pageIndex) {
		if (shownPage == pageIndex)
			return;
		
		pageSource.scrollToPage(pageIndex);
		
		updateCounters(pageIndex);
		
		int pageCount = pageSource.getCount();
		// The result is the index handed to getNameAt, derived from the page count and the page
		// index.
		int actIndex = ImageRecycleViewActivity.toContentIndex(pageCount, pageIndex);
		detailName.setText(pageSource.getNameAt(actIndex));
		
		shownPage = pageIndex;
	}
	
	/**
	 * Parses a spec of the form "object:sub", for example "12:1" gives object 12 and sub 1, while
	 * "12" gives sub 0, resolves its page number and name, then stores a bookmark whose callback
	 * reloads this list.
	 */
	private void openPageSpec(String bms) {
		final PageSource act = pageSource.getContent();
		String[] items = bms.split(":");
		int objectIndex = Integer.parseInt(items[0]);
		int subIndex = items.length > 1 ? Integer.parseInt(items[1]) : 0;
		Runnable onUpdate = new Runnable() {
			@Override
			public void run() {
				reloadBookmarks(getSharedPreferences("guelga-pref", 0));
			}
		};
		
		// When the content maps the object to a position, number and path come from the nested
		// source, replacing objectIndex; otherwise the content's own page path for that object is
		// used.
		BookmarkPosition bookmarkPosition = act.getPageAt(objectIndex);
		String name;
		if (bookmarkPosition != null) {
			// This local shadows the pageSource field only inside this branch.
			PageSource pageSource = act.getSource();
			objectIndex = pageSource.getPageNumber(bookmarkPosition);
			name = pageSource.getPagePath(bookmarkPosition);
		} else {
			name = act.getPagePath(act.getPage(objectIndex));
		}
		
		ImageViewView.addBookmark(this, act.getPath(), name, objectIndex, subIndex, onUpdate);
	}
	
	/**
	 * Runs on every resume. Control type 2 uses the keypad, 1 the wheel, 3 the wheel plus the seek
	 * bar, and any other value the seek bar alone.
	 */
	private void setupSeekControls() {
		totalPages = pageSource.getIndex();
		currentPage = pageSource.getPosition();
		updateCounters(currentPage);
		
		int pageCount = pageSource.getCount();
		int actIndex = ImageRecycleViewActivity.toContentIndex(pageCount, currentPage);
		detailName.setText(pageSource.getNameAt(actIndex));
		
		if (MainActivity.seekControlType == 2) {
			GridView gridview = (GridView) findViewById(R.id.gridview2);
			FSImageActivity.KeypadAdapter adapter = new FSImageActivity.KeypadAdapter(this) {
				@Override
				public void onKeyClick(Button b) {
					onKeypadPress(b);
				}
			};
			gridview.setAdapter(adapter);
	
			numberInput = (TextView) findViewById(R.id.number);
			numberInput.setTypeface(null, Typeface.BOLD);
		} else if (MainActivity.seekControlType == 1) {
			setupWheel();
		} else if (MainActivity.seekControlType == 3) {
			setupWheel();
			setupFastSeekBar();
		} else {
			setupFastSeekBar();
		}
		
		// The loop below exits once lastSeekTime goes negative (onDestroy, cls, goTo), or once a
		// later call here has started a newer loop.
		// onPause sets it to 0, which leaves the loop running but idle, because it acts only when
		// lastSeekTime > 0.
		if (MainActivity.seekControlType != 2) {
			// Incremented on the UI thread before the new loop starts, so the previous loop exits
			// within one 100 ms sleep.
			final int loopId = ++seekLoopId;
			// shows the seek position once it has been still for 100ms
			Runnable updateTask = new Runnable() {
				@Override
				public void run() {
					while (true) {
						if (lastSeekTime < 0 || loopId != seekLoopId) {
				    		break;
						}
						
						if (currentPage >=0 && lastSeekTime > 0) {
							long currentTime = System.currentTimeMillis();
							if ( (currentTime - lastSeekTime) > 100) {
								// While idle this posts on every pass; showPage's early return for
								// an unchanged index keeps that cheap.
								runOnUiThread(updatePageTask);
							}
						}
						
						// An interrupt is ignored; the exit checks run again on the next pass.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}
			};
			// The loop blocks in Thread.sleep, so it must not run on the UI thread.
			AppUtils.runInBackground(updateTask, this);
		}
	}
	
	/**
	 * Reads currentPage when it runs, so it shows the latest seek position rather than the one at
	 * posting time.
	 */
	Runnable updatePageTask = new Runnable() {
		@Override
		public void run() {
			showPage(currentPage);
		}
	};
	
	/**
	 * Created with the activity, so posted runnables run on the UI thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Clears and refills the shared bookmarks list from preferences, picks the selected entry's
	 * page, then refreshes the adapter and the preview.
	 */
	private void reloadBookmarks(SharedPreferences prefs) {
		bookmarks.clear();
		if (filePath != null) {
			String bookmark = prefs.getString("bm-img-" + filePath, null);
			// Reset first so that with no stored bookmarks goTo has no target.
			targetPage = -1;
			
			if (bookmark != null) {
				List<FileItem.TypedFileItem> bookmarkItems = FileActions2.parseEntries(this, new File(filePath), bookmark, true);
				FileActions2.sortEntries(bookmarkItems);
				if (pendingBookmarkName != null) {
					String namePrefix = pendingBookmarkName + ",";
					pendingBookmarkName = null;
					
					// Searches from the end, so the last match in sorted order wins. The comma in
					// the prefix stops "Ch1" from matching "Ch10,3:0".
					for (int i = bookmarkItems.size() - 1; i >= 0; i--) {
						FileItem.TypedFileItem item = bookmarkItems.get(i);
						if (item.getSummary().startsWith(namePrefix)) {
							selectedBookmark = i;
							break;
						}
					}
				}
				// Summaries look like "name,page:sub" or ",page:sub". The text after the last
				// comma is parsed, and the stored page is 1-based while targetPage is 0-based.
				String bookmarkEntry = bookmarkItems.get(selectedBookmark).getSummary();
				String bookmarkValue = bookmarkEntry.substring(bookmarkEntry.lastIndexOf(',')+1);
				String[] items = bookmarkValue.split(":");
				targetPage = Integer.parseInt(items[0]) - 1;
				if (items.length > 1) {
					selectedSubPage = Integer.parseInt(items[1]);
				} else {
					selectedSubPage = 0;
				}
				
				bookmarks.addAll(bookmarkItems);
			}
		}
		
		bookmarkPanel.setVisibility(View.VISIBLE);
		// The adapter is backed by the bookmarks list itself and is created once; later calls only
		// notify it.
		if (getListAdapter() == null) {
			setListAdapter(new BookmarkAdapter(this));
		} else {
			((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
		}
		
		// Before layout the preview has zero width or height and is left alone.
		if (preview.getWidth() < 1 || preview.getHeight() < 1) return;
		
		if (bookmarks.size() == 0) {
			preview.showEmpty();
		} else {
			preview.updatePage(targetPage, selectedSubPage);
		}
	}
	
	// bookmark adapter
	public class BookmarkAdapter extends ArrayAdapter<FileItem.TypedFileItem> {
	    private final Context context;

	    public BookmarkAdapter(final Context context) {
	        // The adapter wraps the bookmarks field, so in-place changes to that list show up
	        // after notifyDataSetChanged.
	        super(context, R.layout.file_row4, bookmarks);
	        this.context = context;
	    }

	    @Override
	    public View getView(final int position, final View convertView, final ViewGroup parent) {
	        View rowView = convertView;
	        ImageView iconView;
	        TextView labelView;
	        // A new row is inflated and gets a ViewHolder tag; a recycled row reuses its tag.
	        if (rowView == null) {
	            LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(R.layout.file_row4, parent, false);
	            
	            iconView = (ImageView) rowView.findViewById(R.id.icon);
	            labelView = (TextView) rowView.findViewById(R.id.fileno);
				labelView.setTextScaleX(0.8f);
	            rowView.setTag(new ViewHolder(iconView, labelView));
	        } else {
	        	ViewHolder holder = (ViewHolder) rowView.getTag();
	        	iconView = holder.icon;
	        	labelView = holder.label;
	        }
	        
	        Typeface font;
	        if (position == selectedBookmark) {
	        	// Bits 8–15 of showLast equal to 1 select the dark icon and black text; any other
	        	// value selects the light set.
	        	if ((MainActivity.showLast & 0xff00)==0x100) {
	        		iconView.setImageResource(R.drawable.bookmark_act_black);
	        		labelView.setTextColor(0xff000000);
	        	} else {
	        		iconView.setImageResource(R.drawable.bookmark_act);
	        		labelView.setTextColor(0xffffd387);
	        	}
	        	font = MainActivity.boldTypeface;
	        } else {
	        	if ((MainActivity.showLast & 0xff00)==0x100) {
	        		iconView.setImageResource(R.drawable.bookmark2white);
	        		labelView.setTextColor(0xff000000);
	        	} else {
	        		iconView.setImageResource(R.drawable.bookmark2);
	        		labelView.setTextColor(0xffffffff);
	        	}
	        	font = MainActivity.sansTypeface;
	        }
	        labelView.setTypeface(font);
	        
	        String str = bookmarks.get(position).getSummary();
	        int index = str.lastIndexOf(',');
	        
	        // A name before the comma is shown as is, so "Ch1,12:0" shows "Ch1". A leading comma
	        // is stripped and the page fields are formatted instead.
	        if (index > 0) {
	        	labelView.setText(str.substring(0, index));
	        } else {
	        	if (index==0) {
	        		str = str.substring(1);
	        	}
	        	
	        	String[] pieces = str.split(":");
	        	String pageStr = AppUtils.getOrdinal(FSRecycleImageActivity.this, Integer.parseInt(pieces[0]));
	       		String suffix = "";
	        	
	        	// With three fields the third is shown 1-based in brackets unless it is "-" or
	        	// "-1", so "12:0:2" gets "(3)" after the ordinal for 12; with two fields the side
	        	// label of the second field is added.
	        	if (pieces.length > 2) {
	        		if (!(pieces[2].equals("-") || pieces[2].equals("-1"))) {
	        			suffix = "(" + (Integer.parseInt(pieces[2])+1) + ")";
	        			pageStr += suffix;
	        		}
        		} else {
        			pageStr = AppUtils.getOrdinal(FSRecycleImageActivity.this, Integer.parseInt(pieces[0]));
        			if (pieces.length > 1) {
        				suffix = ImageViewView.sideLabel(Integer.parseInt(pieces[1]));
        				pageStr += suffix;
        			}
        		}
	        	labelView.setText(pageStr);
	        }
	        
	        return rowView;
	    }
	}
	
	/**
	 * Caches a row's icon and label; getView, onListItemClick and resetBookmarkHighlight read it
	 * from the row tag.
	 */
	static class ViewHolder {
        ImageView icon;
        TextView label;

        public ViewHolder(ImageView icon, TextView label) {
            this.icon = icon;
            this.label = label;
        }
    }
    // end bookmark adapter
	
	ArrayList<FileItem.TypedFileItem> bookmarks = new ArrayList<FileItem.TypedFileItem>();
	
	/**
	 * Writes the seek percentage title and the page counter, then copies the counter into the info
	 * header when one exists.
	 */
	private void updateCounters(int pageIndex) {
		// Zero pages would divide by zero below, so 0% is shown instead.
		if (totalPages == 0) {
			seekTitle.setText(getString(R.string.fastseek) + " 0%");
		} else if (pageIndex + 1 == totalPages) {
			seekTitle.setText(getString(R.string.fastseek) + " 100%");
		} else {
			// Integer math keeps one decimal: page index 4 of 30 gives 1000*5/30 = 166, and
			// 166/10f prints "16.6%".
			seekTitle.setText(getString(R.string.fastseek)
					+ " "
					+ (1000 * (pageIndex + 1) / totalPages / 10f)
					+ "%");
		}
		
		if (pageSource.getCount()>2) {
			// evenIndex is true for odd page indices. With getCount() 3 and seekControlType not 2,
			// page index 5 of 20 reads "3R/10". A count of 4 swaps the L/R letters.
			boolean evenIndex = pageIndex%2>0;
			// The keypad layout shows both the absolute and paired form: index 5 of 20 with count
			// 3 reads "6(3R)/20".
			if (MainActivity.seekControlType == 2 ) {
				if (pageSource.getCount() == 3) {
					pageCounter.setText((pageIndex + 1) + "(" + (pageIndex / 2 + 1) + (evenIndex?"R)/": "L)/") +totalPages);
				} else {
					pageCounter.setText((pageIndex + 1) + "(" + (pageIndex / 2 + 1) + (evenIndex?"L)/": "R)/") +totalPages);
				}
			} else {
				if (pageSource.getCount()==3) {
					pageCounter.setText((pageIndex / 2 + 1) + (evenIndex?"R/": "L/") + totalPages / 2);
				} else {
					pageCounter.setText((pageIndex / 2 + 1) + (evenIndex?"L/": "R/") + totalPages / 2);
				}
			}
		} else {
			// Counts of 2 or less give a plain counter, so index 5 of 20 reads "6/20".
			pageCounter.setText((pageIndex + 1) + "/" + totalPages);
		}
		
		if (infoPage != null)
			infoPage.setText(pageCounter.getText());
	}

	/**
	 * Attached to the bookmark head while the panel is collapsed, so a tap on the head closes the
	 * screen.
	 */
	final View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			cls(null);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initStorage(this);
		SharedPreferences prefs = getSharedPreferences("guelga-pref", 0);
		MainActivity.loadSettings(prefs);
		
		callerClass = getIntent().getStringExtra("class");
		if ("ImageRecycleViewHorizontal".equals(callerClass)) {
			pageSource = ImageRecycleViewHorizontal.instance;
			if (pageSource == null) {
				finish();
				// The return is needed because finish does not stop the rest of onCreate, which
				// depends on pageSource.
				return;
			}
		} else {
			pageSource = ImageRecycleViewActivity.instance;
			if (pageSource == null) {
				finish();
				return;
			}
		}

		AppUtils.applyTheme(this, true);

		// Control type 2 uses the keypad layout; every other type uses the wheel and seek bar
		// layout.
		setContentView(MainActivity.seekControlType == 2 ? R.layout.fastseekactivity2_no : R.layout.fastseekactivity2);
		preview = findViewById(R.id.preview);
		seekTitle = (TextView) findViewById(R.id.fastseektitle);
		pageCounter = (TextView) findViewById(R.id.fastseektitle2);
		detailName = findViewById(R.id.detailname);
		bookmarkHead = findViewById(R.id.bookmark_head);
		bookmarkFoot = findViewById(R.id.bookmark_foot);
		collapseButton = bookmarkHead.findViewById(R.id.collaps);
		addBookButton = bookmarkHead.findViewById(R.id.addbook);
		sortBookButton = bookmarkHead.findViewById(R.id.sortbook);
		bookmarkFoot.setBackgroundColor(AppUtils.getTransparentThemeColor(getResources()));
		bookmarkPanel = findViewById(R.id.bookmark);
		spaceView = findViewById(R.id.space);
		
		menusView = findViewById(R.id.menus);
		menuMode = getIntent().getBooleanExtra("menu", false);
		if (menuMode) {
			bookmarkHead.setVisibility(View.GONE);
			menusView.setVisibility(View.VISIBLE);
			// Bits 8–15 of menuButton equal to 3 swap the invert entry for the slide entry.
			if (((MainActivity.menuButton>>8) & 0xff) == 3) {
				findViewById(R.id.invertId).setVisibility(View.GONE);
				findViewById(R.id.slideId).setVisibility(View.VISIBLE);
			}
		}

		decorView = getWindow().getDecorView();
		if (MainActivity.fullscreenMode>0) {
			getWindow().setFlags(1024, 1024);

			if (MainActivity.fullscreenMode==2) {
				// In mode 2, when the navigation-hide bit clears, the same flags onResume sets are
				// applied again.
				decorView.setOnSystemUiVisibilityChangeListener
						(new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
								if ((visibility & flag) == 0) {
									decorView.setSystemUiVisibility(4098);
								}
							}
						});
			}
		}

		garleLio = findViewById(R.id.garlelio);
		garleLio.setVisibility(View.VISIBLE);
		
		// Read before reloadBookmarks, which needs it for the preference key.
		filePath = getIntent().getStringExtra("file");
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showBookmarkMenu((FileItem.TypedFileItem) parent.getItemAtPosition(position));
				return true;
			}
		});
		
		// The first load happens here; onResume later only sets up the seek controls.
		reloadBookmarks(getSharedPreferences("guelga-pref", 0));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A negative value ends the polling loop.
		lastSeekTime = -1;
		if (adView!=null) {
			adView.cancelPending();
			adView = null;
		}
	}
	
	@Override 
	protected void onListItemClick(ListView listView, final View clicked, final int position, long id) {
		if (selectedBookmark == position) {
			goTo(null);
		} else {
			resetBookmarkHighlight(listView, clicked);
			
			FileItem.TypedFileItem entry = (FileItem.TypedFileItem) listView.getItemAtPosition(position);
	        String str = entry.getSummary();
	        // For "Ch1,12:0" the value after the last comma gives targetPage 11 and
	        // selectedSubPage 0.
	        String bookmarkInfo = str.substring(str.lastIndexOf(',') + 1);
	        
	        selectedBookmark = position;
	        
	        String[] items = bookmarkInfo.split(":");
			targetPage = Integer.parseInt(items[0]) - 1;
			if (items.length > 1) {
				selectedSubPage = Integer.parseInt(items[1]);
			} else {
				selectedSubPage = 0;
			}
			
			// The highlight and preview update run through the handler after this click handling
			// returns.
			handler.post(new Runnable() {
				public void run() {
					ViewHolder holder = (ViewHolder) clicked.getTag();
					if ((MainActivity.showLast & 0xff00)==0x100) {
						holder.icon.setImageResource(R.drawable.bookmark_act_black);
		        		holder.label.setTextColor(0xff000000);
		        	} else {
		        		holder.icon.setImageResource(R.drawable.bookmark_act);
		        		holder.label.setTextColor(0xffffd387);
		        	}
		        	holder.label.setTypeface(MainActivity.boldTypeface);
			        preview.updatePage(targetPage, selectedSubPage);
				}
			});
			
		}
	}
	
	/**
	 * Only rows currently on screen are reset; rows scrolled in later get their state from getView
	 * through selectedBookmark.
	 */
	private void resetBookmarkHighlight(ListView listView, final View clicked) {
		for (int i=0; i<listView.getChildCount(); i++) {
			View view = listView.getChildAt(i);
			if (view == clicked) {
				continue;
			}
			
			ViewHolder holder = (ViewHolder) view.getTag();
			if ((MainActivity.showLast & 0xff00)==0x100) {
				holder.icon.setImageResource(R.drawable.bookmark2white);
	    		holder.label.setTextColor(0xff000000);
	    	} else {
	    		holder.icon.setImageResource(R.drawable.bookmark2);
	    		holder.label.setTextColor(0xffffffff);
	    	}
	    	holder.label.setTypeface(MainActivity.sansTypeface);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// 0 leaves the polling loop alive but idle until the next resume starts a new one.
		lastSeekTime = 0;
		// Hands the last shown page back to the source; this is still -1 if nothing was shown on
		// this screen.
		pageSource.select(shownPage);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The cast requires the page source to be an Activity. Any failure in this setup is
			// sent as an error report instead of being thrown.
			ShareUtils.applyRequestedOrientation(this, (Activity) pageSource);
			AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
			if (MainActivity.fullscreenMode==2)
				decorView.setSystemUiVisibility(4098);
			setupSeekControls();
		} catch (Exception e) {
			String stackTrace = AppUtils.getStackTraceString(e);
			AppUtils.sendErrorReport(this, stackTrace, R.string.errormail_title);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			startAd();
		} else {
			if (adView!=null) {
				adView.cancelPending();
				adView = null;
			}
		}
	}

	/**
	 * Builds the expand animation only once. h1 is the preview height plus the status height when
	 * the status bar shows, and hp is that status height or 1 when it is hidden: a preview of 800
	 * with a status height of 24 gives 824 and 24. expand needs this animation, so this must run
	 * before it.
	 */
	void setupBookmarkPanel() {
		if (expandAnimation == null) {
			int h1 = preview.getHeight();
			Resources r = getResources();
			int hp = (int) r.getDimension(R.dimen.maru_status_height);
			if ((MainActivity.statusBar & 0xff)==0) {
				hp = 1;
			} else {
				h1 += hp;
			}

			ViewGroup.LayoutParams lp = spaceView.getLayoutParams();
			// Collapsed, low byte 0, sets the spacer to h1 and hides add and sort; expanded sets
			// it to hp.
			if ((MainActivity.expandInfo & 0xff)==0) {
				lp.height = h1;
				addBookButton.setVisibility(View.INVISIBLE);
				sortBookButton.setVisibility(View.INVISIBLE);
				collapseButton.setText(getString(R.string.bookmark2) + " \u25B2");
				collapseButton.setBackgroundResource(AppUtils.getThemeIconId());
				bookmarkHead.setBackgroundColor(0);
				bookmarkHead.setOnClickListener(closeListener);
			} else {
				lp.height = hp;
				collapseButton.setText(getString(R.string.bookmark2) + " \u25BC");
				bookmarkHead.setBackgroundColor(AppUtils.getTransparentThemeColor(r));
				bookmarkHead.setOnClickListener(null);
				if (menuMode) {
					bookmarkFoot.setVisibility(View.GONE);
				}
			}
			spaceView.setLayoutParams(lp);

			// Animates the spacer between h1 and hp over 300; onFinished sets the header to match
			// the state expand has just stored.
			expandAnimation = new HeightAnimation(spaceView, 300, h1, hp) {
				@Override
				public void onFinished() {
					if ((MainActivity.expandInfo & 0xff) > 0) {
						collapseButton.setText(getString(R.string.bookmark2) + " \u25BC");
						addBookButton.setVisibility(View.VISIBLE);
						sortBookButton.setVisibility(View.VISIBLE);
						bookmarkHead.setOnClickListener(null);
					} else {
						collapseButton.setText(getString(R.string.bookmark2) + " \u25B2");
						collapseButton.setBackgroundResource(AppUtils.getThemeIconId());
						bookmarkHead.setBackgroundColor(0);

						addBookButton.setVisibility(View.INVISIBLE);
						sortBookButton.setVisibility(View.INVISIBLE);
						bookmarkHead.setOnClickListener(closeListener);
					}
					bookmarkHead.invalidate();
				}
			};
		}
	}

	/**
	 * Progress runs from 0 to totalPages-1, matching the 0-based page index.
	 */
	void setupFastSeekBar() {
		fastSeekBar = (SeekBar) findViewById(R.id.fastseek);
		fastSeekBar.setVisibility(View.VISIBLE);
		
		fastSeekBar.setMax(totalPages - 1);
		fastSeekBar.setProgress(currentPage);
		fastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user moves are recorded; the wheel listener's setProgress calls arrive with
				// fromUser false, so the two controls do not echo each other.
				if (fromUser) {
					markSeek(progress);
					if (wheel != null) {
						wheel.setCurrentItem(progress);
					}
				}
			}
		});
	}

	/**
	 * The only writer for seek input; stamping the time restarts the 100 ms idle wait.
	 */
	private synchronized void markSeek(int progress) {
		currentPage = progress;
		lastSeekTime = System.currentTimeMillis();
	}
	
	/**
	 * Builds the wheel adapter anew on each call but adds the change listener only on the first,
	 * since the same wheel view is found each time.
	 */
	void setupWheel() {
		boolean firstSetup = wheel == null;
		wheel = (AbstractWheel) findViewById(R.id.fastseek2);
		wheel.setVisibility(View.VISIBLE);
		
		// A count of 3 or 4 gives totalPages/2 paired items labelled L/R or R/L; other counts
		// number 1 to totalPages.
		if (pageSource.getCount()==3) {
			wheelAdapter = new TextWheelAdapter(this, 1, totalPages/2, new String[] {"L", "R"});
		} else if (pageSource.getCount()==4) {
			wheelAdapter = new TextWheelAdapter(this, 1, totalPages/2, new String[] {"R", "L"});
		} else {
			wheelAdapter = new NumberWheelAdapter(this, 1, totalPages);
		}
		wheelAdapter.setItemResource(R.layout.wheel_text);
		wheelAdapter.setItemTextResource(R.id.text);
		wheelAdapter.setTextSize(18);
		wheel.setViewAdapter(wheelAdapter);
		wheel.setCurrentItem(currentPage);

		if (firstSetup) wheel.addChangingListener(new antistatic.spinnerwheel.OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue,
					int newValue) {
				synchronized (FSRecycleImageActivity.this) {
					markSeek(newValue);
					if (fastSeekBar!=null)
							fastSeekBar.setProgress(newValue);
				}
			}
		});
	}
	
	/**
	 * Cancels any earlier banner before fetching a new one.
	 */
	public void startAd() {
		if (adView != null) {
			adView.cancelPending();
		}
		
		adView = AdBannerManager.getInstance(FSRecycleImageActivity.this, garleLio, true);
		adView.resume();
	}
	
	AdBannerManager adView;
	
	/**
	 * Stops the polling loop and closes without moving the reader.
	 */
	public void cls(View view) {
		lastSeekTime = -1;
		
		finish();
	}
	
	/**
	 * Does nothing until a bookmark has set targetPage. For content type 2 the page is turned into
	 * a split count first; otherwise it is passed as is.
	 */
	public void goTo(View view) {
		if (targetPage >= 0) {
			lastSeekTime = -1;
			
			PageSource act = pageSource.getContent();
			int targetSection;
			if (act.getContentType() == 2) {
				targetSection = ((SplitPageSource) act).countSplits(targetPage, false);
			} else {
				targetSection = targetPage;
			}
			pageSource.move(targetSection, selectedSubPage);
			finish();
		}
	}
	
	/**
	 * Only document extensions accept bookmarks. With several names that map to more than one
	 * distinct position the user picks one from a list; if they all share a position the first is
	 * used, and no names adds nothing.
	 */
	public void addbook(View view) {
		if (!AppUtils.isDocumentExtension(AppUtils.getExtension(pageSource.getContent().getName()))) {
			new MessageDialog(this, getString(R.string.info), getString(R.string.notzip), false, false).resizeDialog();
			return;
		}
		
		final String[] bms = pageSource.getNames();
		String name = null;
		if (bms.length == 1) {
			name = bms[0];
		} else if (bms.length > 1) {
			String[] choices = new String[bms.length];
			HashSet<BookmarkPosition> positions = new HashSet<BookmarkPosition>();
			PageSource act = pageSource.getContent();
			
			for (int i=0; i<bms.length; i++) {
				choices[i] = FSImageActivity.formatPageLabel(this, bms[i], 1);
				positions.add(act.getPageAt(Integer.parseInt(bms[i].split(":")[0])));
			}
			
			if (positions.size() != 1) {
				new ListDialog(this, getString(R.string.addbookmark3), choices, 0) {
					@Override
					public void onChosen() {
						openPageSpec(bms[selectedIndex]);
					}
				}.showDialog();
				return;
			}
			
			name = bms[0];
		}
		
		if (name != null) openPageSpec(name);
	}
	
	/**
	 * This and the other action buttons below put a fixed action code in the result intent for the
	 * caller and close the screen.
	 */
	public void showPageOrder(View view) {
		Intent data = new Intent();
		data.putExtra("action", 4);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	/**
	 * Leaves menu mode in place by showing the bookmark head and foot and hiding the menus.
	 */
	public void showImageSearch2(View view) {
		bookmarkHead.setVisibility(View.VISIBLE);
		bookmarkFoot.setVisibility(View.VISIBLE);
		menusView.setVisibility(View.GONE);
	}
	
	public void showInvert(View view) {
		Intent data = new Intent();
		data.putExtra("action", 3);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	public void showOrient(View view) {
		Intent data = new Intent();
		data.putExtra("action", 5);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	public void showCropImage(View view) {
		Intent data = new Intent();
		data.putExtra("action", 2);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	/**
	 * Falls back to "ImageRecycleViewActivity" when no class extra was given.
	 */
	public void showSettings(View view) {
		finish();
		MainActivity.startPrefActivity(this, callerClass == null ? "ImageRecycleViewActivity" : callerClass);
	}
	
	public void showSlide(View view) {
		Intent data = new Intent();
		data.putExtra("action", 12);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	public void showMore(View view) {
		Intent data = new Intent();
		data.putExtra("action", 10);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	public void expand(View view) {
		if ((MainActivity.expandInfo & 0xff) > 0) {
			// Low byte of expandInfo: 0 means collapsed, 1 means expanded. The upper bits
			// are kept. Mode 1 runs the animation toward the collapsed state.
			expandAnimation.setMode(1);
			spaceView.startAnimation(expandAnimation);
			MainActivity.expandInfo &= 0xffffff00;
		} else {
			// Pins the button to its current measured width before its background is cleared.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) collapseButton.getLayoutParams();
			lp.width = collapseButton.getWidth();
			collapseButton.setLayoutParams(lp);
			collapseButton.setBackgroundResource(0);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentThemeColor(getResources()));
			
			expandAnimation.setMode(0);
			spaceView.startAnimation(expandAnimation);
			MainActivity.expandInfo = (MainActivity.expandInfo & 0xffffff00) | 1;
		}
	}
	
	/**
	 * Opens the help page in an external viewer with no transition animation.
	 */
	public void goHelp(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/help"));
		intent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION
		);
		startActivity(intent);
	}
	
	/**
	 * Fills the header with the time, the file name, the page title and a battery icon.
	 */
	void showInfoHeader() {
		// The info header is filled in only when the low byte of statusBar is 0.
		if ((MainActivity.statusBar & 0xff)==0) {
			View header = findViewById(R.id.ihead);
			TextView itime = (TextView) header.findViewById(R.id.itime);
			infoPage = (TextView) header.findViewById(R.id.ipage);
			infoPage.setText(pageSource.getTitleAt(8));
			TextView ifile = (TextView) header.findViewById(R.id.ifile);
			
			itime.setText(AppUtils.getTimeFormat().format(new Date()));
			ifile.setText(pageSource.getContent().getName());

			ImageView ibattery = (ImageView) header.findViewById(R.id.ibattery);
			Bitmap bat = IconBitmaps.buildProgressIcon(this, ImageViewActivity.getTextColor(), MainActivity.batteryLevel);
			ibattery.setImageBitmap(bat);
			
			header.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * "C" deletes one character, "Go" or "G" jumps, and any other key appends a digit. The
	 * 10-character cap keeps at most 9 digits, which always fit in an int, and a value of 0 is
	 * refused, so no leading zero is accepted. Typing "1", "2" then Go with 20 pages calls
	 * showPage(11).
	 */
	void onKeypadPress(Button b) {
		if (numberInput == null) return;
		
		String key = b.getText().toString();
		String text = numberInput.getText().toString();
		
		if (key.equals("C")) {
			if (text.length() <= 0) return;
			
			// Back under 8 characters the normal 16 dip size returns; above 7 it shrinks to 13.
			if (text.length() - 1 < 8) {
				numberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}
			text = text.substring(0, text.length() - 1);
		} else if (key.equals("Go") || key.equals("G")) {
			if (text.length() <= 0) return;
			
			int pageNo = Integer.parseInt(text);
			if (pageNo <= 0) return;
			
			if (pageNo > totalPages) {
				Toast.makeText(this, R.string.outofrange, Toast.LENGTH_SHORT).show();
			} else {
				showPage(pageNo-1);
			}
			
			text = "";
		} else {
			String next = text + key;
			if (next.length() >= 10) return;
			
			if (Integer.parseInt(next) > 0) {
				text = next;
			} else {
				return;
			}
			
			if (text.length() > 7) {
				numberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			}
		}
		
		numberInput.setText(text);
	}
	
	/**
	 * The sort choice lives in bits 16–23 of sortFlags, so 0x00020000 means index 2. A new choice
	 * is written back with the other bits kept, then the list is reloaded and saved.
	 */
	public void sortbook(View view) {
		String[] sorters = new String[] {
			getString(R.string.sort_add), 
			getString(R.string.bm_pos_up2),
			getString(R.string.bm_name_up2)
		};
		int sortIndex = (MainActivity.sortFlags >> 16) & 0xff;
		
		new ListDialog(this, getString(R.string.bmsort), sorters, sortIndex) { 
			public void onChosen() {
				if (selectedIndex == sortIndex)
					return;
				
				MainActivity.sortFlags = (selectedIndex << 16) | (MainActivity.sortFlags & 0xff00ffff);
				reloadBookmarks(getSharedPreferences("guelga-pref", 0));
				MainActivity.savePreferences(FSRecycleImageActivity.this);

				if (selectedIndex==2 && !MainActivity.nameSortUsed) {
					MainActivity.nameSortUsed = true;
				}
			}
		}.showDialog();
	}
	
	/**
	 * With no bookmarks only a toast is shown; otherwise the selected entry's menu opens.
	 */
	void onImageLongClick() {
		if (bookmarks.size() == 0) {
			Toast.makeText(this, R.string.nobookmark, Toast.LENGTH_SHORT).show();
        	return;
		}
		
		if (selectedBookmark < bookmarks.size())
			showBookmarkMenu(bookmarks.get(selectedBookmark));
	}
	
	/**
	 * Entries of type 1 offer adding a name and others offer renaming; the second item deletes.
	 * Deleting resets the selection to the first entry, while renaming stores the new name so the
	 * reload selects it.
	 */
	void showBookmarkMenu(final FileItem.TypedFileItem item) {
		AppUtils.vibrateShort(this);
		
		final int type = item.getType();
		String[] bms = new String[2];
		if (type == 1) {
			bms[0] = getString(R.string.addname2bm);
			bms[1] = getString(R.string.deletebm);
		} else {
			bms[0] = getString(R.string.rename2bm);
			bms[1] = getString(R.string.deletebm);
		}
		
		new ListDialog(this, getString(R.string.selectact), bms, -1) {
			public void onChosen() {
				final File parent = new File(filePath);
				if (this.selectedIndex == 1) {
					FileActions2.confirmDeleteBookmark(FSRecycleImageActivity.this, item, parent, type, new Runnable() {
						@Override
						public void run() {
							selectedBookmark = 0;
							reloadBookmarks(getSharedPreferences("guelga-pref", 0));
						}
					});
				} else {
					FileActions2.RenameCallback renameCallback = new FileActions2.RenameCallback() {
						@Override
						public void onNameChosen(String newName) {
							pendingBookmarkName = newName;
							reloadBookmarks(getSharedPreferences("guelga-pref", 0));
						}
					};
					
					FileActions2.showBookmarkNameDialog(FSRecycleImageActivity.this, item, parent, type, 
							getString(type == 1 ? R.string.addname2bm : R.string.rename2bm), 
							renameCallback);
				}
			}
		}.showDialog();
	}
}
