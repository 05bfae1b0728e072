package my.garlelio;

import static my.garlelio.TextReaderTest.drawn;
import static my.garlelio.TextReaderTest.laidOut;
import static my.garlelio.TextReaderTest.menuItem;
import static my.garlelio.TextReaderTest.settle;
import static my.garlelio.TextReaderTest.tapInBrowser;
import static my.garlelio.TextReaderTest.topLine;
import static my.garlelio.TextReaderTest.writeBook;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The rules the text reader jobs rest on: search case, charset detection, the editor's charset and
 * BOM, the PIN pad before a shared file, epub CSS and inline images, spoken signs, the scroll
 * reader's speech dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRulesTest {
	@Before
	public void freshProcess() {
		MainActivity.currentEntry = null;
		TextPageView.tts = null;
	}

	static TextViewActivity openFromBrowser(File f) {
		MainActivity main = TestApp.startMain().get();
		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, tapInBrowser(main, f)).setup().get();
		assertTrue(settle(() -> a.textView.lineSource != null && a.textView.lineSource.cacheSize() > 0 && a.textView.getPageCount() > 0, 5000));
		return a;
	}

	/** The search screen's "ignore case" box is bit 0x80000 clear; set, the reader matches case. */
	@Test
	public void searchIgnoresCaseOnlyWithTheBoxTicked() throws Exception {
		TextViewActivity a = openFromBrowser(writeBook(TestApp.storage(), "find.txt"));
		// the menu style whose menu holds find, read aloud and slideshow
		MainActivity.menuButton = MainActivity.menuButton & ~0xff00 | 0x200;
		menuItem(a, my.maru2.R.id.textSearchId);
		// asked which search: the one within the text
		ShadowDialog.getLatestDialog().findViewById(my.maru2.R.id.bg3).performClick();
		TestApp.idle();
		Intent si = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), si.getComponent().getClassName());
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, si).setup().get();
		TestApp.idle();
		assertTrue(search.ignoreCaseBox.isChecked());

		search.searchInput.setText("LINE 250:");
		search.searchNext(null);
		TestApp.idle();
		int page = a.textView.getCurrentPage();
		int hit = a.textView.hitStartLine;
		assertTrue(page > 0);
		assertTrue(hit >= a.textView.currentLine && hit < a.textView.currentLine + a.textView.linesPerPage);
		assertTrue(a.textView.lineSource.getText(hit).startsWith("Line 250:"));

		search.ignoreCaseBox.setChecked(false);
		assertEquals(0x80000, MainActivity.fileOpt & 0x80000);
		search.searchInput.setText("LINE 300:");
		search.searchNext(null);
		TestApp.idle();
		assertEquals(page, a.textView.getCurrentPage());
		search.searchInput.setText("Line 300:");
		search.searchNext(null);
		TestApp.idle();
		assertTrue(a.textView.getCurrentPage() > page);
	}

	/** The whole-file search (SearchActivity2) with "ignore case" ticked finds the lines in other case. */
	@Test
	public void wholeFileSearchIgnoresCaseWithTheBoxTicked() throws Exception {
		File f = new File(TestApp.storage(), "cargo.txt");
		writeBytes(f, "CARGO one\nLine two\nThe CARGO ship\nLine four\nlast CARGO\n".getBytes("UTF-8"));
		SearchActivity2 search = searchWholeFile(f, "Cargo");
		assertTrue(settle(() -> search.results.size() == 3, 5000));
	}

	/**
	 * Opens f from the browser and runs the reader menu's whole-file search for text, after
	 * checking that "ignore case" is ticked.
	 */
	private static SearchActivity2 searchWholeFile(File f, String text) {
		TextViewActivity a = openFromBrowser(f);
		MainActivity.menuButton = MainActivity.menuButton & ~0xff00 | 0x200;
		menuItem(a, my.maru2.R.id.textSearchId);
		// asked which search: the whole file
		ShadowDialog.getLatestDialog().findViewById(my.maru2.R.id.bg5).performClick();
		TestApp.idle();
		Intent si = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity2.class.getName(), si.getComponent().getClassName());
		SearchActivity2 search = Robolectric.buildActivity(SearchActivity2.class, si).setup().get();
		assertTrue(search.ignoreCaseBox.isChecked());
		search.searchInput.setText(text);
		search.searchAll(null);
		return search;
	}

	/** Ignore case ticked, the whole-file search reports a match in other case before an exact one too. */
	@Test
	public void wholeFileSearchIgnoringCaseKeepsEarlierOtherCaseMatch() throws Exception {
		File f = new File(TestApp.storage(), "cargo2.txt");
		writeBytes(f, "CARGO and Cargo\n".getBytes("UTF-8"));
		SearchActivity2 search = searchWholeFile(f, "Cargo");
		assertTrue(settle(() -> search.results.size() == 2, 5000));
		assertEquals(0, search.results.get(0).index);
		assertEquals(10, search.results.get(1).index);
	}

	static void writeBytes(File f, byte[]... parts) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (byte[] p : parts) out.write(p);
		}
	}

	static String korean(int lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= lines; i++) sb.append("\uD55C\uAE00 \uBB38\uC7A5 \uBC88\uD638 ").append(i).append(" \uC785\uB2C8\uB2E4. \uAC00\uB098\uB2E4\uB77C\uB9C8\uBC14\uC0AC.\n");
		return sb.toString();
	}

	/** A Korean text in EUC-KR (no BOM) is recognised and shown as its text. */
	@Test
	public void nonUtf8TextIsDetectedAndDecoded() throws Exception {
		File f = new File(TestApp.storage(), "euckr.txt");
		writeBytes(f, korean(60).getBytes("EUC-KR"));
		TextViewActivity a = openFromBrowser(f);
		assertEquals("EUC-KR", a.textView.document.getEncoding());
		assertTrue(topLine(a), topLine(a).startsWith("\uD55C\uAE00 \uBB38\uC7A5 \uBC88\uD638 1 "));
	}

	/** The editor writes the file back in its charset after its byte order mark (UTF-16LE here). */
	@Test
	public void editorKeepsCharsetAndBom() throws Exception {
		File f = new File(TestApp.storage(), "utf16.txt");
		writeBytes(f, new byte[] { (byte) 0xFF, (byte) 0xFE }, korean(30).getBytes("UTF-16LE"));
		TextViewActivity a = openFromBrowser(f);
		assertEquals("UTF-16LE", a.textView.document.getEncoding());

		a.textView.openCurrentFile(false);
		ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(EditActivity.class.getName(), edit.intent.getComponent().getClassName());
		EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit.intent).setup().get();
		TestApp.idle();
		EditText text = editor.findViewById(my.maru2.R.id.editid);
		text.setText("EDITED \uD55C\uAE00\n" + text.getText());
		editor.saveClose(null);
		assertTrue(settle(() -> editor.isFinishing(), 5000));

		byte[] all = Files.readAllBytes(f.toPath());
		assertEquals((byte) 0xFF, all[0]);
		assertEquals((byte) 0xFE, all[1]);
		String saved = new String(all, 2, all.length - 2, Charset.forName("UTF-16LE"));
		assertTrue(saved, saved.startsWith("EDITED \uD55C\uAE00\n\uD55C\uAE00 \uBB38\uC7A5 \uBC88\uD638 1 "));

		// the reader reads the saved file again
		shadowOf(a).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(settle(() -> a.textView.lineSource.cacheSize() > 0 && topLine(a).startsWith("EDITED"), 5000));
	}

	/** A file in a detected charset without a BOM (Shift_JIS here) is written back in it, with no BOM. */
	@Test
	public void editorKeepsDetectedCharsetWithoutBom() throws Exception {
		File f = new File(TestApp.storage(), "sjis.txt");
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 40; i++) sb.append("\u65E5\u672C\u8A9E\u306E\u6587\u7AE0 ").append(i).append(" \u3072\u3089\u304C\u306A\u3068\u30AB\u30BF\u30AB\u30CA\u3002\n");
		writeBytes(f, sb.toString().getBytes("Shift_JIS"));
		TextViewActivity a = openFromBrowser(f);
		assertEquals("SHIFT_JIS", a.textView.document.getEncoding());

		a.textView.openCurrentFile(false);
		EditActivity editor = Robolectric.buildActivity(EditActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		TestApp.idle();
		EditText text = editor.findViewById(my.maru2.R.id.editid);
		text.setText("EDITED \u65E5\u672C\n" + text.getText());
		editor.saveClose(null);
		assertTrue(settle(() -> editor.isFinishing(), 5000));
		byte[] all = Files.readAllBytes(f.toPath());
		assertEquals('E', all[0]);
		String saved = new String(all, "Shift_JIS");
		assertTrue(saved, saved.startsWith("EDITED \u65E5\u672C\n\u65E5\u672C\u8A9E\u306E\u6587\u7AE0 1 "));
	}

	static void press(LockScreenActivity lock, String keys) {
		GridView pad = lock.findViewById(my.maru2.R.id.gridview);
		shadowOf(pad).populateItems();
		for (char k : keys.toCharArray()) {
			Button key = null;
			for (int i = 0; i < pad.getChildCount(); i++)
				if (pad.getChildAt(i) instanceof Button && ((Button) pad.getChildAt(i)).getText().toString().equals(String.valueOf(k)))
					key = (Button) pad.getChildAt(i);
			assertNotNull("key " + k, key);
			key.performClick();
		}
	}

	/**
	 * A text another app shares (VIEW of its content: Uri) is read whole and opens in the reader
	 * behind the PIN pad; a fifth press before the PIN is checked is not taken as a digit.
	 */
	@Test
	public void textSharedByAnotherAppOpensBehindThePin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File f = writeBook(TestApp.storage(), "shared.txt");
		Uri shared = Uri.parse("content://other.app.files/docs/shared.txt");
		shadowOf(app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
		app.getSharedPreferences("guelga-pref", 0).edit().putString("lockpass", "1234").commit();
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setClassName(app, TextViewLauncher.class.getName());
		view.setDataAndType(shared, "text/plain");
		TextViewLauncher launcher = Robolectric.buildActivity(TextViewLauncher.class, view).setup().get();
		assertTrue(TestApp.mustUpdateShown(launcher));
		launcher.loadWithPrefs(app.getSharedPreferences("guelga-pref", 0));
		Intent[] reader = new Intent[1];
		assertTrue(settle(() -> (reader[0] = shadowOf(launcher).getNextStartedActivity()) != null, 5000));
		assertEquals(TextViewActivity.class.getName(), reader[0].getComponent().getClassName());

		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, reader[0]).setup().get();
		ShadowActivity.IntentForResult pin = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LockScreenActivity.class.getName(), pin.intent.getComponent().getClassName());
		LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, pin.intent).setup().get();

		// a wrong PIN: the pad shakes and empties, the reader stays locked
		press(lock, "1235");
		assertTrue(settle(() -> lock.pinInput.length() == 0, 3000));
		assertFalse(lock.isFinishing());
		press(lock, "12345");
		assertTrue(settle(() -> lock.isFinishing(), 3000));
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		shadowOf(a).receiveResult(pin.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
		assertTrue(a.unlocked);
		assertTrue(settle(() -> laidOut(a), 5000));
		assertTrue(a.textView.document instanceof TextSource);
		assertEquals("shared.txt", a.textView.document.getName());
		assertTrue(topLine(a).startsWith("Line 1:"));
	}

	/** A character wider than the line width takes a line of its own instead of stalling the layout. */
	@Test(timeout = 20000)
	public void layoutCutsCharacterWiderThanTheLine() throws Exception {
		TextSource source = new TextSource("wide.txt", null, new ByteArrayInputStream("WWW".getBytes("UTF-8")));
		Paint paint = new Paint();
		paint.setTextSize(60);
		TextLayouter layouter = new TextLayouter();
		layouter.setup(source, paint, 0, 0, 2, false);
		layouter.readAll();
		// one W a line (a last, empty piece closes the paragraph)
		assertTrue(layouter.cacheSize() >= 3);
		for (int i = 0; i < 3; i++) assertEquals("W", layouter.getText(i));
	}

	/** Read aloud, currency signs before a number are spoken as words. */
	@Test
	public void currencySignsAreSpokenAsWords() {
		TestApp.startMain();
		String spoken = TextPageView.normalizeText(false, "It costs $25 today", RuntimeEnvironment.getApplication());
		assertTrue(spoken, spoken.contains("25") && spoken.contains("dollars"));
	}

	/**
	 * An epub chapter shows its text without what its CSS hides (a class rule of a linked sheet,
	 * display:none) and, with inline images on, an image line where its img stands.
	 */
	@Test
	public void epubTextDropsCssHiddenAndKeepsInlineImages() throws Exception {
		File f = new File(TestApp.storage(), "styled.epub");
		try (ZipOutputStream zip = TextReaderTest.epubZip(f)) {
			TextReaderTest.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Styled</dc:title><dc:identifier id=\"id\">s-1</dc:identifier></metadata><manifest>"
					+ "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
					+ "<item id=\"pic\" href=\"pic.png\" media-type=\"image/png\"/>"
					+ "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
					+ "<spine><itemref idref=\"ch1\"/></spine></package>");
			TextReaderTest.put(zip, "OEBPS/style.css", "p.note { font-size: 0px; }");
			TextReaderTest.put(zip, "OEBPS/pic.png", TextReaderTest.png(40, 30, Color.BLUE));
			TextReaderTest.put(zip, "OEBPS/ch1.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title>"
					+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body><p>Visible start.</p><p class=\"note\">Hidden by class.</p>"
					+ "<p style=\"display:none\">Hidden inline.</p><p><img src=\"pic.png\"/></p><p>Visible end.</p></body></html>");
		}
		MainActivity main = TestApp.startMain().get();
		MainActivity.textOptions |= 0x8000;
		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, tapInBrowser(main, f)).setup().get();
		assertTrue(settle(() -> a.textView.lineSource != null && a.textView.lineSource.cacheSize() > 0, 5000));
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < a.textView.lineSource.cacheSize(); i++) text.append(a.textView.lineSource.getText(i)).append('|');
		String shown = text.toString();
		assertTrue(shown, shown.startsWith("Visible start.|"));
		assertTrue(shown, shown.contains("Visible end."));
		assertFalse(shown, shown.contains("Hidden"));
		assertTrue(shown, shown.contains(String.valueOf(BookReader.markerChar)));
	}

	/**
	 * A CSS class rule hides an element whose class attribute holds that class among others; a
	 * rule for a descendant hides only that descendant.
	 */
	@Test
	public void epubTextDropsCssHiddenElementWithSeveralClasses() throws Exception {
		File f = new File(TestApp.storage(), "classes.epub");
		try (ZipOutputStream zip = TextReaderTest.epubZip(f)) {
			TextReaderTest.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Classes</dc:title><dc:identifier id=\"id\">c-1</dc:identifier></metadata><manifest>"
					+ "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"ch1\"/></spine></package>");
			TextReaderTest.put(zip, "OEBPS/ch1.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title>"
					+ "<style type=\"text/css\">p.note { font-size: 0px; } div span.tiny { font-size: 0px; }</style></head><body><p>Visible start.</p><p class=\"note extra\">Hidden by class.</p>"
					+ "<div><p>Visible in a div.</p></div><p>Visible end.</p></body></html>");
		}
		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, tapInBrowser(TestApp.startMain().get(), f)).setup().get();
		assertTrue(settle(() -> a.textView.lineSource != null && a.textView.lineSource.cacheSize() > 0, 5000));
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < a.textView.lineSource.cacheSize(); i++) text.append(a.textView.lineSource.getText(i)).append('|');
		String shown = text.toString();
		assertTrue(shown, shown.contains("Visible end."));
		assertFalse(shown, shown.contains("Hidden"));
		// a rule for "div span.tiny" hides no div
		assertTrue(shown, shown.contains("Visible in a div."));
	}

	/** An e-book on a USB volume that is no longer attached is refused with a message. */
	@Test
	public void epubOnADetachedUsbVolumeIsRefused() throws Exception {
		TestApp.startMain();
		File f = new File(MainActivity.usbRoot, "gone.epub");
		Intent open = new Intent().putExtra("file", f).putExtra("fromMain", true);
		TextViewActivity a = Robolectric.buildActivity(TextViewActivity.class, open).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(my.maru2.R.string.cannotview), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The scroll reader reads aloud through its speech dialog: the menu's read-aloud item opens
	 * it, the engine loads its voices, "execute" starts the page and the bar's stop ends it.
	 */
	@Test
	public void scrollReaderReadsAloudThroughTheSpeechDialog() throws Exception {
		File f = writeBook(TestApp.storage(), "scroll-aloud.txt");
		MainActivity main = TestApp.startMain().get();
		MainActivity.paging2 |= 0x100000;
		TextRecycleViewActivity a = Robolectric.buildActivity(TextRecycleViewActivity.class, tapInBrowser(main, f)).setup().get();
		assertTrue(settle(() -> laidOut(a), 5000));
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		MainActivity.menuButton = MainActivity.menuButton & ~0xff00 | 0x200;

		a.menuButton.performClick();
		Intent menuIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		V14MenuActivity menu = Robolectric.buildActivity(V14MenuActivity.class, menuIntent).setup().get();
		View item = menu.findViewById(my.maru2.R.id.ttsId);
		assertEquals(View.VISIBLE, item.getVisibility());
		item.performClick();
		shadowOf(a).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertNotNull(a.ttsPlayer);
		assertTrue(settle(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 5000));
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// the voices are in: the dialog shows its start buttons
		assertTrue(settle(() -> a.ttsPlayer.bg6.getVisibility() == View.VISIBLE, 5000));
		a.ttsPlayer.bg3.performClick();
		assertTrue(settle(() -> drawn(a) && shadowOf(engine).getLastSpokenText() != null, 5000));
		assertTrue(a.ttsActive);
		assertTrue(shadowOf(engine).getLastSpokenText(), shadowOf(engine).getLastSpokenText().startsWith("Line 1"));

		a.findViewById(my.maru2.R.id.ttsstop).performClick();
		assertFalse(a.ttsActive);
		assertTrue(shadowOf(engine).isStopped());
	}
}
