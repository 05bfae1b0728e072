/*
 * Runs a search panel over an open text reader. The launching intent supplies the caller's class
 * name, the window height and the starting line. Each search, page jump and selection clear goes
 * to either the recycling reader or the paged text view through their static instance fields.
 * onCreate finishes at once if the chosen reader is gone, and later calls expect that instance to
 * still be set. A spacer above the panel is resized from the heights that computeLayout works out,
 * so the panel can move off the matched line. A miss offers to wrap to the start or end and search
 * again.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import my.maru2.R;

public class SearchActivity extends Activity {
    /**
     * Set by search to the last non-empty trimmed query; being static, it is shared across
     * instances of this activity.
     */
    static String lastQuery;
    static String pendingText;
    /**
     * Heights are in pixels: windowHeight comes from the intent and barHeight is one reader line.
     * maxSpace and baseSpace stay -1 until computeLayout runs. Code treats a negative matchIndex
     * as no match, and searchLine is the line the next search starts from.
     */
    int spaceHeight, panelHeight, windowHeight, barHeight, maxSpace = -1, baseSpace = -1, matchIndex = -1, searchLine;
    EditText searchInput;
    View decorView, spaceView, searchView, seekBackground;
    CheckBox fixPosBox, ignoreCaseBox;
    TextView descText;
    AutoHideText logger;
    ViewGroup garleLio;
    AdBannerManager adBanner;
    InputMethodManager inputMethodManager;
    /**
     * Only the exact string "TextRecycleViewActivity" selects the recycling reader; any other
     * value, null included, selects TextViewActivity.
     */
    String callerClass;
    SeekBar pageSeekBar;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, true);
        Intent intent = getIntent();
        callerClass = intent.getStringExtra("class");
        windowHeight = intent.getIntExtra("height", 0);
        // Each branch shows a toast, finishes and returns when its reader instance is missing;
        // finish does not stop this method, and the rest of onCreate dereferences that instance.
        if (!"TextRecycleViewActivity".equals(callerClass)) {
            TextViewActivity textActivity = TextViewActivity.activeInstance;
            if (textActivity == null || textActivity.textView == null) {
                Toast.makeText(this, R.string.notextactivity, 0).show();
                finish();
                return;
            }
            // One reader line height, used as the height of the matched line in every overlap
            // test.
            barHeight = textActivity.textView.lineHeight;
        } else {
            TextRecycleViewActivity recycleActivity = TextRecycleViewActivity.instance;
            if (recycleActivity == null) {
                Toast.makeText(this, R.string.notextactivity, 0).show();
                finish();
                return;
            }
            barHeight = recycleActivity.lineHeight;
        }
        decorView = getWindow().getDecorView();
        // Any positive fullscreenMode sets window flag 1024. Mode 2 also reapplies the same system
        // UI flags that onResume sets whenever bit 2 of the reported visibility is clear.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(1024, 1024);
            if (MainActivity.fullscreenMode == 2) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & 2) == 0) {
                            decorView.setSystemUiVisibility(4098);
                        }
                    }
                });
            }
        }
        setContentView(R.layout.searchactivity);
        inputMethodManager = (InputMethodManager) getSystemService("input_method");
        Button searchPrev = (Button) findViewById(R.id.prevsearch);
        Button searchNext = (Button) findViewById(R.id.nextsearch);
        searchInput = (EditText) findViewById(R.id.txt);
        descText = (TextView) findViewById(R.id.desc2);
        logger = new AutoHideText((TextView) findViewById(R.id.log), 600);
        searchPrev.setBackgroundResource(AppUtils.getCoverDrawableId());
        searchNext.setBackgroundResource(AppUtils.getCoverDrawableId());
        searchPrev.setTextColor(AppUtils.getHighlightColor());
        searchNext.setTextColor(AppUtils.getHighlightColor());
        spaceView = findViewById(R.id.space);
        searchView = findViewById(R.id.search);
        pageSeekBar = (SeekBar) findViewById(R.id.searchseek);
        seekBackground = findViewById(R.id.sbg);
        fixPosBox = (CheckBox) findViewById(R.id.fixthis);
        // Bit 64 of layoutFlags records that the panel position is fixed.
        if ((MainActivity.layoutFlags & 64) != 0) {
            fixPosBox.setChecked(true);
        }
        fixPosBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Checking sets bit 64 and asks where to fix the panel. Choice 1 pins it to the
                // top with a zero spacer. Choice 2 pins it to the bottom, e.g. windowHeight 1800
                // minus panelHeight 500 gives a 1300 spacer. Choice 0 leaves the spacer as it is.
                if (fixPosBox.isChecked()) {
                    MainActivity.layoutFlags |= 64;
                    new ListDialog(SearchActivity.this, getString(R.string.fixthis2), new String[]{getString(R.string.fixcurrentpos), getString(R.string.fixtoppos), getString(R.string.fixdownpos)}, -1) {
                        @Override
                        public void onChosen() {
                            // -1048577 and -2097153 are the complements of 1048576 and 2097152, so
                            // both pin bits are cleared before the chosen one is set. Choice 0
                            // therefore leaves neither set.
                            MainActivity.layoutFlags &= -1048577;
                            MainActivity.layoutFlags &= -2097153;
                            if (selectedIndex == 1) {
                                MainActivity.layoutFlags |= 1048576;
                                spaceHeight = 0;
                                spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, spaceHeight));
                            } else if (selectedIndex == 2) {
                                MainActivity.layoutFlags |= 2097152;
                                spaceHeight = windowHeight - panelHeight;
                                spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, spaceHeight));
                            }
                            MainActivity.savePreferences(SearchActivity.this);
                        }

                        @Override
                        public void onCancelled() {
                            // Saving on cancel too keeps bit 64, which was already set before the
                            // dialog opened.
                            MainActivity.savePreferences(SearchActivity.this);
                        }
                    }.showDialog();
                    return;
                }
                // -65 clears bit 64. The pin bits stay, but onCreate reads them only while bit 64
                // is set. The spacer is re-placed against the last match if there is one.
                MainActivity.layoutFlags &= -65;
                MainActivity.savePreferences(SearchActivity.this);
                if (matchIndex >= 0) {
                    updateSpace();
                }
            }
        });
        garleLio = (ViewGroup) findViewById(R.id.garlelio);
        garleLio.setVisibility(0);
        // spaceHeight is still 0 here; its real value is set at the end of onCreate, after
        // computeLayout.
        spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, spaceHeight));
        String previous = intent.getStringExtra("text");
        if (previous != null && previous.length() > 0) {
            searchInput.setText(previous);
            // Puts the cursor after the prefilled text.
            searchInput.setSelection(previous.length());
        }
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only editor action id 3 runs a forward search; other ids return false and get
                // default handling. A failure is sent through sendErrorReport, and the action
                // still counts as handled.
                if (actionId != 3) {
                    return false;
                }
                try {
                    search(true);
                } catch (Exception e) {
                    AppUtils.sendErrorReport(SearchActivity.this, AppUtils.getStackTraceString(e), R.string.errormail_title);
                }
                return true;
            }
        });
        searchLine = intent.getIntExtra("line", 0);
        // The maximum is page count minus one, so progress is a zero-based page index: 10 pages
        // give 0 to 9.
        if ("TextRecycleViewActivity".equals(callerClass)) {
            pageSeekBar.setMax(TextRecycleViewActivity.instance.pageCount - 1);
            pageSeekBar.setProgress(TextRecycleViewActivity.instance.currentPageIndex());
        } else {
            pageSeekBar.setMax(TextViewActivity.activeInstance.textView.getPageCount() - 1);
            pageSeekBar.setProgress(TextViewActivity.activeInstance.textView.getCurrentPage());
        }
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if ("TextRecycleViewActivity".equals(callerClass)) {
                    TextRecycleViewActivity.instance.scrollToPage(progress);
                } else {
                    TextViewActivity.activeInstance.textView.setView(progress);
                }
                searchLine = -1;
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });
        ignoreCaseBox = (CheckBox) searchView.findViewById(R.id.ignorecase);
        // A clear bit 524288 means ignore case. The listener clears the bit when the box is
        // checked (-524289 is its complement) and sets it when unchecked, then saves.
        if ((MainActivity.fileOpt & 524288) == 0) {
            ignoreCaseBox.setChecked(true);
        }
        ignoreCaseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (checked) {
                    MainActivity.fileOpt &= -524289;
                } else {
                    MainActivity.fileOpt |= 524288;
                }
                MainActivity.savePreferences(SearchActivity.this);
            }
        });
        // When checked, the panel's parts are set to visibility 4, which keeps their layout space
        // so the panel does not change size. The labels are emptied and the buttons drop to 0.3
        // alpha. The box is tinted with the reader's text color so it stays visible over the page.
        // Unchecking restores the theme background, visibility 0, the labels and full alpha.
        final CheckBox transBox = (CheckBox) searchView.findViewById(R.id.trans);
        transBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                if (checked) {
                    findViewById(R.id.search).setBackgroundColor(0);
                    findViewById(R.id.sbg).setVisibility(4);
                    findViewById(R.id.underline).setVisibility(4);
                    fixPosBox.setVisibility(4);
                    ignoreCaseBox.setVisibility(4);
                    searchInput.setVisibility(4);
                    findViewById(R.id.searchttl).setVisibility(4);
                    findViewById(R.id.faq).setVisibility(4);
                    garleLio.setVisibility(4);
                    transBox.setText("");
                    ColorStateList colorStateList;
                    if ("TextRecycleViewActivity".equals(callerClass)) {
                        colorStateList = ColorStateList.valueOf(TextRecycleViewActivity.instance.textColor);
                    } else {
                        colorStateList = ColorStateList.valueOf(TextViewActivity.activeInstance.textView.getColor());
                    }
                    androidx.core.widget.CompoundButtonCompat.setButtonTintList(transBox, colorStateList);
                    searchPrev.setText("");
                    searchPrev.setAlpha(0.3f);
                    searchNext.setText("");
                    searchNext.setAlpha(0.3f);
                    return;
                }
                findViewById(R.id.search).setBackgroundColor(AppUtils.resolveThemeAttr(SearchActivity.this, R.attr.myTransBase));
                findViewById(R.id.sbg).setVisibility(0);
                findViewById(R.id.underline).setVisibility(0);
                fixPosBox.setVisibility(0);
                ignoreCaseBox.setVisibility(0);
                searchInput.setVisibility(0);
                findViewById(R.id.searchttl).setVisibility(0);
                findViewById(R.id.faq).setVisibility(0);
                garleLio.setVisibility(0);
                transBox.setText(R.string.trans);
                androidx.core.widget.CompoundButtonCompat.setButtonTintList(transBox, ColorStateList.valueOf(AppUtils.resolveThemeAttr(SearchActivity.this, R.attr.myCursor)));
                searchPrev.setAlpha(1.0f);
                searchNext.setAlpha(1.0f);
                searchPrev.setText(R.string.searchprev);
                searchNext.setText(R.string.searchnext);
            }
        });
        // The pixel offset of searchLine in the reader, used to test whether the panel at its base
        // height would cover that line.
        int scrollPosition;
        boolean embedFontCkeck;
        if ("TextRecycleViewActivity".equals(callerClass)) {
            scrollPosition = TextRecycleViewActivity.instance.lineToPixel(searchLine);
            embedFontCkeck = TextRecycleViewActivity.instance.isEmbedFont();
        } else {
            scrollPosition = TextViewActivity.activeInstance.textView.lineToPixel(searchLine);
            embedFontCkeck = TextViewActivity.activeInstance.isEmbeddedFontActive();
        }
        // Shows a warning when the reader reports an embedded font.
        if (embedFontCkeck) {
            descText.setVisibility(0);
            descText.setText(getString(R.string.notsearch3));
            descText.setTextColor(getResources().getColor(R.color.warn_text));
        }
        // Must run before the spacer is chosen, since baseSpace and maxSpace are still -1 and
        // panelHeight is 0 until it does.
        computeLayout();
        // Not fixed gives baseSpace; a top pin gives 0 and a bottom pin gives windowHeight minus
        // panelHeight. Otherwise the panel moves down when it overlaps the line. Example:
        // baseSpace 75, panelHeight 500, barHeight 40, scrollPosition 300: 575 >= 300 and 75 <=
        // 340, so the spacer is maxSpace 615.
        if (!fixPosBox.isChecked()) {
            spaceHeight = baseSpace;
        } else if ((MainActivity.layoutFlags & 1048576) != 0) {
            spaceHeight = 0;
        } else if ((MainActivity.layoutFlags & 2097152) != 0) {
            spaceHeight = windowHeight - panelHeight;
        } else if (baseSpace + panelHeight >= scrollPosition && baseSpace <= scrollPosition + barHeight) {
            spaceHeight = maxSpace;
        } else {
            spaceHeight = baseSpace;
        }
        spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, spaceHeight));
    }

    private void updateSpace() {
        // Same overlap test as onCreate, with matchIndex taken as the vertical position. Example:
        // with baseSpace 75, barHeight 40 and panelHeight 500, a matchIndex of 200 overlaps and
        // gives maxSpace, but 1000 fails 575 >= 1000 and gives baseSpace.
        spaceHeight = baseSpace <= barHeight + matchIndex && baseSpace + panelHeight >= matchIndex ? maxSpace : baseSpace;
        spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, spaceHeight));
    }

    private void computeLayout() {
        // Integer division first: windowHeight 1800 passes 75 to dpToPixels, and any height below
        // 24 passes 0.
        baseSpace = AppUtils.dpToPixels(this, windowHeight / 24);
        boolean isLandscape = true;
        // Orientation 2 counts as landscape; other orientations add 35 dp to the 95 dp base.
        if (getResources().getConfiguration().orientation != 2) {
            isLandscape = false;
        }
        if (isLandscape) {
            panelHeight = AppUtils.dpToPixels(this, 95.0f);
        } else {
            panelHeight = AppUtils.dpToPixels(this, 95.0f) + AppUtils.dpToPixels(this, 35.0f);
        }
        panelHeight += getResources().getDimensionPixelSize(R.dimen.maru_garlelio_height);
        // When the window cannot fit twice the panel plus one line, the seek background is removed
        // (8) and the panel estimate falls back to 95 dp alone.
        if (windowHeight < panelHeight * 2 + barHeight) {
            seekBackground.setVisibility(8);
            panelHeight = AppUtils.dpToPixels(this, 95.0f);
        }
        // maxSpace pushes the panel below the base band by one panel height plus one line, just
        // clearing a line that the base position covered.
        maxSpace = baseSpace + panelHeight + barHeight;
    }

    public void cls(View v) {
        finish();
    }

    /**
     * Hides the warning text and the keyboard, clears focus and clears the logger before each run.
     * An empty trimmed query only clears the reader's selection and returns, leaving lastQuery and
     * matchIndex untouched. Otherwise the reader searches from searchLine in the given direction,
     * and the seek bar follows the reader's current page.
     */
    void search(boolean forward) {
        descText.setVisibility(8);
        searchInput.clearFocus();
        logger.clear();
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        String query = searchInput.getText().toString().trim();
        if (query.length() == 0) {
            if ("TextRecycleViewActivity".equals(callerClass)) {
                TextRecycleViewActivity.instance.clearSelection();
            } else {
                TextViewActivity.activeInstance.textView.clearSelection();
            }
        } else if ("TextRecycleViewActivity".equals(callerClass)) {
            matchIndex = TextRecycleViewActivity.instance.findText(query, forward, searchLine);
            pageSeekBar.setProgress(TextRecycleViewActivity.instance.currentPage);
        } else {
            matchIndex = TextViewActivity.activeInstance.textView.findMatch(query, forward, searchLine);
            pageSeekBar.setProgress(TextViewActivity.activeInstance.textView.getCurrentPage());
        }
        if (query.length() == 0) {
            return;
        }
        lastQuery = query;
        // With the panel not fixed, the spacer moves off the match. When it is fixed the spacer
        // stays, and a match under the panel only shows a message.
        if (matchIndex >= 0) {
            if (!fixPosBox.isChecked()) {
                updateSpace();
            } else if (spaceHeight + panelHeight >= matchIndex && spaceHeight <= matchIndex + barHeight) {
                logger.showMessage(getString(R.string.resulthidden), true);
            }
        } else {
            // On a miss the selection is cleared and a confirm dialog offers to wrap. The query
            // text replaces "{1}" in the message.
            if ("TextRecycleViewActivity".equals(callerClass)) {
                TextRecycleViewActivity.instance.clearSelection();
            } else {
                TextViewActivity.activeInstance.textView.clearSelection();
            }
            if (forward) {
                new MessageDialog(this, getString(R.string.confirmexecute), getString(R.string.notsearch).replace("{1}", query)) {
                    @Override
                    public void onConfirmed() {
                        // Wraps to the start: searchLine 0 and page 0, then a forward search. The
                        // recycling reader runs it in its scroll callback; the text view runs it
                        // straight away. A second miss opens the same dialog again.
                        searchLine = 0;
                        if ("TextRecycleViewActivity".equals(callerClass)) {
                            TextRecycleViewActivity.instance.scrollToPageThen(0, new Runnable() {
                                @Override
                                public void run() {
                                    search(true);
                                }
                            });
                            return;
                        }
                        TextViewActivity.activeInstance.textView.setView(0);
                        search(true);
                    }
                }.resizeDialog();
                return;
            }
            new MessageDialog(this, getString(R.string.confirmexecute), getString(R.string.notsearch2).replace("{1}", query)) {
                @Override
                public void onConfirmed() {
                    if ("TextRecycleViewActivity".equals(callerClass)) {
                        // Wraps to the end: the line returned by scrollToLast, or by previousPage
                        // for the text view, becomes searchLine before the backward search.
                        searchLine = TextRecycleViewActivity.instance.scrollToLast(new Runnable() {
                            @Override
                            public void run() {
                                search(false);
                            }
                        });
                        return;
                    }
                    searchLine = TextViewActivity.activeInstance.textView.previousPage();
                    search(false);
                }
            }.resizeDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending banner work so nothing reaches this activity after it is gone.
        if (adBanner != null) {
            adBanner.cancelPending();
            adBanner = null;
        }
    }

    public void searchNext(View v) {
        search(true);
    }

    public void searchPrev(View v) {
        search(false);
    }

    public void goHelp(View v) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://docs.example/search-help"));
        // Flag value 67174400 is passed unchanged to the view intent.
        intent.setFlags(67174400);
        startActivity(intent);
    }

    /**
     * Hides the reader's bottom controls and menu buttons while this panel is shown. It also
     * applies the stored brightness, restores the fullscreen UI flags in mode 2, then focuses the
     * input and toggles the soft keyboard. Any exception is sent through sendErrorReport.
     */
    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        try {
            if ("TextRecycleViewActivity".equals(callerClass)) {
                ShareUtils.applyRequestedOrientation(this, TextRecycleViewActivity.instance);
                TextRecycleViewActivity.instance.bottomBar.setVisibility(8);
                TextRecycleViewActivity.instance.menuButton.setVisibility(8);
                TextRecycleViewActivity.instance.menuButton2.setVisibility(8);
            } else {
                ShareUtils.applyRequestedOrientation(this, TextViewActivity.activeInstance);
                TextViewActivity.activeInstance.bottomButtons.setVisibility(8);
                TextViewActivity.activeInstance.ttsPanel.setVisibility(8);
                TextViewActivity.activeInstance.menuButton2.setVisibility(8);
                TextViewActivity.activeInstance.menuButton.setVisibility(8);
            }
            AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
            if (MainActivity.fullscreenMode == 2) {
                decorView.setSystemUiVisibility(4098);
            }
            searchInput.requestFocus();
            inputMethodManager.toggleSoftInput(2, 0);
        } catch (Exception e) {
            AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e), R.string.errormail_title);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The recycling reader gets updateMenuButtons; the text view gets releaseResources.
        if ("TextRecycleViewActivity".equals(callerClass)) {
            TextRecycleViewActivity.instance.updateMenuButtons();
        } else {
            TextViewActivity.activeInstance.textView.releaseResources();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // A banner is started each time the window gains focus and dropped when focus is lost.
        if (hasFocus) {
            startAd();
        } else if (adBanner != null) {
            adBanner.cancelPending();
            adBanner = null;
        }
    }

    public void startAd() {
        // Cancels an earlier banner first, so repeated focus gains leave one active instance tied
        // to garleLio.
        if (adBanner != null) {
            adBanner.cancelPending();
        }
        adBanner = AdBannerManager.getInstance(this, garleLio, true);
        adBanner.resume();
    }
}
