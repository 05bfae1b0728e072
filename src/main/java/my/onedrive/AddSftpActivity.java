/*
 * Lets the user create or edit one SSH-based storage entry by typing a name, host with optional
 * path, user and password, which buildUrl checks and joins into a single separator-delimited
 * record. Save and apply both go through buildUrl, then either add the record under the new name
 * or update the existing one, asking first when the server part of the record changed. Test runs
 * the same record through probeConnection on a background task while every input is disabled, and
 * reports the outcome in the log view. Edit mode is chosen by the presence of a "name" extra, and
 * the original name and record are kept for comparison on save.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.archive.StorageConstants;

import com.jcraft.jsch.ChannelSftp;

import java.util.List;
import java.util.regex.Pattern;

import my.garlelio.AdBannerManager;
import my.garlelio.MessageDialog;
import my.garlelio.AppUtils;
import my.garlelio.AutoHideText;
import my.garlelio.MainActivity;
import my.garlelio.ShareUtils;
import my.garlelio.StorageUtils;
import my.maru2.R;

public class AddSftpActivity extends Activity {
    private EditText nameField, hostField, userField, passwordField;
    private CheckBox showPasswordBox;
    private TextView logView;
    /**
     * Both stay null for a new entry; in edit mode originalUrl holds the stored record so save can
     * compare its server part with the rebuilt one.
     */
    private String originalName, originalUrl;
    Button testButton, saveButton, applyButton;
    boolean editing;
    ViewGroup adContainer;
    AdBannerManager adView;
    AutoHideText textLogger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, true);

        Intent intent = getIntent();
        originalName = intent.getStringExtra("name");
        final int LAYOUT;
        // Attached to the editable fields so any typing clears the current warning or test result.
        TextWatcher resetMessageSizeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showMessage("");
            }
        };

        // Screens wider than ten inches get the inline variant of the same layout, and the ad
        // container is looked up under a different id in each; it may be absent, hence the null
        // checks below.
        if (AppUtils.getScreenDiagonalExact(getWindowManager().getDefaultDisplay()) > 10.0F) {
            setContentView(ShareUtils.inflateInlineLayout(R.layout.sftp_settings, this));
            LAYOUT = R.id.garlelio2;
        } else {
            setContentView(R.layout.sftp_settings);
            LAYOUT = R.id.garlelio;
        }

        adContainer = (ViewGroup) findViewById(LAYOUT);

        nameField = (EditText) findViewById(R.id.name);
        hostField = (EditText) findViewById(R.id.host);
        userField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.passwd);
        logView = (TextView) findViewById(R.id.log);
        logView.setMovementMethod(new ScrollingMovementMethod());
        // Every message to the log view goes through this wrapper; showMessage and appendLog
        // differ only in the flag they pass.
        textLogger = new AutoHideText(logView, 2000);
        showPasswordBox = (CheckBox) findViewById(R.id.showpw);
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                passwordField.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Keeps the cursor at the end of the text once the input type is switched.
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        // A supplied name means an existing entry is edited; the name then stays read-only, since
        // the stored record is looked up and updated by it.
        editing = originalName != null;
        View toFocus;
        if (editing) {
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(R.string.editsftp);
            nameField.setText(originalName);
            originalUrl = StorageUtils.getStorageUrl(originalName);
            // Fills the fields back from the stored record; the path part is not shown separately
            // because it remains inside the host field text only when the user typed it there.
            ParsedUrl pu = ParsedUrl.parse(originalUrl);
            hostField.setText(pu.host);
            userField.setText(pu.user);
            passwordField.setText(pu.password);
            disableEditText(nameField);
            toFocus = hostField;
        } else {
            // Only a new entry gets the watcher on the name field, because in edit mode that field
            // is disabled.
            nameField.addTextChangedListener(resetMessageSizeWatcher);
            toFocus = nameField;
        }

        toFocus.requestFocus();
        hostField.addTextChangedListener(resetMessageSizeWatcher);
        userField.addTextChangedListener(resetMessageSizeWatcher);
        passwordField.addTextChangedListener(resetMessageSizeWatcher);

        if (adContainer != null) adContainer.setVisibility(View.VISIBLE);

        saveButton = (Button) findViewById(R.id.bg3);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and duplicate checks run only for a new entry; a null result means a
                // warning has already been shown.
                final String url = buildUrl(!editing);
                if (url == null) return;

                if (editing) {
                    String[] originalEntries = originalUrl.split(StorageConstants.RECORD_SEPARATOR);
                    String[] newEntries = url.split(StorageConstants.RECORD_SEPARATOR);

                    // The server part changed: ask before replacing the storage
                    if (!originalEntries[0].equals(newEntries[0])) {
                        // Replacing the storage waits for confirmation, and the dialog repeats the
                        // update, bookmark change, refresh and result that the direct path below
                        // performs.
                        new MessageDialog(AddSftpActivity.this, AddSftpActivity.this.getString(R.string.warning), AddSftpActivity.this.getString(R.string.urlchanged).replace("{0}", originalName)) {
                            @Override
                            public void onConfirmed() {
                                StorageUtils.updateStorage(originalName, url);
                                ShareUtils.renameOrDeleteBookmark(AddSftpActivity.this, originalUrl, url, false);
                                MainActivity.refreshStorages(AddSftpActivity.this);
                                Intent data = new Intent();
                                data.putExtra("url", url);
                                data.putExtra("replaced", originalUrl);
                                AddSftpActivity.this.setResult(RESULT_OK, data);
                                AddSftpActivity.this.finish();
                            }
                        }.resizeDialog();
                        return;
                    } else {
                        StorageUtils.updateStorage(originalName, url);
                        ShareUtils.renameOrDeleteBookmark(AddSftpActivity.this, originalUrl, url, true);
                    }
                } else {
                    // A new entry is stored under the typed name, which buildUrl has already
                    // checked for emptiness, length and clashes.
                    StorageUtils.addStorage(nameField.getText().toString(), url);
                }

                MainActivity.refreshStorages(AddSftpActivity.this);

                // The caller receives the new record and, in edit mode, the one it replaces; for a
                // new entry "replaced" is null.
                Intent endIntent = new Intent();
                endIntent.putExtra("url", url);
                endIntent.putExtra("replaced", originalUrl);
                AddSftpActivity.this.setResult(RESULT_OK, endIntent);

                AddSftpActivity.this.finish();
            }
        });

        testButton = (Button) findViewById(R.id.bg4);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConnectionTest();
            }
        });

        applyButton = (Button) findViewById(R.id.bg5);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as save, except that no result is returned to the caller and bookmarks
                // are left as they are.
                final String url = buildUrl(!editing);
                if (url == null) return;

                if (editing) {
                    if (originalUrl != null) {
                        String[] originalEntries = originalUrl.split(StorageConstants.RECORD_SEPARATOR);
                        String[] newEntries = url.split(StorageConstants.RECORD_SEPARATOR);

                        if (!originalEntries[0].equals(newEntries[0])) {
                            new MessageDialog(AddSftpActivity.this, AddSftpActivity.this.getString(R.string.warning), AddSftpActivity.this.getString(R.string.urlchanged).replace("{0}", originalName)) {
                                @Override
                                public void onConfirmed() {
                                    StorageUtils.updateStorage(originalName, url);
                                    MainActivity.refreshStorages(AddSftpActivity.this);
                                    AddSftpActivity.this.finish();
                                }
                            }.resizeDialog();
                            return;
                        } else {
                            StorageUtils.updateStorage(originalName, url);
                        }
                    }
                } else {
                    StorageUtils.addStorage(nameField.getText().toString(), url);
                }

                MainActivity.refreshStorages(AddSftpActivity.this);

                AddSftpActivity.this.finish();
            }
        });

        saveButton.setBackgroundResource(AppUtils.getCoverDrawableId());
        testButton.setBackgroundResource(AppUtils.getPrimaryDrawable());
        saveButton.setTextColor(AppUtils.getHighlightColor());
        testButton.setTextColor(AppUtils.getHighlightColor());
    }

    /**
     * Shows a short message; passing false lets the wrapper treat it differently from full test
     * results sent through appendLog.
     */
    void showMessage(CharSequence s) {
        textLogger.showMessage(s, false);
    }

    /**
     * Greys the text with a fixed colour as well as disabling, so locked fields look locked
     * whatever the theme.
     */
    void disableEditText(EditText view) {
        view.setCursorVisible(false);
        view.setEnabled(false);
        view.setTextColor(view.getContext().getResources().getColor(R.color.mydarkgrey4));
    }

    void enableEditText(EditText view) {
        view.setCursorVisible(true);
        view.setEnabled(true);
        // Restores the theme colour rather than a fixed one so the field matches the active theme
        // again.
        view.setTextColor(AppUtils.resolveThemeAttr(view.getContext(), R.attr.myBaseText2));
    }

    void grayOutCheckBox(CheckBox view) {
        view.setEnabled(false);
        view.setTextColor(view.getContext().getResources().getColor(R.color.mydarkgrey4));
    }

    void enableCheckBox(CheckBox view) {
        view.setEnabled(true);
        view.setTextColor(AppUtils.resolveThemeAttr(view.getContext(), R.attr.myBaseText));
    }

    /**
     * Opens the help page through a VIEW intent, clearing activities above it and suppressing the
     * transition animation.
     */
    public void goHelp(View view) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://help.example/221798601085"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Returns the joined record or null after showing the first failed check; checkExistingName
     * turns on the name checks and the duplicate-record check, which new entries need and edits
     * and tests skip.
     */
    private String buildUrl(boolean checkExistingName) {
        String name = nameField.getText().toString();

        int slashIndex;
        String password;
        if (checkExistingName) {
            // Names that are blank or longer than eight characters are rejected with the same
            // empty-field message.
            if (name.trim().length() == 0 || name.length() > 8) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                showMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name)));
                return null;
            }
            // Rejects a name already used by another storage; "usb" is refused in any letter case.
            if (originalName == null && StorageUtils.getStorageUrl(name) != null) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                showMessage(getString(R.string.samestorage));
                return null;
            } else if (name.equalsIgnoreCase("usb")) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                logView.setText(getString(R.string.samestorage4).replace("{0}", name));
                return null;
            }
        }

        String host = hostField.getText().toString();
        String path;
        if (host.trim().length() == 0) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
            return null;
        } else if (!Pattern.compile("^[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|:]").matcher(host).matches()) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
            return null;
        } else {
            // 47 is the character code of '/'. For "srv/data" the index is 3, so path becomes
            // "/data" and host keeps its path; for "srv" the path is "/" and host becomes "srv/".
            // A leading slash gives index 0 and takes the second branch.
            slashIndex = host.indexOf(47);
            if (slashIndex > 0) {
                path = host.substring(slashIndex);
            } else {
                path = "/";
                host += "/";
            }
        }

        String user = userField.getText().toString();
        if (user.trim().length() == 0) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_user)));
            return null;
        }

        password = passwordField.getText().toString();
        // A password of only spaces counts as empty.
        if (password.trim().length() == 0) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_pass)));
            return null;
        }

        // All fields are joined into a single storage record
        String SEPARATOR = StorageConstants.RECORD_SEPARATOR;
        // The two "-" entries fill fixed positions of the record that this form does not collect,
        // so the path stays at the sixth position.
        String url = "ssh://" + host + SEPARATOR + user + SEPARATOR + password + SEPARATOR + "-" + SEPARATOR + "-" + SEPARATOR + path;

        try {
            // Parsing the assembled record is the last syntax check; any exception is reported as
            // a bad server entry.
            ParsedUrl.parse(url);
        } catch (Exception e) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
            return null;
        }

        // Looks up whether another storage already holds this exact record; only new entries are
        // blocked by it.
        String duplicateName = StorageUtils.findStorageName(url);
        if (checkExistingName && duplicateName != null) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showMessage(getString(R.string.samestorage2).replace("{0}", duplicateName));
            return null;
        } else {
            return url;
        }
    }

    private void startConnectionTest() {
        // Testing skips the name checks, so a connection can be tried before any name is typed.
        final String url = buildUrl(false);
        if (url == null) return;

        logView.requestFocus();
        TextView themedView;
        // The log colour depends on whether the second byte of showLast equals 1; the same choice
        // is repeated for a successful result.
        if ((MainActivity.showLast & 0xff00) == 256) {
            themedView = logView;
            themedView.setTextColor(getResources().getColor(R.color.mycharcol));
        } else {
            themedView = logView;
            themedView.setTextColor(getResources().getColor(R.color.mylightgrey2));
        }

        showMessage(getString(R.string.connecting));
        // All buttons and fields are locked while the background task runs so the record under
        // test cannot be changed or saved twice; edited entries keep the name field locked
        // throughout.
        saveButton.setEnabled(false);
        testButton.setEnabled(false);
        applyButton.setEnabled(false);
        if (originalName == null) disableEditText(nameField);
        disableEditText(hostField);
        disableEditText(userField);
        disableEditText(passwordField);
        grayOutCheckBox(showPasswordBox);

        new AsyncTask<String, Integer, Integer>() {
            // Holds one slot the background thread fills with the canonical path, read back on the
            // UI thread after the task ends.
            String[] names = new String[1];

            @Override
            protected Integer doInBackground(String... args) {
                return probeConnection(args[0], names);
            }

            @Override
            protected void onProgressUpdate(Integer... message) {
            }

            @Override
            protected void onPostExecute(Integer messageId) {
                try {
                    testButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    applyButton.setEnabled(true);
                    if (originalName == null) enableEditText(nameField);
                    enableEditText(hostField);
                    enableEditText(userField);
                    enableEditText(passwordField);
                    enableCheckBox(showPasswordBox);
                    String text = getString(messageId);
                    if (messageId == R.string.connect_read) {
                        int textColor;
                        if ((MainActivity.showLast & 0xff00) == 256) {
                            textColor = getResources().getColor(R.color.mycharcol);
                        } else {
                            textColor = getResources().getColor(R.color.mylightgrey2);
                        }
                        logView.setTextColor(textColor);
                        if (text != null) {
                            if (names[0] != null) {
                                appendLog(AppUtils.styleSubtitle(text + "\n" + names[0], textColor), true);
                            } else {
                                appendLog(text, true);
                            }
                        } else {
                            showMessage("");
                        }
                    } else {
                        logView.setTextColor(getResources().getColor(R.color.warn_text));
                        if (text != null) {
                            appendLog(text, true);
                        } else {
                            showMessage("");
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.execute(new String[]{url});
    }

    void appendLog(CharSequence text, boolean showFully) {
        textLogger.showMessage(text, showFully);
    }

    public void showAds() {
        // Cancels the pending work of the previous banner before replacing it, so at most one
        // banner manager is active.
        if (adContainer == null) return;
        if (adView != null) adView.cancelPending();
        adView = AdBannerManager.getBannerForGroup(adContainer, this);
        adView.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            showAds();
        } else {
            if (adView != null) {
                adView.cancelPending();
                adView = null;
            }
        }
    }

    /**
     * Returns a string resource id describing the outcome. A failed connect is classified by the
     * low 16 bits of the status; a connection that lists at least one entry yields connect_read
     * and stores the canonical path in nameHolder[0].
     */
    int probeConnection(String mPath, String[] nameHolder) {
        SshFile lv = new SshFile(mPath, true);
        try {
            lv.close();
            if (!lv.connect(logView, this)) {
                if ((lv.getStatus() & 0xFFFF) == StorageConstants.CONNECT_REFUSED) {
                    return R.string.cannotconnect3;
                }
                if ((lv.getStatus() & 0xFFFF) == StorageConstants.ANONYMOUS_REFUSED) {
                    return R.string.cannotconnect_anonym2;
                }
                return R.string.notconnect;
            }
        } catch (Exception e) {
            return R.string.notconnect;
        }

        try {
            List<ChannelSftp.LsEntry> files = lv.listFiles();
            // An empty or missing listing is reported as connect_nofile, unless the record starts
            // or ends with a space, which gets its own message; the same check decides the message
            // when listing throws.
            if (files == null || files.size() == 0) {
                if (mPath.charAt(0) == ' ') {
                    return R.string.cannotconnect5;
                } else if (mPath.charAt(mPath.length() - 1) == ' ') {
                    return R.string.cannotconnect5;
                } else {
                    return R.string.connect_nofile;
                }
            } else {
                String canName = lv.getCanonicalPath();
                nameHolder[0] = canName;
                return R.string.connect_read;
            }
        } catch (Exception e) {
            if (mPath.charAt(0) == ' ') {
                return R.string.cannotconnect5;
            } else if (mPath.charAt(mPath.length() - 1) == ' ') {
                return R.string.cannotconnect5;
            } else {
                return R.string.cannotconnect_anonym3;
            }
        } finally {
            // Runs after the listing attempt whatever its outcome, so the connection is closed on
            // every path that reached a successful connect.
            lv.close();
        }
    }
}
