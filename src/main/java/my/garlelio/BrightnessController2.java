/*
 * Lets the user set separate day and night screen brightness, previews each slider change on the
 * activity window at once, and stores the result in MainActivity's static fields and preferences.
 * The constructor builds BrightnessDialog, whose constructor binds the view fields and only then
 * calls initControls, which fills the controls from MainActivity.brightSet or
 * MainActivity.brightness. The checkbox enables or disables both sliders, and the button calls
 * saveSettings, which writes brightness and brightSet, saves the preferences and dismisses the
 * dialog. On dismissal the banner is cancelled and the host activity is told, if it is one of
 * three known types. adjustDialogSize picks a width from the orientation and the screen size.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import my.maru2.R;

/**
 * Dialog for separate day and night brightness levels. MainActivity.brightSet holds
 * "flag,day,night", where flag 1 means the pair is in use. With the pair off,
 * MainActivity.brightness carries the day level.
 */
public class BrightnessController2 {

	Activity activity;
	Dialog dialog;
    SeekBar daytimeSeek;
    SeekBar nighttimeSeek;
    TextView daytimeLabel;
    TextView nighttimeLabel;
    CheckBox useCheck;

    Display display;
    ViewGroup garleLio;
    AdBannerManager adBanner;
    View dayNightButton;
    /**
     * Set in onCreate, and true only when MainActivity.displayMode is 2.
     */
    boolean nightMode;
    /**
     * Set to true once saveSettings runs.
     */
    boolean saved;
    /**
     * True when a day/night string already existed when the controller was built.
     */
    boolean hasStoredLevel;
    int brightnessMode;

    public BrightnessController2(Activity activity, int brightnessMode) {
		this.activity = activity;
		this.brightnessMode = brightnessMode;
		hasStoredLevel = MainActivity.brightSet != null;
        // activity must be assigned before BrightnessDialog is built, because the dialog
        // constructor reads it.
        display = activity.getWindowManager().getDefaultDisplay();
        dialog = new BrightnessDialog();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (adBanner!=null) {
                    adBanner.cancelPending();
                    adBanner = null;
                }
                if (BrightnessController2.this.activity instanceof ImageViewActivity) {
                    ((ImageViewActivity)activity).onDialogDismissed();

                } else if (BrightnessController2.this.activity instanceof ImageRecycleViewActivity) {
                    ((ImageRecycleViewActivity)activity).onDialogDismissed();

                } else if (BrightnessController2.this.activity instanceof TextViewActivity) {
                    ((TextViewActivity)activity).onDialogDismissed();
                }
            }
        });
	}

    private void dismissDialog() {
        AppUtils.dismissQuietly(dialog);
    }

    /**
     * Maps a 0 to 100 percentage to screenBrightness, with a floor of 0.009 so that 0 never means
     * fully dark. For example, 45 gives 0.45 and the label "caption 45%", while 0 gives 0.009 and
     * "caption 0%". The method is static so that both slider listeners share it.
     */
    static void updateBrightness(Window win, TextView label, String caption, int value) {
        WindowManager.LayoutParams params = win.getAttributes();
        params.screenBrightness = Math.max(0.009f, (float)value/100);
        win.setAttributes(params);
        label.setText(""+caption+" "+value+"%");
    }

	/**
	 * Needs every view field already bound, so it is called from the BrightnessDialog constructor
	 * after the findViewById calls.
	 */
	private void initControls() {
        String stored = MainActivity.brightSet;
        // The pair is off or was never stored: the box is unchecked, both sliders are disabled,
        // and the labels are slanted and show no percentage.
        if (stored == null || stored.startsWith("0,")) {

            useCheck.setChecked(false);

            daytimeSeek.setEnabled(false);
            nighttimeSeek.setEnabled(false);

            if (stored != null) {
                // A stored "0,60,20" gives a day of 60 and a night of 20, so the values from the
                // last save are kept even while the pair is off.
                String[] parts = stored.split(",");
                daytimeSeek.setProgress(Integer.parseInt(parts[1]));
                nighttimeSeek.setProgress(Integer.parseInt(parts[2]));
            } else {
                // The mask drops the 0x100 follow-system bit, so 0x13C (316) gives 60. With no
                // stored pair, both sliders start at the same level.
                daytimeSeek.setProgress(MainActivity.brightness & 0xff);
                nighttimeSeek.setProgress(MainActivity.brightness & 0xff);
            }

            daytimeLabel.getPaint().setTextSkewX(-0.25f);
            daytimeLabel.setText(activity.getString(R.string.daytime_bright));

            nighttimeLabel.getPaint().setTextSkewX(-0.25f);
            nighttimeLabel.setText(activity.getString(R.string.nighttime_bright));

        } else {
            // The pair is on: the box is checked, the sliders keep their default enabled state,
            // and the labels show each percentage.
            useCheck.setChecked(true);
            String[] parts = MainActivity.brightSet.split(",");
            daytimeSeek.setProgress(Integer.parseInt(parts[1]));
            nighttimeSeek.setProgress(Integer.parseInt(parts[2]));

            daytimeLabel.setText(activity.getString(R.string.daytime_bright) + " " + daytimeSeek.getProgress()
                    + "%");
            nighttimeLabel.setText(activity.getString(R.string.nighttime_bright) + " "
                    + nighttimeSeek.getProgress() + "%");
        }
        useCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Switching the box only changes the controls and the labels, and a checked box
                // shows the sliders' current values. The window brightness and the stored settings
                // are untouched until the button is pressed.
                if (isChecked) {
                    daytimeSeek.setEnabled(true);
                    nighttimeSeek.setEnabled(true);
                    daytimeLabel.getPaint().setTextSkewX(0);
                    daytimeLabel.setText(activity.getString(R.string.daytime_bright) + " "
                            + daytimeSeek.getProgress() + "%");
                    nighttimeLabel.getPaint().setTextSkewX(0);
                    nighttimeLabel
                            .setText(activity.getString(R.string.nighttime_bright) + " "
                                    + nighttimeSeek.getProgress()
                                    + "%");
                } else {
                    daytimeSeek.setEnabled(false);
                    nighttimeSeek.setEnabled(false);
                    daytimeLabel.getPaint().setTextSkewX(-0.25f);
                    daytimeLabel.setText(activity.getString(R.string.daytime_bright));
                    nighttimeLabel.getPaint().setTextSkewX(-0.25f);
                    nighttimeLabel.setText(activity.getString(R.string.nighttime_bright));
                }
            }
        });

        // The window and both captions are read once here and captured by the listeners below.
        final Window window = activity.getWindow();
        final String daytimeText = activity.getString(R.string.daytime_bright);
        final String nighttimeText = activity.getString(R.string.nighttime_bright);
        // The listeners are attached after the setProgress calls above, so filling in the initial
        // values does not change the window brightness.
        daytimeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Each move applies the level to the window at once, so the user sees the effect
                // before saving.
                updateBrightness(window, daytimeLabel, daytimeText, progress);
            }
        });
        nighttimeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                updateBrightness(window, nighttimeLabel, nighttimeText, progress);
            }
        });
	}

    /**
     * Called from the dialog button. When checked, a day of 70 and a night of 20 give brightness
     * 70 and "1,70,20". When unchecked, a day of 60 gives brightness 60 and "0,60,20".
     */
    public void saveSettings() {
        saved = true;
        if (useCheck.isChecked()) {
            MainActivity.brightness = daytimeSeek.getProgress();
            MainActivity.brightSet = "1," + MainActivity.brightness + "," + nighttimeSeek.getProgress();
        } else {
            int level = daytimeSeek.getProgress();
            // The "0," prefix marks the day/night pair as off; bit 0x100 stays the follow-system flag.
            MainActivity.brightness = (MainActivity.brightness & 0x100) | level;
            MainActivity.brightSet = "0," + level + "," + nighttimeSeek.getProgress();
        }
        // Preferences are written before the dialog closes, and the dismissal then triggers the
        // listener set in the constructor.
        MainActivity.savePreferences(activity);
        dismissDialog();
    }

    /**
     * Inflates the shared dialog shell, inserts brightness_daynight into its customPanel and binds
     * the outer view fields. The order matters: initControls reads the fields bound before it, and
     * garleLio must be set before startAd runs on focus.
     */
    class BrightnessDialog extends AlertDialog {

        View contentView;

        @SuppressLint("InlinedApi")
        public BrightnessDialog() {
            super(activity, THEME_HOLO_DARK);
            setCancelable(true);
            contentView = View.inflate(activity, R.layout.mydialog_layout, null);

            setView(contentView);
            final int color = AppUtils.getThemeBackgroundColor();
            contentView.findViewById(R.id.titleDivider).setBackgroundColor(color);
            TextView titleView = (TextView) contentView.findViewById(R.id.alertTitle);
            titleView.setTextColor(color);
            titleView.setText(R.string.daynight);

            ViewGroup p = (ViewGroup) contentView.findViewById(R.id.customPanel);
            View contentLayout = View.inflate(activity, R.layout.brightness_daynight, null);
            p.addView(contentLayout);

            useCheck = (CheckBox) contentLayout.findViewById(R.id.use);
            daytimeSeek = (SeekBar) contentLayout.findViewById(R.id.sb1);
            daytimeLabel = (TextView) contentLayout.findViewById(R.id.lvl1);
            nighttimeSeek = (SeekBar) contentLayout.findViewById(R.id.sb2);
            nighttimeLabel = (TextView) contentLayout.findViewById(R.id.lvl2);

            // The button takes the theme's cover drawable and highlight colour, and clicking it
            // saves the settings and closes the dialog.
            dayNightButton = contentLayout.findViewById(R.id.bg3);
            dayNightButton.setBackgroundResource(AppUtils.getCoverDrawableId());
            ((TextView) dayNightButton.findViewById(R.id.detail3)).setTextColor(AppUtils.getHighlightColor());
            dayNightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSettings();
                }
            });
            initControls();

            garleLio = (ViewGroup) contentLayout.findViewById(R.id.garlelio);
            garleLio.setVisibility(View.VISIBLE);

            if (activity.isInMultiWindowMode()) {
                // 50dp (Title), 40dp (Button)
                int titleHeight = 50;
                int buttonHeight = 40;
                titleHeight = AppUtils.dpToPixels(activity, titleHeight);
                buttonHeight = AppUtils.dpToPixels(activity, buttonHeight);

                ViewGroup.LayoutParams params = titleView.getLayoutParams();
                params.height = titleHeight;
                titleView.setLayoutParams(params);

                params = dayNightButton.getLayoutParams();
                params.height = buttonHeight;
                dayNightButton.setLayoutParams(params);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Night mode is taken from MainActivity.displayMode each time the dialog is created.
            if (MainActivity.displayMode==2)
                nightMode = true;
            else
                nightMode = false;
            if (nightMode) {
                // keep the activity's system UI flags while the dialog is shown
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                dayNightButton.requestFocus();
                if (adBanner!=null) {
                    adBanner.cancelPending();
                    adBanner = null;
                }
                startAd();
            }
        }
    }

    /**
     * Landscape on a screen over 7 inches gets a width of 700 dp, and other landscape screens
     * outside multi-window get 560 dp. Portrait, or a small landscape screen in multi-window mode,
     * wraps its content; for example, a 6-inch phone in landscape split-screen falls through to
     * WRAP_CONTENT.
     */
    public void adjustDialogSize() {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (MainActivity.screenInches > 7) {
                ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 700));
                return;
            }
            if (!activity.isInMultiWindowMode()) {
                ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 560));
                return;
            }
        }
        ShareUtils.fitDialogWidth(dialog, activity, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Creates the banner in garleLio if none exists and resumes it. It depends on garleLio being
     * set by the dialog constructor.
     */
    public void startAd() {
        if (adBanner==null) {
            adBanner = AdBannerManager.getInstance(activity, garleLio, true);
        }
        adBanner.resume();
    }
}
