/*
 * Passes the host's loaded ttsLanguages to the initializer listener's onLoaded.
 */
package my.garlelio;

class TtsReadyCallback implements Runnable {

	final TtsInitListener listener;

	TtsReadyCallback(TtsInitListener s1) {
		super();
		listener = s1;
	}

	@Override
	public void run() {
		listener.initializer.listener.onLoaded(listener.initializer.host.ttsLanguages);
	}

}
