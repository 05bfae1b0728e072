package my.garlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A cbz in the vertical and the horizontal scroll viewer, opened from the browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageScrollTest {
	private MainActivity main;

	/**
	 * Starts the browser with the viewer setting ani2 (1 vertical, 2 horizontal), keyboard paging
	 * on and the page order (3: split, left half first).
	 */
	private void startMain(int viewer, int pageOrder) throws Exception {
		ImageBooks.cbz(new File(TestApp.storage(), "book.cbz"));
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
				.putInt("ani2", viewer).putInt("keyboard", 1).putInt("pageorder", pageOrder).commit();
		// a new process has no folder open yet (statics outlive Robolectric's per-test storage)
		MainActivity.currentEntry = null;
		main = TestApp.startMain().get();
	}

	/** The page bitmap bound at row pos, or null while the row has none. */
	static Bitmap rowBitmap(RecyclerView list, int pos) {
		RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(pos);
		if (!(h instanceof ThumbnailViewHolder))
			return null;
		Drawable d = ((ThumbnailViewHolder) h).thumbnail.getDrawable();
		if (!(d instanceof BitmapDrawable))
			return null;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b == null || b.isRecycled() ? null : b;
	}

	/** The colour at the right edge of the page bound at row pos, or 0 while the row has none. */
	static int rowColor(RecyclerView list, int pos) {
		Bitmap b = rowBitmap(list, pos);
		return b == null ? 0 : ImageBooks.rightColor(b);
	}

	private static void key(Activity a, int code) {
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		TestApp.idle();
	}

	/** Waits until the viewer is at row and the row shows the colour of page. */
	private static void waitRow(RecyclerView list, java.util.function.IntSupplier position, int row, int page) {
		assertTrue("at row " + row + ", now " + position.getAsInt(), TestApp.waitFor(
				() -> position.getAsInt() == row && rowColor(list, row) == ImageBooks.COLORS[page], 10000));
	}

	private static void waitRow(RecyclerView list, java.util.function.IntSupplier position, int page) {
		waitRow(list, position, page, page);
	}

	@Test
	public void verticalViewerScrollsPageToPageAndReopensWhereItWasLeft() throws Exception {
		startMain(1, 0);
		Intent intent = ImageViewerTest.tapInBrowser(main, "book.cbz");
		assertEquals(ImageRecycleViewActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<ImageRecycleViewActivity> c = Robolectric.buildActivity(ImageRecycleViewActivity.class, intent).setup();
		ImageRecycleViewActivity a = c.get();
		assertTrue(TestApp.waitFor(() -> a.adapter != null && a.adapter.getItemCount() == 4, 10000));
		waitRow(a.recyclerView, a::getPosition, 0);
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		waitRow(a.recyclerView, a::getPosition, 1);
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		waitRow(a.recyclerView, a::getPosition, 2);
		c.pause().stop().destroy();
		assertTrue(MainActivity.lastFiles, MainActivity.lastFiles.startsWith("v3:" + new File(TestApp.storage(), "book.cbz").getAbsolutePath() + "\t2:"));

		ActivityController<ImageRecycleViewActivity> c2 = Robolectric.buildActivity(ImageRecycleViewActivity.class, intent).setup();
		ImageRecycleViewActivity b = c2.get();
		waitRow(b.recyclerView, b::getPosition, 2);
	}

	@Test
	public void horizontalViewerScrollsPageToPageAndReopensWhereItWasLeft() throws Exception {
		startMain(2, 0);
		Intent intent = ImageViewerTest.tapInBrowser(main, "book.cbz");
		assertEquals(ImageRecycleViewHorizontal.class.getName(), intent.getComponent().getClassName());
		ActivityController<ImageRecycleViewHorizontal> c = Robolectric.buildActivity(ImageRecycleViewHorizontal.class, intent).setup();
		ImageRecycleViewHorizontal a = c.get();
		assertTrue(TestApp.waitFor(() -> a.adapter != null && a.adapter.getItemCount() == 4, 10000));
		waitRow(a.recyclerView, a::getPosition, 0);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		waitRow(a.recyclerView, a::getPosition, 1);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		waitRow(a.recyclerView, a::getPosition, 2);
		c.pause().stop().destroy();
		assertTrue(MainActivity.lastFiles, MainActivity.lastFiles.startsWith("v3:" + new File(TestApp.storage(), "book.cbz").getAbsolutePath() + "\t2:"));

		ActivityController<ImageRecycleViewHorizontal> c2 = Robolectric.buildActivity(ImageRecycleViewHorizontal.class, intent).setup();
		ImageRecycleViewHorizontal b = c2.get();
		waitRow(b.recyclerView, b::getPosition, 2);
	}

	@Test
	public void fastSeekScreenMovesTheVerticalViewer() throws Exception {
		startMain(1, 0);
		ImageRecycleViewActivity a = Robolectric.buildActivity(ImageRecycleViewActivity.class,
				ImageViewerTest.tapInBrowser(main, "book.cbz")).setup().get();
		assertTrue(TestApp.waitFor(() -> a.adapter != null && a.adapter.getItemCount() == 4, 10000));
		waitRow(a.recyclerView, a::getPosition, 0);
		a.openFileManager();
		Intent seek = ImageViewerTest.nextStarted(a, FSRecycleImageActivity.class);
		ActivityController<FSRecycleImageActivity> fs = Robolectric.buildActivity(FSRecycleImageActivity.class, seek).setup();
		SeekBar bar = fs.get().findViewById(my.maru2.R.id.fastseek);
		bar.setProgress(2);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
		waitRow(a.recyclerView, a::getPosition, 2);
		assertEquals("p3.png", new File(((TextView) fs.get().findViewById(my.maru2.R.id.detailname)).getText().toString()).getName());
		fs.pause().stop().destroy();
	}

	@Test
	public void pastTheLastPageTheReadBookCanBeDeletedAndTheViewerCloses() throws Exception {
		startMain(1, 0);
		File book = new File(TestApp.storage(), "book.cbz");
		ImageRecycleViewActivity a = Robolectric.buildActivity(ImageRecycleViewActivity.class,
				ImageViewerTest.tapInBrowser(main, "book.cbz")).setup().get();
		assertTrue(TestApp.waitFor(() -> a.adapter != null && a.adapter.getItemCount() == 4, 10000));
		waitRow(a.recyclerView, a::getPosition, 0);
		// the setting "at the end of a book: offer to delete it"
		MainActivity.showDelete = 1;
		for (int i = 0; i < 8 && !a.closeInProgress; i++) {
			key(a, KeyEvent.KEYCODE_DPAD_DOWN);
			TestApp.waitFor(() -> a.closeInProgress, 200);
		}
		assertTrue("close flow started", a.closeInProgress);
		// the close prompt's delete button, then the confirmation
		ShadowDialog.getLatestDialog().findViewById(my.maru2.R.id.bg4).performClick();
		TestApp.idle();
		ShadowDialog.getLatestDialog().findViewById(my.maru2.R.id.bg3).performClick();
		assertTrue(TestApp.waitFor(a::isFinishing, 10000));
		assertFalse(book.exists());
		assertTrue(a.fileDeleted);
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("closed", false));
	}

	@Test
	public void verticalViewerInSplitModeShowsEachHalfAsARow() throws Exception {
		startMain(1, 3);
		ImageRecycleViewActivity a = Robolectric.buildActivity(ImageRecycleViewActivity.class,
				ImageViewerTest.tapInBrowser(main, "book.cbz")).setup().get();
		assertTrue(TestApp.waitFor(() -> a.adapter != null && a.adapter.getItemCount() == 8, 10000));
		assertTrue(TestApp.waitFor(() -> rowColor(a.recyclerView, 1) != 0, 10000));
		Bitmap left = rowBitmap(a.recyclerView, 0), right = rowBitmap(a.recyclerView, 1);
		assertEquals(android.graphics.Color.BLACK, ImageBooks.leftColor(left));
		assertEquals(ImageBooks.COLORS[0], ImageBooks.leftColor(right));
		assertEquals(ImageBooks.COLORS[0], ImageBooks.rightColor(right));
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		// row 2: the left half of page 1
		waitRow(a.recyclerView, a::getPosition, 2, 1);
		assertEquals(android.graphics.Color.BLACK, ImageBooks.leftColor(rowBitmap(a.recyclerView, 2)));
	}

	@Test
	public void leavingThePinScreenWithoutUnlockingClosesTheViewersStillLocked() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putString("lockpass", "1234").commit();
		startMain(2, 0);
		ImageRecycleViewHorizontal h = Robolectric.buildActivity(ImageRecycleViewHorizontal.class,
				ImageViewerTest.tapInBrowser(main, "book.cbz")).setup().get();
		assertFalse(h.unlocked);
		h.onActivityResult(100, Activity.RESULT_CANCELED, null);
		assertFalse("cancelled PIN unlocked the horizontal viewer", h.unlocked);
		assertTrue(h.isFinishing());

		startMain(1, 0);
		ImageRecycleViewActivity v = Robolectric.buildActivity(ImageRecycleViewActivity.class,
				ImageViewerTest.tapInBrowser(main, "book.cbz")).setup().get();
		assertFalse(v.unlocked);
		v.onActivityResult(100, Activity.RESULT_CANCELED, null);
		assertFalse("cancelled PIN unlocked the vertical viewer", v.unlocked);
		assertTrue(v.isFinishing());
		MainActivity.lockPass = null;
	}
}
