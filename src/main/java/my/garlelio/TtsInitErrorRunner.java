/*
 * Reports a TTS initialisation exception with a short toast, then sends an error report whose body
 * is the TextToSpeech instance's string form followed by the stack trace.
 */
package my.garlelio;

import android.widget.Toast;

import my.maru2.R;

class TtsInitErrorRunner implements Runnable {
	final TtsStartListener listener;
	final Exception error;
	TtsInitErrorRunner(TtsStartListener listener, Exception error) {
		this.listener = listener;
		this.error = error;
	}

	@Override
	public void run() {
        Toast.makeText(listener.starter.activity, R.string.tts_initerror, Toast.LENGTH_SHORT).show();
        AppUtils.sendErrorReport(listener.starter.activity,
        		"tts="+listener.starter.tts+"\n"
                + AppUtils.getStackTraceString(error), R.string.errormail_title);
	}
}
