/*
 * Creates a TextToSpeech engine on the host's application context, with a TtsInitListener that
 * reads these fields. engine is assigned only after the constructor returns, which is why the
 * listener may wait for it.
 */
package my.garlelio;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

class TtsInitializer implements Runnable {

	final TextRecycleViewActivity host;
	final ListenerHolder.ListCallback listener;
	final Runnable onFinish;
	final Activity activity;
	TextToSpeech engine;


	TtsInitializer(TextRecycleViewActivity parent, Activity act, ListenerHolder.ListCallback cb, Runnable runnable) {
		host = parent;
		activity = act;
		listener = cb;
		onFinish = runnable;
	}

	@Override
	public void run() {

		engine = new TextToSpeech(host.getApplicationContext(), new TtsInitListener(this));

	}

}
