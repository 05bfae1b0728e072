/*
 * Lets the user edit the background and text colors of the text view held by
 * TextViewActivity.activeInstance, using RGB or HSV seek bars, a gray-only slider for each target
 * and a grid of preset swatches. Each control writes a color into that view, then
 * refreshBgControls or refreshTextControls reads the color back and redraws the labels and, when
 * asked, the seek positions. Modes live in shared static state: the "hsv#" prefix of
 * textView.colorSpec marks background HSV; the bit values 4, 8 and 16 of MainActivity.viewFlags
 * mark text HSV, background gray and text gray; the low four bits of MainActivity.colorIdx hold
 * the flipper page. That state is persisted through MainActivity.savePreferences on pause and on
 * back. onCreate must assign every seek bar and label before the first refresh call, because the
 * refresh methods touch all of them.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import my.maru2.R;

/**
 * Lint's NewApi check is silenced for the whole class, which covers calls such as
 * isInMultiWindowMode that need newer API levels than lint may assume.
 */
@SuppressLint("NewApi")
public class ColorSetupActivity extends Activity {
    /**
     * Cached in onCreate for the string lookups done on every refresh.
     */
    Resources resources;
    /**
     * Stays null when the inflated layout's R.id.flipper view is not a ViewFlipper. The page
     * methods prev, prev2, adv and adv2 use it without a check.
     */
    ViewFlipper flipper;

    /**
     * In RGB mode each bar spans 0..255 for one channel. In HSV mode the red bar holds hue 0..360,
     * the green bar saturation 0..100 and the blue bar value 0..100.
     */
    SeekBar bgRedSeek;
    SeekBar bgGreenSeek;
    SeekBar bgBlueSeek;
    /**
     * The text-color bars use the same scales as the background bars, switched by textHsvCheck
     * instead of bgHsvCheck.
     */
    SeekBar textRedSeek;
    SeekBar textGreenSeek;
    SeekBar textBlueSeek;
    /**
     * Gray-level sliders, 0..255 in both modes; one value is written to all three channels.
     */
    SeekBar bgBwSeek;
    SeekBar textBwSeek;
    /**
     * Row containers that setBgRowsVisible and setTextRowsVisible swap between the three channel
     * rows and the single gray row.
     */
    View bgRedRow;
    View textRedRow;
    View bgGreenRow;
    View textGreenRow;
    View bgBlueRow;
    View textBlueRow;
    View bgBwRow;
    View textBwRow;

    /**
     * These show the channel names with their current numbers, and they are recolored on every
     * refresh.
     */
    TextView bgRedLabel;
    TextView bgGreenLabel;
    TextView bgBlueLabel;
    /**
     * Checked state mirrors whether the background colorSpec starts with "hsv#".
     */
    CheckBox bgHsvCheck;
    TextView textRedLabel;
    TextView textGreenLabel;
    TextView textBlueLabel;
    /**
     * Checked state mirrors bit 8 (background) and bit 16 (text) of MainActivity.viewFlags.
     */
    CheckBox bgBwCheck;
    CheckBox textBwCheck;
    CheckBox textHsvCheck;

    /**
     * Both the black and the white label show the same gray level, computed as HSV value times
     * 255.
     */
    TextView bgBlackLabel;
    TextView textBlackLabel;
    TextView bgWhiteLabel;
    TextView textWhiteLabel;
    /**
     * Used as the RGB bar maximum and as the factor that turns an HSV value in 0..1 into a 0..255
     * gray level.
     */
    final int maxChannel = 255;
    /**
     * Kept so the immersive-mode listener and onResume can re-hide the navigation bar.
     */
    View decorView;

    /**
     * Replaced on each window focus gain, and cancelled and cleared on focus loss.
     */
    AdBannerManager adBanner;
    ViewGroup adContainer;

    /**
     * Sets up the whole screen in one pass: layout, mode flags, listeners, restored gray and page
     * state, then an initial refresh from the live colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a text view there is nothing to edit. The return keeps the rest of onCreate from
        // touching views that were never inflated.
        if (TextViewActivity.activeInstance == null || TextViewActivity.activeInstance.textView == null) {
            Toast.makeText(ColorSetupActivity.this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The theme is applied before setContentView so the inflated views pick it up.
        AppUtils.applyTheme(this, true);
        // The layout follows the screen size from MainActivity. For example, 8 inches selects the
        // sw600dp layout, and anything under 7 selects the base layout.
        if (MainActivity.screenInches >= 10) {
            setContentView(R.layout.colorsheme_sw720dp);
        } else if (MainActivity.screenInches >= 7) {
            setContentView(R.layout.colorsheme_sw600dp);
        } else {
            setContentView(R.layout.colorsheme);
        }
        resources = getResources();
        // Background HSV mode is stored in the color spec itself. Text HSV mode is stored in bit 4
        // of viewFlags.
        boolean bgHsv = TextViewActivity.activeInstance.textView.colorSpec.startsWith("hsv#");
        boolean textHsv = (MainActivity.viewFlags & 4) != 0;
        decorView = getWindow().getDecorView();
        // Any positive mode hides the status bar. Mode 2 also keeps the navigation bar hidden
        // through this listener and onResume.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.fullscreenMode == 2)
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // re-hide the navigation bar whenever it comes back
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                });
        }
        GridView gridView = findViewById(R.id.gridview);
        gridView.setAdapter(new ColorGridAdapter());

        // The initial maximum follows the stored mode. refreshBgControls later sets both the
        // maximum and the progress again.
        bgRedSeek = findViewById(R.id.redsk);
        if (bgHsv)
            bgRedSeek.setMax(360);
        else
            bgRedSeek.setMax(255);
        bgRedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from the refresh methods arrive with fromUser
                // false. This early return keeps those calls from writing the color back and
                // looping.
                if (!fromUser || TextViewActivity.activeInstance == null)
                    return;
                // The current text color is passed along with the new background, so the text
                // color is handed over with it.
                int textColor = TextViewActivity.activeInstance.textView.getColor();

                // In HSV mode this bar's progress is the hue, paired with the saturation and value
                // bars. The refresh passes false so only the labels change and the bar being
                // dragged is not repositioned.
                if (bgHsvCheck.isChecked()) {
                    TextViewActivity.activeInstance.textView.setHsvColor(textColor, progress, bgGreenSeek.getProgress(), bgBlueSeek.getProgress(), false);
                    refreshBgControls(true, false);
                } else {
                    // RGB mode builds an opaque spec from the "#ff" prefix and the three bar
                    // values, with this bar as red.
                    String spec = "#ff" + AppUtils.toHexByte(progress) + AppUtils.toHexByte(bgGreenSeek.getProgress()) + AppUtils.toHexByte(bgBlueSeek.getProgress());
                    TextViewActivity.activeInstance.textView.setColorFromSpec(textColor, spec, true);
                    refreshBgControls(false, false);
                }
            }
        });

        bgGreenSeek = findViewById(R.id.greensk);
        if (bgHsv)
            bgGreenSeek.setMax(100);
        else
            bgGreenSeek.setMax(255);
        bgGreenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || TextViewActivity.activeInstance == null)
                    return;
                int textColor = TextViewActivity.activeInstance.textView.getColor();

                // The same pattern as the red bar, with this bar supplying saturation in HSV mode
                // or green in RGB mode.
                if (bgHsvCheck.isChecked()) {
                    TextViewActivity.activeInstance.textView.setHsvColor(textColor, bgRedSeek.getProgress(), progress, bgBlueSeek.getProgress(), false);
                    refreshBgControls(true, false);
                } else {
                    String spec = "#ff" + AppUtils.toHexByte(bgRedSeek.getProgress()) + AppUtils.toHexByte(progress) + AppUtils.toHexByte(bgBlueSeek.getProgress());
                    TextViewActivity.activeInstance.textView.setColorFromSpec(textColor, spec, true);
                    refreshBgControls(false, false);
                }
            }
        });

        bgBlueSeek = findViewById(R.id.bluesk);
        if (bgHsv)
            bgBlueSeek.setMax(100);
        else
            bgBlueSeek.setMax(255);
        bgBlueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || TextViewActivity.activeInstance == null)
                    return;
                int textColor = TextViewActivity.activeInstance.textView.getColor();
                // The same pattern again, with this bar supplying value in HSV mode or blue in RGB
                // mode.
                if (bgHsvCheck.isChecked()) {
                    TextViewActivity.activeInstance.textView.setHsvColor(textColor, bgRedSeek.getProgress(), bgGreenSeek.getProgress(), progress, false);
                    refreshBgControls(true, false);
                } else {
                    String spec = "#ff" + AppUtils.toHexByte(bgRedSeek.getProgress()) + AppUtils.toHexByte(bgGreenSeek.getProgress()) + AppUtils.toHexByte(progress);
                    TextViewActivity.activeInstance.textView.setColorFromSpec(textColor, spec, true);
                    refreshBgControls(false, false);
                }
            }
        });

        bgBwSeek = findViewById(R.id.bwsk);
        bgBwSeek.setMax(255);
        bgBwSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || TextViewActivity.activeInstance == null)
                    return;
                int textColor = TextViewActivity.activeInstance.textView.getColor();
                String spec = "#ff" + AppUtils.toHexByte(progress) + AppUtils.toHexByte(progress) + AppUtils.toHexByte(progress);
                TextViewActivity.activeInstance.textView.setColorFromSpec(textColor, spec, true);
                refreshBgControls(false, false);
            }
        });

        // Text bars mirror the background bars. setRgbOrHsvColor takes the three bar values with
        // false in HSV mode, and setRgbColor takes plain channels otherwise.
        textRedSeek = findViewById(R.id.redsk2);
        if (textHsv)
            textRedSeek.setMax(360);
        else
            textRedSeek.setMax(255);
        textRedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The same fromUser guard as the background bars, so refreshes do not feed back
                // into the color.
                if (!fromUser || TextViewActivity.activeInstance == null)
                    return;
                if (textHsvCheck.isChecked()) {
                    TextViewActivity.activeInstance.textView.setRgbOrHsvColor(progress, textGreenSeek.getProgress(), textBlueSeek.getProgress(), false);
                    refreshTextControls(true, false);
                } else {
                    TextViewActivity.activeInstance.textView.setRgbColor(progress, textGreenSeek.getProgress(), textBlueSeek.getProgress());
                    refreshTextControls(false, false);
                }
            }
        });

        textGreenSeek = findViewById(R.id.greensk2);
        if (textHsv)
            textGreenSeek.setMax(100);
        else
            textGreenSeek.setMax(255);
        textGreenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || TextViewActivity.activeInstance == null)
                    return;
                if (textHsvCheck.isChecked()) {
                    TextViewActivity.activeInstance.textView.setRgbOrHsvColor(textRedSeek.getProgress(), progress, textBlueSeek.getProgress(), false);
                    refreshTextControls(true, false);
                } else {
                    TextViewActivity.activeInstance.textView.setRgbColor(textRedSeek.getProgress(), progress, textBlueSeek.getProgress());
                    refreshTextControls(false, false);
                }
            }
        });

        textBlueSeek = findViewById(R.id.bluesk2);
        if (textHsv)
            textBlueSeek.setMax(100);
        else
            textBlueSeek.setMax(255);
        textBlueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || TextViewActivity.activeInstance == null)
                    return;
                if (textHsvCheck.isChecked()) {
                    TextViewActivity.activeInstance.textView.setRgbOrHsvColor(textRedSeek.getProgress(), textGreenSeek.getProgress(), progress, false);
                    refreshTextControls(true, false);
                } else {
                    TextViewActivity.activeInstance.textView.setRgbColor(textRedSeek.getProgress(), textGreenSeek.getProgress(), progress);
                    refreshTextControls(false, false);
                }
            }
        });

        textBwSeek = findViewById(R.id.bwsk2);
        textBwSeek.setMax(255);
        textBwSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || TextViewActivity.activeInstance == null)
                    return;
                // One progress value is sent to all three text channels, giving a gray from 0 to
                // 255.
                TextViewActivity.activeInstance.textView.setRgbColor(progress, progress, progress);
                refreshTextControls(false, false);
            }
        });

        // Each row and label is looked up once here. The refresh and visibility helpers below
        // assume these fields are non-null.
        bgRedRow = findViewById(R.id.redll);
        textRedRow = findViewById(R.id.redll2);
        bgGreenRow = findViewById(R.id.greenll);
        textGreenRow = findViewById(R.id.greenll2);
        bgBlueRow = findViewById(R.id.bluell);
        textBlueRow = findViewById(R.id.bluell2);
        bgBwRow = findViewById(R.id.bwll);
        textBwRow = findViewById(R.id.bwll2);

        bgRedLabel = findViewById(R.id.redn);
        bgGreenLabel = findViewById(R.id.greenn);
        bgBlueLabel = findViewById(R.id.bluen);
        bgHsvCheck = findViewById(R.id.hsvck);

        textRedLabel = findViewById(R.id.redn2);
        textGreenLabel = findViewById(R.id.greenn2);
        textBlueLabel = findViewById(R.id.bluen2);
        textHsvCheck = findViewById(R.id.hsvck2);

        bgBwCheck = findViewById(R.id.bwck);
        textBwCheck = findViewById(R.id.bwck2);

        bgBlackLabel = findViewById(R.id.blackLabel);
        textBlackLabel = findViewById(R.id.blackLabel2);
        bgWhiteLabel = findViewById(R.id.whiteLabel);
        textWhiteLabel = findViewById(R.id.whiteLabel2);

        // The saved state is set before the listener is attached, so restoring it does not fire
        // the listener.
        bgHsvCheck.setChecked(bgHsv);
        bgHsvCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Passing true rescales and repositions the bars for the new mode. For example,
                // switching to HSV sets the red bar's maximum to 360 and its progress to the
                // current hue.
                refreshBgControls(b, true);
                if (TextViewActivity.activeInstance != null) {
                    String spec = TextViewActivity.activeInstance.textView.colorSpec;
                    // the "hsv" prefix on the color spec marks HSV mode for the background
                    if (b) {
                        // "hsv" + "#…" yields the "hsv#" prefix, and substring(3) removes it. A
                        // null spec, or one already in the requested form, is left unchanged, so
                        // repeated toggles never stack prefixes.
                        if (spec == null || spec.startsWith("hsv#"))
                            return;
                        TextViewActivity.activeInstance.textView.colorSpec = "hsv" + spec;
                    } else {
                        if (spec == null || !spec.startsWith("hsv#"))
                            return;
                        TextViewActivity.activeInstance.textView.colorSpec = spec.substring(3);
                    }
                }
            }
        });
        // As with the background box, the checked state is restored before the listener is
        // attached.
        textHsvCheck.setChecked(textHsv);
        textHsvCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                refreshTextControls(b, true);
                // Only bit 4 changes; the other viewFlags bits are kept.
                MainActivity.viewFlags = b ? (MainActivity.viewFlags | 4) : (MainActivity.viewFlags & ~4);
            }
        });

        // Restores gray modes from bits 8 and 16. The HSV checkbox is hidden while a target is
        // gray, because the gray slider does not use it.
        if ((MainActivity.viewFlags & 8) != 0) {
            bgBwCheck.setChecked(true);
            bgHsvCheck.setVisibility(View.INVISIBLE);
            setBgRowsVisible(true);
        } else {
            setBgRowsVisible(false);
        }
        if ((MainActivity.viewFlags & 16) != 0) {
            textBwCheck.setChecked(true);
            textHsvCheck.setVisibility(View.INVISIBLE);
            setTextRowsVisible(true);
        } else {
            setTextRowsVisible(false);
        }

        // These listeners are attached after the restore above, so reopening the screen in gray
        // mode does not re-run the gray conversion.
        bgBwCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Entering gray mode takes the brightest channel as the gray level. The toast
                // appears unless all three channels are already equal. For example, (200, 120, 40)
                // shows the toast and becomes gray 200.
                if (b) {
                    int bgColor = TextViewActivity.activeInstance.textView.getBGColor();
                    int r = Color.red(bgColor);
                    int g = Color.green(bgColor);
                    int bl = Color.blue(bgColor);
                    int maxColor = Math.max(Math.max(r, g), bl);
                    if (r != g || r != maxColor || bl != maxColor)
                        Toast.makeText(ColorSetupActivity.this, R.string.bgisbw, Toast.LENGTH_SHORT).show();
                    applyBgGray(maxColor);
                } else {
                    // Leaving gray mode brings back the HSV checkbox and the channel rows,
                    // re-reads the color into the bars, then clears bit 8.
                    bgHsvCheck.setVisibility(View.VISIBLE);
                    setBgRowsVisible(false);
                    refreshBgControls(bgHsvCheck.isChecked(), true);
                    MainActivity.viewFlags &= ~8;
                }
            }
        });

        textBwCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Text gray mode follows the background version, with bit 16 and textHsvCheck.
                setTextRowsVisible(b);
                if (b) {
                    int textColor = TextViewActivity.activeInstance.textView.getColor();
                    int r = Color.red(textColor);
                    int g = Color.green(textColor);
                    int bl = Color.blue(textColor);
                    int maxColor = Math.max(Math.max(r, g), bl);
                    if (r != g || r != maxColor || bl != maxColor)
                        Toast.makeText(ColorSetupActivity.this, R.string.textisbw, Toast.LENGTH_SHORT).show();
                    applyTextGray(maxColor);
                } else {
                    textHsvCheck.setVisibility(View.VISIBLE);
                    setTextRowsVisible(false);
                    refreshTextControls(textHsvCheck.isChecked(), true);
                    MainActivity.viewFlags &= ~16;
                }
            }
        });

        View flipperView = findViewById(R.id.flipper);
        // The layout variant decides whether paging exists. When it does, the page stored in
        // colorIdx is shown again.
        if (flipperView instanceof ViewFlipper) {
            flipper = (ViewFlipper)flipperView;
            // the low 4 bits of colorIdx hold the page last shown
            flipper.setDisplayedChild(MainActivity.colorIdx & 15);
            // In multi-window portrait the flipper height is capped at 150 dp.
            if (isInMultiWindowMode() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                ViewGroup.LayoutParams params = flipperView.getLayoutParams();
                params.height = AppUtils.dpToPixels(this, 150.0F);
                flipperView.setLayoutParams(params);
            }
        }
        // The first full refresh sets bar maximums, positions and labels from the live colors. It
        // needs every field assigned above.
        refreshBgControls(bgHsv, true);
        refreshTextControls(textHsv, true);

        // Each of these views is optional in some layouts, so each is null-checked before its
        // background is set.
        View coverT = findViewById(R.id.move);
        if (coverT != null)
            coverT.setBackgroundResource(AppUtils.getCoverDrawableId());
        coverT = findViewById(R.id.move2);
        if (coverT != null)
            coverT.setBackgroundResource(AppUtils.getPrimaryDrawable());
        coverT = findViewById(R.id.move3);
        if (coverT != null)
            coverT.setBackgroundResource(AppUtils.getCoverDrawableId());
        coverT = findViewById(R.id.move4);
        if (coverT != null)
            coverT.setBackgroundResource(AppUtils.getPrimaryDrawable());

        // The ad container is made visible here, but the banner itself starts only when the window
        // gains focus.
        adContainer = findViewById(R.id.garlelio);
        adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Each resume reapplies orientation and brightness. In fullscreen mode 2 the navigation bar is
     * hidden again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ShareUtils.applyRequestedOrientation(this, TextViewActivity.activeInstance);
        AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
        if (MainActivity.fullscreenMode == 2)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Persists the shared static settings changed on this screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        // viewFlags and colorIdx are static and changed throughout this screen. Saving on pause
        // and on back keeps the chosen modes and page.
        MainActivity.savePreferences(this);
    }

    @Override
    public void onBackPressed() {
        // Preferences are saved before super.onBackPressed finishes the activity.
        MainActivity.savePreferences(this);
        super.onBackPressed();
    }

    /**
     * Gaining focus starts a fresh banner. Losing it cancels pending work and drops the reference,
     * so a later gain builds a new one.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            startAd();
        } else if (adBanner != null) {
            adBanner.cancelPending();
            adBanner = null;
        }
    }

    /**
     * Cancels any banner work still pending when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adBanner != null)
            adBanner.cancelPending();
    }

    /**
     * Any existing banner is cancelled before its reference is overwritten, so at most one banner
     * manager is held here.
     */
    public void startAd() {
        if (adBanner != null)
            adBanner.cancelPending();
        adBanner = AdBannerManager.getInstance(this, adContainer, true);
        adBanner.resume();
    }

    /**
     * true shows only the gray row, and false shows the three channel rows with the gray row gone.
     */
    private void setBgRowsVisible(boolean bwMode) {
        if (bwMode) {
            bgRedRow.setVisibility(View.GONE);
            bgGreenRow.setVisibility(View.GONE);
            bgBlueRow.setVisibility(View.GONE);
            bgBwRow.setVisibility(View.VISIBLE);
        } else {
            bgRedRow.setVisibility(View.VISIBLE);
            bgGreenRow.setVisibility(View.VISIBLE);
            bgBlueRow.setVisibility(View.VISIBLE);
            bgBwRow.setVisibility(View.GONE);
        }
    }

    private void setTextRowsVisible(boolean bwMode) {
        if (bwMode) {
            textRedRow.setVisibility(View.GONE);
            textGreenRow.setVisibility(View.GONE);
            textBlueRow.setVisibility(View.GONE);
            textBwRow.setVisibility(View.VISIBLE);
        } else {
            textRedRow.setVisibility(View.VISIBLE);
            textGreenRow.setVisibility(View.VISIBLE);
            textBlueRow.setVisibility(View.VISIBLE);
            textBwRow.setVisibility(View.GONE);
        }
    }

    /**
     * Writes a gray background in whichever mode is active and refreshes with bar positions, then
     * switches the UI to gray mode and sets bit 8.
     */
    private void applyBgGray(int gray) {
        int textColor = TextViewActivity.activeInstance.textView.getColor();
        if (bgHsvCheck.isChecked()) {
            TextViewActivity.activeInstance.textView.setHsvColor(textColor, gray, gray, gray, true);
            refreshBgControls(true, true);
        } else {
            String spec = "#ff" + AppUtils.toHexByte(gray) + AppUtils.toHexByte(gray) + AppUtils.toHexByte(gray);
            TextViewActivity.activeInstance.textView.setColorFromSpec(textColor, spec, true);
            refreshBgControls(false, true);
        }
        bgHsvCheck.setVisibility(View.INVISIBLE);
        setBgRowsVisible(true);
        MainActivity.viewFlags |= 8;
    }

    /**
     * The text counterpart of applyBgGray: it writes the gray, refreshes with bar positions, hides
     * the HSV checkbox, shows the gray row and sets bit 16.
     */
    private void applyTextGray(int gray) {
        if (textHsvCheck.isChecked()) {
            TextViewActivity.activeInstance.textView.setRgbOrHsvColor(gray, gray, gray, true);
            refreshTextControls(true, true);
        } else {
            TextViewActivity.activeInstance.textView.setRgbColor(gray, gray, gray);
            refreshTextControls(false, true);
        }
        textHsvCheck.setVisibility(View.INVISIBLE);
        setTextRowsVisible(true);
        MainActivity.viewFlags |= 16;
    }

    /**
     * Reads the background color, converts it to HSV for the gray level, optionally rescales and
     * repositions the bars, then redraws the labels. For example, background 0xffff0000 gives HSV
     * (0, 1, 1): bars 0, 100 and 100, and gray 255.
     */
    void refreshBgControls( boolean hsvMode, boolean updateSeekPosition ) {
        int bgColor = TextViewActivity.activeInstance.textView.getBGColor();
        if( hsvMode ) {
            float [] hsv = new float [3];
            Color.colorToHSV(bgColor, hsv);
            // Each setMax comes before its setProgress, because setProgress clamps to the current
            // maximum. A hue of 300 set while the maximum is still 255 would be cut short.
            if ( updateSeekPosition ) {
                bgRedSeek.setMax(360);
                bgRedSeek.setProgress((int) hsv[0]);
                bgGreenSeek.setMax(100);
                bgGreenSeek.setProgress((int) ( hsv[1] * 100 ));
                bgBlueSeek.setMax(100);
                bgBlueSeek.setProgress((int) ( hsv[2] * 100 ));
                // The gray slider shows the HSV value scaled to 0..255, not an average of the
                // channels.
                bgBwSeek.setProgress((int)(hsv[2] * maxChannel));
            }
            int color1, color2;
            // A high byte of exactly 0x01 in MainActivity.showLast selects dark text on light
            // label backgrounds; any other value selects bright text on dark. For example, 0x0105
            // masks to 0x0100 and matches.
            if( (MainActivity.showLast & 0xff00 ) == 0x100 ) {
                color1 = 0xff3f3f3f;
                color2 = 0xffe5e5e5;
            } else {
                color1 = 0xffffffff;
                color2 = 0xff333333;
            }
            bgRedLabel.setTextColor(color1);
            bgGreenLabel.setTextColor(color1);
            bgBlueLabel.setTextColor(color1);
            // Each label is its resource string, a newline, ":#" and the bar's number. Saturation
            // and value are truncated percentages, so 0.999 shows 99.
            bgRedLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.hsv1) + "\n:#" + String.valueOf((int) hsv[0]), color1));
            bgGreenLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.hsv2) + "\n:#" + String.valueOf((int) ( hsv[1] * 100 )), color1));
            bgBlueLabel.setText( AppUtils.styleTitleWithColor(resources.getString(R.string.hsv3) + "\n:#" + String.valueOf((int) ( hsv[2] * 100 )), color1));
            bgRedLabel.setBackgroundColor(color2);
            bgGreenLabel.setBackgroundColor(color2);
            bgBlueLabel.setBackgroundColor(color2);
            // Black and white labels show the same number, HSV value times 255 truncated.
            bgBlackLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.black) + "\n:#" + String.valueOf((int) (hsv[2] * maxChannel)), Color.BLACK));
            bgWhiteLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.white) + "\n:#" + String.valueOf((int) (hsv[2] * maxChannel)), Color.WHITE));
        } else {
            // HSV is still computed in RGB mode, because the gray slider and gray labels use its
            // value component.
            float[] hsv = new float [3];
            Color.colorToHSV(bgColor, hsv);
            if ( updateSeekPosition ) {
                // The maximum is raised back to 255 before setting progress, since HSV mode may
                // have left it at 100.
                bgRedSeek.setMax(maxChannel);
                bgGreenSeek.setMax(maxChannel);
                bgBlueSeek.setMax(maxChannel);
                bgRedSeek.setProgress(Color.red(bgColor));
                bgGreenSeek.setProgress(Color.green(bgColor));
                bgBlueSeek.setProgress(Color.blue(bgColor));
                bgBwSeek.setProgress((int)(hsv[2] * maxChannel));
            }
            int color1, color2, color3, color4, color5, color6;
            // The same showLast test chooses darker channel colors on pale tints, or pure channel
            // colors on dark tints.
            if( (MainActivity.showLast & 0xff00 ) == 0x100 ) {
                color1 = 0xffa00000;
                color2 = 0xff00a000;
                color3 = 0xff0000a0;
                color4 = 0xffffe5e5;
                color5 = 0xffe5ffe5;
                color6 = 0xffe5e5ff;
            } else {
                color1 = 0xffff0000;
                color2 = 0xff00ff00;
                color3 = 0xff0000ff;
                color4 = 0xff330000;
                color5 = 0xff003300;
                color6 = 0xff000033;
            }
            bgRedLabel.setTextColor(color1);
            bgGreenLabel.setTextColor(color2);
            bgBlueLabel.setTextColor(color3);
            bgRedLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.red) + "\n:#" + String.valueOf(Color.red(bgColor)), color1));
            bgGreenLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.green) + "\n:#" + String.valueOf(Color.green(bgColor)), color2));
            bgBlueLabel.setText( AppUtils.styleTitleWithColor(resources.getString(R.string.blue) + "\n:#" + String.valueOf(Color.blue(bgColor)), color3));
            bgRedLabel.setBackgroundColor(color4);
            bgGreenLabel.setBackgroundColor(color5);
            bgBlueLabel.setBackgroundColor(color6);
            bgBlackLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.black) + "\n:#" + String.valueOf((int) (hsv[2] * maxChannel)), Color.BLACK));
            bgWhiteLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.white) + "\n:#" + String.valueOf((int) (hsv[2] * maxChannel)), Color.WHITE));
        }
    }

    /**
     * Opens the help page with ACTION_VIEW. CLEAR_TOP and NO_ANIMATION are set on the intent.
     */
    public void goHelp(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/color-setup"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Mirrors refreshBgControls for the text color, driving the text bars, labels and gray slider.
     */
    void refreshTextControls( boolean hsvMode, boolean updateSeekPosition ) {
        int textColor = TextViewActivity.activeInstance.textView.getColor();
        if( hsvMode ) {
            float [] hsv = new float [3];
            Color.colorToHSV( textColor, hsv );
            // As for the background, each setMax comes before its setProgress so the new value is
            // not clamped by the old scale.
            if ( updateSeekPosition ) {
                textRedSeek.setMax(360);
                textRedSeek.setProgress((int) hsv[0]);
                textGreenSeek.setMax(100);
                textGreenSeek.setProgress((int) ( hsv[1] * 100 ));
                textBlueSeek.setMax(100);
                textBlueSeek.setProgress((int) ( hsv[2] * 100 ));
                textBwSeek.setProgress((int)(hsv[2] * maxChannel));
            }
            int color1, color2;
            if( (MainActivity.showLast & 0xff00 ) == 0x100 ) {
                color1 = 0xff3f3f3f;
                color2 = 0xffe5e5e5;
            } else {
                color1 = 0xffffffff;
                color2 = 0xff333333;
            }
            textRedLabel.setTextColor(color1);
            textGreenLabel.setTextColor(color1);
            textBlueLabel.setTextColor(color1);
            textRedLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.hsv1) + "\n:#" + String.valueOf((int) hsv[0]), color1));
            textGreenLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.hsv2) + "\n:#" + String.valueOf((int) ( hsv[1] * 100 )), color1));
            textBlueLabel.setText( AppUtils.styleTitleWithColor(resources.getString(R.string.hsv3) + "\n:#" + String.valueOf((int) ( hsv[2] * 100 )), color1));
            textRedLabel.setBackgroundColor(color2);
            textGreenLabel.setBackgroundColor(color2);
            textBlueLabel.setBackgroundColor(color2);
            textBlackLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.black) + "\n:#" + String.valueOf((int) (hsv[2] * maxChannel)), Color.BLACK));
            textWhiteLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.white) + "\n:#" + String.valueOf((int) (hsv[2] * maxChannel)), Color.WHITE));
        } else {
            float[] hsv = new float [3];
            Color.colorToHSV(textColor, hsv);
            // Maximums return to 255 before the RGB channel values are applied.
            if ( updateSeekPosition ) {
                textRedSeek.setMax(maxChannel);
                textGreenSeek.setMax(maxChannel);
                textBlueSeek.setMax(maxChannel);
                textRedSeek.setProgress(Color.red(textColor));
                textGreenSeek.setProgress(Color.green(textColor));
                textBlueSeek.setProgress(Color.blue(textColor));
                textBwSeek.setProgress((int)(hsv[2] * maxChannel));
            }
            int color1, color2, color3, color4, color5, color6;
            if( (MainActivity.showLast & 0xff00 ) == 0x100 ) {
                color1 = 0xffa00000;
                color2 = 0xff00a000;
                color3 = 0xff0000a0;
                color4 = 0xffffe5e5;
                color5 = 0xffe5ffe5;
                color6 = 0xffe5e5ff;
            } else {
                color1 = 0xffff0000;
                color2 = 0xff00ff00;
                color3 = 0xff0000ff;
                color4 = 0xff330000;
                color5 = 0xff003300;
                color6 = 0xff000033;
            }
            textRedLabel.setTextColor(color1);
            textGreenLabel.setTextColor(color2);
            textBlueLabel.setTextColor(color3);
            textRedLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.red) + "\n:#" + String.valueOf(Color.red(textColor)), color1));
            textGreenLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.green) + "\n:#" + String.valueOf(Color.green(textColor)), color2));
            textBlueLabel.setText( AppUtils.styleTitleWithColor(resources.getString(R.string.blue) + "\n:#" + String.valueOf(Color.blue(textColor)), color3));
            textRedLabel.setBackgroundColor(color4);
            textGreenLabel.setBackgroundColor(color5);
            textBlueLabel.setBackgroundColor(color6);
            textBlackLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.black) + "\n:#" + String.valueOf((int) (hsv[2] * maxChannel)), Color.BLACK));
            textWhiteLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.white) + "\n:#" + String.valueOf((int) (hsv[2] * maxChannel)), Color.WHITE));
        }
    }

    /**
     * Feeds the grid with preset background/foreground pairs. Both arrays are indexed by position,
     * and getCount uses only the background array, so the two arrays must stay the same length.
     */
    class ColorGridAdapter extends BaseAdapter {
        private int swatchBgColors[] = {0xff000000, 0xffffffff, 0xffffffff, 0xff000000, 0xff000032, 0xffd9d9db, 0xffebf3f6, 0xff323232, 0xff003200, 0xffa4c6cf, 0xfffeeaf3, 0xff320032};
        private int [] swatchFgColors = { 0xffffffff, 0xff000000, 0xff444444, 0xffcccccc, 0xffdddddd, 0xff444444, 0xff444444, 0xffdddddd, 0xffdddddd, 0xff444444, 0xff444444, 0xffdddddd };
        /**
         * -1 is passed through to ColorButtonView unless the screen is under 7 inches and in
         * landscape. In that case the width of the resicon drawable is used.
         */
        int swatchWidth = -1;
        public ColorGridAdapter() {
            if( MainActivity.screenInches < 7 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                swatchWidth = BitmapFactory.decodeResource(ColorSetupActivity.this.getResources(), R.drawable.resicon).getWidth();
            }
        }
        public int getCount() {
            return swatchBgColors.length;
        }


        /**
         * The grid only needs views, so item and id lookups return placeholders.
         */
        public Object getItem(int pos) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * New buttons are created only when there is no view to recycle. setColors runs on every
         * bind, so a recycled button shows the swatch of its new position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ColorButtonView buttonView;
            if( convertView == null ) {
                buttonView = new ColorButtonView(ColorSetupActivity.this, flipper != null, true, swatchWidth, -1) {
                    @Override
                    public void onClick(View v) {
                        if( TextViewActivity.activeInstance != null ) {
                            int r = Color.red(fillColor);
                            int g = Color.green(fillColor);
                            int b = Color.blue(fillColor);
                            if (bgHsvCheck.isChecked()) {
                                TextViewActivity.activeInstance.textView.setHsvColor(textColor, r, g, b, true);
                            } else {
                                TextViewActivity.activeInstance.textView.setColorFromSpec(textColor, "#ff" + AppUtils.toHexByte(r) + AppUtils.toHexByte(g) + AppUtils.toHexByte(b), true);
                            }
                            // a colored swatch leaves gray mode for the background
                            if ((MainActivity.viewFlags & 8) != 0) {
                                // Any channel that differs from another means a colored swatch.
                                // That clears gray mode for the background and warns the user.
                                if (r != g || g != b || r != b) {
                                    bgBwCheck.setChecked(false);
                                    setBgRowsVisible(false);
                                    MainActivity.viewFlags &= ~8;
                                    Toast.makeText(ColorSetupActivity.this, R.string.bgiscolor, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Bar positions and labels for both targets are refreshed only when
                        // halfScale is false.
                        if (!halfScale) {
                            refreshBgControls(bgHsvCheck.isChecked(), true);
                            refreshTextControls(textHsvCheck.isChecked(), true);
                        }
                    }
                };
            } else {
                buttonView = (ColorButtonView) convertView;
            }
            buttonView.setColors(swatchBgColors[position], swatchFgColors[position]);
            return buttonView;
        }
    }

    /**
     * Returns to the first page and clears the stored page bits to 0.
     */
    public void prev(View view) {
        showPreviousPage();
        MainActivity.colorIdx &= ~15;
    }

    /**
     * Steps back from the third page and records page 1.
     */
    public void prev2(View view) {
        showPreviousPage();
        MainActivity.colorIdx = (MainActivity.colorIdx &~ 15) | 1;
    }

    /**
     * The background controls are refreshed in the mode given by the spec prefix before the
     * background page is shown. Page 1 is then recorded.
     */
    public void adv(View view) {
        if (TextViewActivity.activeInstance.textView.colorSpec.startsWith("hsv#"))
            refreshBgControls(true, true);
        else
            refreshBgControls(false, true);
        showNextPage();
        MainActivity.colorIdx = (MainActivity.colorIdx &~ 15) | 1;
    }

    /**
     * The text controls are refreshed in the mode given by bit 4 before the text page is shown.
     * Page 2 is then recorded.
     */
    public void adv2(View view) {
        if ((MainActivity.viewFlags & 4) != 0) {
            refreshTextControls(true, true);
        } else {
            refreshTextControls(false, true);
        }
        showNextPage();
        MainActivity.colorIdx = (MainActivity.colorIdx &~ 15) | 2;
    }


    /**
     * Landscape uses the y-axis flip animations, and portrait the default ones. Both animations
     * are set before showNext so they apply to this change.
     */
    private void showNextPage() {
        Animation flipInAnim, flipOutAnim;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            flipInAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
            flipOutAnim = AnimationUtils.loadAnimation(this, R.anim.flipout_y);
        } else {
            flipInAnim = AnimationUtils.loadAnimation(this, R.anim.flipin);
            flipOutAnim = AnimationUtils.loadAnimation(this, R.anim.flipout);
        }
        flipper.setInAnimation(flipInAnim);
        flipper.setOutAnimation(flipOutAnim);
        flipper.showNext();
    }

    /**
     * The reverse animations are chosen the same way before showPrevious.
     */
    private void showPreviousPage() {
        Animation flipInAnim, flipOutAnim;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            flipInAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
            flipOutAnim = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y);
        } else {
            flipInAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
            flipOutAnim = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
        }
        flipper.setInAnimation(flipInAnim);
        flipper.setOutAnimation(flipOutAnim);
        flipper.showPrevious();

    }

    /**
     * Closes the screen. The settings are saved by onPause on the way out.
     */
    public void cls( View view ) {
        finish();
    }
}
