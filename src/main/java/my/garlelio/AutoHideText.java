/*
 * Shows status text in a TextView and, only when that view was GONE at construction, makes it
 * visible while it holds text and can collapse it again hideDelay milliseconds later through a
 * Runnable posted on the Handler. Each showMessage first cancels any pending hide, so only the
 * latest message's timer can fire. clear empties the text and collapses a view that started GONE
 * at once.
 */
package my.garlelio;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class AutoHideText {
	TextView textView;
	Handler handler = new Handler();
	Runnable hideRunnable;
	int originalVisibility;
	int hideDelay;
	
	public AutoHideText(TextView tv, int delay) {
		this.textView = tv;
		this.originalVisibility = tv.getVisibility();
		this.hideDelay = delay;
	}
	public void clear() {
		this.textView.setText("");
		if (originalVisibility==View.GONE) {
			textView.setVisibility(View.GONE);
		}
	}
	public void showMessage(CharSequence message, boolean hide) {
		this.textView.setText(message);
		if (this.hideRunnable!=null) {
			this.handler.removeCallbacks(this.hideRunnable);
			this.hideRunnable = null;
		}
		
		if (originalVisibility==View.GONE) {
			if (message.length()>0) {
				textView.setVisibility(View.VISIBLE);
				if (hide) {
					this.hideRunnable = new Runnable(){
						public void run()
						{
							textView.setVisibility(View.GONE);
						}
					};
					handler.postDelayed(this.hideRunnable, this.hideDelay);
				}
			} else {
				textView.setVisibility(View.GONE);
			}
		}
	}
}
