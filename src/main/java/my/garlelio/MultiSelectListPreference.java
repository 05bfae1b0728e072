/*
 * Extends ListPreference so that it holds several selections, stored as one string of entry values
 * joined by "|". checkedItems mirrors that string. It is rebuilt whenever the entries or the value
 * change, and again just before the dialog is built. Clicks in the dialog update checkedItems. A
 * positive close joins the checked values and saves them if the change listener agrees. An
 * optional help URL from the layout attributes is opened from the neutral button.
 */
package my.garlelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import my.maru2.R;

@SuppressWarnings("deprecation")
public class MultiSelectListPreference extends ListPreference {
    String helpUrl;

    public MultiSelectListPreference(Context context) {
        super(context);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the custom attribute helpurl2. If it is absent, helpUrl stays null and the info
        // button only dismisses the dialog.
        CharSequence helpUrl = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "helpurl2");
        if (helpUrl != null)
            this.helpUrl = helpUrl.toString();
    }

    public static String[] splitValues(final String currentEntries) {
        // A null or empty value gives an empty array, so nothing is checked. The bar is escaped
        // because split takes a regex. For example, "a|b" gives ["a","b"]; trailing empty parts
        // are dropped by split.
        String[] currentCheckedEntries = null != currentEntries && currentEntries.length() != 0 ? currentEntries.split("\\|") : new String[]{};
        return currentCheckedEntries;
    }

    public static String joinValues(CharSequence... currentCheckedEntries) {
        final StringBuilder sb = new StringBuilder();
        // The separator goes only between items. ("a","b","c") gives "a|b|c", and no items give
        // "".
        for(int i = 0; i < currentCheckedEntries.length; i++) {
            sb.append(currentCheckedEntries[i]);
            if(i < currentCheckedEntries.length - 1) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

    /**
     * Parallel to getEntryValues(): index j tells whether entry value j is selected.
     */
    private boolean[] checkedItems;

    private void syncCheckedFromValue() {
        final CharSequence[] entryValues = this.getEntryValues();
        this.checkedItems = new boolean[entryValues.length];

        final String currentEntries = getValue();
        if(currentEntries != null) {
            // A stored part that matches no entry value is ignored. An entry counts as checked
            // when its value equals one of the parts.
            final HashSet<String> currentCheckedEntries = new HashSet<>(Arrays.asList(splitValues(currentEntries)));
            for(int j = 0; j < entryValues.length; ++j) {
                final CharSequence entryValue = entryValues[j];
                if(currentCheckedEntries.contains(entryValue)) {
                    checkedItems[j] = true;
                }
            }
        }
    }

    public void show() {
        // Opens the dialog from code, with no saved state bundle.
        super.showDialog(null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Assumes the preference row is a LinearLayout; the cast fails otherwise. It enlarges the
        // title to 18sp and hides every direct child except the one that contains the title.
        LinearLayout view = (LinearLayout) super.onCreateView(parent);
        final TextView title = view.findViewById(android.R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (title.getParent() != view.getChildAt(i)) {
                view.getChildAt(i).setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // If the result is not positive, the stored value is left as it was.
        if (positiveResult) {
            final CharSequence[] entryValues = this.getEntryValues();
            final List<CharSequence> currentEntries = new ArrayList<>();
            for (int i = 0; i < entryValues.length; i++) {
                if (checkedItems[i]) {
                    currentEntries.add(entryValues[i]);
                }
            }
            // The joined string follows entry order, not the order of clicks. For example,
            // checking entries 2 then 0 saves "v0|v2".
            String joinedString = joinValues(currentEntries.toArray(new CharSequence[currentEntries.size()]));
            if (callChangeListener(joinedString)) {
                setValue(joinedString);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setNegativeButton(null, null);
        // Syncing before setMultiChoiceItems makes the dialog reflect the saved value, not clicks
        // left over from an earlier dismissed opening.
        syncCheckedFromValue();
        builder.setMultiChoiceItems(this.getEntries(), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Writes into the same array that was handed to the builder, which onDialogClosed
                // then reads.
                MultiSelectListPreference.this.checkedItems[which] = isChecked;
            }
        });
        builder.setNeutralButton(R.string.info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.dismissQuietly(dialog);
                if (helpUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getContext().startActivity(intent);
                }
            }
        });
        final Context context = getContext();
        // The divided layout is added only when the preference lives in an Activity.
        if (context instanceof Activity)
            builder.setView(ShareUtils
                    .createDividedLayout((Activity) context));
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Keeps checkedItems sized and filled to match the new entries.
        syncCheckedFromValue();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Keeps checkedItems in step when the value is set from code, including from
        // onDialogClosed.
        syncCheckedFromValue();
    }

    public interface Marker {
    }
}
