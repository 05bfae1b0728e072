// Stands in for android-spinnerwheel's wheel adapter base (library not served): the item count, each item's text
// and the item layout settings the callers make.
package wheel;

import android.content.Context;
import android.util.TypedValue;

public abstract class WheelAdapter {
	protected final Context context;
	protected int itemResource;
	protected int itemTextResource;
	protected int textSize = 18;

	protected WheelAdapter(Context context) {
		this.context = context;
	}

	public abstract int getItemsCount();

	public abstract CharSequence getItemText(int index);

	public void setItemResource(int itemResourceId) {
		itemResource = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		itemTextResource = itemTextResourceId;
	}

	public void setTextSize(int size) {
		textSize = size;
	}

	public float getTextSizePx(Context c) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, c.getResources().getDisplayMetrics());
	}
}
