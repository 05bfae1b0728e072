/*
 * Builds a generic question dialog with a scrolling message, up to three buttons, an optional
 * checkbox and an ad banner, and maps the outcome to overridable hooks. Button clicks go to
 * onYesClick, onNoClick and onNeutralClick, which set a flag and dismiss; the dismiss listener
 * then calls onYesDismissed, onNoDismissed or onDefaultDismiss. The neutral button has no hook of
 * its own: it ends in onDefaultDismiss, with neutralClicked set for subclasses to read.
 * adjustDialogSize hands the dialog to ShareUtils.fitDialogWidth, and shouldAskAgain reads the
 * checkbox afterward.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import my.maru2.R;

public class DirectionDialog {
	private Activity activity;
	private ViewGroup adContainer;
	/**
	 * These views and check are assigned inside the MyDialog constructor, so they are null until
	 * the outer constructor has built the dialog.
	 */
	private TextView descView, yesView, noView, detailView;
	protected boolean neutralClicked;
	private CheckBox check;
	View button1, button3;
	private Display display;
	Dialog dialog;
	/**
	 * Set by onYesClick and onNoClick; the dismiss listener tests clicked before rclicked.
	 */
	private boolean clicked, rclicked;
	AdBannerManager adHelper;
	class MyDialog extends AlertDialog
	{
		/**
		 * A null title hides the title view, and null button texts keep the layout's labels. A
		 * non-null check1txt becomes the third row's text, and only in that case can rewind give
		 * button3 the primary background.
		 */
		MyDialog(CharSequence title, CharSequence desc, CharSequence button1txt, CharSequence button2txt, CharSequence check1txt, boolean check1, boolean rewind)
		{
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			View dv = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(dv);
			int color2 = AppUtils.getThemeBackgroundColor();
			dv.findViewById(R.id.titleDivider).setBackgroundColor(color2);
			TextView txtv = (TextView) dv.findViewById(R.id.alertTitle);
			txtv.setTextColor(color2);
			ViewGroup frame = (ViewGroup) dv.findViewById(R.id.customPanel);

			View innerview = View.inflate(activity, R.layout.questionactivity9, null);
			
			frame.addView(innerview);
			display = activity.getWindowManager().getDefaultDisplay();
			descView = (TextView) innerview.findViewById(R.id.desc);
			descView.setFocusable(false);
			if (title!=null)
				txtv.setText(title);
			else
				txtv.setVisibility(View.GONE);
			
			check = (CheckBox) innerview.findViewById(R.id.showagain);
			if (check1)
				check.setVisibility(View.VISIBLE);
			descView.setText(desc);
			int h = AppUtils.dpToPixels(activity, 50);
			// number of 18dp lines that fit into 80% of the screen height minus title and buttons
			int maxlines = (int) (display.getHeight()*0.8f - AppUtils.dpToPixels(activity, 116) - h) / AppUtils.dpToPixels(activity, 18);
			// Worked example: a screen 2000 px tall at 2.5 px per dp gives (1600 - 290 - 125) / 45
			// = 26 lines, capped to 20. On short screens the result can reach zero or below, so
			// at least one line is kept.
			descView.setMaxLines(Math.max(1, Math.min(20, maxlines)));
			// Makes links inside the description clickable.
			descView.setMovementMethod(LinkMovementMethod.getInstance());
			button1 = innerview.findViewById(R.id.bg3);
			View button2 = innerview.findViewById(R.id.bg4);
			button3 = innerview.findViewById(R.id.bg5);
			yesView = (TextView) innerview.findViewById(R.id.yes);
			noView = (TextView) innerview.findViewById(R.id.no);
			yesView.setTextColor(AppUtils.getHighlightColor());
			noView.setTextColor(AppUtils.getHighlightColor());

			if (button1txt != null)
			{
				yesView.setText(button1txt);
			}
			if (button2txt != null)
			{
				noView.setText(button2txt);
			}
			if (check1txt!=null) {
				detailView = (TextView) innerview.findViewById(R.id.detail5);
				detailView.setText(check1txt);
				if (rewind)
					button3.setBackgroundResource(AppUtils.getPrimaryDrawable());
			}
			button1.setBackgroundResource(AppUtils.getCoverDrawableId());
			button2.setBackgroundResource(AppUtils.getCoverDrawableId());
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onYesClick();
				}
			});
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onNoClick();
					
				}
			});
			button3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onNeutralClick();
				}
			});
			adContainer = (ViewGroup) innerview.findViewById(R.id.garlelio);
			adContainer.setVisibility(View.VISIBLE);
			// Neutral, Back and cancel all reach onDefaultDismiss, since none of them sets clicked
			// or rclicked.
			setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (clicked)
						onYesDismissed();
					else { //button2, no, cancel
						if (rclicked)
							onNoDismissed();
						else
							onDefaultDismiss();
					}
					// Cancels and drops the banner so the next focus gain builds a new one.
					if (adHelper!=null) {
						adHelper.cancelPending();
						adHelper = null;
					}
				}
			});
			if (activity.isInMultiWindowMode()) {
				//CONTROL HEIGHT OF TITLE, DIVIDER AND BUTTONS
				int h2 = AppUtils.dpToPixels(activity, 40);
				ViewGroup.LayoutParams lp01 = txtv.getLayoutParams();
				lp01.height = AppUtils.dpToPixels(activity, 50);
				txtv.setLayoutParams(lp01);
				ViewGroup.LayoutParams lp01a = button1.getLayoutParams();
				lp01a.height = h2;
				button1.setLayoutParams(lp01a);
				ViewGroup.LayoutParams lp01b = button2.getLayoutParams();
				lp01b.height = h2;
				button2.setLayoutParams(lp01b);
				ViewGroup.LayoutParams lp01c = button3.getLayoutParams();
				lp01c.height = h2;
				button3.setLayoutParams(lp01c);
			}
		}
		
		/**
		 * Each focus gain returns focus to button1 and replaces the banner with a new one from
		 * startAd.
		 */
		@Override
		public void onWindowFocusChanged(boolean hasFocus) 
		{
			if (hasFocus) {
				button1.requestFocus();
				if (adHelper!=null) {
					adHelper.cancelPending();
					adHelper = null;
				}
				startAd();
			}
		}
		@SuppressLint("NewApi") @Override
		public void onCreate (Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// In fullscreen mode 2 the window becomes non-focusable and copies the activity's
			// system UI visibility flags; dialog here is this same instance.
			if (MainActivity.fullscreenMode==2) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back goes through dismissQuietly without setting a flag, so it ends in
			// onDefaultDismiss.
			if (keyCode==KeyEvent.KEYCODE_BACK) {
				AppUtils.dismissQuietly(this);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Builds the dialog without showing it.
	 */
	public DirectionDialog(Activity activity, CharSequence title, CharSequence desc, CharSequence button1, CharSequence button2, CharSequence check1txt, final boolean check1, final boolean rewind) {
		this.activity = activity;
			dialog = new MyDialog(title, desc, button1, button2, check1txt, check1, rewind);
			if (check1) {
				check.setVisibility(View.VISIBLE);
			}
	}
	
	public void onDefaultDismiss() {
	}

	public void onYesDismissed() {
		
	}
	
	public void startAd() {
		if (adHelper==null) {
			adHelper = AdBannerManager.getInstance(activity, adContainer, true);
		}
		adHelper.resume();
	}
	
	/**
	 * Doubles button3's layout weight to widen the neutral button. The cast requires button3's
	 * layout params to be LinearLayout.LayoutParams, and the call only has an effect after
	 * construction.
	 */
	public void expandNeutralButton() {
		if (button3!=null) {
			ViewGroup.LayoutParams lp = button3.getLayoutParams();
			((LinearLayout.LayoutParams)lp).weight = 2f;
			button3.setLayoutParams(lp);
		}
	}
	
	/**
	 * Public so subclasses can override these; an override that skips these lines leaves the flag
	 * unset and the dialog open.
	 */
	public void onNoClick() {
		rclicked = true;
		AppUtils.dismissQuietly(dialog);
	}
	public void onYesClick() {		
		clicked = true;
		AppUtils.dismissQuietly(dialog);
	}
	
	public void onNeutralClick() {
		neutralClicked = true;
		AppUtils.dismissQuietly(dialog);
	}
	public void onNoDismissed() {
	}

	/**
	 * Uses the same width rule as the close prompt. In landscape, or when MainActivity.orientation
	 * is 0 or 8, it uses 700 dp over 7 inches and 560 dp otherwise outside multi-window mode.
	 * Every other case uses WRAP_CONTENT.
	 */
	public void adjustDialogSize() {
		int orientation = activity.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE || MainActivity.orientation==0 || MainActivity.orientation==8) {
			if (MainActivity.screenInches > 7) {
				ShareUtils.fitDialogWidth(dialog, activity,AppUtils.dpToPixels(activity, 700));
			} else if (!activity.isInMultiWindowMode()) {
				ShareUtils.fitDialogWidth(dialog, activity,AppUtils.dpToPixels(activity, 560));
			} else {
				ShareUtils.fitDialogWidth(dialog, activity,ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		} else {
			ShareUtils.fitDialogWidth(dialog, activity,ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
	
	/**
	 * True when the box is unchecked. The box is read even when hidden, so with check1 false the
	 * answer depends only on its initial state from the layout.
	 */
	public boolean shouldAskAgain() {
		boolean askAgain = !check.isChecked();
		return askAgain;
	}

}
