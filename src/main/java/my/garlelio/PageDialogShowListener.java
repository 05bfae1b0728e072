package my.garlelio;

import android.content.DialogInterface;

class PageDialogShowListener implements DialogInterface.OnShowListener {
	final TextPageView page;
	final int lineIndex;
	final int position;
	final String word;
	
	PageDialogShowListener(TextPageView page, int lineIndex, int position, String word) {
		this.page = page;
		this.lineIndex = lineIndex;
		this.position = position;
		this.word = word;
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		// Document loading starts only once the dialog is visible and runs in the background;
		// DialogInitRunner dismisses the dialog.
		page.prepareDialog();
        
        AppUtils.runInBackground(new DialogInitRunner(this, dialog), page.activity);
	}
}
