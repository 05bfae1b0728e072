/*
 * Shows a settings dialog before a text slideshow starts and hands the choice to the host reading
 * activity. Building the controller builds SlideshowDialog, whose constructor fills the
 * controller's view fields; resizeDialog sets the width and startAd runs the banner. The
 * background click, or the auto-next panel when enabled, calls proceed, which sets the host's
 * slide mode and start page; saveSettings then packs the two checkboxes into
 * MainActivity.showStartEnd, saves preferences and dismisses. The dismiss listener releases the
 * banner and, if the host is in slide mode, schedules its delayed start.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import my.maru2.R;

public class SlideshowController {
	/**
	 * Only a TextViewActivity or TextRecycleViewActivity host gets slide mode and a delayed start;
	 * with any other activity the dialog just shows and saves.
	 */
	Activity activity;
	int position;
	Display display;
	/**
	 * Set in onCreate when MainActivity.fullscreenMode is 2; it picks the delay passed to
	 * delayedStart, 200 instead of 2000.
	 */
	boolean fullscreen;
	View backgroundView;
	TextView detailView;
	CheckBox showMsgCheck;
	CheckBox smoothCheck;
	TextView charCountView;
	SeekBar charSeekBar;
	ViewGroup adContainer;
	/**
	 * Null while no banner is held; each place that drops it calls cancelPending first.
	 */
	AdBannerManager adHolder;
	Dialog dialog;

	/**
	 * Resolves the display and constructs the slideshow dialog.
	 *
	 * @param activity the host Activity
	 * @param position page index
	 * @param descRes description string resource
	 */
	public SlideshowController(Activity activity, int position, int descRes) {
		// Assigned before the dialog is built because SlideshowDialog's constructor reads activity
		// from this instance.
		this.activity = activity;
		this.position = position;
		display = activity.getWindowManager().getDefaultDisplay();
		dialog = new SlideshowDialog(this.position, descRes);
		// Runs on every dismissal, including a back-press since the dialog is cancelable, so the
		// banner is released on every way out.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (adHolder != null) {
					adHolder.cancelPending();
					adHolder = null;
				}
				final TextViewActivity textViewActivity;
				final TextRecycleViewActivity textRecycleViewActivity;
				if (activity instanceof TextViewActivity) {
					textViewActivity = (TextViewActivity) activity;
					// Within this class only proceed sets slideMode, so a plain cancel schedules
					// nothing unless the host already had it set.
					if (!textViewActivity.slideMode) {
						// not in slideshow mode
						return;
					}
					Runnable task = new Runnable() {

						@Override
						public void run() {
							textViewActivity.delayedStart(fullscreen ? 200 : 2000);
						}
					};
					AppUtils.runInBackground(task, textViewActivity);
				} else if (activity instanceof TextRecycleViewActivity) {
					textRecycleViewActivity = (TextRecycleViewActivity) activity;
					if (!textRecycleViewActivity.slideMode) {
						// not in slideshow mode
						return;
					}
					Runnable task = new Runnable() {

						@Override
						public void run() {
							textRecycleViewActivity.delayedStart(fullscreen ? 200 : 2000);
						}
					};
					AppUtils.runInBackground(task, textRecycleViewActivity);
				}
			}
		});
	}

	/**
	 * Cancels the ad before dismissing. Only the low 16 bits of showStartEnd are rewritten and
	 * the upper half is kept, e.g. 0x00030101 becomes 0x00030000 before the new bits are set.
	 */
	private void saveSettings() {
		if (adHolder != null) {
			adHolder.cancelPending();
			adHolder = null;
		}
		MainActivity.showStartEnd &= 0xffff0000;
		// Bit 0 carries the message option and bit 8 the smooth option, the same bits the dialog
		// reads back with the 0xff and 0xff00 masks.
		if (showMsgCheck.isChecked()) {
			MainActivity.showStartEnd |= 1;
		}
		if (smoothCheck.isChecked()) {
			MainActivity.showStartEnd |= 0x100;
		}
		// Within this class preferences are written only here, so a seek-bar change followed by a
		// plain cancel stays in memory unsaved.
		MainActivity.savePreferences(activity);
		AppUtils.dismissQuietly(dialog);
	}

	/**
	 * Non-static inner dialog whose constructor inflates the layout and assigns the controller's
	 * view fields, which stay null until it has run.
	 */
	class SlideshowDialog extends AlertDialog {
		View rootView;

		@SuppressLint("InlinedApi")
		public SlideshowDialog(int position, int descRes) {
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			rootView = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(rootView);
			// color the title divider with the theme accent
			int accentColor = AppUtils.getThemeBackgroundColor();
			rootView.findViewById(R.id.titleDivider).setBackgroundColor(accentColor);
			TextView title = (TextView) rootView.findViewById(R.id.alertTitle);
			title.setTextColor(accentColor);
			title.setText(R.string.slide);
			ViewGroup customPanel = (ViewGroup) rootView.findViewById(R.id.customPanel);
			View body = View.inflate(activity, R.layout.slideshow_dialog, null);
			customPanel.addView(body);
			TextView desc = (TextView) body.findViewById(R.id.desc);
			// The page index is shown one-based: position 0 fills {0} with 1.
			desc.setText(AppUtils.styleParagraphs(activity.getString(descRes).replace("{0}", String.valueOf(position +
					1))));
			charSeekBar = (SeekBar) body.findViewById(R.id.sb1);
			charCountView = (TextView) body.findViewById(R.id.lvl1);
			// fixed width for the count label
			LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) charCountView.getLayoutParams();
			labelParams.width = AppUtils.dpToPixels(activity, 60);
			charCountView.setLayoutParams(labelParams);
			backgroundView = body.findViewById(R.id.bg3);
			detailView = (TextView) body.findViewById(R.id.detail4);
			backgroundView.setBackgroundResource(AppUtils.getCoverDrawableId());
			detailView.setTextColor(AppUtils.getHighlightColor());
			showMsgCheck = (CheckBox) body.findViewById(R.id.showslidemsg);
			// The message box starts checked when any bit of the low byte of showStartEnd is set,
			// the smooth box when any bit of the second byte is.
			if ((MainActivity.showStartEnd & 0xff) > 0) {
				showMsgCheck.setChecked(true);
			}
			showMsgCheck.setText(R.string.showslidemsg2);
			smoothCheck = (CheckBox) body.findViewById(R.id.smooth);
			smoothCheck.setVisibility(View.VISIBLE);
			if ((MainActivity.showStartEnd & 0xff00) > 0) {
				smoothCheck.setChecked(true);
			}
			// Reset on each build; the background click leaves 5 and the auto-next click leaves 6,
			// so the value afterwards shows which control started the slideshow.
			TextViewView.lastDisplayMode = 0;
			backgroundView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TextViewView.lastDisplayMode = 5;
					proceed();
				}
			});
			View rightPanel = body.findViewById(R.id.bg5);
			rightPanel.setBackgroundResource(AppUtils.getPrimaryDrawable());
			View.OnClickListener rightClickListener;
			// Bits 8 to 23 are cleared, so the test checks only the sign bit (bit 31) of
			// showLast. Both conditions must hold for the panel to act as auto-next instead
			// of opening the guide page.
			if (MainActivity.autoNextBlock < 0 && (MainActivity.showLast & ~0xffff00) >= 0) {
				// Width 0 with weight 1 lets the background share its row with the auto-next
				// panel.
				backgroundView.setLayoutParams(new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
				TextView rightText = (TextView) body.findViewById(R.id.detail5);
				rightText.setText(R.string.autonext);
				rightText.setTypeface(null, Typeface.BOLD);
				rightClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TextViewView.lastDisplayMode = 6;
						proceed();
					}
				};
			} else {
				rightClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Saves and dismisses without calling proceed, so slide mode is not turned
						// on before the guide page opens.
						saveSettings();
						openBlog();
					}
				};
			}
			rightPanel.setOnClickListener(rightClickListener);
			// Must follow the lookups of charSeekBar and charCountView, which setupSeekBar uses
			// directly.
			setupSeekBar();
			adContainer = (ViewGroup) body.findViewById(R.id.garlelio);
			adContainer.setVisibility(View.VISIBLE);
			// In multi-window mode the title shrinks to 50dp and both click rows to 40dp high.
			if (activity.isInMultiWindowMode()) {
				int row = AppUtils.dpToPixels(activity, 40);
				ViewGroup.LayoutParams titleParams = title.getLayoutParams();
				titleParams.height = AppUtils.dpToPixels(activity, 50);
				title.setLayoutParams(titleParams);
				ViewGroup.LayoutParams bgParams = backgroundView.getLayoutParams();
				bgParams.height = row;
				backgroundView.setLayoutParams(bgParams);
				ViewGroup.LayoutParams panelParams = rightPanel.getLayoutParams();
				panelParams.height = row;
				rightPanel.setLayoutParams(panelParams);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			fullscreen = MainActivity.fullscreenMode == 2;
			if (fullscreen) {
				// keep the dialog unfocusable and copy the host's system UI flags
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(
						activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// On each focus gain the background view takes focus and the banner restarts; losing
			// focus does nothing.
			if (hasFocus) {
				backgroundView.requestFocus();
				// drop any previous ad holder before starting a new one
				if (adHolder != null) {
					adHolder.cancelPending();
					adHolder = null;
				}
				startAd();
			}
		}
	}

	/**
	 * Binds the characters-per-step slider to the stored setting.
	 */
	private void setupSeekBar() {
		// Bits 8 to 15 of slide hold v (10 to 200), and the label shows 20·v characters.
		// Example: v=25 gives progress 15 and a label of 500.
		charCountView.setText((20 * (MainActivity.slide >> 8 & 0xff)) + activity.getString(R.string.chars));
		// Max 190 with the -10 and +10 offsets keeps v within 10 to 200.
		charSeekBar.setMax(199 - 9);
		charSeekBar.setProgress((MainActivity.slide >> 8 & 0xff) - 10);
		charSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int charCount = progress + 10;
				// Replaces bits 8 to 15 and keeps the rest; e.g. slide 0x1905 with progress 40
				// gives v=50 (0x32), slide 0x3205 and a label of 1000.
				MainActivity.slide = (MainActivity.slide & 0xffff00ff) | (charCount * 0x100);
				charCountView.setText((20 * charCount) + activity.getString(R.string.chars));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	/**
	 * Turns on slideshow mode in the host activity and closes the dialog.
	 */
	public void proceed() {
		// TextViewActivity takes the position as slideStartPos, TextRecycleViewActivity as
		// slidePage.
		if (activity instanceof TextViewActivity) {
			((TextViewActivity) activity).slideMode = true;
			((TextViewActivity) activity).slideStartPos = position;
		} else if (activity instanceof TextRecycleViewActivity) {
			((TextRecycleViewActivity) activity).slideMode = true;
			((TextRecycleViewActivity) activity).slidePage = position;
		}
		// The dismissal inside saveSettings fires the dismiss listener, which now sees slideMode
		// true and schedules the start.
		saveSettings();
	}

	/**
	 * Opens the slideshow guide page with an ACTION_VIEW intent.
	 */
	void openBlog() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
		.parse("https://guide.example/slideshow"));
		intent.setFlags(67174400);
		activity.startActivity(intent);
	}

	/**
	 * Sets the dialog width for the current orientation and screen size.
	 */
	public void resizeDialog() {
		// Landscape counts if the current configuration is landscape or MainActivity.orientation
		// locks landscape or reverse landscape.
		boolean sizeDialog = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
		MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
		MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		if (sizeDialog) {
			// Landscape on screens over 7 inches gets 700dp; smaller screens get 560dp outside
			// multi-window and -2 inside it, the same value portrait uses.
			if (MainActivity.screenInches > 7) {
				ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 700));
			} else {
				if (!activity.isInMultiWindowMode()) {
					ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 560));
				} else {
					ShareUtils.fitDialogWidth(dialog, activity, -2);
				}
			}

		} else {
			ShareUtils.fitDialogWidth(dialog, activity, -2);
		}
	}

	public void startAd() {
		// Does nothing until adContainer is set; otherwise reuses the held banner or gets one from
		// AdBannerManager, then resumes it.
		if (adContainer != null) {
			if (adHolder == null) {
				adHolder = AdBannerManager.getInstance(activity, adContainer, true);
			}
			adHolder.resume();
		}
	}
}
