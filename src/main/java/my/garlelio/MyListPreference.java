/*
 * Single-choice ListPreference whose row shows only an enlarged title. Its dialog gets an info
 * button that can open a help URL, a cancel button, and a divided layout when shown from an
 * Activity.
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

import my.maru2.R;

@SuppressWarnings("deprecation")
public class MyListPreference extends ListPreference {
    String helpUrl;

    public MyListPreference(Context context) {
        // Passing null attributes means helpUrl stays null, so the info button only dismisses the
        // dialog.
        super(context, null);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the attribute helpurl, which differs from the helpurl2 used by
        // MultiSelectListPreference.
        CharSequence helpUrl = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "helpurl");
        if(helpUrl != null)
            this.helpUrl = helpUrl.toString();
    }

    public void show() {
        super.showDialog(null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Assumes the row is a LinearLayout. It enlarges the title to 18sp and hides every direct
        // child except the one holding the title.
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
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // super fills in the single-choice items first. The negative button set next replaces any
        // negative button the builder already had.
        super.onPrepareDialogBuilder(builder);

        // Dismisses first, then opens helpUrl with ACTION_VIEW only if one was given.
        builder.setNegativeButton(R.string.info, new DialogInterface.OnClickListener() {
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
        // The neutral button only dismisses the dialog.
        builder.setNeutralButton(R.string.cnl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.dismissQuietly(dialog);
            }
        });

        final Context context = getContext();
        if (context instanceof Activity)
            builder.setView(ShareUtils
                    .createDividedLayout((Activity) context));
    }
}
