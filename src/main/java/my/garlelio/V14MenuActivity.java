/*
 * Menu screen opened over the reading and browsing activities, whose layout comes from the
 * "layout" intent extra and is then adjusted for multi-window mode and bits of
 * MainActivity.menuButton. Many buttons finish with RESULT_OK and an integer "action" extra naming
 * the command, while others finish and call straight into the static instance of a text or main
 * activity chosen by the "class" extra. The same class name picks brightnessTarget, whose window
 * receives brightness changes from the check box and seek bar. A banner is started on each focus
 * gain and cancelled on focus loss and in onDestroy.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import my.maru2.R;

@SuppressLint("NewApi")
public class V14MenuActivity extends Activity {
	
	/**
	 * Name of the activity that opened the menu, from the "class" extra; compared as a string to
	 * route brightness and direct calls.
	 */
	String className;
	int layoutId;
	View decorView;
	/**
	 * Set from the requested layout before any substitution, so they stay valid after the compact
	 * or top/bottom swaps.
	 */
	boolean isTextMenu, isImageMenu;
	CheckBox brightnessCheck;			// 밝기 제어
	TextView brightnessTitle;
	SeekBar brightnessSeek;
	/**
	 * Its window gets the brightness changes; it can be null when the matching static instance is
	 * null.
	 */
	Activity brightnessTarget;			// 밝기 제어

	AdBannerManager adHelper;
	ViewGroup garleLio;
	
	boolean focusReady;		// 밝기 설정시에만 사용

	/**
	 * Preselects the current MainActivity.orientation, mapping sensor, portrait, landscape,
	 * reverse portrait and reverse landscape to indices 1 to 5 and anything else to 0; landscape
	 * preselects 3.
	 */
	static void showOrientationDialog(final Activity target, final Runnable callback) {
		String[] orients = target.getResources().getStringArray(R.array.orient);
		int orientType = MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ? 1 :
				MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 2 :
					MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 3 :
						MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ? 4 : MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ? 5 : 0;
		ListDialog orientDialog = new ListDialog(target, target.getString(R.string.orientation), orients, orientType) {
			// Maps the index back the same way, index 0 giving UNSPECIFIED, then saves preferences
			// and runs callback if one was given.
			@Override
			public void onChosen() {
				MainActivity.orientation = selectedIndex == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR :  selectedIndex == 2 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
					selectedIndex == 3 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : selectedIndex == 4 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
						selectedIndex == 5? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				// The plain sensor setting is widened to full sensor on the active text view
				// activity at once.
				if(MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
					Activity child = TextViewActivity.activeInstance;
					if(child != null) child.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				}
				MainActivity.savePreferences(target);
				if(callback != null) callback.run();
			}
		};
		String url = "https://help.example/orientation";
		orientDialog.setHelpUrl(url);
		orientDialog.showDialog();
	}

	/**
	 * Returns action 5 to the caller instead of showing the orientation list here.
	 */
	void requestOrientation() {
		Intent intent = new Intent();
		intent.putExtra("action", 5);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void closeMe(View v) {
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, true);
		
		layoutId = getIntent().getIntExtra("layout", R.layout.mainmenu_bottom);
		className = getIntent().getStringExtra("class");
		isTextMenu = layoutId == R.layout.textmenu || layoutId == R.layout.textmenu_bottom;
		isImageMenu = layoutId == R.layout.imagemenu || layoutId == R.layout.imagemenu_bottom;
		
		// In multi-window mode only the top-style text, image and main layouts are swapped for
		// compact variants chosen by the current orientation; bottom variants are kept.
		if(isInMultiWindowMode()) {
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if(layoutId == R.layout.imagemenu) layoutId = R.layout.imagemenu_min;
				else if(layoutId == R.layout.textmenu) layoutId = R.layout.textmenu_min;
				else if(layoutId == R.layout.mainmenu) layoutId = R.layout.mainmenu_min;
			} else {
				if(layoutId == R.layout.imagemenu) layoutId = R.layout.imagemenu_min_port;
				else if(layoutId == R.layout.textmenu) layoutId = R.layout.textmenu_min_port;
				else if(layoutId == R.layout.mainmenu) layoutId = R.layout.mainmenu_min_port;
			}
		} else {
			// Bits 16 to 23 of menuButton: 1 forces the top layout, 2 the bottom one, other values
			// keep the requested layout.
			int n0 = MainActivity.menuButton >> 16 & 255;
			if(n0 == 1) {
				if(isTextMenu) layoutId = R.layout.textmenu;
				else if(isImageMenu) layoutId = R.layout.imagemenu;
			} else if(n0 == 2) {
				if(isTextMenu) layoutId = R.layout.textmenu_bottom;
				else if(isImageMenu) layoutId = R.layout.imagemenu_bottom;
			}
		}
		
		decorView = getWindow().getDecorView();
		// Any positive fullscreenMode hides the status bar; mode 2 on text and image menus also
		// hides navigation again whenever it becomes visible.
		if(MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if((isTextMenu || isImageMenu) && MainActivity.fullscreenMode == 2) decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
			});
		}
		setContentView(layoutId);
		// When bits 8 to 15 of menuButton equal 2, the text menu swaps its font, color and charset
		// entries for search, speech and slide entries, and the image menu swaps invert for slide.
		if(((MainActivity.menuButton >> 8) & 255) == 2) {
			if(isTextMenu) {
				findViewById(R.id.fontId).setVisibility(View.GONE);
				findViewById(R.id.colorsId).setVisibility(View.GONE);
				findViewById(R.id.charsetId).setVisibility(View.GONE);
				findViewById(R.id.textSearchId).setVisibility(View.VISIBLE);
				findViewById(R.id.ttsId).setVisibility(View.VISIBLE);
				findViewById(R.id.slideId).setVisibility(View.VISIBLE);
			} else if(isImageMenu) {
				findViewById(R.id.invertId).setVisibility(View.GONE);
				findViewById(R.id.slideId).setVisibility(View.VISIBLE);
			}
		}
		
		brightnessSeek = (SeekBar)findViewById(R.id.bright_seek);
		if(brightnessSeek != null) {
			brightnessCheck = (CheckBox)findViewById(R.id.bright_check);
			brightnessTitle = (TextView)findViewById(R.id.bright_title);
			// Falls back to TextViewActivity.activeInstance for text menus,
			// ImageViewActivity.instance for image menus and MainActivity.instance for any other
			// layout.
			brightnessTarget = isTextMenu ? "TextRecycleViewActivity".equals(className) ? TextRecycleViewActivity.instance : TextViewActivity.activeInstance
					: isImageMenu ? "ImageRecycleViewActivity".equals(className) ? ImageRecycleViewActivity.instance
							: "ImageRecycleViewHorizontal".equals(className) ? ImageRecycleViewHorizontal.instance : ImageViewActivity.instance
									: MainActivity.instance;
					brightnessCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Stores the AppUtils.getSystemBrightness value for this window times
							// 100 as the shared setting before applying it to the target with
							// isChecked.
							MainActivity.brightness = (int) (AppUtils.getSystemBrightness(getWindow()) * 100);
							if(brightnessTarget != null) AppUtils.applyBrightness(brightnessTarget.getWindow(), MainActivity.brightness, isChecked);
							SeekbarPreference.updateState(V14MenuActivity.this, brightnessSeek, brightnessTitle, isChecked);
						}
					});
					SeekbarPreference.bindControls(this, brightnessCheck, brightnessSeek, brightnessTitle);
		}
		// The orientation button is optional per layout and only returns action 5.
		Button orientButton = (Button)findViewById(R.id.orient);
		if(orientButton != null) {
			orientButton.setBackgroundResource(AppUtils.getCoverDrawableId());
			orientButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestOrientation();
				}
			});
		}
		garleLio = (ViewGroup)findViewById(R.id.garlelio);
		// Every layout used here must contain R.id.garlelio, or this throws.
		garleLio.setVisibility(View.VISIBLE);
	}
	/**
	 * Cancels any pending banner request before the activity goes away.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		if(adHelper != null) {
			adHelper.cancelPending();
			adHelper = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key closes this menu; other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reapplies the orientation tied to brightnessTarget and the shared brightness; focusReady
	 * true here means the next focus gain skips the seek bar refresh.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ShareUtils.applyRequestedOrientation(this, brightnessTarget);
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
		focusReady = true;
		if((isTextMenu || isImageMenu) && MainActivity.fullscreenMode == 2) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A new banner is started on every focus gain, replacing any earlier one.
		if(hasFocus) {
			startAd();
			// focusReady is false only after a focus loss with no onResume since, so the seek bar
			// and title are refreshed from the current brightness, e.g. 0.45 shows 45%.
			if(!focusReady) {
				if(brightnessCheck != null && brightnessCheck.isChecked()) {
					int n0 = (int)(AppUtils.getSystemBrightness(getWindow()) * 100);
					brightnessSeek.setProgress(n0);
					brightnessTitle.setText(getString(R.string.bright) + ' ' + n0 + '%');
				}
				focusReady = true;
			}
		} else {
			focusReady = false;
			if(adHelper != null) {
				adHelper.cancelPending();
				adHelper = null;
			}
		}
	}

	/**
	 * Action codes set by the buttons: showImageSearch 1, showCropImage 2, showInvert 3,
	 * showPageOrder 4, requestOrientation 5, showBackup 6, showTheme 7, showHelp 9, showMore 10,
	 * showTts 11, showSlide 12, showTextSearch 13, showCache 14.
	 */
	public void showBackup(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 6);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void showCache(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 14);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Closes the menu first, then calls the text activity directly: the recycle view variant opens
	 * its book info, the other path runs only when TextViewActivity.activeInstance is set.
	 */
	public void showCharset(View v) {
		finish();
		if("TextRecycleViewActivity".equals(className)) TextRecycleViewActivity.instance.openBookInfo();
		else {
			Activity parent = TextViewActivity.activeInstance;
			if(parent != null) TextViewActivity.activeInstance.showCharsetSetup();
		}
	}
	
	/**
	 * Routes color setup the same way as showCharset.
	 */
	public void showColor(View v) {
		finish();
		if("TextRecycleViewActivity".equals(className))  TextRecycleViewActivity.instance.openColorSettings();
		else {
			Activity parent = TextViewActivity.activeInstance;
			if(parent != null) TextViewActivity.activeInstance.openColorSetup();
		}
	}
	
	public void showCropImage(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 2);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Changes the storage view on the main activity when it exists; no result is returned.
	 */
	public void showDrives(View v) {
		finish();
		if(MainActivity.instance != null) MainActivity.instance.changeStorageView(null);
	}
	
	/**
	 * Font setup routed like showCharset; the recycle view call passes false.
	 */
	public void showFonts(View v) {
		finish();
		if("TextRecycleViewActivity".equals(className)) TextRecycleViewActivity.instance.openFontSettings(false);
		else {
			Activity parent = TextViewActivity.activeInstance;
			if(parent != null) TextViewActivity.activeInstance.openFontSetup();
		}
	}

	public void showHelp(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 9);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showImageSearch(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 1);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showInvert(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 3);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void showMore(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 10);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void showPageOrder(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 4);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * The recycle view variant calls openEdit, the other opens the file browser on the active text
	 * activity.
	 */
	public void showSearch(View v) {
		finish();
		if("TextRecycleViewActivity".equals(className)) TextRecycleViewActivity.instance.openEdit();
		else {
			Activity parent = TextViewActivity.activeInstance;
			if(parent != null) TextViewActivity.activeInstance.openFileBrowser();
		}
	}
	
	/**
	 * Opens preferences for the calling class after closing the menu.
	 */
	public void showSettings(View v) {
		finish();
		MainActivity.startPrefActivity(this, className);
	}
	
	public void showSlide(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 12);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void showTextSearch(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 13);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void showTheme(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 7);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void showTts(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 11);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Cancels any previous banner before getting a new one for the garleLio container and resuming
	 * it; garleLio is found in onCreate, so this relies on onCreate having run.
	 */
	public void startAd() {
		if(adHelper != null) adHelper.cancelPending();
		adHelper = AdBannerManager.getBannerForGroup(garleLio, this);
		adHelper.resume();
	}
}
