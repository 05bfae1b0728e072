/*
 * Posted to the UI thread when TTS init reports failure. It runs onFinish if one is set, then
 * shows the TTS error dialog.
 */
package my.garlelio;

class TtsFailedRunnable implements Runnable {

	final TtsInitListener listener;

	TtsFailedRunnable(TtsInitListener s1) {
		super();
		listener = s1;
	}

	@Override
	public void run() {
		if(listener.initializer.onFinish != null) listener.initializer.onFinish.run();
		ShareUtils.showTtsErrorDialog(listener.initializer.activity);
	}
}
