/*
 * Shows a dark-themed dialog that lists the given apps by icon and name, and a tap on a row closes
 * the dialog and passes that app to activity.addAppShortcut. The constructor builds PickerDialog
 * at once, and that dialog inflates the layout and fills titleView, garleLio and listView; show()
 * then hands the dialog to ShareUtils.fitDialog. Each time the dialog window gains focus, the list
 * height is capped and the banner inside garleLio is created again. The outer dismiss,
 * PickerDialog.dismiss and onWindowFocusChanged all cancel the shared adBanner and set it to null.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import my.dorvitra.ext.AppInfo;
import my.maru2.R;

public class AppPickerDialog {

	private Dialog dialog;
	private MainActivity activity;
	private ListView listView;
	private TextView titleView;
	List<AppInfo> apps;
	ViewGroup garleLio;
    AdBannerManager adBanner;

	public AppPickerDialog(MainActivity mainActivity, List<AppInfo> apps) {
		activity = mainActivity;
		this.apps = apps;
		dialog = new PickerDialog();
	}

	/**
	 * Caps the list so that title, banner area and list together fit in 80% of the display height.
	 * For example, with a 2000 px display, a 100 px title and a 150 px banner area, the cap is
	 * 1600 - 250 = 1350, so a 1500 px list becomes 1350 high at its current width, and a shorter
	 * list is left as it is. It runs only from onWindowFocusChanged, when the views have measured
	 * heights.
	 */
	private void resizeList(boolean isReady) {
        if (isReady) {
            final int height = activity.getWindowManager().getDefaultDisplay().getHeight();
			int newBoxHeight = (int) (height * 0.80f) - (titleView.getHeight() + garleLio.getHeight());
			if (listView.getHeight() > newBoxHeight)
				listView.setLayoutParams(new LinearLayout.LayoutParams(listView.getWidth(), newBoxHeight));
        }
    }

	/**
	 * Cancels pending banner work before the dialog closes. PickerDialog.dismiss repeats this
	 * step, and the null check makes the repeat harmless.
	 */
	public void dismiss() {
		if (adBanner!=null) {
			adBanner.cancelPending();
			adBanner = null;
		}
		AppUtils.dismissQuietly(dialog);
	}

	public void show() {
		ShareUtils.fitDialog(dialog, activity);
	}

	private class AppListAdapter extends ArrayAdapter<AppInfo> {

		private final Context context;

		public AppListAdapter(MainActivity activity) {
			// Backed by the same apps list that the outer class holds, and getView reads rows from
			// that list by position.
			super(activity, R.layout.drive_row, apps);
			this.context = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			TextView label;
			ImageView icon;
			// A new row inflates drive_row and caches its label and icon in a ViewHolder tag. A
			// recycled row reads them back from the tag, so it needs no findViewById call, which
			// relies on every convertView having come from this adapter.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.drive_row, parent, false);
				label = (TextView) rowView.findViewById(R.id.label);
				icon = (ImageView) rowView.findViewById(R.id.icon);
				ViewHolder viewHolder = new ViewHolder(label, icon);
				rowView.setTag(viewHolder);
			} else {
				rowView = convertView;
				ViewHolder viewHolder = (ViewHolder) rowView.getTag();
				label = viewHolder.title;
				icon = viewHolder.icon;
			}
			AppInfo app = apps.get(position);
			icon.setImageDrawable(app.icon);
		    label.setText(app.name);
			return rowView;
		}

		class ViewHolder {
			TextView title;
			ImageView icon;
			public ViewHolder(TextView title, ImageView icon) {
				this.title = title;
				this.icon = icon;
			}
		}
	}

    /**
     * Built in the outer constructor. It assigns titleView, garleLio and listView, which resizeList
     * and startAd rely on.
     */
    class PickerDialog extends AlertDialog {
        View contentView;

        @SuppressLint("InlinedApi")
        public PickerDialog() {
            super(activity, THEME_HOLO_DARK);
            setCancelable(true);
            contentView = View.inflate(activity, R.layout.mydialog_layout,
                    null);
            setView(contentView);
            final int color = AppUtils.getThemeBackgroundColor();
            contentView.findViewById(R.id.titleDivider)
                    .setBackgroundColor(color);
            titleView = (TextView) contentView.findViewById(R.id.alertTitle);
            titleView.setTextColor(color);

            ViewGroup p = (ViewGroup) contentView
                    .findViewById(R.id.customPanel);
            View contentLayout = View.inflate(activity, R.layout.drives, null);
            p.addView(contentLayout);

			titleView.setText(R.string.addotherapp);
            garleLio = (ViewGroup) contentLayout.findViewById(R.id.garlelio);
            garleLio.setVisibility(View.VISIBLE);
			listView = (ListView) contentLayout.findViewById(R.id.dlist);
			AppListAdapter appAdapter = new AppListAdapter(activity);
			listView.setAdapter(appAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AppPickerDialog.this.dismiss();
					activity.addAppShortcut(apps.get(position));
				}
			});

            // In multi-window mode the title is fixed at 50 dp high to save vertical space.
            if (activity.isInMultiWindowMode()) {
                ViewGroup.LayoutParams params = titleView.getLayoutParams();
                params.height = AppUtils.dpToPixels(activity, 50f);
                titleView.setLayoutParams(params);
            }

        }

        @Override
        public void dismiss() {
            if (adBanner!=null) {
                adBanner.cancelPending();
                adBanner = null;
            }
            super.dismiss();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                resizeList(true);
                if (adBanner!=null) {
                    adBanner.cancelPending();
                    adBanner = null;
                }
                startAd();
            }
        }

    }

    /**
     * Reuses the existing banner or creates one bound to garleLio, then resumes it. garleLio must
     * already be set by the PickerDialog constructor.
     */
    public void startAd() {
        if (adBanner==null) {
            adBanner = AdBannerManager.getInstance(activity, garleLio, true);
        }
        adBanner.resume();
    }

}
