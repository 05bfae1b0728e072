package my.garlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A cbz opened from the browser in the page viewer, its fast seek, crop and slideshow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
	private MainActivity main;
	private File cbz;

	@Before
	public void setUp() throws Exception {
		cbz = ImageBooks.cbz(new File(TestApp.storage(), "book.cbz"));
		// loose pages beside it: the storage folder is also a folder of images
		ImageBooks.folder(TestApp.storage());
		// a new process has no folder open yet (statics outlive Robolectric's per-test storage)
		MainActivity.currentEntry = null;
		main = TestApp.startMain().get();
	}

	static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the file's row in MainActivity's file list; returns the intent the app starts. */
	static Intent tapInBrowser(MainActivity main, String name) {
		View root = main.getWindow().getDecorView();
		assertTrue(name + " listed", TestApp.waitFor(() -> findText(root, name) != null, 10000));
		View row = findText(root, name);
		while (row != null && !row.hasOnClickListeners())
			row = (View) row.getParent();
		assertNotNull("row of " + name, row);
		row.performClick();
		return nextStarted(main, ImageViewActivity.class, ImageRecycleViewActivity.class, ImageRecycleViewHorizontal.class);
	}

	/**
	 * The next start of one of these screens; other screens started meanwhile (the menu screen
	 * MainActivity opens from onPrepareOptionsMenu) are passed over.
	 */
	static Intent nextStarted(Activity from, Class<?>... screens) {
		Intent[] found = new Intent[1];
		assertTrue("screen started", TestApp.waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null;)
				for (Class<?> screen : screens)
					if (i.getComponent().getClassName().equals(screen.getName()))
						found[0] = i;
			return found[0] != null;
		}, 10000));
		return found[0];
	}

	private ActivityController<ImageViewActivity> start(Intent intent) {
		assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ImageViewActivity> c = Robolectric.buildActivity(ImageViewActivity.class, intent).setup();
		c.windowFocusChanged(true);
		return c;
	}

	/** Waits until the viewer shows page (and half) with its colour at the bitmap's right edge. */
	static Bitmap waitShown(ImageViewView v, int page, int half) {
		boolean shown = TestApp.waitFor(() -> !v.isDecoding() && v.singleBitmap.bitmap != null && v.currentPage.page == page
				&& v.halfPart == half, 10000);
		assertTrue("page " + page + " half " + half + " shown, now " + v.currentPage.page + "/" + v.halfPart, shown);
		Bitmap b = v.singleBitmap.bitmap;
		if (half == 0 || half == 2)
			assertEquals("colour of page " + page, ImageBooks.COLORS[page], ImageBooks.rightColor(b));
		return b;
	}

	private static void tap(View v, float x) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		// the single tap is confirmed once the double-tap time has passed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void cbzTappedInTheBrowserShowsItsPagesAndTurnsThem() {
		ImageViewView v = start(tapInBrowser(main, "book.cbz")).get().viewer;
		assertEquals(4, v.content.size());
		Bitmap first = waitShown(v, 0, 0);
		assertEquals(Color.BLACK, ImageBooks.leftColor(first));
		tap(v, v.getWidth() - 10);
		waitShown(v, 1, 0);
		tap(v, v.getWidth() - 10);
		waitShown(v, 2, 0);
		tap(v, 10);
		waitShown(v, 1, 0);
	}

	@Test
	public void pdfTappedInTheBrowserShowsItsPagesAndTurnsThem() throws Exception {
		ImageBooks.pdf(new File(TestApp.storage(), "book.pdf"));
		MainActivity.currentEntry = null;
		MainActivity next = TestApp.startMain().get();
		ImageViewView v = start(tapInBrowser(next, "book.pdf")).get().viewer;
		assertEquals(3, v.content.size());
		assertEquals(Color.BLACK, ImageBooks.leftColor(waitShown(v, 0, 0)));
		tap(v, v.getWidth() - 10);
		waitShown(v, 1, 0);
		tap(v, v.getWidth() - 10);
		waitShown(v, 2, 0);
		// refining PDF pages (on by default), switched off in the image settings, redraws the open PDF
		ImageOptActivity opt = Robolectric.buildActivity(ImageOptActivity.class).setup().get();
		SettingsJobsTest.change(opt.findPreference("dorvitra_imageopt_refinepdf"), false);
		assertTrue(ImageViewActivity.instance.pendingOverlay);
	}

	@Test
	public void fastSeekMovesTheViewerToThePickedPage() {
		ImageViewActivity act = start(tapInBrowser(main, "book.cbz")).get();
		waitShown(act.viewer, 0, 0);
		act.openFileInfo();
		Intent seek = nextStarted(act, FSImageActivity.class);
		ActivityController<FSImageActivity> fs = Robolectric.buildActivity(FSImageActivity.class, seek).setup();
		SeekBar bar = fs.get().findViewById(my.maru2.R.id.fastseek);
		bar.setProgress(3);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
		waitShown(act.viewer, 3, 0);
		assertEquals("p10.png", new File(((TextView) fs.get().findViewById(my.maru2.R.id.detailname)).getText().toString()).getName());
		fs.get().cls(null);
		fs.pause().stop().destroy();
	}

	@Test
	public void cropFromTheCropScreenIsKeptWithTheFileAndComesBackOnReopen() {
		Intent intent = tapInBrowser(main, "book.cbz");
		ActivityController<ImageViewActivity> c = start(intent);
		ImageViewActivity act = c.get();
		int full = waitShown(act.viewer, 0, 0).getWidth();
		act.openCrop();
		Intent cropIntent = nextStarted(act, CropImageActivity.class);
		ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup();
		for (int i = 0; i < 10; i++)
			crop.get().plusL(null);
		crop.get().cls(null);
		crop.pause().stop().destroy();
		act.onActivityResult(12, Activity.RESULT_OK, null);
		assertEquals(10, CropImageActivity.cropLeft);
		assertTrue(TestApp.waitFor(() -> !act.viewer.isDecoding() && act.viewer.singleBitmap.bitmap != null
				&& act.viewer.singleBitmap.bitmap.getWidth() == full * 9 / 10, 10000));
		c.pause().stop().destroy();

		// another crop in the meantime; the file's own comes back with it
		CropImageActivity.cropLeft = 0;
		ImageViewActivity again = start(intent).get();
		Bitmap b = waitShown(again.viewer, 0, 0);
		assertEquals(10, CropImageActivity.cropLeft);
		assertEquals(full * 9 / 10, b.getWidth());
	}

	@Test
	public void slideshowFromItsDialogTurnsThePages() {
		ImageViewActivity act = start(tapInBrowser(main, "book.cbz")).get();
		waitShown(act.viewer, 0, 0);
		// the menu's slideshow item
		act.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("action", 12));
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar delay = dialog.findViewById(my.maru2.R.id.sb1);
		shadowOf(delay).getOnSeekBarChangeListener().onProgressChanged(delay, 0, true);
		assertEquals(1, MainActivity.slide & 0xff);
		dialog.findViewById(my.maru2.R.id.bg3).performClick();
		assertTrue(act.autoNext);
		for (int page = 1; page < 3; page++) {
			final int p = page;
			assertTrue("slide to page " + p, TestApp.waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
				return act.viewer.currentPage.page == p;
			}, 15000));
			waitShown(act.viewer, page, 0);
		}
	}

	@Test
	public void splitModeShowsBothHalvesBeforeTheNextPage() {
		ImageViewView v = start(tapInBrowser(main, "book.cbz")).get().viewer;
		waitShown(v, 0, 0);
		v.pageMode = 3;
		v.setView(ImageViewView.reloadCode);
		Bitmap left = waitShown(v, 0, 1);
		assertEquals(Color.BLACK, ImageBooks.leftColor(left));
		v.swipeNext();
		Bitmap right = waitShown(v, 0, 2);
		assertEquals(ImageBooks.COLORS[0], ImageBooks.leftColor(right));
		v.swipeNext();
		waitShown(v, 1, 1);
		v.swipePrev();
		waitShown(v, 0, 2);
	}

	@Test
	public void spreadModeShowsTwoPagesSideBySide() {
		ImageViewView v = start(tapInBrowser(main, "book.cbz")).get().viewer;
		waitShown(v, 0, 0);
		// order 1-2, 3-4 left to right
		v.pageMode = -3;
		v.setView(ImageViewView.reloadCode);
		assertTrue(TestApp.waitFor(() -> !v.isDecoding() && v.spreadPages.ready, 10000));
		assertEquals(0, v.spreadPages.sourceRegion.page);
		assertEquals(1, v.spreadPages.cropRegion.page);
		assertEquals(ImageBooks.COLORS[0], ImageBooks.rightColor(v.spreadPages.bitmap.bitmap));
		assertEquals(ImageBooks.COLORS[1], ImageBooks.rightColor(v.spreadPages.nextBitmap.bitmap));
		v.swipeNext();
		assertTrue(TestApp.waitFor(() -> !v.isDecoding() && v.spreadPages.ready && v.spreadPages.sourceRegion.page == 2, 10000));
		assertEquals(3, v.spreadPages.cropRegion.page);
	}

	@Test
	public void turningPastTheLastPageClosesTheBookAsRead() {
		ImageViewActivity act = start(tapInBrowser(main, "book.cbz")).get();
		waitShown(act.viewer, 0, 0);
		// the setting "at the end: close at once"
		MainActivity.showDelete = -1;
		act.viewer.openPage(3, 0);
		waitShown(act.viewer, 3, 0);
		act.viewer.swipeNext();
		assertTrue(act.isFinishing());
		Intent result = shadowOf(act).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(cbz.getAbsolutePath(), result.getStringExtra("file"));
		assertTrue(result.getBooleanExtra("closed", false));
	}

	@Test
	public void viewIntentFromAnotherAppOpensTheBookInTheViewer() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(cbz));
		ImageViewLauncher launcher = Robolectric.buildActivity(ImageViewLauncher.class, view).setup().get();
		assertTrue(TestApp.mustUpdateShown(launcher));
		launcher.reopenImage(false);
		ImageViewView v = start(nextStarted(launcher, ImageViewActivity.class)).get().viewer;
		assertEquals(4, v.content.size());
		waitShown(v, 0, 0);
	}

	@Test
	public void viewIntentForAMissingFileSaysItDoesNotExist() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(TestApp.storage(), "gone.png")));
		ImageViewLauncher launcher = Robolectric.buildActivity(ImageViewLauncher.class, view).setup().get();
		launcher.openImage(view, false);
		assertTrue(TestApp.waitFor(launcher::isFinishing, 10000));
		assertEquals(main.getString(my.maru2.R.string.nofile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reopeningLandsOnTheSavedPageAndHalf() {
		Intent intent = tapInBrowser(main, "book.cbz");
		ActivityController<ImageViewActivity> c = start(intent);
		ImageViewView v = c.get().viewer;
		waitShown(v, 0, 0);
		v.pageMode = 3;
		v.setView(ImageViewView.reloadCode);
		waitShown(v, 0, 1);
		v.openPage(2, 2);
		waitShown(v, 2, 2);
		c.pause().stop().destroy();

		ImageViewView again = start(intent).get().viewer;
		assertEquals(3, again.pageMode);
		waitShown(again, 2, 2);
	}

	/** Another app's images, by content uri with a display name only (as a gallery or mail app gives them). */
	public static class SharedImages extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "photo.png" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void imageSharedByContentUriOpensInTheViewer() {
		Uri uri = Uri.parse("content://test.images/7");
		Robolectric.buildContentProvider(SharedImages.class).create("test.images");
		byte[] png = ImageBooks.png(120, 80, Color.GREEN);
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png");
		ImageViewLauncher launcher = Robolectric.buildActivity(ImageViewLauncher.class, view).setup().get();
		assertTrue(TestApp.mustUpdateShown(launcher));
		launcher.reopenImage(false);
		ImageViewView v = start(nextStarted(launcher, ImageViewActivity.class)).get().viewer;
		assertEquals(1, v.content.size());
		assertTrue(TestApp.waitFor(() -> !v.isDecoding() && v.singleBitmap.bitmap != null, 10000));
		assertEquals(Color.GREEN, ImageBooks.rightColor(v.singleBitmap.bitmap));
		assertEquals(120, v.singleBitmap.bitmap.getWidth());
	}

	@Test
	public void imageTappedInTheBrowserOpensItsFolderAtIt() {
		Intent intent = tapInBrowser(main, "p2.png");
		ImageViewView v = start(intent).get().viewer;
		assertEquals(4, v.content.size());
		waitShown(v, 1, 0);
		v.swipeNext();
		waitShown(v, 2, 0);
		assertEquals("p3.png", v.content.getPagePath(v.currentPage));
	}

	@Test
	public void pageOrderPickedInTheViewerIsKeptForTheNextStart() throws Exception {
		ImageBooks.cbz(new File(TestApp.storage(), "other.cbz"));
		ActivityController<ImageViewActivity> c = start(tapInBrowser(main, "book.cbz"));
		ImageViewActivity act = c.get();
		waitShown(act.viewer, 0, 0);
		// page order menu: "split, left to right" (the paging already matches, so no guide shows)
		act.showPageOrderMenu();
		ListView items = ShadowDialog.getLatestDialog().findViewById(my.maru2.R.id.mylist);
		items.performItemClick(null, 4, 4);
		TestApp.idle();
		assertEquals(3, act.viewer.pageMode);
		waitShown(act.viewer, 0, 1);
		c.pause().stop().destroy();

		// a new process: settings come from what was saved
		MainActivity.pageOrderState = 0;
		MainActivity.currentEntry = null;
		MainActivity next = TestApp.startMain().get();
		ImageViewView v = start(tapInBrowser(next, "other.cbz")).get().viewer;
		assertEquals(3, v.pageMode);
		waitShown(v, 0, 1);
	}

	/** Whether the viewer's help screen (not the browser's) was started since the last call. */
	private static boolean viewerHelpStarted(Activity from) {
		boolean shown = false;
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
			shown |= i.getComponent().getClassName().equals(HelpActivity.class.getName())
					&& i.getIntExtra("src", 0) == my.maru2.R.drawable.help_image;
		return shown;
	}

	@Test
	public void viewerHelpShowsOnTheFirstStartOnly() throws Exception {
		Intent intent = tapInBrowser(main, "book.cbz");
		ActivityController<ImageViewActivity> c = start(intent);
		assertTrue(viewerHelpStarted(c.get()));
		c.pause().stop().destroy();

		// a new process: settings come from what was saved
		MainActivity.dialogFlags = 0;
		MainActivity.currentEntry = null;
		MainActivity next = TestApp.startMain().get();
		ImageViewActivity again = start(tapInBrowser(next, "book.cbz")).get();
		waitShown(again.viewer, 0, 0);
		assertFalse("help shown again", viewerHelpStarted(again));
	}

	@Test
	public void aPageThatCannotBeDecodedDoesNotStopTheBook() throws Exception {
		File broken = new File(TestApp.storage(), "broken.cbz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken))) {
			zip.putNextEntry(new ZipEntry("a.png"));
			zip.write(ImageBooks.png(200, 300, ImageBooks.COLORS[0]));
			zip.putNextEntry(new ZipEntry("b.png"));
			zip.write("not an image".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("c.png"));
			zip.write(ImageBooks.png(200, 300, ImageBooks.COLORS[2]));
			zip.closeEntry();
		}
		MainActivity.currentEntry = null;
		MainActivity next = TestApp.startMain().get();
		ImageViewView v = start(tapInBrowser(next, "broken.cbz")).get().viewer;
		waitShown(v, 0, 0);
		v.swipeNext();
		assertTrue(TestApp.waitFor(() -> !v.isDecoding() && v.currentPage.page == 1, 10000));
		assertEquals(null, v.singleBitmap.bitmap);
		v.swipeNext();
		waitShown(v, 2, 0);
	}
}
