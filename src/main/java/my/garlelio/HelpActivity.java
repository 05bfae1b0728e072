/*
 * Shows one help image full screen, picked by the resource id in the "src" extra. onCreate loads
 * it, copies the orientation of the screen the help belongs to and applies MainActivity's
 * fullscreen setting. A banner ad lives in adContainer only while the window has focus.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import my.maru2.R;

@SuppressLint("NewApi")
public class HelpActivity extends Activity {

    int srcResId;

    View decorView;

    Bitmap bitmap;

    ViewGroup adContainer;

    AdBannerManager adView;

    /**
     * Cleared for help_main, so that page never gets the system UI flags from the listener or from
     * onResume.
     */
    boolean systemUiAllowed = true;

    public void closeHelp(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.applyNavigationBarColor(this);

        try {
            setContentView(R.layout.helpview);
            Bundle  extras_ = getIntent().getExtras();
            srcResId = extras_.getInt("src");
            int w1 = extras_.getInt("w", 0);
            int h1 = extras_.getInt("h", 0);
            // A missing or non-positive size, such as w=0, sets the resource directly. Only when
            // both values are positive is the image decoded with BitmapFactory, with inScaled off
            // so no density scaling is applied.
            if (w1 <= 0 || h1 <= 0) {
                ((ImageView) findViewById(R.id.helpview)).setImageResource(srcResId);
            }
            else {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.outHeight = h1;
                opt.outWidth = w1;
                opt.inScaled = false;
                bitmap = BitmapFactory.decodeResource(getResources(), srcResId, opt);
                ((ImageView) findViewById(R.id.helpview)).setImageBitmap(bitmap);
            }
            if (srcResId == R.drawable.help_main) {
                systemUiAllowed = false;
            }
            // Follow the orientation of the screen whose help is shown
            Activity owner = srcResId == R.drawable.help_image ? ImageViewActivity.instance : (srcResId == R.drawable.help_imagescroll ? ImageRecycleViewActivity.instance : (srcResId == R.drawable.help_imagescroll_horizontal ? ImageRecycleViewHorizontal.instance : (srcResId == R.drawable.help_text ? TextViewActivity.activeInstance : (srcResId == R.drawable.help_textscroll ? TextRecycleViewActivity.instance : MainActivity.instance))));
            // Any src other than the five viewer help images falls back to MainActivity.instance.
            ShareUtils.applyRequestedOrientation(this, owner);
            decorView = getWindow().getDecorView();
            if (MainActivity.fullscreenMode > 0) {
                getWindow().setFlags(1024, 1024);
                if (systemUiAllowed && MainActivity.fullscreenMode == 2) {
                    // The listener re-applies flags 4098 whenever a visibility change arrives
                    // without the 2 bit set, so the state set in onResume comes back after it is
                    // changed.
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
            (adContainer = (ViewGroup) findViewById(R.id.garlelio)).setVisibility(0);
        }
        catch (OutOfMemoryError e) {
            System.gc();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bitmap = null;
        if (adView != null) {
            adView.cancelPending();
            adView = null;
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
        // This is re-applied on every resume, because the listener only reacts to later visibility
        // changes.
        if (systemUiAllowed && MainActivity.fullscreenMode == 2) {
            decorView.setSystemUiVisibility(4098);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus starts a fresh banner, and losing focus cancels the banner and drops it.
        if (hasFocus) {
            startAd();
        }
        else if (adView != null) {
            adView.cancelPending();
            adView = null;
        }
    }

    /**
     * Any previous banner is cancelled before a new one is fetched, so repeated focus gains never
     * leave two pending.
     */
    public void startAd() {
        if (adView != null) {
            adView.cancelPending();
        }
        (adView = AdBannerManager.getBannerForGroup(adContainer, this)).resume();
    }

}
