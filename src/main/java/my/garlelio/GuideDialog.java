/*
 * Builds a dark-themed alert dialog with a title, description, image and two tappable areas. It
 * records which area was tapped and, on dismissal, calls the overridable onConfirmed or
 * onCancelled hooks. The inner SimpleDialog inflates the views and wires the listeners, writing
 * the shared flags, bgView, adContainer and ad held by the outer class. Each time the window gains
 * focus, any banner manager is cancelled and a fresh one started; dismissal cancels it once more.
 * resizeDialog sets the width from the current orientation.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import my.maru2.R;

public class GuideDialog {
	private Activity activity;
	/**
	 * Set by the second area; the dismiss listener ignores it, so only confirmed chooses between
	 * onConfirmed and onCancelled.
	 */
	protected boolean secondaryClicked;
	private boolean confirmed;
	Dialog dialog;
	View bgView;
	/**
	 * Null until startAd runs; it is reset to null on dismissal and before each restart, so every
	 * focus gain gets a new manager.
	 */
	AdBannerManager ad;
	private ViewGroup adContainer;

	class SimpleDialog extends AlertDialog {
		View contentView;

		SimpleDialog(int header, String desc0, int image, int desc1) {

			// Uses the outer activity, so both outer constructors assign activity before building
			// this dialog.
			super(activity, THEME_HOLO_DARK);
			setCancelable(true);
			contentView = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(contentView);

			int themeColor = AppUtils.getThemeBackgroundColor();
			contentView.findViewById(R.id.titleDivider).setBackgroundColor(themeColor);
			TextView tv = (TextView) contentView.findViewById(R.id.alertTitle);
			tv.setTextColor(themeColor);
			// Both outer constructors pass 0 here, so the title is always R.string.writeperm;
			// their own header arguments end up in desc0 or desc1.
			if (header == 0) header = R.string.writeperm;
			tv.setText(header);

			ViewGroup customPanel = (ViewGroup) contentView.findViewById(R.id.customPanel);
			int res = R.layout.questionactivity7;
			View view = View.inflate(activity, res, null);
			customPanel.addView(view);

			TextView tv0 = (TextView) view.findViewById(R.id.desc);
			// A null description, zero image or zero detail text leaves whatever the layout
			// defines.
			if (desc0 != null) tv0.setText(desc0);
			tv0.setFocusable(false);

			ImageView iv = (ImageView) view.findViewById(R.id.img);
			if (image != 0) iv.setImageResource(image);
			iv.setFocusable(false);

			bgView = view.findViewById(R.id.bg3);
			View ivr = view.findViewById(R.id.bg5);
			bgView.setBackgroundResource(AppUtils.getCoverDrawableId());
			TextView tvr = (TextView) view.findViewById(R.id.yes);
			tvr.setTextColor(AppUtils.getHighlightColor());
			TextView tv1 = (TextView) view.findViewById(R.id.detail5);

			if (desc1 != 0) tv1.setText(desc1);

			// Marks confirmed before dismissing, because the dismiss listener reads it to pick
			// onConfirmed.
			bgView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					confirmed = true;
					AppUtils.dismissQuietly(SimpleDialog.this);
				}
			});

			// Leaves confirmed false, so this dismissal still reaches onCancelled.
			ivr.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					secondaryClicked = true;
					AppUtils.dismissQuietly(SimpleDialog.this);
				}
			});
			adContainer = (ViewGroup) view.findViewById(R.id.garlelio);
			adContainer.setVisibility(View.VISIBLE);

			// Runs for every way the dialog closes: either tap, dismissDialog, or back and outside
			// touches, since it is cancelable.
			setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface change) {
					if (confirmed) onConfirmed(); else onCancelled();
					if (ad != null) {
						ad.cancelPending();
						ad = null;
					}
				}
			});

			// In multi-window mode the title is shrunk to 50 dp and both tap areas to 40 dp.
			if (activity.isInMultiWindowMode()) {
				int height = AppUtils.dpToPixels(activity, 40);
				ViewGroup.LayoutParams par = tv.getLayoutParams();
				par.height = AppUtils.dpToPixels(activity, 50);
				tv.setLayoutParams(par);
				par = bgView.getLayoutParams();
				par.height = height;
				bgView.setLayoutParams(par);
				par = ivr.getLayoutParams();
				par.height = height;
				ivr.setLayoutParams(par);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// In fullscreen mode 2 the window is made non-focusable and takes the activity's
			// system UI visibility flags; it goes through the outer dialog field, which is this
			// instance once construction finishes.
			if (MainActivity.fullscreenMode == 2) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().
						getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// On each focus gain the confirm area takes focus, and any running banner is cancelled
			// and dropped so startAd builds a new one.
			if (hasFocus) {
				bgView.requestFocus();
				if (ad != null) {
					ad.cancelPending();
					ad = null;
				}
				startAd();
			}
		}
	}

	/**
	 * The int is passed as desc1, the detail text, not as the title.
	 */
	public GuideDialog(Activity act, int header) {
		activity = act;
		dialog = new SimpleDialog(0, null, 0, header);
	}

	/**
	 * The string becomes the description text, the image is shown as is, and the button resource
	 * becomes the detail text.
	 */
	public GuideDialog(Activity act, String header, int image, int button) {
		activity = act;
		dialog = new SimpleDialog(0, header, image, button);

	}

	public void onCancelled() {
	}

	public void dismissDialog() {
		AppUtils.dismissQuietly(dialog);
	}

	public void onConfirmed() {

	}

	public void resizeDialog() {
		// 610 dp when the configuration or MainActivity.orientation is landscape or reverse
		// landscape; otherwise WRAP_CONTENT.
		int width = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				|| MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ?
				AppUtils.dpToPixels(activity, 610) : ViewGroup.LayoutParams.WRAP_CONTENT;

		ShareUtils.fitDialogWidth(dialog, activity, width);
	}

	public void startAd() {
		// Reuses an existing manager; only a null ad triggers getInstance.
		if (ad == null)
			ad = AdBannerManager.getInstance(activity, adContainer, true);
		ad.resume();
	}
}
