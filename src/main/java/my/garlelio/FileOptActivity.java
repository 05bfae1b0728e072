/*
 * Edits file-browser options held in three static bit sets of MainActivity: fileOpt, fileOpt2 and
 * viewOptFlags. onCreate loads the stored settings, sets each switch or list from its bits and
 * registers this activity as the listener. onPreferenceChange flips the matching bits and marks
 * any open viewer activity, or MainActivity's excludeChanged and sortChanged flags, so the
 * affected lists or titles are rebuilt; it then saves the settings. An ad banner is started on
 * every window-focus gain and cancelled on focus loss or destroy.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.ViewGroup;

import my.maru2.R;

@SuppressLint("NewApi")
public class FileOptActivity extends PreferenceActivity implements
		OnPreferenceChangeListener {
	AdBannerManager adController;
	ViewGroup adContainer;
	boolean adEnabled;

	private int selectViewerValue() {
		// 0x100 is tested before 0x80, so when both bits are set the result is 256. With neither
		// set, the result is 0, which the list shows as "0".
		if ((MainActivity.fileOpt & 0x100) != 0) {
			return 256;
		} else if ((MainActivity.fileOpt & 0x80) != 0) {
			return 128;
		}
		return 0;
	}

	private void applySelectViewer(String value) {
		// This keeps at most one of the two bits set. Any value other than "256" or "128" clears
		// both, which matches the 0 that selectViewerValue returns.
		if ("256".equals(value)) {
			MainActivity.fileOpt |= 0x100;
			MainActivity.fileOpt &= ~0x80;
		} else if ("128".equals(value)) {
			MainActivity.fileOpt &= ~0x100;
			MainActivity.fileOpt |= 0x80;
		} else {
			MainActivity.fileOpt &= ~0x100;
			MainActivity.fileOpt &= ~0x80;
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
		// Window features must be requested before content is added, so this has to run before
		// setContentView.
		this.requestWindowFeature(1);
		super.onCreate(savedInstanceState);
		MainActivity.initStorage(this);
		// The stored settings are loaded here so that every widget below starts from the saved
		// bits.
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		AppUtils.applyTheme(this, false);
		setContentView(R.layout.setuplayout);

		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(1024, 1024);
		}
		addPreferencesFromResource(R.xml.pref_fileopt);

		// A missing or wrongly typed preference is sent as an error report. The preferences after
		// it stay unbound.
		try {
			SwitchPreference iconcolorPref = (SwitchPreference) findPreference("dorvitra_fileopt_iconcolor");
			iconcolorPref.setChecked((MainActivity.fileOpt & 1) != 0);
			iconcolorPref.setOnPreferenceChangeListener(this);

			SwitchPreference multiselectPref = (SwitchPreference) findPreference("dorvitra_fileopt_multiselect");
			multiselectPref.setChecked((MainActivity.fileOpt & 4) != 0);
			multiselectPref.setOnPreferenceChangeListener(this);

			ListPreference selectviewerPref = (ListPreference) findPreference("dorvitra_fileopt_selectviewer2");
			selectviewerPref.setValue(String.valueOf(selectViewerValue()));
			selectviewerPref.setOnPreferenceChangeListener(this);

			SwitchPreference newfilePref = (SwitchPreference) findPreference("dorvitra_fileopt_newfile");
			newfilePref.setChecked((MainActivity.fileOpt & 0x4000) != 0);
			newfilePref.setOnPreferenceChangeListener(this);

			SwitchPreference vibratePref = (SwitchPreference) findPreference("dorvitra_fileopt_vibrate");
			// This switch is inverted: checked means bit 0x10000 is clear, and the vibrate branch
			// of onPreferenceChange keeps the same inversion.
			vibratePref.setChecked((MainActivity.fileOpt & 0x10000) == 0);
			vibratePref.setOnPreferenceChangeListener(this);

			SwitchPreference previewcenterPref = (SwitchPreference) findPreference("dorvitra_fileopt_previewcenter");
			previewcenterPref.setChecked((MainActivity.fileOpt & 0x400000) != 0);
			previewcenterPref.setOnPreferenceChangeListener(this);

			SwitchPreference lastopenPref = (SwitchPreference) findPreference("dorvitra_fileopt_lastopen");
			lastopenPref.setChecked((MainActivity.fileOpt & 0x2000000) != 0);
			lastopenPref.setOnPreferenceChangeListener(this);

			SwitchPreference fileinfoPref = (SwitchPreference) findPreference("dorvitra_fileopt_fileinfo");
			fileinfoPref.setChecked((MainActivity.fileOpt & 0x10000000) != 0);
			fileinfoPref.setOnPreferenceChangeListener(this);

			SwitchPreference autobackupPref = (SwitchPreference) findPreference("dorvitra_fileopt_autobackup");
			// Autobackup, scrollbar, winsort, nocap and slash live in fileOpt2. The change
			// checks at the end of onPreferenceChange compare only fileOpt, so these switches
			// never reach them.
			autobackupPref.setChecked((MainActivity.fileOpt2 & 0x80) != 0);
			autobackupPref.setOnPreferenceChangeListener(this);

			SwitchPreference scrollbarPref = (SwitchPreference) findPreference("dorvitra_fileopt_scrollbar");
			scrollbarPref.setChecked((MainActivity.fileOpt2 & 0x100) != 0);
			scrollbarPref.setOnPreferenceChangeListener(this);

			SwitchPreference winsortPref = (SwitchPreference) findPreference("dorvitra_fileopt_winsort");
			winsortPref.setChecked((MainActivity.fileOpt2 & 0x1000) != 0);
			winsortPref.setOnPreferenceChangeListener(this);

			SwitchPreference nocapPref = (SwitchPreference) findPreference("dorvitra_fileopt_nocap");
			nocapPref.setChecked((MainActivity.fileOpt2 & 0x2000) != 0);
			nocapPref.setOnPreferenceChangeListener(this);

			ListPreference trimendPref = (ListPreference) findPreference("dorvitra_fileopt_trimend");
			// The first set bit, taken in the order 0x800, 0x1000, 0x2000, 0x20000, picks "1",
			// "2", "3" or "-1". No bit gives "0". For example, flags with both 0x1000 and 0x20000
			// set give "2".
			String trimend_opt = "0";
			if ((MainActivity.viewOptFlags & 0x800) != 0) {
				trimend_opt = "1";
			} else if ((MainActivity.viewOptFlags & 0x1000) != 0) {
				trimend_opt = "2";
			} else if ((MainActivity.viewOptFlags & 0x2000) != 0) {
				trimend_opt = "3";
			} else if ((MainActivity.viewOptFlags & 0x20000) != 0) {
				trimend_opt = "-1";
			}
			trimendPref.setValue(trimend_opt);
			trimendPref.setOnPreferenceChangeListener(this);

			SwitchPreference slashPref = (SwitchPreference) findPreference("dorvitra_fileopt_slash");
			slashPref.setChecked((MainActivity.fileOpt2 & 0x100000) != 0);
			slashPref.setOnPreferenceChangeListener(this);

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
		boolean changed;
		// This is a snapshot of fileOpt before the change. The end of the method compares it
		// bit by bit to decide which lists need rebuilding.
		int savedL0 = MainActivity.fileOpt;
		if (preference.getKey().equals("dorvitra_fileopt_iconcolor")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt |= 1;
			} else {
				MainActivity.fileOpt &= ~1;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_multiselect")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt |= 4;
			} else {
				MainActivity.fileOpt &= ~4;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_selectviewer2")) {
			String value = String.valueOf(newValue);
			applySelectViewer(value);
		} else if (preference.getKey().equals("dorvitra_fileopt_newfile")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt |= 0x4000;
			} else {
				MainActivity.fileOpt &= ~0x4000;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_vibrate")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt &= ~0x10000;
			} else {
				MainActivity.fileOpt |= 0x10000;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_previewcenter")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt |= 0x400000;
			} else {
				MainActivity.fileOpt &= ~0x400000;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_lastopen")) {
			// The test is negated, but the result matches the other switches: false clears the bit
			// and true sets it. 33554432 is the same bit as 0x2000000.
			if (!((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt &= ~0x2000000;
			} else {
				MainActivity.fileOpt |= 33554432;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_fileinfo")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt |= 0x10000000;
			} else {
				// -268435457 equals ~0x10000000, so only the fileinfo bit is cleared.
				MainActivity.fileOpt &= -268435457;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_autobackup")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt2 |= 0x80;
			} else {
				MainActivity.fileOpt2 &= ~0x80;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_scrollbar")) {
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt2 |= 0x100;
			} else {
				MainActivity.fileOpt2 &= ~0x100;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_winsort")) {
			// changed first holds the old bit, then is XORed with the new bit, so it is true only
			// when the bit actually flipped. For example, if the bit was set and newValue is true,
			// true ^ true gives false and nothing is marked. On a real flip, each open viewer
			// whose instance is non-null is marked to reload or reopen.
			changed = (MainActivity.fileOpt2 & 0x1000) != 0;
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt2 |= 0x1000;
			} else {
				MainActivity.fileOpt2 &= ~0x1000;
			}
			changed ^= (MainActivity.fileOpt2 & 0x1000) != 0;
			if (changed) {
				MainActivity.excludeChanged = true;
				MainActivity.sortChanged = true;
				TextViewActivity tva = TextViewActivity.instance;
				if (tva != null) {
					tva.needsReload = true;
				}
				TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
				if (trva != null) {
					trva.needsReload = true;
				}
				ImageViewActivity iva = ImageViewActivity.instance;
				if (iva != null && iva.viewer != null) {
					iva.viewer.reopenNeeded = true;
				}
				ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
				if (irva != null) {
					irva.resumeSlideshow = true;
				}
				ImageRecycleViewHorizontal irvh = ImageRecycleViewHorizontal.instance;
				if (irvh != null) {
					irvh.needsReopen = true;
				}
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_nocap")) {
			// Same old-XOR-new test as winsort, applied to bit 0x2000, with the same set of flags
			// raised.
			changed = (MainActivity.fileOpt2 & 0x2000) != 0;
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt2 |= 0x2000;
			} else {
				MainActivity.fileOpt2 &= ~0x2000;
			}
			changed ^= (MainActivity.fileOpt2 & 0x2000) != 0;
			if (changed) {
				MainActivity.excludeChanged = true;
				MainActivity.sortChanged = true;
				TextViewActivity tva = TextViewActivity.instance;
				if (tva != null) {
					tva.needsReload = true;
				}
				TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
				if (trva != null) {
					trva.needsReload = true;
				}
				ImageViewActivity iva = ImageViewActivity.instance;
				if (iva != null && iva.viewer != null) {
					iva.viewer.reopenNeeded = true;
				}
				ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
				if (irva != null) {
					irva.resumeSlideshow = true;
				}
				ImageRecycleViewHorizontal irvh = ImageRecycleViewHorizontal.instance;
				if (irvh != null) {
					irvh.needsReopen = true;
				}
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_slash")) {
			// Unlike winsort and nocap, this marks only the open viewers and leaves excludeChanged
			// and sortChanged untouched.
			changed = (MainActivity.fileOpt2 & 0x100000) != 0;
			if (((Boolean) newValue).booleanValue()) {
				MainActivity.fileOpt2 |= 0x100000;
			} else {
				MainActivity.fileOpt2 &= ~0x100000;
			}
			changed ^= (MainActivity.fileOpt2 & 0x100000) != 0;
			if (changed) {
				TextViewActivity tva = TextViewActivity.instance;
				if (tva != null) {
					tva.needsReload = true;
				}
				TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
				if (trva != null) {
					trva.needsReload = true;
				}
				ImageViewActivity iva = ImageViewActivity.instance;
				if (iva != null && iva.viewer != null) {
					iva.viewer.reopenNeeded = true;
				}
				ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
				if (irva != null) {
					irva.resumeSlideshow = true;
				}
				ImageRecycleViewHorizontal irvh = ImageRecycleViewHorizontal.instance;
				if (irvh != null) {
					irvh.needsReopen = true;
				}
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_trimend")) {
			// All four trim bits are cleared first so that at most one is set. "0", or any
			// unmatched value, leaves them all clear. The comparisons work because ListPreference
			// passes its new value as a String.
			MainActivity.viewOptFlags &= ~0x800;
			MainActivity.viewOptFlags &= ~0x1000;
			MainActivity.viewOptFlags &= ~0x2000;
			MainActivity.viewOptFlags &= ~0x20000;
			if ("1".equals(newValue)) {
				MainActivity.viewOptFlags |= 0x800;
			} else if ("2".equals(newValue)) {
				MainActivity.viewOptFlags |= 0x1000;
			} else if ("3".equals(newValue)) {
				MainActivity.viewOptFlags |= 0x2000;
			} else if ("-1".equals(newValue)) {
				MainActivity.viewOptFlags |= 0x20000;
			}
			// excludeChanged is raised on every trimend change, even when the same entry is picked
			// again.
			MainActivity.excludeChanged = true;
			// re-apply the name trimming on every open viewer
			ImageViewActivity iva = ImageViewActivity.instance;
			if (iva != null && iva.fileNameView != null) {
				ShareUtils.applyEllipsize(iva.fileNameView, true);
			}
			ImageRecycleViewActivity irva = ImageRecycleViewActivity.instance;
			if (irva != null && irva.fileNameView != null) {
				ShareUtils.applyEllipsize(irva.fileNameView, true);
			}
			TextRecycleViewActivity trva = TextRecycleViewActivity.instance;
			if (trva != null && trva.fileNameView != null) {
				ShareUtils.applyEllipsize(trva.fileNameView, true);
			}
			TextViewActivity tva = TextViewActivity.instance;
			// The text viewer is marked for a title change and gets its status bar refreshed,
			// rather than having its file name re-ellipsized.
			if (tva != null) {
				tva.titleChanged = true;
				if (tva.pageView != null) {
					tva.pageView.refreshStatusBar();
				}
			}
			ImageRecycleViewHorizontal irvh = ImageRecycleViewHorizontal.instance;
			if (irvh != null && irvh.fileTextView != null) {
				ShareUtils.applyEllipsize(irvh.fileTextView, true);
			}
		}
		// Here == binds tighter than ^, so each side is a boolean "bit clear" test, and the XOR is
		// true only when bit 0x400000 differs between the snapshot and the current value. For
		// example, turning previewcenter on gives true ^ false, which is true.
		if ((savedL0 & 0x400000) == 0 ^ (MainActivity.fileOpt & 0x400000) == 0) {
			MainActivity.excludeChanged = true;
		}
		if ((savedL0 & 1) == 0 ^ (MainActivity.fileOpt & 1) == 0) {
			MainActivity.excludeChanged = true;
		}
		// A change to the fileinfo bit calls onBack on the file browser and the recent list when
		// either exists, instead of raising excludeChanged.
		if ((savedL0 & 0x10000000) == 0 ^ (MainActivity.fileOpt & 0x10000000) == 0) {
			if (MainActivity.fileBrowser != null) {
				MainActivity.fileBrowser.onBack();
			}
			if (MainActivity.recentFragment != null) {
				MainActivity.recentFragment.onBack();
			}
		}
		if ((savedL0 & 0x4000) == 0 ^ (MainActivity.fileOpt & 0x4000) == 0) {
			MainActivity.excludeChanged = true;
		}
		// Settings are saved after every key, including the fileOpt2 and viewOptFlags ones.
		MainActivity.savePreferences(this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		int orientation = MainActivity.orientation;
		if (orientation == 4) {
			orientation = 10;
		}
		setRequestedOrientation(orientation);
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Every focus gain starts a banner. startAd cancels the previous one first, so
			// repeated focus changes do not stack banners.
			startAd();
		} else if (adController != null) {
			adController.cancelPending();
			adController = null;
		}
	}

	/**
	 * Any pending load of the previous controller is cancelled before a banner for the container
	 * is fetched and resumed. The new controller is stored so that focus loss and onDestroy can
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
