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
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import app.archive.StorageConstants;
import my.garlelio.AdBannerManager;
import my.garlelio.AppUtils;
import my.garlelio.AutoHideText;
import my.garlelio.StorageUtils;
import my.garlelio.MainActivity;
import my.garlelio.MessageDialog;
import my.garlelio.ShareUtils;
import my.maru2.R;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

public class AddSmbActivity extends Activity  {
    /**
     * Name field; locked for the whole session in edit mode.
     */
    private EditText nameInput;
    private EditText hostInput, userInput, passwordInput;
    private TextView logView;
    private CheckBox anonymBox;
    private CheckBox showPasswordBox;
    /**
     * originalName comes from the "name" intent extra and is null when adding; originalUrl is the
     * stored URL loaded in edit mode, compared against the new URL and reported as "replaced".
     */
    private String originalName, originalUrl;

    Button testButton, saveButton, applyButton;
    /**
     * True exactly when originalName is non-null; the buttons pass !editing to buildSmbUrl so the
     * name checks run only when adding.
     */
    boolean editing;
    ViewGroup adContainer;
    /**
     * Replaced on each showAd and dropped when the window loses focus.
     */
    AdBannerManager adBanner;
    /**
     * Wraps logView; every status message goes through it via showStatus or appendStatus.
     */
    AutoHideText logWriter;

    /**
     * Validates the form without the name checks, then probes the share off the UI thread while
     * all inputs and buttons are disabled, so the fields cannot change under a running test.
     */
    private void testConnection() {
        String url=buildSmbUrl(false);
        if (url==null)
            return;
        logView.requestFocus();
        // The text colour depends on a bitmask test of MainActivity.showLast; the same test picks
        // colours in onPostExecute and onCreate.
        if ((MainActivity.showLast &0xff00)==256)
            logView.setTextColor(getResources().getColor(R.color.mycharcol));
        else
            logView.setTextColor(getResources().getColor(R.color.mylightgrey2));
        showStatus(getString(R.string.connecting));
        saveButton.setEnabled(false);
        testButton.setEnabled(false);
        applyButton.setEnabled(false);

        // The name field is only locked here when adding, since in edit mode it is already locked
        // and must stay so after the test.
        if (originalName==null)
            lockEditText(nameInput);
        lockEditText(hostInput);
        lockEditText(userInput);
        lockEditText(passwordInput);
        lockCheckBox(anonymBox);
        lockCheckBox(showPasswordBox);

        AsyncTask<String,Integer,Integer> task=new AsyncTask<String, Integer, Integer>() {
            // Single-slot out parameter: checkConnection fills it on the background thread and
            // onPostExecute reads it on the UI thread.
            String[] description=new String[1];

            @Override
            protected Integer doInBackground(String... params) {
                return checkConnection(params[0],description);
            }

            @Override
            protected void onPostExecute(Integer s) {
                try {
                    testButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    applyButton.setEnabled(true);
                    // Undoes the locking from testConnection in the same order; the user and
                    // password fields are reopened only when anonymous is unchecked, matching the
                    // anonymous checkbox listener.
                    if (originalName==null)
                        unlockEditText(nameInput);
                    unlockEditText(hostInput);
                    if (!anonymBox.isChecked()) {
                        unlockEditText(userInput);
                        unlockEditText(passwordInput);
                    }
                    unlockCheckBox(anonymBox);
                    unlockCheckBox(showPasswordBox);

                    // s is the string resource id returned by checkConnection.
                    String msg=getString(s);
                    // Only connect_read counts as success and gets the normal colour; every other
                    // result uses the warning colour.
                    if (s==R.string.connect_read) {
                        int color;
                        if ((MainActivity.showLast & 0xff00)==256)
                            color=getResources().getColor(R.color.mycharcol);
                        else
                            color=getResources().getColor(R.color.mylightgrey2);
                        logView.setTextColor(color);
                        if (msg!=null) {
                            // On success, the server description from the listing is appended
                            // below the message as styled text.
                            if (description[0] != null) {
                                CharSequence status = AppUtils.styleSubtitle(msg + "\n" + description[0], color);
                                appendStatus(status, true);
                            }else
                                appendStatus(msg,true );
                        }
                        else
                            showStatus("");
                    }else {
                        logView.setTextColor(getResources().getColor(R.color.warn_text));
                        if (msg != null)
                            appendStatus(msg,true);
                        else
                            showStatus("");
                    }
                } catch (Exception e) {
                }

            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }
        };
        task.execute(url);

    }

    private String buildSmbUrl(boolean addmode) {
        String name=nameInput.getText().toString();
        if (addmode) {
            // The name must be non-blank and at most 8 characters long.
            if (name.trim().length()==0 || name.length()>8) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                showStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name)));
                return null;
            }
            // When adding, a name that already maps to a stored URL is rejected.
            if (originalName==null) {
                String earlierName=StorageUtils.getStorageUrl(name);
                if (earlierName!=null) {
                    logView.setTextColor(getResources().getColor(R.color.warn_text));
                    showStatus(getString(R.string.samestorage));
                    return null;
                }
            }
            // "usb" is reserved in any letter case.
            if (name.equalsIgnoreCase("usb")) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                logView.setText(getString(R.string.samestorage4).replace("{0}", name));
                return null;
            }
        }

        String host=hostInput.getText().toString();
        if (host.trim().length()==0) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showStatus(getString(R.string.isempty2).replace("{0}",getString(R.string.ftp_server)));
            return null;
        }
        // The host must contain a slash after at least one character and before the last one:
        // "srv" and "srv/" give isempty3, "/docs" gives isempty2, "srv/docs" passes.
        int n=host.indexOf('/');
        if (n==0) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
            return null;
        }
        if (n<0 || n==host.length()-1) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showStatus(getString(R.string.isempty3));
            return null;
        }
        String s;
        if (!anonymBox.isChecked()) {
            String username = userInput.getText().toString();
            if (username.trim().length() == 0) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                showStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_user)));
                return null;
            }
            String password = passwordInput.getText().toString();
            // Only all-blank values are rejected; a non-blank user or password is kept as typed,
            // including surrounding spaces.
            if (password.trim().length() == 0) {
                logView.setTextColor(getResources().getColor(R.color.warn_text));
                showStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_pass)));
                return null;
            }

            s = StorageConstants.RECORD_SEPARATOR + username + StorageConstants.RECORD_SEPARATOR + password;
            s = "smb://" + host + s;
        }else {
            // Anonymous access is encoded as "-" for both user and password.
            s = "smb://" + host+StorageConstants.RECORD_SEPARATOR+"-"+StorageConstants.RECORD_SEPARATOR+"-";
        }

        //验证URL,URL非法则抛异常
        try {
            // ParsedUrl.parse throws on a malformed URL, which is reported as a bad server entry.
            ParsedUrl.parse(s);
        }catch (Exception e) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showStatus(getString(R.string.isempty2).replace("{0}", getString(R.string.ftp_server)));
            return null;
        }

        // When adding, a URL already registered under another storage name is rejected, and that
        // name is shown.
        String cloudFolderName=StorageUtils.findStorageName(s);
        if (cloudFolderName!=null && addmode) {
            logView.setTextColor(getResources().getColor(R.color.warn_text));
            showStatus(getString(R.string.samestorage2).replace("{0}",cloudFolderName));
            return null;
        }
        return s;
    }

    /**
     * Opens the help page in an external viewer; takes a View to match the layout click-handler
     * signature.
     */
    public void goHelp(View view) {
        String url = "https://docs.example/smb-help";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /*
	 * 禁用复选框,文字设为暗灰色
	 */
    void lockCheckBox(CheckBox item) {
        item.setEnabled(false);
        item.setTextColor(item.getContext().getResources().getColor(R.color.mydarkgrey4));
    }
    /*
     * text set to darkgrey
     */
    void lockEditText(EditText item) {
        // Hiding the cursor as well as disabling keeps a locked field from looking editable.
        item.setCursorVisible(false);
        item.setEnabled(false);
        item.setTextColor(item.getContext().getResources().getColor(R.color.mydarkgrey4));
    }
    void unlockCheckBox(CheckBox item) {
        item.setEnabled(true);
        // Restores the theme text colour; check boxes use myBaseText while edit fields use
        // myBaseText2.
        item.setTextColor(AppUtils.resolveThemeAttr(item.getContext(), R.attr.myBaseText));
    }
    void unlockEditText(EditText item) {
        item.setCursorVisible(true);
        item.setEnabled(true);
        item.setTextColor(AppUtils.resolveThemeAttr(item.getContext(), R.attr.myBaseText2));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views pick it up.
        AppUtils.applyTheme(this,true);
        Intent results=getIntent();
        originalName=results.getStringExtra("name");

        TextWatcher listener=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the log so an old test result never stands next to changed
                // input.
                logView.setText("");
            }
        };

        int garlelio;
		// Screens larger than 10 by this measure get the inline layout, whose ad slot is garlelio2.
		if (AppUtils.getScreenDiagonalExact(getWindowManager().getDefaultDisplay())>10) {
			setContentView(ShareUtils.inflateInlineLayout(R.layout.smb_settings, this));
            garlelio=R.id.garlelio2;
        }else {
			setContentView(R.layout.smb_settings);
            garlelio=R.id.garlelio;
		}
        // May be null, which the ad code checks before use.
        adContainer=findViewById(garlelio);

        nameInput=findViewById(R.id.name);
        hostInput=findViewById(R.id.host);
        userInput=findViewById(R.id.username);
        anonymBox =findViewById(R.id.anonym);
        passwordInput=findViewById(R.id.passwd);
        logView=findViewById(R.id.log);
        logView.setMovementMethod(new ScrollingMovementMethod());
        logWriter=new AutoHideText(logView,2000);
        showPasswordBox=findViewById(R.id.showpw);
        showPasswordBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                passwordInput.setInputType(isChecked
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Moves the cursor back to the end, since changing the input type can reset the
                // selection.
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });

        editing =originalName !=null;
        View focusview;
        if (editing) {
            ((TextView)findViewById(R.id.title)).setText(R.string.editsmb);
            nameInput.setText(originalName);
            originalUrl=StorageUtils.getStorageUrl(originalName);
            ParsedUrl parsedUrl=ParsedUrl.parse(originalUrl);
            // Rebuilds the host field as "host[:port]/share", leaving out the port when it is 445,
            // so it passes the slash checks in buildSmbUrl.
            hostInput.setText(parsedUrl.host + (parsedUrl.port != 445 ? ":" + parsedUrl.port : "") + "/" + parsedUrl.share);
            if (parsedUrl.anonymous) {
                anonymBox.setChecked(true);
                userInput.setEnabled(false);
                passwordInput.setEnabled(false);
            }else {
                userInput.setText(parsedUrl.user);
                passwordInput.setText(parsedUrl.password);
            }

            // In edit mode the name is the storage key, so it is locked and only recoloured.
            lockEditText(nameInput);
            if ((MainActivity.showLast & 0xff00)==256)
                nameInput.setTextColor(getResources().getColor(R.color.mylightgrey2));
            else
                nameInput.setTextColor(getResources().getColor(R.color.mylightgrey3));
            focusview=hostInput;
        }else {
            // The name field gets the log-clearing listener only when adding, because in edit mode
            // it cannot change.
            nameInput.addTextChangedListener(listener);
            focusview=nameInput;
        }
        focusview.requestFocus();
        hostInput.addTextChangedListener(listener);

        userInput.addTextChangedListener(listener);
        // Anonymous disables and greys the credential fields; buildSmbUrl then ignores their
        // contents.
        anonymBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AddSmbActivity.this.lockEditText(userInput);
                    AddSmbActivity.this.lockEditText(passwordInput);
                }else {
                    AddSmbActivity.this.unlockEditText(userInput);
                    AddSmbActivity.this.unlockEditText(passwordInput);
                }
            }
        });
        passwordInput.addTextChangedListener(listener);

        if (adContainer!=null)
            adContainer.setVisibility(View.VISIBLE);

        saveButton=findViewById(R.id.bg3);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
        	public void onClick(View v) {
                // Name checks run only when adding; null means a warning is already on screen.
                final String url = AddSmbActivity.this.buildSmbUrl(!editing);
                if (url==null)
                    return;
                if (editing) {
                    //make sure the paths are same
                    String[] cloudUrlOld=originalUrl.split(StorageConstants.RECORD_SEPARATOR);
                    String[] cloudUrl=url.split(StorageConstants.RECORD_SEPARATOR);
                    if (!cloudUrlOld[0].equals(cloudUrl[0])) {
                        new MessageDialog(AddSmbActivity.this, getString(R.string.warning), getString(R.string.urlchanged).
                                replace("{0}",originalName)) {
                            @Override
                            public void onConfirmed() {
                                StorageUtils.updateStorage(originalName, url);
                                // The confirmed path passes false to renameOrDeleteBookmark, while
                                // the unchanged-path branch below passes true.
                                ShareUtils.renameOrDeleteBookmark(AddSmbActivity.this, originalUrl, url,  false);
                                MainActivity.refreshStorages(AddSmbActivity.this);
                                Intent results = new Intent();
                                results.putExtra("url", url);
                                // "replaced" holds the previous URL, or null when a new storage
                                // was added.
                                results.putExtra("replaced", originalUrl);
                                AddSmbActivity.this.setResult(RESULT_OK, results);
                                AddSmbActivity.this.finish();
                            }
                        }.resizeDialog();
                        return;
                    }
                    // Same host/share, so only the credentials changed and the update happens
                    // without asking.
                    StorageUtils.updateStorage(originalName, url);
                    ShareUtils.renameOrDeleteBookmark(AddSmbActivity.this, originalUrl, url, true);
                }else {
                    StorageUtils.addStorage(nameInput.getText().toString(), url);
                }
                MainActivity.refreshStorages(AddSmbActivity.this);
                Intent results = new Intent();
                results.putExtra("url",url);
                results.putExtra("replaced",originalUrl);
                setResult(RESULT_OK,results);
                finish();
            }
        });

        testButton=findViewById(R.id.bg4);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddSmbActivity.this.testConnection();
            }
        });

        applyButton=findViewById(R.id.bg5);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same validation and storage update as the save button, but it leaves bookmarks
                // alone and sets no activity result.
                final String url = AddSmbActivity.this.buildSmbUrl(!editing);
                if (url==null)
                    return;
                if (editing) {
                    //make sure the paths are same
                    String[] cloudUrlOld=originalUrl.split(StorageConstants.RECORD_SEPARATOR);
                    String[] cloudUrl=url.split(StorageConstants.RECORD_SEPARATOR);
                    if (!cloudUrlOld[0].equals(cloudUrl[0])) {
                        new MessageDialog(AddSmbActivity.this, getString(R.string.warning), getString(R.string.urlchanged).
                                replace("{0}",originalName)) {
                            @Override
                            public void onConfirmed() {
                                StorageUtils.updateStorage(originalName, url);
                                MainActivity.refreshStorages(AddSmbActivity.this);
                                AddSmbActivity.this.finish();
                            }
                        }.resizeDialog();
                        return;
                    }
                    StorageUtils.updateStorage(originalName, url);
                }else {
                    StorageUtils.addStorage(nameInput.getText().toString(), url);
                }
                MainActivity.refreshStorages(AddSmbActivity.this);

                finish();
            }
        });

        saveButton.setBackgroundResource(AppUtils.getPrimaryDrawable());
        testButton.setBackgroundResource(AppUtils.getCoverDrawableId());
        saveButton.setTextColor(AppUtils.getHighlightColor());
        testButton.setTextColor(AppUtils.getHighlightColor());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The ad is shown only when the display is taller than 400 dp; on shorter screens the slot
        // is hidden.
        if (hasFocus) {
            Display display = getWindowManager().getDefaultDisplay();
            if (AppUtils.getScreenHeightDp(display)>400)
                showAd();
            else if (adContainer!=null)
                adContainer.setVisibility(View.GONE);
        }else {
            // Cancelling and clearing on focus loss makes the next focus gain request a fresh
            // banner.
            if (adBanner != null) {
                adBanner.cancelPending();
                adBanner = null;
            }
        }
    }

    void showStatus(CharSequence msg) {
        // Passes false to showMessage, whereas appendStatus lets the caller choose.
        logWriter.showMessage(msg,false);
    }
    void appendStatus(CharSequence msg, boolean addHtml) {
        logWriter.showMessage(msg,addHtml);
    }
    public void showAd() {
        if (adContainer==null)
            return ;
        // Cancels the previous banner's pending work before replacing it, so only one banner feeds
        // the container.
        if (adBanner!=null)
            adBanner.cancelPending();

        adBanner=AdBannerManager.getBannerForGroup(adContainer, this);
        adBanner.resume();
    }

    // returns the string resource id describing the connection result
    int checkConnection(String url, String[] description) {
        RemoteFile remoteFile = new RemoteFile(url,true);
        try {
            remoteFile.close();
            boolean success=remoteFile.connect(logView, this, true);
            if (!success) {
                // Only the low 16 bits of the status are compared with the SMB1-required and
                // anonymous-denied codes; any other failure gives notconnect.
                if ((remoteFile.getStatus() & 0xffff)==StorageConstants.SMB1_REQUIRED)
                    return R.string.cannotconnect_smb1;
                if ((remoteFile.getStatus() & 0xffff)==StorageConstants.ANONYMOUS_DENIED)
                    return R.string.cannotconnect_anonym2;
                return R.string.notconnect;
            }
        }catch (Exception e) {
            String msg=e.getMessage();
            if (msg==null)
                return R.string.notconnect;
            // Connection exceptions are classified by case-sensitive substrings of their message;
            // a null or unmatched message gives notconnect.
            if (msg.indexOf("Failed to connect")>=0)
                return R.string.cannotconnect3;
            if (msg.indexOf("unknown user name or bad password")>=0)
                return R.string.invaliduser;
            if (msg.indexOf("The network name cannot be found")>=0)
                return R.string.sharednotfound;
            return R.string.notconnect;
        }
        try {
            List<FileIdBothDirectoryInformation> l=remoteFile.listRoot();
            // A non-empty root listing is success, and the server description is passed back
            // through description[0].
            if (l!=null && l.size()!=0) {
                description[0]=remoteFile.describe();
                return R.string.connect_read;
            }
            //比较首尾字符的char,空格是0x20
            if (url.charAt(0)==' ')
                return R.string.cannotconnect5;
            // An empty listing with a space as the URL's last character, such as a password ending
            // in a space, is reported as cannotconnect5; otherwise the share is reachable but
            // empty.
            if (url.charAt(url.length()-1)==' ')
                return R.string.cannotconnect5;
            return R.string.connect_nofile;
        } catch (Exception e) {
            // A listing that throws is reported the same way for trailing spaces, and otherwise as
            // cannotconnect_anonym2.
            if (url.charAt(0)==' ')
                return R.string.cannotconnect5;
            if (url.charAt(url.length()-1)==' ')
                return R.string.cannotconnect5;
            else
                return R.string.cannotconnect_anonym2;
        }finally {
            // The finally block closes the connection after every listing outcome, success or
            // exception.
            remoteFile.close();
        }
    }
}
