/*
 * Shows one dialog that either renames an existing file or, when no file is given, asks for a
 * plain name, and reports through onRenamed, onNamed or onCancel. The outer constructor first
 * builds the inner AlertDialog, which fills the shared view fields and sets up file mode. Then it
 * adjusts naming mode's label, name box and checkbox. The yes button validates with validateFile
 * or validateName, optionally helped by a NameValidator. A single dismiss listener chooses the
 * hook from originalFile, result and resultName. The static renameBookmarks rewrites the lastFiles
 * entries and their bm-img- or bm-txt- preferences after a file or folder is renamed.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.StringTokenizer;

import app.archive.UsbVolumes;
import app.archive.DocumentFile2;
import app.archive.StorageConstants;

import my.maru2.R;

public class RenameDialog {

    /**
     * Extra check run by validateName after its built-in rules pass. Returning false keeps the
     * dialog open, and an implementation may write its own message into warnText.
     */
    interface NameValidator {
        boolean validate(TextView warnText, String name);
    }

    NameValidator validator;

    /**
     * Builds the dialog body and writes the outer class's view fields; the outer constructor
     * relies on them right after creating it.
     */
    class RenameAlertDialog extends AlertDialog {

        View contentView;

        RenameAlertDialog(String title, CharSequence desc) {
            super(activity, THEME_HOLO_DARK);
            setCancelable(true);

            contentView = View.inflate(activity, R.layout.mydialog_layout, null);
            setView(contentView);

            int cur_color = AppUtils.getThemeBackgroundColor();
            contentView.findViewById(R.id.titleDivider).setBackgroundColor(cur_color);
            TextView alertTitle = (TextView) contentView.findViewById(R.id.alertTitle);
            alertTitle.setTextColor(cur_color);

            ViewGroup custom = (ViewGroup) contentView.findViewById(R.id.customPanel);
            View v = View.inflate(activity, R.layout.renamedialog, null);
            custom.addView(v);

            display = activity.getWindowManager().getDefaultDisplay();

            descText = (TextView) v.findViewById(R.id.desc);
            descText.setFocusable(false);
            nameInput = (EditText) v.findViewById(R.id.newname);
            warnText = (TextView) v.findViewById(R.id.warntext);
            setNameCheck = (CheckBox) v.findViewById(R.id.setname);
            nameBox = v.findViewById(R.id.txtbox);
            nameLabel = (TextView) v.findViewById(R.id.txtname);

            // A null title hides the title view rather than showing empty text.
            if (title != null) {
                alertTitle.setText(title);
            } else {
                alertTitle.setVisibility(View.GONE);
            }

            descText.setText(desc);

            // File mode shows the name box prefilled with the current name.
            if (originalFile != null) {
                String filename = originalFile.getName();
                nameBox.setVisibility(View.VISIBLE);
                // For a file with a dot after the first character, the extension is split off and
                // kept aside: photo.jpg gives input photo, extension jpg, cursor at 5. Folders and
                // names like .nomedia or README keep the whole name, and extension stays null.
                int dot = filename.lastIndexOf('.');
                if (isFile && dot > 0) {
                    extension = filename.substring(dot+1);
                    nameInput.setText(filename.substring(0, dot));
                    // An out-of-range cursor position is ignored, so the dialog still opens.
                    try {
                        nameInput.setSelection(dot);
                    } catch (IndexOutOfBoundsException e) {
                    }
                } else {
                    nameInput.setText(filename);
                    try {
                        nameInput.setSelection(filename.length());
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            } else {
                // Naming mode caps input at 20 characters and sets a default label, which the
                // outer constructor replaces when txtName is given.
                nameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
                TextView t = (TextView) v.findViewById(R.id.txtname);
                t.setText(activity.getString(R.string.bookmarkn) + " : " );
            }

            // limit the description to the lines that fit in 80% of the screen height
            final int titleHeight = AppUtils.dpToPixels(activity, 50);
            final float screenHeight = 0.8f * display.getHeight();
            final int buttonHeight = AppUtils.dpToPixels(activity, 116);
            final int textHeight = AppUtils.dpToPixels(activity, 18);
            final int availableHeight = (int) (screenHeight - buttonHeight - titleHeight);
            final int maxLines = Math.max(1, Math.min(20, (int)( availableHeight / textHeight) ));
            descText.setMaxLines(maxLines);
            descText.setMovementMethod(LinkMovementMethod.getInstance());

            yesButton = v.findViewById(R.id.bg3);

            cancelButton = v.findViewById(R.id.bg5);
            yesLabel = (TextView) yesButton.findViewById(R.id.yes);
            detailText = (TextView) cancelButton.findViewById(R.id.detail5);

            yesButton.setBackgroundResource(AppUtils.getCoverDrawableId());

            int t =  AppUtils.getHighlightColor();
            yesLabel.setTextColor(t);

            yesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    result = null;
                    resultName = null;
                    // File mode needs a valid new File. In naming mode with the checkbox unchecked
                    // and the name box hidden, the empty string counts as the answer and onNamed
                    // later receives it. Otherwise the typed name must pass validateName. Any
                    // failure returns early, leaving the warning shown and the dialog open.
                    if (originalFile != null) {
                        result = validateFile();
                        if (result == null)
                            return;
                    } else if (!setNameCheck.isChecked() && nameBox.getVisibility()!=View.VISIBLE) {
                        resultName = "";
                    } else {
                        resultName = validateName();
                        if (resultName == null)
                            return;
                    }
                    RenameDialog.this.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // cancelled is set only here; back also ends in onCancel but leaves it false.
                    cancelled = true;
                    result = null;
                    resultName = null;
                    RenameDialog.this.dismiss();
                }
            });

            garleLio = (ViewGroup) v.findViewById(R.id.garlelio);
            garleLio.setVisibility(View.VISIBLE);

            // Yes, cancel and back all end here. File mode with a result calls onRenamed. Naming
            // mode with a non-null resultName, possibly empty, calls onNamed. Everything else
            // calls onCancel. Then the banner controller's pending work is cancelled and the
            // controller released.
            setOnDismissListener(new Dialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (originalFile != null && result != null) {
                        onRenamed(result);
                    } else if (originalFile == null && resultName != null) {
                        onNamed(resultName);
                    } else {
                        onCancel();
                    }

                    if (adController != null) {
                        adController.cancelPending();
                        adController = null;
                    }
                }
            });

            // Multi-window mode fixes the title at 50 dp and shrinks both buttons to 40 dp.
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
            // When MainActivity.fullscreenMode is 2, the window becomes not focusable and copies
            // the activity's system UI visibility. dialog is this instance, set before onCreate
            // runs at show time.
            if ( MainActivity.fullscreenMode == 2) {
                int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                dialog.getWindow().setFlags(flags, flags);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }

        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back is consumed and dismisses quietly; with no result stored, the dismiss listener
            // calls onCancel.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissQuietly(this);
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // On every focus gain any old banner controller is cancelled and dropped before
            // startAd sets up a new one.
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

    Dialog dialog;
    private Activity activity;
    protected boolean isFile;
    /**
     * Chooses how validateFile checks whether the target exists: TYPE_ARCHIVE goes through
     * UsbVolumes.findEntry, anything else through File.exists.
     */
    private int fileType;

    AdBannerManager adController;
    private Display display;
    private ViewGroup garleLio;

    private TextView yesLabel;

    private TextView descText;

    private File originalFile;

    private EditText nameInput;
    /**
     * Answer in naming mode: null means none, while the empty string means the name box was left
     * off.
     */
    private String resultName;

    private TextView warnText;
    private TextView detailText;
    private View yesButton;
    private View cancelButton;

    /**
     * Renamed target in file mode, null until validateFile succeeds.
     */
    private File result;

    protected boolean cancelled;

    private CheckBox setNameCheck;

    private View nameBox;

    private TextView nameLabel;

    /**
     * Extension without its dot, taken from originalFile; null for folders or names without a
     * usable dot, and then validateFile appends nothing.
     */
    private String extension;

    /**
     * isFile comes from the target itself, false for null. fileType is TYPE_FILE, and no label or
     * default name is given, so a null target yields naming mode with the checkbox.
     */
    public RenameDialog(Activity activity, String title, CharSequence desc, File targetFile) {
        this(activity, title, desc, targetFile, 
                (null == targetFile) ? false : targetFile.isFile(), 
                        StorageConstants.TYPE_FILE, null, null);
    }

    public RenameDialog(Activity activity, String title, 
            CharSequence desc, File targetFile, boolean isFile, int fileType, String txtName, String defName) {
        this.activity = activity;
        this.originalFile = targetFile;
        this.isFile = isFile;
        this.fileType = fileType;

        // Must come first, since the inner constructor assigns the view fields used below.
        dialog = new RenameAlertDialog(title, desc);

        // Naming mode. With txtName, the box is shown at once with that label and defName, which
        // must then be non-null because its length is read. Without txtName, the box hides behind
        // setNameCheck. Toggling the checkbox also shows or hides warnText and clears any old
        // warning.
        if (targetFile == null) {
            if (txtName != null) {
                nameLabel.setText(txtName);
                nameBox.setVisibility(View.VISIBLE);
                nameInput.setText(defName);
                try {
                    nameInput.setSelection(defName.length());
                } catch (IndexOutOfBoundsException e) {
                }
            } else {
                setNameCheck.setVisibility(View.VISIBLE);
                setNameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        View b = nameBox;;
                        if (isChecked) {
                            b.setVisibility(View.VISIBLE);
                            warnText.setVisibility(View.VISIBLE);
                            warnText.setText("");
                        } else {
                            b.setVisibility(View.GONE);
                            warnText.setVisibility(View.GONE);
                        }
                    }
                });
                warnText.setVisibility(View.GONE);
            }
        }

        // Any edit clears the previous warning.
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

    /**
     * rename/move files with bookmark information
     */
    static void renameBookmarks(SharedPreferences prefs, File fileOrDir, File newPath, boolean isFolder) {
        // Nothing is done, and no preferences are written, when the stored lastfiles value is
        // missing or empty. Otherwise the in-memory MainActivity.lastFiles is walked line by line
        // and rebuilt.
        String bookmarks = prefs.getString("lastfiles", null);
        if (bookmarks == null || bookmarks.length() <= 0)
            return;

        StringBuilder newLastfiles = new StringBuilder();
        SharedPreferences.Editor ed = prefs.edit();
        
        String newPathS = newPath.getAbsolutePath();
        String fileOrDirS = fileOrDir.getAbsolutePath();
        // The trailing slash limits folder matches to paths inside the folder: renaming /sd/a
        // catches /sd/a/x but leaves /sd/ab/x alone.
        String prefixtocheck = fileOrDirS + "/";

        StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
        String fetchedLine;
        while(st.hasMoreTokens()) {
            fetchedLine = st.nextToken();
            String[] uid_wx_wy_p_a;
            // A v2: or v3: prefix is three characters long and is skipped before splitting on
            // tabs. It stays in fetchedLine, so the rewritten line keeps it.
            if (fetchedLine.startsWith("v2:") || fetchedLine.startsWith("v3:")) {
                uid_wx_wy_p_a = fetchedLine.substring(3).split("\t");
            } else {
                uid_wx_wy_p_a = fetchedLine.split("\t");
            }

            // index 0 : file path

            if (new File(uid_wx_wy_p_a[0]).equals(fileOrDir)
                || (isFolder 
                      && uid_wx_wy_p_a[0].startsWith(prefixtocheck))) {

                // A matched line is rebuilt by replacing its path text. Moving folder /sd/a to
                // /sd/b turns /sd/a/x.zip into /sd/b/x.zip, while a file's path becomes newPath.
                // Each line gets a leading newline that is stripped at the end.
                newLastfiles.append('\n').append(
                        fetchedLine.replace(uid_wx_wy_p_a[0], 
                                isFolder ?
                                           uid_wx_wy_p_a[0].replace(fileOrDirS, newPathS)
                                        :  newPathS));

                // Per-entry data moves to the key for the new path. The bm-img- entry moves if
                // present, otherwise the bm-txt- entry, so at most one is moved per line.
                String imgPrefKey = "bm-img-" + uid_wx_wy_p_a[0];

                String t = prefs.getString(imgPrefKey, null);
                if (t != null) {
                    ed.remove(imgPrefKey);
                    ed.putString("bm-img-" +
                            (isFolder? uid_wx_wy_p_a[0].replace(fileOrDirS, newPathS) : newPathS),
                            t);
                } else {
                    String txtPrefKey = "bm-txt-" + uid_wx_wy_p_a[0];
                    t = prefs.getString(txtPrefKey, null);
                    if (t != null) {
                        ed.remove(txtPrefKey);
                        ed.putString("bm-txt-" +
                                (isFolder? uid_wx_wy_p_a[0].replace(fileOrDirS, newPathS) : newPathS), 
                                t);
                    }
                }

                // BookmarkStore is updated once for each matched line: by file name within the
                // parent folder for a file, by old and new path for a folder.
                if (!isFolder) {
                    BookmarkStore.renameFileName(fileOrDir.getParentFile().getAbsolutePath(), fileOrDir.getName(), newPath.getName());
                } else {
                    BookmarkStore.renamePath(fileOrDirS, newPathS);
                }
            } else {
                newLastfiles.append('\n').append(fetchedLine);
            }
        }

        // Dropping the first newline joins the kept lines; with no lines at all, lastFiles becomes
        // null.
        if (newLastfiles.length() > 0) {
            MainActivity.lastFiles = newLastfiles.substring(1);
        } else {
            MainActivity.lastFiles = null;
        }

        // The editor holding the moved bm- keys goes through MainActivity.writePreferences and is
        // then committed with apply, which writes asynchronously.
        MainActivity.writePreferences(ed);
        ed.apply();
    }

    public void onCancel() {
    }

    public void onRenamed(File newfile) {
    }

    public void onNamed(String name) {
    }

    /**
     * Forces naming with a name: the checkbox is checked and then hidden, and the box and warning
     * are shown, so yes always runs validateName. A null presetName keeps the current text.
     */
    public void presetName(String presetName) {
        setNameCheck.setChecked(true);
        setNameCheck.setVisibility(View.GONE);
        nameBox.setVisibility(View.VISIBLE);
        if (presetName != null) {
            nameInput.setText(presetName);
            nameInput.setSelection(nameInput.getText().length());
        }
        warnText.setVisibility(View.VISIBLE);
        warnText.setText("");
    }

    /**
     * Fills the cancel button's detail label and switches that button to the primary drawable.
     */
    public void setDetailText(String p) {
        detailText.setText(p);
        cancelButton.setBackgroundResource(AppUtils.getPrimaryDrawable());
    }

    public void setValidator(NameValidator validator) {
        this.validator = validator;
    }

    public void resizeDialog() {
        Configuration cfg = activity.getResources().getConfiguration();
        // Portrait wraps content. Landscape, which also covers MainActivity.orientation values 0
        // and 8, uses 700 dp above 7 screen inches. Otherwise it uses 560 dp outside multi-window
        // and wraps content inside it.
        boolean land = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE
                || MainActivity.orientation == 0
                || MainActivity.orientation == 8;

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

    final char[] illegalChars = {'|', '\\', '?', '*', '<', '"', ':', '>', '/'};

    /**
     * Returns the renamed File, or null after a warning. The extension kept from the original is
     * put back, so input photo or photo. both give photo.jpg. An unchanged name or an existing
     * target yields invalidfile3. Archive types accept the target when findEntry finds no existing
     * entry.
     */
    File validateFile() {
        String name = nameInput.getText().toString();
        if (name.trim().length() == 0) {
            warnText.setText(R.string.invalidfile);
            return null;
        }

        for (char c: illegalChars) {
            if (name.indexOf(c) >= 0) {
                warnText.setText(R.string.invalidfile);
                return null;
            }
        }

        if (extension != null) {
            if (name.endsWith(".")) {
                name += extension;
            } else {
                name = name + "." + extension; 
            }
        } 

        File newfile = new File(originalFile.getParentFile(), name);
        if (!newfile.equals(originalFile)) {
            if (fileType == StorageConstants.TYPE_ARCHIVE) {
                DocumentFile2 entry = UsbVolumes.findEntry(newfile, isFile);
                if (entry == null || !entry.exists()) {
                    return newfile;
                }
            } else if (!newfile.exists()) {
                return newfile;
            }
        }

        warnText.setText(R.string.invalidfile3);
        return null;
    }

    /**
     * Accepts any non-blank name without commas or backslashes, then lets the optional validator
     * veto it. The text is returned untrimmed.
     */
    String validateName() {
        String name = nameInput.getText().toString();
        if (name.trim().length() == 0
            || name.indexOf(',') >= 0
            || name.indexOf('\\') >= 0) {
            warnText.setText(R.string.invalidname);
            return null;
        } else if (validator != null && !validator.validate(warnText, name)) {
            return null;
        }

        return name;
    }

    /**
     * Skips the banner when no garleLio container was found; otherwise it reuses or creates the
     * controller and resumes it.
     */
    public void startAd() {
        if (garleLio != null) {
            if (adController == null)
                adController = AdBannerManager.getInstance(activity, garleLio, true);                    

            adController.resume();
        }
    }

}
