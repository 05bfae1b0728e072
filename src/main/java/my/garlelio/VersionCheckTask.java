/*
 * Fetches "/ver.txt", stores it with the current local date in MainActivity.latestVer, and posts
 * the outcome to the UI thread. VersionReadyRunnable gets the text on success, and
 * CheckFailedRunnable runs on an IOException.
 */
package my.garlelio;

import android.preference.Preference;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class VersionCheckTask implements Runnable {
	final String baseTitle;
	final PrefActivity activity;
	final Preference preference;

	VersionCheckTask(PrefActivity activity, Preference preference, String baseTitle) {
		this.activity = activity;
		this.preference = preference;
		this.baseTitle = baseTitle;
	}
	
	@Override
	public void run() {
		String ver;
		try {
			ver = PrefActivity.fetchRemoteText(activity, "/ver.txt");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			// The format is eight date digits, a slash, then the fetched text. It is set before
			// the success runnable is posted.
			MainActivity.latestVer = formatter.format(new Date()) + "/" + ver;
		} catch (IOException e) {
			activity.runOnUiThread(new CheckFailedRunnable(this));
			return;
		}

		activity.runOnUiThread(new VersionReadyRunnable(this, ver));
	}
}
