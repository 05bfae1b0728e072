/*
 * Handles the TextToSpeech init status for a TtsInitializer. On success it loads languages into
 * the host, posts TtsReadyCallback when a listener exists, and publishes the engine as
 * TextRecycleViewActivity.tts. On failure or an exception it posts an error runnable instead.
 */
package my.garlelio;

import android.speech.tts.TextToSpeech;

class TtsInitListener implements TextToSpeech.OnInitListener {

	final TtsInitializer initializer;

	TtsInitListener(TtsInitializer s1) {
		super();
		initializer = s1;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			try {
				// the engine field may not be assigned yet; wait up to two seconds for it
				if (initializer.engine == null) {
					for (int i = 0; i < 20; i++) {
						try { Thread.sleep(100); } catch (Exception ignored) { }
						if (initializer.engine != null) break;
					}
				}
				initializer.host.loadTtsLanguages(initializer.engine);
			} catch (Exception e) {
				initializer.activity.runOnUiThread(new TtsErrorReporter(this, e));
				return;
			}
			if (initializer.listener != null) initializer.host.runOnUiThread(new TtsReadyCallback(this));
			// Set only after languages load without an exception; the failure and exception paths
			// leave it unchanged.
			TextRecycleViewActivity.tts = initializer.engine;
		}
		else {
			initializer.host.runOnUiThread(new TtsFailedRunnable(this));
		}
	}

}
