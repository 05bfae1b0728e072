/*
 * Handles a tap on one choice row by copying that row's string into the adapter's target text
 * view, then closing the adapter's dialog.
 */
package my.garlelio;

import android.view.View;

class ChoiceClickListener implements View.OnClickListener {
	final ChoiceListAdapter adapter;
	final int position;
	
	ChoiceClickListener(ChoiceListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}
	
	@Override
	public void onClick(View v) {
		adapter.targetView.setText(adapter.items[position]);
		AppUtils.dismissQuietly(adapter.dialog);
	}
}
