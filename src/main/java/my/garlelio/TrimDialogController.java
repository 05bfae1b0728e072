/*
 * Runs a TrimWorker behind a progress dialog whose action button changes meaning with its label.
 * The dialog's constructor inflates the layout and fills this controller's view fields, and
 * setTrimmer supplies the worker. Clicks on the action button go to onActionClick, which,
 * depending on the label, starts the trim on a new thread, asks to stop it, opens the result or
 * closes the dialog. After the worker returns, the UI thread refreshes the browser or search page.
 * An AdBannerManager instance is shown in the garleLio container each time the window gains focus.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.maru2.R;

public class TrimDialogController {
    MainActivity activity;
    Dialog dialog;

    /**
     * Building the dialog fills progressBar, both check boxes, actionText and garleLio, so all of
     * them are set once this returns. setTrimmer must still be called before the first click, or
     * trimmer is null there.
     */
    public TrimDialogController(MainActivity activity, String title, CharSequence description) {
        this.activity = activity;
        dialog = new TrimProgressDialog(title, description);
    }

    /**
     * trim gets the dialog's progress bar, action label and both check boxes, and returns the
     * output file that the openfile branch later opens. stop is called from the stop confirmation,
     * and getName's value is passed along when the result is opened.
     */
    public interface TrimWorker {
        File trim(NumberProgressBar bar, TextView actionEl, CheckBox check1, CheckBox check2);
        void stop();
        String getName();
    }

    private void openFileInMain(final File file, String name) {
        // name은 사용되는 곳이 없음
        activity.fileOpenPending = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openFile(file, null, false, false);
            }
        });
    }

    /**
     * The banner is cancelled and its reference cleared before dismissing. A later startAd then
     * builds a new instance instead of resuming the cancelled one.
     */
    public void close() {
        if (ad != null) {
            ad.cancelPending();
            ad = null;
        }
        AppUtils.dismissQuietly(dialog);
    }

    TrimWorker trimmer;
    NumberProgressBar progressBar;
    CheckBox deleteCheck;
    CheckBox addSpaceCheck;
    View actionBackground;
    TextView actionText;
    ViewGroup garleLio;
    AdBannerManager ad;
    File outputFile;

    /**
     * The visible label, compared with string resources, decides the branch. Changing the button
     * text changes what the next click does, and any text other than pause, openfile or closefile
     * starts a new trim.
     */
    public void onActionClick() {
        final String actionDesc = actionText.getText().toString();
        if (actionDesc.equals(activity.getString(R.string.pause))) {
            new MessageDialog(activity, activity.getString(R.string.confirmexecute), activity.getString(R.string.dostop)) {
                @Override
                public void onCancelled() {}

                @Override
                public void onConfirmed() {
                    // The stop request comes before the page refresh. On page 0, the current entry
                    // and the browser title are also recorded in openedRecords before deleteFile
                    // runs.
                    trimmer.stop();
                    if (MainActivity.viewPager.getCurrentItem() == 0) {
                        MainActivity.openedRecords.put(MainActivity.currentEntry, MainActivity.fileBrowser.getTitle());
                        MainActivity.fileBrowser.deleteFile(null);
                    } else if (MainActivity.viewPager.getCurrentItem() == 2) {
                        MainActivity.searchFragment.finishDialog(false, null);
                    }
                }
            }.resizeDialog();
        } else if (actionDesc.equals(activity.getString(R.string.openfile))) {
            // close dismisses the dialog and banner first. The result is opened only if the last
            // trim stored a non-null file.
            close();
            if (outputFile != null) {
                openFileInMain(outputFile, trimmer.getName());
            }
        } else if (actionDesc.equals(activity.getString(R.string.closefile))) {
            close();
        } else {
            // trim blocks this background thread. outputFile is written here and read later by the
            // openfile branch on the UI thread.
            new Thread() {
                @Override public void run() {
                    // addSpaceCheck goes in the check1 slot and deleteCheck in the check2 slot of
                    // the interface's trim method.
                    outputFile = trimmer.trim(progressBar, actionText, addSpaceCheck, deleteCheck);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Pages 0 and 2 are refreshed after every trim, including one that
                            // returned null. Other pages are left as they are.
                            if (MainActivity.viewPager.getCurrentItem() == 0) {
                                MainActivity.fileBrowser.deleteFile(null);
                            } else if (MainActivity.viewPager.getCurrentItem() == 2) {
                                MainActivity.searchFragment.finishDialog(false, null);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    public void setTrimmer(TrimWorker trimmer) {
        this.trimmer = trimmer;
    }

    public void resizeDialog() {
        // Landscape, or orientation 0 or 8, counts as large. A large screen with screenSize above 7
        // gets 700 dp, and a large screen outside multi-window gets 560 dp. Everything else wraps
        // its content; for example, landscape with screenSize 6 in multi-window wraps.
        boolean largeScreen =
                (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        || MainActivity.orientation == 0
                        || MainActivity.orientation == 8;
        if (largeScreen) {
            if (MainActivity.screenInches > 7) {
                ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 700));
                return;
            }
            if (!activity.isInMultiWindowMode()) {
                ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 560));
                return;
            }
        }
        ShareUtils.fitDialogWidth(dialog, activity, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Creates the banner once for the container, then resumes it on every call. Nothing happens
     * while garleLio is null.
     */
    public void startAd() {
        if (garleLio != null) {
            if (ad == null) {
                ad = AdBannerManager.getInstance(activity, garleLio, true);
            }
            ad.resume();
        }
    }

    /**
     * Written as an inner class so it can fill the outer controller's view fields and call its
     * methods.
     */
    class TrimProgressDialog extends AlertDialog {
        View v;

        @SuppressLint("InlinedApi")
        public TrimProgressDialog(String title, CharSequence desc) {
            super(activity, 2);
            setCancelable(true);
            v = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(v);
            int mycolor = AppUtils.getThemeBackgroundColor();
            v.findViewById(R.id.titleDivider).setBackgroundColor(mycolor);
            TextView titleTextView = (TextView) v.findViewById(R.id.alertTitle);
            titleTextView.setTextColor(mycolor);
            ViewGroup cp = (ViewGroup) v.findViewById(R.id.customPanel);
            View view = View.inflate(activity, R.layout.mytrimsentence, null);
            cp.addView(view);

            // These assignments fill the controller fields that onActionClick, the cancel listener
            // and startAd read later.
            progressBar = (NumberProgressBar) view.findViewById(R.id.pro);
            titleTextView.setText(title);
            ((TextView)view.findViewById(R.id.desc)).setText(desc);

            deleteCheck = (CheckBox) view.findViewById(R.id.delete);
            addSpaceCheck = (CheckBox) view.findViewById(R.id.addspace);
            actionBackground = view.findViewById(R.id.bg3);
            actionText = (TextView) view.findViewById(R.id.yes);
            actionBackground.setBackgroundResource(AppUtils.getCoverDrawableId());
            actionText.setTextColor(AppUtils.getHighlightColor());
            actionBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClick();
                }
            });
            final View cancelButton = view.findViewById(R.id.bg5);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // While the label reads pause, cancel goes through onActionClick, so stopping
                    // still asks for confirmation. Otherwise cancel only closes.
                    boolean stopping = actionText.getText().toString()
                            .equals(getContext().getString(R.string.pause));
                    if (stopping) {
                        onActionClick();
                    } else {
                        close();
                    }
                }
            });
            // In multi-window mode the title is set to 50 dp and both buttons to 40 dp. Outside
            // it, the layout's own heights stay.
            if (activity.isInMultiWindowMode()) {
                int buttonHeight = AppUtils.dpToPixels(activity, 40);

                ViewGroup.LayoutParams layoutParams = titleTextView.getLayoutParams();
                layoutParams.height = AppUtils.dpToPixels(activity, 50);
                titleTextView.setLayoutParams(layoutParams);

                layoutParams = actionBackground.getLayoutParams();
                layoutParams.height = buttonHeight;
                actionBackground.setLayoutParams(layoutParams);

                layoutParams = cancelButton.getLayoutParams();
                layoutParams.height = buttonHeight;
                cancelButton.setLayoutParams(layoutParams);
            }
            // Storing this container in garleLio lets startAd place the banner in it.
            garleLio = (ViewGroup) view.findViewById(R.id.garlelio);
            garleLio.setVisibility(View.VISIBLE);
        }

        @Override
        public void onWindowFocusChanged(boolean yn) {
            // Each time focus returns, any existing banner is cancelled and dropped, so startAd
            // creates a new one instead of resuming the old one.
            if (yn) {
                actionBackground.requestFocus();
                if (ad != null) {
                    ad.cancelPending();
                    ad = null;
                }
                startAd();
            }
        }
    }
}
