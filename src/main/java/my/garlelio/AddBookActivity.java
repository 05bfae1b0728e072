/*
 * Lists the texts of the page open in a reader activity and, when one is tapped, closes itself and
 * opens a bookmark dialog on the reader that launched it. onCreate uses the "class2" extra to pick
 * which reader's static instance must be alive, then builds the list from that reader.
 * ResultAdapter binds each SearchResult into a row whose RowHolder carries the text and offsets
 * the click listener reads. A banner loads whenever the window gains focus and is cancelled on
 * focus loss and destroy, while fullscreen, orientation and brightness come from MainActivity's
 * static settings.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import my.maru2.R;

public class AddBookActivity extends Activity
{
	/**
	 * Backing list for ResultAdapter, filled once in onCreate after the reader checks pass.
	 */
	ArrayList<SearchActivity2.SearchResult> books;

	/**
	 * Null whenever no banner request is pending; replaced in startAd and cleared on focus loss
	 * and destroy.
	 */
	AdBannerManager adLoader;
	View decorView;
	ViewGroup adContainer;
	ListView listView;
	/**
	 * Simple name of the launching activity; picks which activity receives the bookmark dialog.
	 */
	String sourceClass;
	/**
	 * When it equals TextRecycleViewActivity's simple name, the list and liveness check use
	 * TextRecycleViewActivity.instance instead of TextViewActivity.activeInstance.
	 */
	String sourceClass2;

	/**
	 * Stored as the row's tag so recycled rows skip findViewById; it also holds the values the
	 * click listener passes to the bookmark dialog.
	 */
	class RowHolder
	{
		RowHolder(TextView labelView, TextView label2View, TextView titleView)
		{
			this.labelView = labelView;
			this.label2View = label2View;
			this.titleView = titleView;
		}

		/**
		 * Null for rows that show a path, which makes the click listener ignore them.
		 */
		String text;
		TextView labelView;
		TextView label2View;
		TextView titleView;
		int pageNumber;
		int startOffset;
		int endOffset;
	}

	/**
	 * Lists the texts of the current page.
	 */
	public class ResultAdapter extends ArrayAdapter<SearchActivity2.SearchResult>
	{
		LayoutInflater inflater;

		public ResultAdapter()
		{
			super(AddBookActivity.this, R.layout.search_row, books);
			inflater = LayoutInflater.from(AddBookActivity.this);
		}

		/**
		 * Inflates a row only when no convertView is offered, otherwise reuses its holder, then
		 * rewrites every holder field so a recycled row keeps nothing from its previous position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RowHolder holder;
			View row;
			TextView labelView;
			TextView label2View;
			TextView titleView;

			if (convertView == null)
			{
				row = inflater.inflate(R.layout.search_row, parent, false);
				// Height is set only at inflation; recycled rows keep it.
				ShareUtils.setScaledHeight(row, getResources().getDimension(R.dimen.maru_row_height2));
				labelView = (TextView) row.findViewById(R.id.label);
				label2View = (TextView) row.findViewById(R.id.label2);
				titleView = (TextView) row.findViewById(R.id.title);
				holder = new RowHolder(labelView, label2View, titleView);
				row.setTag(holder);
			}
			else
			{
				row = convertView;
				holder = (RowHolder) row.getTag();
				labelView = holder.labelView;
				label2View = holder.label2View;
				titleView = holder.titleView;
			}
			SearchActivity2.SearchResult res = books.get(position);

			// Despite its name this ends up holding the result text; it stays null for path rows
			// so they cannot be tapped.
			String path = null;

			if (res.path != null)
			{
				titleView.setText(res.path);
				titleView.setVisibility(View.VISIBLE);
				labelView.setVisibility(View.GONE);
				label2View.setVisibility(View.GONE);
				holder.pageNumber = -1;
				holder.startOffset = -1;
				holder.endOffset = -1;
			}
			else
			{
				titleView.setVisibility(View.GONE);
				labelView.setVisibility(View.VISIBLE);
				label2View.setVisibility(View.VISIBLE);
				labelView.setText(res.pageInfo);
				path = res.text.toString();
				label2View.setText(res.text);
				// The fields are filled as pageNumber=laid-out line, startOffset=paragraph
				// number, endOffset=offset in it; only the last two reach the dialog.
				holder.pageNumber = res.paragraph;
				holder.startOffset = res.page;
				holder.endOffset = res.index;
			}

			holder.text = path;
			return row;
		}
	}

	public void goHelp(View view)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/help/addbook"));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sourceClass = getIntent().getStringExtra("class");
		sourceClass2 = getIntent().getStringExtra("class2");
		// Decides both which reader must exist below and which one supplies the list.
		boolean isReader2 = TextRecycleViewActivity.class.getSimpleName().equals(sourceClass2);
		
		if (isReader2)
		{
			// Without this check the buildSearchResults call later in onCreate would dereference a
			// null instance.
			if( TextRecycleViewActivity.instance ==null)
			{
				Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		else
		{
			TextViewActivity active = TextViewActivity.activeInstance;
			// textView is checked too because getTextsInPage is called on it later in onCreate.
			if (active == null || active.textView == null)
			{
				Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}

		decorView = getWindow().getDecorView();
		// Any positive mode hides the status bar; mode 2 also hides the navigation bar in sticky
		// immersive mode.
		if (MainActivity.fullscreenMode>0)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if( MainActivity.fullscreenMode==2)
			{
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
				{
					@Override
					public void onSystemUiVisibilityChange(int visibility)
					{
						// hide the navigation bar again once it shows up
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
						{
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}

		// Applied before setContentView so the inflated layout picks up the theme.
		AppUtils.applyTheme(this, false);
		setContentView(R.layout.addbookactivity);

		listView = (ListView) this.findViewById(R.id.list);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Taps on rows without a holder or text do nothing.
				RowHolder rowHolder = (RowHolder) view.getTag();
				if (rowHolder != null && rowHolder.text != null)
				{
					// This activity closes first; the dialog is attached to the reader activity
					// passed as its first argument. If no branch below matches, the tap only
					// closes the list.
					finish();
					if ("FSTextActivity".equals(sourceClass) && FSTextActivity.current != null)
					{
						FSTextActivity tempcurrent;
						if (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass2)
							&& TextRecycleViewActivity.instance != null)
						{
							tempcurrent = FSTextActivity.current;
							TextRecycleViewActivity tempinstance = TextRecycleViewActivity.instance;

							// Only the FSTextActivity branches pass a Runnable, which reloads
							// FSTextActivity's bookmarks; the other branches pass null.
							TextPageView.showBookmarkDialog(tempcurrent, tempinstance.textSource, rowHolder.text,
								rowHolder.startOffset, rowHolder.endOffset, tempinstance.isEmbedFont(), new Runnable()
								{
									@Override
									public void run()
									{
										FSTextActivity.current.reloadBookmarks();
									}
								});
						}
						else
						{
							// Used when class2 does not name TextRecycleViewActivity or its
							// instance is gone, taking the text source from
							// TextViewActivity.activeInstance.
							TextPageView.showBookmarkDialog(FSTextActivity.current,
								TextViewActivity.activeInstance.textView.getTextInterface(), rowHolder.text,
								rowHolder.startOffset, rowHolder.endOffset, TextViewActivity.activeInstance
									.isEmbeddedFontActive(), new Runnable()
								{
									@Override
									public void run()
									{
										FSTextActivity.current.reloadBookmarks();
									}
								});
						}
					}
					else if (TextViewActivity.class.getSimpleName().equals(sourceClass)
						&& TextViewActivity.activeInstance != null)
					{
						TextViewActivity tempInstance = TextViewActivity.activeInstance;
						TextPageView.showBookmarkDialog(tempInstance, tempInstance.textView.getTextInterface(),
							rowHolder.text, rowHolder.startOffset, rowHolder.endOffset, tempInstance
								.isEmbeddedFontActive(), null);
					}
					else if (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass)
						&& TextRecycleViewActivity.instance != null)
					{
						TextRecycleViewActivity tempinstance = TextRecycleViewActivity.instance;

						TextPageView.showBookmarkDialog(tempinstance, tempinstance.textSource, rowHolder.text,
							rowHolder.startOffset, rowHolder.endOffset, tempinstance.isEmbedFont(), null);
					}
				}
			}
		});
		
		// Safe to dereference here only because the checks at the top of onCreate finished the
		// activity otherwise.
		books = isReader2? TextRecycleViewActivity.instance.buildSearchResults():
			TextViewActivity.activeInstance.textView.getTextsInPage(); 

		listView.setAdapter(new ResultAdapter());

		// Only made visible here; the banner itself is requested in startAd when the window gains
		// focus.
		adContainer = (ViewGroup) findViewById(R.id.garlelio);
		adContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancels any pending banner request so it does not outlive the activity.
		if (adLoader != null)
		{
			adLoader.cancelPending();
			adLoader = null;
		}
	}

	@SuppressLint("NewApi")
    @Override
	public void onResume()
	{
		super.onResume();

		try
		{
			int rotation = MainActivity.orientation;
			// Any value other than 4 goes straight to setRequestedOrientation; 4 instead calls
			// AppUtils.lockRotation.
			if( rotation != 4 )
			{
				this.setRequestedOrientation(rotation);
			}
			else
			{
				AppUtils.lockRotation(this);
			}
	
			AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
	
			// Reapplied on every resume, in addition to the listener set in onCreate.
			if( MainActivity.fullscreenMode==2)
			{
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
		catch(Exception ex) 
		{
			// Any failure while applying these settings is sent as an error report instead of
			// propagating.
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(ex), R.string.errormail_title);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Gaining focus starts a fresh banner; losing it cancels the pending request so none runs
		// in the background.
		if (hasFocus)
		{
			startAd();
		}
		else
		{
			if (adLoader != null)
			{
				adLoader.cancelPending();
				adLoader = null;
			}
		}
	}

	public void startAd()
	{
		// Any earlier request is cancelled before being replaced, so at most one loader is held.
		if (adLoader != null)
			adLoader.cancelPending();
		adLoader = AdBannerManager.getBannerForGroup(adContainer, this);
		adLoader.resume();
	}
}
