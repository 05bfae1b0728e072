/*
 * Shows modal progress and message dialogs over an activity. At most one download dialog, one
 * shared ready dialog and one externally supplied cached dialog are kept in static fields guarded
 * by a lock object. createDialog builds and shows each dialog, returning null when it cannot be
 * shown. The show methods reuse or create the shared dialog and reconfigure its text and extra
 * views, and dismissAll closes and forgets all three.
 */
package my.garlelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import my.maru2.R;

public class ProgressDialogs {
	/**
	 * Monitor for the three static dialog fields.
	 */
	private static ProgressDialogs lock = new ProgressDialogs();
	private static Dialog cachedDialog;
	private static Dialog downloadDialog;
	/**
	 * Shared by showGetReady, showReadingNext and showPlease, each of which resets its text and
	 * view visibility, so the last caller decides what it shows.
	 */
	private static Dialog readyDialog;

	/**
	 * Returns null without showing when the activity is finishing, or when a temporary dialog is
	 * requested while MainActivity is not resumed. A failure inside show also dismisses the dialog
	 * and returns null.
	 */
	private static Dialog createDialog(final Activity activity, int msgId, boolean hasCancel, final boolean temporary) {
		Dialog d = new Dialog(activity, 0) {
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				if (MainActivity.fullscreenMode == 2) {
					int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
					// In fullscreenMode 2 the dialog is created unfocusable and copies the activity's
					// system UI visibility, so showing it does not change the activity's UI bars.
					// The flag is cleared after show.
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					getWindow().getDecorView().setSystemUiVisibility(visibility);
				}
			}
		};
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// A temporary dialog that gets shown after the activity stopped being resumed
				// dismisses itself and every tracked dialog.
				if (!temporary || MainActivity.resumed) return;
				AppUtils.dismissQuietly(dialog);
				ProgressDialogs.dismissAll();
			}
		});
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.downloading);
		d.setCancelable(false);
		((TextView) (d.findViewById(R.id.txt))).setText(msgId);
		// The progress, cancel and description views appear only for dialogs with a cancel option.
		if (hasCancel) {
			d.findViewById(R.id.prog).setVisibility(View.VISIBLE);
			d.findViewById(R.id.cnl).setVisibility(View.VISIBLE);
			d.findViewById(R.id.desc).setVisibility(View.VISIBLE);
		} else {
			d.findViewById(R.id.prog).setVisibility(View.GONE);
			d.findViewById(R.id.cnl).setVisibility(View.GONE);
			d.findViewById(R.id.desc).setVisibility(View.GONE);
		}
		if (activity.isFinishing() || (temporary && !MainActivity.resumed)) return null;
		try {
			if (MainActivity.fullscreenMode == 2) {
				d.show();
				d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			} else d.show();
		} catch (Throwable ex) {
			AppUtils.dismissQuietly(d);
			d = null;
		}
		return d;
	}

	/**
	 * Holds both the class monitor and lock, so it cannot interleave with the show methods that
	 * hold them.
	 */
	static synchronized void dismissAll() {
		synchronized (lock) {
			if (downloadDialog != null) {
				AppUtils.dismissQuietly(downloadDialog);
				downloadDialog = null;
			}
			if (readyDialog != null) {
				AppUtils.dismissQuietly(readyDialog);
				readyDialog = null;
			}
			if (cachedDialog != null) {
				AppUtils.dismissQuietly(cachedDialog);
				cachedDialog = null;
			}
		}
	}

	/**
	 * While set, showPlease returns this dialog instead of the shared one; dismissAll clears it.
	 */
	static void setCachedDialog(Dialog d) {
		cachedDialog = d;
	}

	/**
	 * Reuses the existing download dialog; a failed creation leaves the field null, so the next
	 * call tries again.
	 */
	static Dialog getDownloadDialog(Activity activity) {
		synchronized (lock) {
			if (downloadDialog != null) return downloadDialog;
			downloadDialog = createDialog(activity, R.string.please, false, true);
			return downloadDialog;
		}
	}

	/**
	 * Each call creates a new dialog that is not tracked, so only the caller can dismiss it.
	 */
	static Dialog showMessage(Activity activity, int msgId) {
		synchronized (lock) {
			return createDialog(activity, msgId, false, false);
		}
	}

	/**
	 * Creates the shared dialog if needed, then bottom-centres its text and shows the progress,
	 * cancel and description views.
	 */
	static synchronized Dialog showGetReady(Activity activity) {
		synchronized (lock) {
			if (readyDialog == null) {
				readyDialog = createDialog(activity, R.string.getready, true, false);
				if (readyDialog == null) return null;
			}
			((TextView) (readyDialog.findViewById(R.id.txt))).setGravity(Gravity.BOTTOM | Gravity.CENTER);
			((TextView) (readyDialog.findViewById(R.id.txt))).setText(R.string.getready);
			readyDialog.findViewById(R.id.prog).setVisibility(View.VISIBLE);
			readyDialog.findViewById(R.id.cnl).setVisibility(View.VISIBLE);
			readyDialog.findViewById(R.id.desc).setVisibility(View.VISIBLE);
			return readyDialog;
		}
	}

	/**
	 * Turns the shared dialog into a plain centred message with the extra views hidden.
	 */
	static synchronized Dialog showReadingNext(Activity activity) {
		synchronized (lock) {
			if (readyDialog == null) {
				readyDialog = createDialog(activity, R.string.readingnext, false, false);
				if (readyDialog == null) return null;
			}
			TextView t = ((TextView) (readyDialog.findViewById(R.id.txt)));
			t.setGravity(Gravity.CENTER);
			t.setText(R.string.readingnext);
			readyDialog.findViewById(R.id.prog).setVisibility(View.GONE);
			readyDialog.findViewById(R.id.cnl).setVisibility(View.GONE);
			readyDialog.findViewById(R.id.desc).setVisibility(View.GONE);
			return readyDialog;
		}
	}

	/**
	 * A newly created dialog already carries the please text; only a reused one has its text and
	 * gravity reset.
	 */
	static Dialog showPlease(Activity activity) {
		synchronized (lock) {
			if (cachedDialog != null) return cachedDialog;
			if (readyDialog == null) {
				readyDialog = createDialog(activity, R.string.please, false, false);
				if (readyDialog == null) return null;
			} else {
				TextView t = ((TextView) (readyDialog.findViewById(R.id.txt)));
				t.setGravity(Gravity.CENTER);
				t.setText(R.string.please);
			}
			readyDialog.findViewById(R.id.prog).setVisibility(View.GONE);
			readyDialog.findViewById(R.id.cnl).setVisibility(View.GONE);
			readyDialog.findViewById(R.id.desc).setVisibility(View.GONE);
			return readyDialog;
		}
	}
}
