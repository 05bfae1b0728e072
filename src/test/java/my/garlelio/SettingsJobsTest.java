package my.garlelio;

import static my.garlelio.ShellJobsTest.choose;
import static my.garlelio.ShellJobsTest.dialog;
import static my.garlelio.ShellJobsTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import my.maru2.R;

/**
 * The settings jobs (settings, colours and fonts, backup), each reached from MainActivity started
 * from the launcher, through the app's own menu, preference listeners, dialogs and the intents the
 * app builds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {

	@Before
	public void freshProcess() throws Exception {
		// statics outlive a test: each test's browser starts at its own device storage
		MainActivity.currentEntry = null;
		MainActivity.latestVer = null;
		// the config host (update check, ad schedule) is a local address where nothing listens
		System.setProperty("maru.config.url", nothingListening());
	}

	/** A local address where nothing listens. */
	static String nothingListening() throws java.io.IOException {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
	}

	@After
	public void noConfigHost() {
		System.clearProperty("maru.config.url");
	}

	// ---- helpers over the app's own views ----

	static SharedPreferences prefs(Activity a) {
		return a.getSharedPreferences("guelga-pref", 0);
	}

	static Button buttonLabelled(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = buttonLabelled(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	/** The next activity the given one started for result whose class is cls (others come up on their own). */
	static Intent started(Activity from, Class<?> cls) {
		ShadowActivity shadow = shadowOf(from);
		Intent[] found = new Intent[1];
		assertTrue("no start of " + cls.getSimpleName(), TestApp.waitFor(() -> {
			Intent i;
			while ((i = shadow.getNextStartedActivity()) != null)
				if (cls.getName().equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		}, 5000));
		return found[0];
	}

	/** Opens the main screen's menu with its own button and taps the labelled item; returns the menu. */
	static V14MenuActivity mainMenu(MainActivity main, String label) {
		main.findViewById(R.id.menubtn).performClick();
		Intent menuIntent = null;
		ShadowActivity.IntentForResult r;
		while ((r = shadowOf(main).getNextStartedActivityForResult()) != null)
			if (r.intent.getIntExtra("layout", 0) == R.layout.mainmenu)
				menuIntent = r.intent;
		assertNotNull(menuIntent);
		V14MenuActivity menu = Robolectric.buildActivity(V14MenuActivity.class, menuIntent).setup().get();
		TestApp.idle();
		buttonLabelled(menu.getWindow().getDecorView(), label).performClick();
		assertTrue(menu.isFinishing());
		if (shadowOf(menu).getResultIntent() != null)
			shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		TestApp.idle();
		return menu;
	}

	static ActivityController<PrefActivity> settingsFromMenu(MainActivity main) {
		V14MenuActivity menu = mainMenu(main, "Settings");
		Intent pref = started(menu, PrefActivity.class);
		ActivityController<PrefActivity> c = Robolectric.buildActivity(PrefActivity.class, pref).setup();
		TestApp.idle();
		return c;
	}

	static void click(Preference p) {
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		TestApp.idle();
	}

	/** What the list preference does when the user picks value. */
	static void change(Preference p, Object value) {
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
		TestApp.idle();
	}

	static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static File writeBook(File dir, String name) throws Exception {
		File f = new File(dir, name);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
			for (int i = 1; i <= 300; i++)
				w.write("Line " + i + ": the quick brown fox jumps over the lazy dog.\n");
		}
		return f;
	}

	/** Taps the file's row in the browser; returns the intent the browser started. */
	static Intent tapInBrowser(MainActivity main, File f, Class<?> reader) {
		FilesystemFragmentV21 fb = (FilesystemFragmentV21) MainActivity.fileBrowser;
		View[] row = new View[1];
		assertTrue("row of " + f.getName(), TestApp.waitFor(() -> {
			for (int i = 0; i < fb.recyclerView.getChildCount(); i++) {
				View v = fb.recyclerView.getChildAt(i);
				TextView label = v.findViewById(R.id.label);
				if (label != null && f.getName().contentEquals(label.getText()))
					row[0] = v;
			}
			return row[0] != null;
		}, 5000));
		row[0].performClick();
		Intent[] found = new Intent[1];
		assertTrue(TestApp.waitFor(() -> {
			ShadowActivity.IntentForResult r;
			while ((r = shadowOf(main).getNextStartedActivityForResult()) != null)
				if (reader.getName().equals(r.intent.getComponent().getClassName()))
					found[0] = r.intent;
			return found[0] != null;
		}, 5000));
		return found[0];
	}

	/** Opens a viewer's menu with its own control and taps the item; the viewer gets the menu's answer. */
	static void viewerMenu(Activity viewer, View control, int item) {
		control.performClick();
		TestApp.idle();
		ShadowActivity.IntentForResult r = shadowOf(viewer).getNextStartedActivityForResult();
		assertNotNull(r);
		assertEquals(V14MenuActivity.class.getName(), r.intent.getComponent().getClassName());
		V14MenuActivity menu = Robolectric.buildActivity(V14MenuActivity.class, r.intent).setup().get();
		TestApp.idle();
		menu.findViewById(item).performClick();
		assertTrue(menu.isFinishing());
		if (shadowOf(menu).getResultIntent() != null)
			shadowOf(viewer).receiveResult(r.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		TestApp.idle();
	}

	static void settle(java.util.function.BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean()) {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	// ---- settings from the menu, option screens, first-run settings, update check ----

	@Test
	public void settingsFromMainMenuAreSavedAndReadAfterRestart() {
		ActivityController<MainActivity> mc = TestApp.startMain();
		ActivityController<PrefActivity> pc = settingsFromMenu(mc.get());
		PrefActivity pref = pc.get();
		Preference full = pref.findPreference("dorvitra_fullscreen2");
		change(full, "2");
		Preference back = pref.findPreference("dorvitra_back");
		change(back, "1");
		pc.pause().stop().destroy();
		mc.pause().stop().destroy();

		MainActivity.fullscreenMode = 0;
		MainActivity.backspace = 0;
		TestApp.startMain();
		assertEquals(2, MainActivity.fullscreenMode);
		assertEquals(1, MainActivity.backspace);
	}

	@Test
	public void homeFolderPickedInSettingsIsKept() {
		File home = new File(TestApp.storage(), "Home");
		home.mkdirs();
		ActivityController<MainActivity> mc = TestApp.startMain();
		ActivityController<PrefActivity> pc = settingsFromMenu(mc.get());
		PrefActivity pref = pc.get();
		click(pref.findPreference("dorvitra_default"));
		ShadowActivity.IntentForResult pick = shadowOf(pref).getNextStartedActivityForResult();
		assertEquals(SelectDirActivity.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(pref).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("home", home.getAbsolutePath()));
		// the file list options screen reloads the settings
		click(pref.findPreference("dorvitra_fileopt"));
		Robolectric.buildActivity(FileOptActivity.class, shadowOf(pref).getNextStartedActivity()).setup();
		pc.pause().stop().destroy();
		assertEquals(home, MainActivity.homeDir);
	}

	@Test
	public void backKeySetToParentFolderGoesUp() throws Exception {
		File sub = new File(TestApp.storage(), "Top/Sub");
		sub.mkdirs();
		ActivityController<MainActivity> mc = TestApp.startMain();
		ActivityController<PrefActivity> pc = settingsFromMenu(mc.get());
		android.preference.ListPreference back = (android.preference.ListPreference) pc.get().findPreference("dorvitra_back");
		change(back, back.getEntryValues()[java.util.Arrays.asList(back.getEntries()).indexOf("Parent folder")]);
		pc.pause().stop().destroy();
		MainActivity.fileBrowser.deleteFile(sub);
		settle(() -> sub.equals(MainActivity.currentEntry) && !MainActivity.listing);
		mc.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		settle(() -> sub.getParentFile().equals(MainActivity.currentEntry) && !MainActivity.listing);
	}

	@Test
	public void optionScreensHelpQuestionAndFirstRunSettingsOpen() throws Exception {
		ActivityController<MainActivity> mc = TestApp.startMain();
		MainActivity main = mc.get();
		PrefActivity pref = settingsFromMenu(main).get();
		String[][] screens = {
				{"dorvitra_fileopt", FileOptActivity.class.getName()},
				{"dorvitra_fileopt2", FileOpt2Activity.class.getName()},
				{"dorvitra_openpopup", OpenPopupActivity.class.getName()},
				{"dorvitra_imageopt", ImageOptActivity.class.getName()},
				{"dorvitra_textopt", TextOptActivity.class.getName()}};
		for (String[] s : screens) {
			click(pref.findPreference(s[0]));
			Intent i = shadowOf(pref).getNextStartedActivity();
			assertEquals(s[1], i.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Class<? extends PreferenceActivity> cls = (Class<? extends PreferenceActivity>) Class.forName(s[1]);
			ActivityController<? extends PreferenceActivity> c = Robolectric.buildActivity(cls, i).setup();
			assertFalse(s[0], c.get().isFinishing());
			assertTrue(s[0], c.get().getPreferenceScreen().getPreferenceCount() > 0);
			c.pause().stop().destroy();
		}

		// first-run settings from the menu's theme item; on OK the main screen shows its help
		MainActivity.guide &= ~0x2000000;
		mainMenu(main, "Theme");
		Intent init = started(main, InitSettings.class);
		InitSettings is = Robolectric.buildActivity(InitSettings.class, init).setup().get();
		is.confirm(null);
		assertTrue(is.isFinishing());
		shadowOf(main).receiveResult(init, shadowOf(is).getResultCode(), shadowOf(is).getResultIntent());
		Intent help = started(main, HelpActivity.class);
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertFalse(h.isFinishing());
		assertNotNull(((android.widget.ImageView) h.findViewById(R.id.helpview)).getDrawable());

		// the next-file question
		File book = writeBook(TestApp.storage(), "q.txt");
		main.showQuestion(book, null, main.getString(R.string.lastopen), false);
		Intent q = started(main, QuestionActivity.class);
		QuestionActivity qa = Robolectric.buildActivity(QuestionActivity.class, q).setup().get();
		assertFalse(qa.isFinishing());
		qa.goLast(null);
		assertEquals(book.getAbsolutePath(), shadowOf(qa).getResultIntent().getStringExtra("file"));
	}

	@Test
	public void updateCheckFailsWithNoHostAndShowsTheUpdateFromALocalOne() throws Exception {
		MainActivity main = TestApp.startMain().get();
		// nothing listens at the config address (set before each test)
		PrefActivity pref = settingsFromMenu(main).get();
		Preference version = pref.findPreference("dorvitra_version");
		String failed = pref.getString(R.string.checkfail);
		assertTrue(TestApp.waitFor(() -> failed.contentEquals(version.getSummary()), 10000));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[] asked = new String[1];
		server.createContext("/" + main.getPackageName() + "/ver.txt", x -> {
			asked[0] = x.getRequestURI().getPath();
			byte[] body = "99.0".getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/plain");
			x.sendResponseHeaders(200, body.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
		});
		server.start();
		try {
			System.setProperty("maru.config.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			MainActivity.latestVer = null;
			PrefActivity pref2 = settingsFromMenu(main).get();
			Preference version2 = pref2.findPreference("dorvitra_version");
			String update = pref2.getString(R.string.updatenow).replace("{0}", "99.0");
			assertTrue(TestApp.waitFor(() -> version2.getSummary() != null && update.contentEquals(version2.getSummary()), 10000));
			assertEquals("/" + main.getPackageName() + "/ver.txt", asked[0]);
			assertTrue(MainActivity.latestVer.endsWith("/99.0"));
		} finally {
			server.stop(0);
		}
	}

	// ---- colour and font screens on the readers, image effects on the image viewer ----

	@Test
	public void colourAndFontScreensChangeWhatThePagedReaderDraws() throws Exception {
		File f = writeBook(TestApp.storage(), "paged.txt");
		MainActivity main = TestApp.startMain().get();
		ActivityController<TextViewActivity> rc = Robolectric.buildActivity(TextViewActivity.class, tapInBrowser(main, f, TextViewActivity.class)).setup();
		TextViewActivity reader = rc.get();
		settle(() -> reader.textView != null && reader.textView.lineSource != null && reader.textView.getPageCount() > 1);
		Bitmap before = draw(reader.textView);

		viewerMenu(reader, reader.menuButton, R.id.colorsId);
		ActivityController<ColorSetupActivity> cc = Robolectric.buildActivity(ColorSetupActivity.class, started(reader, ColorSetupActivity.class)).setup();
		GridView grid = cc.get().findViewById(R.id.gridview);
		grid.getAdapter().getView(1, null, grid).performClick();
		cc.pause().stop().destroy();
		TestApp.idle();
		Bitmap coloured = draw(reader.textView);
		assertNotEquals(before.getPixel(2, 2), coloured.getPixel(2, 2));
		assertEquals(reader.textView.getBGColor(), coloured.getPixel(2, 2));

		viewerMenu(reader, reader.menuButton, R.id.fontId);
		ActivityController<FontSetupActivity> fc = Robolectric.buildActivity(FontSetupActivity.class, started(reader, FontSetupActivity.class)).setup();
		FontSetupActivity font = fc.get();
		font.lineSetup(null);
		for (int i = 0; i < 4; i++)
			font.plusSize(null);
		font.hui(null);
		TestApp.idle();
		fc.pause().stop().destroy();
		settle(() -> reader.textView.lineSource != null);
		Bitmap resized = draw(reader.textView);
		assertFalse(resized.sameAs(coloured));
	}

	@Test
	public void colourAndFontScreensChangeWhatTheScrollReaderDraws() throws Exception {
		File f = writeBook(TestApp.storage(), "scroll.txt");
		MainActivity main = TestApp.startMain().get();
		MainActivity.paging2 |= 0x100000;
		ActivityController<TextRecycleViewActivity> rc = Robolectric.buildActivity(TextRecycleViewActivity.class, tapInBrowser(main, f, TextRecycleViewActivity.class)).setup();
		TextRecycleViewActivity reader = rc.get();
		settle(() -> reader.textLines != null && reader.recyclerView.getChildCount() > 0);
		View page = reader.recyclerView;
		Bitmap before = draw(page);

		viewerMenu(reader, reader.findViewById(R.id.menub), R.id.colorsId);
		ActivityController<ColorSetupActivity3> cc = Robolectric.buildActivity(ColorSetupActivity3.class, started(reader, ColorSetupActivity3.class)).setup();
		GridView grid = cc.get().findViewById(R.id.gridview);
		grid.getAdapter().getView(1, null, grid).performClick();
		cc.pause().stop().destroy();
		TestApp.idle();
		Bitmap coloured = draw(page);
		assertNotEquals(before.getPixel(2, 2), coloured.getPixel(2, 2));
		assertEquals(reader.bgColor, coloured.getPixel(2, 2));

		viewerMenu(reader, reader.findViewById(R.id.menub), R.id.fontId);
		ActivityController<FontSetupActivity3> fc = Robolectric.buildActivity(FontSetupActivity3.class, started(reader, FontSetupActivity3.class)).setup();
		FontSetupActivity3 font = fc.get();
		font.lineSetup(null);
		for (int i = 0; i < 4; i++)
			font.plusSize(null);
		font.hui(null);
		TestApp.idle();
		fc.pause().stop().destroy();
		settle(() -> reader.recyclerView.getChildCount() > 0);
		Bitmap resized = draw(page);
		assertFalse(resized.sameAs(coloured));
	}

	/** The image viewer, focused, on a 64 px blue-grey PNG opened from the browser. */
	private static ImageViewActivity viewerOnPng() throws Exception {
		File dir = new File(TestApp.storage(), "pics");
		dir.mkdirs();
		File png = new File(dir, "a.png");
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		try (FileOutputStream o = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		MainActivity main = TestApp.startMain().get();
		MainActivity.fileBrowser.deleteFile(dir);
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, tapInBrowser(main, png, ImageViewActivity.class)).setup().get();
		viewer.onWindowFocusChanged(true);
		return viewer;
	}

	@Test
	public void imageEffectAndBackgroundScreenActsOnTheImageViewer() throws Exception {
		ImageViewActivity viewer = viewerOnPng();
		ImageViewView v = viewer.viewer;
		assertTrue(TestApp.waitFor(() -> !v.isDecoding() && v.singleBitmap.bitmap != null, 10000));
		int cx = v.getWidth() / 2, cy = v.getHeight() / 2;
		Bitmap before = draw(v);

		viewerMenu(viewer, viewer.findViewById(R.id.menub), R.id.invertId);
		ActivityController<ColorSetupActivity2> cc = Robolectric.buildActivity(ColorSetupActivity2.class, started(viewer, ColorSetupActivity2.class)).setup();
		GridView effects = cc.get().findViewById(R.id.gridview);
		((LinearLayout) effects.getAdapter().getView(1, null, effects)).getChildAt(0).performClick();
		GridView backgrounds = cc.get().findViewById(R.id.gridview2);
		backgrounds.getAdapter().getView(4, null, backgrounds).performClick();
		cc.pause().stop().destroy();
		TestApp.idle();
		Bitmap after = draw(v);
		assertNotEquals(before.getPixel(cx, cy), after.getPixel(cx, cy));
		assertEquals(0xffffffff, after.getPixel(1, 1));
		assertNotEquals(before.getPixel(1, 1), after.getPixel(1, 1));
	}

	@Test
	public void reusedBackgroundCellAppliesTheColourItShows() throws Exception {
		ImageViewActivity viewer = viewerOnPng();
		viewerMenu(viewer, viewer.findViewById(R.id.menub), R.id.invertId);
		ActivityController<ColorSetupActivity2> cc = Robolectric.buildActivity(ColorSetupActivity2.class, started(viewer, ColorSetupActivity2.class)).setup();
		GridView grid = cc.get().findViewById(R.id.gridview2);
		View cell = grid.getAdapter().getView(0, null, grid);
		grid.getAdapter().getView(4, cell, grid).performClick();
		assertEquals(ColorSetupActivity2.filterColors[4], MainActivity.backgroundColor);
	}

	// ---- backup and restore, auto backup, backup offered at start ----

	/** The backup item of the main menu and then item i of the backup list. */
	static void backupMenu(MainActivity main, int i) {
		mainMenu(main, "Backup");
		choose(i);
	}

	@Test
	public void backupFromMenuRestoresTheSettingsAfterAChange() {
		MainActivity main = TestApp.startMain().get();
		MainActivity.nextAlg = 1;
		MainActivity.textOptions = 0x8000;
		MainActivity.savePreferences(main);
		File bak = new File(TestApp.storage(), "marubak.txt");
		bak.delete();
		backupMenu(main, 0);
		yes();
		assertTrue(bak.isFile());

		MainActivity.nextAlg = 2;
		MainActivity.textOptions = 0;
		MainActivity.savePreferences(main);

		backupMenu(main, 1);
		choose(0);
		// the verify pass reads the backup's header and asks to go on
		String format = main.getString(R.string.backuver) + ": " + MainActivity.minBackupVersion + ".0";
		assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.desc) != null
				&& String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.desc)).getText()).contains(format), 10000));
		Dialog restore = dialog();
		yes();
		String restart = main.getString(R.string.restartme);
		assertTrue(TestApp.waitFor(() -> restore.isShowing()
				&& restart.contentEquals(((TextView) restore.findViewById(R.id.yes)).getText()), 10000));
		assertTrue(bak.isFile());

		// the dialog's restart: the app starts again and reads the restored settings
		yes();
		assertTrue(main.isFinishing());
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(MainActivity.class.getName(), started(main, MainActivity.class).getComponent().getClassName());
		MainActivity.nextAlg = 0;
		MainActivity.textOptions = 0;
		TestApp.startMain();
		assertEquals(1, MainActivity.nextAlg);
		assertEquals(0x8000, MainActivity.textOptions);
	}

	@Test
	public void autoBackupIsWrittenWhenItsOptionIsSetAndOffered() {
		ActivityController<MainActivity> mc = TestApp.startMain();
		MainActivity main = mc.get();
		PrefActivity pref = settingsFromMenu(main).get();
		click(pref.findPreference("dorvitra_fileopt"));
		ActivityController<FileOptActivity> fc = Robolectric.buildActivity(FileOptActivity.class, shadowOf(pref).getNextStartedActivity()).setup();
		change(fc.get().findPreference("dorvitra_fileopt_autobackup"), true);
		fc.pause().stop().destroy();
		mc.pause().stop().destroy();
		File auto = new File(TestApp.storage(), ".maru2autobak_" + MainActivity.currentVersion);
		assertTrue(auto.isFile());

		main = TestApp.startMain().get();
		backupMenu(main, 1);
		choose(6);
		ListView offered = dialog().findViewById(R.id.mylist);
		assertEquals(1, offered.getCount());
		assertEquals(MainActivity.currentVersion + " Version (" + main.getString(R.string.currentsettings) + ")", offered.getAdapter().getItem(0));
	}

	@Test
	public void backupFileOnTheDeviceIsOfferedAtStart() {
		MainActivity main = TestApp.startMain().get();
		backupMenu(main, 0);
		yes();
		main.finish();
		MainActivity.guide &= ~0x40000000;
		MainActivity.savePreferences(main);

		// the check runs when the main window gets the focus
		MainActivity again = TestApp.startMain().windowFocusChanged(true).get();
		String offer = again.getString(R.string.restore_maru);
		assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& offer.contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.desc)).getText()), 5000));
		yes();
		// after the verify pass: the full restore of that file is asked for
		String kind = again.getString(R.string.backtype) + ": " + again.getString(R.string.restore_all);
		assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.desc) != null
				&& String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.desc)).getText()).contains(kind), 10000));
		// offered once
		assertTrue((MainActivity.guide & 0x40000000) != 0);
	}
}
