/*
 * Lets the user add, re-authorize or edit a named storage entry for a cloud drive account, with
 * private, shared or public access. onCreate picks one of three modes from the launch Intent:
 * replace (extra "replace" true) re-saves a fixed name with a token passed in the Intent, add (no
 * "name" extra) creates a new entry, and edit (a name without replace) parses the stored URL and
 * can rewrite it after the user confirms. In each mode the stored URL is built by buildUrl from
 * the scheme of the checked radio button, a path, and the token and userId fields, and
 * StorageUtils is checked for clashing names and URLs. The caller gets the result as a "url"
 * extra, plus "replaced" when an existing URL was swapped out.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.archive.StorageConstants;
import my.garlelio.AdBannerManager;
import my.garlelio.MessageDialog;
import my.garlelio.AppUtils;
import my.garlelio.MainActivity;
import my.garlelio.ShareUtils;
import my.garlelio.StorageUtils;
import my.maru2.R;

public class AddMSOnedriveActivity extends Activity {
    /**
     * True when the Intent carried a "name" extra, that is, in both replace and edit modes.
     */
    boolean isExisting;
    /**
     * Set from the "replace" Intent extra; it takes priority over isExisting in every mode branch.
     */
    boolean isReplace;
    private EditText nameField;
    TextView logView;
    private EditText pathField;
    RadioButton privateRadio;
    RadioButton sharedRadio;
    RadioButton publicRadio;
    Button saveButton;
    Button closeButton;
    /**
     * Account credentials that buildUrl appends to every storage URL. In edit mode they are parsed
     * from the stored URL; otherwise they come from the "token" and "uid" Intent extras.
     */
    String token;
    String userId;
    /**
     * The stored URL being edited or replaced. It stays "" in add mode, so refreshStatus never
     * treats a new URL as the entry's own.
     */
    String originalUrl;
    /**
     * Path part of the original URL: "/" unless the entry was public, in which case it holds the
     * decoded share address. Edit mode compares against it to tell whether anything changed.
     */
    String folderPath;
    AdBannerManager adManager;
    ViewGroup adContainer;

    /**
     * In edit mode, shows the list-up label when the stored URL for name already uses the
     * currently selected scheme, and save-and-close otherwise. Add mode leaves the label
     * unchanged, and replace mode always shows save-and-close.
     */
    private void updateSaveButton(String name) {
        if (!isReplace) {
            if (!isExisting) return;
            String scheme = getStorageScheme();
            String url = StorageUtils.getStorageUrl(name);
            if (url != null && url.startsWith(scheme)) {
                this.saveButton.setText(R.string.listup);
                return;
            }
        }
        this.saveButton.setText(R.string.saveclose);
    }

    /**
     * Called by the text watcher with the current text of either the name or the path field. In
     * edit mode, text equal to folderPath restores the list-up label; any other text switches to
     * save-and-close.
     */
    private void updateButtonForName(String name) {
        if (!isReplace) {
            if (!isExisting || this.saveButton == null) return;
            if (name.equals(folderPath)) {
                this.saveButton.setText(R.string.listup);
                return;
            }
        }
        this.saveButton.setText(R.string.saveclose);
    }

    /**
     * Warns when the URL the current selection would produce is already stored under another name.
     * Public mode waits for a non-blank path, and the other modes always test the root path "/".
     */
    private void refreshStatus() {
        String scheme = getStorageScheme();
        String folderPath;
        if (scheme.equals("ms3://")) {
            folderPath = pathField.getText().toString();
            if (folderPath.trim().length() == 0) return;
        } else {
            folderPath = "/";
        }

        // No token means no URL can be built yet, so the status line is left unchanged.
        if (this.token == null) return;
        String url = buildUrl(scheme, folderPath);
        String name = StorageUtils.findStorageName(url);
        // A match that is the entry's own original URL is not a clash, so the warning is cleared.
        if (name == null || url.equals(this.originalUrl)) {
            this.logView.setText("");
        } else {
            this.logView.setTextColor(getResources().getColor(R.color.warn_text));
            this.logView.setText(getString(R.string.samestorage3).replace("{0}", name));
        }
    }

    // scheme and path, followed by the token and the user id, each preceded by the record separator
    private String buildUrl(String scheme, String folderPath) {
        return scheme + folderPath + StorageConstants.RECORD_SEPARATOR + this.token +
                StorageConstants.RECORD_SEPARATOR + this.userId;
    }

    /**
     * Hides the cursor and disables the field, so its value can be shown but not edited.
     */
    static void lockField(EditText field) {
        field.setCursorVisible(false);
        field.setEnabled(false);
    }

    /**
     * Validates the name and the URL, then writes the entry and returns its URL, or shows a
     * warning and returns null. Each caller stops on null and finishes only on success.
     */
    String saveStorage(String scheme, String folderPath) {
        String name = this.nameField.getText().toString();
        // The name must be non-blank and at most 8 characters. For example, "  " and "ninechars"
        // are both rejected with the same empty-field message.
        if (name.trim().length() == 0 || name.length() > 8) {
            this.logView.setTextColor(getResources().getColor(R.color.warn_text));
            this.logView.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name)));
            return null;
        }

        // Only a new entry may not reuse an existing name; edit and replace modes keep their own
        // name.
        if (!this.isExisting && StorageUtils.getStorageUrl(name) != null) {
            this.logView.setTextColor(getResources().getColor(R.color.warn_text));
            this.logView.setText(getString(R.string.samestorage));
            return null;
        }

        // Compared case-insensitively, so "USB" and "Usb" are rejected as well.
        if (name.equalsIgnoreCase("usb")) {
            this.logView.setTextColor(getResources().getColor(R.color.warn_text));
            this.logView.setText(getString(R.string.samestorage4).replace("{0}", name));
            return null;
        }

        String url = buildUrl(scheme, folderPath);
        String samename = StorageUtils.findStorageName(url);
        // An existing entry may keep a URL that is already stored; a new entry whose URL exists
        // under another name is refused with that name in the warning.
        if (this.isExisting || samename == null) {
            // Replace mode overwrites the entry under its current name, while the other modes add
            // one. The main storage list is refreshed after either write.
            if (isReplace) {
                StorageUtils.updateStorage(nameField.getText().toString(), url);
            } else {
                StorageUtils.addStorage(nameField.getText().toString(), url);
            }
            MainActivity.refreshStorages(this);
        } else {
            url = null;
            this.logView.setTextColor(getResources().getColor(R.color.warn_text));
            this.logView.setText(getString(R.string.samestorage3).replace("{0}", samename));
        }
        return url;
    }

    /**
     * Opens the help page through an ACTION_VIEW Intent, so whichever app handles the address
     * shows it.
     */
    public void goHelp(View v) {
        Intent webViewIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://help.example/onedrive"));
        webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(webViewIntent);
    }

    String getStorageScheme() {
        if (this.sharedRadio.isChecked()) {
            return "ms2://";
        } else if (this.publicRadio.isChecked()) {
            return "ms3://";
        }
        return "mso://";
    }

    /**
     * Cancels any pending banner before a new manager is created for the container, so only one
     * manager stays active. Nothing happens when the layout has no ad container.
     */
    public void reloadAd() {
        if (this.adContainer == null) return;
        if (this.adManager != null) this.adManager.cancelPending();
        this.adManager = AdBannerManager.getBannerForGroup(adContainer, this);
        this.adManager.resume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        AppUtils.applyTheme(this, true);

        {
            // Screens whose diagonal exceeds 10 use the inline-inflated layout, whose ad container
            // has a different id.
            double size = AppUtils.getScreenDiagonalExact(getWindowManager().getDefaultDisplay());
            int garleLioId;
            if (size > 10.0F) {
                setContentView(ShareUtils.inflateInlineLayout(R.layout.remote_settings2, this));
                garleLioId = R.id.garlelio2;
            } else {
                setContentView(R.layout.remote_settings2);
                garleLioId = R.id.garlelio;
            }
            this.adContainer = (ViewGroup) findViewById(garleLioId);
        }

        this.nameField = findViewById(R.id.name);
        this.nameField.requestFocus();
        this.saveButton = findViewById(R.id.bg3);
        this.closeButton = findViewById(R.id.bg5);

        // Shared by the name and path fields: any edit clears the status line and re-evaluates the
        // save button label for the new text.
        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable text) {
                logView.setText("");
                updateButtonForName(text.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        this.nameField.addTextChangedListener(textWatcher);
        this.privateRadio = findViewById(R.id.prv);
        this.sharedRadio = findViewById(R.id.shared);
        this.publicRadio = findViewById(R.id.pub);
        this.pathField = findViewById(R.id.pubaddr);
        this.pathField.addTextChangedListener(textWatcher);
        this.pathField.setHint("https://1drv.ms/...");
        this.logView = findViewById(R.id.log);
        final EditText usernameField = findViewById(R.id.username);
        intent = getIntent();
        this.isReplace = intent.getBooleanExtra("replace", false);
        final String name = intent.getStringExtra("name");
        this.isExisting = name != null;
        this.originalUrl = "";
        this.folderPath = "/";
        // Edit mode: the token and user id come from the stored URL instead of the Intent.
        if (this.isExisting && !isReplace) {
            this.originalUrl = StorageUtils.getStorageUrl(name);
            ParsedUrl parsed = ParsedUrl.parse(originalUrl);
            this.userId = parsed.userId;
            this.token = parsed.token;
            // A one-element array lets the background Runnable pass the username to the completion
            // Runnable, since anonymous classes may only capture effectively final locals.
            final String[] result = new String[1];
            final ParsedUrl parsed1 = parsed;
            AppUtils.runAsyncTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failed silent sign-in is swallowed and leaves result[0] null, which
                        // the completion Runnable reports as a warning.
                        GraphClient graphClient = AccountHelper.acquireTokenSilently(userId,
                                false, AddMSOnedriveActivity.this, null);
                        result[0] = graphClient.auth.username;
                    } catch (Exception ignored) {
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    String username = result[0];
                    if (username == null) {
                        logView.setTextColor(getResources().getColor(R.color.warn_text));
                        logView.setText(R.string.addnotoned);
                    } else usernameField.setText(username);
                    // Restores the radio state from the flags of the parsed URL. Shared takes
                    // precedence over public, and with neither flag set the layout's default state
                    // is left as is.
                    if ((parsed1.flags & StorageConstants.FLAG_SHARED) != 0) {
                        privateRadio.setChecked(false);
                        sharedRadio.setChecked(true);
                    } else if ((parsed1.flags & StorageConstants.FLAG_PUBLIC) != 0) {
                        publicRadio.setChecked(true);
                        privateRadio.setChecked(false);
                        pathField.setVisibility(View.VISIBLE);
                        // The stored path is kept decoded in folderPath and shown in the path
                        // field, so the edit-mode save handler can compare it with what the user
                        // enters.
                        folderPath = ShareUtils.decodeShareUrl(parsed1.folderPath);
                        pathField.setText(folderPath);
                    }
                }
            }, this);
        } else {
            // Add and replace modes take the credentials and display name straight from the launch
            // Intent.
            this.token = intent.getStringExtra("token");
            String user = intent.getStringExtra("user");
            this.userId = intent.getStringExtra("uid");
            usernameField.setText(user);
        }
        // The three listeners keep the radio buttons mutually exclusive by hand. The uncheck calls
        // they trigger fire again with b false and are ignored by the if.
        this.privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    sharedRadio.setChecked(false);
                    publicRadio.setChecked(false);
                    pathField.setVisibility(View.INVISIBLE);
                    logView.setText("");
                    updateSaveButton(name);
                    refreshStatus();
                }
            }
        });

        this.sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    privateRadio.setChecked(false);
                    publicRadio.setChecked(false);
                    pathField.setVisibility(View.INVISIBLE);
                    logView.setText("");
                    updateSaveButton(name);
                    refreshStatus();
                }
            }
        });

        this.publicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    privateRadio.setChecked(false);
                    sharedRadio.setChecked(false);
                    pathField.setVisibility(View.VISIBLE);
                    // Switching to public clears the path, so a stale address is never submitted.
                    pathField.setText("");
                    logView.setText("");
                    updateSaveButton(name);
                    refreshStatus();
                }
            }
        });

        lockField(usernameField);
        usernameField.setTextColor(getResources().getColor(R.color.mylightgrey4));
        // Greys the name text in edit and replace modes, where the name cannot be changed.
        if (isExisting || isReplace) {
            this.nameField.setTextColor(getResources().getColor(R.color.mylightgrey4));
        }
        if (this.adContainer != null) this.adContainer.setVisibility(View.VISIBLE);
        this.saveButton.setBackgroundResource(AppUtils.getCoverDrawableId());
        this.saveButton.setTextColor(AppUtils.getHighlightColor());
        // Masks the second byte of showLast: the charcoal colour is used only when that byte
        // equals 1 (256 = 0x0100), and light grey for every other value.
        if ((MainActivity.showLast & 0xff00) == 256) {
            this.logView.setTextColor(getResources().getColor(R.color.mycharcol));
        } else {
            this.logView.setTextColor(getResources().getColor(R.color.mylightgrey2));
        }
        // Replace mode: the name is fixed and the shared and public buttons are disabled, so the
        // user cannot select those schemes here.
        if (isReplace) {
            ((TextView) findViewById(R.id.title)).setText(getString(R.string.account_private) + ": " +
                    getString(R.string.editoned));
            lockField(this.nameField);
            this.nameField.setText(name);
            this.originalUrl = StorageUtils.getStorageUrl(name);
            this.sharedRadio.setEnabled(false);
            this.publicRadio.setEnabled(false);
            this.saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String scheme = getStorageScheme();
                    // Replace always saves the root path "/".
                    String url = saveStorage(scheme, "/");
                    if (url == null) return;
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    // "replaced" tells the caller which stored URL the new one supersedes.
                    intent.putExtra("replaced", originalUrl);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            this.closeButton.setText(R.string.cnl);
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            this.logView.setText(R.string.reauth_desc3);
        } else if (!isExisting) {
            ((TextView) findViewById(R.id.title)).setText(getString(R.string.account_private) + ": " +
                    getString(R.string.addoned));
            this.saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String scheme = getStorageScheme();
                    String folderIdOrPath;
                    // Public access requires a share address with the expected prefix; any other
                    // input shows the empty-field warning and keeps the screen open.
                    if (scheme.equals("ms3://")) {
                        folderIdOrPath = pathField.getText().toString();
                        if (!folderIdOrPath.startsWith("https://1drv.ms/")) {
                            logView.setText(getString(R.string.isempty2).replace("{0}",
                                    getString(R.string.folderid)));
                            return;
                        }
                    } else {
                        folderIdOrPath = "/";
                    }

                    // The entered address is converted by ShareUtils.toShareUrl before it becomes
                    // the path in the stored URL.
                    String url = saveStorage(scheme, ShareUtils.toShareUrl(folderIdOrPath));
                    if (url == null) return;

                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            // In add mode the close button also saves, but it finishes without setting a result,
            // so the caller gets no "url" extra.
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String scheme = getStorageScheme();
                    String folderIdOrPath;
                    if (scheme.equals("ms3://")) {
                        folderIdOrPath = pathField.getText().toString();
                        if (!folderIdOrPath.startsWith("https://1drv.ms/")) {
                            logView.setText(getString(R.string.isempty2).replace("{0}",
                                    getString(R.string.folderid)));
                            return;
                        }
                    } else {
                        folderIdOrPath = "/";
                    }

                    String url = saveStorage(scheme, ShareUtils.toShareUrl(folderIdOrPath));
                    if (url == null) return;
                    finish();
                }
            });
            // On opening the add screen, warns at once if the private root URL for these
            // credentials is already stored under another name.
            String sameStorage = StorageUtils.findStorageName(buildUrl("mso://", "/"));
            if (isExisting || sameStorage == null) {
                this.logView.setText("");
            } else {
                this.logView.setTextColor(getResources().getColor(R.color.warn_text));
                this.logView.setText(getString(R.string.samestorage3).replace("{0}", sameStorage));
            }
        } else {
            ((TextView) findViewById(R.id.title)).setText(getString(R.string.account_private) + ": " +
                    getString(R.string.editoned));
            this.nameField.setText(name);
            lockField(nameField);
            saveButton.setText(R.string.listup);
            this.saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String scheme = getStorageScheme();
                    String folderIdOrPath;
                    if (scheme.equals("ms3://")) {
                        folderIdOrPath = pathField.getText().toString();
                        if (!folderIdOrPath.startsWith("https://1drv.ms/")) {
                            logView.setText(getString(R.string.isempty2).replace("{0}",
                                    getString(R.string.folderid)));
                            return;
                        }
                    } else {
                        folderIdOrPath = "/";
                    }

                    // Same scheme and same path means nothing changed, so the original URL is
                    // returned without rewriting the entry.
                    if (originalUrl.startsWith(scheme) &&
                            folderPath.equals(folderIdOrPath)) {
                        Intent intent = new Intent();
                        intent.putExtra("url", originalUrl);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        final String finalFolderIdOrPath = folderIdOrPath;
                        new MessageDialog(AddMSOnedriveActivity.this, getString(R.string.info),
                                getString(R.string.modechanged).replace("{0}", name)) {
                            @Override
                            public void onConfirmed() {
                                String url = buildUrl(scheme, ShareUtils.toShareUrl(finalFolderIdOrPath));
                                StorageUtils.updateStorage(name, url);
                                ShareUtils.removeBookmark(AddMSOnedriveActivity.this, originalUrl);
                                Intent intent = new Intent();
                                intent.putExtra("url", url);
                                intent.putExtra("replaced", originalUrl);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }.resizeDialog();
                    }
                }
            });
            this.closeButton.setText(R.string.closefile);
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            this.logView.setText(R.string.editone_desc);
        }
    }

    /**
     * Ads run only while the window has focus; on loss of focus the pending request is cancelled
     * and the manager dropped, so reloadAd builds a new one next time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            reloadAd();
        } else {
            if (this.adManager != null) {
                this.adManager.cancelPending();
                this.adManager = null;
            }
        }
    }
}
