/*
 * Collects a PIN and reports success to the caller through setResult. onCreate chooses layout and
 * orientation, styles the background and dots from the middle byte of MainActivity.showLast, and
 * fills a twelve-cell grid from KeypadAdapter, whose buttons all route to onKeyPressed.
 * onKeyPressed keeps pinInput and the four dots in step, and on the fourth digit hands off to
 * confirmNewPin in mode 1 or, after a short delay, to verifyPin. Both success paths set RESULT_OK
 * and finish; otherwise the display is cleared for another try.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import my.maru2.R;

/**
 * A four-digit PIN pad. The "setting" extra selects the mode: 0 unlocks against
 * MainActivity.lockPass, 1 sets a new PIN entered twice, and 2 verifies the PIN and then
 * clears it.
 */
public class LockScreenActivity extends Activity {
    /**
     * Used by resetPinDisplay for its delayed clear; onKeyPressed posts the verify step on a local
     * Handler instead.
     */
    Handler handler;
    int mode;
    TextView lockDescText;
    /**
     * Holds 0 to 4 digit characters; its length matches the number of filled dots.
     */
    StringBuilder pinInput;
    Drawable emptyDot, filledDot;
    /**
     * First entry in mode 1; null until four digits arrive, and reset to null when the repeat
     * entry differs.
     */
    private String firstPin;
    View pinGroup, dot1, dot2, dot3, dot4;
    /**
     * The "orient" extra, defaulting to 1; only consulted when MainActivity.orientation is 4.
     */
    int orientation;
    View decorView;
    boolean inMultiWindow;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pinInput = new StringBuilder();
        handler = new Handler();
        Intent intent = getIntent();
        String className = intent.getStringExtra("class");
        if (className != null) {
            // Keeps only the simple name, so "my.garlelio.MainActivity" and a bare "MainActivity"
            // both match below; a name without a dot stays whole because lastIndexOf returns -1.
            className = className.substring(className.lastIndexOf('.') + 1);
            // Finish if the calling activity is no longer alive
            if ("MainActivity".equals(className) && MainActivity.instance == null) { finish(); return; }
            if ("ImageViewActivity".equals(className) && ImageViewActivity.instance == null) { finish(); return; }
            if ("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance == null) { finish(); return; }
            if ("TextViewActivity".equals(className) && TextViewActivity.activeInstance == null) { finish(); return; }
            if ("TextRecycleViewActivity".equals(className) && TextRecycleViewActivity.instance == null) { finish(); return; }
        }
        AppUtils.applyTheme(this, false);
        orientation = getIntent().getIntExtra("orient", 1);
        // Multi-window gets the compact layout and requests no orientation.
        if ((inMultiWindow = isInMultiWindowMode())) {
            setContentView(R.layout.lockscreen_min);
        } else if (MainActivity.orientation != 4) {
            setRequestedOrientation(MainActivity.orientation);
            if (MainActivity.orientation == 0 || MainActivity.orientation == 8) setContentView(R.layout.lockscreen_land);
            else setContentView(R.layout.lockscreen_port);
        } else {
            // With stored orientation 4 the extra decides: 1 requests landscape, 2 reverse
            // portrait, 3 reverse landscape, and any other value, e.g. 0, portrait.
            if (orientation == 1) {
                setRequestedOrientation(0);
                setContentView(R.layout.lockscreen_land);
            } else if (orientation == 2) {
                setRequestedOrientation(9);
                setContentView(R.layout.lockscreen_port);
            } else if (orientation == 3) {
                setRequestedOrientation(8);
                setContentView(R.layout.lockscreen_land);
            } else {
                setRequestedOrientation(1);
                setContentView(R.layout.lockscreen_port);
            }
        }
        Drawable bgPattern = null;
        final Resources res = getResources();
        // Middle byte 1 of showLast, which InitSettings stores for every non-zero theme position,
        // selects the "_r" pattern and dot images; any other value uses the default set.
        if ((MainActivity.showLast & 0xff00) == 0x100) {
            bgPattern = new BitmapDrawable(res, AppUtils.decodeResourceBitmap(res, R.drawable.pattern_r));
        } else {
            bgPattern = new BitmapDrawable(res, AppUtils.decodeResourceBitmap(res, R.drawable.pattern));
        }
        ((BitmapDrawable) bgPattern).setTileModeX(Shader.TileMode.REPEAT);
        ((BitmapDrawable) bgPattern).setTileModeY(Shader.TileMode.REPEAT);
        findViewById(R.id.bg).setBackground(bgPattern);
        ((GridView) findViewById(R.id.gridview)).setAdapter(new KeypadAdapter());
        pinGroup = findViewById(R.id.pwgrp);
        dot1 = pinGroup.findViewById(R.id.pw1);
        dot2 = pinGroup.findViewById(R.id.pw2);
        dot3 = pinGroup.findViewById(R.id.pw3);
        dot4 = pinGroup.findViewById(R.id.pw4);
        if ((MainActivity.showLast & 0xff00) == 0x100) {
            emptyDot = new BitmapDrawable(res, AppUtils.decodeResourceBitmap(res, R.drawable.circle_r_empty));
            filledDot = new BitmapDrawable(res, AppUtils.decodeResourceBitmap(res, R.drawable.circle_r));
        } else {
            emptyDot = new BitmapDrawable(res, AppUtils.decodeResourceBitmap(res, R.drawable.circle_empty));
            filledDot = new BitmapDrawable(res, AppUtils.decodeResourceBitmap(res, R.drawable.circle));
        }
        dot1.setBackgroundDrawable(emptyDot);
        dot2.setBackgroundDrawable(emptyDot);
        dot3.setBackgroundDrawable(emptyDot);
        dot4.setBackgroundDrawable(emptyDot);
        lockDescText = (TextView) findViewById(R.id.lock_desc);
        // A missing extra gives mode 0; only modes 1 and 2 change the title.
        mode = getIntent().getIntExtra("setting", 0);
        if (mode == 1) ((TextView) findViewById(R.id.lock_title)).setText(R.string.inputtitle2);
        else if (mode == 2) ((TextView) findViewById(R.id.lock_title)).setText(R.string.inputtitle3);
        decorView = getWindow().getDecorView();
        // Mode 1 sets only the fullscreen flag; mode 2 also hides the navigation bar again
        // whenever the system reports it shown.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.fullscreenMode == 2) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In mode 0 Back also finishes each live viewer, QuestionActivity and MainActivity; in
        // every mode this screen finishes without setResult, so the caller gets RESULT_CANCELED,
        // and returning true stops the default Back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mode == 0) {
                if (TextViewActivity.activeInstance != null)
                    TextViewActivity.activeInstance.finish();
                if (ImageViewActivity.instance != null)
                    ImageViewActivity.instance.finish();
                if (QuestionActivity.current != null)
                    QuestionActivity.current.finish();
                if (MainActivity.instance != null)
                    MainActivity.instance.finish();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
        if (MainActivity.fullscreenMode == 2) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void verifyPin(boolean deleteOnSuccess) {
        // Skips a stale delayed call: if "C" removed a digit during the 100 ms wait in
        // onKeyPressed, nothing is checked.
        if (pinInput.length() != 4)
            return;
        // String.equals(null) is false, so with lockPass null every attempt fails.
        if (pinInput.toString().equals(MainActivity.lockPass)) {
            if (deleteOnSuccess) {
                // The PIN is cleared before RESULT_OK is set, so the caller already sees lockPass
                // as null.
                MainActivity.lockPass = null;
                Toast.makeText(this, R.string.clearpwok, Toast.LENGTH_SHORT).show();
            } else
                lockDescText.setText(R.string.inputpwok2);
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            // The error text and colour appear when the shake starts; when it ends the prompt
            // returns at once, black for middle byte 1 and white otherwise, and input and dots
            // clear 10 ms later.
            Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
            Animation.AnimationListener al = new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    resetPinDisplay(null);
                    lockDescText.setTextColor(((MainActivity.showLast & 0xff00) == 0x100) ? Color.BLACK : Color.WHITE);
                    lockDescText.setText(R.string.inputpw);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    lockDescText.setTextColor(0xffe7492e);
                    lockDescText.setText(R.string.inputpwerror);
                }
            };
            shakeAnim.setAnimationListener(al);
            pinGroup.startAnimation(shakeAnim);
        }
    }

    private void onKeyPressed(Button v) {
        String key = v.getText().toString();
        // "C" removes only the last digit, testing lengths from 4 down so exactly one dot empties;
        // on empty input it does nothing.
        if (key.equals("C")) {
            if (pinInput.length() > 3) {
                dot4.setBackgroundDrawable(emptyDot);
                pinInput.deleteCharAt(3);
            } else if (pinInput.length() > 2) {
                dot3.setBackgroundDrawable(emptyDot);
                pinInput.deleteCharAt(2);
            } else if (pinInput.length() > 1) {
                dot2.setBackgroundDrawable(emptyDot);
                pinInput.deleteCharAt(1);
            } else if (pinInput.length() > 0) {
                dot1.setBackgroundDrawable(emptyDot);
                pinInput.deleteCharAt(0);
            }
        } else {
            // By length: 0 fills dot1, 1 falls to the final else for dot2, 2 fills dot3, 3 fills
            // dot4; at length 4 no branch matches, so digits after the fourth are ignored.
            if (pinInput.length() <= 0) {
                pinInput.append(key);
                dot1.setBackgroundDrawable(filledDot);
            } else if (pinInput.length() > 1) {
                if (pinInput.length() == 3) {
                    pinInput.append(key);
                    dot4.setBackgroundDrawable(filledDot);
                    // Mode 1 checks at once; modes 0 and 2 keep the fourth dot filled for 100 ms
                    // before verifyPin runs, which deletes the PIN only in mode 2.
                    if (mode == 1) confirmNewPin();
                    else {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                verifyPin(mode == 2);
                            }
                        }, 100);
                        return;
                    }
                } else if (pinInput.length() == 2) {
                    pinInput.append(key);
                    dot3.setBackgroundDrawable(filledDot);
                }
            } else {
                pinInput.append(key);
                dot2.setBackgroundDrawable(filledDot);
            }
        }
    }

    /**
     * The clear runs 10 ms later on the shared handler; a null message leaves the description text
     * as it is.
     */
    private void resetPinDisplay(final String message) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pinInput.setLength(0);
                dot1.setBackgroundDrawable(emptyDot);
                dot2.setBackgroundDrawable(emptyDot);
                dot3.setBackgroundDrawable(emptyDot);
                dot4.setBackgroundDrawable(emptyDot);
                if (message != null)
                    lockDescText.setText(message);
            }
        }, 10);
    }

    private void confirmNewPin() {
        if (pinInput.length() != 4)
            return;
        // The first full entry is stored and the pad cleared for the repeat prompt.
        if (firstPin == null) {
            firstPin = pinInput.toString();
            resetPinDisplay(getString(R.string.inputpw2));
        } else if (firstPin.equals(pinInput.toString())) {
            MainActivity.lockPass = firstPin;
            Toast.makeText(this, R.string.inputpwok, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            firstPin = null;
            resetPinDisplay(getString(R.string.inputpw));
            Toast.makeText(this, R.string.inputpwerror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Supplies twelve cells in two arrangements chosen by getView; each button's label is the
     * exact text onKeyPressed appends or treats as clear.
     */
    class KeypadAdapter extends BaseAdapter {
        private View createPadCell(int index, View convertView) {
            // Here positions 0-4 show 1-5, 5 is C, 6-9 show their own number, 10 is 0 and 11 is an
            // empty spacer.
            if (index == 11) {
                if (convertView == null) {
                    convertView = new View(LockScreenActivity.this);
                }
                convertView.setBackgroundColor(0x00000000);
                return convertView;
            }
            // Text is 20 sp, or 16 sp in multi-window.
            int size = !inMultiWindow ? 20 : 16;
            Button btn = (Button) convertView;
            if (btn == null) {
                // Colours, background, size and listener are set only on a new Button; a reused
                // convertView keeps them and just gets its label.
                btn = new Button(LockScreenActivity.this);
                int colors = (MainActivity.showLast & 0xff00);
                if (index == 5) {
                    if (colors == 0x100) {
                        btn.setTextColor(0xff606060);
                        btn.setBackgroundResource(R.drawable.q_dark_w);
                    } else {
                        btn.setTextColor(0xffa0a0a0);
                        btn.setBackgroundResource(R.drawable.q_dark);
                    }
                } else {
                    if (colors == 0x100) {
                        btn.setTextColor(0xff101010);
                        btn.setBackgroundResource(R.drawable.q_grey2_w);
                    } else {
                        btn.setTextColor(0xffe0e0e0);
                        btn.setBackgroundResource(R.drawable.q_grey2);
                    }
                }
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                btn.setTypeface(Typeface.DEFAULT_BOLD);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onKeyPressed((Button) view);
                    }
                });
            }
            // For example, position 7 shows "7" and position 3 shows "4".
            btn.setText(index == 5 ? "C" : (index < 5 ? String.valueOf(index + 1) : (index == 10 ? "0" : String.valueOf(index))));
            return btn;
        }

        private View createPadCellAlt(int index, View convertView, ViewGroup parent) {
            // Here positions 0-8 show 1-9, 9 is an empty spacer, 10 is 0 and 11 is C.
            if (index == 9) {
                if (convertView == null) {
                    convertView = new View(LockScreenActivity.this);
                }
                convertView.setBackgroundColor(0x00000000);
                return convertView;
            }
            // No multi-window reduction is needed, since getView sends multi-window to
            // createPadCell.
            int size = 20;
            Button btn = (Button) convertView;
            if (btn == null) {
                btn = new Button(LockScreenActivity.this);
                int colors = (MainActivity.showLast & 0xff00);
                // Only the C key at position 11 gets the dark style.
                if (index != 11) {
                    if (colors == 0x100) {
                        btn.setTextColor(0xff101010);
                        btn.setBackgroundResource(R.drawable.q_grey2_w);
                    } else {
                        btn.setTextColor(0xffe0e0e0);
                        btn.setBackgroundResource(R.drawable.q_grey2);
                    }
                } else {
                    if (colors == 0x100) {
                        btn.setTextColor(0xff606060);
                        btn.setBackgroundResource(R.drawable.q_dark_w);
                    } else {
                        btn.setTextColor(0xffa0a0a0);
                        btn.setBackgroundResource(R.drawable.q_dark);
                    }
                }
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                btn.setTypeface(Typeface.DEFAULT_BOLD);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onKeyPressed((Button) view);
                    }
                });
            }
            if (index == 11) {
                btn.setText("C");
            } else if (index < 9) {
                btn.setText(String.valueOf(index + 1));
            } else if (index == 10) {
                btn.setText("0");
            }
            return btn;
        }

        @Override
        public int getCount() {
            // Cells are built from the position alone, so getItem returns null and every id is 0.
            return 12;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fixed landscape and multi-window use createPadCell, and fixed portrait uses
            // createPadCellAlt. With sensor orientation, "orient" 1 and 3 use createPadCell and
            // every other value uses createPadCellAlt.
            return (MainActivity.orientation == 0 || MainActivity.orientation == 8 || inMultiWindow) ? createPadCell(position, convertView) :
                    (MainActivity.orientation == 1 || MainActivity.orientation == 9 ? createPadCellAlt(position, convertView, parent) :
                            ((orientation == 1 || orientation == 3) ? createPadCell(position, convertView) : createPadCellAlt(position, convertView, parent)));
        }
    }
}
