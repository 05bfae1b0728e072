package my.garlelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helpers: the app started as its launcher starts it (behind the must-update dialog, which stays
 * in force), a device with shared storage, and waits that let the app's worker threads finish.
 */
final class TestApp {
	private TestApp() {
	}

	private static Application prepared;

	/** The device's shared storage, added once for each test's application. */
	static File storage() {
		Application app = RuntimeEnvironment.getApplication();
		if (prepared != app) {
			ShadowEnvironment.addExternalDir("sdcard");
			prepared = app;
		}
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		return dir;
	}

	/**
	 * Starts MainActivity from the launcher intent and lets it settle. Its statics outlive a test in
	 * this JVM, so the ones a start reads are reset first, as in a new process.
	 */
	static ActivityController<MainActivity> startMain() {
		MainActivity.started = false;
		MainActivity.currentEntry = null;
		MainActivity.selectionMode = false;
		MainActivity.clipData = null;
		// the config host (update check, ad schedule) is a port on this machine where nothing listens
		if (System.getProperty("maru.config.url") == null)
			System.setProperty("maru.config.url", "http://127.0.0.1:9/");
		storage();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		idle();
		return controller;
	}

	/** Whether the must-update dialog shows over activity a (the latest dialog, built on a). */
	static boolean mustUpdateShown(Activity a) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == a
				&& ImageViewerTest.findText(d.getWindow().getDecorView(), a.getString(my.maru2.R.string.mustupdate)) != null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; false after timeoutMillis. */
	static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
