/*
 * Builds a confirmation dialog with an optional title, and an HTML or plain description capped to
 * fit the screen. It also has a yes button, an optional second button, an optional "show again"
 * checkbox and a banner container. The inner CheckDialog inflates the views into the outer fields
 * that the outer methods later restyle, so those methods depend on the constructor that every
 * outer constructor runs. Button taps set a flag and dismiss; the dismiss listener turns
 * positiveClicked into onConfirmed or onCancelled and releases the banner. Key handling can
 * swallow volume keys and, after setModal, ignore back.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.TextView;

import my.maru2.R;

public class MessageDialog {
	private Activity activity;
	/**
	 * Set by onDetailClicked but not read by the dismiss listener, which only looks at
	 * positiveClicked.
	 */
	protected boolean secondaryClicked;
	private boolean positiveClicked;
	Dialog dialog;
	View rightButtonBg, leftButtonBg;
	TextView descView, detailView, yesView;
	private CheckBox showAgainBox;
	AdBannerManager ad;
	private ViewGroup adContainer;
	/**
	 * Computed while building the view and read again by resizeDialog to choose the width.
	 */
	private boolean wideLayout;
	private Display display;
	/**
	 * When true, both key down and key up for the volume keys are consumed.
	 */
	private boolean blockVolumeKeys;
	private boolean modal;

	class CheckDialog extends AlertDialog {
		View contentView;

		/**
		 * dou renders mainTxt as HTML; detaillbl keeps the second button visible; txt4 relabels
		 * it.
		 */
		CheckDialog(CharSequence header, CharSequence mainTxt, CharSequence txt3, boolean dou, boolean detaillbl, CharSequence txt4) {
			super(activity, THEME_HOLO_DARK);
			setCancelable(true);
			contentView = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(contentView);

			int themeColor = AppUtils.getThemeBackgroundColor();

			contentView.findViewById(R.id.titleDivider).setBackgroundColor(themeColor);
			TextView tv = (TextView) contentView.findViewById(R.id.alertTitle);
			tv.setTextColor(themeColor);

			ViewGroup customPanel = (ViewGroup) contentView.findViewById(R.id.customPanel);

			wideLayout = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					|| MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			boolean multi = activity.isInMultiWindowMode();

			// The wide layout is used only on screens under 7 inches, in landscape, outside
			// multi-window.
			View view = View.inflate(activity,
					MainActivity.screenInches < 7 && wideLayout && !multi ? R.layout.questionactivity4_w : R.layout.questionactivity4,
					null);
			customPanel.addView(view);

			display = activity.getWindowManager().getDefaultDisplay();

			descView = (TextView) view.findViewById(R.id.desc);
			descView.setFocusable(false);
			if (header != null) {
				tv.setText(header);
			} else {
				tv.setVisibility(View.GONE);
			}
			showAgainBox = (CheckBox) view.findViewById(R.id.showagain);

			if (mainTxt != null) {
				if (dou) {
					descView.setText(ShareUtils.fromHtml(mainTxt.toString()));
					descView.setMovementMethod(LinkMovementMethod.getInstance());
				} else
					descView.setText(mainTxt);
				// Limit the description to what fits in 80% of the screen height
				int reserved = AppUtils.dpToPixels(activity, 60);
				// Worked example: if the display is 2000 px tall and dpToPixels gives 180, 378 and
				// 54 for 60, 126 and 18 dp, height is 1600 − 378 − 180 = 1042 and maxLines is 1042
				// / 54 = 19.
				int height = (int) (display.getHeight() * 0.8f - AppUtils.dpToPixels(activity, 126) - reserved);

				int maxLines = height / AppUtils.dpToPixels(activity, 18);
				// Clamped to 1..20, so a tiny or negative height still leaves one line.
				descView.setMaxLines(Math.max(1, Math.min(20, maxLines)));
				// Applied in both branches, so link spans in plain text respond to taps and the
				// capped text can scroll.
				descView.setMovementMethod(LinkMovementMethod.getInstance());
			} else
				descView.setVisibility(View.GONE);

			leftButtonBg = view.findViewById(R.id.bg3);
			rightButtonBg = view.findViewById(R.id.bg5);
			yesView = (TextView) view.findViewById(R.id.yes);
			if (txt3 != null)
				yesView.setText(txt3);

			// With detaillbl false the second button is hidden; with it true but txt4 null, it
			// keeps the layout's label and background and detailView stays null.
			if (!detaillbl) {
				rightButtonBg.setVisibility(View.GONE);
			} else if (txt4 != null) {
				rightButtonBg.setBackgroundResource(AppUtils.getPrimaryDrawable());
				detailView = (TextView) view.findViewById(R.id.detail5);
				detailView.setText(txt4);
				detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}

			leftButtonBg.setBackgroundResource(AppUtils.getCoverDrawableId());
			yesView.setTextColor(AppUtils.getHighlightColor());

			// Goes through the outer onYesClicked, so subclasses that override it change what the
			// yes button does.
			leftButtonBg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View changed) {
					onYesClicked();
				}
			});
			rightButtonBg.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unused")
				public void onClick(View view) {
					onDetailClicked();
				}
			});
			adContainer = (ViewGroup) view.findViewById(R.id.garlelio);
			adContainer.setVisibility(View.VISIBLE);

			// Fires on every close path, including back when not modal and dismissDialog.
			setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface change) {
					if (positiveClicked) {
						onConfirmed();
					} else {
						onCancelled();
					}
					if (ad != null) {
						ad.cancelPending();
						ad = null;
					}
				}
			});

			// Same multi-window shrink as the guide dialog: 50 dp title, 40 dp buttons.
			if (activity.isInMultiWindowMode()) {
				ViewGroup.LayoutParams par;
				int height2 = AppUtils.dpToPixels(activity, 40);
				par = tv.getLayoutParams();
				par.height = AppUtils.dpToPixels(activity, 50);
				tv.setLayoutParams(par);
				par = leftButtonBg.getLayoutParams();
				par.height = height2;
				leftButtonBg.setLayoutParams(par);
				par = rightButtonBg.getLayoutParams();
				par.height = height2;
				rightButtonBg.setLayoutParams(par);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			// Fullscreen mode 2 copies the activity's system UI flags onto the non-focusable
			// dialog window.
			if (MainActivity.fullscreenMode == 2) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView()
						.setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Volume keys are swallowed when requested
			if (blockVolumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
				return true;
			// Back is always consumed; it dismisses only when not modal, so a modal dialog closes
			// only through its buttons.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (!modal)
					AppUtils.dismissQuietly(this);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		@Override
		public boolean onKeyUp(int i, KeyEvent keyEvent) {
			// Matches onKeyDown, so neither half of a volume key press reaches the default
			// handling.
			if (blockVolumeKeys && (i == KeyEvent.KEYCODE_VOLUME_DOWN || i == KeyEvent.KEYCODE_VOLUME_UP))
				return true;
			return super.onKeyUp(i, keyEvent);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Focus goes to the yes button, and the banner is restarted on every focus gain.
			if (hasFocus) {
				leftButtonBg.requestFocus();
				if (ad != null) {
					ad.cancelPending();
					ad = null;
				}
				startAd();
			}
		}
	}

	public MessageDialog(Activity act, CharSequence header, CharSequence allText) {
		// Defaults: plain text, second button visible, no checkbox, volume keys passed through.
		this(act, header, allText, null, false, true, false, null, false);
	}

	@SuppressLint("NewApi")
	public MessageDialog(Activity act, CharSequence header, CharSequence allText, CharSequence print3) {
		this(act, header, allText, print3, false, true, false, null, false);
	}

	@SuppressLint("NewApi")
	public MessageDialog(Activity act, CharSequence header, CharSequence allText, CharSequence print3, CharSequence print4) {
		this(act, header, allText, print3, false, true, false, print4, false);
	}

	public MessageDialog(Activity act, CharSequence header, CharSequence allText, CharSequence print3, boolean dou,
			boolean del) {
		this(act, header, allText, print3, dou, del, false, null, false);
	}

	@SuppressLint("NewApi")
	public MessageDialog(Activity act, CharSequence header, CharSequence allText, CharSequence print3, boolean dou,
			boolean del, boolean noagain, CharSequence but, boolean skip) {
		activity = act;
		blockVolumeKeys = skip;
		dialog = new CheckDialog(header, allText, print3, dou, del, but);
		// showAgainBox is assigned inside the CheckDialog constructor, so this must come after the
		// line above.
		if (noagain)
			showAgainBox.setVisibility(View.VISIBLE);
	}

	@SuppressLint("NewApi")
	public MessageDialog(Activity act, CharSequence header, CharSequence allText, boolean dou, boolean del) {
		this(act, header, allText, null, dou, del, false, null, false);
	}

	public void onCancelled() {
	}

	public void dismissDialog() {
		AppUtils.dismissQuietly(dialog);
	}

	public void onConfirmed() {
	}

	public void onShown() {
	}

	public void onYesClicked() {
		// The flag is set before dismissing, because the dismiss listener reads it.
		positiveClicked = true;
		AppUtils.dismissQuietly(dialog);
	}

	public void onDetailClicked() {
		// Leaves positiveClicked false, so the dismissal runs onCancelled.
		secondaryClicked = true;
		AppUtils.dismissQuietly(dialog);
	}

	/**
	 * Makes the description bold in the theme background color and pulses its alpha from 0.2 to 1
	 * every 400 ms, reversing with no end.
	 */
	public void blinkDesc() {
		descView.setTextColor(AppUtils.getThemeAccentColor());
		descView.setTypeface(null, Typeface.BOLD);
		descView.setTextColor(AppUtils.getThemeBackgroundColor());
		Animation anim = new AlphaAnimation(0.2f, 1.0f);
		anim.setDuration(400);
		anim.setStartOffset(40);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		descView.startAnimation(anim);
	}

	public void setButtonBackground(boolean acc, int yes) {
		// With acc, both buttons take the theme drawable for yes; otherwise they get opaque
		// 0xff101010, or 0xff606060 when yes is 0x100.
		if (acc) {
			leftButtonBg.setBackgroundResource(AppUtils.getThemeDrawable(yes));
			rightButtonBg.setBackgroundResource(AppUtils.getThemeDrawable(yes));
		} else {
			int color = 0xff101010;
			if (yes == 0x100) color = 0xff606060;
			leftButtonBg.setBackgroundColor(color);
			rightButtonBg.setBackgroundColor(color);
		}
	}

	public void setShowAgain(String but, boolean sel) {
		showAgainBox.setText(but);
		showAgainBox.setChecked(sel);
	}

	public void startAd() {
		if (ad == null)
			ad = AdBannerManager.getInstance(activity, adContainer, true);
		ad.resume();
	}

	public void resizeDialog() {
		// Example: landscape on 8 inches gives 700 dp; landscape on 6 inches gives 560 dp, or
		// WRAP_CONTENT in multi-window; portrait always wraps.
		if (wideLayout) {
			if (MainActivity.screenInches > 7)
				ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 700));
			else
				ShareUtils.fitDialogWidth(dialog, activity,
						activity.isInMultiWindowMode() ? ViewGroup.LayoutParams.WRAP_CONTENT : AppUtils.dpToPixels(activity, 560));
		} else
			ShareUtils.fitDialogWidth(dialog, activity, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void show() {
		// Only applies the width computed by resizeDialog.
		resizeDialog();
	}

	public void setShowAgainVisible(boolean b) {
		showAgainBox.setVisibility(b ?
				View.VISIBLE : View.GONE);
	}

	public boolean isShowAgainUnchecked() {
		// True when the box is not ticked; its initial state comes from the layout unless
		// setShowAgain sets it.
		return !showAgainBox.isChecked();
	}

	public void showExtraButton() {
		// Undoes the GONE applied when detaillbl was false.
		rightButtonBg.setVisibility(View.VISIBLE);
	}

	/** Back and touches outside no longer close the dialog. */
	public void setModal() {
		// Also makes onKeyDown consume back without dismissing; the yes and detail buttons still
		// close the dialog.
		modal = true;
		dialog.setCancelable(false);
	}
}
