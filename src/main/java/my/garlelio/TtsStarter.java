/*
 * Creates a TextToSpeech engine on the application context and stores it in tts. TtsStartListener
 * receives the init result, and the other Tts runners read this object's callback, activity,
 * failure hook and engine.
 */
package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

class TtsStarter implements Runnable {
	final ListenerHolder.ListCallback callback;
	final Activity activity;
	final Runnable onFailure;
	TextToSpeech tts;
	final TextPageView page;
	TtsStarter(TextPageView page, Activity activity, ListenerHolder.ListCallback callback, Runnable onFailure) {
		this.page = page;
		this.activity = activity;
		this.callback = callback;
		this.onFailure = onFailure;
	}
	
	@Override
	public void run() {
		AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		// Stored in a static field, so every TextPageView shares this AudioManager.
		TextPageView.audioManager = audio;

		TextToSpeech.OnInitListener startListener = new TtsStartListener(this);

        tts = new TextToSpeech(activity.getApplicationContext(), startListener);
	}
}
