package my.garlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import my.maru2.R;

/**
 * The rules and error paths the settings jobs rest on: the backup file's header, format and cipher,
 * the restore kinds, the auto backup's option, the update check's answers and the colour screens'
 * swatch and gray handling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsRulesTest {

	@Before
	public void freshProcess() throws Exception {
		MainActivity.currentEntry = null;
		MainActivity.latestVer = null;
		System.setProperty("maru.config.url", SettingsJobsTest.nothingListening());
	}

	@After
	public void noConfigHost() {
		System.clearProperty("maru.config.url");
	}

	/** A backup as PrefsBackup writes it: device lines, the meta header, then key/value lines. */
	static File backupFile(File f, String meta, String... keyValues) throws Exception {
		StringBuilder sb = new StringBuilder("maker\nmodel\n" + System.currentTimeMillis() + "\n" + Build.VERSION.SDK_INT + "\n");
		if (meta != null)
			sb.append("backup-meta\nS").append(Base64.encodeToString(meta.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append('\n');
		for (String s : keyValues)
			sb.append(s).append('\n');
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String desc(Dialog d) {
		TextView t = d.findViewById(R.id.desc);
		return t == null ? "" : String.valueOf(t.getText());
	}

	/** Waits for a showing dialog whose text contains part. */
	static Dialog shown(String part) {
		Dialog[] found = new Dialog[1];
		assertTrue("dialog with " + part, TestApp.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && desc(d).contains(part))
				found[0] = d;
			return found[0] != null;
		}, 10000));
		return found[0];
	}

	static void restoreSettingsFromMenu(MainActivity main) {
		SettingsJobsTest.backupMenu(main, 1);
		ShellJobsTest.choose(0);
	}

	/** Settings whose change goes on in a dialog, needs a system grant, or is composed of several. */
	static final java.util.Set<String> NOT_PLAIN = new java.util.HashSet<>(java.util.Arrays.asList(
			"dorvitra_statusbar", "dorvitra_setminsize", // a further choice in a dialog
			"dorvitra_paging2", "dorvitra_paging3", // several options in one value, some forced
			"dorvitra_lockscreen", "dorvitra_textopt_silent", // need a grant from the system
			"dorvitra_textopt_scroll")); // refused while the text is justified (dorvitra_textalign)

	static void leaves(PreferenceGroup g, java.util.List<Preference> out) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (p instanceof PreferenceGroup)
				leaves((PreferenceGroup) p, out);
			else
				out.add(p);
		}
	}

	static String valueShown(Preference p) {
		return p instanceof ListPreference ? ((ListPreference) p).getValue() : String.valueOf(((TwoStatePreference) p).isChecked());
	}

	/** The settings screen from the main menu and the option screens it opens. */
	static java.util.List<ActivityController<? extends PreferenceActivity>> screens(MainActivity main) {
		java.util.List<ActivityController<? extends PreferenceActivity>> out = new java.util.ArrayList<>();
		ActivityController<PrefActivity> pc = SettingsJobsTest.settingsFromMenu(main);
		out.add(pc);
		for (String key : new String[] {"dorvitra_fileopt", "dorvitra_fileopt2", "dorvitra_openpopup", "dorvitra_imageopt", "dorvitra_textopt"}) {
			SettingsJobsTest.click(pc.get().findPreference(key));
			Intent i = shadowOf(pc.get()).getNextStartedActivity();
			try {
				@SuppressWarnings("unchecked")
				Class<? extends PreferenceActivity> cls = (Class<? extends PreferenceActivity>) Class.forName(i.getComponent().getClassName());
				out.add(Robolectric.buildActivity(cls, i).setup());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		return out;
	}

	@Test
	public void everyPlainSwitchAndListOfTheSettingsScreensKeepsItsChoiceAfterARestart() {
		ActivityController<MainActivity> mc = TestApp.startMain();
		java.util.Map<String, String> chosen = new java.util.LinkedHashMap<>();
		for (ActivityController<? extends PreferenceActivity> c : screens(mc.get())) {
			java.util.List<Preference> all = new java.util.ArrayList<>();
			leaves(c.get().getPreferenceScreen(), all);
			for (Preference p : all) {
				if (NOT_PLAIN.contains(p.getKey()) || p.getOnPreferenceChangeListener() == null)
					continue;
				Object value = null;
				if (p instanceof TwoStatePreference) {
					value = !((TwoStatePreference) p).isChecked();
				} else if (p instanceof ListPreference) {
					for (CharSequence v : ((ListPreference) p).getEntryValues())
						if (!v.toString().equals(((ListPreference) p).getValue()))
							value = v.toString();
				}
				if (value == null)
					continue;
				// what the framework does with the user's pick
				if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
					if (p instanceof TwoStatePreference)
						((TwoStatePreference) p).setChecked((Boolean) value);
					else
						((ListPreference) p).setValue((String) value);
				}
				TestApp.idle();
				chosen.put(p.getKey(), String.valueOf(value));
			}
			c.pause().stop().destroy();
		}
		assertTrue(chosen.size() > 40);
		mc.pause().stop().destroy();

		ActivityController<MainActivity> again = TestApp.startMain();
		java.util.Map<String, String> after = new java.util.LinkedHashMap<>();
		for (ActivityController<? extends PreferenceActivity> c : screens(again.get())) {
			java.util.List<Preference> all = new java.util.ArrayList<>();
			leaves(c.get().getPreferenceScreen(), all);
			for (Preference p : all)
				if (chosen.containsKey(p.getKey()))
					after.put(p.getKey(), valueShown(p));
		}
		assertEquals(chosen, after);
	}

	@Test
	public void backupHeaderKeepsTheAppNameWithItsSpacesAndTheFormat() throws Exception {
		MainActivity main = TestApp.startMain().get();
		int[] vers = new int[3];
		File f = backupFile(new File(TestApp.storage(), "named.txt"), "3 0 Maru Comic Viewer", "nextalg", "I1");
		String info = PrefsBackup.restoreBackup(main, f, true, vers, 0);
		assertTrue(info, info.endsWith("\n" + main.getString(R.string.backuapp) + ": Maru Comic Viewer"));
		assertEquals(Build.VERSION.SDK_INT, vers[0]);
		assertEquals(3, vers[1]);
		assertEquals(0, vers[2]);

		// a backup from before the header: format 1, no app line
		vers = new int[3];
		f = backupFile(new File(TestApp.storage(), "old.txt"), null, "nextalg", "I1");
		info = PrefsBackup.restoreBackup(main, f, true, vers, 0);
		assertFalse(info, info.contains(main.getString(R.string.backuapp)));
		assertEquals(1, vers[1]);

		// the writer's own header reads back as this build's format and name
		assertTrue(PrefsBackup.writeBackup(main, true, false));
		vers = new int[3];
		info = PrefsBackup.restoreBackup(main, new File(TestApp.storage(), "marubak.txt"), true, vers, 0);
		assertTrue(info, info.endsWith(": " + main.getString(R.string.app_name)));
		assertEquals(MainActivity.minBackupVersion, vers[1]);
	}

	@Test
	public void backupOfANewerFormatIsRefusedAndTheSettingsStay() throws Exception {
		MainActivity main = TestApp.startMain().get();
		MainActivity.nextAlg = 1;
		MainActivity.savePreferences(main);
		backupFile(new File(TestApp.storage(), "marubak.txt"), (MainActivity.minBackupVersion + 1) + " 0 Maru", "nextalg", "I2");
		restoreSettingsFromMenu(main);
		String refused = main.getString(R.string.restore_fail4).replace("{0}", String.valueOf(MainActivity.minBackupVersion + 1))
				.replace("{1}", String.valueOf(MainActivity.minBackupVersion));
		Dialog d = shown(refused);
		ShellJobsTest.yes();
		assertFalse(d.isShowing());
		assertEquals(1, MainActivity.nextAlg);
		assertEquals(1, main.getSharedPreferences("guelga-pref", 0).getInt("nextalg", 0));
	}

	@Test
	public void missingOrUnreadableBackupIsReported() throws Exception {
		MainActivity main = TestApp.startMain().get();
		File bak = new File(TestApp.storage(), "marubak.txt");
		bak.delete();
		restoreSettingsFromMenu(main);
		shown(main.getString(R.string.norestorfile));
		ShellJobsTest.yes();

		Files.write(bak.toPath(), "maker\nmodel\n".getBytes(StandardCharsets.UTF_8));
		restoreSettingsFromMenu(main);
		shown(main.getString(R.string.restore_fail2));
	}

	@Test
	public void accountEntriesAreCipheredInTheBackupAndComeBack() throws Exception {
		MainActivity main = TestApp.startMain().get();
		String account = "box\tftp://reader:s3cretpw@127.0.0.1:2121/";
		MainActivity.remoteInfo = account;
		MainActivity.savePreferences(main);
		assertTrue(PrefsBackup.writeBackup(main, true, false));
		File bak = new File(TestApp.storage(), "marubak.txt");
		String text = new String(Files.readAllBytes(bak.toPath()), StandardCharsets.UTF_8);
		assertFalse(text.contains("s3cretpw"));
		assertFalse(text.contains(Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)));
		assertTrue(text.contains("\nremoteinfo\nE"));

		MainActivity.remoteInfo = null;
		MainActivity.savePreferences(main);
		assertNull(PrefsBackup.restoreBackup(main, bak, false, null, 0));
		assertEquals(account, MainActivity.remoteInfo);
	}

	@Test
	public void settingsRestoreKeepsTheHistoryAndFullRestoreTakesTheBackups() throws Exception {
		MainActivity main = TestApp.startMain().get();
		String old = "/sdcard/old.txt\t1\t0\t2";
		String now = "/sdcard/new.txt\t5\t0\t3";
		MainActivity.lastFiles = old;
		MainActivity.nextAlg = 1;
		MainActivity.savePreferences(main);
		assertTrue(PrefsBackup.writeBackup(main, true, false));
		File bak = new File(TestApp.storage(), "marubak.txt");

		MainActivity.lastFiles = now;
		MainActivity.nextAlg = 2;
		MainActivity.savePreferences(main);
		assertNull(PrefsBackup.restoreBackup(main, bak, false, null, 0));
		assertEquals(1, MainActivity.nextAlg);
		assertEquals(now, MainActivity.lastFiles);

		assertNull(PrefsBackup.restoreBackup(main, bak, false, null, 5));
		assertEquals(old, MainActivity.lastFiles);
	}

	@Test
	public void historyRestoreKindsMergeTheBackupsListWithTheDevicesAndLeaveTheSettings() throws Exception {
		MainActivity main = TestApp.startMain().get();
		String a = "v3:/s/a.txt\t1\t0\t5", bOld = "v3:/s/b.txt\t1\t0\t1", bNew = "v3:/s/b.txt\t2\t0\t9", c = "v3:/s/c.txt\t1\t0\t1";
		MainActivity.lastFiles = bNew + "\n" + c;
		MainActivity.nextAlg = 1;
		MainActivity.savePreferences(main);
		assertTrue(PrefsBackup.writeBackup(main, true, false));
		File bak = new File(TestApp.storage(), "marubak.txt");
		String device = a + "\n" + bOld;
		String[][] kinds = {
				{"2", a + "\n" + bOld + "\n" + c}, // the device's entries first, the backup's new ones after
				{"3", bNew + "\n" + c + "\n" + a}, // the backup's entries first
				{"4", a + "\n" + bNew + "\n" + c}}; // per file the newer entry
		for (String[] kind : kinds) {
			MainActivity.lastFiles = device;
			MainActivity.nextAlg = 2;
			MainActivity.savePreferences(main);
			assertNull(PrefsBackup.restoreBackup(main, bak, false, null, Integer.parseInt(kind[0])));
			assertEquals("kind " + kind[0], kind[1], MainActivity.lastFiles);
			assertEquals(2, MainActivity.nextAlg);
		}
	}

	@Test
	public void fileNameTrimOptionReachesTheBrowsersLabels() throws Exception {
		File dir = new File(TestApp.storage(), "trim");
		dir.mkdirs();
		Files.write(new File(dir, "a rather long file name that needs trimming somewhere.txt").toPath(), new byte[] {1});
		ActivityController<MainActivity> mc = TestApp.startMain();
		MainActivity main = mc.get();
		MainActivity.fileBrowser.deleteFile(dir);
		String[][] options = {{"2", "MIDDLE"}, {"3", "END"}};
		for (String[] option : options) {
			PrefActivity pref = SettingsJobsTest.settingsFromMenu(main).get();
			SettingsJobsTest.click(pref.findPreference("dorvitra_fileopt"));
			ActivityController<FileOptActivity> fc = Robolectric.buildActivity(FileOptActivity.class, shadowOf(pref).getNextStartedActivity()).setup();
			SettingsJobsTest.change(fc.get().findPreference("dorvitra_fileopt_trimend"), option[0]);
			fc.pause().stop().destroy();
			mc.pause().resume();
			FilesystemFragmentV21 fb = (FilesystemFragmentV21) MainActivity.fileBrowser;
			assertTrue(option[1], TestApp.waitFor(() -> {
				for (int i = 0; i < fb.recyclerView.getChildCount(); i++) {
					TextView label = fb.recyclerView.getChildAt(i).findViewById(R.id.label);
					if (label != null && label.getText().toString().startsWith("a rather")
							&& label.getEllipsize() != null && option[1].equals(label.getEllipsize().name()))
						return true;
				}
				return false;
			}, 5000));
		}
	}

	@Test
	public void autoBackupIsNotWrittenWithItsOptionOffAndNoneIsReported() {
		ActivityController<MainActivity> mc = TestApp.startMain();
		MainActivity main = mc.get();
		PrefActivity pref = SettingsJobsTest.settingsFromMenu(main).get();
		SettingsJobsTest.click(pref.findPreference("dorvitra_fileopt"));
		ActivityController<FileOptActivity> fc = Robolectric.buildActivity(FileOptActivity.class, shadowOf(pref).getNextStartedActivity()).setup();
		SettingsJobsTest.change(fc.get().findPreference("dorvitra_fileopt_autobackup"), false);
		fc.pause().stop().destroy();
		mc.pause().stop().destroy();
		assertFalse(new File(TestApp.storage(), ".maru2autobak_" + MainActivity.currentVersion).exists());

		main = TestApp.startMain().get();
		SettingsJobsTest.backupMenu(main, 1);
		ShellJobsTest.choose(6);
		shown(main.getString(R.string.norestorfile));
	}

	@Test
	public void updateCheckReadsAnErrorStatusAsFailureTheSameVersionAsLatestAndTodaysAnswerWithoutAsking() throws Exception {
		MainActivity main = TestApp.startMain().get();
		String appVersion = AppUtils.getAppVersion(main);
		AtomicInteger asked = new AtomicInteger();
		int[] status = {404};
		String[] answer = {appVersion};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/" + main.getPackageName() + "/ver.txt", x -> {
			asked.incrementAndGet();
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/plain");
			x.sendResponseHeaders(status[0], body.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
		});
		server.start();
		try {
			System.setProperty("maru.config.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			assertVersionSummary(main, main.getString(R.string.checkfail));
			assertEquals(1, asked.get());
			assertNull(MainActivity.latestVer);

			status[0] = 200;
			assertVersionSummary(main, main.getString(R.string.latestver));
			assertEquals(2, asked.get());

			assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/" + appVersion, MainActivity.latestVer);

			// today's answer is kept and shown without asking again
			answer[0] = "99.1";
			assertVersionSummary(main, main.getString(R.string.latestver));
			assertEquals(2, asked.get());
		} finally {
			server.stop(0);
		}
	}

	/** Opens the settings as the app's menus do and waits for the version line to show expected. */
	static void assertVersionSummary(MainActivity main, String expected) {
		MainActivity.startPrefActivity(main, "MainActivity");
		Intent i = SettingsJobsTest.started(main, PrefActivity.class);
		ActivityController<PrefActivity> c = Robolectric.buildActivity(PrefActivity.class, i).setup();
		Preference version = c.get().findPreference("dorvitra_version");
		TestApp.waitFor(() -> expected.equals(String.valueOf(version.getSummary())), 10000);
		assertEquals(expected, String.valueOf(version.getSummary()));
		// the user leaves the settings
		c.pause().stop().destroy();
	}

	@Test
	public void pagedColourScreenSlidersFollowATappedSwatch() throws Exception {
		File f = SettingsJobsTest.writeBook(TestApp.storage(), "swatch.txt");
		MainActivity main = TestApp.startMain().get();
		TextViewActivity reader = Robolectric.buildActivity(TextViewActivity.class,
				SettingsJobsTest.tapInBrowser(main, f, TextViewActivity.class)).setup().get();
		SettingsJobsTest.settle(() -> reader.textView != null && reader.textView.lineSource != null);
		SettingsJobsTest.viewerMenu(reader, reader.menuButton, R.id.colorsId);
		Intent setup = SettingsJobsTest.started(reader, ColorSetupActivity.class);
		// a tablet: swatches and sliders on one page
		int screenClass = MainActivity.screenInches;
		MainActivity.screenInches = 10;
		try {
			ColorSetupActivity screen = Robolectric.buildActivity(ColorSetupActivity.class, setup).setup().get();
			android.widget.GridView grid = screen.findViewById(R.id.gridview);
			for (int i : new int[] {1, 3}) {
				grid.getAdapter().getView(i, null, grid).performClick();
				int bg = reader.textView.getBGColor();
				assertEquals(android.graphics.Color.red(bg), ((SeekBar) screen.findViewById(R.id.redsk)).getProgress());
				assertEquals(android.graphics.Color.green(bg), ((SeekBar) screen.findViewById(R.id.greensk)).getProgress());
				assertEquals(android.graphics.Color.blue(bg), ((SeekBar) screen.findViewById(R.id.bluesk)).getProgress());
			}
		} finally {
			MainActivity.screenInches = screenClass;
		}
	}

	@Test
	public void customFontChoiceSaysWhenDownloadHoldsNoFontAndListsTheOnesItHolds() throws Exception {
		File f = SettingsJobsTest.writeBook(TestApp.storage(), "fonts.txt");
		MainActivity main = TestApp.startMain().get();
		TextViewActivity reader = Robolectric.buildActivity(TextViewActivity.class,
				SettingsJobsTest.tapInBrowser(main, f, TextViewActivity.class)).setup().get();
		SettingsJobsTest.settle(() -> reader.textView != null && reader.textView.lineSource != null);
		SettingsJobsTest.viewerMenu(reader, reader.menuButton, R.id.fontId);
		FontSetupActivity screen = Robolectric.buildActivity(FontSetupActivity.class,
				SettingsJobsTest.started(reader, FontSetupActivity.class)).setup().get();
		ShadowToast.reset();
		screen.custom(null);
		ShellJobsTest.yes();
		String none = main.getString(R.string.nocustom);
		assertTrue(TestApp.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()), 5000));
		TestApp.idle();
		Dialog last = ShadowDialog.getLatestDialog();
		assertFalse(last.isShowing() && last.findViewById(R.id.mylist) != null);

		File sub = new File(TestApp.storage(), "Download/fonts");
		sub.mkdirs();
		Files.write(new File(sub, "MyHand.ttf").toPath(), new byte[] {0, 1, 0, 0});
		screen.custom(null);
		ShellJobsTest.yes();
		assertTrue(TestApp.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d.isShowing() && d.findViewById(R.id.mylist) != null;
		}, 5000));
		android.widget.ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mylist);
		assertEquals(2, list.getCount());
		assertEquals("MyHand.ttf", String.valueOf(list.getAdapter().getItem(1)));
	}

	@Test
	public void scrollColourScreenGrayTestReadsEveryChannel() throws Exception {
		File f = SettingsJobsTest.writeBook(TestApp.storage(), "gray.txt");
		MainActivity main = TestApp.startMain().get();
		MainActivity.paging2 |= 0x100000;
		TextRecycleViewActivity reader = Robolectric.buildActivity(TextRecycleViewActivity.class,
				SettingsJobsTest.tapInBrowser(main, f, TextRecycleViewActivity.class)).setup().get();
		SettingsJobsTest.settle(() -> reader.textLines != null && reader.recyclerView.getChildCount() > 0);
		// yellow: red and green agree, blue differs
		reader.applyBackgroundColor(reader.textColor, "#ffffff00");
		SettingsJobsTest.viewerMenu(reader, reader.findViewById(R.id.menub), R.id.colorsId);
		ColorSetupActivity3 screen = Robolectric.buildActivity(ColorSetupActivity3.class,
				SettingsJobsTest.started(reader, ColorSetupActivity3.class)).setup().get();
		ShadowToast.reset();
		((CheckBox) screen.findViewById(R.id.bwck)).setChecked(true);
		TestApp.idle();
		assertEquals(main.getString(R.string.bgisbw), ShadowToast.getTextOfLatestToast());
		assertEquals(0xffffffff, reader.bgColor);
	}
}
