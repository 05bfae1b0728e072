/*
 * Hands the page's languageList to the starter's callback through onLoaded.
 */
package my.garlelio;

class TtsReadyRunner implements Runnable {
	final TtsStartListener listener;
	TtsReadyRunner(TtsStartListener listener) {
		this.listener = listener;
	}
	@Override
	public void run() {
		listener.starter.callback.onLoaded(listener.starter.page.languageList);
	}
}
