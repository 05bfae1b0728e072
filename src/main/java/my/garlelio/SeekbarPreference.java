/*
 * Shows a brightness preference row with a sync checkbox and a 0–100 seek bar. The value is not
 * persisted through the preference; it lives in MainActivity.brightness, where bit 0x100 is the
 * sync flag and the low byte is the percentage. onCreateView builds the widgets and stores them in
 * fields. onBindView then passes them to bindControls, which sets up the controls from that shared
 * value. updateState is the single path that applies brightness to the window and refreshes the
 * title and seek bar.
 */
package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import my.maru2.R;

public class SeekbarPreference extends Preference {
	
	/**
	 * These four fields are null until onCreateView runs, which is why syncProgress checks them
	 * before use.
	 */
	SeekBar seekBar;
	CheckBox checkBox;
	Activity activity;
	TextView titleView;
	
	public SeekbarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// Whatever default is declared, it is ignored and 0 is used, since onSetInitialValue
		// restores nothing.
		return 0;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
	
	@Override
	public CharSequence getTitle() {
		return getContext().getString(R.string.bright);
	}
	
	@Override
	public void onBindView(View view) {
		// These are the widgets created in onCreateView, so binding relies on the view having been
		// created first.
		bindControls(activity, checkBox, seekBar, titleView);
	}
	
	static void applyBrightness(Activity activity, TextView tv, int progress, boolean sync) {
		MainActivity.brightness = progress;
		updateState(activity, null, tv, sync);
	}
	
	static void bindControls(Activity activity, CheckBox cbox, SeekBar sb, TextView tv) {
		if ((MainActivity.brightness & 0x100) != 0) {
			// If the box was unchecked, setChecked fires the listener set in onCreateView. That
			// listener replaces the brightness with the system percentage before updateState runs
			// again here.
			cbox.setChecked(true);
			updateState(activity, sb, tv, true);
		} else {
			updateState(activity, sb, tv, false);
			cbox.setChecked(false);
		}
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar p1) {}
			@Override public void onStartTrackingTouch(SeekBar p1) {}
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
				// Only user drags apply brightness; the setProgress calls in updateState arrive
				// with fromuser false, so they do not loop back here.
				if (fromuser) applyBrightness(activity, tv, progress, cbox.isChecked());
			}
		});
	}
	
	// Bit 0x100 marks brightness synced with the system; the low byte holds the percentage
	static void updateState(Activity activity, SeekBar seekBar, TextView titleView, boolean isEnabled)
	{
		Window window = activity.getWindow();
		// For example, 50 (0x32) becomes 0x132 when enabled and stays 0x32 when disabled, so the
		// percentage survives the flag toggling.
		MainActivity.brightness = isEnabled ? MainActivity.brightness | 0x100 : MainActivity.brightness & 0xff;
		// The returned percentage, not the raw field, drives the title and seek bar, so the shown
		// value always matches what the window was given.
		int bright = AppUtils.setWindowBrightness(window, MainActivity.brightness);
		titleView.setText(activity.getString(R.string.bright) + " " + bright + "%");
		if (seekBar != null) {
			// While synced, the bar is disabled and only mirrors the applied brightness.
			seekBar.setEnabled(!isEnabled);
			seekBar.setProgress(bright);
		}
	}
	
	void syncProgress(Window window) {
		if (window == null || checkBox == null || seekBar == null || titleView == null || !checkBox.isChecked()) return;
		// This only updates the display while synced; MainActivity.brightness is left unchanged.
		int b = (int) (AppUtils.getSystemBrightness(window) * 100);
		seekBar.setProgress(b);
		titleView.setText(activity.getString(R.string.bright) + " " + b + "%");
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		activity = (Activity) getContext();
		LinearLayout layout = (LinearLayout) super.onCreateView(parent);
		titleView = (TextView) layout.findViewById(android.R.id.title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		RelativeLayout rel = (RelativeLayout) titleView.getParent();
		// This hides every child except the one holding the title, so the stock widget area
		// disappears and only the title and summary block remains.
		for(int i = 0; i < layout.getChildCount(); i ++)
			if (titleView.getParent() != layout.getChildAt(i))
				layout.getChildAt(i).setVisibility(View.GONE);
		
		
		final Context context = getContext();
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		final int padding = AppUtils.dpToPixels(activity, 17);
		container.setPadding(0, 0, 0, 0);
		
		TextView su = (TextView) layout.findViewById(android.R.id.summary);
		su.setText(context.getString(R.string.bright_desc));
		
		checkBox = new CheckBox(context);
		checkBox.setText(context.getString(R.string.syncbright));
		checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, su.getTextSize());
		checkBox.setTextColor(su.getTextColors());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
		lp.gravity = Gravity.CENTER;
		container.addView(checkBox, lp);
		
		seekBar = new SeekBar(context);
		seekBar.setMax(100);
		seekBar.setPadding(padding, 0, padding, 0);
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				// Toggling in either direction first resets the stored value to the current system
				// percentage, so unchecking starts the bar from that level.
				MainActivity.brightness = (int) (AppUtils.getSystemBrightness(activity.getWindow()) * 100);
				updateState(activity, seekBar, titleView, isChecked);
			}
		});
		
		lp = new LinearLayout.LayoutParams(-1, -2);
		lp.gravity = Gravity.CENTER;
		container.addView(seekBar, lp);
		
		RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(-1, -2);
		lparam.addRule(RelativeLayout.BELOW, android.R.id.summary);
		// The container is added to the title's RelativeLayout and placed below the summary.
		rel.addView(container, lparam);
		return layout;
	}
	
}
