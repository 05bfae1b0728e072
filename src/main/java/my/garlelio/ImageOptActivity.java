/*
 * Keeps a screen of switches in step with bit flags held in static fields of MainActivity.
 * onCreate loads the stored settings, sets each switch from its bit and registers this activity as
 * the change listener. onPreferenceChange then sets or clears the matching bit, asks any open
 * viewer in ImageViewActivity, ImageRecycleViewActivity or ImageRecycleViewHorizontal to reopen,
 * reload or redraw, and saves. Some changes open dialogs built by createAlertBuilder, which counts
 * them so the ad banner restarts only after the last one is dismissed. Window focus also starts
 * and cancels the banner through startAd.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import my.maru2.R;

/**
 * Preference screen for image options. Each switch mirrors one bit of MainActivity.viewFlags,
 * keepRatio or fileOpt2, and every change is saved at once.
 */
@SuppressLint("NewApi")
public class ImageOptActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	/**
	 * Read only in onConfigurationChanged; when true, a configuration change restarts the banner
	 * after the next layout.
	 */
	boolean adEnabled;
	/**
	 * Current banner; startAd cancels and replaces it, and losing window focus cancels it and sets
	 * it to null.
	 */
	AdBannerManager adController;
	ViewGroup adContainer;

	/**
	 * Extras from the starting intent; a classExtra of "ImageRecycleViewActivity" sends refresh
	 * requests to that viewer instead of ImageViewActivity.
	 */
	String classExtra, popupExtra;

	/**
	 * Dialogs built by createAlertBuilder and not yet dismissed; raised when a builder is made,
	 * lowered on dismiss.
	 */
	int pendingDialogCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MainActivity.initStorage(this);

		// Settings load before the theme and before the switches below read the flag fields.
		MainActivity.loadSettings(getSharedPreferences("guelga-pref",
				Context.MODE_PRIVATE));

		AppUtils.applyTheme(this, false);

		setContentView(R.layout.setuplayout);

		popupExtra = getIntent().getStringExtra("popup");
		classExtra = getIntent().getStringExtra("class");
		if (MainActivity.fullscreenMode > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		addPreferencesFromResource(R.xml.pref_imageopt);

		try {
			// Each switch starts from its bit; for example, viewFlags 0x1A3 has 0x100 set, so the
			// GIF switch starts on.
			SwitchPreference switchPref = (SwitchPreference) findPreference("dorvitra_imageopt_anigif");
			switchPref
					.setChecked((MainActivity.viewFlags & 0x100) != 0);
			switchPref.setOnPreferenceChangeListener(this);

			switchPref = (SwitchPreference) findPreference("dorvitra_imageopt_keepratio");
			switchPref
					.setChecked((MainActivity.keepRatio & 1) != 0);
			switchPref.setOnPreferenceChangeListener(this);

			switchPref = (SwitchPreference) findPreference("dorvitra_imageopt_duplicate");
			switchPref
					.setChecked((MainActivity.keepRatio & 2) != 0);
			switchPref.setOnPreferenceChangeListener(this);

			switchPref = (SwitchPreference) findPreference("dorvitra_imageopt_refinepdf");
			switchPref
					.setChecked((MainActivity.keepRatio & 8) != 0);
			switchPref.setOnPreferenceChangeListener(this);

			switchPref = (SwitchPreference) findPreference("dorvitra_imageopt_showinner");
			switchPref
					.setChecked((MainActivity.keepRatio & 0x10) != 0);
			switchPref.setOnPreferenceChangeListener(this);

			switchPref = (SwitchPreference) findPreference("dorvitra_imageopt_jpgrotation");
			switchPref
					.setChecked((MainActivity.keepRatio & 0x40) != 0);
			switchPref.setOnPreferenceChangeListener(this);

			// These two switches are inverted: on means the fileOpt2 bit is clear.
			switchPref = (SwitchPreference) findPreference("dorvitra_imageopt_twopageopt");
			switchPref
					.setChecked((MainActivity.fileOpt2 & 0x400000) == 0);
			switchPref.setOnPreferenceChangeListener(this);

			switchPref = (SwitchPreference) findPreference("dorvitra_imageopt_twopagelayout");
			switchPref.setChecked((MainActivity.fileOpt2 & 0x4000000) == 0);
			switchPref.setOnPreferenceChangeListener(this);

			switchPref = (SwitchPreference) findPreference("dorvitra_imageopt_softacc2");
			switchPref.setChecked((MainActivity.fileOpt2 & 0x10000000) != 0);
			switchPref.setOnPreferenceChangeListener(this);

			adContainer = (ViewGroup) findViewById(R.id.garlelio);
			adContainer.setVisibility(View.VISIBLE);

		} catch (Throwable e) {
			// A failure while binding is reported instead of ending the screen; switches after the
			// failing one stay unbound.
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e),
					R.string.errormail_title);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adController != null)
			adController.cancelPending();
	}

	/**
	 * Runs before viewFlags changes, so the XOR compares the stored bit with the new value; a
	 * reopen is requested only when they differ and the viewer's content does not report a level
	 * count of 2.
	 */
	private void applyAniGif(boolean newValue) {
		if ((((MainActivity.viewFlags & 0x100) != 0) ^ newValue)
				&& ImageViewActivity.instance != null
				&& ImageViewActivity.instance.viewer.content.getLevelCount() != 2)
			ImageViewActivity.instance.viewer.reopenNeeded = true;
		// Turning on also sets fileOpt2 bit 0x800000 and shows a notice unless finishing. Turning
		// off masks with 0xff, which clears bit 0x100 along with every bit above the low byte:
		// 0x1A3 becomes 0xA3.
		if (newValue) {
			MainActivity.viewFlags |= 0x100;
			if (!isFinishing()) {
				MainActivity.fileOpt2 |= 0x800000;
				createAlertBuilder().setTitle(R.string.gifani)
						.setMessage(R.string.gifani_limit)
						.setPositiveButton(R.string.ook, null).show();
			}
		} else
			MainActivity.viewFlags &= 0xff;
	}

	/**
	 * Gets the new keepRatio bits. With bit 1 set, it asks how images are arranged, and the
	 * buttons write arrangeMode 1 or 0. Dismissing without a button leaves arrangeMode unchanged,
	 * and with bit 1 clear it resets to 0 at once.
	 */
	private void showKeepRatioDialog(int newFlag) {
		if ((newFlag & 1) != 0) {
			if (!isFinishing())
				createAlertBuilder()
						.setTitle(R.string.keeprate)
						.setMessage(R.string.arrangeimage_desc)
						.setPositiveButton(
								R.string.arrangecenter,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										MainActivity.arrangeMode = 1;
									}
								})
						.setNegativeButton(
								R.string.arrangeleft,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										MainActivity.arrangeMode = 0;
									}
								}).show();
		} else
			MainActivity.arrangeMode = 0;
	}

	private void showRefinePdfWarning(int newFlag) {
		// Warns only when bit 8 is being set and pdfState's low byte, read as signed, is negative,
		// that is 0x80 or above.
		if ((newFlag & 8) != 0
				&& (byte) MainActivity.pdfState < 0 && !isFinishing())
			createAlertBuilder()
					.setTitle(R.string.refinepdf)
					.setMessage(R.string.norefinepdf)
					.setPositiveButton(R.string.ook, null).show();
	}

	/**
	 * Runs before keepRatio is updated, so keepRatio still holds the old bits and newFlag
	 * the new ones.
	 */
	private void showDuplicateDialog(int newFlag) {
		// Only turning bit 2 on from off opens the dialog. restartFilter keeps the old bit 4, so a
		// button refreshes the viewer only when its answer changes that bit.
		boolean oldDuplicateFlag = (MainActivity.keepRatio & 2) != 0;
		boolean oldDivideFlag = (MainActivity.keepRatio & 4) != 0;
		boolean newDuplicateFlag = (newFlag & 2) != 0;

		if (newDuplicateFlag && !oldDuplicateFlag && !isFinishing()) {
			final boolean restartFilter = oldDivideFlag;
			createAlertBuilder()
					.setTitle(R.string.dividedetail)
					.setMessage(R.string.dividedetail_desc2)
					.setNeutralButton(R.string.dividedetail_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Saved here because the answer arrives after
									// onPreferenceChange has already stored od and saved.
									MainActivity.keepRatio |= 4;

									MainActivity.savePreferences(ImageOptActivity.this);
									if (!restartFilter) {
										if ("ImageRecycleViewActivity"
												.equals(classExtra)
												&& ImageRecycleViewActivity.instance != null)
											ImageRecycleViewActivity.instance.resumeSlideshow = true;
										else if (ImageViewActivity.instance != null)
											ImageViewActivity.instance.pendingOverlay = true;
									}
								}
							})
					.setPositiveButton(R.string.noo,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity.keepRatio &= ~4;
									MainActivity.savePreferences(ImageOptActivity.this);
									if (restartFilter) {
										if ("ImageRecycleViewActivity"
												.equals(classExtra)
												&& ImageRecycleViewActivity.instance != null)
											ImageRecycleViewActivity.instance.resumeSlideshow = true;
										else if (ImageViewActivity.instance != null)
											ImageViewActivity.instance.pendingOverlay = true;
									}
								}
							}).show();
		}

		// Any flip of bit 2 refreshes the viewer whatever the dialog answer. The recycle view is
		// chosen when this screen was opened from it and its instance still exists.
		if (newDuplicateFlag ^ oldDuplicateFlag)
			if ("ImageRecycleViewActivity".equals(classExtra)
					&& ImageRecycleViewActivity.instance != null)
				ImageRecycleViewActivity.instance.resumeSlideshow = true;
			else if (ImageViewActivity.instance != null)
				ImageViewActivity.instance.pendingOverlay = true;
	}

	// the ad restarts once every dialog built here has been dismissed
	public AlertDialog.Builder createAlertBuilder() {
		// show is overridden so every dialog from this builder lowers pendingDialogCount on
		// dismiss; the layout from ShareUtils becomes its view.
		AlertDialog.Builder newInstance = new AlertDialog.Builder(this) {
			@Override
			public AlertDialog show() {
				AlertDialog dialog = super.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						pendingDialogCount--;
						if (pendingDialogCount == 0)
							startAd();
					}
				});
				return dialog;
			}
		}.setView(ShareUtils.createDividedLayout(this));

		// Counted at build time; each caller in this class shows the builder it receives.
		pendingDialogCount++;
		return newInstance;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		// od is a working copy; keepRatio takes it only after the helpers have compared old and
		// new bits.
		int od = MainActivity.keepRatio;
		int originPage = MainActivity.pageIndex;
		if (key.equals("dorvitra_imageopt_anigif"))
			applyAniGif((Boolean) newValue);
		else if (key.equals("dorvitra_imageopt_keepratio")) {
			if ((Boolean) newValue)
				od |= 1;
			else
				od &= ~1;

			showKeepRatioDialog(od);
			MainActivity.keepRatio = od;
		} else if (key.equals("dorvitra_imageopt_duplicate")) {
			if ((Boolean) newValue)
				od |= 2;
			else
				od &= ~2;
			showDuplicateDialog(od);
			MainActivity.keepRatio = od;
		} else if (key.equals("dorvitra_imageopt_refinepdf")) {
			if ((Boolean) newValue)
				od |= 8;
			else
				od &= ~8;
			// Both flags are true when bit 8 is clear, so the XOR is true only when this change
			// flips the bit.
			boolean wasPdf = (MainActivity.keepRatio & 8) == 0;
			boolean nowPdf = (od & 8) == 0;
			if (wasPdf ^ nowPdf)
				if (ImageViewActivity.instance != null
						&& ImageViewActivity.instance.viewer.content.getContentType() == 11) {
					if ((od & 8) == 0) {
						ImageViewActivity.instance.viewer.releaseFiltered();
						if (ImageViewActivity.instance.viewer.zoomScale > 5.0f)
							ImageViewActivity.instance.viewer.reopenNeeded = true;
						else
							ImageViewActivity.instance.pendingOverlay = true;
					} else
						ImageViewActivity.instance.pendingOverlay = true;
					ImageViewActivity.instance.viewer.setZoomMax(od);
				}
			// The warning reads od, so it sees the new bit 8.
			showRefinePdfWarning(od);
			MainActivity.keepRatio = od;
		} else if (key.equals("dorvitra_imageopt_showinner")) {
			// Bit 0x10 is only stored and saved; no open viewer is refreshed.
			if ((Boolean) newValue)
				od |= 0x10;
			else
				od &= ~0x10;
			MainActivity.keepRatio = od;
		} else if (key.equals("dorvitra_imageopt_jpgrotation")) {
			if ((Boolean) newValue)
				od |= 0x40;
			else
				od &= ~0x40;

			// The old bit still comes from keepRatio, because od is written back only at the
			// end of this branch.
			boolean wasJpg = (MainActivity.keepRatio & 0x40) == 0;
			boolean nowJpg = (od & 0x40) == 0;
			// A real flip marks the list dirty and asks each of the three viewers that currently
			// exists to reopen.
			if (wasJpg ^ nowJpg) {
				MainActivity.listDirty = true;
				if (ImageViewActivity.instance != null)
					ImageViewActivity.instance.viewer.reopenNeeded = true;
				if (ImageRecycleViewActivity.instance != null)
					ImageRecycleViewActivity.instance.resumeSlideshow = true;
				if (ImageRecycleViewHorizontal.instance != null)
					ImageRecycleViewHorizontal.instance.needsReopen = true;
			}
			MainActivity.keepRatio = od;
		} else if (key.equals("dorvitra_imageopt_twopageopt")) {
			// Only a real flip of the inverted bit resets halfPart to 0 and reloads the view.
			boolean before = (MainActivity.fileOpt2 & 0x400000) == 0;
			if ((Boolean) newValue)
				MainActivity.fileOpt2 = MainActivity.fileOpt2 & (~0x400000);
			else
				MainActivity.fileOpt2 |= 0x400000;
			boolean after = (MainActivity.fileOpt2 & 0x400000) == 0;

			if (before ^ after) {
				if (ImageViewActivity.instance != null) {
					ImageViewActivity.instance.viewer.halfPart = 0;
					ImageViewActivity.instance.viewer
							.setView(ImageViewView.reloadCode);
				}
			}
		} else if (preference.getKey().equals("dorvitra_imageopt_twopagelayout")) {
			if ((Boolean) newValue)
				MainActivity.fileOpt2 = MainActivity.fileOpt2
						& (~0x4000000);
			else
				MainActivity.fileOpt2 |= 0x4000000;

			// This branch reloads without comparing old and new bits.
			if (ImageViewActivity.instance != null) {
				ImageViewActivity.instance.viewer.halfPart = 0;
				ImageViewActivity.instance.viewer.setView(ImageViewView.reloadCode);
			}
		} else if (key.equals("dorvitra_imageopt_softacc2")) {
			if ((Boolean) newValue)
				MainActivity.fileOpt2 |= 0x10000000;
            else
				MainActivity.fileOpt2 &= ~0x10000000;
            // Any change asks the open viewer to reopen.
            if (ImageViewActivity.instance != null)
                ImageViewActivity.instance.viewer.reopenNeeded = true;
        }

		// Every branch falls through to this one save; returning true lets the switch keep its new
		// state.
		MainActivity.savePreferences(this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Value 4 maps to full sensor; any other value is passed on as an ActivityInfo orientation
		// constant.
		if (MainActivity.orientation == 4)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		else
			setRequestedOrientation(MainActivity.orientation);

		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		if (adEnabled)
			AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
				@Override
				public void run() {
                    if (MainActivity.runCount < 10)
                        AdBannerManager.releaseInstances();
                    startAd();
                }
			});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A shown dialog takes window focus, which cancels the banner; regaining focus starts it
		// again.
		if (hasFocus)
			startAd();
		else if (adController != null) {
			adController.cancelPending();
			adController = null;
		}
	}

	public void startAd() {
		// The previous controller is cancelled before a new one is fetched, so only one stays
		// pending.
		if (adController != null)
			adController.cancelPending();

		adController = AdBannerManager.getBannerForGroup(adContainer, this);
		adController.resume();
	}
}
