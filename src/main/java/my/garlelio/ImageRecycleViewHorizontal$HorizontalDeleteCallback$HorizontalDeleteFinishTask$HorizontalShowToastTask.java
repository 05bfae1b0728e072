package my.garlelio;

import android.content.Context;
import android.widget.Toast;

import my.maru2.R;

/**
 * Posted with runOnUiThread because toasts are shown from the UI thread; duration 1 is
 * Toast.LENGTH_LONG.
 */
final class ImageRecycleViewHorizontal$HorizontalDeleteCallback$HorizontalDeleteFinishTask$HorizontalShowToastTask implements Runnable {
	final ImageRecycleViewHorizontal$HorizontalDeleteCallback$HorizontalDeleteFinishTask this$2;

	ImageRecycleViewHorizontal$HorizontalDeleteCallback$HorizontalDeleteFinishTask$HorizontalShowToastTask(ImageRecycleViewHorizontal$HorizontalDeleteCallback$HorizontalDeleteFinishTask finishTask) {
		this.this$2 = finishTask;
	}

	@Override
	public void run() {
		Context context = this.this$2.callback.host;
		Toast.makeText(context, context.getString(R.string.notdeleted), 1).show();
	}
}
