/*
 * Shows a question about the file in the required "file" extra, with an optional second file from
 * "file2", an optional "msg" text and a "next" flag. Folder and names are shown in the highlight
 * colour. Every exit returns RESULT_OK: goLast adds the chosen path and the next flag, while
 * clsQuestion and Back return an empty intent. While focused it shows a banner sized once in
 * onCreate.
 */
package my.garlelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;

import my.maru2.R;

public class QuestionActivity extends Activity {
	File nextFile, currentFile;
	boolean hasNext;
	View backgroundView;
	ViewGroup adContainer;
	int adStyle;
	AdBannerManager adHelper;
	static QuestionActivity current;

	public void clsQuestion(View view) {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	public void goLast(View view) {
		// The cast selects the Intent(String action) constructor, giving a result intent with a
		// null action.
		Intent intent = new Intent((String) null);
		// Prefers the second file when one was given, and returns the original next flag with it.
		File f = nextFile != null ? nextFile : currentFile;
		intent.putExtra("file", f.getAbsolutePath());
		intent.putExtra("next", hasNext);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, true);
		setContentView(R.layout.questionactivity);
		current = this;

		if (MainActivity.fullscreenMode > 0) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		TextView detail1 = (TextView) findViewById(R.id.detail1);
		// A negative skew slants the text to the right as a faux italic.
		detail1.getPaint().setTextSkewX(-0.25f);

		TextView detail2 = (TextView) findViewById(R.id.detail2);
		View detail3 = findViewById(R.id.detail3);
		View detail4 = findViewById(R.id.detail4);
		TextView question1 = (TextView) findViewById(R.id.question1);

		question1.getPaint().setTextSkewX(-0.25f);

		Intent intent = getIntent();
		// new File(null) throws NullPointerException, so the "file" extra must be present.
		currentFile = new File(intent.getStringExtra("file"));
		String path2 = intent.getStringExtra("file2");
		// With a second file, the single-name row detail2 is hidden, and rows detail3 and detail4
		// show the current and next items.
		if (path2 != null) {
			detail2.setVisibility(View.GONE);
			detail3.setVisibility(View.VISIBLE);
			detail4.setVisibility(View.VISIBLE);
			nextFile = new File(path2);
		}
		String q = intent.getStringExtra("msg");

		hasNext = intent.getBooleanExtra("next", false);
		backgroundView = findViewById(R.id.bg);

		if (q != null) question1.setText(q);

		backgroundView.setBackgroundResource(AppUtils.getCoverDrawableId());

		int highlight = AppUtils.getHighlightColor();
		question1.setTextColor(highlight);
		detail1.setTextColor(highlight);
		detail2.setTextColor(highlight);

		File parent = currentFile.getParentFile();
		String dir = StorageUtils.resolveLabel(this, parent.getAbsolutePath());
		if (dir == null) dir = parent.getAbsolutePath();
		if (nextFile != null) {
			TextView detail3_1 = (TextView) findViewById(R.id.detail3_1);
			TextView detail4_1 = (TextView) findViewById(R.id.detail4_1);
			detail3_1.setTextColor(AppUtils.getHighlightColor());
			detail4_1.setTextColor(AppUtils.getHighlightColor());

			TextView detail3_0 = (TextView) findViewById(R.id.detail3_0);
			TextView detail4_0 = (TextView) findViewById(R.id.detail4_0);
			detail3_0.setTextColor(highlight);
			detail4_0.setTextColor(highlight);

			// For an image below the top level, the rows show folder names and detail1 shows the
			// label up to its last slash: "/sdcard/Comics/Vol1" gives " /sdcard/Comics/ ". A slash
			// at position 0, or no slash at all, gives " / ".
			if (parent.getParentFile() != null && AppUtils.isImageFileName(currentFile.getName())) {
				int pos = dir.lastIndexOf('/');
				detail1.setText(pos > 0 ? " " + dir.substring(0, pos + 1) + " " : " / ");
				detail3_1.setText(parent.getName());
				detail4_1.setText(nextFile.getParentFile().getName());
				question1.setText(R.string.nextopen3);
			} else {
				// Adds a single trailing slash plus padding, so "/sdcard/Books" gives "
				// /sdcard/Books/ ".
				detail1.setText(dir.endsWith("/") ? " " + dir + " " : " " + dir + "/ ");
				detail3_1.setText(currentFile.getName());
				detail4_1.setText(nextFile.getName());
			}
		} else {
			detail1.setText(dir.endsWith("/") ? " " + dir + " " : " " + dir + "/ ");
			detail2.setText(currentFile.getName());
		}
		adContainer = (ViewGroup) findViewById(R.id.garlelio);
		adContainer.setVisibility(View.VISIBLE);
		adStyle = AdBannerManager.sizeContainer(adContainer, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adHelper != null) {
			adHelper.cancelPending();
			adHelper = null;
		}
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_OK with an empty intent, the same as clsQuestion, rather than the
		// default RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		ShareUtils.applyRequestedOrientation(this, this);
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			backgroundView.requestFocus();
			startAd();
		} else {
			if (adHelper != null) {
				adHelper.cancelPending();
				adHelper = null;
			}			
		}
	} 

	public void startAd() {
		if (adHelper != null) adHelper.cancelPending();
		adHelper = AdBannerManager.getBannerForGroupWithPadding(adContainer, this, adStyle);

		// Only when hasNext is false does the helper get a pending action, which resumes the
		// instance from AdBannerManager.getInstance.
		if (!hasNext) {
			adHelper.setPendingAction(new Runnable() {
				@Override
				public void run() {
					AdBannerManager.getInstance(QuestionActivity.this, null, true).resume();
				}
			});
		}
		adHelper.resume();
	}	
}
