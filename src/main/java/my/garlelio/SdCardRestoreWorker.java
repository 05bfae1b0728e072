/*
 * Restores the SD card backup in the background from the volume at the chosen row index and writes
 * its message into the shared one-slot results array.
 */
package my.garlelio;

class SdCardRestoreWorker implements Runnable {
	final SdCardChoiceDialog choice;
	final String[] results;

	SdCardRestoreWorker(SdCardChoiceDialog choice, String[] results) {
		this.choice = choice;
		this.results = results;
	}

	@Override
	public void run() {
		ShareUtils.restoreSdcardBackup(choice.files.get(choice.selectedIndex).getAbsolutePath(), results, choice.completion.restoreDialog.activity);
	}
}
