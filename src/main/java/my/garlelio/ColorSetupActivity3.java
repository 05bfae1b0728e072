/*
 * Lets the user edit the background colour and the text colour of the reader held in
 * TextRecycleViewActivity.instance, using a ViewFlipper of pages with swatches, sliders and check
 * boxes. Each user slider move, swatch click or box toggle sends the new colour to that instance
 * at once and then calls updateBgLabels or updateTextLabels to redraw the slider labels. Mode
 * state lives in static fields of MainActivity: colorFlags bit 4 marks text HSV mode, bit 8
 * background gray mode and bit 16 text gray mode, and the low four bits of colorIdx hold the shown
 * page. onCreate must run first, because every handler uses the views and the resources field it
 * sets. Preferences are saved on pause and on back, and an ad banner follows window focus.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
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

@SuppressLint("NewApi")
public class ColorSetupActivity3 extends Activity {

    /**
     * Cached in onCreate before any label update; updateBgLabels and updateTextLabels read strings
     * through it and fail if called earlier.
     */
    Resources resources;
    /**
     * Created by startAd when the window gains focus and dropped when it loses focus; it may be
     * null at any other time, so each use checks for null.
     */
    AdBannerManager adBanner;
    View decorView;//최상위 뷰
    ViewFlipper flipper;
    /**
     * Each background bar ("bg") has a twin text bar ("text"). The red, green and blue bars share
     * their ranges between RGB (0..255 each) and HSV (hue 0..360, saturation and value 0..100);
     * the Bw bars always span 0..255.
     */
    SeekBar bgRedBar, textRedBar, bgGreenBar, textGreenBar, bgBlueBar, textBlueBar, bgBwBar, textBwBar;
    TextView bgRedLabel, bgGreenLabel, bgBlueLabel, textRedLabel, textGreenLabel, textBlueLabel, bgBlackLabel, bgWhiteLabel, textBlackLabel, textWhiteLabel;
    /**
     * The Hsv boxes pick how the three bars are read. The Bw boxes switch to a single gray bar and
     * hide the matching Hsv box.
     */
    CheckBox bgHsvCheck, textHsvCheck, bgBwCheck, textBwCheck;
    /**
     * Row containers whose visibility setBgSlidersVisible and setTextSlidersVisible switch between
     * the three colour rows and the single gray row.
     */
    View bgRedRow, textRedRow, bgGreenRow, textGreenRow, bgBlueRow, textBlueRow, bgBwRow, textBwRow;
    /**
     * Ad container, made visible at the end of onCreate; startAd passes it to AdBannerManager, so
     * focus changes before onCreate finishes would find it unset.
     */
    ViewGroup garleLio;
    /**
     * Upper bound for the text RGB bars; the background bars use the literal 255 instead.
     */
    final int maxChannel = 255;

    /**
     * Chooses a vertical-axis flip (the _y animations) in landscape and the plain flip otherwise,
     * then advances the flipper. The flipper must be non-null here.
     */
    private void showNextPage() {
        Animation animationIn;
        Animation animationOut;
        // Orientation is read on each call rather than cached, so a rotation picks the matching
        // animation the next time.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            animationIn = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
            animationOut = AnimationUtils.loadAnimation(this, R.anim.flipout_y);
        } else {
            animationIn = AnimationUtils.loadAnimation(this, R.anim.flipin);
            animationOut = AnimationUtils.loadAnimation(this, R.anim.flipout);
        }
        flipper.setInAnimation(animationIn);
        flipper.setOutAnimation(animationOut);
        flipper.showNext();
    }

    /**
     * Mirror of showNextPage, using the reverse animations to go back one page.
     */
    private void showPreviousPage() {
        Animation animationIn;
        Animation animationOut;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            animationIn = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
            animationOut = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y);
        } else {
            animationIn = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
            animationOut = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
        }
        flipper.setInAnimation(animationIn);
        flipper.setOutAnimation(animationOut);
        flipper.showPrevious();
    }

    /**
     * True shows only the gray row and hides the red, green and blue rows; false does the
     * opposite. Visibility is GONE, not INVISIBLE, so the hidden rows take no space.
     */
    private void setBgSlidersVisible(boolean z) {
        if (z) {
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

    /**
     * Same switch as setBgSlidersVisible, applied to the text rows.
     */
    private void setTextSlidersVisible(boolean z) {
        if (z) {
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
     * Sets the background to the gray level value (0..255), then redraws labels, hides the HSV box
     * and shows only the gray row. Bit 8 in colorFlags records gray mode so onCreate can restore
     * it.
     */
    private void applyBgBw(int value) {
        // The first argument passed on to the apply methods is read from the reader's textColor
        // field.
        int bgColor = TextRecycleViewActivity.instance.textColor;
        // With HSV mode on, the same value is sent as hue, saturation and value; otherwise it
        // becomes an opaque RGB string with three equal channels, for example 128 gives "#ff" plus
        // three copies of toHexByte(128).
        if ((bgHsvCheck.isChecked())) {
            TextRecycleViewActivity.instance.applyBackgroundHsv(bgColor, value, value, value, true);
            updateBgLabels(true, true);
        } else {
            TextRecycleViewActivity.instance.applyBackgroundColor(bgColor, "#ff" + AppUtils.toHexByte(value) + AppUtils.toHexByte(value) + AppUtils.toHexByte(value));
            updateBgLabels(false, true);
        }
        // INVISIBLE rather than GONE keeps the box's space in the layout while gray mode is
        // active.
        bgHsvCheck.setVisibility(View.INVISIBLE);
        setBgSlidersVisible(true);
        MainActivity.colorFlags |= 8;
    }

    /**
     * Text counterpart of applyBgBw: applies value to all three text channels, redraws the text
     * labels, shows only the gray row and sets bit 16 of colorFlags.
     */
    private void applyTextBw(int value) {
        if (textHsvCheck.isChecked()) {
            TextRecycleViewActivity.instance.applyTextHsv(value, value, value, true);
            updateTextLabels(true, true);
        } else {
            TextRecycleViewActivity.instance.applyTextRgb(value, value, value);
            updateTextLabels(false, true);
        }

        textHsvCheck.setVisibility(View.INVISIBLE);
        setTextSlidersVisible(true);
        MainActivity.colorFlags |= 16;
    }

    /**
     * Shows the next page.
     */
    @SuppressWarnings("UnusedParameters")
    public void adv(View view) {
        // Refreshes the background labels and bar ranges for the mode stored in backgroundSpec
        // before the page turns, so the next page opens with current values.
        if (TextRecycleViewActivity.instance.backgroundSpec.startsWith("hsv#")) {
            updateBgLabels(true, true);
        } else {
            updateBgLabels(false, true);
        }
        showNextPage();
        // The low four bits of colorIdx hold the ViewFlipper page index that onCreate
        // restores, and the higher bits are kept. For example, 0x30 becomes 0x31. adv stores page
        // 1, adv2 stores page 2, prev stores 0 and prev2 stores 1.
        MainActivity.colorIdx = MainActivity.colorIdx & (~0xf) | 1;
    }

    /**
     * Shows the next page.
     */
    @SuppressWarnings("UnusedParameters")
    public void adv2(View view) {
        // Bit 4 of colorFlags holds text HSV mode, set by the text HSV box listener.
        if ((MainActivity.colorFlags & 4) != 0) {
            updateTextLabels(true, true);
        } else {
            updateTextLabels(false, true);
        }
        showNextPage();
        // Stores page 2 in the low four bits of colorIdx and keeps the upper bits.
        MainActivity.colorIdx = MainActivity.colorIdx & (~0xf) | 2;

    }

    /**
     * Closes this screen.
     */
    public void cls(View view) {
        finish();
    }

    /**
     * Redraws the background labels from the reader's current bgColor. z selects HSV (true) or RGB
     * (false) display. changeSbMax also resets bar ranges and positions; slider callbacks pass
     * false so the bar being dragged is not moved under the finger.
     */
    void updateBgLabels(boolean z, boolean changeSbMax) {
        String str;
        int backColor = TextRecycleViewActivity.instance.bgColor;
        float[] hsv = new float[3];
        // Color.colorToHSV fills hue in 0..360 and saturation and value in 0..1; the code scales
        // and truncates these to ints for the bars and labels.
        Color.colorToHSV(backColor, hsv);

        int fgColor;
        int bgColor2;
        int fgColor3;
        int bgColor2_1;
        int bgColor3;
        int fgColor2;
        int fgColor2_1;
        if (z) {
            int r1;
            int r2;
            int r3;
            // In HSV mode the red bar shows hue and the green and blue bars show saturation and
            // value as percents. For example, saturation 0.5 gives progress 50, and value 0.5 puts
            // the gray bar at (int)(0.5*255) = 127.
            if (changeSbMax) {
                bgRedBar.setMax(360);
                r1 = (int) hsv[0];
                // setProgress from code reports fromUser false, so the slider listeners ignore it
                // and no colour is applied back.
                bgRedBar.setProgress(r1);
                bgGreenBar.setMax(100);
                r2 = (int) (hsv[1] * 100);
                bgGreenBar.setProgress(r2);

                bgBlueBar.setMax(100);
                r3 = (int) (hsv[2] * 100);
                bgBlueBar.setProgress(r3);
                bgBwBar.setProgress((int) (hsv[2] * 0xff));
            }
            // When the second byte of MainActivity.showLast equals 1, labels get text 0xff3f3f3f
            // on 0xffe5e5e5; otherwise white text on 0xff333333. The same test picks the RGB
            // palette below.
            r1 = MainActivity.showLast;
            if ((r1 & 0xff00) == 0x100) {
                fgColor2_1 = 0xff3f3f3f;
                fgColor2 = 0xffe5e5e5;
            } else {
                fgColor2_1 = Color.WHITE;
                fgColor2 = 0xff333333;
            }
            bgRedLabel.setTextColor(fgColor2_1);
            bgGreenLabel.setTextColor(fgColor2_1);
            bgBlueLabel.setTextColor(fgColor2_1);
            // Each label is a string resource, a newline and ":#" followed by the decimal reading;
            // hue stays in degrees, and saturation and value are percents.
            str = resources.getString(R.string.hsv1) + "\n:#" + String.valueOf((int) hsv[0]);
            bgRedLabel.setText(AppUtils.styleTitleWithColor(str, fgColor2_1));
            bgGreenLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.hsv2) + "\n:#" + String.valueOf((int) (hsv[1] * 100)), fgColor2_1));
            bgBlueLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.hsv3) + "\n:#" + String.valueOf((int) (hsv[2] * 100)), fgColor2_1));
            bgRedLabel.setBackgroundColor(fgColor2);
            bgGreenLabel.setBackgroundColor(fgColor2);
            bgBlueLabel.setBackgroundColor(fgColor2);
            // The black and white labels show the value component scaled to 0..255, the same
            // number given to the gray bar.
            bgBlackLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.black) + "\n:#" + String.valueOf((int) (hsv[2] * 0xff)), Color.BLACK));
            bgWhiteLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.white) + "\n:#" + String.valueOf((int) (hsv[2] * 0xff)), Color.WHITE));
        } else {
            int r1;
            int r2;
            int r3;
            // RGB mode: all three bars get range 0..255 and show the raw channels of bgColor, for
            // example 0xff336699 gives 51, 102 and 153.
            if (changeSbMax) {
                bgRedBar.setMax(255);
                bgGreenBar.setMax(255);
                bgBlueBar.setMax(255);
                r1 = Color.red(backColor);
                bgRedBar.setProgress(r1);
                r2 = Color.green(backColor);
                bgGreenBar.setProgress(r2);
                r3 = Color.blue(backColor);
                bgBlueBar.setProgress(r3);
                bgBwBar.setProgress((int) (hsv[2] * 0xff));
            }
            // Picks per-channel label colours. When the second byte of showLast is 1, darker
            // channel text sits on a pale tint; otherwise pure red, green and blue sit on a dark
            // tint.
            r1 = MainActivity.showLast;
            if ((r1 & 0xff00) == 0x100) {
                fgColor3 = -0x600000;
                fgColor = 0xff00a000;
                fgColor2_1 = 0xff0000a0;
                bgColor2 = 0xffffe5e5;
                bgColor2_1 = 0xffe5ffe5;
                bgColor3 = 0xffe5e5ff;
            } else {
                fgColor3 = Color.RED;
                fgColor = Color.GREEN;
                fgColor2_1 = Color.BLUE;
                bgColor2 = 0xff330000;
                bgColor2_1 = 0xff003300;
                bgColor3 = 0xff000033;
            }
            bgRedLabel.setTextColor(fgColor3);
            bgGreenLabel.setTextColor(fgColor);
            bgBlueLabel.setTextColor(fgColor2_1);
            bgRedLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.red) + "\n:#" + String.valueOf(Color.red(backColor)), fgColor3));
            bgGreenLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.green) + "\n:#" + String.valueOf(Color.green(backColor)), fgColor));
            bgBlueLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.blue) + "\n:#" + String.valueOf(Color.blue(backColor)), fgColor2_1));
            bgRedLabel.setBackgroundColor(bgColor2);
            bgGreenLabel.setBackgroundColor(bgColor2_1);
            bgBlueLabel.setBackgroundColor(bgColor3);
            bgBlackLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.black) + "\n:#" + String.valueOf((int) (hsv[2] * 0xff)), Color.BLACK));
            bgWhiteLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.white) + "\n:#" + String.valueOf((int) (hsv[2] * 0xff)), Color.WHITE));
        }
    }

    /**
     * Opens a fixed help page in a viewer activity via ACTION_VIEW, with CLEAR_TOP and no
     * transition animation.
     */
    public void goHelp(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/221055585003"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Text counterpart of updateBgLabels, reading the reader's textColor; z and changeSbMax mean
     * the same as there, and the RGB ranges use maxChannel.
     */
    void updateTextLabels(boolean z, boolean changeSbMax) {
        int textColor = TextRecycleViewActivity.instance.textColor;
        // The black and white label titles are loaded once here and shared by both branches.
        String backColor = resources.getString(R.string.black);
        String whiteColor = resources.getString(R.string.white);
        float[] hsv = new float[3];
        Color.colorToHSV(textColor, hsv);

        int fgColor;
        int bgColor2;
        int fgColor3;
        int r2;
        int r3;
        if (z) {
            int r1;
            if (changeSbMax) {
                textRedBar.setMax(360);
                r1 = (int) hsv[0];
                textRedBar.setProgress(r1);
                textGreenBar.setMax(100);
                r2 = (int) (hsv[1] * 100);
                textGreenBar.setProgress(r2);
                textBlueBar.setMax(100);
                r3 = (int) (hsv[2] * 100);
                textBlueBar.setProgress(r3);
                textBwBar.setProgress((int) (hsv[2] * 0xff));
            }

            // Same showLast test as in updateBgLabels, choosing a shared HSV label colour pair.
            r1 = MainActivity.showLast;
            if ((r1 & 0xff00) == 0x100) {
                fgColor3 = 0xff3f3f3f;
                fgColor = 0xffe5e5e5;
            } else {
                fgColor3 = Color.WHITE;
                fgColor = 0xff333333;
            }
            textRedLabel.setTextColor(fgColor3);
            textGreenLabel.setTextColor(fgColor3);
            textBlueLabel.setTextColor(fgColor3);
            String str = resources.getString(R.string.hsv1) + "\n:#" + String.valueOf((int) hsv[0]);
            textRedLabel.setText(AppUtils.styleTitleWithColor(str, fgColor3));
            textGreenLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.hsv2) + "\n:#" + String.valueOf((int) (hsv[1] * 100)), fgColor3));
            textBlueLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.hsv3) + "\n:#" + String.valueOf((int) (hsv[2] * 100)), fgColor3));
            textRedLabel.setBackgroundColor(fgColor);
            textGreenLabel.setBackgroundColor(fgColor);
            textBlueLabel.setBackgroundColor(fgColor);

            textBlackLabel.setText(AppUtils.styleTitleWithColor(backColor + "\n:#" + String.valueOf((int) (hsv[2] * 0xff)), Color.BLACK));
            textWhiteLabel.setText(AppUtils.styleTitleWithColor(whiteColor + "\n:#" + String.valueOf((int) (hsv[2] * 0xff)), Color.WHITE));
        } else {
            int r1;
            if (changeSbMax) {
                // In RGB mode each text bar spans 0..maxChannel and takes the matching channel of
                // textColor.
                textRedBar.setMax(maxChannel);
                textGreenBar.setMax(maxChannel);
                textBlueBar.setMax(maxChannel);
                r1 = Color.red(textColor);
                textRedBar.setProgress(r1);
                r2 = Color.green(textColor);
                textGreenBar.setProgress(r2);
                r3 = Color.blue(textColor);
                textBlueBar.setProgress(r3);
                textBwBar.setProgress((int) (hsv[2] * 0xff));
            }
            // r2, r3 and r4 are reused here as label colours, no longer bar positions.
            r1 = MainActivity.showLast;
            int r4;
            if ((r1 & 0xff00) == 0x100) {
                fgColor3 = -0x600000;
                fgColor = 0xff00a000;
                r2 = 0xff0000a0;
                bgColor2 = 0xffffe5e5;
                r3 = 0xffe5ffe5;
                r4 = 0xffe5e5ff;
            } else {
                fgColor3 = Color.RED;
                fgColor = Color.GREEN;
                r2 = Color.BLUE;
                bgColor2 = 0xff330000;
                r3 = 0xff003300;
                r4 = 0xff000033;
            }
            textRedLabel.setTextColor(fgColor3);
            textGreenLabel.setTextColor(fgColor);
            textBlueLabel.setTextColor(r2);
            textRedLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.red) + "\n:#" + String.valueOf(Color.red(textColor)), fgColor3));
            textGreenLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.green) + "\n:#" + String.valueOf(Color.green(textColor)), fgColor));
            textBlueLabel.setText(AppUtils.styleTitleWithColor(resources.getString(R.string.blue) + "\n:#" + String.valueOf(Color.blue(textColor)), r2));
            textRedLabel.setBackgroundColor(bgColor2);
            textGreenLabel.setBackgroundColor(r3);
            textBlueLabel.setBackgroundColor(r4);

            // Value times maxChannel (255) matches the position given to textBwBar above.
            textBlackLabel.setText(AppUtils.styleTitleWithColor(backColor + "\n:#" + String.valueOf((int) (hsv[2] * maxChannel)), Color.BLACK));
            textWhiteLabel.setText(AppUtils.styleTitleWithColor(whiteColor + "\n:#" + String.valueOf((int) (hsv[2] * maxChannel)), Color.WHITE));
        }
    }

    @Override
    public void onBackPressed() {
        // Saves before super.onBackPressed finishes the activity, so a back press stores the
        // latest choices.
        MainActivity.savePreferences(this);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Without a reader instance there is nothing to colour; the screen shows a toast and
        // closes before any view is built, so every later step may read the instance.
        super.onCreate(bundle);
        if (TextRecycleViewActivity.instance == null) {
            Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The theme is applied before setContentView so the inflated layout uses it.
        AppUtils.applyTheme(this, true);

        // Larger screens get wider layouts: 10 inches and up uses the sw720dp layout, 7 to under
        // 10 uses sw600dp, and anything smaller uses the default.
        if (MainActivity.screenInches >= 10) {
            setContentView(R.layout.colorsheme_sw720dp);
        } else if (MainActivity.screenInches >= 7) {
            setContentView(R.layout.colorsheme_sw600dp);
        } else {
            setContentView(R.layout.colorsheme);
        }

        resources = getResources();
        // A background spec starting with "hsv#" means HSV mode; this value and hsv2 set the first
        // bar ranges and box states below.
        final boolean hsv = TextRecycleViewActivity.instance.backgroundSpec.startsWith("hsv#");
        final boolean hsv2 = (MainActivity.colorFlags & 4) != 0;
        decorView = getWindow().getDecorView();

        // Any positive fullscreenMode hides the status bar. Mode 2 also hides the navigation bar,
        // and onResume applies the same flags again.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.fullscreenMode == 2) {
                // hide the navigation bar again whenever it reappears
                decorView.setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // When the navigation bar shows again its hide flag is cleared, so
                                // the listener hides it again with sticky immersive mode.
                                boolean b = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                                if (b) {
                                    decorView.setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                }
                            }
                        });
            }
        }

        GridView gridview = (GridView) findViewById(R.id.gridview);
        // Swatch grid: each cell is a ColorButtonView made by ColorSwatchAdapter, which sets the
        // background on click.
        gridview.setAdapter(new ColorSwatchAdapter());

        // Each bar's range is fixed here from the starting mode and later reset by updateBgLabels
        // or updateTextLabels when the mode changes.
        bgRedBar = (SeekBar) findViewById(R.id.redsk);
        if (hsv) {
            bgRedBar.setMax(360);
        } else {
            bgRedBar.setMax(255);
        }
        bgRedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // b is the fromUser flag; only real drags apply a colour, so progress set by the label
            // updates does not loop back. The instance is checked again because the reader can be
            // gone by the time of a drag.
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b && TextRecycleViewActivity.instance != null) {
                    int bg = TextRecycleViewActivity.instance.textColor;
                    if (bgHsvCheck.isChecked()) {
                        // The other two bars supply the rest of the colour, so one drag changes
                        // one component and keeps the others. For example, in RGB mode, dragging
                        // red to 255 with green 0 and blue 0 builds "#ff" + toHexByte(255) +
                        // toHexByte(0) + toHexByte(0).
                        TextRecycleViewActivity.instance.applyBackgroundHsv(bg, i, bgGreenBar.getProgress(), bgBlueBar.getProgress(), false);
                        updateBgLabels(true, false);
                    } else {
                        String str = "#ff" + AppUtils.toHexByte(i) + AppUtils.toHexByte(bgGreenBar.getProgress()) + AppUtils.toHexByte(bgBlueBar.getProgress());
                        TextRecycleViewActivity.instance.applyBackgroundColor(bg, str);
                        // changeSbMax false only redraws the labels and leaves the bar positions
                        // alone.
                        updateBgLabels(false, false);
                    }
                }
            }
        });

        bgGreenBar = (SeekBar) findViewById(R.id.greensk);
        if (hsv) {
            bgGreenBar.setMax(100);
        } else {
            bgGreenBar.setMax(255);
        }

        bgGreenBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b && TextRecycleViewActivity.instance != null) {
                    int bg = TextRecycleViewActivity.instance.textColor;
                    if (bgHsvCheck.isChecked()) {
                        TextRecycleViewActivity.instance.applyBackgroundHsv(bg, bgRedBar.getProgress(), i, bgBlueBar.getProgress(), false);
                        updateBgLabels(true, false);
                    } else {
                        String str = "#ff" + AppUtils.toHexByte(bgRedBar.getProgress()) + AppUtils.toHexByte(i) + AppUtils.toHexByte(bgBlueBar.getProgress());
                        TextRecycleViewActivity.instance.applyBackgroundColor(bg, str);
                        updateBgLabels(false, false);
                    }
                }
            }
        });

        bgBlueBar = (SeekBar) findViewById(R.id.bluesk);

        if (hsv) {
            bgBlueBar.setMax(100);
        } else {
            bgBlueBar.setMax(255);
        }

        bgBlueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b && TextRecycleViewActivity.instance != null) {
                    int bg = TextRecycleViewActivity.instance.textColor;
                    if (bgHsvCheck.isChecked()) {
                        TextRecycleViewActivity.instance.applyBackgroundHsv(bg, bgRedBar.getProgress(), bgGreenBar.getProgress(), i, false);
                        updateBgLabels(true, false);
                    } else {
                        String str = "#ff" + AppUtils.toHexByte(bgRedBar.getProgress()) + AppUtils.toHexByte(bgGreenBar.getProgress()) + AppUtils.toHexByte(i);
                        TextRecycleViewActivity.instance.applyBackgroundColor(bg, str);
                        updateBgLabels(false, false);
                    }
                }
            }
        });

        // The background gray bar always spans 0..255, whatever the HSV mode.
        bgBwBar = (SeekBar) findViewById(R.id.bwsk);
        bgBwBar.setMax(255);

        bgBwBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b && TextRecycleViewActivity.instance != null) {
                    int bg = TextRecycleViewActivity.instance.textColor;
                    // A gray level i becomes an opaque colour with three equal channels. It is
                    // shown with RGB labels even when the HSV box is checked.
                    String str = "#ff" + AppUtils.toHexByte(i) + AppUtils.toHexByte(i) + AppUtils.toHexByte(i);
                    TextRecycleViewActivity.instance.applyBackgroundColor(bg, str);
                    updateBgLabels(false, false);
                }
            }
        });
        // The text bars follow bit 4 of colorFlags (hsv2) instead of backgroundSpec.
        textRedBar = (SeekBar) findViewById(R.id.redsk2);
        if (hsv2) {
            textRedBar.setMax(360);
        } else {
            textRedBar.setMax(maxChannel);
        }
        textRedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // Text colour is sent as raw components: hue, saturation and value in HSV mode,
            // otherwise red, green and blue, with the other two read from the sibling bars.
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b && TextRecycleViewActivity.instance != null) {
                    if (textHsvCheck.isChecked()) {
                        TextRecycleViewActivity.instance.applyTextHsv(i, textGreenBar.getProgress(), textBlueBar.getProgress(), false);
                        updateTextLabels(true, false);
                    } else {
                        TextRecycleViewActivity.instance.applyTextRgb(i, textGreenBar.getProgress(), textBlueBar.getProgress());
                        updateTextLabels(false, false);
                    }
                }
            }
        });

        textGreenBar = (SeekBar) findViewById(R.id.greensk2);

        if (hsv2) {
            textGreenBar.setMax(100);
        } else {
            textGreenBar.setMax(maxChannel);
        }
        textGreenBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b && TextRecycleViewActivity.instance != null) {
                    if (textHsvCheck.isChecked()) {
                        TextRecycleViewActivity.instance.applyTextHsv(textRedBar.getProgress(), i, textBlueBar.getProgress(), false);
                        updateTextLabels(true, false);
                    } else {
                        TextRecycleViewActivity.instance.applyTextRgb(textRedBar.getProgress(), i, textBlueBar.getProgress());
                        updateTextLabels(false, false);
                    }
                }
            }
        });

        textBlueBar = (SeekBar) findViewById(R.id.bluesk2);

        if (hsv2) {
            textBlueBar.setMax(100);
        } else {
            textBlueBar.setMax(maxChannel);
        }
        textBlueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b && TextRecycleViewActivity.instance != null) {
                    if (textHsvCheck.isChecked()) {
                        TextRecycleViewActivity.instance.applyTextHsv(textRedBar.getProgress(), textGreenBar.getProgress(), i, false);
                        updateTextLabels(true, false);
                    } else {
                        TextRecycleViewActivity.instance.applyTextRgb(textRedBar.getProgress(), textGreenBar.getProgress(), i);
                        updateTextLabels(false, false);
                    }
                }
            }
        });

        // Text gray bar, fixed at 0..255.
        textBwBar = (SeekBar) findViewById(R.id.bwsk2);
        textBwBar.setMax(255);

        textBwBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // Applies i to all three text channels, for example 200 gives (200, 200, 200).
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b && TextRecycleViewActivity.instance != null) {
                    TextRecycleViewActivity.instance.applyTextRgb(i, i, i);
                    updateTextLabels(false, false);
                }
            }
        });
        // The rows are looked up after the bar listeners are set, but before any code that toggles
        // their visibility.
        bgRedRow = findViewById(R.id.redll);
        textRedRow = findViewById(R.id.redll2);
        bgGreenRow = findViewById(R.id.greenll);
        textGreenRow = findViewById(R.id.greenll2);
        bgBlueRow = findViewById(R.id.bluell);
        textBlueRow = findViewById(R.id.bluell2);
        bgBwRow = findViewById(R.id.bwll);
        textBwRow = findViewById(R.id.bwll2);

        bgRedLabel = (TextView) findViewById(R.id.redn);
        bgGreenLabel = (TextView) findViewById(R.id.greenn);
        bgBlueLabel = (TextView) findViewById(R.id.bluen);
        textRedLabel = (TextView) findViewById(R.id.redn2);
        textGreenLabel = (TextView) findViewById(R.id.greenn2);
        textBlueLabel = (TextView) findViewById(R.id.bluen2);
        bgHsvCheck = findViewById(R.id.hsvck);
        textHsvCheck = findViewById(R.id.hsvck2);
        bgBwCheck = findViewById(R.id.bwck);
        textBwCheck = findViewById(R.id.bwck2);
        bgBlackLabel = (TextView) findViewById(R.id.blackLabel);
        textBlackLabel = findViewById(R.id.blackLabel2);
        bgWhiteLabel = (TextView) findViewById(R.id.whiteLabel);
        textWhiteLabel = findViewById(R.id.whiteLabel2);
        // The box is checked before its listener is attached, so startup does not rewrite
        // backgroundSpec or redraw labels twice.
        bgHsvCheck.setChecked(hsv);
        bgHsvCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Labels and bar ranges switch at once, before the spec is changed.
                updateBgLabels(isChecked, true);
                if (TextRecycleViewActivity.instance != null) {
                    String str = TextRecycleViewActivity.instance.backgroundSpec;

                    if (isChecked) {
                        // Turning HSV on adds "hsv" to the front, for example "#ff112233" becomes
                        // "hsv#ff112233". It stops on null or a spec that already has the prefix.
                        if (str == null || str.startsWith("hsv#")) return;
                        TextRecycleViewActivity.instance.backgroundSpec = "hsv" + str;
                    } else {
                        if (str == null || !str.startsWith("hsv#")) return;
                        // Turning HSV off removes the three-letter prefix, giving back "#ff112233"
                        // from the example above.
                        TextRecycleViewActivity.instance.backgroundSpec = str.substring(3);
                    }
                }
            }
        });
        // As with the background box, the state is set before the listener exists so no flag write
        // happens at startup.
        textHsvCheck.setChecked(hsv2);
        textHsvCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTextLabels(isChecked, true);
                // Only bit 4 of colorFlags changes; the gray-mode bits 8 and 16 stay as they are.
                MainActivity.colorFlags = isChecked ? (MainActivity.colorFlags | 4) : (MainActivity.colorFlags & (~4));
            }
        });

        // Restores gray mode from bit 8. setChecked runs before the gray box listener is attached
        // below, so restoring does not apply a gray colour or show a toast.
        if ((MainActivity.colorFlags & 8) != 0) {
            bgBwCheck.setChecked(true);
            bgHsvCheck.setVisibility(View.INVISIBLE);
            setBgSlidersVisible(true);
        } else {
            setBgSlidersVisible(false);
        }
        // Same restore for text gray mode from bit 16.
        if ((MainActivity.colorFlags & 16) != 0) {
            textBwCheck.setChecked(true);
            textHsvCheck.setVisibility(View.INVISIBLE);
            setTextSlidersVisible(true);
        } else {
            setTextSlidersVisible(false);
        }

        // Checking gray mode reduces the background to one gray level and applies it. Unchecking
        // shows the HSV box and colour rows again, redraws labels in the HSV box's mode and clears
        // bit 8.
        bgBwCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The gray level is the brightest of the three channels, for example (200, 40,
                    // 90) becomes 200. The toast fires when any channel differs from that maximum
                    // before the gray is applied.
                    int bgColor = TextRecycleViewActivity.instance.bgColor;
                    int r = Color.red(bgColor);
                    int g = Color.green(bgColor);
                    int b = Color.blue(bgColor);
                    int avg = Math.max(Math.max(r, g), b);
                    if (r != g || r != avg || b != avg) {
                        Toast.makeText(ColorSetupActivity3.this, R.string.bgisbw, Toast.LENGTH_SHORT).show();
                    }
                    applyBgBw(avg);
                } else {
                    bgHsvCheck.setVisibility(View.VISIBLE);
                    setBgSlidersVisible(false);
                    updateBgLabels(bgHsvCheck.isChecked(), true);
                    MainActivity.colorFlags = MainActivity.colorFlags & (~8);

                }
            }
        });


        // Text version of the gray box handler, using textColor, bit 16 and the textisbw toast.
        textBwCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTextSlidersVisible(isChecked);
                if (isChecked) {
                    int textColor = TextRecycleViewActivity.instance.textColor;
                    int r = Color.red(textColor);
                    int g = Color.green(textColor);
                    int b = Color.blue(textColor);
                    int avg = Math.max(Math.max(r, g), b);
                    if (r != g || r != avg || b != avg) {
                        Toast.makeText(ColorSetupActivity3.this, R.string.textisbw, Toast.LENGTH_SHORT).show();
                    }
                    applyTextBw(avg);
                } else {
                    textHsvCheck.setVisibility(View.VISIBLE);
                    setTextSlidersVisible(false);
                    updateTextLabels(textHsvCheck.isChecked(), true);
                    MainActivity.colorFlags = MainActivity.colorFlags & (~16);
                }
            }
        });

        // flipper stays null when this view is not a ViewFlipper; the swatch adapter passes
        // flipper != null to each ColorButtonView.
        View childAt = findViewById(R.id.flipper);
        if (childAt instanceof ViewFlipper) {
            flipper = (ViewFlipper) childAt;
            // Restores the page that adv, adv2, prev and prev2 stored in the low four bits of
            // colorIdx.
            flipper.setDisplayedChild(MainActivity.colorIdx & 0xf);


            // In multi-window portrait the flipper height is set to 150 dp, converted to pixels
            // for this device.
            if (isInMultiWindowMode() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                ViewGroup.LayoutParams layoutParams = childAt.getLayoutParams();
                layoutParams.height = AppUtils.dpToPixels(this, 150.0F);
                childAt.setLayoutParams(layoutParams);
            }
        }

        // Initial labels and bar positions, after every view field above is assigned.
        updateBgLabels(hsv, true);
        updateTextLabels(hsv2, true);

        // Each move view is optional in the layouts; the null checks skip the ones that are
        // absent.
        View view = findViewById(R.id.move);
        if (null != view) view.setBackgroundResource(AppUtils.getCoverDrawableId());
        view = findViewById(R.id.move2);
        if (null != view) view.setBackgroundResource(AppUtils.getPrimaryDrawable());
        view = findViewById(R.id.move3);
        if (null != view) view.setBackgroundResource(AppUtils.getCoverDrawableId());
        view = findViewById(R.id.move4);
        if (null != view) view.setBackgroundResource(AppUtils.getPrimaryDrawable());

        // The ad container becomes visible here; the banner itself starts only in
        // onWindowFocusChanged.
        garleLio = findViewById(R.id.garlelio);
        garleLio.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending banner work; adBanner may already be null after a focus loss.
        if (adBanner != null) adBanner.cancelPending();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on every pause, so changes survive when the activity is left without a back press.
        MainActivity.savePreferences(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the reader's orientation setting, and the stored brightness is applied each time
        // the screen returns.
        ShareUtils.applyRequestedOrientation(this, TextRecycleViewActivity.instance);
        AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
        // Sticky immersive mode is applied again on resume, because the system can reset these
        // flags while paused.
        if (MainActivity.fullscreenMode == 2) decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus builds a new banner; losing it cancels and drops the current one, so at
        // most one banner is held.
        if (hasFocus) {
            startAd();
        } else if (adBanner != null) {
            adBanner.cancelPending();
            adBanner = null;
        }
    }

    /**
     * Shows the previous page.
     */
    @SuppressWarnings("UnusedParameters")
    public void prev(View view) {
        // prev is used from page 1 and stores page 0.
        showPreviousPage();
        MainActivity.colorIdx = MainActivity.colorIdx & (~0xf);
    }

    /**
     * Shows the previous page.
     */
    @SuppressWarnings("UnusedParameters")
    public void prev2(View view) {
        showPreviousPage();
        // prev2 goes back from page 2 and stores page 1, keeping the upper bits of colorIdx.
        MainActivity.colorIdx = MainActivity.colorIdx & (~0xf) | 1;
    }

    /**
     * Cancels any current banner before a new one is made, so repeated focus gains do not stack
     * banners. It needs garleLio set by onCreate.
     */
    public void startAd() {
        if (adBanner != null) adBanner.cancelPending();
        adBanner = AdBannerManager.getInstance(this, garleLio, true);
        adBanner.resume();
    }

    /**
     * Grid adapter for the preset swatches. Each position i takes its fill from swatchColors[i]
     * and its label colour from swatchTextColors[i].
     */
    class ColorSwatchAdapter extends BaseAdapter {
        /**
         * Both arrays hold 12 entries and are indexed in step; getCount uses this one's length, so
         * the two must stay the same length.
         */
        private int[] swatchColors = {-16777216, -1, -1, -16777216, -16777166, -2500133, -1313802, -13487566, -16764416, -5978417, -70925, -13500366};
        private int[] swatchTextColors = {-0x1, -0x1000000, -0xbbbbbc, -0x333334, -0x222223, -0xbbbbbc, -0xbbbbbc, -0x222223, -0x222223, -0xbbbbbc, -0xbbbbbc, -0x222223};
        /**
         * -1 unless the constructor finds a small screen in landscape, where it takes the
         * custom_color drawable's width.
         */
        int swatchWidth = -1;

        public ColorSwatchAdapter() {
            // Orientation and size are read once, so an adapter built before a rotation keeps its
            // width.
            if (MainActivity.screenInches < 7 && getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.custom_color);
                swatchWidth = bitmap.getWidth();
            }
        }

        public int getCount() {
            return swatchColors.length;
        }

        /**
         * Items carry no model object or id; getView reads the arrays by position.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0L;
        }

        /**
         * Reuses a recycled view when given one and only sets its colours again; the click handler
         * is created once per new view.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            ColorButtonView swatchView;
            if (view == null) {
                swatchView = new ColorButtonView(ColorSetupActivity3.this, flipper != null, true, swatchWidth, -1) {
                    @Override
                    public void onClick(View v) {
                        if (TextRecycleViewActivity.instance != null) {
                            // Splits the swatch's fillColor into channels and applies them as HSV
                            // components or as an opaque RGB string, following the background HSV
                            // box.
                            int r = Color.red(fillColor);
                            int g = Color.green(fillColor);
                            int b = Color.blue(fillColor);
                            if (bgHsvCheck.isChecked()) {
                                TextRecycleViewActivity.instance.applyBackgroundHsv(textColor, r, g, b, true);
                            } else {
                                TextRecycleViewActivity.instance.applyBackgroundColor(textColor, "#ff" + AppUtils.toHexByte(r) + AppUtils.toHexByte(g) + AppUtils.toHexByte(b));
                            }
                            // A swatch is gray only when all three channels are equal; for example
                            // (10, 20, 30) in gray mode leaves gray mode and shows the bgiscolor
                            // toast.
                            if ((MainActivity.colorFlags & 8) != 0 && (r != g || g != b || r != b)) {//흑백모드에서 아닌색이 선택된 경우
                                // setChecked(false) also runs the gray box listener set in
                                // onCreate, which shows the HSV box and colour rows again and
                                // redraws the labels.
                                bgBwCheck.setChecked(false);
                                setBgSlidersVisible(false);
                                MainActivity.colorFlags = MainActivity.colorFlags & (~8);
                                Toast.makeText(ColorSetupActivity3.this, R.string.bgiscolor, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // halfScale is a ColorButtonView field; labels for both colours are
                        // redrawn only when it is false.
                        if (!halfScale) {
                            updateBgLabels(bgHsvCheck.isChecked(), true);
                            updateTextLabels(textHsvCheck.isChecked(), true);
                        }
                    }
                };
            } else {
                swatchView = (ColorButtonView) view;
            }
            // Colours are set on every bind, so a recycled view shows the swatch for its new
            // position.
            int i2 = swatchColors[i];
            swatchView.setColors(i2, swatchTextColors[i]);
            return swatchView;
        }
    }
}
