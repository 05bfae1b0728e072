package my.garlelio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The text reader jobs, each from the file browser: paged txt, scrolled txt, epub, read aloud. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextReaderTest {
	/** The app's statics outlive a test: each test's browser starts at its own device storage. */
	@Before
	public void freshProcess() {
		MainActivity.currentEntry = null;
		TextPageView.tts = null;
	}

	static File writeBook(File dir, String name) throws Exception {
		File f = new File(dir, name);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
			for (int i = 1; i <= 400; i++) w.write("Line " + i + ": the quick brown fox jumps over the lazy dog again and again.\n");
		}
		return f;
	}

	static final List<String> READERS = Arrays.asList(TextViewActivity.class.getName(), TextRecycleViewActivity.class.getName());

	/** Taps the file's row in the browser and returns the intent the browser started. */
	static Intent tapInBrowser(MainActivity main, File f) {
		FilesystemFragmentV21 fb = (FilesystemFragmentV21) MainActivity.fileBrowser;
		assertTrue(TestApp.waitFor(() -> fb.recyclerView.getChildCount() > 0, 5000));
		View row = null;
		for (int i = 0; i < fb.recyclerView.getChildCount(); i++) {
			View v = fb.recyclerView.getChildAt(i);
			android.widget.TextView label = v.findViewById(my.maru2.R.id.label);
			if (label != null && f.getName().contentEquals(label.getText())) row = v;
		}
		assertNotNull("row of " + f.getName(), row);
		row.performClick();
		return startedReader(main);
	}

	/** The reader intent main started (by a tap in the browser or on a search hit). */
	static Intent startedReader(MainActivity main) {
		ShadowActivity shadow = shadowOf(main);
		final Intent[] started = new Intent[1];
		assertTrue(TestApp.waitFor(() -> {
			ShadowActivity.IntentForResult r = shadow.getNextStartedActivityForResult();
			// the main menu (onPrepareOptionsMenu) and the first-run setup may come up on their own
			if (r != null && READERS.contains(r.intent.getComponent().getClassName())) started[0] = r.intent;
			return started[0] != null;
		}, 5000));
		return started[0];
	}

	static boolean laidOut(TextViewActivity a) {
		return a.textView != null && a.textView.lineSource != null && a.textView.getPageCount() > 1;
	}

	static void key(TextViewActivity a, int code) {
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Runs the main looper with its clock moving (page animations are timed) until the condition holds. */
	static boolean settle(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	static String topLine(TextViewActivity a) {
		return a.textView.lineSource.getText(a.textView.currentLine);
	}

	@Test
	public void txtFromBrowserShowsPagesTurnsKeepsPlaceAndBookmarks() throws Exception {
		File f = writeBook(TestApp.storage(), "book.txt");
		MainActivity main = TestApp.startMain().get();
		Intent intent = tapInBrowser(main, f);
		assertEquals(TextViewActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<TextViewActivity> c = Robolectric.buildActivity(TextViewActivity.class, intent).setup();
		TextViewActivity a = c.get();
		assertTrue(settle(() -> laidOut(a), 5000));
		TextViewView v = a.textView;
		int perPage = v.linesPerPage;
		assertEquals(0, v.getCurrentPage());
		assertTrue(topLine(a), topLine(a).startsWith("Line 1:"));

		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(settle(() -> v.getCurrentPage() == 1 && !v.flipping, 5000));
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(settle(() -> v.getCurrentPage() == 2 && !v.flipping, 5000));
		assertEquals(2 * perPage, v.currentLine);
		String page3 = topLine(a);
		assertFalse(page3.startsWith("Line 1:"));
		c.pause().stop().destroy();

		// reopened from the browser: the same page
		ActivityController<TextViewActivity> c2 = Robolectric.buildActivity(TextViewActivity.class, tapInBrowser(main, f)).setup();
		TextViewActivity b = c2.get();
		assertTrue(settle(() -> laidOut(b), 5000));
		assertEquals(2, b.textView.getCurrentPage());
		assertEquals(page3, topLine(b));

		// bookmark: the seek panel's add button lists the page's lines; the chosen one is stored
		b.menuButton2.performClick();
		Intent seek = shadowOf(b).getNextStartedActivityForResult().intent;
		FSTextActivity panel = Robolectric.buildActivity(FSTextActivity.class, seek).setup().windowFocusChanged(true).get();
		TestApp.idle();
		panel.addbook(null);
		Intent add = shadowOf(panel).getNextStartedActivityForResult().intent;
		AddBookActivity adder = Robolectric.buildActivity(AddBookActivity.class, add).setup().get();
		TestApp.idle();
		ListView rows = adder.findViewById(my.maru2.R.id.list);
		assertTrue(rows.getCount() > 1);
		shadowOf(rows).populateItems();
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		TestApp.idle();
		Dialog named = ShadowDialog.getLatestDialog();
		named.findViewById(my.maru2.R.id.bg3).performClick();
		TestApp.idle();
		String saved = main.getSharedPreferences("guelga-pref", 0).getString("bm-txt-" + f.getAbsolutePath(), null);
		assertNotNull(saved);

		// back on page 1, the bookmark in the panel's list leads to its page
		key(b, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(settle(() -> b.textView.getCurrentPage() == 1 && !b.textView.flipping, 5000));
		if ((MainActivity.expandInfo & 0xff00) != 0x0100) panel.expand(null);
		TestApp.idle();
		ListView marks = panel.getListView();
		assertEquals(1, marks.getCount());
		shadowOf(marks).populateItems();
		marks.performItemClick(marks.getChildAt(0), 0, 0);
		assertTrue(settle(() -> b.textView.getCurrentPage() == 2, 5000));
	}

	/** Laid out with no layout still running on the app's worker threads (open, then resize). */
	static boolean laidOut(TextRecycleViewActivity a) {
		ThreadPoolExecutor workers = AppUtils.executor;
		boolean done = workers == null || workers.getActiveCount() == 0 && workers.getQueue().isEmpty();
		// what the finished work posted to the UI thread
		TestApp.idle();
		return done && a.textLines != null && a.textLines.cacheSize() > 0 && a.pageCount > 2 && a.recyclerView.getChildCount() > 0;
	}

	@Test
	public void txtWithScrollSettingScrollsAndKeepsPlace() throws Exception {
		File f = writeBook(TestApp.storage(), "scroll.txt");
		MainActivity main = TestApp.startMain().get();
		MainActivity.paging2 |= 0x100000;
		Intent intent = tapInBrowser(main, f);
		assertEquals(TextRecycleViewActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<TextRecycleViewActivity> c = Robolectric.buildActivity(TextRecycleViewActivity.class, intent).setup();
		TextRecycleViewActivity a = c.get();
		assertTrue(settle(() -> laidOut(a), 5000));
		assertEquals(0, a.currentPageIndex());
		assertTrue(a.textLines.getText(0).startsWith("Line 1:"));

		// a drag of two and a quarter screens
		a.recyclerView.scrollBy(0, a.recyclerView.getHeight() * 9 / 4);
		TestApp.idle();
		int page = a.currentPageIndex();
		assertEquals(2, page);
		assertEquals(page * a.linesPerPage, a.currentLine);
		String top = a.textLines.getText(a.currentLine);
		c.pause().stop().destroy();

		ActivityController<TextRecycleViewActivity> c2 = Robolectric.buildActivity(TextRecycleViewActivity.class, tapInBrowser(main, f)).setup();
		TextRecycleViewActivity b = c2.get();
		assertTrue(settle(() -> laidOut(b) && b.currentPageIndex() > 0, 5000));
		assertEquals(page, b.currentPageIndex());
		assertEquals(top, b.textLines.getText(b.currentLine));
	}

	static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	static void put(ZipOutputStream zip, String name, String text) throws Exception {
		put(zip, name, text.getBytes("UTF-8"));
	}

	static String xhtml(String title, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
				+ "</title></head><body>" + body + "</body></html>";
	}

	/** A zip with the epub's stored mimetype first and its container naming OEBPS/content.opf. */
	static ZipOutputStream epubZip(File f) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		byte[] mime = "application/epub+zip".getBytes("US-ASCII");
		ZipEntry m = new ZipEntry("mimetype");
		m.setMethod(ZipEntry.STORED);
		m.setSize(mime.length);
		CRC32 crc = new CRC32();
		crc.update(mime);
		m.setCrc(crc.getValue());
		zip.putNextEntry(m);
		zip.write(mime);
		zip.closeEntry();
		put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		return zip;
	}

	static byte[] png(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** An epub 2 book: cover page with a 60x90 red PNG, two chapters, an NCX with a nested entry. */
	static File writeEpub(File dir, String name) throws Exception {
		File f = new File(dir, name);
		try (ZipOutputStream zip = epubZip(f)) {
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\"><dc:title>Made Here</dc:title>"
					+ "<dc:creator opf:role=\"aut\">Ann Author</dc:creator><dc:identifier id=\"id\">made-1</dc:identifier><dc:language>en</dc:language>"
					+ "<meta name=\"cover\" content=\"cover-img\"/></metadata><manifest>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "<item id=\"cover-img\" href=\"cover.png\" media-type=\"image/png\"/>"
					+ "<item id=\"cover\" href=\"cover.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"ch2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"cover\"/><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
					+ "<head><meta name=\"dtb:uid\" content=\"made-1\"/></head><docTitle><text>Made Here</text></docTitle><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"ch1.xhtml\"/>"
					+ "<navPoint id=\"n11\" playOrder=\"2\"><navLabel><text>Part A</text></navLabel><content src=\"ch1.xhtml#a\"/></navPoint></navPoint>"
					+ "<navPoint id=\"n2\" playOrder=\"3\"><navLabel><text>Chapter Two</text></navLabel><content src=\"ch2.xhtml\"/></navPoint>"
					+ "</navMap></ncx>");
			put(zip, "OEBPS/cover.png", png(60, 90, Color.RED));
			put(zip, "OEBPS/cover.xhtml", xhtml("Cover", "<div><img src=\"cover.png\" alt=\"cover\"/></div>"));
			put(zip, "OEBPS/ch1.xhtml", xhtml("One", "<h1 id=\"a\">Chapter One</h1><p>The first chapter begins here.</p><p>It has two paragraphs.</p>"));
			put(zip, "OEBPS/ch2.xhtml", xhtml("Two", "<h1>Chapter Two</h1><p>The second chapter ends the book.</p>"));
		}
		return f;
	}

	@Test
	public void epubMadeHereOpensWithChaptersTocAndCover() throws Exception {
		File f = writeEpub(TestApp.storage(), "made.epub");
		MainActivity main = TestApp.startMain().get();
		Intent intent = tapInBrowser(main, f);
		assertEquals(TextViewActivity.class.getName(), intent.getComponent().getClassName());
		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, intent).setup().get();
		assertTrue(settle(() -> a.textView != null && a.textView.document != null && a.textView.getPageCount() > 0, 5000));
		assertTrue(a.isEpub);
		DocumentSource book = a.textView.document;
		// the cover page shows the cover image
		assertEquals(1, book.getType());
		PageSource.DecodedPage coverPage = book.getDecodedPage();
		assertEquals(60, coverPage.bitmap.getWidth());
		assertEquals(90, coverPage.bitmap.getHeight());
		assertEquals(Color.RED, coverPage.bitmap.getPixel(30, 45));

		// the next page is the first chapter's text
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(settle(() -> a.textView.document.getType() == 2 && a.textView.lineSource != null && a.textView.lineSource.cacheSize() > 0, 5000));
		assertEquals("Chapter One", topLine(a).trim());

		// the table of contents in the seek panel, with its nested entry, leads to chapter two
		a.menuButton2.performClick();
		FSTextActivity panel = Robolectric.buildActivity(FSTextActivity.class, shadowOf(a).getNextStartedActivityForResult().intent)
				.setup().windowFocusChanged(true).get();
		TestApp.idle();
		if ((MainActivity.expandInfo & 0xff00) != 0x0200) panel.expand2(null);
		TestApp.idle();
		ListView toc = panel.getListView();
		ArrayList<String> titles = new ArrayList<>();
		for (int i = 0; i < toc.getCount(); i++) titles.add(toc.getItemAtPosition(i).toString().split("\t")[1]);
		assertEquals(Arrays.asList("Chapter One", "Part A", "Chapter Two"), titles);
		shadowOf(toc).populateItems();
		toc.performItemClick(toc.getChildAt(2), 2, 2);
		assertTrue(settle(() -> a.textView.lineSource.cacheSize() > 0 && "Chapter Two".equals(topLine(a).trim()), 5000));
	}

	private static Bitmap frame;

	/** Draws the window as the display would; true. */
	static boolean drawn(android.app.Activity a) {
		View root = a.getWindow().getDecorView();
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
			frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(frame));
		return true;
	}

	/** Opens the reader's menu, taps the item and hands the menu's answer back to the reader. */
	static void menuItem(TextViewActivity a, int id) {
		a.menuButton.performClick();
		Intent menuIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).clearNextStartedActivities();
		assertEquals(V14MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		V14MenuActivity menu = Robolectric.buildActivity(V14MenuActivity.class, menuIntent).setup().get();
		TestApp.idle();
		View item = menu.findViewById(id);
		assertEquals(View.VISIBLE, item.getVisibility());
		item.performClick();
		assertTrue(menu.isFinishing());
		shadowOf(a).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		TestApp.idle();
	}

	/** Starts reading aloud from the reader's menu; the engine once it speaks. */
	static TextToSpeech readAloud(TextViewActivity a) {
		// the engine speaks US English
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		// the menu style whose menu holds find, read aloud and slideshow
		MainActivity.menuButton = MainActivity.menuButton & ~0xff00 | 0x200;

		menuItem(a, my.maru2.R.id.ttsId);
		// the engine is created on a worker thread; the host reports it ready
		assertTrue(settle(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 5000));
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// the reader hands the page to the engine when it draws: the host draws its frames
		assertTrue(settle(() -> drawn(a) && shadowOf(engine).getLastSpokenText() != null, 5000));
		assertTrue(a.readAloud);
		return engine;
	}

	@Test
	public void readAloudFromMenuSpeaksThePageAndStops() throws Exception {
		File f = writeBook(TestApp.storage(), "aloud.txt");
		MainActivity main = TestApp.startMain().get();
		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, tapInBrowser(main, f)).setup().get();
		assertTrue(settle(() -> laidOut(a), 5000));
		TextToSpeech engine = readAloud(a);
		assertTrue(shadowOf(engine).getLastSpokenText(), shadowOf(engine).getLastSpokenText().startsWith("Line 1 "));

		menuItem(a, my.maru2.R.id.ttsId);
		assertFalse(a.readAloud);
		assertTrue(shadowOf(engine).isStopped());
	}

	/**
	 * With the media-button option on, reading aloud takes the headset's play/pause key through
	 * the media session: a press pauses, the next resumes.
	 */
	@Test
	public void headsetKeyPausesAndResumesReadingAloud() throws Exception {
		File f = writeBook(TestApp.storage(), "headset.txt");
		MainActivity main = TestApp.startMain().get();
		MainActivity.textOptions |= 0x20000;
		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, tapInBrowser(main, f)).setup().get();
		assertTrue(settle(() -> laidOut(a), 5000));
		readAloud(a);
		assertNotNull(a.mediaButtonHandler);
		// the system hands the key to the session's callback
		java.lang.reflect.Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
		impl.setAccessible(true);
		Object session = impl.get(a.mediaButtonHandler.session);
		java.lang.reflect.Method callback = session.getClass().getMethod("getCallback");
		callback.setAccessible(true);
		MediaSessionCompat.Callback keys = (MediaSessionCompat.Callback) callback.invoke(session);
		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertTrue(keys.onMediaButtonEvent(press));
		assertFalse(a.readAloud);
		keys.onMediaButtonEvent(press);
		assertTrue(settle(() -> a.readAloud, 5000));
	}

	/** A long press on the page does the stored long-press action: by default the reader's menu. */
	@Test
	public void longPressOnThePageOpensTheMenu() throws Exception {
		File f = writeBook(TestApp.storage(), "press.txt");
		MainActivity main = TestApp.startMain().get();
		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, tapInBrowser(main, f)).setup().get();
		assertTrue(settle(() -> laidOut(a), 5000));
		assertEquals(32, MainActivity.longClickText);
		Dialog before = ShadowDialog.getLatestDialog();
		long t = SystemClock.uptimeMillis();
		a.textView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertNotSame(before, menu);
		assertTrue(menu.isShowing());
		assertTrue(((ListView) menu.findViewById(my.maru2.R.id.mylist)).getCount() > 0);
	}

	/** An epub whose container names a missing package document ends in "cannot be shown". */
	@Test
	public void brokenEpubEndsInCannotBeShown() throws Exception {
		File f = new File(TestApp.storage(), "broken.epub");
		try (ZipOutputStream zip = epubZip(f)) {
			put(zip, "OEBPS/ch1.xhtml", xhtml("One", "<p>No package names this.</p>"));
		}
		MainActivity main = TestApp.startMain().get();
		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, tapInBrowser(main, f)).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(main.getString(my.maru2.R.string.cannotview), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Search page, mode "file name and content": a hit 180 lines into a file opens the paged and the
	 * scroll reader on the page that holds its line.
	 */
	@Test
	public void contentSearchHitOpensTheReadersAtItsLine() throws Exception {
		writeBook(TestApp.storage(), "hits.txt");
		MainActivity main = TestApp.startMain().get();
		MainActivity.viewPager.setCurrentItem(2);
		SearchFragment s = (SearchFragment) MainActivity.searchFragment;
		TestApp.idle();
		// mode "file name and content"
		s.conditionSpinner.setSelection(1);
		TestApp.idle();
		s.searchText.setText("Line 181:");
		s.getView().findViewById(my.maru2.R.id.research).performClick();
		// the hit's row, under its file's row
		assertTrue(TestApp.waitFor(() -> s.results.stream().anyMatch(item -> item.getType() == 100), 10000));
		int at = -1;
		for (int i = 0; i < s.results.size(); i++)
			if (s.results.get(i).getType() == 100) at = i;
		androidx.recyclerview.widget.RecyclerView list = s.getView().findViewById(my.maru2.R.id.list);
		list.scrollToPosition(at);
		TestApp.idle();
		View hit = list.findViewHolderForAdapterPosition(at).itemView;

		hit.performClick();
		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, startedReader(main)).setup().get();
		assertTrue(settle(() -> laidOut(a) && a.textView.getCurrentPage() > 0, 5000));
		List<String> page = new ArrayList<>();
		for (int i = a.textView.currentLine; i < a.textView.currentLine + a.textView.linesPerPage; i++) page.add(a.textView.lineSource.getText(i));
		assertTrue(page.toString(), page.stream().anyMatch(l -> l.startsWith("Line 181:")));

		MainActivity.paging2 |= 0x100000;
		hit.performClick();
		TextRecycleViewActivity b = Robolectric.buildActivity(TextRecycleViewActivity.class, startedReader(main)).setup().get();
		assertTrue(settle(() -> laidOut(b) && b.currentPageIndex() > 0, 5000));
		page.clear();
		for (int i = b.currentLine; i < b.currentLine + b.linesPerPage; i++) page.add(b.textLines.getText(i));
		assertTrue(page.toString(), page.stream().anyMatch(l -> l.startsWith("Line 181:")));
	}
}
