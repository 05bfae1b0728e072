/*
 * Animates a view's layout height linearly between fullHeight and minHeight over the given
 * duration; mode 0 shrinks and mode 1 grows. setMode must be called before the animation starts,
 * because it fetches the LayoutParams object that applyTransformation writes to. Subclasses can
 * override onFinished, which runs when the animation ends.
 */
package my.garlelio;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {

    private View view;
    private int fullHeight;
    private int minHeight;

    // mode: 0 - compress(hide), or 1 - expand(show)
    protected int mode;
    private ViewGroup.LayoutParams params;

    public HeightAnimation(View view, int duration, int fullHeight, int minHeight)
    {
        super();
        setDuration(duration);
        this.view = view;
        this.fullHeight = fullHeight;
        this.minHeight = minHeight;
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
        // With fullHeight 200, minHeight 40 and time 0.5, mode 0 gives 200 - 80 = 120 and mode 1
        // gives 40 + 80 = 120. The last frame sets the exact end height, so the int truncation
        // cannot leave it short.
        if (interpolatedTime < 1.0f) {
            if (mode == 0) {
                params.height = fullHeight - (int) ((fullHeight - minHeight) * interpolatedTime);
            } else {
                params.height = minHeight + (int) ((fullHeight - minHeight) * interpolatedTime);
            }
            view.setLayoutParams(params);
        } else {
            params.height = (mode == 0) ? minHeight : fullHeight;
            view.setLayoutParams(params);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        params = view.getLayoutParams();
        // Only stores the start height. It reaches the view on the first frame, because
        // setLayoutParams is not called here.
        params.height = (this.mode == 0) ? fullHeight : minHeight;
    }
}
