/*
 * Runs a translucent overlay on top of the text reader that offers fast page seeking, a bookmark
 * list, a chapter list and a menu of reader actions. Every reader call is routed by the "class"
 * extra: "TextRecycleViewActivity" goes to that activity's static instance, and any other value
 * goes to TextViewActivity.activeInstance, whose presence onCreate checks before building views.
 * onResume calls refreshView, which builds the wheel, keypad or slider and starts a background
 * loop that applies wheel positions after 100 ms of rest, coordinated through seekTime,
 * pendingSeek and seekLoopId. The panel mode lives in MainActivity.expandInfo: bits 8-15 are 0 for
 * collapsed, 0x0100 for bookmarks and 0x0200 for chapters, and bits 16-23 are 0x010000 for inner
 * chapters; expand, expand2, loadBookmarks and the chapter buttons read and write these bits. Menu
 * buttons either finish with an "action" result code or finish and call the reader directly.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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
import wheel.NumberWheelAdapter;
import wheel.WheelAdapter;

@SuppressLint("NewApi")
public class FSTextActivity extends ListActivity {
	/**
	 * Banner loader shown in the garleLio container; startAd replaces it on each window focus
	 * gain, and focus loss and onDestroy cancel and drop it.
	 */
	AdBannerManager adLoader;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// 0x0100: bookmark list is shown, 0x0200: chapter list is shown
		if ((MainActivity.expandInfo & 0xff00) == 0x0100) {
			openBookmark(l, position);
		} else if ((MainActivity.expandInfo & 0xff00) == 0x0200) {
			openChapter(l, position);
		}
	}

	/**
	 * Decodes a bookmark summary into an optional embedded file name, a page, a second number m1
	 * and a line of text, then closes this overlay and asks the reader to go there. Example:
	 * "x,12,340 Hello" gives page 12, m1 340 and line "Hello"; "x,12 Hello" gives page 12 and m1
	 * 0.
	 */
	private void openBookmark(ListView l, int position) {
		FileItem.TypedFileItem fileItem = (FileItem.TypedFileItem) l.getItemAtPosition(position);
		String text = fileItem.getSummary();
		
		String embeddedFileName = null;
		// The file name prefix exists only when RECORD_SEPARATOR sits after position 0; the rest
		// of the summary starts one character past it, so the separator itself is dropped.
		int embeddedFileNameLength = text.indexOf(TextPageView.RECORD_SEPARATOR);
		if (embeddedFileNameLength > 0) {
			embeddedFileName = text.substring(0, embeddedFileNameLength);
			text = text.substring(embeddedFileNameLength + 1);
		}
		
		// The position token runs up to the first space; everything after that space is the stored
		// line of text.
		int index = text.indexOf(' ');
		String pos = text.substring(0, index);
		String line = text.substring(index + 1);

		// Drops the first comma-separated field, which is not used here; what remains is "page" or
		// "page,m1".
		pos = pos.substring(pos.indexOf(',') + 1);
		int b = pos.indexOf(',');

		int m1 = 0;
		int page = 0;
		// A field that is not an integer shows the bookmark error toast and leaves the overlay
		// open without moving the reader.
		try {
			if (b > 0) {
				m1 = Integer.parseInt(pos.substring(b + 1));
				pos = pos.substring(0, b);
				page = Integer.parseInt(pos);
			} else {
				page = Integer.parseInt(pos);
			}
		} catch (Exception ex) {
			Toast.makeText(this, R.string.bookmark_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// -1 ends the seek loop so it cannot post a queued page over the bookmark position the
		// reader is about to open.
		seekTime = -1;
		finish();
		
		if (embeddedFileName != null) {
			openPositionInFile(embeddedFileName, page, m1, line);
		} else {
			openPosition(page, m1, line);
		}
	}
	
	/**
	 * Page queries and jumps go to the recycle-view reader only when className equals
	 * "TextRecycleViewActivity"; any other value, null included, goes to
	 * TextViewActivity.activeInstance.
	 */
	private int currentPage() {
		return "TextRecycleViewActivity".equals(className)
				? TextRecycleViewActivity.instance.currentPageIndex()
				: TextViewActivity.activeInstance.textView.getCurrentPage();
	}
	
	private int totalPages() {
		return "TextRecycleViewActivity".equals(className)
				? TextRecycleViewActivity.instance.pageCount
				: TextViewActivity.activeInstance.textView.getPageCount();
	}
	
	private DocumentSource currentSource() {
		return "TextRecycleViewActivity".equals(className)
				? TextRecycleViewActivity.instance.textSource
				: TextViewActivity.activeInstance.textView.document;
	}
	
	/**
	 * Returns whether the reader found the chapter marker; openChapter uses false to keep the
	 * overlay open and show a message.
	 */
	private boolean jumpToText(String marker) {
		return "TextRecycleViewActivity".equals(className)
				? TextRecycleViewActivity.instance.openChapter(marker)
				: TextViewActivity.activeInstance.textView.switchFile(marker);
	}
	
	/**
	 * Chapter rows are tab-separated; field 2 is the marker sent to the reader and field 1 is the
	 * title put into the notext3 message in place of "{0}".
	 */
	private void openChapter(ListView l, int position) {
		String file = (String) l.getItemAtPosition(position);
		String[] strs = file.split("\t");
		if (jumpToText(strs[2])) {
			seekTime = -1;
			finish();
		} else {
			String msg = getString(R.string.notext3);
			Toast.makeText(this, msg.replace("{0}", strs[1]), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Document URI from the "file" extra; its path name is the key suffix under which bookmarks
	 * are stored and the base file for bookmark edits.
	 */
	Uri fileUri;
	View decorView;
	/**
	 * Shared with the seek loop: -1 ends it, 0 holds it idle, and any other value is the time in
	 * milliseconds of the last wheel change.
	 */
	volatile long seekTime;
	/**
	 * Incremented by each refreshView; a loop whose captured id no longer matches returns, so only
	 * the newest loop keeps running.
	 */
	volatile int seekLoopId;
	/**
	 * Keypad entry field, set only in keypad seek mode; onNumberKey does nothing while it is null.
	 */
	TextView numberView;
	
	/**
	 * Finds the row of bookmarkRows that belongs to the file the reader is showing, for
	 * highlighting and scrolling; -1 means none. It searches only while the chapter list is open.
	 */
	private int findBookmarkIndex() {
		int y = -1;
		if ((MainActivity.expandInfo & 0xff00) != 0x0200)
			return y;
		
		DocumentSource doc = currentSource();
		// Inner chapter rows name their file inside field 1 between the first '#' and the next
		// ')'; for example "Intro(#ch1.xhtml)" yields "ch1.xhtml", which is compared with
		// doc.getPath(). A '#' at position 0 or a missing ')' never matches.
		if ((MainActivity.expandInfo & 0xff0000) == 0x010000
				&& doc instanceof BookReader) {
			int SZ = bookmarkRows.size();
			int filenameLength = 0;
			int filenameLength2 = 0;
			String fullpath = doc.getPath();
			for (int m = SZ, m0 = 0; m0 < m; m0++) {
				String s = bookmarkRows.get(m0);
				String[] strs = s.split("\t");
				// the path is stored between '#' and ')'
				filenameLength = strs[1].indexOf('#');
				filenameLength2 = strs[1].indexOf(')', filenameLength + 1);
				if (filenameLength > 0 && filenameLength2 > 0
						&& strs[1].substring(filenameLength + 1,
								filenameLength2).equals(fullpath)) {
					y = m0;
					break;
				}
			}
		} else if (doc instanceof ArchiveSource) {
			// Otherwise only an ArchiveSource is searched, where field 1 must equal the source
			// path exactly; the first matching row wins.
			int SZ = bookmarkRows.size();
			String fullpath = doc.getPath();
			for (int m = SZ, m0 = 0; m0 < m; m0++) {
				String s = bookmarkRows.get(m0);
				String[] strs = s.split("\t");
				if (strs[1].equals(fullpath)) {
					y = m0;
					break;
				}
			}
		}
		
		return y;
	}

	String className;
	/**
	 * Zero-based page chosen on the wheel and not yet applied; it stays -1 until the first change,
	 * so the loop posts nothing before that.
	 */
	int pendingSeek = -1;
	/**
	 * Posted to the UI thread by the seek loop; applies pendingSeek through showSeekProgress while
	 * holding the activity's lock.
	 */
	Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (FSTextActivity.this) {
				showSeekProgress(pendingSeek);
			}
		}
	};
	
	/**
	 * Moves the reader to a zero-based page and updates the title and the "n/total" subtitle.
	 * Progress is kept to tenths: page index 4 of 300 gives pageNo 5, then 5000/300 = 16 by
	 * integer division, so 1.6%.
	 */
	private void showSeekProgress(int pageIndex) {
		CharSequence text = "-/-";
		int total = pageCount;
		if (total == 0) {
			titleView.setText(getString(R.string.fastseek) + " 0%");
		} else {
			int pageNo = pageIndex + 1;
			int hundred = pageNo * 1000 / total;
			float p = hundred / 10f;
			DocumentSource doc;
			if ("TextRecycleViewActivity".equals(className)) {
				TextRecycleViewActivity.instance.scrollToPage(pageIndex);
				doc = TextRecycleViewActivity.instance.textSource;
			} else {
				TextViewActivity.activeInstance.textView.setView(pageIndex);
				doc = TextViewActivity.activeInstance.textView.document;
			}
			// The source may map page progress to its own progress; when the two differ, both are
			// shown, such as "12.5%(30.0%)", through formatSeekText.
			float displayProgress = doc.mapProgress(p);
			if (displayProgress == p) {
				// Writes "100%" instead of the float's "100.0%".
				String label = p == 100 ? "100%" : p + "%";
				titleView.setText(getString(R.string.fastseek) + " " + label);
			} else {
				titleView.setText(formatSeekText(p, displayProgress));
			}
			text = pageNo + "/" + pageCount;
		}
		subtitleView.setText(text);
		// The info header's page field exists only after updateInfoHeader has run, hence the null
		// check.
		if (pageInfoView != null) {
			pageInfoView.setText(subtitleView.getText());
		}
	}
	
	/**
	 * Records the wheel's page and the time of the change; the loop applies it only after 100 ms
	 * pass without a newer change.
	 */
	private void setPendingSeek(int pageIndex) {
		pendingSeek = pageIndex;
		seekTime = System.currentTimeMillis();
	}
	
	/**
	 * Called on each resume. It shows the reader's current page the same way showSeekProgress
	 * does, without scrolling the recycle-view reader, then builds the seek control chosen by
	 * MainActivity.seekMode and starts a fresh seek loop.
	 */
	private void refreshView() {
		int pageIndex = currentPage();
		CharSequence text = "-/-";
		int total = pageCount;
		if (total == 0) {
			titleView.setText(getString(R.string.fastseek) + " 0%");
		} else {
			int pageNo = pageIndex + 1;
			int hundred = pageNo * 1000 / total;
			float p = hundred / 10f;
			DocumentSource doc;
			if ("TextRecycleViewActivity".equals(className)) {
				doc = TextRecycleViewActivity.instance.textSource;
			} else {
				TextViewActivity.activeInstance.textView.setView(pageIndex);
				doc = TextViewActivity.activeInstance.textView.document;
			}
			float displayProgress = doc.mapProgress(p);
			if (displayProgress == p) {
				String label = p == 100 ? "100%" : p + "%";
				titleView.setText(getString(R.string.fastseek) + " " + label);
			} else {
				titleView.setText(formatSeekText(p, displayProgress));
			}
			text = pageNo + "/" + pageCount;
		}
		subtitleView.setText(text);

		// seek mode: 1 wheel, 2 keypad, 3 wheel and slider, otherwise slider
		int m = MainActivity.seekMode;
		if (m == 2) {
			GridView gv = (GridView) findViewById(R.id.gridview2);
			// The keypad grid forwards each key to onNumberKey, which builds and parses the typed
			// number.
			gv.setAdapter(new FSImageActivity.KeypadAdapter(this) {
				@Override
				public void onKeyClick(Button b2) {
					onNumberKey(b2);
				}
			});
			numberView = (TextView) findViewById(R.id.number);
			numberView.setTypeface(null, Typeface.BOLD);
		} else if (m == 1) {
			setupWheel(pageIndex);
		} else if (m == 3) {
			setupWheel(pageIndex);
			setupSeekBar(pageIndex);
		} else {
			setupSeekBar(pageIndex);
		}
		
		// applies the last wheel position once it has rested for 100 ms
		final int loopId = ++seekLoopId;
		AppUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				// A page is posted only while a pending page exists, the screen is not paused
				// (seekTime 0), and more than 100 ms have passed since the last wheel change. A
				// seekTime of -1, or a newer loop started on a later resume, ends it.
				while (true) {
					if (seekTime < 0 || loopId != seekLoopId) return;
					if (pendingSeek >= 0) {
						if (seekTime != 0) {
							long t1 = System.currentTimeMillis();
							if (t1 - seekTime > 100) {
								runOnUiThread(seekRunnable);
							}
						}
					}
					// The loop polls every 100 ms, so a wheel position is applied roughly 100 to
					// 200 ms after its last change.
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {

					}
				}
			}
		}, this);
	}

	/**
	 * Cancels any pending work of the previous loader before fetching one for garleLio and
	 * resuming it.
	 */
	public void startAd() {
		if (adLoader != null) {
			adLoader.cancelPending();
		}
		adLoader = AdBannerManager.getInstance(this, garleLio, true);
		adLoader.resume();
	}

	/**
	 * Entries of the bookmark list; BookmarkAdapter is backed by this list, so loadBookmarks
	 * refills it in place.
	 */
	ArrayList<FileItem.TypedFileItem> bookmarks = new ArrayList<>();
	/**
	 * Tab-separated rows of the chapter list, taken from chapters or innerChapters; ChapterAdapter
	 * is backed by it, so the chapter buttons clear and refill it and then notify the adapter.
	 */
	ArrayList<String> bookmarkRows = new ArrayList<>();
	TextView titleView, subtitleView, pageInfoView;
	/**
	 * pageCount is the total read from the reader in onCreate; bookmarkIndex is the chapter row to
	 * highlight and scroll to, or -1 for none.
	 */
	int pageCount, bookmarkIndex;
	ViewGroup garleLio;
	Button collapseButton, addBookButton, collapseButton2, sortBookButton;
	RadioButton basicChapterButton, innerChapterButton;
	ListView listView;
	AbstractWheel wheel;
	SeekBar seekBar;
	View menusView, bookmarkHead, bookmarkFoot, spaceView, noBookmarkView, bookmarkView;
	/**
	 * Built once on first window focus; expand and expand2 reuse it, with mode 1 to collapse and
	 * mode 0 to open.
	 */
	HeightAnimation expandAnimation;
	/**
	 * Set from the "menu" extra; shows the action menu in place of the bookmark header and keeps
	 * the footer hidden when a list opens.
	 */
	boolean menuMode;
	LayoutInflater inflater;
	/**
	 * chapters holds the source's chapter rows, and null hides the chapter button; innerChapters
	 * comes from BookReader.buildChapterList and is non-null only for book sources that return a
	 * list.
	 */
	List<String> chapters, innerChapters;

	/**
	 * The wheel shows page numbers 1 to pageCount while its item index stays zero-based, so item
	 * pageIndex displays number pageIndex + 1.
	 */
	void setupWheel(int pageIndex) {
		wheel = (AbstractWheel) findViewById(R.id.fastseek2);
		wheel.setVisibility(View.VISIBLE);
		
		WheelAdapter adapter = new NumberWheelAdapter(this, 1, pageCount, "%d"); // one-based index
		adapter.setItemResource(R.layout.wheel_text);
		adapter.setItemTextResource(R.id.text);
		adapter.setTextSize(18);
		
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(pageIndex);
		// Wheel changes are not applied at once: they become the pending page for the loop, and
		// the slider follows. setProgress from code reports fromUser as false, so the slider
		// listener does not echo the change back.
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				setPendingSeek(newValue);
				if (seekBar != null) {
					seekBar.setProgress(newValue);
				}
			}
		});
	}
	
	void setupSeekBar(int pageIndex) {
		seekBar = (SeekBar) findViewById(R.id.fastseek);
		
		seekBar.setVisibility(View.VISIBLE);
		// A max of pageCount - 1 makes the progress a zero-based page index; for example, 300
		// pages give 0 to 299.
		seekBar.setMax(pageCount - 1);
		seekBar.setProgress(pageIndex);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onProgressChanged(SeekBar sb, int newValue,
					boolean fromUser) {
				// Slider drags move the reader at once, with no 100 ms wait; changes set from code
				// are ignored, which keeps the slider and wheel from updating each other in a
				// loop.
				if (fromUser) {
					showSeekProgress(newValue);
					if (wheel != null) {
						wheel.setCurrentItem(newValue);
					}
				}
			}
		});
	}

    /**
     * Row views cached in a recycled row's tag; chapter rows use the two-view form and leave page
     * null.
     */
    static class ViewHolder {
        ImageView icon;
        TextView page, head;

        public ViewHolder(ImageView icon, TextView head) {
			this.icon = icon;
			this.head = head;
		}
        
		public ViewHolder(ImageView icon, TextView page, TextView head) {
            this.icon = icon;
            this.page = page;
            this.head = head;
        }
    }
    
    /**
     * Draws chapter rows from bookmarkRows, indented and faded by level, with the row at
     * bookmarkIndex in the highlight color and with a tinted icon.
     */
    public class ChapterAdapter extends ArrayAdapter<String> {
    	Bitmap chapterIcon, chapterIcon2, highlightChapterIcon, highlightChapterIcon2;
    	int textColor, highlightColor;

		public ChapterAdapter(Context context) {
			super(context, R.layout.file_row6, FSTextActivity.this.bookmarkRows);

			// Bits 8-15 of MainActivity.showLast equal to 0x0100 select black text (-0x1000000 is
			// 0xff000000) with the darkyellow highlight; any other value selects white (-1) with
			// myyellow.
			int colorMode = MainActivity.showLast & 0xff00;
			Resources res = FSTextActivity.this.getResources();
			if (colorMode == 0x0100) {
				textColor = -0x1000000;
				highlightColor = res.getColor(R.color.darkyellow);
			} else {
				textColor = -1;
				highlightColor = res.getColor(R.color.myyellow);
			}

			Resources res0 = context.getResources();
			chapterIcon = BitmapFactory.decodeResource(res0, R.drawable.chapter);
			chapterIcon2 = BitmapFactory.decodeResource(res0, R.drawable.chapter2);

			// Tints mutable copies so the plain icons stay untinted for the other rows.
			Bitmap orig = chapterIcon.copy(chapterIcon.getConfig(), true);
			highlightChapterIcon = IconBitmaps.tintBitmap(highlightColor, orig);
			orig = chapterIcon2.copy(chapterIcon2.getConfig(), true);
			highlightChapterIcon2 = IconBitmaps.tintBitmap(highlightColor, orig);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView icon;
			TextView head;

			if (convertView == null) {
				convertView = FSTextActivity.this.inflater.inflate(R.layout.file_row6, parent, false);
				icon = (ImageView) convertView.findViewById(R.id.icon);
				head = (TextView) convertView.findViewById(R.id.head);
				convertView.setTag(new ViewHolder(icon, head));
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				icon = holder.icon;
				head = holder.head;
			}

			// Row height is rescaled on every call, recycled rows included.
			float rowHeight = FSTextActivity.this.getResources()
					.getDimension(R.dimen.maru_row_height2);
			ShareUtils.setScaledHeight(convertView, rowHeight);
			ShareUtils.applyEllipsize(head, false);

			// row format: level (or "-") TAB title
			String entry = FSTextActivity.this.bookmarkRows.get(position);
			String[] parts = entry.split("\t");
			int alpha;
			// Numbered rows get 15 dp of left padding per level and an ANDed alpha mask: level 1
			// turns white 0xffffffff into 0xbfffffff, and level 2 or deeper turns it into
			// 0x99ffffff, with the icon alpha matching at 191 or 153.
			if (!parts[0].equals("-")) {
				int level = Integer.parseInt(parts[0]);
				convertView.setPadding(AppUtils.dpToPixels(FSTextActivity.this, 15.0f) * level, 0, 0, 0);
				int g;
				if (level == 0) {
					g = ~0;
					alpha = 255;
				} else if (level == 1) {
					g = 0xbfffffff;
					alpha = 191;
				} else {
					g = 0x99ffffff;
					alpha = 153;
				}
				if (position == FSTextActivity.this.bookmarkIndex) {
					head.setTextColor(highlightColor & g);
					icon.setImageBitmap(highlightChapterIcon);
				} else {
					head.setTextColor(textColor & g);
					icon.setImageBitmap(chapterIcon);
				}
				icon.setImageAlpha(alpha);
			} else {
				// A "-" row has no level: it gets no indent, full opacity, the second icon and no
				// color filter.
				convertView.setPadding(0, 0, 0, 0);
				icon.setColorFilter(null);
				icon.setImageAlpha(255);
				if (position == FSTextActivity.this.bookmarkIndex) {
					head.setTextColor(highlightColor);
					icon.setImageBitmap(highlightChapterIcon2);
				} else {
					head.setTextColor(textColor);
					icon.setImageBitmap(chapterIcon2);
				}
			}
			head.setText(parts[1]);

			return convertView;
		}
    }

	/**
	 * Draws bookmarks from the bookmarks list; each label is split at its first space into the
	 * page text and the title.
	 */
	public class BookmarkAdapter extends ArrayAdapter<FileItem.TypedFileItem> {
		public BookmarkAdapter(Context context) {
			super(context, R.layout.file_row2, bookmarks);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView pageView, headView;
			ImageView icon;

			if (convertView == null) {
				convertView = FSTextActivity.this.inflater.inflate(R.layout.file_row2, parent, false);
				pageView = (TextView) convertView.findViewById(R.id.page);
				headView = (TextView) convertView.findViewById(R.id.head);
				icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(new ViewHolder(icon, pageView, headView));
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				icon = holder.icon;
				pageView = holder.page;
				headView = holder.head;
			}

			float rowHeight = FSTextActivity.this.getResources()
					.getDimension(R.dimen.maru_row_height2);
			ShareUtils.setScaledHeight(convertView, rowHeight);
			ShareUtils.applyEllipsize(headView, false);

			FileItem.TypedFileItem fileItem = bookmarks.get(position);
			try {
				String entry = fileItem.getLabel().toString();
				int spaceIndex = entry.indexOf(' ');
				String pagePart = entry.substring(0, spaceIndex);
				String titlePart = entry.substring(spaceIndex + 1);
				// Type 4 bookmarks are drawn upright in the full text color; every other type is
				// drawn slanted (skew -0.25) in a greyer color, 0xff3f3f3f or 0xffc0c0c0 depending
				// on showLast.
				if (fileItem.getType() == 4) {
					pageView.setText(pagePart);
					headView.setText(titlePart);
					headView.getPaint().setTextSkewX(0);
					if ((MainActivity.showLast & 0xff00) == 0x0100) {
						icon.setImageResource(R.drawable.bookmark2white);
						headView.setTextColor(0xff000000);
					} else {
						icon.setImageResource(R.drawable.bookmark2);
						headView.setTextColor(-1);
					}
				} else {
					pageView.setText(pagePart);
					headView.setText(titlePart);
					headView.getPaint().setTextSkewX(-0.25f);
					if ((MainActivity.showLast & 0xff00) == 0x0100) {
						icon.setImageResource(R.drawable.bookmark2white);
						headView.setTextColor(0xff3f3f3f);
					} else {
						icon.setImageResource(R.drawable.bookmark2);
						headView.setTextColor(0xffc0c0c0);
					}
				}
			} catch (Exception ex) {
				// A label that cannot be split is sent as an error report with the summary and
				// stack trace, and the row is still returned.
				String text = "bookmark error:" + fileItem.getSummary() + "##"
						+ AppUtils.getStackTraceString(ex);
				AppUtils.sendErrorReport(
						FSTextActivity.this, text,
						R.string.errormail_title);
			}

			return convertView;
		}
	}
	
	/**
	 * Toggles the chapter panel. If any list is open, it collapses the panel and clears bits 8-15;
	 * otherwise it opens the chapter list, sets 0x0200 and reloads, so onFinished and
	 * loadBookmarks see the new mode.
	 */
	public void expand2(View v) {
		if ((MainActivity.expandInfo & 0xff00) > 0) {
			expandAnimation.setMode(1);
			spaceView.startAnimation(expandAnimation);
			MainActivity.expandInfo &= ~0xff00;
		} else {
			// Pins the button to its current width before its background and the other button go,
			// so its size stays as it was.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) collapseButton2.getLayoutParams();
			params.width = collapseButton2.getWidth();
			collapseButton2.setLayoutParams(params);
			collapseButton2.setBackgroundResource(0);
			collapseButton.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(AppUtils.getAltTransparentColor(getResources()));
			bookmarkFoot.setBackgroundColor(AppUtils.getAltTransparentColor(getResources()));
			expandAnimation.setMode(0);
			spaceView.startAnimation(expandAnimation);
			MainActivity.expandInfo = (MainActivity.expandInfo & ~0xff00) | 0x0200;
			reloadBookmarks();
		}
	}
	
	/**
	 * Same toggle for the bookmark list, using mode 0x0100; the chapter radio buttons are hidden
	 * and the theme color is used for the header and footer.
	 */
	public void expand(View v) {
		if ((MainActivity.expandInfo & 0xff00) > 0) {
			expandAnimation.setMode(1);
			spaceView.startAnimation(expandAnimation);
			MainActivity.expandInfo &= ~0xff00;
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) collapseButton.getLayoutParams();
			params.width = collapseButton.getWidth();
			collapseButton.setLayoutParams(params);
			collapseButton.setBackgroundResource(0);
			collapseButton2.setVisibility(View.GONE);
			basicChapterButton.setVisibility(View.GONE);
			innerChapterButton.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentThemeColor(getResources()));
			bookmarkFoot.setBackgroundColor(AppUtils.getTransparentThemeColor(getResources()));
			expandAnimation.setMode(0);
			spaceView.startAnimation(expandAnimation);
			MainActivity.expandInfo = (MainActivity.expandInfo & ~0xff00) | 0x0100;
			reloadBookmarks();
		}
	}

	/**
	 * Builds the panel animation once. The spaceView height sets how much of the list is covered:
	 * the full height keeps the panel collapsed, and statusHeight leaves the list open. With no
	 * status bar (statusBar low byte 0) the open height is 1 and nothing is added to the full
	 * height.
	 */
	void initExpandAnimation() {
		if (expandAnimation != null) return;
		
		int height = listView.getHeight();
		int statusHeight = (int) getResources().getDimension(R.dimen.maru_status_height);
		int statusMode = MainActivity.statusBar & 0xff;
		if (statusMode == 0) {
			statusHeight = 1;
		} else {
			height += statusHeight;
		}

		// A chapter mode saved earlier falls back to collapsed when this source has no chapters.
		if ((MainActivity.expandInfo & 0xff00) == 0x0200 && chapters == null) {
			MainActivity.expandInfo &= ~0xff00;
			collapseButton2.setVisibility(View.GONE);
			basicChapterButton.setVisibility(View.GONE);
			innerChapterButton.setVisibility(View.GONE);
		}

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spaceView.getLayoutParams();
		// The three branches set the starting layout for collapsed, bookmarks and chapters; the
		// two open modes also load their list right away.
		if ((MainActivity.expandInfo & 0xff00) == 0) {
			params.height = height;
			collapseButton.setText(getString(R.string.bookmark2) + " \u25B2");
			collapseButton.setBackgroundResource(AppUtils.getThemeIconId());
			if (chapters == null) {
				collapseButton2.setVisibility(View.GONE);
			} else {
				collapseButton2.setText("\u25B2 " + getString(R.string.chapters2));
				collapseButton2.setBackgroundResource(AppUtils.getAltThemeIconId());
			}
			addBookButton.setVisibility(View.GONE);
			sortBookButton.setVisibility(View.GONE);
			basicChapterButton.setVisibility(View.GONE);
			innerChapterButton.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(0);
			bookmarkHead.setOnClickListener(headClickListener);
		} else if ((MainActivity.expandInfo & 0xff00) == 0x0100) {
			params.height = statusHeight;
			collapseButton.setText(getString(R.string.bookmark2) + " \u25BC");
			collapseButton2.setVisibility(View.GONE);
			basicChapterButton.setVisibility(View.GONE);
			innerChapterButton.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentThemeColor(getResources()));
			bookmarkHead.setOnClickListener(null);
			reloadBookmarks();
			if (menuMode) bookmarkFoot.setVisibility(View.GONE);
		} else if ((MainActivity.expandInfo & 0xff00) == 0x0200) {
			params.height = statusHeight;
			collapseButton.setVisibility(View.GONE);
			addBookButton.setVisibility(View.INVISIBLE);
			sortBookButton.setVisibility(View.INVISIBLE);
			if (innerChapters != null) {
				basicChapterButton.setVisibility(View.VISIBLE);
				innerChapterButton.setVisibility(View.VISIBLE);
			} else {
				basicChapterButton.setVisibility(View.GONE);
				innerChapterButton.setVisibility(View.GONE);
			}
			collapseButton2.setText("\u25BC " + getString(R.string.chapters2));
			bookmarkHead.setBackgroundColor(AppUtils.getAltTransparentColor(getResources()));
			bookmarkFoot.setBackgroundColor(AppUtils.getAltTransparentColor(getResources()));
			bookmarkHead.setOnClickListener(null);
			reloadBookmarks();
			if (menuMode) bookmarkFoot.setVisibility(View.GONE);
		}
		spaceView.setLayoutParams(params);
		// Animates spaceView between height and statusHeight; onFinished reads expandInfo again,
		// already changed by expand or expand2, to set the final state of the buttons.
		expandAnimation = new HeightAnimation(spaceView, 300, height, statusHeight) {
			@Override
			public void onFinished() {
				if ((MainActivity.expandInfo & 0xff00) == 0x0100) {
					collapseButton.setText(getString(R.string.bookmark2) + " \u25BC");
					addBookButton.setVisibility(View.VISIBLE);
					sortBookButton.setVisibility(View.VISIBLE);
					bookmarkHead.setOnClickListener(null);
					basicChapterButton.setVisibility(View.GONE);
					innerChapterButton.setVisibility(View.GONE);
				} else if ((MainActivity.expandInfo & 0xff00) != 0x0200) {
					collapseButton.setVisibility(View.VISIBLE);
					collapseButton.setText(getString(R.string.bookmark2) + " \u25B2");
					collapseButton.setBackgroundResource(AppUtils.getThemeIconId());
					basicChapterButton.setVisibility(View.GONE);
					innerChapterButton.setVisibility(View.GONE);
					if (chapters != null) {
						collapseButton2.setVisibility(View.VISIBLE);
						collapseButton2.setText("\u25B2 " + getString(R.string.chapters2));
						collapseButton2.setBackgroundResource(AppUtils.getAltThemeIconId());
					}
					addBookButton.setVisibility(View.GONE);
					sortBookButton.setVisibility(View.GONE);
					bookmarkHead.setBackgroundColor(0);
					bookmarkHead.setOnClickListener(headClickListener);
				} else {
					collapseButton2.setText("\u25BC " + getString(R.string.chapters2));
					bookmarkHead.setOnClickListener(null);
					List<String> chapters = FSTextActivity.this.innerChapters;
					if (chapters != null) {
						basicChapterButton.setVisibility(View.VISIBLE);
						innerChapterButton.setVisibility(View.VISIBLE);
					} else {
						basicChapterButton.setVisibility(View.GONE);
						innerChapterButton.setVisibility(View.GONE);
					}
				}

				bookmarkHead.invalidate();
			}
		};
	}

	/**
	 * Returns action 5 to the starting activity and closes; showMore, showTextSearch, showTts and
	 * showSlide follow the same pattern with codes 10, 13, 11 and 12.
	 */
	public void showOrient(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 5);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * finish only marks the activity to close, so the reader call after it still runs, on the
	 * recycle-view instance or on activeInstance when it exists.
	 */
	public void showCharset(View v) {
		finish();
		if ("TextRecycleViewActivity".equals(className)) {
			TextRecycleViewActivity.instance.openBookInfo();
		} else {
			TextViewActivity tv = TextViewActivity.activeInstance; 
			if (tv != null) tv.showCharsetSetup();
		}
	}

	public void showColor(View v) {
		finish();
		if ("TextRecycleViewActivity".equals(className)) {
			TextRecycleViewActivity.instance.openColorSettings();
		} else {
			TextViewActivity tv = TextViewActivity.activeInstance; 
			if (tv != null) tv.openColorSetup();
		}
	}

	public void showFonts(View v) {
		finish();
		if ("TextRecycleViewActivity".equals(className)) {
			TextRecycleViewActivity.instance.openFontSettings(false);
		} else {
			TextViewActivity tv = TextViewActivity.activeInstance; 
			if (tv != null) tv.openFontSetup();
		}
	}

	/**
	 * Leaves the menu and shows the bookmark header and footer instead.
	 */
	public void showImageSearch2(View v) {
    	bookmarkHead.setVisibility(View.VISIBLE);
    	bookmarkFoot.setVisibility(View.VISIBLE);
		menusView.setVisibility(View.GONE);
	}

	/**
	 * Closes the overlay and opens preferences for the reader named by className.
	 */
	public void showSettings(View v) {
		finish();
		MainActivity.startPrefActivity(this, className);
	}

	public void showMore(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 10);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showTextSearch(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 13);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showTts(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 11);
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
	 * Opens the add-bookmark screen with request code 0 and this screen's width; onActivityResult
	 * reloads the list when it returns RESULT_OK with data. The "class2" extra is added only for
	 * the recycle-view reader.
	 */
	public void addbook(View v) {
		Intent intent = new Intent(FSTextActivity.this, AddBookActivity.class);
		
		if ("TextRecycleViewActivity".equals(className)) {
			intent.putExtra("class2", "TextRecycleViewActivity");
		}
		intent.putExtra("class", "FSTextActivity");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 0);
	}

	/**
	 * Bits 16-23 of MainActivity.sortFlags hold the bookmark sort index, which follows the order
	 * of the labels: 0 by addition, 1 by position, 2 by name.
	 */
	public void sortbook(View v) {
		String[] strs = { getString(R.string.sort_add),
				getString(R.string.bm_pos_up2),
				getString(R.string.bm_name_up2) };
		// bookmark sort order is kept in bits 16-23
		final int select = MainActivity.sortFlags >> 16 & 0xff;
		new ListDialog(this, getString(R.string.bmsort), strs, select) {
			@Override
			public void onChosen() {
				// Only a changed choice is stored: for example, sortFlags 0x00010005 with choice 2
				// becomes 0x00020005, then the list reloads and preferences are saved.
				if (selectedIndex != select) {
					MainActivity.sortFlags &= ~0x00ff0000;
					MainActivity.sortFlags |= selectedIndex << 16;
					FSTextActivity.this.reloadBookmarks();
					MainActivity.savePreferences(FSTextActivity.this);
					if (selectedIndex == 2) {
						if (!MainActivity.nameSortUsed) {
							MainActivity.nameSortUsed = true;
						}
					}
				}
			}

		}.showDialog();
	}

	/**
	 * Opens the help page in an external viewer, without animation.
	 */
	public void goHelp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://help.example/text-viewer"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Uses numberView's text as the entry buffer: "C" deletes the last digit, "Go" or "G" jumps,
	 * and any other key appends its text.
	 */
	void onNumberKey(Button b) {
		if (numberView == null)
			return;

		String n = b.getText().toString();
		String r = numberView.getText().toString();
		if (n.equals("C")) {
			if (r.length() <= 0)
				return;
			// After a deletion, fewer than 8 remaining digits restore the 16 dp size from 13 dp.
			if (r.length() - 1 < 8)
				numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			r = r.subSequence(0, r.length() - 1).toString();
		} else if (n.equals("Go") || n.equals("G")) {
			if (r.length() <= 0)
				return;
			// A zero is ignored and the buffer kept; a page beyond totalPages shows outofrange;
			// otherwise the reader moves to the zero-based page. Both of those outcomes clear the
			// buffer.
			int page_no = Integer.parseInt(r);
			if (page_no <= 0) {
				return;
			} else if (page_no > totalPages()) {
				Toast.makeText(this, R.string.outofrange, Toast.LENGTH_SHORT)
						.show();
			} else {
				showSeekProgress(page_no - 1);
			}
			r = "";

		} else {
			// A tenth digit is refused by returning before setText, so the buffer stays at 9
			// digits at most and parseInt stays within int range. A leading zero is refused
			// because "0" parses to 0. From 8 digits on, the text shrinks to 13 dp.
			r += n;
			if (r.length() >= 10)
				return;
			if (Integer.parseInt(r) <= 0)
				return;
			if (r.length() > 7)
				numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		}
		numberView.setText(r);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any Throwable from the result handling is swallowed.
		try {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == 0 && data != null && resultCode == RESULT_OK) {
				reloadBookmarks();
			}
		} catch (Throwable ex) {
			// ignore
		}
	}

	/**
	 * Reloads the open list from the app's preference file; see loadBookmarks.
	 */
	void reloadBookmarks() {
		loadBookmarks(getSharedPreferences("guelga-pref", 0));
	}

	/**
	 * Instance currently shown; it is set in onCreate after the reader check and cleared in
	 * onDestroy only if it still points here.
	 */
	static FSTextActivity current;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		className = getIntent().getStringExtra("class");

		MainActivity.initStorage(this);
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", 0));

		// Calling finish inside onCreate sends the activity straight to onDestroy, so refreshView
		// never runs without a reader.
		if ("TextRecycleViewActivity".equals(className)) {
			if (TextRecycleViewActivity.instance == null) {
				finish();
				return;
			}
		} else {
			TextViewActivity rootActivity0 = TextViewActivity.activeInstance;
			if (rootActivity0 == null || rootActivity0.textView == null) {
				finish();
				return;
			}
		}

		current = this;
		AppUtils.applyTheme(this, true);

		// Keypad seek mode uses its own layout; the other modes share one.
		setContentView(MainActivity.seekMode == 2
				? R.layout.fastseekactivity_no
				: R.layout.fastseekactivity);

		titleView = (TextView) findViewById(R.id.fastseektitle);
		subtitleView = (TextView) findViewById(R.id.fastseektitle2);
		pageCount = totalPages();
		
		collapseButton = (Button) findViewById(R.id.collaps);
		collapseButton2 = (Button) findViewById(R.id.collaps2);
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bookmarkView = findViewById(R.id.bookmark);
		noBookmarkView = (View) findViewById(R.id.nobookmark);
		spaceView = findViewById(R.id.space);

		bookmarkHead = findViewById(R.id.bookmark_head);
		bookmarkFoot = (View) findViewById(R.id.bookmark_foot);
		bookmarkFoot.setBackgroundColor(AppUtils.getTransparentThemeColor(getResources()));

		addBookButton = (Button) bookmarkHead.findViewById(R.id.addbook);
		sortBookButton = (Button) bookmarkHead.findViewById(R.id.sortbook);
		basicChapterButton = (RadioButton) findViewById(R.id.basicchapter);
		innerChapterButton = (RadioButton) findViewById(R.id.innerchapter);
		menusView = (View) findViewById(R.id.menus);
		menuMode = getIntent().getBooleanExtra("menu", false);
		if (menuMode) {
			bookmarkHead.setVisibility(View.GONE);
			menusView.setVisibility(View.VISIBLE);
			
			// Menu button bits 8-15 equal to 3 swap the font, colors and charset entries for text
			// search, speech and slides.
			if (((MainActivity.menuButton >> 8) & 0xff) == 3) {
				findViewById(R.id.fontId).setVisibility(View.GONE);
				findViewById(R.id.colorsId).setVisibility(View.GONE);
				findViewById(R.id.charsetId).setVisibility(View.GONE);
				findViewById(R.id.textSearchId).setVisibility(View.VISIBLE);
				findViewById(R.id.ttsId).setVisibility(View.VISIBLE);
				findViewById(R.id.slideId).setVisibility(View.VISIBLE);
			}
		}

		decorView = getWindow().getDecorView();
		// A fullscreenMode above 0 hides the status bar; a value of 2 also hides the navigation
		// bar in sticky immersive mode, which is restored here and in onResume.
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

	        		@Override
	    			public void onSystemUiVisibilityChange(int visibility) {
	    				// hide the navigation bar again once it shows up
	    				if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
	    			        decorView.setSystemUiVisibility(
	    			            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	    			            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	    				}
	    			}
	    		}
				);
			}
		}
		fileUri = (Uri) getIntent().getParcelableExtra("file");
		
		listView = getListView();
		garleLio = (ViewGroup) findViewById(R.id.garlelio);
		garleLio.setVisibility(View.VISIBLE);

		DocumentSource doc = currentSource();
		// The inner chapter buttons are wired only for book sources whose buildChapterList returns
		// a list; elsewhere they stay hidden.
		chapters = doc.getChapters();
		if (doc instanceof BookReader) {
			innerChapters = ((BookReader) doc).buildChapterList();
			if (innerChapters != null) {
				basicChapterButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clearing bits 16-23 selects basic chapters, which are shown with no
						// highlighted row. The cast needs the ChapterAdapter set by loadBookmarks,
						// which is in place while these buttons are visible in chapter mode.
						MainActivity.expandInfo &= ~0xff0000;
						bookmarkRows.clear();
						if (chapters != null) bookmarkRows.addAll(chapters);
						bookmarkIndex = -1;
						((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
						if (bookmarkRows.size() > 0) {
							noBookmarkView.setVisibility(View.GONE);
						} else {
							noBookmarkView.setVisibility(View.VISIBLE);
						}
						innerChapterButton.setChecked(false);
					}

				});
				
				innerChapterButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 0x010000 selects inner chapters; the matching row is highlighted, and
						// its selection is delayed 100 ms past the refresh of the list.
						MainActivity.expandInfo = (MainActivity.expandInfo & ~0xff0000) | 0x010000;
						bookmarkRows.clear();
						if (innerChapters != null) {
							bookmarkRows.addAll(innerChapters);
							bookmarkIndex = findBookmarkIndex();
						} else {
							bookmarkIndex = -1;
						}
						((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
						if (bookmarkRows.size() > 0) {
							noBookmarkView.setVisibility(View.GONE);
						} else {
							noBookmarkView.setVisibility(View.VISIBLE);
						}
						basicChapterButton.setChecked(false);
						if (bookmarkIndex >= 0) {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									listView.setSelection(bookmarkIndex);
								}
							}, 100);
						}
					}

				});
			}
		}
	}

	/**
	 * Rebuilds the list for the mode in bits 8-15 of expandInfo and installs a new adapter; with
	 * the panel collapsed it changes nothing but bookmarkIndex.
	 */
	private void loadBookmarks(SharedPreferences pref) {
		bookmarkIndex = -1;

		if ((MainActivity.expandInfo & 0xff00) == 0x0100) {
			bookmarks.clear();
			if (fileUri != null) {
				// Bookmarks live under "bm-txt-" plus the file's path name as one string, which
				// FileActions2 parses into entries and sorts; a missing key or a null fileUri
				// leaves the list empty.
				String path = AppUtils.getPathName(fileUri);
				String keyName = "bm-txt-" + path;
				String bookmarkValues = pref.getString(keyName, null);
				if (bookmarkValues != null) {
					List<FileItem.TypedFileItem> entries = FileActions2
							.parseEntries(this, new File(path), bookmarkValues,
									false);
					FileActions2.sortEntries(entries);
					this.bookmarks.addAll(entries);
				}
			}

			basicChapterButton.setVisibility(View.GONE);
			innerChapterButton.setVisibility(View.GONE);
			// The long-click listener is created once and reused on later reloads.
			if (bookmarkLongClickListener == null) {
				bookmarkLongClickListener = new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> l, View v,
							final int position, long id) {
						final FileItem.TypedFileItem item = (FileItem.TypedFileItem) l
								.getItemAtPosition(position);
				    	final int type = item.getType();
						try {
				    	AppUtils.vibrateShort(FSTextActivity.this);
				    	// Type 3 entries offer adding a name and other types offer renaming;
				    	// choice 1 deletes after confirmation. Both paths reload the list when
				    	// done.
				    	String[] strs = type == 3
				    			? new String[] { getString(R.string.addname2bm), getString(R.string.deletebm) }
				    			: new String[] { getString(R.string.rename2bm), getString(R.string.deletebm) };
				    	new ListDialog(FSTextActivity.this, getString(R.string.selectact),
				    			strs, -1) {
	
							@Override
							public void onChosen() {
								final File bookmarkBase = new File(AppUtils.getPathName(fileUri));
								if (selectedIndex == 1) {
									FileActions2
											.confirmDeleteBookmark(
													FSTextActivity.this,
													item,
													bookmarkBase, type,
													new Runnable() {
														@Override
														public void run() {
															reloadBookmarks();
														}
													});
								} else {
									FileActions2.RenameCallback cb = new FileActions2.RenameCallback() {
										@Override
										public void onNameChosen(String newName) {
											reloadBookmarks();
										}
									};
									FileActions2.showBookmarkNameDialog(
											FSTextActivity.this,
											item,
											bookmarkBase,
											type,
											FSTextActivity.this.getString(type == 3 ? R.string.addname2bm
													: R.string.rename2bm), cb);
								}
							}
	
						}.showDialog();
		    		} catch (Exception ex) {
		    			AppUtils.sendErrorReport(FSTextActivity.this, "bookmark error:" + item.getSummary() + "##"
		    					+ AppUtils.getStackTraceString(ex), R.string.errormail_title);
		    		}
					return true;
					}
				};
			}
			listView.setOnItemLongClickListener(bookmarkLongClickListener);
			ArrayAdapter<FileItem.TypedFileItem> adapter = new BookmarkAdapter(this);
			setListAdapter(adapter);
			if (bookmarks.size() > 0) {
				noBookmarkView.setVisibility(View.GONE);
			} else {
				noBookmarkView.setVisibility(View.VISIBLE);
			}
		} else if ((MainActivity.expandInfo & 0xff00) == 0x0200) {
			bookmarkRows.clear();
			// With a non-empty inner list, both radio buttons show and bits 16-23 choose the rows;
			// basic chapters shown here get no highlighted row.
			if (innerChapters != null && innerChapters.size() > 0) {
				basicChapterButton.setVisibility(View.VISIBLE);
				innerChapterButton.setVisibility(View.VISIBLE);
				// 0x010000: inner chapter list selected
				if ((MainActivity.expandInfo & 0xff0000) == 0x010000) {
					bookmarkRows.addAll(innerChapters);
					bookmarkIndex = findBookmarkIndex();
			    	basicChapterButton.setChecked(false);
			    	innerChapterButton.setChecked(true);
				} else {
					if (chapters != null) bookmarkRows.addAll(chapters);
			    	basicChapterButton.setChecked(true);
			    	innerChapterButton.setChecked(false);
				}
			} else {
				basicChapterButton.setVisibility(View.GONE);
				innerChapterButton.setVisibility(View.GONE);
				// Without inner chapters, the basic rows are shown and findBookmarkIndex picks its
				// match rule from the source type and bits 16-23.
				if (chapters != null) {
					bookmarkRows.addAll(chapters);
					bookmarkIndex = findBookmarkIndex();
				}
			}
			// Chapter rows have no long-click actions.
			listView.setOnItemLongClickListener(null);
			ArrayAdapter<String> adapter = new ChapterAdapter(this);
			setListAdapter(adapter);
			if (bookmarkRows.size() > 0) {
				noBookmarkView.setVisibility(View.GONE);
			} else {
				noBookmarkView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// 0 holds the seek loop idle without ending it. It returns on -1, set in onDestroy or when
		// a list entry is opened, or when the next resume starts a new loop.
		seekTime = 0;
	}

	@Override
	public void onResume() {
		// Reapplies orientation, brightness and immersive flags; refreshView then rebuilds the
		// seek control and starts a new loop on every resume.
		super.onResume();
		ShareUtils.applyRequestedOrientation(this, TextViewActivity.activeInstance);
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
		if (MainActivity.fullscreenMode == 2) {
			int uiOptions;
			uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
		}
		refreshView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// -1 ends the seek loop for good.
		seekTime = -1;
		if (current == this) current = null;
		if (adLoader != null) {
			adLoader.cancelPending();
			adLoader = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// The list has its height by now; the panel animation is built once from it.
			initExpandAnimation();
			// Scrolls to the highlighted chapter row now that the list is laid out.
			if (bookmarkIndex >= 0) {
				listView.setSelection(bookmarkIndex);
			}
			startAd();
		} else {
			// Losing focus cancels the banner; regaining focus creates a new one.
			if (adLoader != null) {
				adLoader.cancelPending();
				adLoader = null;
			}
		}
	}

	public void cls(View v) {
		finish();
	}

	AdapterView.OnItemLongClickListener bookmarkLongClickListener;
	
	/**
	 * Builds the title with both values; for example, p 12.5 and displayProgress 30.0 add "
	 * 12.5%(30.0%)" after the fastseek text. Only that appended part, from startIndex to the end,
	 * is drawn at 0.9 size.
	 */
	CharSequence formatSeekText(float p, float displayProgress) {
		String text = getString(R.string.fastseek);
		int startIndex = text.length();
		if (p == 100) {
			text += " 100%(" + displayProgress + "%)";
		} else {
			text += " " + p + "%(" + displayProgress + "%)";
		}
		int lastIndex = text.length();
		SpannableString label = new SpannableString(text);
		label.setSpan(new RelativeSizeSpan(0.9f), startIndex, lastIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return label;
	}
	
	/**
	 * Set on the header only while the panel is collapsed, so a tap on it closes the overlay.
	 */
	final View.OnClickListener headClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cls(null);
		}
		
	};
	
	/**
	 * Opens a file named inside a bookmark at page, m1 and line, in whichever reader className
	 * selects.
	 */
	void openPositionInFile(String embeddedFileName, int page, int m1, String line) {
		if ("TextRecycleViewActivity".equals(className)) {
			TextRecycleViewActivity.instance.openSavedFile(embeddedFileName, page, m1, line);
		} else {
			TextViewActivity.activeInstance.textView.openTextFile(embeddedFileName, page, m1, line);
		}
	}
	
	/**
	 * Moves the current document to page, m1 and line in the reader selected by className.
	 */
	void openPosition(int page, int m1, String line) {
		if ("TextRecycleViewActivity".equals(className)) {
			TextRecycleViewActivity.instance.jumpToPosition(page, m1, line);
		} else {
			TextViewActivity.activeInstance.textView.seekTo(page, m1, line);
		}
	}

	/**
	 * Fills the info header with the page, time, file name and the reader's header bitmap, only
	 * when no status bar is shown; it also sets pageInfoView, which showSeekProgress then keeps
	 * current.
	 */
	void updateInfoHeader() {
		if ((MainActivity.statusBar & 0xff) != 0)
			return;
		View infoView = findViewById(R.id.ihead);
		TextView infoTime = (TextView) infoView.findViewById(R.id.itime);
		pageInfoView = (TextView) infoView.findViewById(R.id.ipage);
		// Shows the one-based current page; for example, index 9 of 120 gives "10/120".
		pageInfoView.setText(pageCount == 0 ? "-/-" : currentPage() + 1 + "/" + pageCount);
		TextView fileView = (TextView) infoView.findViewById(R.id.ifile);
		infoTime.setText(AppUtils.getTimeFormat().format(new Date()));
		fileView.setText(currentSource().getName());
		ImageView iView = (ImageView) infoView.findViewById(R.id.ibattery);
		Bitmap header = "TextRecycleViewActivity".equals(className)
				? TextRecycleViewActivity.instance.getPageBitmap(0)
				: TextViewActivity.activeInstance.textView.createHeaderBitmap(0);
		iView.setImageBitmap(header);
		infoView.setVisibility(View.VISIBLE);
	}
}
