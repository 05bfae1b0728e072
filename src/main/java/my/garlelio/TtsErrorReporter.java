/*
 * Posted to the UI thread when loading TTS languages throws. It shows a short init-error toast and
 * sends an error report with the engine and the stack trace.
 */
package my.garlelio;

import android.widget.Toast;

import my.maru2.R;

class TtsErrorReporter implements Runnable {

	final TtsInitListener listener;
	final Exception exception;

	TtsErrorReporter(TtsInitListener ls, Exception e) {
		super();
		listener = ls;
		exception = e;
	}

	@Override
	public void run() {

		Toast.makeText(listener.initializer.activity, R.string.tts_initerror, Toast.LENGTH_SHORT).show();
		AppUtils.sendErrorReport(listener.initializer.activity, "tts=" + listener.initializer.engine + "\n" + AppUtils.getStackTraceString(exception), R.string.errormail_title);
	}

}
