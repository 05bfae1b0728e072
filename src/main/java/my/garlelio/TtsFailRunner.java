/*
 * Runs the starter's onFailure callback when it is present, then shows the TTS error dialog on the
 * starter's activity.
 */
package my.garlelio;

class TtsFailRunner implements Runnable {
	final TtsStartListener listener;
	TtsFailRunner(TtsStartListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if(listener.starter.onFailure!=null) {
			listener.starter.onFailure.run();
		}
		ShareUtils.showTtsErrorDialog(listener.starter.activity);
	}
}
