/*
 * Opens the content named by the launch intent and hands it to one of three viewer activities. The
 * intent is parsed off the UI thread into the static lastResult, and a completion runnable acts on
 * it. When the provider denies direct access, the content is copied into the cache dir with a
 * progress bar and a two-stage cancel button, and the copy is then fed back through openImage.
 * When a viewer returns RESULT_OK without "closed", the saved launch intent is opened again;
 * otherwise the cache is cleared and the activity finishes.
 */
package my.garlelio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.maru2.R;

public class ImageViewLauncher extends Activity{
	View decorView;
	Intent launchIntent;
	boolean unlocked;
	/**
	 * Static, so the background parse and the completion runnable in openImage share it by way of
	 * this field rather than a return value.
	 */
	static ImageViewActivity.OpenResult lastResult;
	/**
	 * The size is passed straight to CopyFileTask, where 0 means the total is taken from the
	 * stream's available().
	 */
	static void startCopy(final Activity a, final NumberProgressBar bar, final Button btn, 
			final TextView txt, final String name, final int size, final InputStream input){
		AppUtils.runInBackground(new CopyFileTask(size, input, bar, a, name, btn, txt), a);
	}
	/**
	 * Returns true only when a copy task was started; a null URI or a SecurityException shows a
	 * toast, finishes the activity and returns false, and a URI with no usable name returns false.
	 */
	static boolean copyFromUri(final Activity a, final NumberProgressBar bar, final Button btn, final TextView txt, final Uri fileuri) throws IOException{
		String name, extension;
		if(fileuri == null){
			Toast.makeText(a, R.string.nofile, Toast.LENGTH_SHORT).show();
			a.finish();
			return false;
		}
		
		ContentResolver cr = a.getContentResolver();
		try{
			// Real hacking! This will cause exception(SecurityException)
			// if the url (Content Provider) forbids the access.
			Cursor cu = cr.query(fileuri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
			// The first path uses the provider's display name; a missing size column leaves size
			// at 0.
			if(cu != null && cu.moveToFirst()){
				int col_name = cu.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if(col_name >= 0){
					name = cu.getString(col_name);
					int col_size = cu.getColumnIndex(OpenableColumns.SIZE);
					int size = 0;
					if(col_size >= 0) size =(int)cu.getLong(col_size);
					cu.close();
					
					InputStream input = cr.openInputStream(fileuri);
					CopyFileTask copyTask = new CopyFileTask(size, input, bar, a, name, btn, txt);
					AppUtils.runInBackground(copyTask, a);
					return true;
				}
			}
			// Reached when the cursor is null, empty or has no name column; the name is then built
			// from the tempfile string, the last path segment and an extension picked by MIME
			// type.
			if(cu != null) cu.close();
			String mime = cr.getType(fileuri);
			if(mime != null){
				if(mime.equals("application/pdf")) name = a.getString(R.string.tempfile) + "-" + fileuri.getLastPathSegment() + ".pdf";
				else if(mime.equals("text/plain")) name = a.getString(R.string.tempfile) + "-" + fileuri.getLastPathSegment() + ".txt";
				else if(mime.equals("application/zip")) name = a.getString(R.string.tempfile) + "-" + fileuri.getLastPathSegment() + ".zip";
				else if(mime.equals("application/x-rar-compressed")) name = a.getString(R.string.tempfile) + "-" + fileuri.getLastPathSegment() + ".rar";
				else if(mime.equals("application/x-7z-compressed")) name = a.getString(R.string.tempfile) + "-" + fileuri.getLastPathSegment() + ".7z";
				else if(AppUtils.isEpubMimeType(mime)) name = a.getString(R.string.tempfile) + "-" + fileuri.getLastPathSegment() + ".epub";
				else{
					// identify filetype (image)
					InputStream is2 = cr.openInputStream(fileuri);
					// For other MIME types the first up to 16 bytes decide the extension; read may
					// be less than 16, or -1 for an empty stream, and a null result from
					// detectFileType leaves name null so the method returns false.
					byte[] header = new byte[16];
					int read = is2.read(header);
					is2.close();
					extension = ImageViewActivity.detectFileType(header, read);
					if(extension == null) name = null;
					else name = a.getString(R.string.tempfile) + "-" + fileuri.getLastPathSegment() + "." + extension;
				}
				if(name != null){
					InputStream input = cr.openInputStream(fileuri);
					// Size 0 here makes the task take its total from available().
					CopyFileTask copyTask = new CopyFileTask(0, input, bar, a, name, btn, txt);
					AppUtils.runInBackground(copyTask, a);
					return true;
				}
			}
		}catch(SecurityException se){
			Toast.makeText(a, R.string.nofile, Toast.LENGTH_SHORT).show();
			a.finish();
			return false;
		}
		return false;
	}
	/**
	 * Copies a stream into the cache dir on a background thread and stops early once the button
	 * shows the close label. On success it hides the progress UI and hands the copied file back to
	 * the launcher that started it; on any exception it closes both streams, deletes any partial
	 * file and turns the button into a close button.
	 */
	static class CopyFileTask implements Runnable{
		final int size;
		final InputStream stream;
		final String fileName;
		final Activity activity;
		final NumberProgressBar bar;
		final Button button;
		final TextView statusView;
		/**
		 * Posted after a failure so that the next tap on the button finishes the activity through
		 * the listener set up in openImage.
		 */
		class ShowCloseLabelTask implements Runnable{
			final CopyFileTask copyTask;
			ShowCloseLabelTask(final CopyFileTask _ct) {
				copyTask = _ct;
			}
			@Override
			public void run() {
				copyTask.button.setText(copyTask.activity.getString(R.string.closefile));
			}
		}
		CopyFileTask(final int _size, final InputStream _is, final NumberProgressBar _bar,
				final Activity _activity, final String _fileName, 
				final Button _button, final TextView _statusView){
			size = _size;
			stream = _is;
			bar = _bar;
			activity = _activity;
			fileName = _fileName;
			button = _button;
			statusView = _statusView;
		}
		@Override
		public void run() {
			FileOutputStream os = null;
			File partial = null;
			try{
				int total;
				// The total is given to the updater as TOTAL, with the running byte count kept in
				// s_read.
				if(size == 0) total = stream.available();
				else total = Math.min(Integer.MAX_VALUE, size);
				
				FileActions.ProgressUpdater updater = new FileActions.ProgressUpdater();
				updater.PROGRESS_BAR = bar;
				updater.TOTAL = total;
				
				// The bar is reset on the UI thread before any chunk is written.
				activity.runOnUiThread(new Runnable(){
					public void run() { bar.setProgress(0); bar.setMax(100); }
				});
				
				File cacheDir = activity.getCacheDir();
				File output = new File(cacheDir + File.separator + fileName);
				// A provider-supplied name such as "../x" resolves outside the cache dir and
				// throws here, before any file is opened, so the catch has no partial file to
				// delete.
				if(!isInsideDir(cacheDir, output)){
					throw new IOException("Invalid file name: " + fileName);
				}
				if(!output.getParentFile().exists()){
					output.getParentFile().mkdirs();
				}
				os = new FileOutputStream(output);
				// partial is set only after the output stream opens, so the catch deletes only a
				// file this run created.
				partial = output;
				byte[] bufdata = new byte[10240 * 4];
				String closestr = activity.getString(R.string.closefile);
				int readc; 
				// Each pass reads up to 40960 bytes; before writing, it checks whether the user's
				// first tap has changed the button label, and if so it deletes the copy and
				// returns without touching the UI; a read of 0 or -1 ends the loop.
				for(updater.s_read = 0; (readc = stream.read(bufdata)) > 0; ){
					if(closestr.equals(button.getText().toString())){
						os.flush();
						os.close();
						output.delete();
						stream.close();
						return;
					}
					os.write(bufdata, 0, readc);
					updater.s_read += readc;
					// The same updater is posted after every chunk, carrying the running s_read
					// total.
					activity.runOnUiThread(updater);
				}
				os.flush();
				os.close();
				stream.close();
				output.deleteOnExit();
				// The UI thread hides the bar and button, then posts one more runnable that puts
				// the File under the "file" extra and passes it to loadIntent or openImage,
				// depending on which launcher owns the task.
				activity.runOnUiThread(new Runnable(){
					public void run() {
						bar.setVisibility(View.INVISIBLE);
						button.setVisibility(View.INVISIBLE);
						statusView.setText(R.string.please);
						if(activity instanceof TextViewLauncher){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Intent i = new Intent();
									i.putExtra("file", output);
									TextViewLauncher tvl = (TextViewLauncher)activity;
									tvl.loadIntent(i, tvl.getSharedPreferences("guelga-pref", 0));
								}
							});
						}else if(activity instanceof ImageViewLauncher){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Intent i = new Intent();
									i.putExtra("file", output);
									ImageViewLauncher ivl = (ImageViewLauncher)activity;
									ivl.openImage(i, false);
								}
							});
						}
					}
				});
			}catch(Exception e){
				// Each close is guarded on its own so a failed close does not skip the file delete
				// or the label change.
				if(os != null) try{ os.close(); }catch(IOException ignored){}
				if(partial != null) partial.delete();
				if(stream != null) try{ stream.close(); }catch(IOException ignored){}
				activity.runOnUiThread(new ShowCloseLabelTask(this));
			}
		}
		/**
		 * Canonical paths resolve ".." and symlinks; the added separator stops a cache dir "/a/c"
		 * from accepting "/a/c2/x", which a plain prefix test would pass.
		 */
		private static boolean isInsideDir(final File dir, final File file) throws IOException{
			String base = dir.getCanonicalPath();
			if(!base.endsWith(File.separator)) base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
	}
	/**
	 * The first runnable parses the intent into lastResult; the second reads it and either starts
	 * the copy, shows a toast or starts a viewer.
	 */
	void openImage(final Intent mIntent_, final boolean secondOpen){
		final ImageViewLauncher launcher = this;
		final TextView txt = ((TextView)findViewById(
				R.id.txt
				));
		AppUtils.runAsyncTask(new Runnable(){
			public void run() {
				try {
					lastResult = ImageViewActivity.parseIntent(launcher, mIntent_, false, false);
				} catch (Exception e) {
					lastResult = null;
					runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(launcher, R.string.cannotview, Toast.LENGTH_SHORT).show();
						}
					});
				}
				}
			}, new Runnable(){
			public void run() {
				if(lastResult != null){
					if(lastResult.accessDenied){
						txt.setText(R.string.copying);
						// The shared URI comes from the intent data or, failing that, from the
						// EXTRA_STREAM extra.
						Uri sharedContentSrcUri = mIntent_.getData();
						Bundle extras = mIntent_.getExtras();
						if(sharedContentSrcUri == null && extras != null)
							sharedContentSrcUri = (Uri)extras.get(Intent.EXTRA_STREAM);
						
						final NumberProgressBar bar = (NumberProgressBar)findViewById(
								R.id.pro
								);
						final Button btn = ((Button)findViewById(
								R.id.helpbtn
								));
						bar.setVisibility(View.VISIBLE);
						// The first tap only changes the label to closefile, which the copy loop
						// reads as a cancel; a tap while that label shows finishes the activity.
						btn.setOnClickListener(new View.OnClickListener(){
							public void onClick(View arg0) {
								String labelstr = getString(R.string.closefile);
								if(labelstr.equals(btn.getText().toString())){
									finish();
								}else{
									btn.setText(labelstr);
								}
							}
						});
						btn.setVisibility(View.VISIBLE);
						try {
							copyFromUri(launcher, bar, btn, txt, sharedContentSrcUri);
						} catch (IOException e) {
							Toast.makeText(launcher, R.string.cannotview, Toast.LENGTH_SHORT).show();
						}
						// The activity stays open while the copy runs, so this return skips the
						// finish at the end.
						return;
					}else if(lastResult.content.size() == 0){
						Toast.makeText(launcher, lastResult.content.isDecoding() ? 
								R.string.noimage : R.string.nofile,
								Toast.LENGTH_SHORT).show();
					}else{
						Intent intent;
						// Only the low byte of ani2 selects the viewer. 1 and 255 select the
						// recycle viewer, 2 the horizontal viewer, and anything else the default
						// viewer.
						switch(MainActivity.ani2 & 0xff){
						case 1:
						case 255:
							// Recycle viewer
							intent = new Intent(launcher, ImageRecycleViewActivity.class);
							break;
						case 2:
							// left/right viewer
							intent = new Intent(launcher, ImageRecycleViewHorizontal.class);
							break;
						case 0:
						default:
							// Default viewer
							intent = new Intent(launcher, ImageViewActivity.class);
							break;
						}
						// The two flags are separate bits, so adding them gives the same value as
						// OR-ing them.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra("fromlauncher", true);
						intent.putExtra("fromMain", false);
						intent.putExtra("width", decorView.getWidth());
						if(secondOpen) intent.putExtra("force-last", true);
						if(unlocked) intent.putExtra("unlocked", true);
						int orient = MainActivity.orientation;
						// The "landscape" extra is set when the stored orientation is 0 or 8, or
						// when AppUtils reports a portrait orientation.
						if(orient == 0 || orient == 8 || AppUtils.isPortraitOrientation(launcher)){
							intent.putExtra("landscape", true);
						}
						// Request code 0 is the one that onActivityResult checks before reopening.
						startActivityForResult(intent, 0);
						finish();
						return;
					}
				}else{
					runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(launcher, R.string.nofile, Toast.LENGTH_SHORT).show();
						}
					});
				}
				finish();
			}}, this);
	}
	/**
	 * Reuses the intent cloned in onCreate, so a reopen sees the original launch data.
	 */
	void reopenImage(boolean secondOpen){
		openImage(launchIntent, secondOpen);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		try{
			super.onActivityResult(requestCode, resultCode, data);
			// A reopen happens only for request 0 with data, RESULT_OK and no true "closed" extra;
			// it sets unlocked so the next viewer intent carries "unlocked", and passes
			// "force-last" on as secondOpen.
			if(requestCode == 0 && data != null && resultCode == RESULT_OK){
				if(!data.getBooleanExtra("closed", false)){
					unlocked = true;
					reopenImage(data.getBooleanExtra("force-last", false));
					return;
				}
			}
		}catch(Exception e){

		}
		// Any other result, or an exception above, clears the cache and finishes.
		ShareUtils.clearCacheWithDialog(this, null, null);
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Storage, display metrics and settings are loaded before the theme and layout, and
		// fullscreenMode below is read only after loadSettings.
		MainActivity.initStorage(this);
		SharedPreferences setting = getSharedPreferences("guelga-pref", 0);
		MainActivity.initDisplayMetrics(this);
		MainActivity.loadSettings(setting);
		MainActivity.migrateRecentList(setting, false, this);
		AppUtils.applyTheme(this, false);
		setContentView(R.layout.launcher);
		
		Resources res = getResources();
	    BitmapDrawable bg = new BitmapDrawable(res, AppUtils.decodeResourceBitmap(res, R.drawable.pattern));
		bg.setTileModeX(Shader.TileMode.REPEAT);
		bg.setTileModeY(Shader.TileMode.REPEAT);
		decorView = getWindow().getDecorView();
		// Any mode above 0 sets the fullscreen flag; mode 2 also hides the navigation again
		// whenever it becomes visible.
		if(MainActivity.fullscreenMode > 0){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if(MainActivity.fullscreenMode == 2){
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) { 
							decorView.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									+ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									);
						}
					} 
				});
			}
		}
		// A clone is kept so that reopenImage can open the same intent after a viewer returns.
		launchIntent = (Intent)getIntent().clone();
		AdBannerManager.initSdk(this);
		AdBannerManager.preloadInstance(this);
		// When an update is required, onCreate stops here and the image is never opened.
		if(MainActivity.checkMustUpdate(this)) return;
		reopenImage(false);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		PdfDocumentSource.closeAll();
	}
	@Override
	public void onResume(){
		super.onResume();
		AppUtils.lockRotation(this);
		// Mode 2 reapplies the immersive flags on every resume.
		if(MainActivity.fullscreenMode == 2) decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				+ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				);
	}
}
