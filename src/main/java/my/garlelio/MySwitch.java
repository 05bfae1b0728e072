/*
 * Switch preference whose switch is labelled ON and OFF whichever constructor builds it, and whose
 * row title is enlarged to 18sp.
 */
package my.garlelio;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MySwitch extends SwitchPreference {
	public MySwitch(Context context) {
		super(context);
		setSwitchLabels();
	}

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSwitchLabels();
	}

	public MySwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSwitchLabels();
	}

	private void setSwitchLabels() {
		setSwitchTextOff("OFF");
		setSwitchTextOn("ON");
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The cast requires the inherited row layout to have a LinearLayout root. The title size
		// is in scaled pixels, so it follows the user's font-size setting.
		LinearLayout v = (LinearLayout) super.onCreateView(parent);
		TextView tv = (TextView) v.findViewById(android.R.id.title);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		return v;
	}

}
