/*
 * Animates a view's height and can also animate its top margin; mode 0 expands and mode 1 hides.
 * Every frame height is floored at minHeight. With adjustMargin on, topMargin is kept at
 * fullHeight minus the height, so the bottom edge stays in place. setMode must be called first,
 * since it fetches the params, sets the start height and makes the view visible. A hide that ends
 * with minHeight 0 sets the view to GONE instead of setting a final height.
 */
package my.garlelio;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MarginHeightAnimation extends Animation {

    private View view;
    private int fullHeight; // px
    private int minHeight; // px
    private boolean adjustMargin;

    // mode: 0 - expand(show), or 1 - compress(hide)
    protected int mode;
    private ViewGroup.MarginLayoutParams params;

    public MarginHeightAnimation(View view, int duration, int fullHeight, int minHeight, boolean adjustMargin)
    {
        super();
        setDuration(duration);
        this.view = view;
        this.fullHeight = fullHeight;
        this.minHeight = minHeight;
        this.adjustMargin = adjustMargin;
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animation.hasEnded())
                    onFinished();
            }
        });
    }

    public void onFinished() {
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            if (mode == 0) {
                // expand(show)
                int height = Math.max(minHeight, (int) (fullHeight * interpolatedTime));
                params.height = height;
                if (adjustMargin)
                    params.topMargin = fullHeight - height;
            } else {
                // compress(hide)
                int height = Math.max(minHeight, (int) (fullHeight * (1 - interpolatedTime)));
                params.height = height;
                if (adjustMargin)
                    params.topMargin = fullHeight - height;
            }
            view.setLayoutParams(params);
        } else {
            if (mode == 0) {
                params.height = fullHeight;
                if (adjustMargin)
                    params.topMargin = 0;
                view.setLayoutParams(params);
            } else {
                // A zero minHeight hides the view with GONE, and its params keep the height from
                // the last frame.
                if (minHeight==0) {
                    view.setVisibility(View.GONE);
                } else {
                    params.height = minHeight;
                    if (adjustMargin)
                        params.topMargin = fullHeight - minHeight;
                    view.setLayoutParams(params);
                }
            }
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        // Mode 0 starts at minHeight and mode 1 at fullHeight. Setting VISIBLE undoes a GONE left
        // by an earlier hide.
        params.height = (this.mode == 0) ? minHeight : fullHeight;
        view.setVisibility(View.VISIBLE);
    }
}
