/*
 * Shows a panel that adjusts page crop margins and manual rotation for the viewer screen that
 * launched it, which the "class" intent extra names. Button handlers change the public static crop
 * percentages or the rotation, and write flag bits into MainActivity's static state. They then
 * call applyCropChange or updateRotationState, so the source screen redraws and the labels follow.
 * updateWarningText and updateDescription read the source screen's current page and build
 * spannable help text in which the matching warning line is colored. onCreate must find a live
 * source instance before anything else runs, and a banner ad is loaded on window focus and
 * cancelled on focus loss and on destroy.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Locale;

import my.maru2.R;

@SuppressLint("NewApi")
public class CropImageActivity extends Activity {

	/**
	 * Crop margins in percent, which the plus and minus handlers keep between 0 and 20. Because
	 * they are static, they outlive this activity and keep their values between openings.
	 */
	public static int 		cropLeft;
	public static int 		cropBottom;
	public static int 		cropRight;
	public static int	 	cropTop;
	/**
	 * Margin of the center cut, used when way is above 2; part chooses which side button edits it.
	 */
	public static int 		cropCenter;
	/**
	 * Nonzero when the fixed-rate box was last checked. onCreate only unchecks the box when this
	 * is 0.
	 */
	public static int 		rateFixed;
	CheckBox				fixRateBox, autoBox;
	TextView				topLabel, bottomLabel, leftLabel, rightLabel, centerDesc, rotateDesc, rotateTitle, warnDesc, autoCropTitle;
	ViewFlipper				flipper;
	/**
	 * way, part and pos come from intent extras and default to 0. rotation is the extra manual
	 * rotation in degrees, a multiple of 90 from 0 to 270 once the handlers have run.
	 */
	int 					way, part , rotation = 0, pos;
	View					decorView;
	/**
	 * Reasons passed to updateDescription. 0 highlights nothing, and each of these values selects
	 * one bullet of the manual rotation list.
	 */
	static int				KIND_SPECIAL = 1, KIND_OVER_LIMIT = 2, KIND_UNDER_ZERO = 3, KIND_LIST_ITEM = 4;
	String					sourceClass;
	AdBannerManager			adLoader;
	ViewGroup				garleLio;
	/**
	 * Set on screens under 7 inches with an English UI, to narrow text horizontally.
	 */
	boolean					useScaledText;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Each branch checks that the screen named by the "class" extra still has a live instance.
		// A missing or different value means the single image viewer, which also needs its viewer.
		// Returning before setContentView matters because no view field has been assigned yet.
		sourceClass = getIntent().getStringExtra("class");
		if ("ImageRecycleViewActivity".equals(sourceClass)) {
			if (ImageRecycleViewActivity.instance == null) {
				Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else if ("ImageRecycleViewHorizontal".equals(sourceClass)) {
			if (ImageRecycleViewHorizontal.instance == null) {
				Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else if (ImageViewActivity.instance == null || ImageViewActivity.instance.viewer == null) {
			Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		AppUtils.applyTheme(this, true);
		
		setContentView(R.layout.cropviewactivity);
		
		way = getIntent().getIntExtra("way", 0);
		part = getIntent().getIntExtra("part", 0);
		pos = getIntent().getIntExtra("pos", 0);
		
		decorView = getWindow().getDecorView();
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullscreenMode == 2) {
				// In fullscreen mode 2, the navigation bar is hidden again whenever the system
				// reports it visible.
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
				});
			}
		}
		
		autoCropTitle = (TextView)findViewById(R.id.autocroptitle);
		
		fixRateBox = (CheckBox)findViewById(R.id.fixrate);
		autoBox = (CheckBox)findViewById(R.id.auto);
		useScaledText = MainActivity.screenInches < 7 && AppUtils.getLocale().getLanguage().equals(Locale.ENGLISH.getLanguage());
		if (useScaledText) {
			fixRateBox.setTextScaleX(0.7f);
			autoBox.setTextScaleX(0.7f);
		}
		
		topLabel = (TextView)findViewById(R.id.top);
		bottomLabel = (TextView)findViewById(R.id.bottom);
		leftLabel = (TextView)findViewById(R.id.left);
		rightLabel = (TextView)findViewById(R.id.right);
		centerDesc = (TextView)findViewById(R.id.centerdesc);
		rotateDesc = (TextView)findViewById(R.id.desc);
		warnDesc = (TextView)findViewById(R.id.desc2);
		rotateTitle = (TextView)findViewById(R.id.rotatetitle);
		
		// When way is above 2, part says which side of the page is shown. Part 1 highlights the
		// right label, which then holds the center cut; otherwise the left label does. For the
		// vertical list, the text names the page as pos + 1, so pos 0 reads as 1 followed by the
		// side label.
		if (way > 2) {
			if (part == 1) {
				rightLabel.setTextColor(AppUtils.getThemeAccentColor());
				if ("ImageRecycleViewActivity".equals(sourceClass))
					centerDesc.setText(getString(R.string.centercut2R).replace("{0}", (pos + 1) + ImageViewView.sideLabel(part) ));
				else
					centerDesc.setText(R.string.centercutR);
				centerDesc.setGravity(Gravity.RIGHT);
			} else {
				leftLabel.setTextColor(AppUtils.getThemeAccentColor());
				if ("ImageRecycleViewActivity".equals(sourceClass))
					centerDesc.setText(getString(R.string.centercut2L).replace("{0}", (pos + 1) + ImageViewView.sideLabel(part) ));
				else
					centerDesc.setText(R.string.centercutL);
			}
			centerDesc.setVisibility(View.VISIBLE);
				
		}
		
		// A nonzero rateFixed leaves the box as the layout sets it.
		if (rateFixed == 0)
			fixRateBox.setChecked(false);
		
		// Option bit 0x20 turns cropping off as a whole, so the manual buttons and the auto box
		// are both disabled. View flag 0x2000000 is auto crop, which only locks the manual
		// buttons.
		if ((MainActivity.optionFlags & 0x20) != 0) {
			((CheckBox)findViewById(R.id.disableme)).setChecked(true);
			disableCropControls();
			autoBox.setEnabled(false);
		}
		
		if ((MainActivity.viewFlags & 0x2000000) != 0) {
			disableCropControls();
			autoBox.setChecked(true);
		}
		
		updateWarningText();

		// Only some layouts have a ViewFlipper at this id. Where another view is found, flipper
		// stays null. On 6 to 10 inch portrait screens, the auto box then gets the R.string.auto2
		// text.
		View fIpper = findViewById(R.id.flipper);
		if (fIpper instanceof ViewFlipper) {
			flipper = (ViewFlipper)fIpper;
			// bits 4-7 of the state hold the page shown last (crop or rotate)
			flipper.setDisplayedChild((MainActivity.cropViewState >> 4) & 0xf);
			// In portrait multi-window mode, the pane height is set to 150 dp converted to pixels.
			if (isInMultiWindowMode()) {
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					ViewGroup.LayoutParams lp = fIpper.getLayoutParams();
					lp.height = AppUtils.dpToPixels(this, 150f);
					fIpper.setLayoutParams(lp);
				}
			}
		} else {
			if (MainActivity.screenInches > 6 && MainActivity.screenInches < 10) {
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
					autoBox.setText(R.string.auto2);
			}
		}
		
		updateCropLabels();
		
		// Bits 8 and up hold quarter turns. A state of 0x0310 gives 3 * 90 = 270 degrees, and also
		// shows pane 1 through the bits 4-7 read above. The modulo folds a count of 4 or more back
		// into 0 to 270.
		rotation = ((MainActivity.cropViewState >> 8) & 0xff) * 90 % 360;

		View aView = findViewById(R.id.move);
		if (aView != null)
			aView.setBackgroundResource(AppUtils.getCoverDrawableId());
		
		aView = findViewById(R.id.move2);
		if (aView != null)
			aView.setBackgroundResource(AppUtils.getPrimaryDrawable());
		
		// Container in which startAd places the banner.
		garleLio = (ViewGroup)findViewById(R.id.garlelio);
		garleLio.setVisibility(View.VISIBLE);
	}
    
    @Override
    public void onDestroy() {
		super.onDestroy();
		// Cancels any pending banner work and drops the reference.
		if (adLoader != null) {
			adLoader.cancelPending();
			adLoader = null;
		}
	}
    
    @Override
	public void onPause() {
		super.onPause();
		// Persists the static state changed here, including the page bits and flags that goCrop,
		// goRotate, autoCrop and fixRate do not save themselves.
		MainActivity.savePreferences(this);
	}
    
    @Override
	public void onResume() {
		super.onResume();
		try {
			// The orientation follows the source screen, picked by the same "class" rule as in
			// onCreate. Any exception in this block is sent as an error report instead of
			// propagating.
			ShareUtils.applyRequestedOrientation(this, "ImageRecycleViewActivity".equals(sourceClass) ? ImageRecycleViewActivity.instance : ( "ImageRecycleViewHorizontal".equals(sourceClass) ? ImageRecycleViewHorizontal.instance : ImageViewActivity.instance ));
			AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
			if (MainActivity.fullscreenMode == 2)
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} catch (Exception ex) {
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(ex), R.string.errormail_title);
		}
	}
	
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Both list screens always get KIND_LIST_ITEM. For the single viewer, content type 11
			// is checked before page mode, then pageMode above 2 or below 0 picks the other kinds.
			// Page modes 0 to 2 leave 0, so no warning is colored.
			int errorKind = 0;
			if ("ImageRecycleViewActivity".equals(sourceClass) || "ImageRecycleViewHorizontal".equals(sourceClass))
				errorKind = KIND_LIST_ITEM;
			else {
				if (ImageViewActivity.instance.viewer.content.getContentType() == 11)
					errorKind = KIND_SPECIAL;
				else if (ImageViewActivity.instance.viewer.pageMode > 2)
					errorKind = KIND_OVER_LIMIT;
				else if (ImageViewActivity.instance.viewer.pageMode < 0)
					errorKind = KIND_UNDER_ZERO;
			}
			updateDescription(errorKind);
			// The banner is requested again each time focus returns, and released when focus is
			// lost.
			startAd();
		} else if (adLoader != null) {
			adLoader.cancelPending();
			adLoader = null;
		}
	}
    
    /**
     * Picks the landscape (_y) or portrait animation pair before advancing; flipPrevious mirrors
     * this with the reverse sets.
     */
    private void flipNext() {
		Animation inAnim, outAnim;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
			outAnim = AnimationUtils.loadAnimation(this, R.anim.flipout_y);
		} else {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin);
			outAnim = AnimationUtils.loadAnimation(this, R.anim.flipout);
		}
		flipper.setInAnimation(inAnim);
		flipper.setOutAnimation(outAnim);
		flipper.showNext();
	}

    private void flipPrevious() {
		Animation inAnim, outAnim;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
			outAnim = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y);
		} else {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
			outAnim = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
		}
		flipper.setInAnimation(inAnim);
		flipper.setOutAnimation(outAnim);
		flipper.showPrevious();
	}
    
    /**
     * Applies a new manual rotation. The page is reloaded only for the single viewer with content
     * type other than 11 and page mode 0 to 2: it reloads with reloadCode and its matrix is
     * refreshed. In every other case the page is left alone and the description highlights the
     * reason, checked in the same order as in onWindowFocusChanged.
     */
    private void updateRotationState() {
		int errorKind = 0;
		if ("ImageRecycleViewActivity".equals(sourceClass) || "ImageRecycleViewHorizontal".equals(sourceClass))
			errorKind = KIND_LIST_ITEM;
		else {
			if (ImageViewActivity.instance.viewer.content.getContentType() == 11)
				errorKind = KIND_SPECIAL;
			else if (ImageViewActivity.instance.viewer.pageMode > 2)
				errorKind = KIND_OVER_LIMIT;
			else  if (ImageViewActivity.instance.viewer.pageMode < 0)
				errorKind = KIND_UNDER_ZERO;
			else {
				updateDescription(0);
				ImageViewActivity.instance.viewer.loadPage(ImageViewView.reloadCode);
				ImageViewActivity.instance.viewer.updateMatrixIfChanged(true);
				return;
			}
		}
		updateDescription(errorKind);
	}
    
    private void updateWarningText() {
		if (warnDesc == null)
			return;
		// -1 and 0 match neither the special type nor any highlighted status, so no warning is
		// colored unless a source supplies values.
		int contentType = -1, pageStatus = 0;
		// The source class decides which screen is read. The single viewer supplies both the
		// content type and the status of its current page.
		if (ImageViewActivity.instance != null && !"ImageRecycleViewActivity".equals(sourceClass) && !"ImageRecycleViewHorizontal".equals(sourceClass)) {
			contentType = ImageViewActivity.instance.viewer.content.getContentType();
			pageStatus = ImageViewActivity.instance.viewer.singleBitmap.status;
		} else if ("ImageRecycleViewActivity".equals(sourceClass)) {
			ImageRecycleViewActivity activity = ImageRecycleViewActivity.instance;
			contentType = activity.content.getContentType();
			// The status comes from the decoded page cached at the current position; a page that
			// is not cached keeps status 0.
			PageSource.DecodedPage decoded = activity.pageCache.get(activity.getPosition());
			if (decoded != null)
				pageStatus = decoded.status;
		} else if ("ImageRecycleViewHorizontal".equals(sourceClass)) {
			ImageRecycleViewHorizontal activity = ImageRecycleViewHorizontal.instance;
			contentType = activity.content.getContentType();
			PageSource.DecodedPage decoded = activity.bitmapCache.get(activity.getPosition());
			if (decoded != null)
				pageStatus = decoded.status;
		} else {
			contentType = ImageViewActivity.instance.viewer.content.getContentType();
		}
		boolean special = contentType == 11;
		
		StringBuilder textBuilder = new StringBuilder();
		
		// the warning that applies to the current page is highlighted
		int end0, end1, end2, end3;
		// Landscape, or screens of 7 inches and up, get a two-item list: end0 to end1 marks the
		// first item, and end1 to the end marks the second. The special type and statuses 50, 51
		// and 52 all color the first item. Status 30 colors the second only while view flag 0x100
		// is set.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || MainActivity.screenInches >= 7) {

			textBuilder.append("- ");
			textBuilder.append(getString(R.string.cropauto));
			
			end0 = textBuilder.length();
			textBuilder.append("\n   * ");
			textBuilder.append(getString(R.string.rotate_warn10));
			
			end1 = textBuilder.length();
			textBuilder.append("\n   * ");
			textBuilder.append(getString(R.string.rotate_warn9));

			SpannableStringBuilder spanned = new SpannableStringBuilder(textBuilder.toString());
			if (special || pageStatus == 50 || pageStatus == 51 || pageStatus == 52)
				spanned.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.warn_text)), end0, end1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			else if ((MainActivity.viewFlags & 0x100) != 0 && pageStatus == 30)
				spanned.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.warn_text)), end1, textBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			warnDesc.setText(spanned);
			
		} else {
			// Small portrait screens get five items, each bounded by consecutive endN values, and
			// each of statuses 50, 51 and 52 colors its own item. For example, status 51 colors
			// end2 to end3, the rotate_warn7 line.
			textBuilder.append("\n- ");
			textBuilder.append(getString(R.string.cropauto));
			
			end0 = textBuilder.length();
			textBuilder.append("\n   * ");
			textBuilder.append(getString(R.string.rotate_warn));
			
			end1 = textBuilder.length();
			textBuilder.append("\n   * ");
			textBuilder.append(getString(R.string.rotate_warn6));
			
			end2 = textBuilder.length();
			textBuilder.append("\n   * ");
			textBuilder.append(getString(R.string.rotate_warn7));
			
			end3 = textBuilder.length();
			textBuilder.append("\n   * ");
			textBuilder.append(getString(R.string.rotate_warn8));
			
			// end4 falls before the last bullet prefix and end5 after it. The last line's text
			// alone is therefore shrunk to 60%, while the scaled-text option narrows everything
			// before it to 80%.
			int end4 = textBuilder.length();
			textBuilder.append("\n   * ");
			
			int end5 = textBuilder.length();
			textBuilder.append(getString(R.string.rotate_warn9));
			
			SpannableStringBuilder spannable = new SpannableStringBuilder(textBuilder.toString());
			if (special)
				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.warn_text)), end0, end1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			else if (pageStatus == 50)
				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.warn_text)), end1, end2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			else if (pageStatus == 51)
				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.warn_text)), end2, end3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			else if (pageStatus == 52)
				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.warn_text)), end3, end4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			else if ((MainActivity.viewFlags & 0x100) != 0 && pageStatus == 30)
				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.warn_text)), end4, textBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
			if (useScaledText) {
				spannable.setSpan(new ScaleXSpan(0.8f), 0, end5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			spannable.setSpan(new ScaleXSpan(0.6f), end5, textBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
			warnDesc.setText(spannable);
		}
	}
    
    /**
     * Rebuilds the rotate title and the rotation help text. Unless errorKind is KIND_SPECIAL, the
     * current page's label and orientation flags are read from the source. A list page counts only
     * when its cache entry exists and its thumbnail at that position has a bitmap, and its name is
     * added only when its angle is not 0.
     */
    private void updateDescription(int errorKind) {
		
		String extension = "";
		String nodeName = null;
		int angle = 0, endPoint1;
		
		//errorKind 1.special, 2. over limit, 3. under zero
		if (errorKind != KIND_SPECIAL) {
			if ("ImageRecycleViewActivity".equals(sourceClass)) {
				int i = ImageRecycleViewActivity.instance.getPosition();
				PageSource.DecodedPage decoded = ImageRecycleViewActivity.instance.pageCache.get(i);
				if (decoded != null && ((MyImageView)((ThumbnailViewHolder)ImageRecycleViewActivity.instance.recyclerView.findViewHolderForAdapterPosition(i)).thumbnail).hasBitmap()) {
					extension = AppUtils.getExtension(decoded.label);
					angle = ImageUtils.orientationToDegrees(decoded.flags);
					if (angle != 0)
						nodeName = ImageRecycleViewActivity.instance.getPageText(i);
				}
			} else if ("ImageRecycleViewHorizontal".equals(sourceClass)) {
				int i = ImageRecycleViewHorizontal.instance.getPosition();
				PageSource.DecodedPage decoded = ImageRecycleViewHorizontal.instance.bitmapCache.get(i);
				if (decoded != null && ((MyImageView2)((ThumbnailViewHolder)ImageRecycleViewHorizontal.instance.recyclerView.findViewHolderForAdapterPosition(i)).thumbnail).hasBitmap()) {
					extension = AppUtils.getExtension(decoded.label);
					angle = ImageUtils.orientationToDegrees(decoded.flags);
					if (angle != 0)
						nodeName = ImageRecycleViewHorizontal.instance.getPageName(i);
				}
			} else {
				PageSource.DecodedPage decoded = ImageViewActivity.instance.viewer.singleBitmap;
				if (decoded != null && decoded.bitmap != null) {
					extension = AppUtils.getExtension(decoded.label);
					angle = ImageUtils.orientationToDegrees(decoded.flags);
				}
			}
		}
			
		StringBuilder builder = new StringBuilder();
		
		// The title shows the stored angle plus the manual rotation. For example, angle 90 and
		// rotation 180 read as R.string.rotate followed by "(90", degree, "+180", degree, ")".
		rotateTitle.setText(getString(R.string.rotate) + " (" + angle + getString(R.string.degree) + "+" + rotation + getString(R.string.degree) + ")");
		
		builder.append("- ");
		builder.append(getString(R.string.alwaysextinfo2));
		builder.append('(');
		
		boolean isSupported = false;
		// Only these extensions report their stored angle, and only while option bit 0x40 is on;
		// isSupported is set in that case alone.
		if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("jpe") || extension.equals("heic")) {
			if ((MainActivity.optionFlags & 0x40) != 0) {
				builder.append(angle);
				builder.append(getString(R.string.degree));
				isSupported = true;
			} else {
				builder.append(getString(R.string.notuseit));
			}
		} else {
			builder.append(getString(R.string.notapplicable));
		}
		builder.append(')');
	
		if (nodeName != null) {
			builder.append("\n: ");
			Paint paint = rotateDesc.getPaint();
			// The name is shortened to fit the description's width less the measured width of the
			// ": " prefix, using the view's own paint.
			builder.append( AppUtils.ellipsizeText(nodeName, rotateDesc.getWidth() - (int)paint.measureText(": "), paint));
		}
		
		// endPoint1 ends the automatic-orientation section, which is colored with the theme main
		// color when isSupported.
		endPoint1 = builder.length();
		builder.append("\n\n- ");
		builder.append(getString(R.string.manualrotation));
		
		// c0 to c3 record where each of the four rotate warnings starts, before its line break.
		int c0 = builder.length();
		builder.append("\n   * ");
		builder.append(getString(R.string.rotate_warn));
		
		int c1 = builder.length();
		builder.append("\n   * ");
		builder.append(getString(R.string.rotate_warn2));
		
		int c2 = builder.length();
		builder.append("\n   * ");
		builder.append(getString(R.string.rotate_warn3));
		
		int c3 = builder.length();
		builder.append("\n   * ");
		builder.append(getString(R.string.rotate_warn4));
		
		SpannableStringBuilder spannable = new SpannableStringBuilder(builder.toString());
		
		// Selects one warning to color. KIND_SPECIAL keeps c0 to c1, the first warning;
		// KIND_OVER_LIMIT shifts to c1 to c2; KIND_UNDER_ZERO to c2 to c3; KIND_LIST_ITEM runs
		// from c3 to the end. Any other value sets -1, so the check below adds no span.
		if (errorKind == KIND_SPECIAL) {
		} else if (errorKind == KIND_OVER_LIMIT) {
			c0 = c1;
			c1 = c2;
		} else if (errorKind == KIND_UNDER_ZERO) {
			c0 = c2;
			c1 = c3;
		} else if (errorKind == KIND_LIST_ITEM) {
			c0 = c3;
			c1 = builder.length();
		} else {
			c0 = -1;
			c1 = -1;
		}
		if (c0 >= 0 && c1 > 0)
			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.warn_text)), c0, c1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		if (isSupported) {
			spannable.setSpan(new ForegroundColorSpan(AppUtils.resolveThemeAttr(this, R.attr.myMainColor)), 0, endPoint1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		if (useScaledText) {
			spannable.setSpan(new ScaleXSpan(0.8f), 0, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		rotateDesc.setText(spannable);
	}
    
    /**
     * Greys out the fixed-rate box and the eight plus and minus buttons. enableCropControls undoes
     * exactly these and leaves the auto box alone.
     */
    private void disableCropControls() {
		fixRateBox.setEnabled(false);
		findViewById(R.id.topM).setEnabled(false);
		findViewById(R.id.topP).setEnabled(false);
		findViewById(R.id.bottomM).setEnabled(false);
		findViewById(R.id.bottomP).setEnabled(false);
		findViewById(R.id.leftM).setEnabled(false);
		findViewById(R.id.leftP).setEnabled(false);
		findViewById(R.id.rightM).setEnabled(false);
		findViewById(R.id.rightP).setEnabled(false);
	}
	
	private void enableCropControls() {
		fixRateBox.setEnabled(true);
		findViewById(R.id.topM).setEnabled(true);
		findViewById(R.id.topP).setEnabled(true);
		findViewById(R.id.bottomM).setEnabled(true);
		findViewById(R.id.bottomP).setEnabled(true);
		findViewById(R.id.leftM).setEnabled(true);
		findViewById(R.id.leftP).setEnabled(true);
		findViewById(R.id.rightM).setEnabled(true);
		findViewById(R.id.rightP).setEnabled(true);
	}
	
	/**
	 * Makes the source screen redraw with the current crop statics, then refreshes the labels. The
	 * single viewer reloads with refreshCode and releases its filtered copy before its matrix is
	 * updated.
	 */
	private void applyCropChange() {
		if ("ImageRecycleViewActivity".equals(sourceClass))
			ImageRecycleViewActivity.instance.refreshAdapter();
		else if ("ImageRecycleViewHorizontal".equals(sourceClass))
			ImageRecycleViewHorizontal.instance.refreshVisibleItems();
		else {
			ImageViewActivity.instance.viewer.loadPage(ImageViewView.refreshCode);
			ImageViewActivity.instance.viewer.releaseFiltered();
			ImageViewActivity.instance.viewer.updateMatrixIfChanged(true);
		}
		updateCropLabels();
	}
	
	private void saveRotation() {
		// rotation is kept in bits 8-11 as a count of quarter turns
		MainActivity.cropViewState = (MainActivity.cropViewState & 0xfffff0ff) | ((rotation / 90) << 8);
		// Unlike the page bits, the rotation is saved at once. For 270 degrees, the state gets 3
		// << 8 = 0x300 in bits 8-11.
		MainActivity.savePreferences(CropImageActivity.this);
	}
	
	private void updateCropLabels() {
		// In auto crop, each label shows (*) instead of a percentage. When way is above 2, the
		// label on the center-cut side shows cropCenter in place of its own margin.
		if ((MainActivity.viewFlags & 0x2000000) != 0) {
			leftLabel.setText(getString(R.string.left) + "(*)");
			rightLabel.setText(getString(R.string.right) + "(*)");
			topLabel.setText(getString(R.string.top) + "(*)");
			bottomLabel.setText(getString(R.string.bottom) + "(*)");
		} else {
			if (way > 2) {
				if (part == 1) {
					leftLabel.setText(getString(R.string.left) + "(" + cropLeft + "%)");
					rightLabel.setText(getString(R.string.centercut) + "(" + cropCenter + "%)");
				} else {
					leftLabel.setText(getString(R.string.centercut) + "(" + cropCenter + "%)");
					rightLabel.setText(getString(R.string.right) + "(" + cropRight + "%)");
				}
			} else {
				leftLabel.setText(getString(R.string.left) + "(" + cropLeft + "%)");
				rightLabel.setText(getString(R.string.right) + "(" + cropRight + "%)");
			}
			topLabel.setText(getString(R.string.top) + "(" + cropTop + "%)");
			bottomLabel.setText(getString(R.string.bottom) + "(" + cropBottom + "%)");
		}
	}

	/**
	 * When way is above 2 and part is 2, the left plus raises the center cut; otherwise it raises
	 * the left margin, capped at 20. With fixed rate checked, the new value goes into all five
	 * margins: left going from 4 to 5 sets every margin to 5.
	 */
	public void plusL(View view) {
		if (way > 2 && part == 2) {
			cropCenter++;
			if (cropCenter >= 20)
				cropCenter = 20;
			
			if (fixRateBox.isChecked())
				cropLeft = cropTop = cropRight = cropBottom = cropCenter;

		} else {
			cropLeft++;
			if (cropLeft >= 20)
				cropLeft = 20;
			
			if (fixRateBox.isChecked())
				cropRight = cropTop = cropBottom = cropCenter = cropLeft;
		}

		applyCropChange();
	}
	
	/**
	 * Mirror of plusL that lowers the value, stopping at 0.
	 */
	public void minusL(View view) {
		if (way > 2 && part == 2) {
			cropCenter--;
			if (cropCenter <= 0)
				cropCenter = 0;
			
			if (fixRateBox.isChecked())
				cropLeft = cropTop = cropRight = cropBottom = cropCenter;
			
		} else {
			cropLeft--;
			if (cropLeft <= 0)
				cropLeft = 0;
			
			if (fixRateBox.isChecked())
				cropRight = cropTop = cropBottom = cropCenter = cropLeft;
		}
		
		applyCropChange();
	}
	
	/**
	 * Right-side counterpart of plusL, where part 1 makes this button edit the center cut.
	 */
	public void plusR(View view) {
		if (way > 2 && part == 1) {
			cropCenter++;
			if (cropCenter >= 20)
				cropCenter = 20;
			
			if (fixRateBox.isChecked())
				cropLeft = cropTop = cropBottom = cropRight = cropCenter;
			
		} else {
			cropRight++;
			if (cropRight >= 20)
				cropRight = 20;
			
			if (fixRateBox.isChecked())
				cropLeft = cropTop = cropBottom = cropCenter = cropRight;
		}
		
		applyCropChange();
	}
	
	/**
	 * Mirror of plusR that lowers the value, stopping at 0.
	 */
	public void minusR(View view) {
		if (way > 2 && part == 1) {
			cropCenter--;
			if (cropCenter <= 0)
				cropCenter = 0;
			
			if (fixRateBox.isChecked())
				cropLeft = cropTop = cropRight = cropBottom = cropCenter;
		} else {
			cropRight--;
			if (cropRight <= 0)
				cropRight = 0;
			
			if (fixRateBox.isChecked())
				cropLeft = cropTop = cropBottom = cropCenter = cropRight;
		}
		
		applyCropChange();
	}
	
	/**
	 * Top and bottom have no center-cut case. Each clamps to 0 through 20 and, with fixed rate
	 * checked, copies the new value into all five margins.
	 */
	public void plusT(View view) {
		cropTop++;
		if (cropTop > 20)
			cropTop = 20;

		if (fixRateBox.isChecked())
			cropLeft = cropRight = cropBottom = cropCenter = cropTop;
		
		applyCropChange();
	}
	
	public void minusT(View view) {
		cropTop--;
		if (cropTop <= 0)
			cropTop = 0;
		
		if (fixRateBox.isChecked())
			cropLeft = cropRight = cropBottom = cropCenter = cropTop;
		
		applyCropChange();
	}
	
	public void plusB(View view) {
		cropBottom++;
		if (cropBottom > 20)
			cropBottom = 20;
		
		if (fixRateBox.isChecked())
			cropLeft = cropRight = cropTop = cropCenter = cropBottom;
		
		applyCropChange();
	}
	
	public void minusB(View view) {
		cropBottom--;
		if (cropBottom <= 0)
			cropBottom = 0;
		
		if (fixRateBox.isChecked())
			cropLeft = cropRight = cropTop = cropCenter = cropBottom;
		
		applyCropChange();
	}
	
	/**
	 * Unchecking re-enables the manual buttons only when auto crop is off, since autoCrop keeps
	 * them disabled while it is on. The option bit is saved immediately.
	 */
	public void disableMe(View view) {
		if (((CheckBox) view).isChecked()) {
			disableCropControls();
			autoBox.setEnabled(false);
			MainActivity.optionFlags |= 0x20;
		} else {
			autoBox.setEnabled(true);
			if ((MainActivity.viewFlags & 0x2000000) == 0)
				enableCropControls();
			MainActivity.optionFlags &= ~0x20;
		}

		MainActivity.savePreferences(this);
		applyCropChange();
	}
    
    /**
     * Sets or clears view flag 0x2000000, which onPause saves. applyCropChange then switches the
     * labels to or from (*).
     */
    public void autoCrop(View view) {
		if (autoBox.isChecked()) {
			MainActivity.viewFlags |= 0x2000000;
			disableCropControls();
		} else {
			MainActivity.viewFlags &= ~0x2000000;
			enableCropControls();
		}
		applyCropChange();
	}

	/**
	 * Checking the box sets all five margins to the smallest of the four values shown in the
	 * labels. With way above 2, the side showing the center cut is left out. For part 1, center 5,
	 * bottom 8, left 3 and top 10 give 3 everywhere.
	 */
	public void fixRate(View view) {
		if (((CheckBox) view).isChecked()) {
			rateFixed = 1;
			int minValue;
			if (way > 2) {
				if (part != 1)
					minValue = Math.min(cropCenter, Math.min(cropBottom, Math.min(cropRight, cropTop)));
				else
					minValue = Math.min(cropCenter, Math.min(cropBottom, Math.min(cropLeft, cropTop)));
			} else
				minValue = Math.min(cropBottom, Math.min(cropRight, Math.min(cropLeft, cropTop)));
			
			cropLeft = cropTop = cropRight = cropBottom = cropCenter = minValue;
			applyCropChange();
		} else {
			// Unchecking only records the state; the margins keep their values.
			rateFixed = 0;
		}
	}
	
	public void cls(View view) {
		finish();
	}
	
	/**
	 * Page bits 4-7 are 0 for the crop pane and 1 for rotate. onPause saves them, and onCreate
	 * restores the pane from them.
	 */
	public void goCrop(View view) {
		flipPrevious();
		MainActivity.cropViewState &= ~0xf0;
	}

	public void goRotate(View view) {
		flipNext();
		MainActivity.cropViewState = MainActivity.cropViewState & ~0xf0 | 0x10;
	}
	
	/**
	 * Both help handlers open a fixed help page in an external viewer.
	 */
	public void goHelp(View view) {
		Intent helpActIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/crop"));
		helpActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(helpActIntent);
	}
	
	public void goHelp2(View view) {
		Intent helpActIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/crop2"));
		helpActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(helpActIntent);
	}

	/**
	 * Stepping left from 0 gives -90, which wraps to 270; rotateRight wraps 270 + 90 = 360 back to
	 * 0. Both save the rotation before updating the view state.
	 */
	public void rotateLeft(View view) {
		rotation -= 90;
		if (rotation < 0)
			rotation += 360;
		
		saveRotation();
		updateRotationState();
		
	}
	
	public void rotateRight(View view) {
		rotation += 90;
		rotation = rotation % 360;
		
		saveRotation();
		updateRotationState();
	}

	/**
	 * Any earlier manager's pending work is cancelled before a new one is obtained for garleLio
	 * and resumed.
	 */
	public void startAd() {
		if (adLoader != null)
			adLoader.cancelPending();
		adLoader = AdBannerManager.getInstance(this, garleLio, true);
		adLoader.resume();
	}
}
