/*
 * Offers a font download behind a rewarded ad. Cancelling runs onCancel. Confirming polls
 * AdBannerManager.showRewarded on the main looper, passing r as the reward callback, until it
 * accepts or the attempts run out. r shows a waiting dialog, and once that dialog is visible it
 * downloads customName from one of the mirror hosts into f on a background thread. It then posts
 * onComplete, or onCancel plus a toast on failure, to the UI thread, and dismisses the waiting
 * dialog either way. The activity given to super owns the dialog, while a2 (stored as a) is used
 * for the ad, the waiting dialog and the callbacks.
 */
package my.garlelio;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;

import my.maru2.R;

class FontInstallDialog extends MessageDialog {

	final Activity a;
	final File f;
	final String customName;
	final Runnable onComplete;
	final Runnable onCancel;
	
	FontInstallDialog(Activity a, CharSequence title, CharSequence txt, CharSequence button, Activity a2, String customName, File f, Runnable onComplete, Runnable onCancel) {
		super(a, title, txt, button);
		this.a = a2;
		this.customName = customName;
		this.f = f;
		this.onComplete = onComplete;
		this.onCancel = onCancel;
	}
	
	@Override
	public void onCancelled() {
		onCancel.run();
	}

	@Override
	public void onConfirmed() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				AppUtils.showWaitingDialog(a, new DialogInterface.OnShowListener() {
					@Override
					public void onShow(final DialogInterface dds) {
						AppUtils.runInBackground(new Runnable() {
							public void run() {
								try {
									// The mirror is chosen from the uptime in milliseconds mod 3;
									// for example, uptime 1000001 gives index 2. The name is
									// appended after the host's trailing slash.
									ShareUtils.downloadFile(ShareUtils.mirrorHosts[(int)(SystemClock.uptimeMillis() % 3L)] + customName, f);
									a.runOnUiThread(onComplete);
								}
								catch(final Exception e) {
									a.runOnUiThread(new Runnable() {
										public void run() {
											onCancel.run();
											Toast.makeText(a, R.string.cannotload, Toast.LENGTH_SHORT).show();
										}
									});
								}
								finally {
									AppUtils.dismissQuietly(dds);
								}
							}}, a);
					}});

			}
		};
		// The rewarded ad loads on the UI thread, so the wait is posted in 100 ms steps (50 at most)
		// instead of sleeping on that thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			// The attempt counter lives in this one Runnable instance, so it keeps counting across
			// each repost of the same object.
			int i;
			@Override
			public void run() {
				if(AdBannerManager.showRewarded(a, r, onCancel, true)) {
					return;
				}
				// After the 50th failed attempt, roughly five seconds in, onCancel runs and a
				// retry toast appears.
				if(++i < 50) {
					handler.postDelayed(this, 100);
					return;
				}
				onCancel.run();
				Toast.makeText(a, R.string.pleaseretry, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
