package my.onedrive;

import my.garlelio.StorageUtils;
import my.maru2.R;

/**
 * UI-thread step after the email fetch. Buttons get their listeners only when an email arrived.
 */
class UiUpdater implements Runnable {
   final AccountLoader loader;

   UiUpdater(AccountLoader loader) {
      this.loader = loader;
   }

   public void run() {
      loader.activity.logView.setText("");
      if (loader.activity.email != null) {
         loader.usernameField.setText(loader.activity.email);
         loader.activity.confirmButton.setOnClickListener(new ConfirmClickListener(this));
         loader.activity.cancelButton.setOnClickListener(new RetryClickListener(this));
         // Checked against the private root, the scheme selected by default. isEditing is false on
         // this path, so a conflict always shows.
         String conflict = StorageUtils.findStorageName(loader.activity.buildUrl("dbx://", "/", loader.activity.authKey));
         if (!loader.activity.isEditing && conflict != null) {
            loader.activity.logView.setTextColor(loader.activity.getResources().getColor(R.color.warn_text));
            loader.activity.logView.setText(loader.activity.getString(R.string.samestorage3).replace("{0}", conflict));
         } else {
            loader.activity.logView.setText("");
         }
      } else {
         loader.activity.logView.setTextColor(loader.activity.getResources().getColor(R.color.warn_text));
         loader.activity.logView.setText(R.string.addnotdrop);
      }
   }
}
