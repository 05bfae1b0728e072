/*
 * Builds a dark alert dialog for choosing screen brightness and records when it was last shown.
 * The constructor reads MainActivity.brightSet to pick one of two bodies: with presets, two
 * tappable rows apply stored values; without, a seek bar and an auto check box change brightness
 * live. A third row closes this dialog and opens BrightnessController2 with the current seek
 * position. An ad banner goes into adContainer when the dialog window gains focus and is cancelled
 * on dismissal. Callers construct the controller, which builds the dialog, then call showDialog;
 * onFinished runs only when the dialog closes without a choice.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import my.maru2.R;

@SuppressWarnings("deprecation")
public class BrightnessController {
    Activity activity;
    CheckBox autoCheck, showAgainCheck;
    SeekBar seekBar;
    TextView levelText;
    View presetRow, seekRow;
    Display display;
    ViewGroup adContainer;
    Dialog dialog;
    /**
     * Time in milliseconds of the last showDialog call, shared by all instances; 0 makes a reshow
     * due at once.
     */
    static long lastShown = 0;
    boolean hasPresets, isWideLayout, isLandscape;
    AdBannerManager ad;
    /**
     * Stays -1 until a row is chosen; the dismiss listener treats a negative value as a dismissal
     * without a choice.
     */
    private int selectedIndex = -1;

    public static boolean isReshowDue() {
        // The window is 60 * 60 * 1000 = 3,600,000 ms, one hour; after a dismissal with the
        // show-again box unchecked, lastShown is 0 and this returns true at once.
        return System.currentTimeMillis() - lastShown > 60 * 60 * 1000;
    }

    class BrightnessDialog extends AlertDialog {
        View dialogView;

        @SuppressLint("InlinedApi")
        public BrightnessDialog() {
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);

            // Wide layout is chosen for a landscape configuration or for MainActivity.orientation
            // 0 or 8; showDialog reads it later to set the dialog width.
            isWideLayout = false;
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
                    MainActivity.orientation == 0 || MainActivity.orientation == 8)
                isWideLayout = true;

            setView(dialogView = View.inflate(activity, R.layout.mydialog_layout, null));

            int accentColor = AppUtils.getThemeBackgroundColor();

            dialogView.findViewById(R.id.titleDivider).setBackgroundColor(accentColor);
            TextView title = (TextView) dialogView.findViewById(R.id.alertTitle);
            title.setTextColor(accentColor);
            title.setText(R.string.bright);

            ViewGroup p = ((ViewGroup) dialogView.findViewById(R.id.customPanel));
            boolean multiMode = activity.isInMultiWindowMode();
            // The brightness_w body is used only below 7 inches, in a wide layout and outside
            // multi-window mode; a 6-inch screen in landscape gets it, a 7-inch one does not.
            int id = (MainActivity.screenInches < 7 && isWideLayout && !multiMode) ?
                    R.layout.brightness_w : R.layout.brightness;

            View root = View.inflate(activity, id, null);

            p.addView(root);

            seekRow = root.findViewById(R.id.sb);
            seekBar = (SeekBar) root.findViewById(R.id.sb1);
            presetRow = root.findViewById(R.id.bg3);
            presetRow.setBackgroundResource(AppUtils.getCoverDrawableId());

            TextView dayNight = (TextView) presetRow.findViewById(R.id.detail3);

            dayNight.setTextColor(AppUtils.getHighlightColor());

            View dayTime = root.findViewById(R.id.bg4);
            View adPlaceHolder = root.findViewById(R.id.bg5);

            adPlaceHolder.setBackgroundResource(AppUtils.getPrimaryDrawable());
            showAgainCheck = (CheckBox) root.findViewById(R.id.showagain);

            // Bit 16 of optionFlags pre-checks the show-again box.
            if ((MainActivity.optionFlags & 16) != 0)
                showAgainCheck.setChecked(true);

            // hasPresets was set by the controller's constructor before this dialog was built. In
            // preset mode the seek row is hidden and the extra row applies preset 2; otherwise
            // autoCheck and levelText must be found before setupControls uses them.
            if (!hasPresets) {
                levelText = (TextView) seekRow.findViewById(R.id.lvl1);
                autoCheck = (CheckBox) seekRow.findViewById(R.id.auto);

                setupControls();
            } else {
                TextView tv = (TextView) root.findViewById(R.id.desc);

                tv.setMinHeight(AppUtils.dpToPixels(activity, 100));
                seekRow.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                dayNight.setText(R.string.daytime);
                dayTime.setVisibility(View.VISIBLE);
                dayTime.setBackgroundResource(AppUtils.getCoverDrawableId());
                dayTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyPreset(2);
                    }
                });
            }

            TextView text = (TextView) adPlaceHolder.findViewById(R.id.detail5);

            if (text.getText().length() > 3)
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            presetRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without presets this still saves preferences and closes the dialog, since
                    // applyPreset only skips the brightness change.
                    applyPreset(1);
                }
            });

            adPlaceHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyManual();
                }
            });

            adContainer = (ViewGroup) root.findViewById(R.id.garlelio);
            adContainer.setVisibility(View.VISIBLE);

            // In multi-window mode the title is fixed at 50dp and each of the three rows at 40dp.
            if (activity.isInMultiWindowMode()) {
                int h = AppUtils.dpToPixels(activity, 40);

                ViewGroup.LayoutParams p2 = title.getLayoutParams();

                p2.height = AppUtils.dpToPixels(activity, 50);
                title.setLayoutParams(p2);

                p2 = presetRow.getLayoutParams();
                p2.height = h;
                presetRow.setLayoutParams(p2);

                p2 = dayTime.getLayoutParams();
                p2.height = h;
                dayTime.setLayoutParams(p2);

                p2 = adPlaceHolder.getLayoutParams();
                p2.height = h;
                adPlaceHolder.setLayoutParams(p2);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onCreate(Bundle instance) {
            super.onCreate(instance);

            isLandscape = MainActivity.fullscreenMode == 2;

            // The dialog field already points at this dialog here, because the controller's
            // constructor assigns it before any show creates the window.
            if (isLandscape) {
                // keep the activity's system UI state while the dialog is shown
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back is consumed here and the dialog closed through dismissQuietly.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissQuietly(this);
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Each focus gain drops any earlier banner manager before starting a fresh one, so at
            // most one is held.
            if (hasFocus) {
                presetRow.requestFocus();
                if (ad != null) {
                    ad.cancelPending();
                    ad = null;
                }
                startAd();
            }
        }
    }

    public BrightnessController(Activity activity) {
        this.activity = activity;
        // Must be set before the dialog is constructed, because BrightnessDialog's constructor
        // branches on it; a brightSet such as "1,40,80" enables presets.
        hasPresets = MainActivity.brightSet != null && MainActivity.brightSet.startsWith("1,");
        display = activity.getWindowManager().getDefaultDisplay();

        dialog = new BrightnessDialog();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (ad != null) {
                    ad.cancelPending();
                    ad = null;
                }

                // Leaving the show-again box unchecked resets lastShown to 0, which makes
                // isReshowDue true.
                if (!showAgainCheck.isChecked())
                    lastShown = 0;

                // applyPreset and applyManual set selectedIndex to 1, 2 or 0 before dismissing, so
                // onFinished runs only when the dialog closes without any row chosen.
                if (selectedIndex < 0)
                    onFinished();
            }
        });
    }

    public void onFinished() {
    }

    private void dismissDialog() {
        if (ad != null) {
            ad.cancelPending();
            ad = null;
        }
        AppUtils.dismissQuietly(dialog);
    }

    private void setupControls() {
        // The box starts checked when bit 256 of MainActivity.brightness is set, and the same test
        // sets the bar's initial state below.
        autoCheck.setChecked((MainActivity.brightness & 256) != 0);

        autoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling first stores the current window brightness times 100, truncated to an
                // int, replacing every bit of MainActivity.brightness, then refreshes the bar and
                // label.
                MainActivity.brightness = (int) (AppUtils.getSystemBrightness(activity.getWindow()) * 100);

                SeekbarPreference.updateState(activity, seekBar, levelText, isChecked);
            }
        });

        SeekbarPreference.updateState(activity, seekBar, levelText, (MainActivity.brightness & 256) != 0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                SeekbarPreference.applyBrightness(activity, levelText, p, autoCheck.isChecked());
            }
        });
    }

    public void applyPreset(int index) {
        selectedIndex = index;

        if (hasPresets) {
            // Preset values sit at brightSet positions 1 and 2 after the leading "1"; with
            // "1,40,80", applyPreset(2) sets window brightness 80 and stores it.
            String[] parts = MainActivity.brightSet.split(",");
            int v = Integer.parseInt(parts[index]);

            AppUtils.setWindowBrightness(activity.getWindow(), v);
            MainActivity.brightness = v;
        }

        MainActivity.savePreferences(activity);
        dismissDialog();
    }

    public void applyManual() {
        // Index 0 keeps the dismiss listener from calling onFinished; the progress is read after
        // dismissal, and in preset mode it comes from the hidden bar.
        selectedIndex = 0;
        dismissDialog();

        new BrightnessController2(activity, seekBar.getProgress()).adjustDialogSize();
    }

    public void showDialog() {
        // -2 is the WRAP_CONTENT layout value, kept unless the wide layout sets a fixed width.
        int w = -2;
        Dialog d = dialog;
        Activity a = activity;

        // Above 7 inches the width is 700dp; otherwise multi-window keeps wrap_content and
        // anything else gets 560dp, so exactly 7 inches outside multi-window gives 560dp.
        if (isWideLayout) {
            if (MainActivity.screenInches > 7) {
                w = AppUtils.dpToPixels(a, 700);
            } else if (a.isInMultiWindowMode()) {
                // keep wrap_content width in multi-window mode
            } else {
                w = AppUtils.dpToPixels(a, 560);
            }
        }

        ShareUtils.fitDialogWidth(d, a, w);

        lastShown = System.currentTimeMillis();
    }

    public boolean isShowAgainChecked() {
        return showAgainCheck.isChecked();
    }

    public void startAd() {
        // The manager is created once and resumed on every call.
        if (ad == null)
            ad = AdBannerManager.getInstance(activity, adContainer, true);
        ad.resume();
    }
}
