/*
 * Screen for adding, editing or re-authorising a Dropbox storage entry, with the mode taken from
 * the launching intent. Each entry is kept as a URL that buildUrl makes from a scheme picked by
 * three radio buttons, a folder, the auth key and the account email. In add mode a fresh
 * credential is read, and AccountLoader fetches the email in the background before UiUpdater
 * attaches the button handlers. In the other modes the email, key and flags are parsed from the
 * stored URL, and onCreate sets the handlers itself. validateAndSave is the shared check-and-store
 * step, and its non-null result goes back as the "url" extra.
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

import app.archive.DropboxHelper;
import app.archive.StorageConstants;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import my.garlelio.AdBannerManager;
import my.garlelio.AppUtils;
import my.garlelio.StorageUtils;
import my.garlelio.MainActivity;
import my.garlelio.MessageDialog;
import my.garlelio.ShareUtils;
import my.maru2.R;

public class AddDropActivity extends Activity {
   EditText addressField;
   TextView logView;
   /**
    * Account email, appended as the last field of every URL buildUrl makes. In add mode it first
    * comes from the intent and is then overwritten by AccountLoader.
    */
   String email;
   /**
    * Credential text prefixed with "v2:". In edit and replace modes it is the token parsed from
    * the stored URL.
    */
   String authKey;
   /**
    * Stored URL being edited or replaced. It is empty in add mode, so updateWarning flags any
    * match there.
    */
   String originalUrl;
   /**
    * Folder a public entry started with, decoded from its share URL. Otherwise it stays "/", the
    * same folder the other two schemes use.
    */
   String originalFolder;
   /**
    * True while AccountLoader runs; validateAndSave refuses to save until it is cleared.
    */
   boolean loading;
   boolean isEditing;
   boolean isReplace;
   Button confirmButton;
   Button cancelButton;
   RadioButton privateRadio;
   RadioButton sharedRadio;
   RadioButton publicRadio;
   ViewGroup adContainer;
   AdBannerManager adManager;
   private EditText nameField;

   /**
    * Called by the radio listeners. In edit mode the button reads as listing when the stored URL
    * for this name already starts with the newly selected scheme, and as save-and-close otherwise.
    * A name with no stored URL also gives save-and-close.
    */
   private void updateButtonLabel(String name) {
      if (isEditing) {
         String selectedScheme = getSelectedScheme();
         String storageUrl = StorageUtils.getStorageUrl(name);
         if (storageUrl != null && storageUrl.startsWith(selectedScheme)) {
            confirmButton.setText(R.string.listup);
         } else {
            confirmButton.setText(R.string.saveclose);
         }
      }
   }

   /**
    * Called from the text watcher shared by the name and address fields, so the name argument
    * holds the text of whichever field changed. The label becomes listing only when that text
    * equals originalFolder.
    */
   private void updateButtonForName(String name) {
      if (isEditing && confirmButton != null) {
         boolean isSame = name.equals(originalFolder);
         confirmButton.setText(isSame ? R.string.listup : R.string.saveclose);
      }
   }

   /**
    * Shows a duplicate-storage warning for the URL the current selection would build. It returns
    * early, leaving the log text as it is, when public is selected with a blank address or when no
    * auth key is known yet. A match equal to originalUrl is the entry being edited, so it is not
    * flagged.
    */
   private void updateWarning() {
      String folder;
      if (getSelectedScheme().equals("db3://")) {
         folder = addressField.getText().toString();
         if (folder.trim().length() == 0) {
            return;
         }
      } else {
         folder = "/";
      }
      if (authKey == null) {
         return;
      }
      String newUrl = buildUrl(getSelectedScheme(), folder, authKey);
      String conflict = StorageUtils.findStorageName(newUrl);
      if (conflict != null && !newUrl.equals(originalUrl)) {
         logView.setTextColor(getResources().getColor(R.color.warn_text));
         logView.setText(getString(R.string.samestorage3).replace("{0}", conflict));
      } else {
         logView.setText("");
      }
   }

   final String buildUrl(String scheme, String folder, String authKey) {
      String s = StorageConstants.RECORD_SEPARATOR;
      return scheme + folder + s + authKey + s + email;
   }

   /**
    * Disables the field and hides its cursor, so it stays visible but cannot be edited.
    */
   static void lockField(EditText field) {
      field.setCursorVisible(false);
      field.setEnabled(false);
   }

   /**
    * Checks the form and stores the entry, returning the new URL, or null after writing the reason
    * into logView. Checks run in order: still loading; name blank or over 8 characters (for
    * example "archive01", with 9, fails); name already taken when adding; the reserved name "usb"
    * in any letter case; and an existing storage with the same URL when adding. When isEditing is
    * set, both duplicate checks are skipped.
    */
   String validateAndSave(String scheme, String folderPath, String authKey) {
      if (loading) {
         if ((MainActivity.showLast & 0x0FF00) == 0x00100) {
            logView.setTextColor(getResources().getColor(R.color.mycharcol));
         } else {
            logView.setTextColor(getResources().getColor(R.color.mylightgrey2));
         }
         logView.setText(R.string.requestingauth);
         return null;
      }
      String name = nameField.getText().toString();
      if (name.trim().length() == 0 || name.length() > 8) {
         logView.setTextColor(getResources().getColor(R.color.warn_text));
         logView.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.storage_name)));
         return null;
      }
      if (!isEditing && StorageUtils.getStorageUrl(name) != null) {
         logView.setTextColor(getResources().getColor(R.color.warn_text));
         logView.setText(getString(R.string.samestorage));
         return null;
      }
      if (name.equalsIgnoreCase("usb")) {
         logView.setTextColor(getResources().getColor(R.color.warn_text));
         logView.setText(getString(R.string.samestorage4).replace("{0}", name));
         return null;
      }
      String newUrl = buildUrl(scheme, folderPath, authKey);
      String conflict = StorageUtils.findStorageName(newUrl);
      if (!isEditing && conflict != null) {
         logView.setTextColor(getResources().getColor(R.color.warn_text));
         logView.setText(getString(R.string.samestorage3).replace("{0}", conflict));
         return null;
      }
      // In replace mode, a pending path and name held in DropboxHelper take priority. Both are
      // cleared before use so they apply to this save only, the entry under the pending name is
      // rewritten, and its bookmark moves from the old path to the new URL. Otherwise the entry
      // under the typed name is rewritten, while add mode creates a new one.
      if (isReplace) {
         if (DropboxHelper.pendingPath != null && DropboxHelper.pendingName != null) {
            String oldPath = DropboxHelper.pendingPath;
            String oldName = DropboxHelper.pendingName;
            DropboxHelper.pendingName = null;
            DropboxHelper.pendingPath = null;
            StorageUtils.updateStorage(oldName, newUrl);
            ShareUtils.renameOrDeleteBookmark(this, oldPath, newUrl, true);
         } else {
            StorageUtils.updateStorage(name, newUrl);
         }
      } else {
         StorageUtils.addStorage(name, newUrl);
      }
      // The storage list is refreshed after every successful write, before the URL is returned.
      MainActivity.refreshStorages(this);
      return newUrl;
   }

   public void goHelp(View view) {
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://help.example/adddrop"));
      intent.setFlags(67174400);
      startActivity(intent);
   }

   String getSelectedScheme() {
      if (sharedRadio.isChecked()) {
         return "db2://";
      }
      if (publicRadio.isChecked()) {
         return "db3://";
      }
      return "dbx://";
   }

   /**
    * Cancels any pending banner request before taking a new manager, so only one is active.
    * Nothing happens when the layout has no ad container.
    */
   public void refreshAd() {
      if (adContainer != null) {
         if (adManager != null) {
            adManager.cancelPending();
         }
         adManager = AdBannerManager.getBannerForGroup(adContainer, this);
         adManager.resume();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppUtils.applyTheme(this, true);
      // Diagonals above 10.0 use the inline layout, whose ad container has a different id.
      if (AppUtils.getScreenDiagonalExact(getWindowManager().getDefaultDisplay()) > 10.0f) {
         setContentView(ShareUtils.inflateInlineLayout(R.layout.remote_settings2, this));
         adContainer = findViewById(R.id.garlelio2);
      } else {
         setContentView(R.layout.remote_settings2);
         adContainer = findViewById(R.id.garlelio);
      }
      nameField = findViewById(R.id.name);
      nameField.requestFocus();
      confirmButton = findViewById(R.id.bg3);
      cancelButton = findViewById(R.id.bg5);
      // One watcher serves both the name and address fields. Any edit clears the message and
      // updates the button label through updateButtonForName.
      TextWatcher watcher = new TextWatcher() {
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         public void afterTextChanged(Editable s) {
            logView.setText("");
            updateButtonForName(s.toString());
         }
      };
      nameField.addTextChangedListener(watcher);
      privateRadio = findViewById(R.id.prv);
      sharedRadio = findViewById(R.id.shared);
      publicRadio = findViewById(R.id.pub);
      addressField = findViewById(R.id.pubaddr);
      addressField.addTextChangedListener(watcher);
      addressField.setHint("https://www.dropbox.com/...");
      logView = findViewById(R.id.log);
      final EditText usernameField = findViewById(R.id.username);
      Intent intent = getIntent();
      isReplace = intent.getBooleanExtra("replace", false);
      String name = intent.getStringExtra("name");
      // A name extra selects edit mode; the originalUrl and originalFolder defaults below are what
      // add mode keeps.
      isEditing = name != null;
      originalUrl = "";
      originalFolder = "/";
      // Replace mode restores the email, key and scheme from the stored URL and disables the other
      // two radios, so the scheme cannot change during re-authorisation. For a public entry the
      // address field is shown filled with the decoded folder.
      if (isReplace) {
         originalUrl = StorageUtils.getStorageUrl(name);
         ParsedUrl parsed = ParsedUrl.parse(originalUrl);
         usernameField.setText(parsed.email);
         email = parsed.email;
         authKey = parsed.token;
         int flags = parsed.flags;
         if ((StorageConstants.FLAG_SHARED & flags) != 0) {
            privateRadio.setChecked(false);
            sharedRadio.setChecked(true);
            privateRadio.setEnabled(false);
            publicRadio.setEnabled(false);
         } else if ((flags & StorageConstants.FLAG_PUBLIC) != 0) {
            publicRadio.setChecked(true);
            privateRadio.setChecked(false);
            privateRadio.setEnabled(false);
            sharedRadio.setEnabled(false);
            addressField.setVisibility(0);
            originalFolder = ShareUtils.decodeShareUrl(parsed.folderPath);
            addressField.setText(originalFolder);
         } else {
            sharedRadio.setEnabled(false);
            publicRadio.setEnabled(false);
         }
      } else if (isEditing) {
         originalUrl = StorageUtils.getStorageUrl(name);
         ParsedUrl parsed = ParsedUrl.parse(originalUrl);
         usernameField.setText(parsed.email);
         email = parsed.email;
         authKey = parsed.token;
         int flags = parsed.flags;
         if ((StorageConstants.FLAG_SHARED & flags) != 0) {
            privateRadio.setChecked(false);
            sharedRadio.setChecked(true);
         } else if ((flags & StorageConstants.FLAG_PUBLIC) != 0) {
            publicRadio.setChecked(true);
            privateRadio.setChecked(false);
            addressField.setVisibility(0);
            originalFolder = ShareUtils.decodeShareUrl(parsed.folderPath);
            addressField.setText(originalFolder);
         }
      } else {
         // Add mode takes the email from the intent; AccountLoader later replaces it with the one
         // the account reports.
         email = intent.getStringExtra("email");
      }
      // The radios are kept mutually exclusive by hand: checking one unchecks the other two, whose
      // listeners then ignore the unchecked event.
      privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
               sharedRadio.setChecked(false);
               publicRadio.setChecked(false);
               addressField.setVisibility(View.INVISIBLE);
               logView.setText("");
               updateButtonLabel(name);
               updateWarning();
            }
         }
      });
      sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
               privateRadio.setChecked(false);
               publicRadio.setChecked(false);
               addressField.setVisibility(View.INVISIBLE);
               logView.setText("");
               updateButtonLabel(name);
               updateWarning();
            }
         }
      });
      // Choosing public shows and clears the address field, and clearing it also fires the shared
      // text watcher.
      publicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
               privateRadio.setChecked(false);
               sharedRadio.setChecked(false);
               addressField.setVisibility(View.VISIBLE);
               addressField.setText("");
               logView.setText("");
               updateButtonLabel(name);
               updateWarning();
            }
         }
      });
      // The username is display-only in every mode.
      lockField(usernameField);
      usernameField.setTextColor(getResources().getColor(R.color.mylightgrey4));
      if (isEditing || isReplace) {
         nameField.setTextColor(getResources().getColor(R.color.mylightgrey4));
      }
      if (adContainer != null) {
         adContainer.setVisibility(View.VISIBLE);
      }
      confirmButton.setBackgroundResource(AppUtils.getCoverDrawableId());
      confirmButton.setTextColor(AppUtils.getHighlightColor());
      // Only bits 8 to 15 of showLast decide the message colour.
      if ((MainActivity.showLast & 0x0FF00) == 0x00100) {
         logView.setTextColor(getResources().getColor(R.color.mycharcol));
      } else {
         logView.setTextColor(getResources().getColor(R.color.mylightgrey2));
      }
      if (isReplace) {
         TextView title = findViewById(R.id.title);
         title.setText(getString(R.string.editdrop) + "(" + getString(R.string.reauth) + ")");
         lockField(nameField);
         nameField.setText(name);
         // Re-authorisation saves with a key built from the credential Auth holds now rather than
         // the stored authKey, while the email still comes from the stored URL. The result carries
         // both the new URL and the replaced one.
         confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               String selectedScheme = getSelectedScheme();
               String folderPath;
               if (selectedScheme.equals("db3://")) {
                  folderPath = addressField.getText().toString();
                  // A public folder must be given as a link starting with the Dropbox web address.
                  // Anything else shows the empty-field message for the folder id and leaves the
                  // screen open.
                  if (!folderPath.startsWith("https://www.dropbox.com/")) {
                     logView.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.folderid)));
                     return;
                  }
               } else {
                  folderPath = "/";
               }
               String result = validateAndSave(selectedScheme, ShareUtils.toShareUrl(folderPath),
                       "v2:" + DropboxHelper.serializeCredential(Auth.getDbxCredential()));
               if (result == null) {
                  return;
               }
               Intent intent2 = new Intent();
               intent2.putExtra("url", result);
               intent2.putExtra("replaced", originalUrl);
               setResult(Activity.RESULT_OK, intent2);
               finish();
            }
         });
         cancelButton.setText(R.string.cnl);
         cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               finish();
            }
         });
         logView.setText(R.string.reauth_desc3);
      } else if (isEditing) {
         TextView title = findViewById(R.id.title);
         title.setText(R.string.editdrop);
         nameField.setText(name);
         lockField(nameField);
         logView.setText(R.string.editdrop_desc);
         confirmButton.setText(R.string.listup);
         // Edit mode saves only when the scheme or folder changed, and only after the user
         // confirms the mode-change dialog. Otherwise it returns the unchanged originalUrl without
         // writing anything.
         confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               String selectedScheme = getSelectedScheme();
               String folderPath;
               if (selectedScheme.equals("db3://")) {
                  folderPath = addressField.getText().toString();
                  if (!folderPath.startsWith("https://www.dropbox.com/")) {
                     logView.setText(getString(R.string.isempty2).replace("{0}", getString(R.string.folderid)));
                     return;
                  }
               } else {
                  folderPath = "/";
               }
               String folder = folderPath;
               if (!originalUrl.startsWith(selectedScheme) || !originalFolder.equals(folder)) {
                  new MessageDialog(AddDropActivity.this, getString(R.string.info),
                          getString(R.string.modechanged).replace("{0}", name)) {
                     public void onConfirmed() {
                        // Keeps the stored auth key, which is the second field of originalUrl as
                        // buildUrl lays it out, along with the current email. The bookmark of the
                        // old URL is removed, and both URLs go back to the caller.
                        String newUrl = buildUrl(selectedScheme, ShareUtils.toShareUrl(folder),
                                originalUrl.split(StorageConstants.RECORD_SEPARATOR)[1]);
                        StorageUtils.updateStorage(name, newUrl);
                        ShareUtils.removeBookmark(AddDropActivity.this, originalUrl);
                        Intent intent = new Intent();
                        intent.putExtra("url", newUrl);
                        intent.putExtra("replaced", originalUrl);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                     }
                  }.show();
               } else {
                  Intent intent = new Intent();
                  intent.putExtra("url", originalUrl);
                  setResult(Activity.RESULT_OK, intent);
                  finish();
               }
            }
         });
         cancelButton.setText(R.string.closefile);
         cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               finish();
            }
         });
      } else {
         TextView title = findViewById(R.id.title);
         title.setText(R.string.adddrop);
         logView.setText(R.string.please);
         // In add mode the key is built now from the credential Auth holds, and loading stays true
         // until AccountLoader's finally block clears it. The buttons get their handlers only from
         // UiUpdater, after a successful lookup.
         DbxCredential session = Auth.getDbxCredential();
         authKey = "v2:" + DropboxHelper.serializeCredential(session);
         loading = true;
         AppUtils.runInBackground(new AccountLoader(this, session, usernameField), this);
      }
   }

   /**
    * Ad requests follow window focus: a new banner is requested on gaining focus, and the pending
    * one is cancelled and dropped on losing it.
    */
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      if (hasFocus) {
         refreshAd();
      } else if (adManager != null) {
         adManager.cancelPending();
         adManager = null;
      }
   }
}
