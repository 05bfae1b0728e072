/*
 * Builds and runs the slideshow settings dialog over an image-viewing activity, reading and
 * writing shared static settings in MainActivity. The seek bar writes the delay into
 * MainActivity.slide as soon as it moves, while the check boxes reach MainActivity.showStartEnd
 * and storage only through saveSettings, which also dismisses the dialog. The start buttons first
 * switch on the host activity's automatic mode through restartSlideshow; the dismiss listener then
 * finds that flag set and resumes the show in the background. An ad banner is rebuilt each time
 * the dialog window gains focus and cancelled on saving or dismissal.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import my.maru2.R;

public class SlideShowDialog {
    Activity activity;
    Display display;
    Dialog dialog;
    TextView secondsText;
    SeekBar delaySeekBar;
    CheckBox smoothCheck;
    CheckBox showMsgCheck;
    View nextButton;
    TextView detailText;
    /**
     * smoothFirst is tested before smoothSecond everywhere, so when both are true only the first
     * smooth option is shown and saved.
     */
    boolean smoothFirst;
    boolean smoothSecond;
    /**
     * Set in onCreate and read by the dismiss listener, which waits 200 instead of 2000 when it is
     * true.
     */
    boolean landscape;
    ViewGroup adContainer;
    /**
     * Created by startAd; a focus gain, saveSettings and dismissal each cancel its pending work
     * and clear the field before any new one is made.
     */
    AdBannerManager adManager;


    public SlideShowDialog(Activity activity, boolean smoothFirst, boolean smoothSecond, int resId, String message) {
        this.activity = activity;
        this.display = activity.getWindowManager().getDefaultDisplay();

        this.smoothFirst = smoothFirst;
        this.smoothSecond = smoothSecond;
        // activity, smoothFirst and smoothSecond must already be set here, because the inner
        // dialog's constructor reads them and fills the view fields that setupSeekBar and
        // saveSettings use.
        SlideshowDialog dialog = new SlideshowDialog(resId, message);
        this.dialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AdBannerManager adm = SlideShowDialog.this.adManager;
                if (adm != null) {
                    adm.cancelPending();
                    SlideShowDialog.this.adManager = null;
                }
                Activity a = SlideShowDialog.this.activity;
                if (a instanceof ImageViewActivity) {
                    final ImageViewActivity viewActivity = (ImageViewActivity) a;
                    // The flag stays false unless restartSlideshow set it or it was already on, so
                    // a plain cancel only resumes a show that was running.
                    if (!viewActivity.autoNext)
                        return;
                    AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            viewActivity.waitAndRefresh(landscape ? 200 : 2000);
                        }
                    }, viewActivity);
                } else if (a instanceof ImageRecycleViewActivity) {
                    final ImageRecycleViewActivity viewActivity = (ImageRecycleViewActivity) a;
                    if (!viewActivity.slideshow)
                        return;
                    AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            viewActivity.waitAndStartSlide(landscape ? 200 : 2000);
                        }
                    }, viewActivity);
                } else if (a instanceof ImageRecycleViewHorizontal) {
                    final ImageRecycleViewHorizontal viewActivity = (ImageRecycleViewHorizontal) a;
                    if (!viewActivity.autoSlide) {
                        return;
                    }
                    AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            viewActivity.waitAndPreload(landscape ? 200 : 2000);
                        }
                    }, viewActivity);
                }
            }
        });
    }


    private void saveSettings() {
        AdBannerManager adm = this.adManager;
        if (adm != null) {
            adm.cancelPending();
            this.adManager = null;
        }

        // showStartEnd is a set of byte fields: bits 0-7 show-message, bits 8-15 the first
        // smooth option, bits 16-23 the second. Only the low byte is cleared here, so the other
        // two keep their old values unless rewritten below.
        MainActivity.showStartEnd &= ~0xff;

        if (showMsgCheck.isChecked())
            MainActivity.showStartEnd |= 0x00000001;

        if (this.smoothCheck != null) {
            // Checking sets only the lowest bit of the chosen byte, while unchecking clears that
            // whole byte. Example: 0x00010101 with both boxes unchecked becomes 0x00010100 after
            // the low-byte clear, then 0x00010000 here; the second option's byte is untouched.
            if (smoothFirst) {
                if (smoothCheck.isChecked()) {
                    MainActivity.showStartEnd |= 0x00000100;
                } else {
                    MainActivity.showStartEnd &= 0xffff00ff;
                }
            } else if (smoothSecond) {
                if (smoothCheck.isChecked()) {
                    MainActivity.showStartEnd |= 0x00010000;
                } else {
                    MainActivity.showStartEnd &= 0xff00ffff;
                }
            }
        }

        MainActivity.savePreferences(activity);

        // Dismissing runs the dismiss listener, which may resume the slideshow; its ad cancel does
        // nothing now that adManager is null.
        AppUtils.dismissQuietly(dialog);
    }

    private void setupSeekBar() {
        // The low byte of slide holds the delay in seconds, 1..180. The bar runs
        // 0..179, so progress = seconds - 1.
        int i = MainActivity.slide & 0xff;
        secondsText.setText(i + activity.getString(R.string.sec));
        secondsText.setTextScaleX(i>99?.85f:1f);
        delaySeekBar.setProgress((MainActivity.slide & 0xff) - 1);
        // Moves write straight into MainActivity.slide, keeping its upper three bytes, and reach
        // storage only if saveSettings runs later. Example: slide 0x00000205 and progress 29 give
        // 0x0000021E, shown as 30 seconds.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                MainActivity.slide &= 0xffffff00;
                MainActivity.slide |= progress + 1;
                int seconds = MainActivity.slide & 0xff;
                secondsText.setText(seconds + activity.getString(R.string.sec));
                secondsText.setTextScaleX(seconds>99?.85f:1f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Attached after the initial setProgress, so that call does not rewrite slide.
        delaySeekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Turns on the host activity's automatic mode before saveSettings dismisses the dialog, so the
     * dismiss listener finds the flag set and resumes the show. For any other activity type only
     * the settings are saved.
     */
    public void restartSlideshow() {
        Activity a = activity;
        if (a instanceof ImageViewActivity) {
            ImageViewActivity viewActivity = (ImageViewActivity) a;
            viewActivity.autoNext = true;
        } else if (a instanceof ImageRecycleViewActivity) {
            ImageRecycleViewActivity viewActivity = (ImageRecycleViewActivity) a;
            viewActivity.slideshow = true;
            viewActivity.resetPageIndex();
        } else if (a instanceof ImageRecycleViewHorizontal) {
            ImageRecycleViewHorizontal viewActivity = (ImageRecycleViewHorizontal) a;
            viewActivity.autoSlide = true;
            viewActivity.recordCurrentPage();
        }
        saveSettings();
    }

    void openBlog() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/page/221056456850"));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(i);
    }

    /**
     * Width is chosen in order: a landscape configuration, or MainActivity.orientation 0 or 8,
     * gives 700 dp above 7 screen inches, else 560 dp outside multi-window mode; every other case,
     * portrait included, wraps content. Example: a 6-inch landscape screen gets 560 dp, or wrap
     * content in multi-window mode.
     */
    public void resizeDialog() {
        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE || MainActivity.orientation == 0 || MainActivity.orientation==8) {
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

    // ad banner

    public void startAd() {
        // Without a container nothing happens; an existing manager is reused and only resumed.
        if (adContainer != null) {
            if (adManager == null)
                adManager = AdBannerManager.getInstance(activity, adContainer, true);
            adManager.resume();
        }

    }

    /**
     * Non-static inner class: its constructor fills the outer fields (seek bar, texts, check
     * boxes, ad container) that the outer methods rely on.
     */
    class SlideshowDialog extends AlertDialog {
        View contentView;

        @SuppressLint("InlinedApi")
        public SlideshowDialog(int resId, String message) {
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);
            contentView = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(contentView);

            int color = AppUtils.getThemeBackgroundColor();
            View divider = contentView.findViewById(R.id.titleDivider);
            divider.setBackgroundColor(color);

            TextView tv = (TextView) contentView.findViewById(R.id.alertTitle);
            tv.setTextColor(color);
            tv.setText(R.string.slide);

            ViewGroup cc = (ViewGroup) contentView.findViewById(R.id.customPanel);
            View view = View.inflate(activity, R.layout.slideshow_dialog, null);
            cc.addView(view);

            TextView desc = (TextView) view.findViewById(R.id.desc);

            // Every "{0}" in the string from resId is replaced by message before the paragraphs
            // are styled.
            desc.setText(AppUtils.styleParagraphs(activity.getString(resId).replace("{0}", message)));

            delaySeekBar = (SeekBar) view.findViewById(R.id.sb1);
            delaySeekBar.setMax(180 - 1);
            secondsText = (TextView) view.findViewById(R.id.lvl1);
            nextButton = view.findViewById(R.id.bg3);
            detailText = (TextView) view.findViewById(R.id.detail4);

            nextButton.setBackgroundResource(AppUtils.getCoverDrawableId());

            detailText.setTextColor(AppUtils.getHighlightColor());


            showMsgCheck = (CheckBox) view.findViewById(R.id.showslidemsg);
            // Any set bit in the low byte checks the box; otherwise the layout's default state
            // stays.
            int value = MainActivity.showStartEnd & 0xff;
            if (value > 0)
                showMsgCheck.setChecked(true);

            smoothCheck = (CheckBox) view.findViewById(R.id.smooth);

            // The smooth box is shown and loaded from byte 1 or byte 2 of showStartEnd only in
            // these two cases, matching the cases in which saveSettings writes it.
            if (smoothFirst) {
                showMsgCheck.setText(R.string.showslidemsg2);
                smoothCheck.setVisibility(View.VISIBLE);
                if ((MainActivity.showStartEnd & 0x0000ff00) <= 0)
                    smoothCheck.setChecked(false);
                else
                    smoothCheck.setChecked(true);
            } else if (smoothSecond) {
                showMsgCheck.setText(R.string.showslidemsg2);
                smoothCheck.setVisibility(View.VISIBLE);
                smoothCheck.setText(R.string.duplicate);
                if ((MainActivity.showStartEnd & 0x00ff0000) <= 0)
                    smoothCheck.setChecked(false);
                else
                    smoothCheck.setChecked(true);
            }


            // Reset each time the dialog is built; the two start buttons set 3 or 4 before
            // restarting, so any other way of closing leaves 0.
            ImageViewView.autoNextMode = 0;
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageViewView.autoNextMode = 3;
                    restartSlideshow();
                }
            });

            View x2mButton = view.findViewById(R.id.bg5);
            x2mButton.setBackgroundResource(AppUtils.getPrimaryDrawable());

            View.OnClickListener clickListener;

            // The mask keeps bit 31, so the second test holds exactly when the sign bit of
            // showLast is clear. In that case the second button becomes another restart and
            // shares the row width equally with the first.
            if (MainActivity.autoNextBlock<0 && (MainActivity.showLast&~(0x00ffff00))>=0) {
                ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                nextButton.setLayoutParams(params);

                TextView detail5 = (TextView) view.findViewById(R.id.detail5);
                detail5.setText(R.string.autonext);
                detail5.setTypeface(null, Typeface.BOLD);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageViewView.autoNextMode = 4;
                        restartSlideshow();
                    }
                };
            } else {

                // Otherwise the second button saves and dismisses the dialog, then opens a web
                // page outside the app.
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveSettings();
                        openBlog();
                    }
                };
            }
            x2mButton.setOnClickListener(clickListener);

            setupSeekBar();

            adContainer = (ViewGroup) view.findViewById(R.id.garlelio);
            adContainer.setVisibility(View.VISIBLE);

            // In multi-window mode the title is fixed at 50 dp and both buttons at 40 dp.
            if (activity.isInMultiWindowMode()) {
                int height = AppUtils.dpToPixels(activity, 40);
                ViewGroup.LayoutParams params = tv.getLayoutParams();
                params.height = AppUtils.dpToPixels(activity, 50);
                tv.setLayoutParams(params);

                params = nextButton.getLayoutParams();
                params.height = height;
                nextButton.setLayoutParams(params);

                params = x2mButton.getLayoutParams();
                params.height = height;
                x2mButton.setLayoutParams(params);
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Decided from MainActivity.displayMode, not from the current configuration that
            // resizeDialog checks.
            boolean enforceLandscape = MainActivity.displayMode == Configuration.ORIENTATION_LANDSCAPE;
            landscape = enforceLandscape;
            if (enforceLandscape) {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }

        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Each focus gain moves focus to the first start button, discards any current banner
            // manager and builds a fresh one through startAd.
            if (hasFocus) {
                nextButton.requestFocus();
                AdBannerManager adm = adManager;
                if (adm != null) {
                    adm.cancelPending();
                    adManager = null;
                }
                startAd();
            }
        }

    }
}
