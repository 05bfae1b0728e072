/*
 * Shows the text-display settings screen and keeps it in step with static option fields on
 * MainActivity. onCreate loads saved settings and copies bits of textOptions, scrollFlags and the
 * fourth field of speechInfo into the preference widgets. onPreferenceChange writes each change
 * back into the same bits, marks an open TextViewActivity or TextRecycleViewActivity for reload
 * when layout-relevant bits change, and then saves. Dialogs made through createDialogBuilder are
 * counted, and the ad banner restarts when the count returns to zero or the window regains focus.
 * Silent mode needs notification-policy access; if it is missing, the user is sent to system
 * settings and onResume finishes the change on return.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import my.maru2.R;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class TextOptActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Read only in onConfigurationChanged, where it decides whether the banner is rebuilt after
     * the new layout.
     */
    boolean adEnabled;
    /**
     * Current banner controller: replaced in startAd, set to null on focus loss and cancelled in
     * onDestroy.
     */
    AdBannerManager adController;
    /**
     * Snapshot of textOptions taken when the screen opens, so the column and EPUB image handlers
     * reload a reader only when the result differs from what that reader already shows.
     */
    int savedOptions;
    /**
     * Container for the ad banner; it is made visible in onCreate and handed to AdBannerManager.
     */
    ViewGroup garleLio;
    /**
     * Incremented for each builder created and decremented on each dismiss. For example, with two
     * dialogs open the count is 2, the first dismiss leaves 1, and the second reaches 0 and
     * restarts the ad.
     */
    int openDialogCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀바 제거
        super.onCreate(savedInstanceState);

        // Settings are loaded before any widget reads the static fields below, so the widgets show
        // stored values.
        MainActivity.initStorage(this);
        MainActivity.loadSettings(this.getSharedPreferences("guelga-pref", Activity.MODE_PRIVATE));
        AppUtils.applyTheme(this, false);

        setContentView(R.layout.setuplayout);

        // Any positive fullscreenMode hides the status bar here too.
        if( MainActivity.fullscreenMode > 0 )
        {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The preferences must be inflated before findPreference can return them.
        addPreferencesFromResource(R.xml.pref_textopt);

        savedOptions = MainActivity.textOptions;

        // A missing key or a non-numeric speechInfo field jumps to the error report, leaving later
        // widgets unset and without this listener.
        try {
            ListPreference pf0 = (ListPreference) findPreference("dorvitra_textopt_scroll");
            // Only the low byte of scrollFlags holds the scroll mode.
            pf0.setValue(String.valueOf(MainActivity.scrollFlags & 0xFF));
            pf0.setOnPreferenceChangeListener(this);

            SwitchPreference pf6 = (SwitchPreference) findPreference("dorvitra_textopt_ttsbutton");
            // speechInfo is colon-separated, and its fourth field is an integer bit set: 0x100
            // shows the TTS button and 0x200 is silent mode. With fewer than four fields, both
            // switches show off.
            String[] prefs = MainActivity.speechInfo.split(":");
            // For example, a fourth field of "768" (0x300) has both the 0x100 and 0x200 bits set,
            // so this switch and the silent switch both show on.
            if(prefs.length > 3 && (Integer.parseInt(prefs[3])&0x100) != 0 ) {
                pf6.setChecked(true);
            }
            else {
                pf6.setChecked(false);
            }
            pf6.setOnPreferenceChangeListener(this);

            SwitchPreference pf7 = (SwitchPreference) findPreference("dorvitra_textopt_nochinese");
            // Bit 0x4000 of textOptions backs the no-Chinese switch and bit 0x20000 the
            // media-button switch.
            if( (MainActivity.textOptions & 0x4000) != 0 ) {
                pf7.setChecked(true);
            }
            else {
                pf7.setChecked(false);
            }
            pf7.setOnPreferenceChangeListener(this);

            SwitchPreference pf8 = (SwitchPreference) findPreference("dorvitra_textopt_mediabutton");
            if( (MainActivity.textOptions & 0x20000) != 0 ) {
                pf8.setChecked(true);
            }
            else {
                pf8.setChecked(false);
            }
            pf8.setOnPreferenceChangeListener(this);

            ListPreference pf9 = (ListPreference) findPreference("dorvitra_textopt_2column2");
            // The two-column list maps bit 0x20 to "1" and bit 0x800000 to "2"; if both are set,
            // "1" wins.
            if( (MainActivity.textOptions & 0x20) != 0 ) {
                pf9.setValue("1");
            }
            else if( (MainActivity.textOptions & 0x800000) != 0 ) {
                pf9.setValue("2");
            }
            else {
                pf9.setValue("0");
            }
            pf9.setOnPreferenceChangeListener(this);

            SwitchPreference pf10 = (SwitchPreference) findPreference("dorvitra_textopt_epubimage");
            if( (MainActivity.textOptions & 0x8000) != 0 ) {
                pf10.setChecked(true);
            }
            else {
                pf10.setChecked(false);
            }
            pf10.setOnPreferenceChangeListener(this);

            ListPreference pf12 = (ListPreference) findPreference("dorvitra_textopt_epubembedguide");
            // The embedded-guide list maps bit 0x2000000 to "1" and bit 0x1000000 to "-1"; if both
            // are set, "1" wins.
            if( (MainActivity.textOptions & 0x2000000) != 0 ) {
                pf12.setValue("1");
            }
            else if( (MainActivity.textOptions & 0x1000000) != 0 ) {
                pf12.setValue("-1");
            }
            else {
                pf12.setValue("0");
            }
            pf12.setOnPreferenceChangeListener(this);

            SwitchPreference pf13 = (SwitchPreference) findPreference("dorvitra_textopt_silent");
            if(prefs.length > 3 && (Integer.parseInt(prefs[3])&0x200) != 0 ) {
                pf13.setChecked(true);
            }
            else {
                pf13.setChecked(false);
            }
            pf13.setOnPreferenceChangeListener(this);

            garleLio = (ViewGroup) findViewById(R.id.garlelio);
            garleLio.setVisibility(View.VISIBLE);

        } catch (Throwable e) {
            // Failures are reported rather than crashing the settings screen.
            AppUtils.sendErrorReport(TextOptActivity.this, AppUtils.getStackTraceString(e), R.string.errormail_title);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending banner work so it does not outlive the activity.
        if(adController != null) adController.cancelPending();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stored value 4 means full sensor; every other value is passed to setRequestedOrientation
        // unchanged.
        int i = MainActivity.orientation;
        if(i == 4) i = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        setRequestedOrientation(i);

        AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);

        // The flag is set only by the silent-mode dialog's OK button, so this block runs once, on
        // the first resume after the user returns from system settings.
        if( waitingForPolicyAccess ) {
            waitingForPolicyAccess = false;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager.isNotificationPolicyAccessGranted() ) {
                MainActivity.notificationPolicyGranted = true;

                // Any parse failure leaves speechInfo and the switch as they were.
                try {
                    String[] prefs = MainActivity.speechInfo.split(":");
                    if(prefs.length > 3) {
                        // For example, a fourth field of "256" becomes 256 | 0x200 = 768, and the
                        // first three fields are kept as they are.
                        int wmode = (Integer.parseInt(prefs[3]) | 0x200);
                        MainActivity.speechInfo = prefs[0] + ":" + prefs[1] + ":" + prefs[2] + ":" + wmode;
                        MainActivity.savePreferences(this);
                        SwitchPreference pf10 = (SwitchPreference) findPreference("dorvitra_textopt_silent");
                        pf10.setChecked(true);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Set when the user is sent to the notification-policy settings page and cleared on the next
     * resume.
     */
    boolean waitingForPolicyAccess;

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        String k = preference.getKey();
        int wmode;
        if( preference.getKey().equals("dorvitra_textopt_scroll") ) {
            // A value of 0 clears only the low byte. A positive value goes through setScrollMode,
            // which may refuse it, but the list still shows the new value until that dialog's OK
            // resets it.
            int mode = Integer.parseInt(String.valueOf(newValue));
            if( mode > 0 ) setScrollMode(preference, mode);
            else
                MainActivity.scrollFlags = (MainActivity.scrollFlags & 0xFFFFFF00);
        }
        else if( k.equals("dorvitra_textopt_ttsbutton") ) {
            String[] prefs = MainActivity.speechInfo.split(":");
            // The TTS bit is stripped first, so turning the switch off leaves it clear. With fewer
            // than four fields the mode starts from 0.
            if(prefs.length > 3) wmode = (Integer.parseInt(prefs[3])&~0x100);
            else
                wmode = 0;

            if( (Boolean) newValue ) {
                wmode |= 0x100;
                // Only switching on refreshes the bottom bar of an open reader.
                if(TextViewActivity.instance != null) TextViewActivity.instance.controller.updateBottomBar(true);
                if(TextRecycleViewActivity.instance != null) TextRecycleViewActivity.instance.updateBottomBar(true);
            }

            // With exactly three fields a fourth is appended; for example, "a:b:c" switched on
            // becomes "a:b:c:256". With fewer than three, speechInfo is left unchanged.
            if(prefs.length > 2) MainActivity.speechInfo = prefs[0] + ":" + prefs[1] + ":" + prefs[2] + ":" + wmode;
        }
        else if( k.equals("dorvitra_textopt_nochinese") ) {
            if( (Boolean) newValue ) wmode = MainActivity.textOptions | 0x4000;
            else
                wmode = MainActivity.textOptions & ~0x4000;

            MainActivity.textOptions = wmode;
        }
        else if( k.equals("dorvitra_textopt_mediabutton") ) {
            if( (Boolean) newValue ) wmode = MainActivity.textOptions | 0x20000;
            else {
                // Turning off also stops, releases and drops any media-button handler held by an
                // open reader.
                wmode = MainActivity.textOptions & ~0x20000;
                if( TextViewActivity.instance != null && TextViewActivity.instance.mediaButtonHandler != null ) {
                    TextViewActivity.instance.mediaButtonHandler.stop();
                    TextViewActivity.instance.mediaButtonHandler.release();
                    TextViewActivity.instance.mediaButtonHandler = null;
                }
                if( TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.mediaButtonHandler != null ) {
                    TextRecycleViewActivity.instance.mediaButtonHandler.stop();
                    TextRecycleViewActivity.instance.mediaButtonHandler.release();
                    TextRecycleViewActivity.instance.mediaButtonHandler = null;
                }
            }

            MainActivity.textOptions = wmode;
        }
        else if( k.equals("dorvitra_textopt_2column2") ) {
            // Both column bits are cleared first so that the choices stay exclusive; "0" leaves
            // both clear.
            wmode = MainActivity.textOptions & ~0x20;
            MainActivity.textOptions = wmode;
            wmode = MainActivity.textOptions & ~0x800000;
            MainActivity.textOptions = wmode;

            if( "1".equals(newValue) ) {
                wmode = MainActivity.textOptions | 0x20;
                MainActivity.textOptions = wmode;
            }
            else if( "2".equals(newValue) ) {
                wmode = MainActivity.textOptions | 0x800000;
                MainActivity.textOptions = wmode;
            }
            // Reload is requested only when the column bits differ from the snapshot. Opening with
            // "1", choosing "2" and then "1" again sets no new reload, although one set by the
            // first change stays set.
            wmode = (MainActivity.textOptions & 0x800020);
            if( (0x800020 & savedOptions) != wmode ) {
                if(TextViewActivity.instance != null) TextViewActivity.instance.needsReload = true;
                if(TextRecycleViewActivity.instance != null) TextRecycleViewActivity.instance.needsReload = true;
            }
            // The warning is chosen in order: widewarn4 when byte 2 of viewOptions equals 2 or
            // EPUB images are on, otherwise widewarn2 when a scroll mode is active.
            if( wmode != 0 && !isFinishing() ) {
                if( (MainActivity.viewOptions & 0x00FF0000) == 0x00020000 || (MainActivity.textOptions & 0x8000) != 0 ) {
                    createDialogBuilder().setTitle(R.string.twocolumn)
                            .setMessage(R.string.widewarn4).setPositiveButton(R.string.ook, null).show();
                } else if((MainActivity.scrollFlags&0xFF) > 0) {
                    createDialogBuilder().setTitle(R.string.twocolumn)
                            .setMessage(R.string.widewarn2).setPositiveButton(R.string.ook, null).show();
                }
            }
        }
        else if( k.equals("dorvitra_textopt_epubimage") ) {
            if( (Boolean) newValue ) wmode = MainActivity.textOptions | 0x8000;
            else
                wmode = MainActivity.textOptions & ~0x8000;

            MainActivity.textOptions = wmode;
            // Only readers showing an EPUB are reloaded, and only when the image bit now differs
            // from the snapshot.
            if( ((savedOptions & 0x8000) == 0) != ((MainActivity.textOptions & 0x8000) == 0) ) {
                if(TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.isEpub) TextRecycleViewActivity.instance.needsReload = true;
                if(TextViewActivity.instance != null && TextViewActivity.instance.isEpub) TextViewActivity.instance.needsReload = true;
            }
        }
        else if( k.equals("dorvitra_textopt_epubembedguide") ) {
            // The value before this change is kept to compare after the rewrite.
            wmode = MainActivity.textOptions;
            int gui = Integer.parseInt((String) newValue );
            // These masks clear 0x2000000 and 0x1000000 in turn; then "1" sets 0x2000000, "-1"
            // sets 0x1000000, and "0" leaves both clear.
            MainActivity.textOptions = (MainActivity.textOptions & 0xFDFFFFFF);
            MainActivity.textOptions = (MainActivity.textOptions & 0XFEFFFFFF);
            if( gui > 0 ) MainActivity.textOptions |= 0x2000000;
            else if( gui < 0 ) MainActivity.textOptions |= 0x1000000;
            // This compares with the value before this change rather than with the snapshot, so
            // choosing the current value again keeps the embedded-font cache.
            if( wmode != MainActivity.textOptions ) {
                if(TextViewActivity.instance != null && TextViewActivity.instance.isEpub) {
                    TextViewActivity.instance.needsReload = true;
                    // Clearing the embedded font name and cache makes the reloaded EPUB load its
                    // fonts again under the new setting.
                    TextPageView.embedName = null;
                    TextPageView.embedFonts.clear();
                }
                if(TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.isEpub) {
                    TextRecycleViewActivity.instance.needsReload = true;
                    TextPageView.embedName = null;
                    TextPageView.embedFonts.clear();
                }
            }
        }
        else if( k.equals("dorvitra_textopt_silent") ) {
            // With fewer than four fields this branch changes nothing and only the save below
            // runs.
            String[] prefs = MainActivity.speechInfo.split(":");
            if(prefs.length > 3) {
                wmode = Integer.parseInt(prefs[3]);
                if( (Boolean) newValue ) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (!notificationManager.isNotificationPolicyAccessGranted()) {
                        // Because the listener returns true, the switch turns on anyway; this
                        // turns it back off shortly after, until access is granted.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                (((SwitchPreference) preference)).setChecked(false);
                            }
                        }, 100);

                        // OK records the wait and opens the system policy-access page, and
                        // onResume completes the change on return. Cancel just closes the dialog.
                        createDialogBuilder().setTitle(R.string.silentmode)
                                .setMessage(getString(R.string.silentmodeperm_desc).replace("{0}", getString(R.string.app_name)))
                                .setNeutralButton(R.string.ook, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        waitingForPolicyAccess = true;
                                        startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                                    }
                                }).setPositiveButton(R.string.cnl, null).show();
                        return true;
                    }

                    MainActivity.notificationPolicyGranted = true;
                    wmode |= 0x200;
                } else {
                    wmode = (wmode & ~0x200);
                }

                MainActivity.speechInfo = prefs[0] + ":" + prefs[1] + ":" + prefs[2] + ":" + wmode;
            }
        }

        MainActivity.savePreferences(this);

        return true;
    }

    /**
     * Applies a positive scroll mode to the low byte of scrollFlags or refuses it, depending on
     * bits 8 to 15 of the same field.
     */
    private void setScrollMode(final Preference preference, int mode) {
        // While bits 8 to 15 of scrollFlags equal 2, a nonzero scroll mode is refused. The list
        // is reset to "0" only when OK is tapped.
        if( ((MainActivity.scrollFlags >> 8)&0xFF) == 2 ) {
            if( !isFinishing() ) {
                createDialogBuilder().setTitle(R.string.scroll)
                        .setMessage(R.string.textalign_limit)
                        .setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.scrollFlags = (MainActivity.scrollFlags & 0xFFFFFF00);
                                MainActivity.savePreferences(TextOptActivity.this);
                                if (preference != null) {
                                    ListPreference pf0 = (ListPreference) preference;
                                    pf0.setValue("0");
                                }
                            }
                        }).show();
            }
            return;
        }
        // & binds tighter than |, so the low byte is cleared before the mode is put in; the upper
        // bytes are kept.
        MainActivity.scrollFlags = (MainActivity.scrollFlags & 0xFFFFFF00 | mode);

        // Turning on a scroll mode also clears leftRight bit 0x02 and tells the user so.
        if( (MainActivity.leftRight&0x02) != 0 ) {
            MainActivity.leftRight = (MainActivity.leftRight & ~0x02);
            Toast.makeText(TextOptActivity.this, R.string.offupdown, Toast.LENGTH_SHORT).show();
        }

        return;
    }

    /**
     * Every dialog on this screen is built here so that its dismiss is counted. The count rises
     * when the builder is made and falls only when its shown dialog is dismissed, so each builder
     * must be shown.
     */
    public AlertDialog.Builder createDialogBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TextOptActivity.this) {
            @Override
            public AlertDialog show() {
                AlertDialog dialog = super.show();

                // 열린 대화상자가 모두 닫히면 광고를 다시 시작
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // The banner restarts only after the last open dialog closes.
                        if(--openDialogCount == 0) startAd();
                    }
                });

                return dialog;
            }
        };

        // Each dialog gets the shared divided layout as its content view.
        builder.setView(ShareUtils.createDividedLayout(this));

        openDialogCount++;

        return builder;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus, as after a dialog closes or the screen returns, starts a fresh banner;
        // losing focus cancels it and drops the reference.
        if( hasFocus ) {
            // 광고시작
            startAd();
        }
        else if( adController != null ) {
            // 광고 끔
            adController.cancelPending();
            adController = null;
        }
    }

    public void startAd() {
        // Any old controller is cancelled before being replaced, so two banners never run at once.
        if( adController != null ) adController.cancelPending();
        adController = AdBannerManager.getBannerForGroup(garleLio, TextOptActivity.this); // 광고 켬
        adController.resume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The locale is applied again because a configuration change can reset resources.
        AppUtils.applyLocale(this);

        if( adEnabled ) {
            // Waiting for layout lets the banner be created at the new window size.
            AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
                @Override
                public void run() {
                    // Size reset happens only while screenInches is below 10.
                    if( MainActivity.screenInches < 10 ) AdBannerManager.releaseInstances();
                    startAd();
                }
            });
        }
    }


}
