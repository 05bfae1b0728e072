package my.garlelio;

/**
 * Ends the automatic move to the next file of the page image viewer, once no next file is left.
 */
class ReaderView {
	static void cancelAutoNext() {
		ImageViewView.autoNextMode = 0;
		if (ImageViewActivity.instance != null)
			ImageViewActivity.instance.autoNext = false;
	}
}
