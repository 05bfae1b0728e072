// Stands in for android-spinnerwheel's AbstractWheel (library not served): a vertical picker that shows the
// current item of its adapter between its neighbours; dragging or flinging up and down picks another item.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import wheel.WheelAdapter;

public class AbstractWheel extends View {
	private WheelAdapter adapter;
	private int currentItem;
	private float dragOffset;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector detector;

	public AbstractWheel(Context context) {
		this(context, null);
	}

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				dragOffset -= dy;
				float step = itemHeight();
				int moved = (int) (dragOffset / step);
				if (moved != 0) {
					dragOffset -= moved * step;
					setCurrentItem(currentItem - moved);
				}
				invalidate();
				return true;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				setCurrentItem(currentItem - (int) (vy / (itemHeight() * 8)));
				return true;
			}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap above the middle goes one item back, below it one item on.
				setCurrentItem(currentItem + (e.getY() < getHeight() / 2f ? -1 : 1));
				return true;
			}
		});
	}

	public void setViewAdapter(WheelAdapter viewAdapter) {
		adapter = viewAdapter;
		if (adapter != null && currentItem >= adapter.getItemsCount()) currentItem = Math.max(0, adapter.getItemsCount() - 1);
		invalidate();
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) return;
		index = Math.max(0, Math.min(adapter.getItemsCount() - 1, index));
		if (index == currentItem) return;
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener l : changingListeners) l.onChanged(this, old, index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private float itemHeight() {
		float size = adapter != null ? adapter.getTextSizePx(getContext()) : 18 * getResources().getDisplayMetrics().scaledDensity;
		return size * 2f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean r = detector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			dragOffset = 0;
			invalidate();
		}
		return r || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) return;
		float step = itemHeight();
		paint.setTextSize(adapter.getTextSizePx(getContext()));
		float cx = getWidth() / 2f, cy = getHeight() / 2f + dragOffset;
		int count = adapter.getItemsCount();
		int range = (int) (getHeight() / step / 2) + 1;
		for (int i = currentItem - range; i <= currentItem + range; i++) {
			if (i < 0 || i >= count) continue;
			CharSequence text = adapter.getItemText(i);
			if (text == null) continue;
			paint.setAlpha(i == currentItem ? 255 : 110);
			float y = cy + (i - currentItem) * step - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(text.toString(), cx, y, paint);
		}
	}
}
