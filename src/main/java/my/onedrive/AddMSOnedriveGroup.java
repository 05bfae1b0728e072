package my.onedrive;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.archive.StorageConstants;

import com.microsoft.graph.extensions.Group;

import java.util.ArrayList;

import my.garlelio.AdBannerManager;
import my.garlelio.MessageDialog;
import my.garlelio.AppUtils;
import my.garlelio.MainActivity;
import my.garlelio.ShareUtils;
import my.garlelio.StorageUtils;
import my.maru2.R;

public class AddMSOnedriveGroup extends Activity {
	/**
	 * Token written into every built URL; in replace mode it is swapped for a freshly acquired one
	 * once the background load finishes.
	 */
	String accessToken;
	/**
	 * Folder part of the saved URL, kept only when its flag bit is set and "/" otherwise; the
	 * edit-mode save compares it with the current choice to detect a change.
	 */
	String folderPath;
    String userId;
	/**
	 * Stored URL of the entry being edited, or "" in add mode, so the startsWith checks stay false
	 * and never hit null.
	 */
	String savedUrl;
	/**
	 * True when the intent carries a "name" extra, meaning an existing entry is being edited.
	 */
	boolean hasExistingName;
	boolean isReplace;
	//現在の（グループの）ドライブの情報
	ArrayList<Group> groups;
	//UI
	TextView logText;
	RadioButton privateRadio, sharedRadio;	
	Spinner groupSpinner;
	Button saveButton, cancelButton;
    private EditText nameInput;
    ViewGroup garleLio;
    AdBannerManager adManager;

	/**
	 * Used only in edit mode, where the label becomes "listup" when the stored URL for the name
	 * already matches the chosen protocol (and, for a group, the chosen group id), and "saveclose"
	 * otherwise. In add mode it returns without changing the label, and in replace mode it always
	 * sets "saveclose".
	 */
	final void updateSaveButton(String name){
        if(!isReplace) {
            if (!hasExistingName) return;
            String prefix = getProtocol();
            String path = StorageUtils.getStorageUrl(name);
            if (path != null && path.startsWith(prefix)) {
                if (sharedRadio.isChecked()) {
                    String[] p = path.split(StorageConstants.RECORD_SEPARATOR)[0].split(StorageConstants.UNIT_SEPARATOR);
                    Group ch = groups == null ? null : groups.get(groupSpinner.getSelectedItemPosition());
                    if (p.length < 2 || ch == null || !p[1].equals(ch.id)) {
                        saveButton.setText(R.string.saveclose);
                        return;
                    }
                }
                saveButton.setText(R.string.listup);
                return;
            }
        }
        saveButton.setText(R.string.saveclose);
    }

    /**
     * Warns when the URL for the current choice is already stored under another name; it does
     * nothing without a token, when a group is selected but no groups have loaded, or in replace
     * mode.
     */
    final void updateStatus() {
        String prefix = getProtocol();
        if (accessToken == null) return;
        String folderPath;
        if (sharedRadio.isChecked()) {
            if(groups == null) return;
            Group ch = groups.get(groupSpinner.getSelectedItemPosition());
            folderPath = StorageConstants.UNIT_SEPARATOR + ch.id;
        } else {
            folderPath = "/";
        }
        String dupPath;
        String dup = StorageUtils.findStorageName(dupPath= buildUrl(prefix, folderPath));
        // The entry's own saved URL is not a duplicate, so it is excluded from the warning.
        if (!isReplace && dup != null && !dupPath.equals(savedUrl)) {
            logText.setTextColor(getResources().getColor(R.color.warn_text));
            logText.setText(getString(R.string.samestorage3).replace("{0}", dup));
        } else if (!isReplace){
            logText.setText("");
        }
    }

    final String buildUrl(String prefix, String folderPath) {
        return prefix + folderPath
                + StorageConstants.RECORD_SEPARATOR + accessToken + StorageConstants.RECORD_SEPARATOR + userId;
    }

    /**
     * Makes a field read-only by hiding its cursor and disabling it.
     */
    static void lockField(EditText view) {
        view.setCursorVisible(false);
        view.setEnabled(false);
    }

    /**
     * Returns the stored URL on success, or null after writing the reason into logText. It is
     * called only from the add-mode buttons, so hasExistingName is false there and a duplicate URL
     * always blocks the save.
     */
    String validateAndSave(String prefix, String folderPath) {
        String name = nameInput.getText().toString();
        // The name must have non-blank text and at most 8 characters, so "MyDrive01" (9
        // characters) is rejected.
        if (name.trim().length() == 0 || name.length() > 8) {
            logText.setTextColor(getResources().getColor(R.color.warn_text));
            logText.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name)));
            return null;
        }
        if (!hasExistingName && StorageUtils.getStorageUrl(name) != null) {
            logText.setTextColor(getResources().getColor(R.color.warn_text));
            logText.setText(getString(R.string.samestorage));
        } else if (name.equalsIgnoreCase("usb")) {
            logText.setTextColor(getResources().getColor(R.color.warn_text));
            logText.setText(getString(R.string.samestorage4).replace("{0}", name));
        } else {
            String url = buildUrl(prefix, folderPath);
            String dup = StorageUtils.findStorageName(url);
            if (hasExistingName || dup == null) {
                // Stores the entry and has MainActivity refresh its storage list before the URL is
                // returned.
                StorageUtils.addStorage(nameInput.getText().toString(), url);
                MainActivity.refreshStorages(this);
                return url;
            }
            logText.setTextColor(getResources().getColor(R.color.warn_text));
            logText.setText(getString(R.string.samestorage3).replace("{0}", dup));
        }
        return null;
    }

    /**
     * The shared radio decides the scheme; every built and compared URL starts with one of these
     * two prefixes.
     */
    String getProtocol() {
        return sharedRadio.isChecked() ? "ms6://" : "ms5://";
    }
    
    public void goHelp(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/onedrive-group"));
        intent.setFlags(67174400);
        startActivity(intent);
    }

    public void reloadGarleLio() {
        // Layouts without the garlelio view show no banner.
        if(garleLio==null) return;
        // Cancel the old manager before replacing it so it cannot keep loading into garleLio.
        if(adManager!=null) adManager.cancelPending();
        adManager = AdBannerManager.getBannerForGroup(garleLio, this);
        adManager.resume();
    }

    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, true);
        // Large screens use the inline-inflated version of the same layout.
        if(AppUtils.getScreenDiagonalExact(this.getWindowManager().getDefaultDisplay()) > 10) {
            setContentView(ShareUtils.inflateInlineLayout(R.layout.remote_settings_ms, this));
        } else {
            setContentView(R.layout.remote_settings_ms);
        }
		nameInput=findViewById(R.id.name);
        nameInput.requestFocus();
		groupSpinner =findViewById(R.id.group);
		saveButton=(Button)findViewById(R.id.bg3);
		cancelButton=(Button)findViewById(R.id.bg5);
        // Every edit clears the message and recomputes the save label from the typed name.
        nameInput.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
                    logText.setText("");
                    updateSaveButton(s.toString());
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		privateRadio =(RadioButton)findViewById(R.id.prv);
		sharedRadio =(RadioButton)findViewById(R.id.shared);
        logText =findViewById(R.id.log);
        final EditText usernameInput =(EditText)findViewById(R.id.username);
        Intent intent = getIntent();
        // "replace" selects re-authorization of an existing entry; otherwise a non-null "name"
        // selects edit mode and null selects add mode.
        isReplace = intent.getBooleanExtra("replace", false);
        final String name = intent.getStringExtra("name");
        hasExistingName = name != null;
        savedUrl = "";
        folderPath = "/";
        String folder;
        // In edit and replace mode, user id, token and folder all come from the parsed saved URL;
        // in add mode they come from the intent extras.
        if(hasExistingName || isReplace) {
            String path = StorageUtils.getStorageUrl(name);
            savedUrl = path;
            ParsedUrl url = ParsedUrl.parse(path);
            userId = url.userId;
            accessToken = url.token;
            folder = url.folderPath;
            if ((url.flags & StorageConstants.FLAG_BIT28)!= 0) folderPath = folder;
        } else {
            accessToken = intent.getStringExtra("token");
            String user = intent.getStringExtra("user");
            userId = intent.getStringExtra("uid");
            usernameInput.setText(user);
            folder = null;
        }
        // A one-element array lets the background runnable hand the username to the second
        // runnable, since anonymous classes can only capture final locals.
        final String[] userName = new String[1];
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface di) {
                        AppUtils.runAsyncTask(new Runnable() {
                            @Override
                            public void run() {
                                // Any failure is swallowed, which leaves userName[0] null and may
                                // leave groups null; the second runnable reports the first as an
                                // access problem in edit and replace mode and the second as no
                                // group.
                                try {
                                    GraphClient client = AccountHelper.acquireTokenSilently(userId, true, AddMSOnedriveGroup.this, null);
                                    userName[0] = client.auth.username;
                                    groups = AccountHelper.getJoinedTeams(client);
                                    // Only replace mode takes the new token, which its save button
                                    // then writes into the returned URL.
                                    if (isReplace) accessToken = client.getAccessToken();
                                } catch (Exception ae) { }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.dismissQuietly(di);
                                String path;
                                if(hasExistingName || isReplace) {
                                    String n = userName[0];
                                    // Without a username the account could not be reached, so the
                                    // spinner stays disabled and group setup is skipped.
                                    if(n==null) {
                                        // access problem
                                        logText.setTextColor(getResources().getColor(R.color.warn_text));
                                        logText.setText(R.string.addnotoned);
                                        groupSpinner.setEnabled(false);
                                        return;
                                    } else {
                                        usernameInput.setText(n);
                                    }
                                } else {
                                    String dup;
                                    // In add mode, checks whether this account's personal drive is
                                    // already stored under some name.
                                    dup = StorageUtils.findStorageName(dup = buildUrl("ms5://", "/"));
                                    if (hasExistingName || dup==null) {
                                        logText.setText("");
                                    } else {
                                        logText.setTextColor(getResources().getColor(R.color.warn_text));
                                        logText.setText(getString(R.string.samestorage3).replace("{0}", dup));
                                    }
                                }
                                // A group folder splits into an empty first part and the group id;
                                // the private folder "/" has no separator and gives one part, so
                                // no group is preselected.
                                if (folder != null) {
                                    String[] parts = folder.split(StorageConstants.UNIT_SEPARATOR);
                                    if (parts.length > 1)
                                        path = parts[1];
                                    else
                                        path = null;
                                } else {
                                    path = null;
                                }
                                if(groups!=null) {
                                    final String[] cha = new String[groups.size()];
                                    int index=0;
                                    int sel=0;
                                    // Preselects the group whose id matches the saved one, falling
                                    // back to the first entry.
                                    for (Group r : groups) {
                                        cha[index] = r.displayName;
                                        if (r.id.equals(path)) sel = index;
                                        index++;
                                    }
                                    ArrayAdapter spinnerAdapter = new ArrayAdapter(AddMSOnedriveGroup.this, R.layout.simple_spinner, R.id.text1, cha);
                                    // Uses the same showLast theme check as the log colour below
                                    // to pick the dropdown layout.
                                    spinnerAdapter.setDropDownViewResource(((MainActivity.showLast & 0xff00) == 0x100) ? R.layout.simple_spinner_dropdown_w : R.layout.simple_spinner_dropdown);
                                    groupSpinner.setAdapter(spinnerAdapter);
                                    groupSpinner.setSelection(sel);
                                    // Only an entry saved as a group drive starts on the shared
                                    // radio with the spinner enabled.
                                    if (savedUrl.startsWith("ms6://")) {
                                        privateRadio.setChecked(false);
                                        sharedRadio.setChecked(true);
                                        groupSpinner.setEnabled(true);
                                    } else {
                                        groupSpinner.setEnabled(false);
                                    }
                                        groupSpinner.setOnItemSelectedListener(
                                                new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                        // The name here is the intent extra, null in add
                                                        // mode, where updateSaveButton returns early.
                                                        updateSaveButton(name);
                                                        updateStatus();
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> parent) {
                                                    }
                                                }
                                        );
                                } else {
                                    // no group
                                    groupSpinner.setEnabled(false);
                                    logText.setTextColor(getResources().getColor(R.color.warn_text));
                                    logText.setText(getString(R.string.group_notfound));
                                    if (savedUrl.startsWith("ms6://")) {
                                        privateRadio.setChecked(false);
                                        sharedRadio.setChecked(true);
                                    }
                                }
                            }
                        }, AddMSOnedriveGroup.this);
                    }
                }
                );
		// The username only shows the signed-in account and cannot be edited.
		lockField(usernameInput);
        usernameInput.setTextColor(getResources().getColor(R.color.mylightgrey4));
		if (hasExistingName) {
            nameInput.setTextColor(getResources().getColor(R.color.mylightgrey4));
        }
        garleLio = findViewById(R.id.garlelio);
        if(garleLio!=null) garleLio.setVisibility(View.VISIBLE);
		saveButton.setBackgroundResource(AppUtils.getCoverDrawableId());
        saveButton.setTextColor(AppUtils.getHighlightColor());
        logText.setTextColor(((MainActivity.showLast & 0xff00) == 0x100) ? getResources().getColor(R.color.mycharcol) : getResources().getColor(R.color.mylightgrey2));

		// Replace mode keeps the name and protocol fixed and only renews the token.
		if(isReplace) {
			((TextView)findViewById(R.id.title)).setText(getString(R.string.account_group) + ": " + getString(R.string.editoned)
                    + "("+getString(R.string.reauth)+")");
			nameInput.setText(name);
			lockField(nameInput);
            if(savedUrl.startsWith("ms6://")) {
                privateRadio.setEnabled(false);
                sharedRadio.setChecked(true);
            } else {
                privateRadio.setChecked(true);
                sharedRadio.setEnabled(false);
            }
			cancelButton.setText(R.string.cnl);
			cancelButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						finish();
					}
				});
			saveButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						Intent intent=new Intent();
						// Keeps the first record (prefix and folder) and the third (user id) of
						// the saved URL and inserts the new token between them.
						String[] path = savedUrl.split(StorageConstants.RECORD_SEPARATOR);
						intent.putExtra("url",path[0] + StorageConstants.RECORD_SEPARATOR + accessToken + StorageConstants.RECORD_SEPARATOR + path[2]);
						setResult(Activity.RESULT_OK,intent);
						finish();
					}
				});
            logText.setText(R.string.reauth_desc3);
		} else if(!hasExistingName) {
			((TextView)findViewById(R.id.title)).setText(getString(R.string.account_group)+": "+getString(R.string.addoned));
			// Add mode builds the folder from the selected group or "/", validates and stores the
			// entry, and returns its URL.
			saveButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
                        String prefix = getProtocol();
                        String resultUrl;
                        if (sharedRadio.isChecked()) {
                            // With the group option checked but no groups loaded, the click does
                            // nothing.
                            if(groups == null) return;
                            Group ch = groups.get(groupSpinner.getSelectedItemPosition());
                            resultUrl = validateAndSave(prefix, StorageConstants.UNIT_SEPARATOR + ch.id);
                        } else {
                            resultUrl = validateAndSave(prefix, "/");
                        }
                        if (resultUrl == null) return;
						Intent intent=new Intent();
						intent.putExtra("url",resultUrl);
						setResult(Activity.RESULT_OK,intent);
						finish();
					}
				});
			// In add mode cancel runs the same validation and storing, then finishes without
			// setting a result.
			cancelButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
                        String prefix = getProtocol();
                        String resultUrl;
                        if (sharedRadio.isChecked()) {
                            if(groups == null) return;
                            Group ch = groups.get(groupSpinner.getSelectedItemPosition());
                            resultUrl = validateAndSave(prefix, StorageConstants.UNIT_SEPARATOR + ch.id);
                        } else {
                            resultUrl = validateAndSave(prefix, "/");
                        }
                        if (resultUrl == null) return;
						finish();
					}
				});
		} else {
			((TextView)findViewById(R.id.title)).setText(getString(R.string.account_group)+": "+getString(R.string.editoned));
			nameInput.setText(name);
			lockField(nameInput);
			saveButton.setText(R.string.listup);
			// Edit mode returns the saved URL as is when protocol and folder are unchanged;
			// otherwise it asks for confirmation before changing the stored URL.
			saveButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
                        String prefix = getProtocol(), resultUrl, folderPath;
                        if (sharedRadio.isChecked()) {
                            if(groups == null) return;
                            Group ch = groups.get(groupSpinner.getSelectedItemPosition());
                            folderPath = StorageConstants.UNIT_SEPARATOR + ch.id;
                            resultUrl = buildUrl(prefix, folderPath);
                        } else {
                            folderPath = "/";
                            resultUrl = buildUrl(prefix, folderPath);
                        }
                        if (resultUrl == null) return;
						// Compares against the folderPath field from onCreate, not the local of
						// the same name.
						if (savedUrl.startsWith(prefix) && AddMSOnedriveGroup.this.folderPath.equals(folderPath)) {
                            Intent intent=new Intent();
                            intent.putExtra("url",savedUrl);
                            setResult(Activity.RESULT_OK,intent);
							finish();
						} else {
                            final String replacementUrl = resultUrl;
                            new MessageDialog(AddMSOnedriveGroup.this, (AddMSOnedriveGroup.this).getString(R.string.info),
                                    (AddMSOnedriveGroup.this).getString(R.string.modechanged).replace("{0}", name)) {
                                @Override
                                public void onConfirmed() {
                                    // After confirmation the entry is rewritten, the bookmark for
                                    // the old URL removed, and both new and old URLs returned so
                                    // the caller can swap them.
                                    StorageUtils.updateStorage(name, replacementUrl);
                                    ShareUtils.removeBookmark(AddMSOnedriveGroup.this, savedUrl);
                                    Intent intent=new Intent();
                                    intent.putExtra("url",replacementUrl);
                                    intent.putExtra("replaced", savedUrl);
                                    setResult(Activity.RESULT_OK,intent);
                                    finish();
                                }
                            }.resizeDialog();
						}
					}
				});
			cancelButton.setText(R.string.closefile);
			cancelButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						finish();
					}
				});
            logText.setText(R.string.editone_desc);
		}
        // Each radio listener unchecks the other one, so only one mode is active at a time.
        privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
						sharedRadio.setChecked(false);
						logText.setText("");
                        updateSaveButton(name);
                        updateStatus();
                        // Private mode needs no group, so the spinner is disabled.
                        groupSpinner.setEnabled(false);
                    }
                }
            });
        sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
						privateRadio.setChecked(false);
						logText.setText("");
                        updateSaveButton(name);
                        // The spinner is enabled only once groups have loaded; otherwise a
                        // no-group warning is shown.
                        if(groups != null) {
                            groupSpinner.setEnabled(true);
                            updateStatus();
                        } else {
                            logText.setTextColor(getResources().getColor(R.color.warn_text));
                            logText.setText(getString(R.string.group_notfound));
                        }
                    }
                }
            });
	}
    /**
     * Reloads the banner each time the window gains focus, and on focus loss cancels and drops the
     * manager so a later focus starts a new one.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            reloadGarleLio();
        } else {
            if(adManager!=null) {
                adManager.cancelPending();
                adManager = null;
            }
        }
    }
}
