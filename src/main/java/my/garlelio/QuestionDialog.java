/*
 * A dialog with two tappable areas and an ad container. Tapping bg3 installs a dismiss listener
 * that cancels the pending banner, then calls onConfirm. Tapping bg5 records one of three choices,
 * picked from two AppUtils checks made at construction, then dismisses; its listener calls the
 * matching hook or cancel(). The hooks and cancel() have empty bodies here, so they do nothing
 * unless overridden. Each time the window gains focus the old banner is cancelled and a new one is
 * started.
 */
package my.garlelio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import my.maru2.R;

public class QuestionDialog extends Dialog {
	MainActivity activity;
	ViewGroup garleLio;
	View backgroundView;
	int adSize;
	AdBannerManager callback;
	boolean tempChosen;
	boolean closeChosen;
	boolean showChosen;
	TextView logView;

	public QuestionDialog(final MainActivity activity, int mode2) {
		super(activity);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		requestWindowFeature(1);
		// ColorDrawable(0) is fully transparent, so only the layout's own backgrounds show.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		this.activity = activity;
		setContentView(R.layout.questionactivity6);
		logView = (TextView)findViewById(R.id.log);
		View bg = backgroundView = findViewById(R.id.bg3);
		TextView q = (TextView)findViewById(R.id.yes);
		bg.setBackgroundResource(AppUtils.getCoverDrawableId());
		q.setTextColor(AppUtils.getHighlightColor());
		bg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				QuestionDialog.this.setOnDismissListener(new OnDismissListener() {
					@Override
						public void onDismiss(DialogInterface arg0) {
							if (callback != null) {
								callback.cancelPending();
								callback = null;
							}
						}
					});
					onConfirm();
			}
		});
		bg = findViewById(R.id.bg5);
		final boolean askRating = AppUtils.shouldShowRatingPrompt();
		final boolean askReview = AppUtils.shouldShowReviewPrompt();
		TextView watermark = (TextView) bg.findViewById(R.id.detail5);
		watermark.setTextColor(AppUtils.getHighlightColor());
		// The label follows the same order as the choice made on click: rating first, then review,
		// otherwise the temp option.
		watermark.setText(askRating ? R.string.est_close : (askReview ? R.string.showarar : R.string.tempopt));
		bg.setBackgroundResource(AppUtils.getPrimaryDrawable());
		bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (askRating)
					closeChosen = true;
				else if (askReview)
					showChosen = true;
				else
					QuestionDialog.this.tempChosen = true;
				// The listener is set at click time, so the flags are read only after the dialog
				// has closed.
				QuestionDialog.this.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						if (closeChosen)
							onCloseSelected();
						else if (showChosen)
							onShowSelected();
						else if (QuestionDialog.this.tempChosen)
							onTempSelected();
						else
							cancel();
						if (callback != null) {
							callback.cancelPending();
							callback = null;
						}
					}
				});
				AppUtils.dismissQuietly(QuestionDialog.this);
			}
		});
		garleLio = (ViewGroup) findViewById(R.id.garlelio);
		garleLio.setVisibility(View.VISIBLE);
		// adSize is used later by showDialog and startAd.
		adSize = AdBannerManager.sizeContainer(garleLio, activity);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back cancels the banner and dismisses. Returning true keeps Dialog's default back
			// handling from running.
			if (callback != null) {
				callback.cancelPending();
				callback = null;
			}
			AppUtils.dismissQuietly(this);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			backgroundView.requestFocus();
			// The old banner is cancelled before a new one starts, so at most one callback is
			// held.
			if (callback != null) {
				callback.cancelPending();
				callback = null;
			}
			startAd();
		}
	}

	public void startAd() {
		callback = AdBannerManager.getBannerForGroupWithPadding(garleLio, activity, adSize);
		callback.start(true);
	}
	public void showDialog() {
		// adSize divided by density decides the layout. For example, 270 at density 3.0 gives 90,
		// so the dialog is shown at full width with wrap-content height.
		float adHeight = adSize / AdBannerManager.density;
		if (adHeight >= 90) {
			show();
			Window win = getWindow();
			win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			win.setBackgroundDrawableResource(android.R.color.transparent);
		} else {
			ShareUtils.fitDialogWidth(this, activity, -3);
		}
	}

	public void onTempSelected() {
	}

	TextView getLogView() {
		return logView;
	}

	public void onConfirm() {
	}

	public void onCloseSelected() {
	}

	public void onShowSelected() {
	}

	@Override
	public void cancel() {
	}
}
