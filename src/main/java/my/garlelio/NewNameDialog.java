/*
 * Asks for the name of a new file or folder inside parentDir and reports the outcome through the
 * overridable onCreated and onCancel hooks. The constructor first builds the inner AlertDialog,
 * whose constructor fills the shared view fields. Only after that can the outer constructor and
 * the public setters touch nameInput, warnText, yesLabel or continueCheck. The yes button runs
 * validateName and closes the dialog only on success. Every dismissal, whether by yes, cancel or
 * back, goes through one dismiss listener that picks the hook from parentDir and result. Each time
 * the window gains focus, the banner in the garleLio container is restarted.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import my.maru2.R;

public class NewNameDialog {
    
    /**
     * Inflates the shared title layout, nests the new-name form in its custom panel and wires both
     * buttons. It writes the outer class's view fields, so it must exist before any of them is
     * used.
     */
    class NewNameAlertDialog extends AlertDialog {

        View contentView;
        
        NewNameAlertDialog(String title, String desc) {
            // Reads the outer activity field, so activity has to be assigned before this
            // constructor runs.
            super(activity, THEME_HOLO_DARK);
            setCancelable(true);

            contentView = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(contentView);
            
            int cur_color = AppUtils.getThemeBackgroundColor();
            contentView.findViewById(R.id.titleDivider).setBackgroundColor(cur_color);
            TextView alertTitle = (TextView) contentView.findViewById(R.id.alertTitle);
            alertTitle.setTextColor(cur_color);
            
            ViewGroup custom = (ViewGroup) contentView.findViewById(R.id.customPanel);
            View v = View.inflate(activity, R.layout.newnamedialog, null);
            custom.addView(v);

            display = activity.getWindowManager().getDefaultDisplay();
            
            descText = (TextView) v.findViewById(R.id.desc);
            nameInput = (EditText) v.findViewById(R.id.newname);
            warnText = (TextView) v.findViewById(R.id.warntext);
            
            alertTitle.setText(title);
            descText.setText(desc);
            
            // limit the description to the lines that fit in 80% of the screen height
            final int titleHeight = AppUtils.dpToPixels(activity, 50);
            final float screenHeight = 0.8f * display.getHeight();
            final int buttonHeight = AppUtils.dpToPixels(activity, 116);
            final int textHeight = AppUtils.dpToPixels(activity, 18);
            final int availableHeight = (int) (screenHeight - buttonHeight - titleHeight);
            // Example: if the display is 2000 px high and dpToPixels gives 100, 232 and 36 for
            // title, buttons and one line, the space is 1600 - 232 - 100 = 1268 px. That gives 35
            // lines, clamped to 20. A space smaller than one line still yields 1.
            final int maxLines = Math.max(1, Math.min(20, (int)( availableHeight / textHeight) ));
            descText.setMaxLines(maxLines);
            descText.setMovementMethod(LinkMovementMethod.getInstance());

            yesButton = v.findViewById(R.id.bg3);
            View cancelButton = v.findViewById(R.id.bg5);
            yesLabel = (TextView) v.findViewById(R.id.yes);
            
            yesButton.setBackgroundResource(AppUtils.getCoverDrawableId());
            
            int t =  AppUtils.getHighlightColor();
            yesLabel.setTextColor(t);

            yesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    result = null;
                    result = validateName();
                    // Only a name that passes validateName closes the dialog. On failure
                    // validateName has already written a warning, and the dialog stays open for
                    // another try.
                    if (result != null)
                        NewNameDialog.this.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // cancelled is set only by this button. Closing with back still reaches
                    // onCancel but leaves it false.
                    cancelled = true;
                    result = null;
                    NewNameDialog.this.dismiss();
                }
            });
            
            garleLio = (ViewGroup) v.findViewById(R.id.garlelio);
            garleLio.setVisibility(View.VISIBLE);

            continueCheck = (CheckBox) v.findViewById(R.id.continue_edit);
            
            // Single exit path for yes, cancel and back. onCreated receives the validated File and
            // the checkbox state. Any other outcome calls onCancel, including a non-null result
            // while parentDir is null. Afterwards the banner controller's pending work is
            // cancelled and the reference dropped.
            setOnDismissListener(new Dialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        
                        if (parentDir != null && result != null) {
                            onCreated(result, continueCheck.isChecked());
                        } else {
                            onCancel();
                        }
                        
                        if (adController != null) {
                            adController.cancelPending();
                            adController = null;
                        }
                    }
            });
            
            // In multi-window mode the title is fixed at 50 dp and both buttons shrink to 40 dp to
            // save height.
            if (activity.isInMultiWindowMode() ) {
                final int N = AppUtils.dpToPixels(activity, 40);
                ViewGroup.LayoutParams lp = alertTitle.getLayoutParams();
                lp.height =  AppUtils.dpToPixels(activity, 50);
                alertTitle.setLayoutParams(lp);
                
                lp = yesButton.getLayoutParams();
                lp.height =  N;
                yesButton.setLayoutParams(lp);
                
                lp = cancelButton.getLayoutParams();
                lp.height =  N;
                cancelButton.setLayoutParams(lp);
            }
        }
        
        @Override
        @SuppressLint("NewApi")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When MainActivity.fullscreenMode is 2, the window is made not focusable and its
            // decor view takes the activity's system UI visibility flags. dialog is this same
            // instance; it is assigned once the outer constructor returns, which is before
            // onCreate runs at show time.
            if ( MainActivity.fullscreenMode == 2) {
                int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                dialog.getWindow().setFlags(flags, flags);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
            
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back dismisses through dismissQuietly and consumes the key. The dismiss listener
            // then calls onCancel, because result is still null.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissQuietly(this);
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Every focus gain restarts the banner: any existing controller has its pending work
            // cancelled and is dropped, then startAd obtains a fresh one.
            if (hasFocus) {
                yesButton.requestFocus();
                if (adController != null) {
                    adController.cancelPending();
                    adController = null;
                }
                startAd();
            }
        }
    }

    /**
     * The inner dialog, assigned in the constructor; dismiss and resizeDialog act on it.
     */
    Dialog dialog;
    protected boolean isFolder;
    /**
     * Appended verbatim to the typed name, so it must carry any separator itself: with ".txt" and
     * input notes the candidate is notes.txt.
     */
    String extension;

    AdBannerManager adController;
    private Activity activity;
    private Display display;
    private ViewGroup garleLio;

    private TextView yesLabel;

    private TextView descText;

    private File parentDir;

    private EditText nameInput;
    
    private TextView warnText;
    /**
     * Validated target, null until yes succeeds; read by the dismiss listener.
     */
    private File result;
    private CheckBox continueCheck;

    protected boolean cancelled;

    private View yesButton;

    public NewNameDialog(Activity activity, String title, String desc, File parentDir, String defName, String extension, boolean folder) {
        this.activity = activity;
        this.parentDir = parentDir;
        this.isFolder = folder;
        this.extension = extension;

        // Has to run before the lines below, since the inner constructor is what assigns nameInput
        // and warnText.
        dialog = new NewNameAlertDialog(title, desc);
        
        if (defName != null) {
            nameInput.setText(defName);
            nameInput.setSelection(defName.length());
        }
        // Any edit clears the previous warning, so a warning only reflects the last attempt.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                warnText.setText("");
            }
        });
    }

    private void dismiss() {
        AppUtils.dismissQuietly(dialog);
    }

    public void onCancel() {
    }

    public void onCreated(File dir, boolean cont) {
    }

    /**
     * Like setYesText, this works only after construction, because the inner dialog fills these
     * view fields.
     */
    public void hideCheckbox() {
    	continueCheck.setVisibility(View.GONE);
	}

	public void setYesText(String text) {
    	yesLabel.setText(text);
	}

	/**
	 * Refused anywhere in the name; validateName tests each one with indexOf.
	 */
	final char[] illegalChars = {'|', '\\', '?', '*', '<', '"', ':', '>', '/'};

	public void resizeDialog() {
		Configuration cfg = activity.getResources().getConfiguration();
		// Besides the configuration's own orientation, the values 0 and 8 in
		// MainActivity.orientation are also treated as landscape here.
		boolean land = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE
	               || MainActivity.orientation == 0
	               || MainActivity.orientation == 8;
		
		// Portrait wraps content. Landscape uses 700 dp above 7 inches, else 560 dp outside
		// multi-window and wraps content in it.
		if (!land) {
			ShareUtils.fitDialogWidth(dialog, activity, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else if (MainActivity.screenInches>7) { 
            ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 700));
		} else if (!activity.isInMultiWindowMode() ) {
	        ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 560));
        } else {
			ShareUtils.fitDialogWidth(dialog, activity, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

    /**
     * Returns the File to create, or null after writing a warning. Whitespace-only names and names
     * holding any illegal character get invalidfolder or invalidfile. The name is not trimmed, so
     * spaces around it are kept. The candidate in parentDir is accepted only if nothing exists
     * there yet; otherwise invalidfolder3 or invalidfile3 is shown.
     */
    File validateName() {
        String name = nameInput.getText().toString();
        if (name.trim().length() == 0) {
            warnText.setText(isFolder ? R.string.invalidfolder : R.string.invalidfile);
            return null;
        }

        for (char c: illegalChars) {
            if (name.indexOf(c) >= 0) {
                warnText.setText(isFolder ? R.string.invalidfolder : R.string.invalidfile);
                return null;
            }
        }
        
        File dir = new File(parentDir, name + extension);
        if (!dir.exists()) {

            return dir;
            
        } else {
            warnText.setText(isFolder ? R.string.invalidfolder3 : R.string.invalidfile3);
            return null;
        }
    }

    /**
     * Creates the controller lazily for the garleLio container and resumes it. After a focus gain
     * the old controller has just been dropped, so a new instance is fetched.
     */
    public void startAd() {
        if (adController == null) 
        	adController = AdBannerManager.getInstance(activity, garleLio, true);                

        adController.resume(); 
    }

}
