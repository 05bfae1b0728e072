/*
 * Mirrors bits of the shared static MainActivity.fileOpt2 into one list preference and four
 * switches, and writes each user change back into those same bits before persisting them with
 * savePreferences. onCreate loads the stored settings first, so the widgets start from the saved
 * bits. An ad banner in the garlelio container is started when the window gains focus and
 * cancelled when focus is lost or the activity is destroyed. An optional "popup" intent extra can
 * name the image-file list so that it opens by itself once.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.ViewGroup;

import my.maru2.R;

@SuppressLint("NewApi")
public class FileOpt2Activity extends PreferenceActivity implements
		OnPreferenceChangeListener {
	AdBannerManager adController;
	ViewGroup adContainer;
	boolean adEnabled;
	String popupTarget;
	boolean imageFileFocusHandled;
	int adLoadCount;

	// maps the image-file mode bits to the list preference value
	private String imageFileValueFor(int flags) {
		// The checks run in a fixed order: 4, then 0x400, then 2. When several bits are set, the
		// first match wins, so flags 0x406 give "4". With none of the three set, the result is
		// "2".
		if ((flags & 4) != 0) {
			return "4";
		} else if ((flags & 0x400) != 0) {
			return "1024";
		} else if ((flags & 2) != 0) {
			return "0";
		}
		return "2";
	}

	private void applyImageFileValue(String value, MyListPreference pref) {
		// All three mode bits are cleared before one is set, so at most one stays on. "2", or any
		// value not listed, leaves all three clear, which imageFileValueFor reads back as "2".
		MainActivity.fileOpt2 &= ~0x400;
		MainActivity.fileOpt2 &= ~4;
		MainActivity.fileOpt2 &= ~2;

		if ("1024".equals(value)) {
			MainActivity.fileOpt2 |= 0x400;
		} else if ("4".equals(value)) {
			MainActivity.fileOpt2 |= 4;
		} else if ("0".equals(value)) {
			MainActivity.fileOpt2 |= 2;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		if (adEnabled) {
			AppUtils.runOnLayout(getWindow().getDecorView(),
					new Runnable() {
						@Override
						public void run() {
							// Below 10 on screenInches, cached banners are released so the reload
							// after a configuration change starts fresh.
							if (MainActivity.screenInches < 10) {
								AdBannerManager.releaseInstances();
							}
							startAd();
						}
					});
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The platform requires window features to be requested before any content is set, so this
		// call must stay ahead of setContentView.
		this.requestWindowFeature(1);
		super.onCreate(savedInstanceState);
		MainActivity.initStorage(this);
		// Settings must be loaded before the preferences below read fileOpt2, or the widgets would
		// show stale bits.
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));

		AppUtils.applyTheme(this, false);
		setContentView(R.layout.setuplayout);
		popupTarget = getIntent().getStringExtra("popup");

		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(1024, 1024);
		}
		addPreferencesFromResource(R.xml.pref_fileopt2);

		// A missing preference or a wrong cast is reported instead of crashing the screen. Any
		// preferences after the failing one are left unset and without a listener.
		try {
			MyListPreference imageFileOpt = (MyListPreference) findPreference("dorvitra_fileopt2_imagefile");
			imageFileOpt.setValue(imageFileValueFor(MainActivity.fileOpt2));
			imageFileOpt.setOnPreferenceChangeListener(this);

			SwitchPreference zipstreamPref = (SwitchPreference) findPreference("dorvitra_fileopt2_zipstream");
			zipstreamPref.setChecked((MainActivity.fileOpt2 & 0x400000) != 0);
			zipstreamPref.setOnPreferenceChangeListener(this);

			SwitchPreference shortcutPref = (SwitchPreference) findPreference("dorvitra_fileopt2_shortcut");
			// This switch is inverted: checked means bit 8 is clear. onPreferenceChange keeps the
			// same inversion.
			shortcutPref.setChecked((MainActivity.fileOpt2 & 8) == 0);
			shortcutPref.setOnPreferenceChangeListener(this);

			SwitchPreference nocheckPref = (SwitchPreference) findPreference("dorvitra_fileopt2_nocheck");
			nocheckPref.setChecked((MainActivity.fileOpt2 & 0x10) != 0);
			nocheckPref.setOnPreferenceChangeListener(this);

			SwitchPreference fastdownPref = (SwitchPreference) findPreference("dorvitra_fileopt2_fastdown");
			fastdownPref.setChecked((MainActivity.fileOpt2 & 0x200) != 0);
			fastdownPref.setOnPreferenceChangeListener(this);

			adContainer = (ViewGroup) findViewById(R.id.garlelio);
			adContainer.setVisibility(0);
		} catch (Throwable e) {
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e), R.string.errormail_title);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adController != null) {
			adController.cancelPending();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("dorvitra_fileopt2_imagefile")) {
			String value = String.valueOf(newValue);
			MyListPreference pref = (MyListPreference) preference;
			applyImageFileValue(value, pref);
		} else if (preference.getKey().equals("dorvitra_fileopt2_shortcut")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt2 &= ~8;
			} else {
				MainActivity.fileOpt2 |= 8;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt2_nocheck")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt2 |= 0x10;
			} else {
				MainActivity.fileOpt2 &= ~0x10;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt2_fastdown")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt2 |= 0x200;
			} else {
				MainActivity.fileOpt2 &= ~0x200;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt2_zipstream")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt2 |= 0x400000;
			} else {
				MainActivity.fileOpt2 &= ~0x400000;
			}
		}
		// Settings are saved on every change, even for a key that no branch above handles.
		MainActivity.savePreferences(this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		int orientation = MainActivity.orientation;
		// A stored orientation of 4 is requested as 10. Every other value is passed through
		// unchanged.
		if (orientation == 4) {
			orientation = 10;
		}
		setRequestedOrientation(orientation);
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// The ad starts only while adLoadCount is zero or less. A negative count is reset to
			// zero first.
			if (adLoadCount <= 0) {
				adLoadCount = 0;
				startAd();
			}
			// The popup is opened at most once per instance. The flag is set even when the
			// preference is missing, so a later focus gain does not try again.
			if (!imageFileFocusHandled) {
				String target = popupTarget;
				if (target != null) {
					if ("dorvitra_fileopt2_imagefile".equals(target)) {
						MyListPreference pref = (MyListPreference) findPreference("dorvitra_fileopt2_imagefile");
						if (pref != null) {
							pref.show();
						}
						imageFileFocusHandled = true;
					}
				}
			}
		} else if (adController != null) {
			adController.cancelPending();
			adController = null;
		}
	}

	/**
	 * Any pending load of the earlier banner is cancelled before a new one is fetched, so only the
	 * newest banner stays active. The controller is kept so that focus loss and onDestroy can
	 * cancel it.
	 */
	public void startAd() {
		AdBannerManager adBanner;
		if (adController != null) {
			adController.cancelPending();
		}
		adBanner = AdBannerManager.getBannerForGroup(adContainer, this);
		adController = adBanner;
		adBanner.resume();
	}
}
