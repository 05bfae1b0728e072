package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import my.maru2.R;

/**
 * One-tap list dialog: a title and a list of rows, each optionally with an icon. A tap on a row
 * sets selectedIndex, closes the dialog and calls onChosen. Any other close calls onCancelled.
 * Rows of the form "first\tsecond" are shown on two lines when tabRows is set.
 */
public class ListDialog implements AdapterView.OnItemClickListener {
    private TextView titleView;
    private ViewGroup adContainer;
    protected ListView listView;
    /** The tapped row; -1 until a row is tapped. */
    protected int selectedIndex = -1;
    private Activity activity;
    String title;
    private String[] items;
    private Bitmap[] icons;
    private int iconSize;
    private boolean tabRows;
    private Dialog dialog;
    protected CheckBox checkBox;
    private View checkRow;
    private View helpButton;
    boolean compactLayout;
    int defaultIndex;
    AdBannerManager adLoader;

    public ListDialog(Activity activity, String title, String[] items, int defaultIndex) {
        this(activity, title, items, defaultIndex, null, false, false, null, 0);
    }

    public ListDialog(Activity activity, String title, String[] items, Bitmap[] icons) {
        this(activity, title, items, -1, null, false, false, icons, 0);
    }

    public ListDialog(Activity activity, String title, String[] items, int defaultIndex, String checkText, boolean showCheck, boolean tabRows) {
        this(activity, title, items, defaultIndex, checkText, showCheck, tabRows, null, 0);
    }

    /**
     * items may be null when icons are given: each icon then makes a row of its own. iconSize is
     * the icon height in pixels; 0 keeps the bitmap's own size.
     */
    public ListDialog(Activity activity, String title, String[] items, int defaultIndex, String checkText, boolean showCheck, boolean tabRows, Bitmap[] icons, int iconSize) {
        this.activity = activity;
        this.title = title;
        this.icons = icons;
        this.iconSize = iconSize;
        this.tabRows = tabRows;
        this.defaultIndex = defaultIndex;
        if (items == null)
            items = new String[icons != null ? icons.length : 0];
        this.items = items;
        compactLayout = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
                MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // The dialog constructor assigns the view fields used below.
        dialog = new ListAlertDialog();
        if (showCheck) {
            checkRow.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            if (checkText != null)
                checkBox.setText(checkText);
        }
    }

    class ListAlertDialog extends AlertDialog {
        View contentView;

        @SuppressLint({"InlinedApi", "NewApi"})
        public ListAlertDialog() {
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);
            contentView = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(contentView);

            int color = AppUtils.getThemeBackgroundColor();

            contentView.findViewById(R.id.titleDivider).setBackgroundColor(color);
            titleView = (TextView) contentView.findViewById(R.id.alertTitle);
            titleView.setTextColor(color);

            ViewGroup customPanel = contentView.findViewById(R.id.customPanel);
            boolean inMultiWindow = activity.isInMultiWindowMode();

            final View inflated;
            // The wide layout is used only below layout size 7 in landscape, and never in
            // multi-window mode.
            if (MainActivity.screenInches < 7 && compactLayout && !inMultiWindow) {
                inflated = View.inflate(activity, R.layout.questionactivity10_w, null);
            } else {
                inflated = View.inflate(activity, R.layout.questionactivity10, null);
            }

            customPanel.addView(inflated);
            titleView.setText(title);

            // The check box and help button share one row, hidden until one of them is used.
            checkRow = inflated.findViewById(R.id.chk);
            checkRow.setVisibility(View.GONE);
            checkBox = inflated.findViewById(R.id.showagain);
            checkBox.setVisibility(View.GONE);
            helpButton = inflated.findViewById(R.id.faq);
            helpButton.setVisibility(View.GONE);
            inflated.findViewById(R.id.options).setVisibility(View.GONE);

            listView = (ListView) inflated.findViewById(R.id.mylist);
            listView.setOnItemClickListener(ListDialog.this);
            listView.setAdapter(new RowAdapter(activity, items, defaultIndex));
            if (defaultIndex > 0 && defaultIndex < items.length)
                listView.setSelection(defaultIndex);

            if (inMultiWindow) {
                ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
                layoutParams.height = AppUtils.dpToPixels(activity, 50);
                titleView.setLayoutParams(layoutParams);
            }

            adContainer = (ViewGroup) inflated.findViewById(R.id.garlelio);
            adContainer.setVisibility(View.VISIBLE);

            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (adLoader != null) {
                        adLoader.cancelPending();
                        adLoader = null;
                    }
                    if (selectedIndex < 0)
                        onCancelled();
                }
            });
        }

        @Override
        @SuppressLint("NewApi")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The window flag set here is cleared in showDialog right after show(). The system UI
            // visibility is copied so the dialog keeps the activity's fullscreen state.
            if (MainActivity.fullscreenMode == 2) {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissQuietly(dialog);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean b) {
            if (b) {
                if (adLoader != null) {
                    adLoader.cancelPending();
                    adLoader = null;
                }
                startAd();
            }
        }
    }

    public void onCancelled() {
    }

    public void onChosen() {
    }

    /**
     * Called by showDialog once the list is built and before the dialog shows, for subclasses
     * that set up listView further.
     */
    public void onReady() {
    }

    /**
     * Shows the help button, which opens url in the browser.
     */
    public void setHelpUrl(final String url) {
        checkRow.setVisibility(View.VISIBLE);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(browserIntent);
            }
        });
    }

    public class RowAdapter extends ArrayAdapter<String> {
        private int selectedRow;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public RowAdapter(Context context, String[] items, int selectedRow) {
            super(context, 0, items);
            this.selectedRow = selectedRow;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = activity.isInMultiWindowMode() ? inflater.inflate(R.layout.myrow_min, null) :
                        inflater.inflate(R.layout.myrow, null);
                // The layout's own text colours, restored on rows that are not the selected one.
                convertView.setTag(((TextView) convertView).getTextColors());
            }
            TextView textView = (TextView) convertView;
            // Recycled rows keep their previous look, so every property is set on each call.
            textView.setBackgroundResource(AppUtils.getDialogListSelector());
            if (position == selectedRow) {
                textView.setTextColor(AppUtils.getHighlightColor());
                textView.setTypeface(null, Typeface.BOLD);
            } else {
                textView.setTextColor((ColorStateList) textView.getTag());
                textView.setTypeface(null, Typeface.NORMAL);
            }
            String text = getItem(position);
            int tab = text == null ? -1 : text.indexOf('\t');
            if (tabRows && tab >= 0) {
                SpannableString two = new SpannableString(text.substring(0, tab) + "\n" + text.substring(tab + 1));
                two.setSpan(new RelativeSizeSpan(0.75f), tab + 1, two.length(), 0);
                textView.setText(two);
            } else {
                textView.setText(text);
            }
            Bitmap icon = icons != null && position < icons.length ? icons[position] : null;
            if (icon != null) {
                Drawable d = new BitmapDrawable(activity.getResources(), icon);
                if (iconSize > 0 && icon.getHeight() > 0)
                    d.setBounds(0, 0, icon.getWidth() * iconSize / icon.getHeight(), iconSize);
                else
                    d.setBounds(0, 0, icon.getWidth(), icon.getHeight());
                textView.setCompoundDrawables(d, null, null, null);
                textView.setCompoundDrawablePadding(AppUtils.dpToPixels(activity, 8));
            } else {
                textView.setCompoundDrawables(null, null, null, null);
            }
            return textView;
        }
    }

    public void showDialog() {
        // Showing a dialog on a finishing activity would fail.
        if (activity.isFinishing()) return;
        onReady();
        WindowManager.LayoutParams lp = null;
        if (MainActivity.screenInches >= 7 || compactLayout) {
            lp = ChoiceDialogHelper.dialogLayoutParams(activity, dialog);
        }
        try {
            dialog.show();
            if (MainActivity.fullscreenMode == 2)
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            if (lp != null) {
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        } catch (Throwable ignored) {
        }
    }

    public void dismissDialog() {
        AppUtils.dismissQuietly(dialog);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Set before dismissing, so the dismiss listener does not report a cancel.
        selectedIndex = i;
        AppUtils.dismissQuietly(dialog);
        onChosen();
    }

    public void startAd() {
        if (adLoader == null) {
            adLoader = AdBannerManager.getInstance(activity, adContainer, true);
        }
        adLoader.resume();
    }
}
