/*
 * Screen for adjusting the reading view's font and layout. Each handler changes state held by
 * TextRecycleViewActivity.instance, then refreshes its own labels and radio buttons from that
 * state. Most changes show a waiting dialog, post the work to the main-thread handler once the
 * dialog is up, and then dismiss it. Font choice is shared through static fields:
 * MainActivity.fontIdx keeps the pen font code in its second byte and the shown flipper page in
 * its low byte, and TextPageView holds the shared typefaces. onCreate must set locale before
 * initFontViews, and onPause saves preferences so that fontIdx changes persist.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import my.maru2.R;

@SuppressLint("NewApi")
public class FontSetupActivity3 extends Activity
{
	/**
	 * Font radio buttons assigned in initFontViews. The handlers check one button and clear the
	 * others by hand, and the cancel paths call selectCurrentFontButton to restore the right one.
	 */
	RadioButton sserifButton;
	RadioButton huiButton;
	RadioButton penButton;
	RadioButton customButton;
	RadioButton embedButton;
	/**
	 * Labels showing current values from TextRecycleViewActivity.instance, each formatted by its
	 * update method as the string resource followed by the value in parentheses.
	 */
	TextView fontSizeLabel;
	TextView lineSpaceLabel;
	TextView letterWidthLabel;
	TextView paddingLabel;
	TextView hPaddingLabel;
	/**
	 * Null when the layout has no ViewFlipper at flipper2. onWindowFocusChanged checks for null
	 * before calling lineSetup.
	 */
	ViewFlipper flipper;
	/**
	 * Read from the go-line intent extra in onCreate and cleared the first time the window gains
	 * focus, so the line page is opened at most once.
	 */
	boolean goToLine;
	/**
	 * Set in onCreate before initFontViews runs, because that method compares it with Locale.KOREA
	 * and Locale.JAPAN.
	 */
	Locale locale;
	/**
	 * Pen font file name under filesDir/.font. initFontViews sets it from the stored code (null
	 * when the code is reset), and the pen dialog sets it before applyFont builds the path.
	 */
	String fontFileName;
	ImageView penPreview;
	ViewGroup garleLio;
	/**
	 * Held only while the window has focus, and released in onWindowFocusChanged and in onDestroy.
	 */
	AdBannerManager adController;

	final void updateLineSpaceLabel() {
		// For example, a line space of 5 shows as the linespace string followed by (5).
		lineSpaceLabel.setText(getText(R.string.linespace) + "(" + TextRecycleViewActivity.instance.getLineSpace() + ")");
	}

	final void updateFontSizeLabel() {
		fontSizeLabel.setText(getText(R.string.fontsize) + "(" + TextRecycleViewActivity.instance.getFontSize() + ")");
	}

	private void updateLetterWidthLabel() {
		letterWidthLabel.setText(getText(R.string.fontw) + "(" + TextRecycleViewActivity.instance.getFontWidth() + ")");
	}

	/**
	 * Both padding labels are refreshed together, so every padding handler calls this one method.
	 */
	private void updatePaddingLabels() {
		paddingLabel.setText(getText(R.string.padding) + "(" + TextRecycleViewActivity.instance.getPadding() + ")");
		hPaddingLabel.setText(getText(R.string.hpadding) + "(" + TextRecycleViewActivity.instance.getHPadding() + ")");
	}

	/**
	 * Any type other than "custom" makes the shared customTypeface fall back to defaultTypeface.
	 * Callers pass "" to force this reset after switching to a non-custom font.
	 */
	final void resetTypefaceUnlessCustom(String typeName) {
		if(!typeName.equals("custom"))
			TextPageView.customTypeface = TextPageView.defaultTypeface;
	}

	final void initFontViews() {
		// Called from onCreate and again by FontPickTask after a custom pick, so the views are
		// looked up on each call.
		String fontType = TextRecycleViewActivity.instance.getFontType();
		sserifButton = (RadioButton) findViewById(R.id.sserif);
		sserifButton.setTypeface(TextPageView.sansTypeface);
		huiButton = (RadioButton) findViewById(R.id.hui);
		penButton = (RadioButton) findViewById(R.id.pen);
		customButton = (RadioButton) findViewById(R.id.custom);
		embedButton = (RadioButton) findViewById(R.id.embed);
		// This method only makes the embed button visible, and only when embedded fonts exist. It
		// never hides the button.
		if(TextPageView.embedFonts.size() > 0) {
			embedButton.setVisibility(View.VISIBLE);
		}
		penPreview = (ImageView) findViewById(R.id.pen2);
		int res = 0;
		int fontIndex = -1;
		// the second byte of fontIdx holds the pen font code; codes of another language are dropped
		if(locale.equals(Locale.KOREA)) {
			// The Korean hui button uses a bold typeface that is loaded from assets once and kept
			// in TextPageView.boldTypeface.
			if(TextPageView.boldTypeface == null)
				TextPageView.boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/NanumMyeongjo.ttf");
			huiButton.setTypeface(TextPageView.boldTypeface);
			huiButton.setText(getString(R.string.hui));
			// Korean codes 1-10 give 0-9. A larger code such as 22 gives 21 and clears the second
			// byte. Code 0 gives -1, is not reset here, and takes its name from
			// getCurrentFontName.
			fontIndex = (MainActivity.fontIdx >> 8 & 0xFF) - 1;
			if (fontIndex > 9) {
				fontFileName = null;
				MainActivity.fontIdx &= ~0xFF00;	// reset to default
			}
			else fontFileName = FontSetupActivity.getCurrentFontName();
			res = FontSetupActivity.getPenPreviewResId(0);
			// The preview is tinted 0xFF3F3F3F only when the second byte of showLast masks to 256,
			// that is, when that byte equals 1.
			if ((MainActivity.showLast & 0xFF00) != 256) {
				penPreview.setImageBitmap(IconBitmaps.loadMutableBitmap(this, res));
			} else {
				// apply tint to mutable bitmap
				penPreview.setImageBitmap(IconBitmaps.tintBitmap(0xFF3F3F3F, IconBitmaps.loadMutableBitmap(this, res)));
			}
		} else {
			huiButton.setText(getString(R.string.serif));
			huiButton.setTypeface(TextPageView.serifTypeface);
			if(locale.equals(Locale.JAPAN)) {
				// Japanese codes 11-20 map to 0-9. A stored 22, for example, gives 11, so fontIdx
				// 0x1601 becomes 0x0001 and the page byte is kept.
				fontIndex = (MainActivity.fontIdx >> 8 & 0xFF) - 11;
				if (fontIndex > 9 || fontIndex < 0) {
					fontFileName = null;
					MainActivity.fontIdx &= ~0xFF00;	// reset to default
				}
				else fontFileName = FontSetupActivity.getCurrentFontName();
				res = FontSetupActivity.getPenPreviewResId(1);
			} else {
				if(locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
					// Chinese-language locales accept codes 31-50, which give 0-19. Mainland China
					// uses preview 3, and other Chinese regions use preview 4.
					fontIndex = (MainActivity.fontIdx >> 8 & 0xFF) - 31;
					if (fontIndex > 19 || fontIndex < 0) {
						fontFileName = null;
						MainActivity.fontIdx &= ~0xFF00;	// reset to default
					}
					else fontFileName = FontSetupActivity.getCurrentFontName();
					res = locale.getCountry().equals(Locale.CHINA.getCountry()) ? FontSetupActivity.getPenPreviewResId(3) :
						FontSetupActivity.getPenPreviewResId(4);
				} else {
					// All other locales accept codes 21-30. Code 23, for example, gives 2 and
					// keeps the file name.
					fontIndex = (MainActivity.fontIdx >> 8 & 0xFF) - 21;
					if (fontIndex > 9 || fontIndex < 0) {
						fontFileName = null;
						MainActivity.fontIdx &= ~0xFF00;	// reset to default
					}
					else fontFileName = FontSetupActivity.getCurrentFontName();
					res = FontSetupActivity.getPenPreviewResId(2);
				}
			}

			if ((MainActivity.showLast & 0xFF00) != 256) {
				penPreview.setImageBitmap(IconBitmaps.loadMutableBitmap(this, res));
			} else {
				penPreview.setImageBitmap(IconBitmaps.tintBitmap(0xFF3F3F3F, IconBitmaps.loadMutableBitmap(this, res)));
			}
		}

		penPreview.setVisibility(View.VISIBLE);
		// These are identity checks. A bold or pen typeface that is the same object as
		// defaultTypeface triggers the fontloadfail2 toast; a null penTypeface does not.
		boolean boldFailed = TextPageView.boldTypeface == TextPageView.defaultTypeface;
		boolean penFailed = TextPageView.penTypeface == TextPageView.defaultTypeface;
		if(boldFailed || penFailed) {
			Toast.makeText(this, getString(R.string.fontloadfail2), Toast.LENGTH_LONG).show();
		}
		// Runs before a button is checked, so a non-custom font type drops any custom typeface
		// left in TextPageView.
		resetTypefaceUnlessCustom(fontType);
		// Uses the same mapping as selectCurrentFontButton: pen, then hui or serif, then custom,
		// then any type starting with embed, and sans-serif otherwise.
		RadioButton toCheckButton;
		if (fontType.equals("pen")) {
			toCheckButton = penButton;
		} else if (fontType.equals("hui") || fontType.equals("serif")) {
			toCheckButton = huiButton;
		} else if (fontType.equals("custom")) {
			toCheckButton = customButton;
		} else if (fontType.startsWith("embed")) {
			toCheckButton = embedButton;
		} else {
			toCheckButton = sserifButton;
		}
		toCheckButton.setChecked(true);
	}

	/**
	 * Closes the screen. Each change has already been sent to TextRecycleViewActivity.instance as
	 * it was made.
	 */
	public void cls(View v) {
		finish();
	}

	/**
	 * Created with the activity on its main thread. Runnables posted here run after the waiting
	 * dialog's onShow returns, so the dialog is shown before the work runs.
	 */
	Handler handler = new Handler();

	/**
	 * This pattern is shared by the size, spacing, width and padding handlers: show a waiting
	 * dialog, post the change to TextRecycleViewActivity.instance, refresh the label, then
	 * dismiss. Font size moves by ±1 per tap.
	 */
	public void plusSize(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changeFontSize(1);
						updateFontSizeLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void minusSize(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changeFontSize(-1);
						updateFontSizeLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void plusSpace(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changeLineSpace(true);
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void minusSpace(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changeLineSpace(false);
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * Letter width moves by 0.05 per tap. fontWM passes -0.05 and fontWP passes +0.05.
	 */
	public void fontWM(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changeFontWidth(-0.05f);
						updateLetterWidthLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void fontWP(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changeFontWidth(0.05f);
						updateLetterWidthLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * Padding moves by TextPageView.defaultLayout in either direction. The H variants below use
	 * changeHPadding instead, and both labels are refreshed each time.
	 */
	public void plusPadding(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changePadding(TextPageView.defaultLayout);
						updatePaddingLabels();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void minusPadding(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changePadding(-TextPageView.defaultLayout);
						updatePaddingLabels();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void plusPaddingH(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changeHPadding(TextPageView.defaultLayout);
						updatePaddingLabels();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void minusPaddingH(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changeHPadding(-TextPageView.defaultLayout);
						updatePaddingLabels();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * The button for this handler is made visible in onCreate only when canAutoPad returns true.
	 */
	public void autoHPadding(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.autoHPadding();
						updatePaddingLabels();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * The radio state is set at once by hand, so the tap shows immediately while the font change
	 * waits for the dialog.
	 */
	public void sserif(View v) {
		sserifButton.setChecked(true);
		huiButton.setChecked(false);
		penButton.setChecked(false);
		customButton.setChecked(false);
		embedButton.setChecked(false);
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setSansSerifFont();
						resetTypefaceUnlessCustom("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void hui(View v) {
		sserifButton.setChecked(false);
		huiButton.setChecked(true);
		penButton.setChecked(false);
		customButton.setChecked(false);
		embedButton.setChecked(false);
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// One button applies the serif font outside Korea and the hui font in
						// Korea, matching the text initFontViews gives it.
						if(!locale.equals(Locale.KOREA)) {
							TextRecycleViewActivity.instance.setSerifFont();
						} else {
							TextRecycleViewActivity.instance.setHuiFont();
						}
						resetTypefaceUnlessCustom("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	private void showPenFontDialog(final int previouslySelected, final Bitmap[] bitmaps, final int[] penCodes) {
		// Tints the passed bitmaps in place by replacing each array element.
		if ((MainActivity.showLast & 0xFF00) == 256) {
			for (int i = 0; i < bitmaps.length; ++i) {
				bitmaps[i] = IconBitmaps.tintBitmap(0xFF3F3F3F, bitmaps[i]);
			}
		}
		// The rows come from bitmaps rather than text. previouslySelected is passed along and may
		// be -1 when no code of this group is stored.
		final ListDialog dialog = new ListDialog(this, getString(R.string.pen), null,
				previouslySelected, null, false, false, bitmaps, AppUtils.dpToPixels(this, 40.0f)) {
			@Override
			public void onChosen() {
				// fontFileName is set first because applyFont builds the .font path from it.
				FontSetupActivity3.this.fontFileName = FontSetupActivity.getFontFileName(penCodes[selectedIndex]);
				// needDownload is true only when the picked code differs from the second byte of
				// fontIdx. code/10 gives the preview index: 1-6 give 0, 11-13 give 1, 21-24 give
				// 2, 31-33 give 3 and 41-43 give 4. These are the same indices initFontViews uses
				// for each locale.
				applyFont((MainActivity.fontIdx >> 8 & 0xFF) != penCodes[selectedIndex],
						penCodes[selectedIndex] / 10, penCodes[selectedIndex]) ;
			}

			// Restores the radio button of the font still in use.
			@Override
			public void onCancelled() {
				penButton.setChecked(false);
				selectCurrentFontButton();
			}
		};
		dialog.showDialog();
	}

	private void showKoreanPenFonts(int previouslySelected) {
		// Dialog row i maps to penCodes[i]. Row 2 here, for example, picks code 3.
		final int[] penCodes = new int[] {1, 2, 3, 4, 5, 6};
		Bitmap[] bitmaps = new Bitmap[] { IconBitmaps.loadMutableBitmap(this, R.drawable.pen_brush),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_todaughter),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_dahang),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_mongdol),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_rose),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_summer)};
		showPenFontDialog(previouslySelected, bitmaps, penCodes);
	}

	private void showLatinPenFonts(int previouslySelected) {
		final int[] penCodes = new int[] {21, 22, 23, 24};
		Bitmap[] bitmaps = new Bitmap[] {
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_kaushanscript),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_estonia),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_shalimar),
				IconBitmaps.loadMutableBitmap(this,  R.drawable.pen_badscript)
		};
		showPenFontDialog(previouslySelected, bitmaps, penCodes);
	}

	private void showJapanesePenFonts(int previouslySelected) {
		final int[] penCodes = new int[] {11, 12, 13};
		Bitmap[] bitmaps = new Bitmap[] { IconBitmaps.loadMutableBitmap(this, R.drawable.pen_klee),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_zenkurenaido),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_yujisyuku) };
		showPenFontDialog(previouslySelected, bitmaps, penCodes);
	}

	private void showChinesePenFonts(int previouslySelected) {
		// Rows 0-2 are codes 31-33 and rows 3-5 are codes 41-43, matching the offsets that pen()
		// computes.
		final int[] penCodes = new int[] {31, 32, 33, 41, 42, 43};
		Bitmap[] bitmaps = new Bitmap[] { IconBitmaps.loadMutableBitmap(this, R.drawable.pen_mashanzheng),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_zhimangxing),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_longcang),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_cwtexqkai),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_cwtexqfangsong),
				IconBitmaps.loadMutableBitmap(this, R.drawable.pen_moeli)};
		showPenFontDialog(previouslySelected, bitmaps, penCodes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every label and handler reads this shared instance, so without it the screen closes at
		// once.
		if (TextRecycleViewActivity.instance == null) {
			Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		AppUtils.applyTheme(this, true);
		setContentView(R.layout.fontactivity);
		decorView = getWindow().getDecorView();
		// A mode above 0 hides the status bar. Mode 2 also re-applies hidden, sticky navigation
		// each time the system shows the navigation bar.
		if(MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if(MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener
						(new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
									decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
								}
							}
						});
			}
		}


		// Typeface table -------------------------------------------
		if (TextPageView.sansTypeface == null) {
			// Fills only the shared typefaces that are missing, so ones created elsewhere are
			// kept. customTypeface falls back to the default.
			TextPageView.sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		}
		if (TextPageView.serifTypeface == null) {
			TextPageView.serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		}
		if (TextPageView.defaultTypeface == null) {
			TextPageView.defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		}
		if(TextPageView.customTypeface == null) {
			TextPageView.customTypeface = TextPageView.defaultTypeface;
		}
		// ------------------------------------------------------


		fontSizeLabel = (TextView) findViewById(R.id.fontSize);
		lineSpaceLabel = (TextView) findViewById(R.id.lineS);
		letterWidthLabel = (TextView) findViewById(R.id.letterW);
		paddingLabel = (TextView) findViewById(R.id.wpadding);
		hPaddingLabel = (TextView) findViewById(R.id.hpadding);
		View autoPadBtn = findViewById(R.id.autopad);
		if(TextRecycleViewActivity.instance.canAutoPad())
			autoPadBtn.setVisibility(View.VISIBLE);
		// Labels are squeezed to 80% width for English on screens under 10 inches.
		if(AppUtils.getLocale().getLanguage().equals(Locale.ENGLISH.getLanguage()) && MainActivity.screenInches < 10) {
			float f = 0.8f;
			fontSizeLabel.setTextScaleX(f);
			lineSpaceLabel.setTextScaleX(f);
			letterWidthLabel.setTextScaleX(f);
			paddingLabel.setTextScaleX(f);
			hPaddingLabel.setTextScaleX(f);
		}
		// The labels are filled before locale is read. initFontViews must come after it because it
		// compares locales.
		updateFontSizeLabel();
		updateLineSpaceLabel();
		updateLetterWidthLabel();
		updatePaddingLabels();
		locale = AppUtils.getLocale();
		initFontViews();
		// The style checkboxes start out matching the reading activity's current flags.
		if (TextRecycleViewActivity.instance.bold) {
			((CheckBox) findViewById(R.id.bold)).setChecked(true);
		}
		if (TextRecycleViewActivity.instance.italic) {
			((CheckBox) findViewById(R.id.italic)).setChecked(true);
		}
		if (TextRecycleViewActivity.instance.shadow) {
			((CheckBox) findViewById(R.id.shadow)).setChecked(true);
		}
		if (TextRecycleViewActivity.instance.underline) {
			((CheckBox) findViewById(R.id.underline)).setChecked(true);
		}
		View fl = findViewById(R.id.flipper2);
		if (fl instanceof ViewFlipper) {
			flipper = (ViewFlipper) fl;
			// The low byte of fontIdx restores the last flipper page. A layout without a
			// ViewFlipper at flipper2 leaves flipper null.
			flipper.setDisplayedChild(MainActivity.fontIdx & 0XFF);
		}
		// Container handed to AdBannerManager in startAd. The rewarded ad starts loading here,
		// while the banner waits for window focus.
		garleLio = (ViewGroup) findViewById(R.id.garlelio);
		garleLio.setVisibility(View.VISIBLE);
		AdBannerManager.loadRewarded(this);
		View moveview = findViewById(R.id.move);
		if(moveview != null)
			moveview.setBackgroundResource(AppUtils.getCoverDrawableId());
		moveview = findViewById(R.id.move2);
		if(moveview != null)
			moveview.setBackgroundResource(AppUtils.getPrimaryDrawable());
		Intent intent = getIntent();
		// When true, the line page is opened on the first window focus.
		goToLine = intent.getBooleanExtra("go-line", false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adController != null) {
			adController.cancelPending();
			adController = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Orientation and brightness are re-applied on each resume, taken from the reading
		// activity and from MainActivity's settings.
		ShareUtils.applyRequestedOrientation(this, TextRecycleViewActivity.instance);
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
		if(MainActivity.fullscreenMode == 2)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here persists the fontIdx changes made by page flips and pen font choices.
		MainActivity.savePreferences(this);
	}

	public void startAd() {
		// Any earlier manager is cancelled first, so only one is active per focus.
		if (adController != null) adController.cancelPending();
		adController = AdBannerManager.getInstance(this, garleLio, true);
		adController.resume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			startAd();
			if (goToLine) {
				goToLine = false;
				// Flips only when the saved page byte is 0, meaning the first child is shown. A
				// restored page 1 is left as it is.
				if ((MainActivity.fontIdx & 0xFF) == 0 && flipper != null) {
					lineSetup(null);
				}
			}
		} else if (adController != null) {
			adController.cancelPending();
			adController = null;
		}
	}

	// the low byte of fontIdx remembers the flipper page shown
	public void lineSetup(View v) {
		// Landscape uses the _y variants of the flip animations.
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration
				.ORIENTATION_LANDSCAPE;
		flipper.setInAnimation(isLandscape ? AnimationUtils.loadAnimation(this, R.anim.flipin_y)
				: AnimationUtils.loadAnimation(this, R.anim.flipin));
		flipper.setOutAnimation(isLandscape ? AnimationUtils.loadAnimation(this, R.anim.flipout_y)
				: AnimationUtils.loadAnimation(this, R.anim.flipout));
		flipper.showNext();
		// Sets the low byte to 1. For example, 0x1600 becomes 0x1601 and the pen code is kept.
		MainActivity.fontIdx = MainActivity.fontIdx & ~0xFF | 1;
	}

	public void fontSetup(View v) {
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration
				.ORIENTATION_LANDSCAPE;
		flipper.setInAnimation(isLandscape ? AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y)
				: AnimationUtils.loadAnimation(this, R.anim.flipin_reverse));
		flipper.setOutAnimation(isLandscape ? AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y)
				: AnimationUtils.loadAnimation(this, R.anim.flipout_reverse));
		flipper.showNext();
		// Clears the low byte back to 0, so onCreate reopens this page and goToLine may flip
		// again.
		MainActivity.fontIdx &= 0xFFFFFF00;
	}

	public void goHelp(View v) {
		// Opens the help page in an external viewer through ACTION_VIEW.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/font"));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(browserIntent);
	}

	private void showCustomFontDialog(final List fontFiles) {
		// Allocates one extra slot, because items[0] is the basic font and items[i] is the name of
		// fontFiles entry i-1. Two files, for example, give three rows.
		String[] items = new String[fontFiles.size() + 1];
		items[0] = "(" + getString(R.string.basicfont) + ")";
		int count = 1;
		for(Iterator it = fontFiles.iterator(); it.hasNext(); ) {
			File file = (File) it.next();
			items[count++] = file.getName();
		}
		// Row 0 starts selected.
		final ListDialog dialog = new CustomFontPicker(this, this, getString(R.string.customfont), items, 0, fontFiles);
		dialog.showDialog();
	}

	private void showCustomFontList(final ArrayList fontFiles) {
		showCustomFontDialog(fontFiles);
	}

	final void selectCurrentFontButton() {
		// Called after a cancelled or empty choice to re-check the button of the font still
		// applied. Each caller unchecks its own button first.
		String fontType = TextRecycleViewActivity.instance.getFontType();
		RadioButton toCheckButton;
		if (fontType.equals("pen")) {
			toCheckButton = penButton;
		} else if (fontType.equals("hui") || fontType.equals("serif")) {
			toCheckButton = huiButton;
		} else if (fontType.equals("custom")) {
			toCheckButton = customButton;
		} else if (fontType.startsWith("embed")) {
			toCheckButton = embedButton;
		} else {
			toCheckButton = sserifButton;
		}
		toCheckButton.setChecked(true);
	}

	private void scanDownloadFolder(DialogInterface dialog) {
		final ArrayList fontFiles = new ArrayList();
		try {
			// Runs off the main thread, and scans only the Download folder of external storage
			// through collectFontFiles.
			File dir = new File(Environment.getExternalStorageDirectory(), "Download");
			FontSetupActivity.collectFontFiles(dir, fontFiles);
		} finally {
			// The waiting dialog is dismissed even if collecting throws, and before any sorting or
			// UI update.
			AppUtils.dismissQuietly(dialog);
		}
		if (fontFiles.size() == 0) {
			// UI work goes through runOnUiThread because this method runs on a background thread.
			runOnUiThread(this::onNoCustomFonts);
		} else {
			// Sorts newest first by lastModified, with names ascending on ties. For example, t0 at
			// 200 and t1 at 100 give -1, so t0 comes first.
			Collections.sort(fontFiles, new Comparator<File>() {	// recent first
				@Override
				public int compare(File t0, File t1) {
					long m0 = t1.lastModified();
					long m1 = t0.lastModified();
					if (m0 > m1) return 1;
					else if (m1 > m0) return -1;
					return t0.getName().compareTo(t1.getName());
				}
			});
		}
		// The size is checked again here, so exactly one of the two UI branches runs.
		if (fontFiles.size() > 0) runOnUiThread(() -> showCustomFontList(fontFiles));
	}

	private void onNoCustomFonts() {
		customButton.setChecked(false);
		selectCurrentFontButton();
		Toast.makeText(this, getString(R.string.nocustom), Toast.LENGTH_SHORT).show();
	}

	private void scanFontsInBackground(final DialogInterface dialog) {
		// The storage scan leaves the main thread here. scanDownloadFolder then dismisses the
		// dialog it is given.
		AppUtils.runInBackground(() -> scanDownloadFolder(dialog), this);
	}

	/**
	 * The custom button is checked at once. An empty scan or a cancel unchecks it again.
	 */
	public void custom(View v) {
		sserifButton.setChecked(false);
		huiButton.setChecked(false);
		penButton.setChecked(false);
		customButton.setChecked(true);
		embedButton.setChecked(false);
		// Confirming starts the scan behind a waiting dialog. Cancelling restores the button of
		// the font in use.
		MessageDialog dialog = new MessageDialog(this, getString(R.string.customfont),
				getString(R.string.custom_desc),
				getString(R.string.cont), true, true) {
			@Override
			public void onConfirmed() {
				AppUtils.showWaitingDialog(FontSetupActivity3.this, new DialogInterface.OnShowListener() {
					@Override
					public void onShow(final DialogInterface di) {
						FontSetupActivity3.this.scanFontsInBackground(di);
					}
				});
			}

			@Override
			public void onCancelled() {
				customButton.setChecked(false);
				selectCurrentFontButton();
			}
		};
		dialog.resizeDialog();
	}

	public void embed(View v) {
		// A single embedded font is applied directly. With several, the reader picks from their
		// names, listed in the map's key iteration order.
		if(TextPageView.embedFonts.size() > 0) {
			sserifButton.setChecked(false);
			huiButton.setChecked(false);
			penButton.setChecked(false);
			customButton.setChecked(false);
			embedButton.setChecked(true);
			if(TextPageView.embedFonts.size() == 1) {
				String key = (String) TextPageView.embedFonts.keySet().iterator().next();
				applyEmbeddedFont(key);
			} else {
				String[] names = new String[TextPageView.embedFonts.size()];
				int count = 0;
				for(Iterator it = TextPageView.embedFonts.keySet().iterator(); it.hasNext(); ) {
					names[count++] = (String) it.next();
				}
				String message = getString(R.string.embedfont2);
				final ListDialog dialog = new ListDialog(this, message, names, -1) {
					@Override
					public void onChosen() {
						applyEmbeddedFont(names[selectedIndex]);
					}
				};
				dialog.showDialog();
			}
		} else {
			// With no embedded fonts, the embed button is unchecked after 300 ms and the current
			// font's button is checked again.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					embedButton.setChecked(false);
					selectCurrentFontButton();
				}
			}, 300);
		}
	}

	/**
	 * Shared by the single-font path and the list path of embed.
	 */
	private void applyEmbeddedFont(final String fontName) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setEmbedFont(fontName);
						// Embedded fonts are not custom, so any custom typeface is dropped.
						resetTypefaceUnlessCustom("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * The pen button is checked at once. A cancelled pen dialog or a declined install restores the
	 * previous button.
	 */
	public void pen(View v) {
		sserifButton.setChecked(false);
		huiButton.setChecked(false);
		penButton.setChecked(true);
		customButton.setChecked(false);
		embedButton.setChecked(false);
		// pen font codes: 1-10 Korean, 11-20 Japanese, 21-30 others, 31-50 Chinese
		int fontIndex = (MainActivity.fontIdx >> 8 & 0XFF);
			// The stored code picks the group, and code 0 falls back to the locale. Korean code 3,
			// for example, marks row 2, and code 0 passes -1.
			if ((fontIndex == 0 && locale.equals(Locale.KOREA)) || (fontIndex > 0 && fontIndex < 11)) {	// Korean
				showKoreanPenFonts(fontIndex - 1);
			}
			else if ((fontIndex == 0 && locale.getLanguage().equals(Locale.JAPAN.getLanguage()))
					|| (fontIndex > 10 && fontIndex < 21)) {	// Japanese
				// With no stored Japanese code, -1 is passed.
				showJapanesePenFonts(fontIndex > 10 ? fontIndex - 11 : -1);
			} else if((fontIndex == 0 && locale.getLanguage().equals(Locale.CHINESE.getLanguage()))
					|| (fontIndex > 30 && fontIndex < 51)) {
				// Code 42, for example, gives (42-41)+3 = 4, which is code 42's row. Code 32 gives
				// row 1.
				showChinesePenFonts(fontIndex > 40 && fontIndex < 51 ? (fontIndex - 41) + 3 :
						fontIndex > 30 && fontIndex < 41 ? fontIndex - 31 : fontIndex - 1);
			}
			else {	// others
				// Codes 21-30 give rows 0-9. Codes of 20 or below give -1.
				showLatinPenFonts(fontIndex > 20 ? fontIndex - 21 : -1);
			}
	}

	private void applyFont(boolean needDownload, final int fontIndex, int penCode) {
		// The file is loaded only when the pick differs from the stored code or no pen typeface
		// exists yet. Otherwise the method goes straight to the waiting dialog.
		if (needDownload || TextPageView.penTypeface == null) {
			// The path is filesDir/.font/ followed by the fontFileName that the pen dialog set.
			final File fontFile = new File(getFilesDir().getAbsolutePath() + "/.font/" + fontFileName);
			// An unreadable file goes to the install dialog. Its first runnable performs the whole
			// apply itself, and its second restores the previous button.
			if (!fontFile.canRead()) {
				ShareUtils.showFontInstallDialog(this, fontFileName, fontFile, new Runnable() {
					@Override
					public void run() {
						TextPageView.penTypeface = Typeface.createFromFile(fontFile);
						// Stores the code in the second byte. For example, fontIdx 0x0101 with
						// code 22 becomes 0x1601.
						MainActivity.fontIdx = MainActivity.fontIdx & 0xFFFF00FF | (penCode << 8);
						MainActivity.savePreferences(FontSetupActivity3.this);
						// updating pen preview
						Bitmap srcBitmap = IconBitmaps.loadMutableBitmap(FontSetupActivity3.this,
								FontSetupActivity.getPenPreviewResId(fontIndex));
						if((MainActivity.showLast & 0xFF00) == 256) {
							srcBitmap = IconBitmaps.tintBitmap(0xFF3F3F3F, srcBitmap);
						}
						penPreview.setImageBitmap(srcBitmap);
						TextRecycleViewActivity.instance.setPenFont();
						resetTypefaceUnlessCustom("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
					}
				}, new Runnable() {
					@Override
					public void run() {
						penButton.setChecked(false);
						selectCurrentFontButton();
					}
				});
				// Returns early, so FontApplyListener3 is not shown on this path. The install
				// runnable calls setPenFont itself.
				return;
			} else {
				// When the file is readable, it is loaded now and the code is persisted before the
				// method continues to the waiting dialog.
				TextPageView.penTypeface = Typeface.createFromFile(fontFile);
				MainActivity.fontIdx = MainActivity.fontIdx & 0xFFFF00FF | (penCode << 8);
				MainActivity.savePreferences(this);
			}
		}
		// fontIndex here is code/10, the preview index computed by the pen dialog.
		AppUtils.showWaitingDialog(this, new FontApplyListener3(this, fontIndex));
	}

	/**
	 * The four style handlers pass the tapped CheckBox's new checked state through the
	 * waiting-dialog pattern. Each casts the view, so it must be bound to a CheckBox.
	 */
	public void setBold(final View view) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setBold(((CheckBox) view).isChecked(), true);
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void setItalic(final View view) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setItalic(((CheckBox) view).isChecked(), true);
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void setShadow(final View view) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setShadow(((CheckBox) view).isChecked(), -1.0f, true);
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void setUnderline(final View view) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setUnderline(((CheckBox) view).isChecked(), true);
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * Set in onCreate, and used by the fullscreen listener and by onResume when fullscreenMode is
	 * 2.
	 */
	View decorView;
}
