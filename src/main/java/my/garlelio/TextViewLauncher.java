/*
 * Prepares a text file from the start intent and then opens a reader activity. onCreate loads
 * settings and theme, sets up fullscreen handling, clones the intent and calls loadIntent.
 * loadIntent runs TextViewActivity.prepareOpen through AppUtils.runAsyncTask, and its completion
 * step does one of three things: reports that there is no file, copies the data with
 * ImageViewLauncher.copyFromUri when preparation failed, or starts the reader for a result. An OK,
 * not-closed result reloads the same intent with unlocked set; any other result clears the cache
 * and finishes.
 */
package my.garlelio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.maru2.R;

public class TextViewLauncher extends Activity {

	/**
	 * Clone of the start intent, reused by each reload made through loadWithPrefs.
	 */
	Intent launchIntent;
	View decorView;
	/**
	 * Set after an OK reader result and sent as the unlocked extra on the next launch. Nothing
	 * shown clears it.
	 */
	boolean unlocked;
	
	/**
	 * Static, and cleared when prepareOpen throws so that no previous value is reused.
	 */
	static TextViewActivity.LoadResult pendingResult;
	
	/**
	 * The first runnable stores prepareOpen's result in pendingResult and the second reads it.
	 * tcolor defaults to -2236963 when it is unset.
	 */
	void loadIntent(final Intent intent, final SharedPreferences pref) {
		final TextView view = (TextView)findViewById(R.id.txt);
		AppUtils.runAsyncTask(new Runnable() {
			
			@Override
			public void run() {
				try {
					pendingResult = TextViewActivity.prepareOpen(TextViewLauncher.this, intent, pref.getInt("tcolor", -2236963), intent.getBooleanExtra("archive", false));
				} catch (Exception e) {
					pendingResult = null;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TextViewLauncher.this, R.string.cannotview, Toast.LENGTH_SHORT).show();

						}
					});
				}
				
			}
		}, 
				new Runnable() {
			
			@Override
			public void run() {
				
				// A null result means prepareOpen threw. A result that neither failed nor has a
				// source also counts as no file.
				if(pendingResult == null || (!pendingResult.failed && pendingResult.source == null)) {
					Toast.makeText(TextViewLauncher.this, R.string.nofile, Toast.LENGTH_SHORT).show();
					return;
				}
				// On a failed result the screen switches to copying mode. The uri comes from the
				// intent data, or from EXTRA_STREAM when the data is null.
				if(pendingResult.failed) {
					view.setText(R.string.copying);
					Uri uriForCopy = intent.getData(); 
					Bundle b = intent.getExtras();
					if(uriForCopy == null && b!=null) uriForCopy = (Uri)b.get(Intent.EXTRA_STREAM);
					NumberProgressBar pb = (NumberProgressBar)findViewById(R.id.pro);
					final Button rb = (Button)findViewById(R.id.helpbtn);
					pb.setVisibility(View.VISIBLE);
					// Closing takes two taps: the first sets the button to the close string, and
					// the second sees that text and finishes.
					rb.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String text = getString(R.string.closefile);
							if(text.equals(rb.getText().toString())) {
								finish();
							}
							else {
								rb.setText(text);
							}
						}
					});
					rb.setVisibility(View.VISIBLE);
					try {
						ImageViewLauncher.copyFromUri(TextViewLauncher.this, pb, rb, view, uriForCopy);
					} catch (IOException e) {
						Toast.makeText(TextViewLauncher.this, R.string.cannotview, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				Intent intent1;
				// Bit 0x100000 of paging2 selects TextRecycleViewActivity over TextViewActivity.
				if((MainActivity.paging2 & 0x100000) != 0)
					intent1 = new Intent(TextViewLauncher.this, TextRecycleViewActivity.class);
				else intent1 = new Intent(TextViewLauncher.this, TextViewActivity.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent1.putExtra("fromlauncher", true);
				intent1.putExtra("width", decorView.getWidth());
				intent1.putExtra("fromMain", false);
				if(unlocked) intent1.putExtra("unlocked", true);
				TextViewLauncher.this.startActivityForResult(intent1, 0);
				TextViewLauncher.this.finish();
				
			}
		}, this);
		
	}
	
	void loadWithPrefs(SharedPreferences p) {
		loadIntent(launchIntent, p);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exceptions from reloading or clearing the cache are swallowed and fall through to
		// finish.
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Only request 0 with RESULT_OK and a data intent whose closed extra is not true leads
			// to a reload. The return skips the finish below.
			if(requestCode==0 && data != null && resultCode == RESULT_OK && !data.getBooleanExtra("closed", false)) {
				unlocked = true;
				loadWithPrefs(this.getSharedPreferences("guelga-pref", 0));
				return;
			}
			else ShareUtils.clearCacheWithDialog(this, null, null);
		} catch (Exception ignored) {	}
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initStorage(this);
		SharedPreferences settings = getSharedPreferences("guelga-pref", 0);
		MainActivity.initDisplayMetrics(this);
		MainActivity.loadSettings(settings);
		MainActivity.migrateRecentList(settings, false, this);
		AppUtils.applyTheme(this, false);
		setContentView(R.layout.launcher);
		Resources r = getResources();
		BitmapDrawable bd = new BitmapDrawable(r, AppUtils.decodeResourceBitmap(r, R.drawable.pattern));
		bd.setTileModeX(Shader.TileMode.REPEAT);
		bd.setTileModeY(Shader.TileMode.REPEAT);
		decorView = getWindow().getDecorView();
        // fullscreenMode above 0 hides the status bar. Mode 2 also hides navigation with immersive
        // sticky flags, set again here and in onResume.
        if(MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if(MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Detect when the navigation or immersive mode is canceled by the user, and re-cancel it.
						if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0){
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}
        launchIntent = (Intent)getIntent().clone();
        AdBannerManager.initSdk(this);
		AdBannerManager.preloadInstance(this);
        // When checkMustUpdate returns true, no file is loaded.
        if(MainActivity.checkMustUpdate(this)) return;
        loadWithPrefs(settings);
	}
	
	@Override public void onResume() {
		super.onResume();
		AppUtils.lockRotation(this);
		if(MainActivity.fullscreenMode == 2) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
}
