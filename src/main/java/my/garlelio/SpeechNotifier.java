package my.garlelio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import my.maru2.R;

/**
 * The ongoing notification shown while a reader reads aloud: "reading" while speech runs,
 * "paused" after a pause; stop() removes it and release() drops the references.
 */
class SpeechNotifier {
	static final String CHANNEL_ID = "tts";
	static final int NOTIFICATION_ID = 0x7475;

	Context context;
	NotificationManager manager;
	String title;
	Class<?> target;

	SpeechNotifier(Context context, String title) {
		this.context = context.getApplicationContext();
		this.title = title;
		this.target = context.getClass();
		manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, this.context.getString(R.string.tts), NotificationManager.IMPORTANCE_LOW));
		}
	}

	void showReading() {
		post(R.string.ttsstart, true);
	}

	void showPaused() {
		post(R.string.ttspaused, false);
	}

	void stop() {
		if (manager != null) manager.cancel(NOTIFICATION_ID);
	}

	void release() {
		manager = null;
		context = null;
	}

	private void post(int textId, boolean ongoing) {
		if (manager == null) return;
		// A tap brings the reader that started reading back to the front.
		Intent intent = new Intent(context, target);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setContentText(context.getString(textId))
				.setContentIntent(pi)
				.setOngoing(ongoing)
				.build();
		manager.notify(NOTIFICATION_ID, n);
	}
}
