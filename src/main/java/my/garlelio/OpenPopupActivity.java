/*
 * Preference screen that edits the open-popup options as bits of the shared MainActivity.openPopup
 * mask. The switches map to bright 1, orient 2, pageorder 4, charset 8 and rewind 0x100, and the
 * last-file list maps to 0x20, 0x40 or 0x80. Each change is saved at once. A banner fills the
 * garlelio container whenever the window has focus and none of the dialogs counted by
 * createDialogBuilder is open; the last such dismissal restarts it.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

@SuppressLint("NewApi")
public class OpenPopupActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	String className, popupMode;
	int dialogCount;
	ViewGroup adContainer;
	AdBannerManager adHelper;
	boolean adPending;

	/**
	 * Turns the mask into the list value. 0x80 wins over 0x40, and anything else falls back to
	 * "32": 0xC0 gives "128", 0x05 gives "32".
	 */
	static String flagsToOption(int w) {
		if ((w & 0x80) != 0) return "128";
		if ((w & 0x40) != 0) return "64";
		return "32";
	}

	/**
	 * Clears the other two last-file bits and sets the chosen one before the isFinishing check, so
	 * the choice sticks even when no dialog is shown. Any value other than "32" or "128" takes the
	 * 0x40 branch.
	 */
	private void applyLastFileOption(String val) {
		AlertDialog.Builder b;
		if ("32".equals(val)) {
			// & binds tighter than |, so this is (openPopup & ~0x40 & ~0x80) | 0x20; for example
			// 0xC5 becomes 0x25.
			MainActivity.openPopup = MainActivity.openPopup & ~0x40 & ~0x80 | 0x20;
			if (isFinishing()) return;
			b = createDialogBuilder()
					.setTitle(R.string.lastfile2)
					.setMessage(AppUtils.highlightText(getString(R.string.imagelastopen_popup)));
		} else if ("128".equals(val)) {
			MainActivity.openPopup = MainActivity.openPopup & ~0x20 & ~0x40 | 0x80;
			if (isFinishing()) return;
			b = createDialogBuilder()
					.setTitle(R.string.lastfile2)
					.setMessage(AppUtils.highlightText(getString(R.string.imagelastopen_nopop)));					
		} else {
			MainActivity.openPopup = MainActivity.openPopup & ~0x20 & ~0x80 | 0x40;
			if (isFinishing()) return;
			b = createDialogBuilder()
					.setTitle(R.string.lastfile2)
					.setMessage(AppUtils.highlightText(getString(R.string.imagelastopen_nopop2)));				
		}
		b.setPositiveButton(R.string.ook, null)
		.show();		
	}

	/**
	 * Each builder raises dialogCount when it is created. Its show() sets a dismiss listener on
	 * the dialog, replacing any given to the builder, which lowers the count and starts the banner
	 * at zero. A builder that is created but never shown keeps the count above zero.
	 */
	public AlertDialog.Builder createDialogBuilder() {
		AlertDialog.Builder r = new AlertDialog.Builder(this) {
			@Override
			public AlertDialog show() {
				AlertDialog dlg = super.show();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (--dialogCount == 0) startAd();
					}
				});
				return dlg;
			}
		};
		r.setView(ShareUtils.createDividedLayout(this));
		++dialogCount;
		return r;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		AppUtils.applyLocale(this);
		// When adPending is set, the banner is rebuilt after the next layout so it fits the new
		// configuration. On screens under 10 inches, AdBannerManager.releaseInstances runs first.
		if (adPending) {			
			AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
				@Override
				public void run() {
					if (MainActivity.screenInches < 10) AdBannerManager.releaseInstances();
					startAd();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must come before super.onCreate, because PreferenceActivity's onCreate installs its
		// content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		MainActivity.initStorage(this);

		MainActivity.loadSettings(getSharedPreferences("guelga-pref", 0));

		AppUtils.applyTheme(this, false);
		setContentView(R.layout.setuplayout);

		popupMode = getIntent().getStringExtra("popup");
		className = getIntent().getStringExtra("class");

		if (MainActivity.fullscreenMode > 0) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		addPreferencesFromResource(R.xml.pref_openpop);
		// A missing key or a wrong preference type here is sent as an error report instead of
		// crashing. Preferences wired before the failure keep working, and adContainer is not
		// looked up.
		try {
			SwitchPreference sp;
			sp = (SwitchPreference) findPreference("dorvitra_openpopup_bright");
			sp.setChecked((MainActivity.openPopup & 1) != 0);
			sp.setOnPreferenceChangeListener(this);

			sp = (SwitchPreference) findPreference("dorvitra_openpopup_orient");
			sp.setChecked((MainActivity.openPopup & 2) != 0);
			sp.setOnPreferenceChangeListener(this);

			sp = (SwitchPreference) findPreference("dorvitra_openpopup_rewind");
			sp.setChecked((MainActivity.openPopup & 0x100) != 0);
			sp.setOnPreferenceChangeListener(this);

			sp = (SwitchPreference) findPreference("dorvitra_openpopup_pageorder");
			sp.setChecked((MainActivity.openPopup & 4) != 0);
			sp.setOnPreferenceChangeListener(this);

			MyListPreference lp = (MyListPreference) findPreference("dorvitra_openpopup_lastfile2");
			lp.setValue(flagsToOption(MainActivity.openPopup));
			lp.setOnPreferenceChangeListener(this);

			sp = (SwitchPreference) findPreference("dorvitra_openpopup_charset");
			sp.setChecked((MainActivity.openPopup & 8) != 0);
			sp.setOnPreferenceChangeListener(this);
			adContainer = (ViewGroup) findViewById(R.id.garlelio);
			adContainer.setVisibility(View.VISIBLE);
		} catch (Throwable e) {
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e), R.string.errormail_title);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adHelper != null) adHelper.cancelPending();
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {
		// Each switch key sets or clears only its own bit. Other keys leave the mask unchanged but
		// still save. Returning true lets the preference store newValue.
		if (p.getKey().equals("dorvitra_openpopup_lastfile2")) {
			applyLastFileOption(String.valueOf(newValue));
		} else if (p.getKey().equals("dorvitra_openpopup_bright")) {
			// For example, with openPopup 0x20, turning bright on gives 0x21 and turning it off
			// gives 0x20 again.
			if ((Boolean) newValue) MainActivity.openPopup |= 1;
			else MainActivity.openPopup &= ~1;
		} else if (p.getKey().equals("dorvitra_openpopup_orient")) {
			if ((Boolean) newValue) MainActivity.openPopup |= 2;
			else MainActivity.openPopup &= ~2;
		} else if (p.getKey().equals("dorvitra_openpopup_rewind")) {
			if ((Boolean) newValue) MainActivity.openPopup |= 0x100;
			else MainActivity.openPopup &= ~0x100;
		} else if (p.getKey().equals("dorvitra_openpopup_pageorder")) {
			if ((Boolean) newValue) MainActivity.openPopup |= 4;
			else MainActivity.openPopup &= ~4;
		} else if (p.getKey().equals("dorvitra_openpopup_charset")) {
			if ((Boolean) newValue) MainActivity.openPopup |= 8;
			else MainActivity.openPopup &= ~8;
		}
		MainActivity.savePreferences(this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		int orientation = MainActivity.orientation;
		setRequestedOrientation(orientation == 4 ? 10 : orientation);
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Focus starts the banner only when no counted dialog is open. A negative count is
			// reset to 0 so later increments and decrements balance again.
			if (dialogCount <= 0) { // no dialog is opened
				dialogCount = 0;
				startAd();
			}
		} else {
			// Losing focus, for example to one of this screen's dialogs, cancels and drops the
			// banner helper; startAd builds a new one.
			if (adHelper != null) {
				adHelper.cancelPending();
				adHelper = null;
			}
		}
	} 

	/**
	 * Cancels the previous helper before replacing it, so the old one is not left pending.
	 */
	public void startAd() {
		if (adHelper != null) adHelper.cancelPending();
		adHelper = AdBannerManager.getBannerForGroup(adContainer, this);
		adHelper.resume();
	}
}
