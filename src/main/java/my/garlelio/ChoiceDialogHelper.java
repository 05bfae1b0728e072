/*
 * Shows a holo-dark alert dialog listing string choices, with a show-again checkbox that reveals
 * three mutually exclusive options. The outcome is reported through the overridable onChosen and
 * onCancelled hooks. The constructor builds the inner ChoiceDialog first, which inflates the
 * layout and fills the outer view fields. It then wires the checkbox and option listeners, so each
 * change updates bits in MainActivity.fileOpt and saves preferences at once. Tapping a row records
 * its index and dismisses, after which the dismiss listener decides between the default choice and
 * cancellation. Each time the dialog window gains focus a banner loader is restarted in the ad
 * container, and dismissal cancels it.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import my.maru2.R;

/**
 * Choice dialog with a list, a "show again" box and three exclusive options that are stored as
 * bits in MainActivity.fileOpt.
 */
public class ChoiceDialogHelper implements AdapterView.OnItemClickListener {
    private TextView titleView;
    private ViewGroup adContainer;
    private ListView listView;
    /**
     * Stays -1 until a row is tapped; the dismiss listener reads it to tell a tap from other ways
     * of closing.
     */
    protected int selectedIndex =-1;
    private Activity activity;
    String title;
    private String [] items;
    private Dialog dialog;
    protected CheckBox showAgainBox;
    protected View optionsGroup;
    protected RadioButton option1Button, option2Button, option3Button;
    protected View faqButton;
    boolean compactLayout;
    int defaultIndex;
    AdBannerManager adLoader;
    /**
     * Set by any option toggle, so a dismiss without a tapped row counts as choosing defaultIndex
     * instead of cancelling.
     */
    boolean answerChanged;

    public ChoiceDialogHelper(Activity activity, String title, String [] items, int defaultIndex, boolean showAgain){
        this.activity=activity;
        this.title=title;
        this.items=items;
        this.defaultIndex=defaultIndex;
        // Landscape is taken either from the current configuration or from either landscape value
        // in MainActivity.orientation.
        compactLayout = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE||
                MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Must come before any use of showAgainBox, optionsGroup, the option buttons or faqButton,
        // since the ChoiceDialog constructor is what assigns them.
        dialog=new ChoiceDialog(defaultIndex);
        showAgainBox.setChecked(showAgain);
        if(showAgain) optionsGroup.setVisibility(View.VISIBLE);

        // On screens under 7 inches, option labels longer than five characters are squeezed
        // horizontally to 80 percent.
        if(MainActivity.screenInches <7){
            if(option1Button.getText().length()>5) option1Button.setTextScaleX(0.8f);
            if(option2Button.getText().length()>5) option2Button.setTextScaleX(0.8f);
            if(option3Button.getText().length()>5) option3Button.setTextScaleX(0.8f);
        }
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/faq"));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ChoiceDialogHelper.this.activity.startActivity(browserIntent);
            }
        });
        showAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking reselects the saved option, shows the options and sets bit 0x200.
                // Unchecking hides them, clears the bit and brings back the FAQ button. Either way
                // preferences are saved immediately.
                if(b){
                    // If this changes a button's state, that button's listener runs and sets
                    // answerChanged.
                    selectSavedOption();
                    optionsGroup.setVisibility(View.VISIBLE);
                    MainActivity.fileOpt |=0x200;
                    // The FAQ button is hidden only when all three hold: under 7 inches, compact
                    // layout, and a ydpi under 300.
                    if(MainActivity.screenInches <7 && compactLayout&& ChoiceDialogHelper.this.activity.getResources().getDisplayMetrics().ydpi<300){
                        faqButton.setVisibility(View.GONE);
                    }
                }else{
                    optionsGroup.setVisibility(View.GONE);
                    MainActivity.fileOpt &=~0x200;
                    faqButton.setVisibility(View.VISIBLE);
                }
                MainActivity.savePreferences(ChoiceDialogHelper.this.activity);
            }
        });
        // Runs before the option listeners are attached, so restoring the saved choice neither
        // sets answerChanged nor saves preferences.
        selectSavedOption();
        option1Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Bits 0x400, 0x800 and 0x1000 hold one option each. Checking a button clears the
                // other two bits and sets its own, so the stored choice follows the last checked
                // button. Unchecking only marks answerChanged.
                answerChanged=true;
                if(b){
                    MainActivity.fileOpt &=~0x800;
                    MainActivity.fileOpt &=~0x1000;
                    MainActivity.fileOpt |=0x400;
                    MainActivity.savePreferences(ChoiceDialogHelper.this.activity);
                }
            }
        });
        option2Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                answerChanged=true;
                if(b){
                    MainActivity.fileOpt &=~0x400;
                    MainActivity.fileOpt &=~0x1000;
                    MainActivity.fileOpt |=0x800;
                    MainActivity.savePreferences(ChoiceDialogHelper.this.activity);
                }
            }
        });
        option3Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                answerChanged=true;
                if(b){
                    MainActivity.fileOpt &=~0x400;
                    MainActivity.fileOpt &=~0x800;
                    MainActivity.fileOpt |=0x1000;
                    MainActivity.savePreferences(ChoiceDialogHelper.this.activity);
                }
            }
        });
    }

    /**
     * Checks the button for the first set bit, in the order 0x400, 0x800, 0x1000; with none set,
     * no button changes.
     */
    private void selectSavedOption() {
        if((MainActivity.fileOpt &0x400)!=0){
            option1Button.setChecked(true);
        }else if((MainActivity.fileOpt &0x800)!=0){
            option2Button.setChecked(true);
        }else if((MainActivity.fileOpt &0x1000)!=0){
            option3Button.setChecked(true);
        }
    }

    class ChoiceDialog extends AlertDialog {
        View contentView;
        @SuppressLint({"InlinedApi","NewApi"})
        public ChoiceDialog(int checkedItem) {
            // Runs while the outer constructor is still executing and assigns the outer view
            // fields that the constructor uses right after.
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);
            contentView=View.inflate(activity, R.layout.mydialog_layout, null);
            setView(contentView);

            // The theme background colour tints both the divider under the title and the title
            // text.
            int color=AppUtils.getThemeBackgroundColor();

            contentView.findViewById(R.id.titleDivider).setBackgroundColor(color);
            titleView=(TextView) contentView.findViewById(R.id.alertTitle);
            titleView.setTextColor(color);

            ViewGroup customPanel=contentView.findViewById(R.id.customPanel);
            // Read once here; the same value decides both the inflated layout and the fixed
            // heights below.
            boolean inMultiWindow=activity.isInMultiWindowMode();

            final View inflated;
            // The wide layout is used only below layout size 7 in landscape, and never in
            // multi-window mode.
            if(MainActivity.screenInches < 7 && compactLayout && !inMultiWindow){
                inflated=View.inflate(activity, R.layout.questionactivity10_w, null);
            }else {
                inflated=View.inflate(activity, R.layout.questionactivity10, null);
            }

            customPanel.addView(inflated);
            titleView.setText(title);

            showAgainBox=inflated.findViewById(R.id.showagain);
            optionsGroup=inflated.findViewById(R.id.options);
            option1Button=optionsGroup.findViewById(R.id.option1);
            option2Button=optionsGroup.findViewById(R.id.option2);
            option3Button=optionsGroup.findViewById(R.id.option3);
            faqButton=inflated.findViewById(R.id.faq);

            listView=(ListView) inflated.findViewById(R.id.mylist);
            // The outer helper receives row clicks; checkedItem marks which row the adapter
            // highlights.
            listView.setOnItemClickListener(ChoiceDialogHelper.this);
            listView.setAdapter(new ChoiceAdapter(activity, items, checkedItem));

            // In multi-window mode the title is fixed at 50dp, and both the options group and the
            // chk view at 40dp.
            if(inMultiWindow){
                int h=AppUtils.dpToPixels(activity, 40);
                ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
                layoutParams.height=AppUtils.dpToPixels(activity, 50);
                titleView.setLayoutParams(layoutParams);

                layoutParams=optionsGroup.getLayoutParams();
                layoutParams.height=h;
                optionsGroup.setLayoutParams(layoutParams);
                View chk=inflated.findViewById(R.id.chk);
                layoutParams=chk.getLayoutParams();
                layoutParams.height=h;
                chk.setLayoutParams(layoutParams);
            }

            // The banner container is made visible up front; startAd fills it once the window
            // gains focus.
            adContainer=(ViewGroup) inflated.findViewById(R.id.garlelio);
            adContainer.setVisibility(View.VISIBLE);

            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any pending banner load is cancelled and the loader dropped, so a later
                    // startAd obtains a new instance.
                    if(adLoader!=null){
                        adLoader.cancelPending();
                        adLoader =null;
                    }
                    // No row was tapped. A changed option counts as choosing defaultIndex, which
                    // is written to selectedIndex before onChosen runs; otherwise the dialog
                    // counts as cancelled. A tapped row has already called onChosen in
                    // onItemClick, so nothing runs here.
                    if(selectedIndex <0) {
                        if (answerChanged) {
                            selectedIndex = defaultIndex;
                            onChosen();
                        }
                        else
                            onCancelled();
                    }
                }
            });
        }

        @Override
        @SuppressLint("NewApi")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Mode 2 sets a window flag before the window is shown and copies the activity's
            // system UI visibility onto the dialog's decor view. showDialog clears the same flag
            // after show.
            if(MainActivity.fullscreenMode ==2) {
                dialog.getWindow().setFlags(8, 8);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is consumed and dismisses quietly, so the dismiss listener still chooses
                // between the default choice and cancellation.
                AppUtils.dismissQuietly(dialog);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean b) {
            // Each gain of focus drops the previous loader and starts a fresh one; a loss of focus
            // does nothing here.
            if(b){
                if(adLoader!=null) {
                    adLoader.cancelPending();
                    adLoader =null;
                }
                startAd();
            }
        }
    }

    public void onCancelled(){
    }
    public void onChosen(){
    }

    /**
     * Width is capped at 560dp. A 1440px display at density 2 is 720dp wide, giving 1120px, while
     * 1080px at density 3 is 360dp and fills the width. Height always wraps content, and other
     * attributes are copied from the dialog's window.
     */
    public static WindowManager.LayoutParams dialogLayoutParams(Activity activity, Dialog dialog) {
        int w = activity.getWindowManager().getDefaultDisplay().getWidth();
        float density = activity.getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = w / density > 560 ? (int) (density * 560) : ViewGroup.LayoutParams.MATCH_PARENT;
        return lp;
    }

    public class ChoiceAdapter extends ArrayAdapter<String>{
        private int selectedRow;
        LayoutInflater inflater= (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        public ChoiceAdapter(Context context, String[] items, int selectedRow) {
            super(context, 0, items);
            this.selectedRow =selectedRow;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                // The row layout is picked only when a new view is inflated; recycled rows are
                // reused as they are. Each row root is cast to TextView below.
                convertView=activity.isInMultiWindowMode()? inflater.inflate(R.layout.myrow_min, null):
                        inflater.inflate(R.layout.myrow,null);
            }
            TextView textView=(TextView) convertView;
            // The row at selectedRow gets the list selector drawable; every other row gets the
            // dialog selector.
            textView.setBackgroundResource(position== selectedRow?AppUtils.getListSelectorDrawable():AppUtils.getDialogListSelector());
            textView.setText(getItem(position));
            return textView;
        }
    }

    public void showDialog(){
        if(activity.isFinishing()) return;
        WindowManager.LayoutParams lp=null;
        // The custom width applies only on screens of 7 inches and up or in compact layout. It is
        // computed before show but set only after it, together with a transparent background.
        if(MainActivity.screenInches >= 7 || compactLayout){
            lp=dialogLayoutParams(activity, dialog);
        }
        // Any error from showing or resizing the window is swallowed, which can leave the dialog
        // unshown.
        try {
            if(MainActivity.fullscreenMode ==2) {
                dialog.show();
                dialog.getWindow().clearFlags(8);
            }else {
                dialog.show();
            }
            if(lp!=null) {
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The index is recorded before dismissing so the dismiss listener skips its
        // default-or-cancel path; onChosen then runs once from here.
        selectedIndex =i;
        AppUtils.dismissQuietly(dialog);
        onChosen();
    }

    public void startAd(){
        // Reuses an existing loader or fetches one for adContainer, then resumes it on every call.
        if(adLoader ==null){
            adLoader =AdBannerManager.getInstance(activity, adContainer, true);
        }
        adLoader.resume();
    }
}
