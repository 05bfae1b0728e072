/*
 * RecyclerView that passes size changes to a hosting TextRecycleViewActivity. Padding is applied
 * on the calling thread, and the activity's own onSizeChanged runs in the background. lastHeight
 * is this view's last accepted height, and the static savedHeight is shared by all instances;
 * matchesLastHeight is true only when both are equal and nonzero.
 */
package my.garlelio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecylerView extends RecyclerView {
	int lastHeight;
	static int savedHeight;
	
	public MyRecylerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		Context cc = getContext();
		if (cc instanceof TextRecycleViewActivity) {
			final TextRecycleViewActivity a = (TextRecycleViewActivity) cc;
			boolean multi = a.isInMultiWindowMode();
			// Once a first height is recorded and TTS is paused, a resize in multi-window mode
			// stops TTS and keeps the screen on. Outside multi-window mode the resize is ignored
			// entirely.
			if (a.ttsPausedFlag && lastHeight > 0) {
				if (multi) {
					a.stopTts();
					a.setKeepScreenOn(true, false);
				} else {
					return;
				}
			}
			
			if (!multi && oldh > 0 && oldw > 0) {
				// A resize that keeps the orientation (keyboard, system bars) returns early, as in
				// TextPageView, so lastHeight, savedHeight and padding stay unchanged.
				boolean sameOrientation = h > w & oldh > oldw || h < w & oldh < oldw;
				if (sameOrientation) {
					return;
				}
			}
			lastHeight = h;
			// savedHeight only moves when the view grows: 800 to 1200 sets it to 1200, while 1200
			// to 800 leaves it at 1200.
			if (h > 0 && h > oldh) savedHeight = h;
			a.applyHorizontalPadding(w, h);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					a.onSizeChanged(w, h);
				}
			}, null);
		}
	}

	boolean matchesLastHeight() {
		return savedHeight > 0 && savedHeight == lastHeight;
	}

	void clearSavedHeight() {
		savedHeight = 0;
	}
}
