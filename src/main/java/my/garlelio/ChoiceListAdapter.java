/*
 * Supplies the rows of the list that ShareUtils.showChoiceDialog shows: each string in items
 * becomes one TextView row, and a tap on a row goes through ChoiceClickListener, which fills
 * targetView and dismisses dialog.
 */
package my.garlelio;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import my.maru2.R;

class ChoiceListAdapter extends BaseAdapter {
	final String[] items;
	final LayoutInflater inflater;
	final TextView targetView;
	final Dialog dialog;
	
	ChoiceListAdapter(String[] items, LayoutInflater inflater, TextView targetView, Dialog dialog) {
		this.items = items;
		this.inflater = inflater;
		this.targetView = targetView;
		this.dialog = dialog;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the list relies on positions rather than ids.
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView tv = null;
		if(convertView==null) {
			tv = (TextView)inflater.inflate(R.layout.myrow5, null);
			// New rows take the target view's current width, so the list matches the field it
			// fills.
			tv.setLayoutParams(new AbsListView.LayoutParams(targetView.getWidth(), AbsListView.LayoutParams.WRAP_CONTENT));
		}
		else {
			tv = (TextView)convertView;
		}
		tv.setText(items[position]);
		// A recycled row may still hold a listener for another position, so a fresh one is
		// attached on every call.
		tv.setOnClickListener(new ChoiceClickListener(this, position));
		return tv;
	}
}
