package my.garlelio;

import android.content.Context;
import android.widget.Toast;

import my.maru2.R;

/**
 * Posted with runOnUiThread because toasts are shown from the UI thread; duration 1 is
 * Toast.LENGTH_LONG.
 */
final class ImageRecycleViewActivity$DeleteCallback$DeleteFinishTask$ShowToastTask implements Runnable {
	final ImageRecycleViewActivity$DeleteCallback$DeleteFinishTask this$2;

	ImageRecycleViewActivity$DeleteCallback$DeleteFinishTask$ShowToastTask(ImageRecycleViewActivity$DeleteCallback$DeleteFinishTask finishTask) {
		this.this$2 = finishTask;
	}

	@Override
	public void run() {
		Context context = this.this$2.callback.host;
		Toast.makeText(context, context.getString(R.string.notdeleted), 1).show();
	}
}
