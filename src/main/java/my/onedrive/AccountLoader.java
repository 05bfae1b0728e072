/*
 * Looks up the Dropbox account email for the activity's new credential off the UI thread. It then
 * posts UiUpdater to the UI thread to show the email and set up the buttons, or posts a warning if
 * anything throws. The activity's loading flag is cleared in every case, and until then
 * validateAndSave refuses to save.
 */
package my.onedrive;

import android.widget.EditText;

import app.archive.DropboxHelper;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import my.maru2.R;

class AccountLoader implements Runnable {
   final AddDropActivity activity;
   final DbxCredential session;
   final EditText usernameField;

   AccountLoader(AddDropActivity activity, DbxCredential session, EditText usernameField) {
      this.activity = activity;
      this.session = session;
      this.usernameField = usernameField;
   }

   public void run() {
      try {
         DropboxHelper.clearClient();
         DbxClientV2 client = DropboxHelper.createClient(session);
         // The email is stored on the activity before UiUpdater is posted, and UiUpdater reads it
         // there.
         activity.email = client.users().getCurrentAccount().getEmail();
         activity.runOnUiThread(new UiUpdater(this));
      } catch (Exception e) {
         // views may only be touched on the UI thread
         activity.runOnUiThread(new Runnable() {
            public void run() {
               activity.logView.setTextColor(activity.getResources().getColor(R.color.warn_text));
               activity.logView.setText(R.string.addnotdrop);
            }
         });
      } finally {
         activity.loading = false;
      }
   }
}
