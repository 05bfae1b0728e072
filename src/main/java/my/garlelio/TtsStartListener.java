package my.garlelio;

import android.speech.tts.TextToSpeech;

class TtsStartListener implements TextToSpeech.OnInitListener {
	final TtsStarter starter;
	TtsStartListener(TtsStarter starter) {
		this.starter = starter;
	}
	
	@Override
	public void onInit(int status) {
		if(status==TextToSpeech.SUCCESS) {
			try {
				// the engine may report before the constructor has returned
				if(starter.tts==null) {
					// Waits up to 20 × 100 ms = 2 s; if tts is still null, null is passed on.
					for(int i=0;i<20;i++) {
                        try {
                            Thread.sleep(100);
                        } catch(Exception e) {
                        }
						if(starter.tts!=null) break;
					}
				}
				starter.page.loadTtsLanguages(starter.tts);
			} catch (Exception e) {
				// A failure while loading languages is reported on the UI thread, and
				// TextPageView.tts is then left unset.
				starter.activity.runOnUiThread(new TtsInitErrorRunner(this, e));
				return;
			}
			// Set only after a successful init and language load, before the ready callback
			// starts reading on a worker thread that needs it.
			TextPageView.tts=starter.tts;
			if(starter.callback!=null) {
                starter.activity.runOnUiThread(new TtsReadyRunner(this));
            }
		}else {
			starter.activity.runOnUiThread(new TtsFailRunner(this));
		}		
	}
}
