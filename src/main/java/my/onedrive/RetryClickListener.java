/*
 * Handles the cancel button once the add-mode account lookup has succeeded, running the same
 * checks and save as ConfirmClickListener. A successful save finishes the activity without setting
 * a result. A failed check, including one while loading is still true, leaves the activity open
 * showing the message validateAndSave wrote.
 */
package my.onedrive;

import android.view.View;

import my.garlelio.ShareUtils;
import my.maru2.R;

class RetryClickListener implements View.OnClickListener {
   final UiUpdater updater;

   RetryClickListener(UiUpdater updater) {
      this.updater = updater;
   }

   public void onClick(View v) {
      String selectedScheme = updater.loader.activity.getSelectedScheme();
      String folderPath;
      if (selectedScheme.equals("db3://")) {
         folderPath = updater.loader.activity.addressField.getText().toString();
         if (!folderPath.startsWith("https://www.dropbox.com/")) {
            updater.loader.activity.logView.setText(updater.loader.activity.getString(R.string.isempty2).replace("{0}", updater.loader.activity.getString(R.string.folderid)));
            return;
         }
      } else {
         folderPath = "/";
      }
      if (updater.loader.activity.validateAndSave(selectedScheme, ShareUtils.toShareUrl(folderPath), updater.loader.activity.authKey) == null) {
         return;
      }
      updater.loader.activity.finish();
   }
}
