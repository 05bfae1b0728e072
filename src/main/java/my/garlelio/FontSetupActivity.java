/*
 * Lets the user change the reading view's typeface, size, line spacing, padding and text style
 * while a reader activity is open. Most button handlers tick their radio button at once, then show
 * a waiting dialog whose show listener posts the real change to handler. The change therefore runs
 * after the dialog appears, and the posted step ends by dismissing it. Pen fonts come from
 * per-language lists whose numeric keys map both to font files under the app's .font folder and to
 * preview drawables. Custom fonts come from a scan of the Download folder. fontIdx is written here
 * and saved in onPause and after a pen font loads.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import my.maru2.R;

/**
 * Settings screen for the reading view's font, spacing, padding and style. MainActivity.fontIdx
 * packs the flipper page in bits 0-7 and the pen font key in bits 8-15. Every handler reads
 * TextViewActivity.activeInstance.textView, so onCreate refuses to start without it.
 */
@SuppressLint("NewApi")
public class FontSetupActivity extends Activity {
    /**
     * Kept so the system UI visibility can be reapplied in onResume and from the visibility
     * listener set in onCreate.
     */
    View decorView;
    /**
     * Set only when R.id.flipper2 is a ViewFlipper; fontSetup and lineSetup assume it is set.
     */
    ViewFlipper flipper;
    /**
     * setupFontViews looks up the five font buttons. Each click handler checks its own button and
     * clears the other four by hand.
     */
    RadioButton sserifButton;
    RadioButton huiButton;
    RadioButton penButton;
    RadioButton customButton;
    RadioButton embedButton;
    /**
     * Each label shows its caption followed by the text view's current value in parentheses; the
     * update methods below rewrite them after each change.
     */
    TextView fontSizeLabel;
    TextView lineSpaceLabel;
    TextView letterWidthLabel;
    TextView paddingLabel;
    TextView hPaddingLabel;
    /**
     * Assigned in onCreate just before setupFontViews, which needs it to pick the pen font family;
     * hui also reads it.
     */
    Locale locale;
    /**
     * Relative path under .font/ of the pen font being chosen or currently stored, or null when
     * the stored key does not fit the locale. applyPenFont builds the file from it.
     */
    String fontPath;
    ImageView penPreview;
    /**
     * Created in startAd when the window gains focus; cancelled and cleared when focus is lost or
     * the activity is destroyed.
     */
    AdBannerManager adController;
    ViewGroup adContainer;
    /**
     * Created with the activity on the UI thread, so runnables posted from dialog show callbacks
     * run there once the callback returns.
     */
    Handler handler = new Handler();

    /**
     * Runs on the UI thread when the scan finds no font files. It unticks custom, restores the
     * button for the current typeface and shows a toast.
     */
    private void showNoCustomFontMessage() {
        customButton.setChecked(false);
        updateFontSelection();
        Toast.makeText(this, getString(R.string.nocustom), Toast.LENGTH_SHORT).show();
    }

    private void showCustomFontList(ArrayList<File> fonts) {
        showCustomFontChooser(fonts);
    }

    /**
     * Called through AppUtils.runInBackground, so results reach the views only through
     * runOnUiThread. The waiting dialog is dismissed whether or not the folder walk throws.
     */
    private void scanCustomFonts(DialogInterface dialog) {
        ArrayList<File> customFonts = new ArrayList<File>();
        try {
            // Searches only the Download folder of primary external storage and its subfolders.
            File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");
            collectFontFiles(downloadDir, customFonts);
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
        // With an empty result only the message is posted; the later check sees the same empty
        // list and posts nothing.
        if(customFonts.size() == 0)
            runOnUiThread(()->showNoCustomFontMessage());
        else {
            // newest files first, then by name
            Collections.sort(customFonts, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        // Example: a file modified at time 200 sorts before one at 100. Equal
                        // times fall back to case-sensitive name order, so "B.ttf" precedes
                        // "a.ttf".
                        long tB = b.lastModified();
                        long tA = a.lastModified();
                        // Comparing instead of subtracting keeps large millisecond differences
                        // from overflowing the int result.
                        if(tB > tA) return 1;
                        if(tA > tB) return -1;
                        return a.getName().compareTo(b.getName());
                    }
                });
        }
        // Sorting finishes before this post, so the chooser receives the final order.
        if(customFonts.size() > 0) runOnUiThread(()->showCustomFontList(customFonts));
    }

    /**
     * dialog is the waiting dialog that scanCustomFonts dismisses when its walk ends.
     */
    private void scanCustomFontsAsync(DialogInterface dialog) {
        AppUtils.runInBackground(()->scanCustomFonts(dialog), this);
    }

    /**
     * Re-checks the button matching the text view's typeface name. Cancel and empty paths call it
     * to undo the tick a click handler made early. "hui" and "serif" share one button, any name
     * starting with "embed" selects the embed button, and unknown names fall back to sans-serif.
     */
    final void updateFontSelection() {
        RadioButton selected;
        String currentFontName = TextViewActivity.activeInstance.textView.getTypeFace();
        if(currentFontName.equals("pen")) {
            selected = penButton;
        } else if((currentFontName.equals("hui")) || (currentFontName.equals("serif"))) {
            selected = huiButton;
        } else if(currentFontName.equals("custom")) {
            selected = customButton;
        } else if(currentFontName.startsWith("embed")) {
            selected = embedButton;
        } else {
            selected = sserifButton;
        }
        selected.setChecked(true);
    }

    /**
     * Puts a basic-font entry at index 0 and file names from 1, so dialog index i maps to
     * fonts.get(i - 1), as CustomFontApplyTask reads it. Example: files a.ttf and b.otf give three
     * rows, basic, a.ttf and b.otf. The dialog opens with row 0 selected.
     */
    private void showCustomFontChooser(List<File> fonts) {
        String[] names = new String[fonts.size() + 1];
        names[0] = "(" + getString(R.string.basicfont) + ")";
        int idx = 1;
        Iterator<File> it = fonts.iterator();
        while(it.hasNext()) {
            File f = it.next();
            names[idx] = f.getName();
            idx++;
        }
        // this is passed twice: once as the owner whose views get refreshed, once as the Activity
        // context for the dialog.
        new CustomFontDialog(this, this, getString(R.string.customfont), names, 0, fonts).showDialog();
    }

    /**
     * index is the row to preselect, -1 when the stored key is outside this list; fontKeys[i] is
     * the key for icon i.
     */
    private void showPenFontChooser(int index, Bitmap[] icons, int[] fontKeys) {
        // Same tint rule as the preview: only when the high byte of showLast is 1.
        if((MainActivity.showLast & 0xff00) == 0x100) {
            for(int i = 0; i < icons.length; i++) {
                icons[i] = IconBitmaps.tintBitmap(0xff3f3f3f, icons[i]);
            }
        }
        // Shows icons instead of item strings, with a 40dp size converted to pixels for this
        // device.
        new ListDialog(this, getString(R.string.pen), null, index, null, false, false, icons, AppUtils.dpToPixels(this, 40.0f)) {
            @Override
            public void onCancelled() {
                penButton.setChecked(false);
                updateFontSelection();
            }

            @Override
            public void onChosen() {
                // fontPath must be set before applyPenFont, which builds the file path from it.
                fontPath = getFontFileName(fontKeys[selectedIndex]);
                // fontChanged compares the chosen key with bits 8-15 of fontIdx. The group is key
                // / 10: key 32 gives group 3 and key 41 gives group 4. getPenPreviewResId maps
                // those groups to the cn and zh defaults.
                applyPenFont((MainActivity.fontIdx >> 8 & 0xff)  != fontKeys[selectedIndex], fontKeys[selectedIndex] / 10, fontKeys[selectedIndex]);
            }
        }.showDialog();
    }

    /**
     * Keys 31-33 fill rows 0-2 and 41-43 fill rows 3-5, matching the row mapping in pen for both
     * ranges.
     */
    private void showChinesePenFonts(int selection) {
        Bitmap[] icons = new Bitmap[6];
        int[] keys = new int[6];
        icons[0] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_mashanzheng);
        keys[0] = 31;
        icons[1] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_zhimangxing);
        keys[1] = 32;
        icons[2] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_longcang);
        keys[2] = 33;
        icons[3] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_cwtexqkai);
        keys[3] = 41;
        icons[4] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_cwtexqfangsong);
        keys[4] = 42;
        icons[5] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_moeli);
        keys[5] = 43;
        showPenFontChooser(selection, icons, keys);
    }

    /**
     * Row i holds key 21 + i, matching selection - 21 in pen.
     */
    private void showEnglishPenFonts(int selection) {
        Bitmap[] icons = new Bitmap[4];
        int[] keys = new int[4];
        icons[0] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_kaushanscript);
        keys[0] = 21;
        icons[1] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_estonia);
        keys[1] = 22;
        icons[2] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_shalimar);
        keys[2] = 23;
        icons[3] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_badscript);
        keys[3] = 24;
        showPenFontChooser(selection, icons, keys);
    }

    /**
     * Row i holds key 11 + i, matching selection - 11 in pen.
     */
    private void showJapanesePenFonts(int selection) {
        Bitmap[] icons = new Bitmap[3];
        int[] keys = new int[3];
        icons[0] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_klee);
        keys[0] = 11;
        icons[1] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_zenkurenaido);
        keys[1] = 12;
        icons[2] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_yujisyuku);
        keys[2] = 13;
        showPenFontChooser(selection, icons, keys);
    }

    /**
     * Row i holds key i + 1, so pen passes selection - 1, which is -1 when no key is stored.
     */
    private void showKoreanPenFonts(int selection) {
        Bitmap[] icons = new Bitmap[6];
        int[] keys = new int[6];
        icons[0] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_brush);
        keys[0] = 1;
        icons[1] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_todaughter);
        keys[1] = 2;
        icons[2] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_dahang);
        keys[2] = 3;
        icons[3] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_mongdol);
        keys[3] = 4;
        icons[4] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_rose);
        keys[4] = 5;
        icons[5] = IconBitmaps.loadMutableBitmap(this, R.drawable.pen_summer);
        keys[5] = 6;
        showPenFontChooser(selection, icons, keys);
    }

    // Clears the stored pen font key (bits 8-15) when it does not belong to the locale's font set.
    public static void clearFontIfUnsupported(Locale locale) {
        int fontKey;
        // Locale.KOREA and Locale.JAPAN need language and country to match. Korea keeps any key up
        // to 10, including 0; Japan keeps 11-20.
        if(locale.equals(Locale.KOREA)) {
            fontKey = (MainActivity.fontIdx >> 8) & 0xff;
            if(fontKey <= 10) return;
        } else if(locale.equals(Locale.JAPAN)) {
            fontKey = (MainActivity.fontIdx >> 8) & 0xff;
            if((fontKey > 20) || (fontKey < 11)) {
            } else return;
        } else {
            // Country CN keeps 31-40 in any language. Other Chinese-language locales keep 41-50,
            // and every remaining locale keeps 21-30.
            if(locale.getCountry().equals(Locale.CHINA.getCountry())) {
                fontKey = (MainActivity.fontIdx >> 8) & 0xff;
                if((fontKey > 40) || (fontKey < 31)) {
                } else return;
            } else {
                if(locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                    fontKey = (MainActivity.fontIdx >> 8) & 0xff;
                    if((fontKey > 50) || (fontKey < 41)) {
                    } else return;
                } else {
                    fontKey = (MainActivity.fontIdx >> 8) & 0xff;
                    if((fontKey >= 21) && (fontKey <= 30)) {
                        return;
                    }
                }
            }
        }
        // Reached only when the key is outside the locale's range; clears the pen key and keeps
        // the page byte. Example: an en_US locale with key 32 ends here.
        MainActivity.fontIdx &= -65281;
    }

    /**
     * Loads the pen font only when the key changed or no pen typeface exists yet. The key is
     * stored and preferences saved only after the typeface is created. The method then shows a
     * waiting dialog whose FontApplyTask switches the text view to it.
     */
    private void applyPenFont(boolean fontChanged, final int penGroup, final int fontKey) {
        if(fontChanged || (TextPageView.penTypeface == null)) {
            // The path is built from fontPath under the app's private files folder; key 11 gives
            // .font/jp/KleeOne.ttf.
            final File fontFile = new File(getFilesDir().getAbsolutePath() + "/.font/" + fontPath);
            // An unreadable or absent file goes to the install dialog instead, and this call
            // returns without a waiting dialog. The first runnable loads, saves and applies the
            // font; the second unticks pen and restores the current selection.
            if(!fontFile.canRead()) {
                ShareUtils.showFontInstallDialog(this, fontPath, fontFile, new Runnable() {
                    @Override
                    public void run() {
                        // Repeats the readable-file steps plus the work FontApplyTask does,
                        // without a waiting dialog.
                        TextPageView.penTypeface = Typeface.createFromFile(fontFile);
                        // & binds before |, so bits 8-15 are cleared and then replaced. Example:
                        // fontIdx 0x0001 with key 12 gives 0x0C01.
                        MainActivity.fontIdx = MainActivity.fontIdx & -65281 | fontKey << 8;
                        MainActivity.savePreferences(FontSetupActivity.this);
                        // The key was just stored, so penGroup matters only if that key has no
                        // drawable.
                        Bitmap bitmap = IconBitmaps.loadMutableBitmap(FontSetupActivity.this, FontSetupActivity.getPenPreviewResId(penGroup));
                        if((MainActivity.showLast & 0xff00) == 0x100) {
                            bitmap = IconBitmaps.tintBitmap(0xff3f3f3f, bitmap);
                        }
                        penPreview.setImageBitmap(bitmap);
                        TextViewActivity.activeInstance.textView.usePenFont();
                        resetDefaultTypeface("");
                        updateFontSizeLabel();
                        updateLineSpaceLabel();
                    }
                }, new Runnable() {
                        @Override
                        public void run() {
                            penButton.setChecked(false);
                            updateFontSelection();
                        }
                    });
                return;
            }
            TextPageView.penTypeface = Typeface.createFromFile(fontFile);
            MainActivity.fontIdx = MainActivity.fontIdx & -65281 | fontKey << 8;
            MainActivity.savePreferences(this);
        }
        // Runs even when nothing was reloaded, so choosing the stored key again still reapplies
        // the pen font and refreshes the preview.
        AppUtils.showWaitingDialog(this, new FontApplyListener(this, penGroup));
    }

    /**
     * name is a key of TextPageView.embedFonts; the switch runs behind a waiting dialog like the
     * other handlers.
     */
    private void applyEmbeddedFont(final String name) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.setFontByName(name);
                                // Any name other than "custom" points customTypeface back at
                                // defaultTypeface, dropping a previously loaded custom face.
                                resetDefaultTypeface("");
                                updateFontSizeLabel();
                                updateLineSpaceLabel();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    private void updateLetterWidthLabel() {
        letterWidthLabel.setText(getText(R.string.fontw) + "(" + TextViewActivity.activeInstance.textView.getMyLetterWidth() + ")");
    }

    final void updateLineSpaceLabel() {
        lineSpaceLabel.setText(getText(R.string.linespace) + "(" + TextViewActivity.activeInstance.textView.getMyLineSpace() + ")");
    }

    /**
     * Left and top padding buttons both refresh both labels through this method.
     */
    private void updatePaddingLabels() {
        paddingLabel.setText(getText(R.string.padding) + "(" + TextViewActivity.activeInstance.textView.getMyPadding() + ")");
        hPaddingLabel.setText(getText(R.string.hpadding) + "(" + TextViewActivity.activeInstance.textView.getHPadding() + ")");
    }

    final void updateFontSizeLabel() {
        fontSizeLabel.setText(getText(R.string.fontsize) + "(" + TextViewActivity.activeInstance.textView.getMyFontSize() + ")");
    }

    /**
     * Depth-first walk that appends each .ttf or .otf file to out. listFiles returns null for a
     * path that is not a readable directory, so such paths add nothing.
     */
    static void collectFontFiles(File dir, ArrayList<File> out) {
        File[] items = dir.listFiles();
        if(items == null) return;
        for(int i = 0; i < items.length; i++) {
            File item = items[i];
            if(item.isDirectory()) {
                collectFontFiles(item, out);
            } else {
                // Lower-casing lets names such as A.TTF and b.Otf match.
                String name = item.getName().toLowerCase();
                if(name.endsWith(".ttf") || name.endsWith(".otf")) {
                    out.add(item);
                }
            }
        }
    }

    /**
     * Returns null when the stored key has no font file, which includes key 0.
     */
    public static File getCurrentFontFile(Context context) {
        String fontName = getCurrentFontName();
        if(fontName == null) {
            return null;
        }
        return new File(context.getFilesDir().getAbsolutePath() + "/.font/" + fontName);
    }

    /**
     * Uses bits 8-15 of fontIdx: 0x1501 gives key 21 and en/KaushanScript.ttf.
     */
    public static String getCurrentFontName() {
        return getFontFileName((MainActivity.fontIdx >> 8) & 0xff);
    }

    /**
     * Keys are grouped by tens: 1-6 under ko, 11-13 jp, 21-24 en, 31-33 cn and 41-43 zh. Any other
     * key yields null.
     */
    public static String getFontFileName(int key) {
        switch(key) {
            case 1:
                return "ko/NanumBrush.ttf";
            case 2:
                return "ko/nanum_todaughter.ttf";
            case 3:
                return "ko/nanum_dahang.ttf";
            case 4:
                return "ko/nanum_mongdol.ttf";
            case 5:
                return "ko/nanum_rose.ttf";
            case 6:
                return "ko/nanum_summer.ttf";
            case 11:
                return "jp/KleeOne.ttf";
            case 12:
                return "jp/ZenKurenaido.ttf";
            case 13:
                return "jp/YujiSyuku.ttf";
            case 21:
                return "en/KaushanScript.ttf";
            case 22:
                return "en/Estonia.ttf";
            case 23:
                return "en/Shalimar.ttf";
            case 24:
                return "en/BadScript.ttf";
            case 31:
                return "cn/MaShanZheng.ttf";
            case 32:
                return "cn/ZhiMangXing.ttf";
            case 33:
                return "cn/LongCang.ttf";
            case 41:
                return "zh/cwTeXQKai.ttf";
            case 42:
                return "zh/cwTeXQFangsong.ttf";
            case 43:
                return "zh/MoeLI3.0.ttf";
        }
        return null;
    }

    /**
     * The argument is ignored while a known key is stored. Otherwise fallback 0, 1, 3 and 4 pick
     * the ko, jp, cn and zh defaults, and any other value, such as 2 for English, gives the
     * generic pen drawable.
     */
    public static int getPenPreviewResId(int fallback) {
        int key = (MainActivity.fontIdx >> 8) & 0xff;
        switch(key) {
            case 1:
                return R.drawable.pen_brush;
            case 2:
                return R.drawable.pen_todaughter;
            case 3:
                return R.drawable.pen_dahang;
            case 4:
                return R.drawable.pen_mongdol;
            case 5:
                return R.drawable.pen_rose;
            case 6:
                return R.drawable.pen_summer;
            case 11:
                return R.drawable.pen_klee;
            case 12:
                return R.drawable.pen_zenkurenaido;
            case 13:
                return R.drawable.pen_yujisyuku;
            case 21:
                return R.drawable.pen_kaushanscript;
            case 22:
                return R.drawable.pen_estonia;
            case 23:
                return R.drawable.pen_shalimar;
            case 24:
                return R.drawable.pen_badscript;
            case 31:
                return R.drawable.pen_mashanzheng;
            case 32:
                return R.drawable.pen_zhimangxing;
            case 33:
                return R.drawable.pen_longcang;
            case 41:
                return R.drawable.pen_cwtexqkai;
            case 42:
                return R.drawable.pen_cwtexqfangsong;
            case 43:
                return R.drawable.pen_moeli;
        }
        if(fallback == 0) {
            return R.drawable.pen_ko;
        }
        if(fallback == 1) {
            return R.drawable.pen_jp;
        }
        if(fallback == 3) {
            return R.drawable.pen_cn;
        }
        if(fallback == 4) {
            return R.drawable.pen_zh;
        }
        return R.drawable.pen;
    }

    /**
     * Callers pass "" after switching to a non-custom font. setupFontViews passes the real name,
     * so an active custom face survives.
     */
    final void resetDefaultTypeface(String typeName) {
        if(!typeName.equals("custom")) {
            TextPageView.customTypeface = TextPageView.defaultTypeface;
        }
    }

    /**
     * Looks up the font buttons and styles the serif button for the locale. It drops a stored pen
     * key that does not fit the locale and loads the pen preview, then checks the button for the
     * current typeface. Called from onCreate after locale is set, and again by CustomFontApplyTask
     * after a custom font is applied.
     */
    final void setupFontViews() {
        String typeName = TextViewActivity.activeInstance.textView.getTypeFace();
        sserifButton = (RadioButton) findViewById(R.id.sserif);
        sserifButton.setTypeface(TextPageView.sansTypeface);
        huiButton = (RadioButton) findViewById(R.id.hui);
        penButton = (RadioButton) findViewById(R.id.pen);
        customButton = (RadioButton) findViewById(R.id.custom);
        embedButton = (RadioButton) findViewById(R.id.embed);
        // This method can show the embed button but never hides it again.
        if(TextPageView.embedFonts.size() > 0) {
            embedButton.setVisibility(View.VISIBLE);
        }
        penPreview = (ImageView) findViewById(R.id.pen2);
        int penResId;
        // In Korea the serif button uses a bundled Nanum Myeongjo asset, created once and cached
        // in boldTypeface.
        if(locale.equals(Locale.KOREA)) {
            if(TextPageView.boldTypeface == null) {
                TextPageView.boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/NanumMyeongjo.ttf");
            }
            huiButton.setTypeface(TextPageView.boldTypeface);
            huiButton.setText(getString(R.string.hui));
            // Korean keys are 1-10; a larger key is cleared and fontPath becomes null. Key 0
            // stays, and getCurrentFontName gives null for it.
            if(((MainActivity.fontIdx >> 8) & 0xff) > 10) {
                fontPath = null;
                MainActivity.fontIdx = MainActivity.fontIdx & -65281;
            } else {
                fontPath = getCurrentFontName();
            }
            penResId = getPenPreviewResId(0);
            // 256 is 0x100, the same tint condition used elsewhere.
            if((MainActivity.showLast & 0xff00) != 256) {
                penPreview.setImageBitmap(IconBitmaps.loadMutableBitmap(this, penResId));
            } else {
                penPreview.setImageBitmap(IconBitmaps.tintBitmap(-12632257, IconBitmaps.loadMutableBitmap(this, penResId)));
            }
        } else {
            int fontKey, penLocale;
            huiButton.setText(getString(R.string.serif));
            huiButton.setTypeface(TextPageView.serifTypeface);
            if(locale.equals(Locale.JAPAN)) {
                fontKey = (MainActivity.fontIdx >> 8) & 0xff;
                // Japan keeps keys 11-20 and uses fallback 1.
                if((fontKey <= 20) && (fontKey >= 11)) {
                    fontPath = getCurrentFontName();
                } else {
                    fontPath = null;
                    MainActivity.fontIdx = MainActivity.fontIdx & -65281;
                }
                penLocale = getPenPreviewResId(1);
            } else if(locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                fontKey = (MainActivity.fontIdx >> 8) & 0xff;
                if((fontKey <= 50) && (fontKey >= 31)) {
                    fontPath = getCurrentFontName();
                } else {
                    fontPath = null;
                    MainActivity.fontIdx = MainActivity.fontIdx & -65281;
                }
                // Country CN uses fallback 3; other Chinese-language locales use 4.
                if(locale.getCountry().equals(Locale.CHINA.getCountry())) {
                    penLocale = getPenPreviewResId(3);
                } else {
                    penLocale = getPenPreviewResId(4);
                }
            } else {
                // Every other locale keeps keys 21-30 and uses fallback 2, which gives the generic
                // pen drawable when no key is stored.
                fontKey = (MainActivity.fontIdx >> 8) & 0xff;
                if((fontKey >= 21) && (fontKey <= 30)) {
                    fontPath = getCurrentFontName();
                } else {
                    fontPath = null;
                    MainActivity.fontIdx = MainActivity.fontIdx & -65281;
                }
                penLocale = getPenPreviewResId(2);
            }
            if((MainActivity.showLast & 0xff00) != 256) {
                penPreview.setImageBitmap(IconBitmaps.loadMutableBitmap(this, penLocale));
            } else {
                penPreview.setImageBitmap(IconBitmaps.tintBitmap(-12632257, IconBitmaps.loadMutableBitmap(this, penLocale)));
            }
        }
        penPreview.setVisibility(View.VISIBLE);
        // The toast appears only when boldTypeface or penTypeface is the defaultTypeface object
        // itself; null values do not trigger it.
        if((TextPageView.boldTypeface != TextPageView.defaultTypeface) && (TextPageView.penTypeface != TextPageView.defaultTypeface)) {
        } else {
            Toast.makeText(this, getString(R.string.fontloadfail2), Toast.LENGTH_LONG).show();
        }
        // Runs before the button is chosen, so a non-custom typeface drops any cached custom face.
        resetDefaultTypeface(typeName);
        RadioButton activeButton;
        // Same name-to-button mapping as updateFontSelection.
        if(typeName.equals("pen")) {
            activeButton = penButton;
        } else {
            if((typeName.equals("hui")) || (typeName.equals("serif"))) {
                activeButton = huiButton;
            } else {
                if(typeName.equals("custom")) {
                    activeButton = customButton;
                } else {
                    if(typeName.startsWith("embed")) {
                        activeButton = embedButton;
                    } else {
                        activeButton = sserifButton;
                    }
                }
            }
        }
        activeButton.setChecked(true);
    }

    /**
     * Finishing leads to onPause, which saves preferences.
     */
    public void cls(View view) {
        finish();
    }

    /**
     * Ticks custom at once, then asks for confirmation. Cancel restores the real selection.
     * Confirm shows a waiting dialog and starts the Download scan, which later opens the chooser
     * or the no-font message.
     */
    public void custom(View view) {
        sserifButton.setChecked(false);
        huiButton.setChecked(false);
        penButton.setChecked(false);
        customButton.setChecked(true);
        embedButton.setChecked(false);
        new MessageDialog(this, getString(R.string.customfont), getString(R.string.custom_desc), getString(R.string.cont), true, true) {
            @Override
            public void onCancelled() {
                customButton.setChecked(false);
                updateFontSelection();
            }

            @Override
            public void onConfirmed() {
                AppUtils.showWaitingDialog(FontSetupActivity.this, new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            scanCustomFontsAsync(dialog);
                        }
                    });
            }
        }.show();
    }

    /**
     * A single embedded font is applied directly; several open a list dialog starting at index -1;
     * none undoes the tick after a delay.
     */
    public void embed(View view) {
        if(TextPageView.embedFonts.size() > 0) {
            sserifButton.setChecked(false);
            huiButton.setChecked(false);
            penButton.setChecked(false);
            customButton.setChecked(false);
            embedButton.setChecked(true);
            if(TextPageView.embedFonts.size() == 1) {
                applyEmbeddedFont(TextPageView.embedFonts.keySet().iterator().next());
            } else {
                // Names are copied in the map's key iteration order, so names[selectedIndex]
                // matches the row picked.
                int idx = 0;
                final String[] names = new String[TextPageView.embedFonts.size()];
                Iterator<String> it = TextPageView.embedFonts.keySet().iterator();
                while(it.hasNext()) {
                    names[idx] = it.next();
                    idx++;
                }
                new ListDialog(this, getString(R.string.embedfont2), names, -1) {
                    @Override
                    public void onChosen() {
                        applyEmbeddedFont(names[selectedIndex]);
                    }
                }.showDialog();
            }
        } else {
            // The button stays ticked for 300 ms before updateFontSelection restores the real
            // choice.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    embedButton.setChecked(false);
                    updateFontSelection();
                }
            }, 300);
        }
    }

    /**
     * Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, which uses the vertical animation
     * variants. The low byte of fontIdx is then set to 0 for onCreate to restore, keeping the pen
     * key.
     */
    public void fontSetup(View view) {
        Animation in, out;
        if(getResources().getConfiguration().orientation == 2) {
            in = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
            out = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y);
        } else {
            in = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
            out = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
        }
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        flipper.showNext();
        MainActivity.fontIdx = MainActivity.fontIdx & -256;
    }

    /**
     * Narrows letter width by 0.05 behind a waiting dialog; fontWP widens it by the same step.
     */
    public void fontWM(View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.adjustLetterWidth(-0.05f);
                                updateLetterWidthLabel();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    public void fontWP(View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.adjustLetterWidth(0.05f);
                                updateLetterWidthLabel();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    /**
     * Opens the font help page with an ACTION_VIEW intent.
     */
    public void goHelp(View view) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://blog.example/fonthelp/221055540599"));
        intent.setFlags(67174400);
        startActivity(intent);
    }

    /**
     * Korea switches to the Nanum face and other locales to serif, matching the label
     * setupFontViews gives this button.
     */
    public void hui(View view) {
        sserifButton.setChecked(false);
        huiButton.setChecked(true);
        penButton.setChecked(false);
        customButton.setChecked(false);
        embedButton.setChecked(false);
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!locale.equals(Locale.KOREA)) {
                                    TextViewActivity.activeInstance.textView.useSerifFont();
                                } else {
                                    TextViewActivity.activeInstance.textView.useNanumFont();
                                }
                                resetDefaultTypeface("");
                                updateFontSizeLabel();
                                updateLineSpaceLabel();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    public void lineSetup(View view) {
        Animation in, out;
        if(getResources().getConfiguration().orientation == 2) {
            in = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
            out = AnimationUtils.loadAnimation(this, R.anim.flipout_y);
        } else {
            in = AnimationUtils.loadAnimation(this, R.anim.flipin);
            out = AnimationUtils.loadAnimation(this, R.anim.flipout);
        }
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        flipper.showNext();
        // & binds before |, so the low byte is cleared and set to 1: 0x1500 becomes 0x1501.
        MainActivity.fontIdx = MainActivity.fontIdx & -256 | 1;
    }

    /**
     * Padding steps are one R.dimen.padding_unit in pixels, negated here; minusPaddingH and the
     * plus variants use adjustPaddingTop or a positive step.
     */
    public void minusPadding(View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.adjustPaddingLeft(getResources().getDimensionPixelSize(R.dimen.padding_unit) * -1);
                                updatePaddingLabels();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    public void minusPaddingH(View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.adjustPaddingTop(getResources().getDimensionPixelSize(R.dimen.padding_unit) * -1);
                                updatePaddingLabels();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    /**
     * Text size moves by 1 per press; plusSize is the mirror.
     */
    public void minusSize(View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.adjustTextSize(-1);
                                updateFontSizeLabel();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    /**
     * adjustLineSpacing gets false here and true from plusSpace.
     */
    public void minusSpace(View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.adjustLineSpacing(false);
                                updateLineSpaceLabel();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns right after finish, so no view setup runs against a missing text view.
        if((TextViewActivity.activeInstance == null) || (TextViewActivity.activeInstance.textView == null)) {
            Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        AppUtils.applyTheme(this, true);
        setContentView(R.layout.fontactivity);
        decorView = getWindow().getDecorView();
        // Flag 1024 is WindowManager FLAG_FULLSCREEN. Mode 2 also reapplies 4098 whenever the
        // reported visibility flags lose the 2 bit.
        if(MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(1024, 1024);
            if(MainActivity.fullscreenMode == 2) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int flags) {
                        if((flags & 2) == 0) {
                            decorView.setSystemUiVisibility(4098);
                        }
                    }
                });
            }
        }
        // Fills missing shared typefaces. customTypeface falls back to defaultTypeface, so these
        // must exist before setupFontViews compares against them.
        if(TextPageView.sansTypeface == null) {
            TextPageView.sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
        }
        if(TextPageView.serifTypeface == null) {
            TextPageView.serifTypeface = Typeface.create(Typeface.SERIF, 0);
        }
        if(TextPageView.defaultTypeface == null) {
            TextPageView.defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
        }
        if(TextPageView.customTypeface == null) {
            TextPageView.customTypeface = TextPageView.defaultTypeface;
        }
        fontSizeLabel = (TextView) findViewById(R.id.fontSize);
        lineSpaceLabel = (TextView) findViewById(R.id.lineS);
        letterWidthLabel = (TextView) findViewById(R.id.letterW);
        paddingLabel = (TextView) findViewById(R.id.wpadding);
        hPaddingLabel = (TextView) findViewById(R.id.hpadding);
        // With an English UI on screens under 10 inches, the labels are squeezed to 80% width.
        if((AppUtils.getLocale().getLanguage().equals(Locale.ENGLISH.getLanguage())) && (MainActivity.screenInches < 10)) {
            fontSizeLabel.setTextScaleX(0.8f);
            lineSpaceLabel.setTextScaleX(0.8f);
            letterWidthLabel.setTextScaleX(0.8f);
            paddingLabel.setTextScaleX(0.8f);
            hPaddingLabel.setTextScaleX(0.8f);
        }
        updateFontSizeLabel();
        updateLineSpaceLabel();
        updateLetterWidthLabel();
        updatePaddingLabels();
        // locale must be assigned before setupFontViews, which reads it.
        locale = AppUtils.getLocale();
        setupFontViews();
        // Only checks boxes; a box for an inactive style keeps its layout state.
        if(TextViewActivity.activeInstance.textView.isBold()) {
            CheckBox bold = (CheckBox) findViewById(R.id.bold);
            bold.setChecked(true);
        }
        if(TextViewActivity.activeInstance.textView.isItalic()) {
            CheckBox italic = (CheckBox) findViewById(R.id.italic);
            italic.setChecked(true);
        }
        if(TextViewActivity.activeInstance.textView.isShadow()) {
            CheckBox shadow = (CheckBox) findViewById(R.id.shadow);
            shadow.setChecked(true);
        }
        if(TextViewActivity.activeInstance.textView.isUnderline()) {
            CheckBox underline = (CheckBox) findViewById(R.id.underline);
            underline.setChecked(true);
        }
        View contentView = findViewById(R.id.flipper2);
        if(contentView instanceof ViewFlipper) {
            flipper = (ViewFlipper) contentView;
            // The low byte of fontIdx is the page saved by fontSetup or lineSetup.
            flipper.setDisplayedChild(MainActivity.fontIdx & 0xff);
        }
        // move and move2 are optional; each gets a themed background when present.
        View popoverBox = findViewById(R.id.move);
        if(popoverBox != null) {
            popoverBox.setBackgroundResource(AppUtils.getCoverDrawableId());
        }
        popoverBox = findViewById(R.id.move2);
        if(popoverBox != null) {
            popoverBox.setBackgroundResource(AppUtils.getPrimaryDrawable());
        }
        // startAd later builds the banner into this container, so it must be found here.
        adContainer = (ViewGroup) findViewById(R.id.garlelio);
        adContainer.setVisibility(View.VISIBLE);
        AdBannerManager.loadRewarded(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending banner work and drops the controller when the activity is destroyed.
        if(adController != null) {
            adController.cancelPending();
            adController = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists fontIdx and the text view settings changed on this screen.
        MainActivity.savePreferences(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every return: orientation from the reader, window brightness and, in mode
        // 2, the system UI flags.
        ShareUtils.applyRequestedOrientation(this, TextViewActivity.activeInstance);
        AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
        if(MainActivity.fullscreenMode == 2) {
            decorView.setSystemUiVisibility(4098);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus restarts the banner; losing it cancels and drops the controller.
        if(hasFocus) {
            startAd();
        } else if(adController != null) {
            adController.cancelPending();
            adController = null;
        }
    }

    /**
     * Ticks pen, then picks the language list. A stored key opens its own list whatever the
     * locale, while key 0 uses the locale. Examples: key 3 opens the Korean list at row 2, key 42
     * the Chinese list at row 4, and key 0 in an English locale the English list at row -1.
     */
    public void pen(View view) {
        sserifButton.setChecked(false);
        huiButton.setChecked(false);
        penButton.setChecked(true);
        customButton.setChecked(false);
        embedButton.setChecked(false);
        int selection = (MainActivity.fontIdx >> 8) & 0xff;
        // Korea needs Locale.KOREA exactly; the Japanese and Chinese checks below match on
        // language only.
        if(((selection == 0) && (locale.equals(Locale.KOREA))) || ((selection > 0) && (selection < 11))) {
            showKoreanPenFonts(selection - 1);
            return;
        }
        if(((selection == 0) && (locale.getLanguage().equals(Locale.JAPAN.getLanguage()))) || ((selection > 10) && (selection < 21))) {
            if(selection > 10) {
                selection -= 11;
            } else {
                selection = -1;
            }
            showJapanesePenFonts(selection);
        } else if(((selection == 0) && (locale.getLanguage().equals(Locale.CHINESE.getLanguage()))) || ((selection > 30) && (selection < 51))) {
            if((selection > 40) && (selection < 51)) {
                selection = (selection - 41) + 3;
            } else {
                if((selection > 30) && (selection < 41)) {
                    selection -= 31;
                } else {
                    // Reached only for key 0 in a Chinese-language locale, giving -1.
                    selection--;
                }
            }
            showChinesePenFonts(selection);
        } else {
            // Any key above 20 not caught above maps to selection - 21; key 23 gives row 2.
            if(selection > 20) {
                selection -= 21;
            } else {
                selection = -1;
            }
            showEnglishPenFonts(selection);
        }
    }

    /**
     * Mirror of minusPadding with a positive step.
     */
    public void plusPadding(View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.adjustPaddingLeft(getResources().getDimensionPixelSize(R.dimen.padding_unit));
                                updatePaddingLabels();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    /**
     * Mirror of minusPaddingH with a positive step.
     */
    public void plusPaddingH(View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.adjustPaddingTop(getResources().getDimensionPixelSize(R.dimen.padding_unit));
                                updatePaddingLabels();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    public void plusSize(View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.adjustTextSize(1);
                                updateFontSizeLabel();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    public void plusSpace(View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.adjustLineSpacing(true);
                                updateLineSpaceLabel();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    /**
     * The checkbox state is read when the posted runnable runs, after the waiting dialog shows;
     * the other style handlers below do the same.
     */
    public void setBold(final View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.setBold(((CheckBox) view).isChecked(), true);
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    public void setItalic(final View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.setItalic(((CheckBox) view).isChecked(), true);
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    public void setShadow(final View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.setShadow(((CheckBox) view).isChecked(), -1.0f);
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    public void setUnderline(final View view) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.setUnderline(((CheckBox) view).isChecked());
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    /**
     * Switches to the sans face and drops any cached custom typeface.
     */
    public void sserif(View view) {
        sserifButton.setChecked(true);
        huiButton.setChecked(false);
        penButton.setChecked(false);
        customButton.setChecked(false);
        embedButton.setChecked(false);
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextViewActivity.activeInstance.textView.useSansFont();
                                resetDefaultTypeface("");
                                updateFontSizeLabel();
                                updateLineSpaceLabel();
                                AppUtils.dismissQuietly(dialog);
                            }
                        });
                }
            });
    }

    /**
     * Cancels any existing controller before replacing it, so repeated focus gains leave one live
     * controller for adContainer.
     */
    public void startAd() {
        if(adController != null) {
            adController.cancelPending();
        }
        adController = AdBannerManager.getInstance(this, adContainer, true);
        adController.resume();
    }
}
