package my.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.archive.StorageConstants;
import my.garlelio.AdBannerManager;
import my.garlelio.MessageDialog;
import my.garlelio.AppUtils;
import my.garlelio.AutoHideText;
import my.garlelio.MainActivity;
import my.garlelio.SelectDirActivity;
import my.garlelio.ShareUtils;
import my.garlelio.StorageUtils;
import my.maru2.R;

/**
 * Edit mode is decided once in onCreate from the "name" intent extra. In edit mode the storage
 * name cannot be changed, and the existing record is parsed to fill the form.
 */
public class AddWebDavActivity extends Activity {
    private EditText nameField;
    private EditText hostField;
    private EditText userField;
    private EditText passField;
    private CheckBox anonymBox;
    private CheckBox httpsBox;
    private CheckBox encodingBox;
    private CheckBox showPasswordBox;
    private TextView certView;
    private TextView logView;
    private TextView certLogView;

    Button saveButton;
    Button testButton;
    Button saveNoCheckButton;

    /**
     * Null for a new storage; otherwise the name of the storage being edited, which also keeps
     * nameField disabled during connection tests.
     */
    private String originalName;
    /**
     * Stored record of the edited storage, read in onCreate. The save handlers compare against it
     * and return it as the "replaced" extra.
     */
    private String originalUrl;
    AutoHideText logWriter;

    /**
     * Chooses whether buildUrl runs the new-name checks and whether saving adds or updates a
     * storage.
     */
    boolean isEditMode;
    ViewGroup adContainer;
    AdBannerManager adView;

    /**
     * Cleared together with certKey whenever HTTPS is unchecked or the certificate is deleted, so
     * buildUrl then writes "-" for both fields.
     */
    private String certServerName;
    /**
     * Parsed certificate used for the expiry display and hashed by saveCertificate;
     * onActivityResult resets it to null before each new pick.
     */
    private X509Certificate certificate;
    /**
     * Preference key under which the certificate's Base64 bytes are stored, as returned by
     * saveCertificate or read back from the record.
     */
    private String certKey;
    private String certHost;
    /**
     * Formats certificate expiry dates, for example a notAfter date shown as 2030/01/31.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * Builds the record without the new-name checks, so testing also works in edit mode. Controls
     * stay locked until the background result arrives.
     */
    private void testConnection() {
        String url = buildUrl(false);
        if (url != null) {
            // The same showLast test used throughout this class picks the log text color for the
            // current theme.
            logView.requestFocus();
            if ((MainActivity.showLast & 0xff00) == 256) {
                logView.setTextColor(getResources().getColor(R.color.mycharcol));
            } else {
                logView.setTextColor(getResources().getColor(R.color.mylightgrey2));
            }
            logMessage(getString(R.string.connecting));
            // Disables every control that affects the record, so the form cannot change while the
            // test runs.
            saveButton.setEnabled(false);
            testButton.setEnabled(false);
            saveNoCheckButton.setEnabled(false);
            // The name field is only touched for a new storage, since in edit mode it stays
            // disabled from onCreate.
            if(originalName==null) disableEditText(nameField);
            disableEditText(hostField);
            disableEditText(userField);
            disableEditText(passField);
            disableTextView(certView);
            disableCheckBox(anonymBox);
            disableCheckBox(httpsBox);
            disableCheckBox(showPasswordBox);

            (new AsyncTask<String, Integer, Integer>() {
                // One-slot holder that carries the server header from doInBackground into
                // onPostExecute; it stays null unless the listing succeeds.
                String[] resolved=new String[1];

                @Override
                protected Integer doInBackground(String... params) {
                    // Returns a string resource id, not a status code, and onPostExecute shows
                    // that string directly.
                    int result = checkConnection(params[0],resolved);
                    return Integer.valueOf(result);
                }

                @Override
                protected void onProgressUpdate(Integer... progress) { }

                @Override
                protected void onPostExecute(Integer result) {
                    // Any exception while restoring the views is swallowed, so the result message
                    // is simply not shown in that case.
                    try {
                        testButton.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveNoCheckButton.setEnabled(true);
                        if (originalName == null) enableEditText(nameField);
                        enableEditText(hostField);
                        // User and password are re-enabled only when anonymous is off, which
                        // matches the state the anonymous checkbox listener keeps.
                        if (!anonymBox.isChecked()) {
                            enableEditText(userField);
                            enableEditText(passField);
                        }
                        enableTextView(certView);
                        enableCheckBox(anonymBox);
                        enableCheckBox(httpsBox);
                        enableCheckBox(showPasswordBox);
    
                        int success = result.intValue();
                        String message = getString(success);
                        // connect_read is the only success id. With a server header the message
                        // gets a second styled line, for example the success text followed by the
                        // header value.
                        if (success == R.string.connect_read) {
                            int color;
                            if ((MainActivity.showLast & 0xff00) == 256) {
                                color = getResources().getColor(R.color.mycharcol);
                            } else {
                                color = getResources().getColor(R.color.mylightgrey2);
                            }
                            logView.setTextColor(color);

                            if(message!=null) {
                               if(resolved[0]!=null)
                                   logMessageWithFlag(AppUtils.styleSubtitle(message+"\n"+resolved[0],color), true);
                               else
                                   logMessageWithFlag(message, true);
                            } else
                               logMessage("");
                        } else {
                            // Every other id, including the default notconnect, is shown in the
                            // warning color.
                            logView.setTextColor(getResources().getColor(R.color.warn_text));
                            if(message!=null)
                               logMessageWithFlag(message, true);
                            else
                               logMessage("");
                        }
                    } catch (Exception ex) { }
                }
            }).execute(url);
        }
    }

    /**
     * Returns the full record string, or null after writing the reason to the log. Callers pass
     * true only when creating a storage.
     */
    private String buildUrl(boolean newStorage) {
        String act;

        // New names must be non-blank and at most 8 characters. Both failures show the same
        // isempty2 message.
        act = nameField.getText().toString();
        if (newStorage) {
            if(act.trim().length()==0||act.length()>8) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                logMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name)));
                return null;
            }
            // A name that already maps to a stored record is rejected, as is "usb" in any letter
            // case.
            if (originalName == null && StorageUtils.getStorageUrl(act) != null) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                logMessage(getString(R.string.samestorage));
                return null;
            }
            if (act.equalsIgnoreCase("usb")) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                // This message goes straight to setText rather than through logWriter, unlike the
                // other validation errors.
                logView.setText(getString(R.string.samestorage4).replace("{0}", act));
                return null;
            }
        }

        // The host text may include a port and a path, for example "host:8080/dav/files".
        act = hostField.getText().toString();
        if (act.trim().length() == 0) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            logMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
            return null;
        }
        // The last character must be in the narrower final class. "host:8080/dav" passes, while
        // "host." or "host:" fails because '.' and ':' are allowed only before the end.
        Pattern p = Pattern.compile("^[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
        Matcher m = p.matcher(act);
        if (!m.matches()) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            logMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
            return null;
        }
        // Local copies let "-" placeholders be used for the record without changing the stored
        // fields.
        String certServerName=this.certServerName,certKey=this.certKey;

        // The server name is written only while HTTPS is checked. The key falls back to "-" on its
        // own when it is null.
        if (certServerName == null || !httpsBox.isChecked()) certServerName = "-";
        if (certKey == null) certKey = "-";

        // bit 1: https, bit 2: encoding option
        int flags = 0;
        // Example: HTTPS and encoding both checked give flags 3, and only encoding gives 2.
        if (httpsBox.isChecked()) flags |= 1;
        if (encodingBox.isChecked()) flags |= 2;
        else flags &= ~2;

        // The path is everything from the first '/' after position 0, so "host:8080/dav/files"
        // gives "/dav/files" and "host" gives "/". The full host text, path included, still goes
        // into the first field.
        String path="/";
        int pos = act.indexOf('/');
        if (pos > 0) {
            path = act.substring(pos);
        }

        // dav://host, user, password, flags, certificate name, certificate key, path
        String url;
        // Seven fields are joined by RECORD_SEPARATOR. Anonymous records put "-" in place of user
        // and password, while a signed-in record needs both to be non-blank.
        if (!anonymBox.isChecked()) {
            String name = userField.getText().toString();
            if (name.trim().length() == 0) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                logMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_user)));
                return null;
            }
            String pass = passField.getText().toString();
            if (pass.trim().length() == 0) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                logMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_pass)));
                return null;
            }
            // The password is placed into the record exactly as typed.
            url="dav://" + act + StorageConstants.RECORD_SEPARATOR + name + StorageConstants.RECORD_SEPARATOR + pass + StorageConstants.RECORD_SEPARATOR + flags + StorageConstants.RECORD_SEPARATOR
                    + certServerName + StorageConstants.RECORD_SEPARATOR + certKey + StorageConstants.RECORD_SEPARATOR + path;
        } else
            url="dav://" + act + StorageConstants.RECORD_SEPARATOR + "-" + StorageConstants.RECORD_SEPARATOR + "-" + StorageConstants.RECORD_SEPARATOR + flags + StorageConstants.RECORD_SEPARATOR
                    + certServerName + StorageConstants.RECORD_SEPARATOR + certKey + StorageConstants.RECORD_SEPARATOR + path;

        // The record is parsed once as a final check, and any parse exception is reported as a bad
        // server address.
        try {
            ParsedUrl.parse(url);
        } catch (Exception e) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            logMessage(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
            return null;
        }

        // For a new storage, a non-null name here is reported as a duplicate of that existing
        // storage. Edit mode ignores the result.
        act=StorageUtils.findStorageName(url);
        if (newStorage && act != null) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            logMessage(getString(R.string.samestorage2).replace("{0}", act));
            return null;
        }

        return url;
    }

    /**
     * Wires up the form, fills it from the stored record in edit mode, and attaches the listeners.
     * Listeners that use logView or passField run only after those views are looked up later in
     * this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(this, true);

        originalName = getIntent().getStringExtra("name");
        // Any edit to name, host, user or password clears the log, so a stale test result never
        // stays beside changed input.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                logView.setText("");
            }
        };
        // Screens over 10 inches use the inline layout and the garlelio2 container.
        float diagonal = AppUtils.getScreenDiagonalExact(getWindowManager().getDefaultDisplay());
        if(diagonal>10.0F) {
           setContentView(ShareUtils.inflateInlineLayout(R.layout.dav_settings,this));
           adContainer = (ViewGroup) findViewById(R.id.garlelio2);
        } else {
           setContentView(R.layout.dav_settings);
           adContainer = (ViewGroup) findViewById(R.id.garlelio);
        }

        nameField = (EditText) findViewById(R.id.name);
        hostField = (EditText) findViewById(R.id.host);
        userField = (EditText) findViewById(R.id.username);
        httpsBox = (CheckBox) findViewById(R.id.https);
        // Unchecking HTTPS hides the certificate control and forgets the name and key. The stored
        // certificate itself is not removed here.
        httpsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    certView.setVisibility(View.VISIBLE);
                } else {
                    certView.setVisibility(View.INVISIBLE);
                    certLogView.setText("");
                    certServerName = null;
                    certKey = null;
                }
            }
        });
        anonymBox = (CheckBox) findViewById(R.id.anonym);
        showPasswordBox = (CheckBox) findViewById(R.id.showpw);
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Swaps the password field between two input types and keeps the cursor at the end
                // of the text.
                passField.setInputType(isChecked ? 145 : 129);
                passField.setSelection(passField.getText().length());
            }
        });
        encodingBox = (CheckBox) findViewById(R.id.encoding);
        passField = (EditText) findViewById(R.id.passwd);

        certView = (TextView) findViewById(R.id.cert);
        // The certificate control switches on its label: "delcert" removes the current
        // certificate, and any other label starts picking a file.
        certView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored entry is removed only when a key exists. The in-memory certificate
                // and name are always cleared.
                if (certView.getText().toString().equals(getString(R.string.delcert))) {
                    if (certKey != null) {
                        WebDavUtil.removeCertificate(certKey,AddWebDavActivity.this);
                        certKey = null;
                    }
                    certificate = null;
                    certServerName = null;
                    certView.setText(R.string.setcert);
                    certLogView.setText("");
                    logView.setText("");
                } else {
                    // Keeps only the host before ':' or '/'. For example, "host:8080/dav" and
                    // "host/dav" both give "host". If ':' is at index 0, the '/' position is tried
                    // instead.
                    certHost = hostField.getText().toString();
                    int pos = certHost.indexOf(':');
                    if (pos > 0 || (pos = certHost.indexOf('/')) > 0) {
                        certHost = certHost.substring(0, pos);
                    }
                    // With an empty host the user is told to enter an address first, and no picker
                    // opens.
                    if (certHost.length() == 0) {
                        (new MessageDialog(AddWebDavActivity.this, getString(R.string.cert), getString(R.string.addressfirst), false, false)).resizeDialog();
                    } else {
                        (new MessageDialog(AddWebDavActivity.this, getString(R.string.cert), getString(R.string.setcert_desc)) {
                            @Override
                            public void onConfirmed() {
                                // The picker filters for certificate file extensions, and its
                                // result comes back to onActivityResult with request code 0.
                                Intent intent = new Intent(AddWebDavActivity.this, SelectDirActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("title", getString(R.string.certpath));
                                intent.putExtra("width", getWindow().getDecorView().getWidth());
                                intent.putExtra("help", "https://docs.example/webdav-cert-help");
                                intent.putExtra("findfile", "crt,cer,der,pem");
                                startActivityForResult(intent, 0);
                            }
                        }).resizeDialog();
                    }
                }
            }
        });

        logView = (TextView) findViewById(R.id.log);
        certLogView = (TextView) findViewById(R.id.certlog);

        logView.setMovementMethod(new ScrollingMovementMethod());
        // Messages written through logMessage go to this AutoHideText rather than to logView
        // directly.
        logWriter = new AutoHideText(logView, 2000);

        if ((MainActivity.showLast & 0xff00) == 256) {
            certView.setTextColor(getResources().getColorStateList(R.color.textcolor_maincolor_r));
        }
            
        if(adContainer!=null) adContainer.setVisibility(View.VISIBLE);
 
        // Edit mode also sets the title, fills the fields and locks the name.
        isEditMode = originalName != null;
        if(isEditMode) {
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(R.string.editdav);

            nameField.setText(originalName);
            originalUrl=StorageUtils.getStorageUrl(originalName);
            // The record comes from StorageUtils and is expected to parse, because buildUrl
            // validated it before it was saved.
            ParsedUrl uri = ParsedUrl.parse(originalUrl);
            hostField.setText(uri.host);
            // An anonymous record disables the credential fields and leaves them empty.
            if (uri.anonymous) {
                userField.setEnabled(false);
                passField.setEnabled(false);
                anonymBox.setChecked(true);
            } else {
                userField.setText(uri.user);
                passField.setText(uri.password);
            }
            // Flag bits are read back as buildUrl wrote them: bit 2 means encoding, bit 1 means
            // HTTPS.
            if ((uri.flags & 2) != 0) {
                encodingBox.setChecked(true);
            }
            if ((uri.flags & 1) == 0) {
                httpsBox.setChecked(false);
                certView.setVisibility(View.INVISIBLE);
            } else {
                httpsBox.setChecked(true);
                certServerName = uri.certServerName;
                certKey = uri.certKey;
                // A "-" in either certificate field means none was saved, so all certificate state
                // is cleared and the label keeps its layout default.
                if ("-".equals(certServerName) || "-".equals(certKey)) {
                    certServerName = null;
                    certKey = null;
                    certificate=null;
                } else {
                    certLogView.setVisibility(View.VISIBLE);
                    // Reads the Base64 entry that saveCertificate wrote under certKey. The first
                    // certificate in it is shown with its expiry date.
                    SharedPreferences pref = getSharedPreferences("guelga-pref", MODE_PRIVATE);
                    String value = pref.getString(certKey, null);
                    if (value != null) {
                        Collection<? extends Certificate> certs = WebDavUtil.parseCertificates(new ByteArrayInputStream(Base64.decode(value,0)));
                        if (certs != null && certs.size() > 0) {
                            certificate =(X509Certificate) certs.iterator().next();
                            Date expiry = certificate.getNotAfter();
                            String logMsg=getString(R.string.cert) + ": " + uri.certServerName  + "\n" + getString(R.string.validdate) + ": " + dateFormat.format(expiry);
                            // An expired certificate is still loaded, and its expiry line carries
                            // a warning segment marked with '#'.
                            if (expiry.before(new java.util.Date())) {
                                certLogView.setText(AppUtils.highlightSegment(logMsg+ "# (" + getString(R.string.invalidcert3)+")#", getResources().getColor(R.color.warn_text),false));
                            } else {
                                certLogView.setText(logMsg);
                            }
                        } else {
                            // A missing or unparsable entry shows an error. The label still
                            // switches to delcert so the broken reference can be removed.
                            certLogView.setText(getString(R.string.cert)+": ("+getString(R.string.err)+")");
                            logView.setTextColor(getResources().getColor(R.color.warn_text));
                            logMessage(getString(R.string.invalidcert));
                        }
                    } else {
                        certLogView.setText(getString(R.string.cert)+": ("+getString(R.string.err)+")");
                        logView.setTextColor(getResources().getColor(R.color.warn_text));
                        logMessage(getString(R.string.invalidcert));
                    }
                    certView.setText(R.string.delcert);
                }
            }
            // In edit mode the name cannot change, and nameField gets no TextWatcher.
            disableEditText(nameField);
            hostField.requestFocus();
        } else {
            nameField.addTextChangedListener(tw);
            nameField.requestFocus();
        }
        hostField.addTextChangedListener(tw);
        userField.addTextChangedListener(tw);
        // Checking anonymous greys out the credentials. buildUrl then ignores them and writes "-"
        // instead.
        anonymBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    disableEditText(userField);
                    disableEditText(passField);
                } else {
                    enableEditText(userField);
                    enableEditText(passField);
                }
            }
        });

        passField.addTextChangedListener(tw);
        saveButton = (Button) findViewById(R.id.bg3);
        // Saves after validation only; no connection test runs here. The returned intent carries
        // "url" and "replaced", where replaced is null for a new storage.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true only for new storages skips the name checks when editing.
                final String url = buildUrl(!isEditMode);

                if (url != null) {
                    if (isEditMode) {
                        String[] oldSess=originalUrl.split(StorageConstants.RECORD_SEPARATOR);
                        String[] NewSess=url.split(StorageConstants.RECORD_SEPARATOR);
    
                        if(!oldSess[0].equals(NewSess[0])) {
                            (new MessageDialog(AddWebDavActivity.this, getString(R.string.warning), getString(R.string.urlchanged).replace("{0}",originalName)) {
                                @Override
                                public void onConfirmed() {
                                    // After confirmation, renameOrDeleteBookmark gets false here
                                    // and true for an unchanged host; its meaning comes from
                                    // ShareUtils.
                                    StorageUtils.updateStorage(originalName, url);
                                    ShareUtils.renameOrDeleteBookmark(AddWebDavActivity.this,originalUrl,url,false);
                                    MainActivity.refreshStorages(AddWebDavActivity.this);
                                    Intent result=new Intent();
                                    result.putExtra("url",url);
                                    result.putExtra("replaced", originalUrl);
                                    setResult(RESULT_OK,result);
                                    finish();
                                }
                            }).resizeDialog();
                            // Returning leaves the activity open until the dialog is confirmed.
                            // The dialog's own handler then finishes the activity.
                            return;
                        } else {
                            StorageUtils.updateStorage(originalName,url);
                            ShareUtils.renameOrDeleteBookmark(AddWebDavActivity.this, originalUrl, url, true);
                        }
                    } else StorageUtils.addStorage(nameField.getText().toString(), url);

                    // Refreshes the main storage list before returning the result.
                    MainActivity.refreshStorages(AddWebDavActivity.this);
                    Intent result=new Intent();
                    result.putExtra("url",url);
                    result.putExtra("replaced", originalUrl);
                    setResult(RESULT_OK,result);
                    finish();
                }

            }
        });
        testButton = (Button) findViewById(R.id.bg4);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testConnection();
            }
        });

        saveNoCheckButton = (Button) findViewById(R.id.bg5);
        // Same validation and storage write as the save button, but it updates no bookmarks and
        // sets no result intent.
        saveNoCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the save button, name checks run only for a new storage.
                final String url = buildUrl(!isEditMode);

                if (url != null) {
                    if(isEditMode) {
                        String[] oldSess=originalUrl.split(StorageConstants.RECORD_SEPARATOR);
                        String[] NewSess=url.split(StorageConstants.RECORD_SEPARATOR);
    
                        if(!oldSess[0].equals(NewSess[0])) {
                            (new MessageDialog(AddWebDavActivity.this, getString(R.string.warning), getString(R.string.urlchanged).replace("{0}",originalName)) {
                                @Override
                                public void onConfirmed() {
                                    StorageUtils.updateStorage(originalName, url);
                                    MainActivity.refreshStorages(AddWebDavActivity.this);
                                    finish();
                                }
                            }).resizeDialog();
                            return;
                        } else StorageUtils.updateStorage(originalName,url);
                    } else StorageUtils.addStorage(nameField.getText().toString(), url);

                    MainActivity.refreshStorages(AddWebDavActivity.this);
                    finish();
                }
            }
        });

        saveButton.setBackgroundResource(AppUtils.getCoverDrawableId());
        testButton.setBackgroundResource(AppUtils.getPrimaryDrawable());
        saveButton.setTextColor(AppUtils.getHighlightColor());
        testButton.setTextColor(AppUtils.getHighlightColor());
    }

    /**
     * The banner is shown only when the screen is taller than 400 dp, and it is released whenever
     * focus is lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            int height = AppUtils.getScreenHeightDp(getWindowManager().getDefaultDisplay());
            if (height > 400) refreshAd();
            else adContainer.setVisibility(View.GONE);
        } else {
            // Cancels pending work and drops the manager, so refreshAd creates a new one the next
            // time focus returns.
            if(adView!=null) {
               adView.cancelPending();
               adView=null;
            }
        }
    }

    /**
     * Does nothing when the layout has no ad container. Any earlier manager is cancelled first, so
     * only one stays active.
     */
    public void refreshAd() {
        if(adContainer==null) return;
        if(adView!=null) adView.cancelPending();
        adView=AdBannerManager.getBannerForGroup(adContainer,this);
        adView.resume();
    }

    /**
     * Both log helpers route through logWriter. They differ only in the second argument passed to
     * showMessage.
     */
    void logMessage(CharSequence msg) {
        logWriter.showMessage(msg, false);
    }

    void logMessageWithFlag(CharSequence msg, boolean flag) {
        logWriter.showMessage(msg, flag);
    }

    /**
     * Disabled controls are greyed with the same color. The enable helpers restore colors from
     * theme attributes instead.
     */
    void disableEditText(EditText view) {
        view.setCursorVisible(false);
        view.setEnabled(false);
        view.setTextColor(view.getContext().getResources().getColor(R.color.mydarkgrey4));
    }

    /**
     * Base text color comes from myBaseText2 for edit fields and from myBaseText for checkboxes.
     */
    void enableEditText(EditText view) {
        view.setCursorVisible(true);
        view.setEnabled(true);
        view.setTextColor(AppUtils.resolveThemeAttr(view.getContext(),R.attr.myBaseText2));
    }

    void disableCheckBox(CheckBox view) {
        view.setEnabled(false);
        view.setTextColor(view.getContext().getResources().getColor(R.color.mydarkgrey4));
    }

    void enableCheckBox(CheckBox view) {
        view.setEnabled(true);
        view.setTextColor(AppUtils.resolveThemeAttr(view.getContext(),R.attr.myBaseText));
    }

    void disableTextView(TextView view) {
        view.setEnabled(false);
        view.setTextColor(view.getContext().getResources().getColor(R.color.mydarkgrey4));
    }

    /**
     * Restores one of two color state lists, chosen by the same showLast test used elsewhere.
     */
    void enableTextView(TextView view) {
        view.setEnabled(true);
        if ((MainActivity.showLast & 0xff00) == 256) {
            view.setTextColor(getResources().getColorStateList(R.color.textcolor_maincolor_r));
        } else {
            view.setTextColor(getResources().getColorStateList(R.color.textcolor_maincolor));
        }
    }

    // Lists the server directory and maps the outcome to a message resource id.
    int checkConnection(String url, String[] resolved) {
        // Runs on the AsyncTask worker thread. The WebDavFile is closed in finally on every path,
        // including when listing throws.
        WebDavFile dirf = new WebDavFile(url, true, this);
        // Stays as the result if listing throws, so any exception reads as "cannot connect".
        int result = R.string.notconnect;
        try {
            WebDavFile[] list = dirf.listChildren();
            // A null or empty listing is treated as a failure. Status flags are checked in a fixed
            // order, and the first set bit wins: login, anonymous denied, certificate, missing DAV
            // support.
            if (list == null || list.length == 0) {
                // With no status bit set, an empty listing yields connect_nofile, so a reachable
                // but empty directory is not reported as a success.
                if ((dirf.getStatusFlags() & StorageConstants.STATUS_LOGIN_FAILED) != 0) result = R.string.cannotconnect3;
                else if ((dirf.getStatusFlags() & StorageConstants.STATUS_ANONYMOUS_DENIED) != 0) result = R.string.cannotconnect_anonym2;
                else if ((dirf.getStatusFlags() & StorageConstants.STATUS_INVALID_CERT) != 0) result = R.string.invalidcert2;
                else if ((dirf.getStatusFlags() & StorageConstants.STATUS_DAV_UNSUPPORTED) != 0) result = R.string.davunsupport;
                else result = R.string.connect_nofile;
            } else {
                // Only a non-empty listing counts as success, and that is when the server header
                // is passed back to the caller.
                resolved[0]=dirf.getServerHeader();
                result = R.string.connect_read;
            }
        } catch (Exception ex) {
        } finally {
            dirf.close();
        }

        return result;
    }

    /**
     * Opens the help page in an external viewer. It has the View-parameter signature that Android
     * requires for layout onClick handlers.
     */
    public void goHelp(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/webdav-help"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
    
    /**
     * Handles the certificate picker result (request code 0). Parsing and storing run on a worker,
     * and field updates are posted back to the UI thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or empty results leave the current certificate state untouched.
        if (data != null && requestCode == 0 && resultCode == RESULT_OK) {
            // Clearing the old choice first means a failed parse leaves no certificate set, so
            // buildUrl writes "-" for it.
            certServerName = null;
            certKey = null;
            certificate = null;
            // The picker returns the chosen file as a File object in the "file" extra.
            final File file = (File) data.getExtras().get("file");
            if (file != null) {
                // The label switches to delete before parsing, so a bad file can still be cleared
                // with the same control.
                certView.setText(R.string.delcert);

                // One-slot holder that carries the expiry date from the worker to the UI-thread
                // runnables.
                final Date[] expiry=new Date[1];
                // Holds the certificate name and key until both are set on the UI thread.
                final String[] picked=new String[2];
                // The first Runnable does the work, and the second repeats the display once both
                // name and certificate are set.
                AppUtils.runAsyncTask(new Runnable() {
                    public void run() {
                         // Same host trimming as the certificate click handler, so "host:8080/dav"
                         // is matched as "host".
                         String host=hostField.getText().toString();
                         int pos = host.indexOf(':');
                         if (pos > 0 || (pos = host.indexOf('/')) > 0) {
                             host = host.substring(0, pos);
                         }
                         try {
                             FileInputStream in=new FileInputStream(file);
                             Collection<? extends Certificate> certs;
                             try {
                                 // The stream is closed even when parsing throws. Such an
                                 // exception goes to the outer catch and shows the error.
                                 certs=WebDavUtil.parseCertificates(in);
                             } finally {
                                 in.close();
                             }
                             // A null or empty collection is reported as an invalid certificate,
                             // just like a thrown exception.
                             if(certs!=null&& certs.size()>0) {
                                 // prefer the certificate whose alternative names contain the host
                                 for(Certificate item:certs) {
                                     // Each certificate with a matching alternative name replaces
                                     // the previous pick; break leaves only the inner loop over
                                     // names.
                                     X509Certificate cert=(X509Certificate) item;
                                     Collection<List<?>> names=cert.getSubjectAlternativeNames();
                                     if(names==null) continue;
                                     for(List<?> subjectname:names) {
                                         // Each alternative-name entry is a list whose last
                                         // element is the name value. It is matched as a
                                         // substring, so host "nas" matches "nas.local".
                                         String nameStr=String.valueOf(subjectname.get(subjectname.size()-1));
                                         // With an empty host no name can match, so the first
                                         // certificate is used.
                                         if(host.length()>0&&nameStr.indexOf(host)>=0) {
                                             picked[0]=nameStr;
                                             certificate=cert;
                                             break;
                                         }
                                     }
                                 }
                                 // With no match, the first certificate is used, and its common
                                 // name becomes the server name.
                                 if(certificate==null) {
                                     certificate=(X509Certificate) certs.iterator().next();
                                     picked[0] = WebDavUtil.getCommonName(certificate.getSubjectDN());
                                 }
                                 // saveCertificate reads the certificate field, so it must run
                                 // after the choice above is made.
                                 expiry[0]=certificate.getNotAfter();
                                 // The key is null if hashing or encoding fails, and buildUrl then
                                 // writes "-". Name and key are set together on the UI thread.
                                 picked[1]=saveCertificate();
                                 // Writes to certServerName and certKey happen only on the UI
                                 // thread, which is where buildUrl reads them.
                                 runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         certServerName=picked[0];
                                         certKey=picked[1];
                                         String logMsg=getString(R.string.cert) + ": " + certServerName + "\n" + getString(R.string.validdate) + ": " + dateFormat.format(expiry[0]);
                                         if (expiry[0].before(new java.util.Date())) {
                                             certLogView.setText(AppUtils.highlightSegment(logMsg + "# (" + getString(R.string.invalidcert3) + ")#", getResources().getColor(R.color.warn_text), false));
                                         } else {
                                             certLogView.setText(logMsg);
                                         }
                                     }
                                 });
                             } else {
                                 // The error is shown on the UI thread; certServerName and certKey
                                 // stay null from the reset above.
                                 runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          logView.setTextColor(getResources().getColor(R.color.warn_text));
                                          logMessage(getString(R.string.invalidcert));
                                          certLogView.setVisibility(View.VISIBLE);
                                          certLogView.setText(getString(R.string.cert) + ": (" + getString(R.string.err) + ")");
                                      }
                                 });
                             }
                         } catch (final Exception ex) {
                             // Covers read, parse and cast failures alike with the same
                             // invalid-certificate message.
                             runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     logView.setTextColor(getResources().getColor(R.color.warn_text));
                                     logMessage(getString(R.string.invalidcert));
                                     certLogView.setVisibility(View.VISIBLE);
                                     certLogView.setText(getString(R.string.cert) + ": (" + getString(R.string.err) + ")");
                                 }
                             });  
                         }
                    }
                },new Runnable() {
                    public void run() {
                    	// Does nothing when no certificate was chosen. Otherwise it clears the
                    	// main log and redraws the certificate line with the expiry warning if
                    	// needed.
                    	if(certServerName!=null&&certificate!=null) {
                            logMessage("");
                            certLogView.setVisibility(View.VISIBLE);
                            String logMsg=getString(R.string.cert) + ": " + certServerName + "\n" + getString(R.string.validdate) + ": " + dateFormat.format(expiry[0]);
                            if (expiry[0].before(new java.util.Date())) {
                                certLogView.setText(AppUtils.highlightSegment(logMsg + "# (" + getString(R.string.invalidcert3) + ")#", getResources().getColor(R.color.warn_text), false));
                            } else {
                                certLogView.setText(logMsg);
                            }
                        }						
                    }
                },this);
            }
        }
    }

    // Stores the selected certificate in preferences under a key derived from its SHA-1 digest.
    private String saveCertificate() {
        // Uses the same preference file that onCreate reads certificates from. Returns null when
        // no certificate is set.
        SharedPreferences pref = getSharedPreferences("guelga-pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (certificate != null) {
            String crtKey = null;
            try {
                // The key is "cert-" plus the SHA-1 digest of the encoded certificate in Base64,
                // so picking the same certificate again overwrites the same entry.
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] encoded = certificate.getEncoded();
                md.update(encoded);
                // NO_PADDING and NO_WRAP keep the key free of '=' and line breaks. The stored
                // value omits only line breaks, and onCreate decodes it with default flags.
                crtKey = "cert-" + Base64.encodeToString(md.digest(),Base64.NO_PADDING|Base64.NO_WRAP);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.putString(crtKey, Base64.encodeToString(encoded,Base64.NO_WRAP));
                editor.apply();
            } catch (Exception ex) {
               // On failure, a key that was already computed is removed so no partial entry
               // remains. Null tells the caller there is no key.
               if(crtKey!=null) {
                   editor.remove(crtKey);
                   editor.apply();
               }
               return null;
            }
            // The returned key becomes certKey and is written into the record's sixth field by
            // buildUrl.
            return crtKey;
        } else
            return null;    
    }
}
