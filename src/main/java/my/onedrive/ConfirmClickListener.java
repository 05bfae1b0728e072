package my.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import my.garlelio.ShareUtils;
import my.maru2.R;

class ConfirmClickListener implements View.OnClickListener {
   final UiUpdater updater;

   ConfirmClickListener(UiUpdater updater) {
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
      // The folder goes through toShareUrl before validateAndSave stores it with the activity's
      // authKey. A non-null result is returned to the caller as the "url" extra.
      String result = updater.loader.activity.validateAndSave(selectedScheme, ShareUtils.toShareUrl(folderPath), updater.loader.activity.authKey);
      if (result == null) {
         return;
      }
      Intent intent = new Intent();
      intent.putExtra("url", result);
      updater.loader.activity.setResult(Activity.RESULT_OK, intent);
      updater.loader.activity.finish();
   }
}
