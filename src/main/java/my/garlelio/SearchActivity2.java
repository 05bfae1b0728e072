/*
 * Runs a text search over the document open in one of two reader activities and lists every match
 * with its page, line and a highlighted snippet. A search either scans the open document's
 * laid-out lines or, with the "showfrg" extra, steps through every file in the source's file list,
 * laying each one out in turn. The scan runs on a background task and appends to a locked buffer,
 * which the UI side drains into results, the list that backs the adapter. The search button
 * doubles as a pause control, and cancelled carries the stop request to the background loop.
 * Tapping a row closes this screen and moves the reader to the match.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import my.maru2.R;

public class SearchActivity2 extends Activity {
	EditText searchInput;
	TextView statusText;
	TextView noticeText;
	ListView resultList;
	Button searchButton;
	ResultAdapter adapter;
    /**
     * Backs the ResultAdapter directly. It holds at most 2000 entries, while matchCount keeps
     * counting past that.
     */
    ArrayList<SearchResult> results;
	CheckBox ignoreCaseBox;
    int matchCount;
    /**
     * Adapter positions at which a new group (file) begins. getView shows the group header only at
     * these positions.
     */
    ArrayList<Integer> groupStarts;
    
    boolean fromRecycler, continuous, cancelled, showFragment;
    
	DocumentSource source;
	String query, lastGroup;

	// Collects the matches of query in text from matchIndex on and returns the offset
	// at which the search continues for the next appended segment.
	private int findMatchesIn(String text, String query, int pageIndex, int textIndex,
			int matchIndex, int longestIndex, String group,
			ArrayList<SearchResult> output) {
		// True means a case-sensitive search. When showFragment hides the checkbox, ignoreCaseBox
		// stays null and the 0x80000 bit of fileOpt decides instead.
		boolean exactMatch = ignoreCaseBox != null ? !ignoreCaseBox.isChecked() : (MainActivity.fileOpt & 0x80000) != 0;
		String lowerText = query.toLowerCase();

		while (true) {
			// Both the exact and the lower-cased search start at matchIndex, so text before an
			// earlier match is never searched again.
			int matchIdx = text.indexOf(query, matchIndex);
			boolean isExactMatch = matchIdx >= 0;
			if (!exactMatch) {
				int lowerIdx = text.toLowerCase().indexOf(lowerText, matchIndex);
				// The case-insensitive hit wins only if it comes first. For example, with text
				// "xAB ab" and query "ab", the exact hit is at 4 and the lower-case hit at 1, so
				// the match is taken at 1 and marked as not exact.
				if (lowerIdx >= 0 && (!isExactMatch || lowerIdx < matchIdx)) {
					matchIdx = lowerIdx;
					isExactMatch = false;
				}
			}
			// Returning matchIndex (the end of the last match) lets searchSegments append the next
			// segment and resume from that point.
			if (matchIdx < 0)
				return matchIndex;

			String displayText = text;
			int snippetIdx = matchIdx;
			if (text.length() > SearchFragment.snippetLength) {
				displayText = SearchFragment.abbreviateAround(text, query.length(),
						matchIdx, SearchFragment.snippetLength, matchIndex);
				// The snippet is cut down around the match, so the match offset is found again
				// inside the shorter string, case-insensitively if the match itself was.
				snippetIdx = isExactMatch ? displayText.indexOf(query)
						: displayText.toLowerCase().indexOf(lowerText);
			}

			// Past 2000 stored results, matches are only counted. The lock on output keeps the UI
			// side's drain in addResults from interleaving with these adds.
			if (matchCount < 2000) synchronized (output) {
				if (group != null && !group.equals(lastGroup)) {
					// The pending buffer is not yet in results, so the new row's future position
					// is results.size() plus output.size().
					groupStarts.add(results.size() + output.size());
				}
				lastGroup = group;

				CharSequence snippet = SearchFragment.highlightMatch(displayText, query, snippetIdx);
				int page = textIndex / longestIndex + 1;
				int line = (textIndex % longestIndex) + 1;
				// paragraph holds the segment index, page holds the layouter's number, and index
				// holds the offset inside the possibly joined text. The click handler navigates
				// with page and index.
				output.add(new SearchResult(snippet, textIndex, pageIndex,
						matchIdx, page + "p\n#" + line, group));
			}

			matchCount++;
			matchIndex = matchIdx + query.length();
		}
	}

	/**
	 * Runs when a search finishes with at least one result, and refreshes or creates the adapter.
	 */
	private void showResults() {
		resultList.setVisibility(View.VISIBLE);

		if (adapter == null) {
			adapter = new ResultAdapter();
			resultList.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();

		if (showFragment && (MainActivity.uiFlags & 0x20000000)!=0) {
			resultList.smoothScrollToPosition(results.size() - 1);
		}

		// A count mismatch means the 2000-result cap was hit, so the status line and a dialog
		// report shown versus found counts.
		if (results.size() != matchCount) {
			statusText.setText(getString(R.string.searchend2)
					.replace("{0}", String.valueOf(results.size()))
					.replace("{1}", String.valueOf(matchCount)));
			MessageDialog dialog = new MessageDialog(this, getString(R.string.guide),
					getString(R.string.searchend4)
							.replace("{0}", String.valueOf(results.size()))
							.replace("{1}", String.valueOf(matchCount)),
					false, false);
			dialog.resizeDialog();
		} else {
			statusText.setText(getString(R.string.searchitem).replace("{0}", query)
				.replace("{1}", String.valueOf(results.size())));
		}

		// The button is reset after a short delay. Clearing cancelled here re-arms the next
		// search.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				searchButton.setText(R.string.search);
				searchButton.setEnabled(true);
				cancelled = false;
				
				if (!showFragment)
					scrollToCurrent();
			}
		}, 100);
	}

	/**
	 * Scrolls the list to the result at the reader's current position. It picks the first result
	 * whose paragraph equals that position, or else the result just before the first one past it.
	 * For example, with paragraphs 10, 30 and 50 and a current line of 40, it scrolls to position
	 * 1. If the position lies beyond the last result, it does not scroll.
	 */
	private void scrollToCurrent() {
		int count = results.size();

		if (fromRecycler) {
			TextRecycleViewActivity tr = TextRecycleViewActivity.instance;
			if (tr != null) {
				int[] pages = tr.getVisiblePages();
				// With more than one visible page, the second one is taken as the reference page.
				int page = (pages.length > 1) ? pages[1] : pages[0];

				for (int i = 0; i < count; i++) {
					int pos = results.get(i).paragraph;
					// In this reader, paragraph is compared with the first line of the reference
					// page, page times linesPerPage.
					if (pos == page * TextRecycleViewActivity.instance.linesPerPage) {
						resultList.smoothScrollToPosition(i);
						break;
					} else {
						if (i > 0
								&& pos > page * TextRecycleViewActivity.instance.linesPerPage) {
							resultList.smoothScrollToPosition(i - 1);
							break;
						}
					}
				}
			}
		} else {
			TextViewActivity tv = TextViewActivity.activeInstance;
			if (tv != null && tv.textView != null) {
				for (int i = 0; i < count; i++) {
					int pos = results.get(i).paragraph;
					if (pos == TextViewActivity.activeInstance.textView.currentLine) {
						resultList.smoothScrollToPosition(i);
						break;
					} else {
						if (i > 0
								&& pos > TextViewActivity.activeInstance.textView.currentLine) {
							resultList.smoothScrollToPosition(i - 1);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Walks the layouter's cached segments, searching each group of segments that share a number
	 * as one growing string. It stops early on cancel or when the activity is finishing, and then
	 * sets cancelled so the caller's file loop stops too. Any exception ends the scan of this
	 * layouter quietly, leaving earlier matches in output.
	 */
	private void searchSegments(TextLayouter layouter, String query,
			int linesPerPage, String group, ArrayList<SearchResult> output) {
		try {
			int count = layouter.cacheSize();
			StringBuilder text = new StringBuilder();

			int i = 0;
			while (i < count) {
				if (cancelled || isFinishing()) {
					cancelled = true;
					return;
				}

				int pageNum = layouter.getNumber(i);
				// The builder is reused. Resetting its length starts a new group without
				// reallocating.
				text.setLength(0);
				text.append(layouter.getText(i));
				int matchIndex = findMatchesIn(text.toString(), query, pageNum, i, 0,
						linesPerPage, group, output);

				i++;

				// Segments with the same number are joined so matches across them are found
				while (i < count && layouter.getNumber(i) == pageNum) {
					if (cancelled || isFinishing()) {
						cancelled = true;
						return;
					}

					text.append(layouter.getText(i));
					matchIndex = findMatchesIn(text.toString(), query, pageNum, i,
							matchIndex, linesPerPage, group, output);
					i++;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * One match row, or, through the path-only constructor, an entry that holds just a path.
	 */
	static class SearchResult {
		CharSequence text;
		int paragraph, index, page;
		String pageInfo, group, path;

		SearchResult(CharSequence text, int paragraph, int page, int index, String pageInfo, String group) {
			this.text = text;
			this.paragraph = paragraph;
			this.page = page;
			this.index = index;
			this.pageInfo = pageInfo;
			this.group = group;
		}

		SearchResult(String path) {
			this.path = path;
		}

		/**
		 * Two results are equal when their group is equal (both null or equal strings) and their
		 * paragraph and index are equal.
		 */
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (other == null || getClass() != other.getClass())
				return false;
			SearchResult that = (SearchResult) other;
			if (group != null && !group.equals(that.group))
				return false;
			if (that.group != null && group == null)
				return false;
			return paragraph == that.paragraph && index == that.index;
		}

		/**
		 * Uses only paragraph and index, which equal results always share, so the hash stays
		 * consistent with equals.
		 */
		public int hashCode() {
			int result = paragraph;
			result = 31 * result + index;
			return result;
		}
	}

	/**
	 * Caches a row's views and the navigation coordinates of the item it shows, so the click
	 * listener can read them from the view's tag.
	 */
	class RowHolder {
		TextView label, label2, frg;
		int paragraph, page, index;
		String group;

		RowHolder(TextView label, TextView label2, TextView frg) {
			this.label = label;
			this.label2 = label2;
			this.frg = frg;
		}
	}

	/**
	 * Shares the results list itself, so notifyDataSetChanged is enough after results is modified.
	 */
	public class ResultAdapter extends ArrayAdapter<SearchResult> {

		public ResultAdapter() {
			super(SearchActivity2.this, R.layout.search_row2,
					SearchActivity2.this.results);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			TextView labelView;
			TextView label2View;
			TextView frgView;
			RowHolder holder;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.search_row2, parent, false);
				// Only newly inflated rows get the scaled height and ellipsizing. Recycled rows
				// keep what they were given when first created.
				ShareUtils.setScaledHeight(row, getResources().getDimension(R.dimen.maru_row_height2));
				
				labelView = (TextView) row.findViewById(R.id.label);
				label2View = (TextView) row.findViewById(R.id.label2);
				frgView = (TextView) row.findViewById(R.id.frg);
				holder = new RowHolder(labelView, label2View, frgView);

				if (showFragment)
					ShareUtils.applyEllipsize(frgView, true);
				
				row.setTag(holder);
			} else {
				holder = (RowHolder) row.getTag();
				labelView = holder.label;
				label2View = holder.label2;
				frgView = holder.frg;
			}

			// Guards against a position that is no longer in results, returning the row unchanged.
			if (position >= results.size())
				return row;
			
			SearchResult item = results.get(position);
			
			labelView.setText(item.pageInfo);
			label2View.setText(item.text);
			
			if (showFragment && groupStarts.contains(position)) {
				frgView.setVisibility(View.VISIBLE);
				// In continuous mode, the header prefixes the source name to the group.
				frgView.setText(continuous ? source.getName() + "#" + item.group : item.group);
			} else
				frgView.setVisibility(View.GONE);
			
			holder.paragraph = item.paragraph;
			holder.page = item.page;
			holder.index = item.index;
			holder.group = item.group;
			
			return row;
		}
	}

	InputMethodManager inputManager;
	Button collapseButton;
	MarginHeightAnimation slider;
	View searchPanel;
	View headerView;
	TextView headerLabel;

	/**
	 * Opens the search options dialog (case sensitivity and autoscroll) in place of the checkbox
	 * used when showFragment is set. Changes are refused while a search runs, which the button's
	 * "pause" text signals.
	 */
	public void changeSearchOpt(View v) {
        boolean paused = searchButton.getText().toString().equals(getString(R.string.pause));
        if (paused) {
            Toast.makeText(this, R.string.pleasestopsearch, Toast.LENGTH_SHORT).show();
            return;
        }
		
        boolean[] options = new boolean[] {
        	(MainActivity.fileOpt & 0x80000) == 0,
        	(MainActivity.uiFlags & 0x20000000) != 0
        };
        
		CheckListDialog dialog = new CheckListDialog(this, getString(R.string.searchopt), new String[]{ "A\u2260a", getString(R.string.autoscroll) }, options) {
			public void onChecked(boolean[] selected) {
				MainActivity.fileOpt = selected[0] ? (MainActivity.fileOpt & ~0x80000) : MainActivity.fileOpt | 0x80000;
				MainActivity.uiFlags = selected[1] ? MainActivity.uiFlags | 0x20000000 : MainActivity.uiFlags & ~0x20000000;
				MainActivity.savePreferences(SearchActivity2.this);
			}
		};
		dialog.showDialog();
	}
	
	/**
	 * Mode 1 collapses a visible search panel and hides the keyboard, and mode 0 opens it again.
	 * The animation's onFinished updates the toggle button's label.
	 */
	public void expand(View v) {
		int mode;
		if (searchPanel.getVisibility() == View.VISIBLE) {
			searchInput.clearFocus();
			inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			mode = 1;
		} else
			mode = 0;
		
		slider.setMode(mode);
		searchPanel.startAnimation(slider);
	}
	
	public void goHelp(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/search-guide"));
        intent.setFlags(67174400);
        startActivity(intent);
	}

	/**
	 * Needs a live reader activity: the plain TextViewActivity with its textView, or
	 * TextRecycleViewActivity when the "class" extra names it. Without one, the screen shows a
	 * toast and finishes. source and continuous are taken from that reader.
	 */
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, false);

		Intent intent = getIntent();
		String className = intent.getStringExtra("class");
		fromRecycler = "TextRecycleViewActivity".equals(className);
		if (!fromRecycler) {
			TextViewActivity activity = TextViewActivity.activeInstance;
			if (activity == null || activity.textView == null) {
				Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			continuous = activity.hasEmbeddedFonts;
            source = activity.textView.document;
        } else {
            TextRecycleViewActivity activity = TextRecycleViewActivity.instance;
            if (activity == null) {
                Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            source = activity.textSource;
            continuous = activity.nextFlag;
        }
		
		// These lists are created before any listener or search can use them and are only cleared
		// afterwards, never replaced.
		results = new ArrayList<SearchResult>();
		groupStarts = new ArrayList<Integer>();

		if (MainActivity.fullscreenMode > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.searchactivity2);

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		searchButton =  findViewById(R.id.searchall);
		headerView = findViewById(R.id.header);
		headerLabel = headerView.findViewById(R.id.label2);
		collapseButton = findViewById(R.id.collaps);
		searchPanel = findViewById(R.id.search);
		searchInput =  searchPanel.findViewById(R.id.txt);
		
		showFragment = intent.getBooleanExtra("showfrg", false);
		String text = intent.getStringExtra("text");
		if (text != null && text.length() > 0) {
			searchInput.setText(text);
			searchInput.setSelection(text.length());
		}

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAll(null);
                    return true;
                }
				return false;
			}
		});

		// With showFragment, ignoreCaseBox stays null and the options dialog sets case sensitivity
		// instead.
		if (showFragment) {
			searchPanel.findViewById(R.id.ignorecase).setVisibility(View.GONE);
			searchPanel.findViewById(R.id.searchopt).setVisibility(View.VISIBLE);
		} else {
			ignoreCaseBox = ((CheckBox) searchPanel.findViewById(R.id.ignorecase));
			if ((MainActivity.fileOpt & 0x80000) == 0)
				ignoreCaseBox.setChecked(true);

			ignoreCaseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					MainActivity.fileOpt = isChecked ? (MainActivity.fileOpt & ~0x80000)
							: MainActivity.fileOpt | 0x80000;
					// query is dropped when this option changes outside a running search and is
					// set again by the next search.
					if (!searchButton.getText().toString().equals(getString(R.string.pause)))
						query = null;
					MainActivity.savePreferences(SearchActivity2.this);
				}
			});
		}
		
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// SearchFragment.snippetLength is shared. It is 40 characters in portrait on displays 720
		// pixels wide or less, and 50 otherwise.
		SearchFragment.snippetLength = (portrait && getWindowManager().getDefaultDisplay().getWidth() <= 720) ? 40 : 50;
		
		resultList = (ListView) findViewById(R.id.list);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows cannot be opened while a search runs.
				if (searchButton.getText().toString().equals(getString(R.string.pause))) {
					new MessageDialog(SearchActivity2.this, getString(R.string.guide),
							getString(R.string.stopsearch), false, false).resizeDialog();
					return;
				}

				RowHolder row = (RowHolder) view.getTag();
				if (row != null) {
					// The screen finishes first, and then the reader navigates. A match in a file
					// other than the current one opens that file at the match, and any other match
					// is reached by seeking in place.
					finish();
					if (fromRecycler) {
						if (showFragment && row.group != null && !row.group.equals(TextRecycleViewActivity.instance.textSource.getCurrentFile()))
							TextRecycleViewActivity.instance.openSavedFile(row.group, row.page, row.index, query);
						else
							TextRecycleViewActivity.instance.jumpToPosition(row.page, row.index, query);
                    } else {
                        if (showFragment && row.group != null && !row.group.equals(TextViewActivity.activeInstance.textView.document.getCurrentFile()))
                            TextViewActivity.activeInstance.textView.openTextFile(row.group, row.page, row.index, query);
                        else
                            TextViewActivity.activeInstance.textView.seekTo(row.page, row.index, query);
                    }
				}
			}
		});

		searchButton.setBackgroundResource(AppUtils.getCoverDrawableId());
		searchButton.setTextColor(AppUtils.getHighlightColor());
		statusText = findViewById(R.id.desc);
		noticeText = findViewById(R.id.desc2);
		
		int margin = (int)getResources().getDimension(R.dimen.maru_search_condition_height);
		// Animates the panel's margin between the measured condition height and 0 over 200 ms.
		// onFinished relabels the collapse button to match the mode it ended in.
		slider = new MarginHeightAnimation(searchPanel, 200, margin, 0, false){
			public void onFinished() {
				if (mode == 0) {
					collapseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_remove, 0, 0, 0);
					collapseButton.setText(R.string.closesearch);
				} else {
					collapseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_revert, 0, 0, 0);
					collapseButton.setText(R.string.searchagain);
				}
				searchPanel.invalidate();
			};
		};
		
		garleLio = findViewById(R.id.garlelio);
		garleLio.setVisibility(View.VISIBLE);
	}
	
	AdBannerManager adController;
	ViewGroup garleLio;
	
	public void onDestroy() {
		super.onDestroy();
		if (adController != null) {
			adController.cancelPending();
			adController = null;
		}
	}

	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		try {
			// An orientation value of 4 locks the current rotation, and any other value is passed
			// to setRequestedOrientation as is.
			if (MainActivity.orientation != 4)
				setRequestedOrientation(MainActivity.orientation);
			else
				AppUtils.lockRotation(this);

			AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
			// When the reader uses an embedded font, a warning notice is shown under the search
			// field.
			boolean embedded = fromRecycler ? TextRecycleViewActivity.instance.isEmbedFont()
				: TextViewActivity.activeInstance.isEmbeddedFontActive();

			searchInput.requestFocus();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
					InputMethodManager.SHOW_FORCED, 0);	
		
			if (embedded) {
				noticeText.setVisibility(View.VISIBLE);
				noticeText.setText(getString(R.string.notsearch3));
				noticeText.setTextColor(getResources().getColor(R.color.warn_text));
			}
		} catch (Exception e) {
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e), R.string.errormail_title);
		}
	}

	/**
	 * The ad banner is started on gaining focus and cancelled and dropped on losing it, so at most
	 * one controller is kept.
	 */
	public void onWindowFocusChanged(boolean focused) {
	    if (focused) {
	    	startAd();
	    } else if (adController != null) {
			adController.cancelPending();
			adController = null;
	    }
	}

	/**
	 * A press during a running search only sets cancelled and disables the button until the search
	 * winds down. Otherwise, a query of two or more characters resets every piece of search state
	 * and starts the background task.
	 */
	public void searchAll(View v) {
		noticeText.setVisibility(View.GONE);
        boolean paused = searchButton.getText().toString().equals(getString(R.string.pause));
        if (paused) {
			cancelled = true;
			searchButton.setEnabled(false);
			return;
		}

		searchInput.clearFocus();
		inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		String newQuery = searchInput.getText().toString();

        // A one-character query is rejected with a "too short" status.
        if (newQuery.length() >= 2) {
            query = newQuery;
			results.clear();
			groupStarts.clear();
            matchCount = 0;
            // lastGroup is reset so the first match of the new search records a group start.
            lastGroup = null;
			headerView.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.INVISIBLE);
            if (adapter != null)
                adapter.notifyDataSetChanged();
			searchButton.setText(R.string.pause);

			// Both searches fill this buffer on the background thread, and the UI thread
			// drains it into results.
			final ArrayList<SearchResult> segmentResults = new ArrayList<SearchResult>();

			AppUtils.runAsyncTask(new Runnable() {
				public void run() {
					if (showFragment) {
						TextLayouter layouter = new TextLayouter();
						List<String> fileList;
						// The source's current file is switched to the first file of the list for
						// the scan and restored in finally, even if the loop throws.
						String currentFile = source.getCurrentFile();
						try {
							fileList = source.getFileList();
							if (!currentFile.equals(fileList.get(0)))
								source.setCurrentFile(fileList.get(0));

							long lastUpdate = 0L;
							for (int fileIdx = 0; ; fileIdx++) {
								// Copied into a final variable so the progress lambda captures
								// this file's count.
								final int filesDone = fileIdx + 1;
								try {
									if (!continuous) {
										// Outside continuous mode, the key is kept only when the
										// mode is 1 and cleared otherwise, before each file is
										// initialised.
										String key = source.getMode() == 1 ? source.getKey() : null;
										source.setKey(key);
									}
									source.init();

									// Only a source in state 2 is laid out and searched. Other
									// files are skipped but still advance the loop.
									if (source.getState() == 2) {
										if (fromRecycler) {
											if (continuous)
												TextRecycleViewActivity.instance.setKeepScreenOn(true,
														TextRecycleViewActivity.instance.isEmbedFont());
											if (TextRecycleViewActivity.instance.layoutText(layouter))
												searchSegments(layouter,
														query,
														TextRecycleViewActivity.instance.linesPerPage,
														source.getCurrentFile(),
														segmentResults);
										} else {
											if (continuous)
												TextViewActivity.activeInstance.applyEmbeddedFont(true,
														TextViewActivity.activeInstance.isEmbeddedFontActive());
											if (TextViewActivity.activeInstance.textView.layoutLines(layouter))
												searchSegments(layouter,
														query,
														TextViewActivity.activeInstance.textView.linesPerPage,
														source.getCurrentFile(),
														segmentResults);
										}
										// The layouter is reused for the next file, so its caches
										// are cleared after each one.
										layouter.clearCaches();

										// Progress is posted to the UI thread at most once per 100
										// ms, and a file finishing inside that window is reported
										// later.
										if (SystemClock.uptimeMillis() - lastUpdate > 100L) {
											lastUpdate = SystemClock.uptimeMillis();
											runOnUiThread(() -> addResults(segmentResults, filesDone, fileList));
										}
									}
								} catch (Exception e) {
								}
							
								if (isFinishing()) {
									cancelled = true;
									break;
								}

								// The loop ends when the user cancels or when next() reports no
								// further file.
								if (cancelled || !source.next())
									break;
							}
						} finally {
							source.setCurrentFile(currentFile);
						}
					} else
						searchSegments(fromRecycler ? TextRecycleViewActivity.instance.textLines : TextViewActivity.activeInstance.textView.lineSource,
               				query, fromRecycler ? TextRecycleViewActivity.instance.linesPerPage : TextViewActivity.activeInstance.textView.linesPerPage, null, segmentResults);
				}

				// Moves the buffered matches into results under the buffer's lock, then reports
				// the match count and the files done so far out of the list size.
				private void addResults(ArrayList<SearchResult> segmentResults, int fileIdx, List<String> fileList) {
					synchronized (segmentResults) {
						if (segmentResults.size() > 0) {
							results.addAll(segmentResults);
							segmentResults.clear();
						}
					}

					resultList.setVisibility(View.VISIBLE);
					statusText.setText(matchCount + " " + getString(R.string.found) + ", " + fileIdx + "/" + fileList.size());
					if (results.size() > 0) {
						if (adapter == null) {
							adapter = new ResultAdapter();
							resultList.setAdapter(adapter);
						} else
							adapter.notifyDataSetChanged();

						if ((MainActivity.uiFlags & 0x20000000)!=0)
							resultList.smoothScrollToPosition(results.size() - 1);
					}
				}
			}, new Runnable() {
				// Completion step: it drains what is left in the buffer and then either shows the
				// results or reports no match and resets the button.
				public void run() {
					if (isFinishing())
						return;
					
					if (segmentResults.size() > 0) {
						results.addAll(segmentResults);
						segmentResults.clear();
					}

					if (results.size() > 0) {
						showResults();
						DocumentSource source;
						if (fromRecycler) {
							// Records the query and the document title in SearchActivity's static
							// fields after a successful search.
							SearchActivity.lastQuery = query;
							source = TextRecycleViewActivity.instance.textSource;
						} else {
							if (TextViewActivity.activeInstance == null)
								return;
							SearchActivity.lastQuery = query;
                            source = TextViewActivity.activeInstance.textView.document;
                        }
                        SearchActivity.pendingText = source.getTitle().toString();
                    } else {
                        statusText.setText(getString(R.string.searchend3).replace("{0}", query));
                        searchButton.setText(R.string.search);
                        searchButton.setEnabled(true);
                        cancelled = false;
					}
				}
			}, this);
        } else
            statusText.setText(R.string.tooshort);
	}

	/**
	 * Any pending banner request is cancelled before a new controller is fetched for the ad
	 * container.
	 */
	public void startAd() {
		if (adController != null) {
			adController.cancelPending();
		}

		adController = AdBannerManager.getBannerForGroup(garleLio, this);
		adController.resume();
	}
}
