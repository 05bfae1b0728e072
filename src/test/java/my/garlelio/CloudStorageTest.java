package my.garlelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.archive.StorageConstants;
import localserver.GoogleDriveReplacement;
import localserver.GraphReplacement;
import my.maru2.R;
import my.onedrive.AddDropActivity;
import my.onedrive.AddGDriveActivity;
import my.onedrive.AddMSOnedriveActivity;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteStorage;
import my.onedrive.DropboxFile;

/**
 * The cloud storages, each added through its own screen from MainActivity and listed, opened and
 * deleted in the browser against the local replacement of its service.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

	static File tempFolder(String name) throws IOException {
		return Files.createTempDirectory(name).toFile();
	}

	static byte[] bytes(int n, long seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	static File put(File dir, String name, byte[] data) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** Result of the activity the main screen started for requestCode, as the system delivers it. */
	static <T extends Activity> ActivityController<T> startedFor(MainActivity main, Class<T> cls, int requestCode) {
		assertTrue("nothing started for " + requestCode, TestApp.waitFor(() -> {
			ShadowActivity.IntentForResult next = shadowOf(main).peekNextStartedActivityForResult();
			return next != null && next.requestCode == requestCode;
		}, 10000));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started.intent).setup();
	}

	static void deliver(MainActivity main, int requestCode, Activity finished) {
		assertTrue(finished.isFinishing());
		ShadowActivity s = shadowOf(finished);
		shadowOf(main).receiveResult(new Intent(main, finished.getClass()), s.getResultCode(), s.getResultIntent());
		TestApp.idle();
	}

	/** Adds a Dropbox storage named name through the add screen; returns its stored record. */
	static String addDropbox(ActivityController<MainActivity> c, String name) {
		c.get().addDrop(null);
		// the sign-in page returns to the app
		c.pause().resume();
		TestApp.idle();
		return addThroughScreen(c.get(), AddDropActivity.class, 22, "me@localhost", name);
	}

	@Test
	public void dropboxAddedThroughItsScreenListsOpensAndDeletes() throws Exception {
		File root = CloudServers.dropbox();
		byte[] a = bytes(3000, 1);
		put(root, "a.txt", a);
		put(root, "b.txt", bytes(10, 2));
		new File(root, "Sub").mkdirs();
		ShellJobsTest.freeSpace();
		ActivityController<MainActivity> c = TestApp.startMain();
		addDropbox(c, "box");
		waitRemoteListing(DropboxFile.class, "Sub", "a.txt", "b.txt");
		// open: the browser asks, downloads the whole file into the storage's mirror and opens it
		openAndCheck(c.get(), "a.txt", a);
		// delete: item menu, selection bar, confirm
		ShellJobsTest.row("b.txt").performLongClick();
		ShellJobsTest.choose(0);
		ShellJobsTest.button(c.get(), 0, R.id.deleteall).performClick();
		ShellJobsTest.yes();
		assertTrue(TestApp.waitFor(() -> !new File(root, "b.txt").exists(), 10000));
		assertTrue(new File(root, "a.txt").exists());
		waitRemoteListing(DropboxFile.class, "Sub", "a.txt");
	}

	@Test
	public void syncWithServerDownloadsARemoteFolder() throws Exception {
		File root = CloudServers.dropbox();
		byte[] x = bytes(2000, 9);
		put(root, "Sub/x.txt", x);
		put(root, "Sub/In/y.txt", bytes(10, 10));
		ShellJobsTest.freeSpace();
		ActivityController<MainActivity> c = TestApp.startMain();
		String url = addDropbox(c, "sync");
		waitRemoteListing(DropboxFile.class, "Sub");
		// item menu of the folder: sync with server, then the filter dialog's execute
		ShellJobsTest.row("Sub").performLongClick();
		ShellJobsTest.choose(2);
		ShellJobsTest.yes();
		File copy = mirror(c.get(), url, "Sub/x.txt");
		assertTrue(TestApp.waitFor(() -> copy.length() == x.length && mirror(c.get(), url, "Sub/In/y.txt").exists(), 10000));
		assertArrayEquals(x, Files.readAllBytes(copy.toPath()));
	}

	/** Adds a storage through the add screen started for requestCode; returns its record. */
	static String addThroughScreen(MainActivity main, Class<? extends Activity> cls, int requestCode, String email,
			String name) {
		Activity screen = startedFor(main, cls, requestCode).get();
		EditText user = screen.findViewById(R.id.username);
		assertTrue(TestApp.waitFor(() -> email.equals(user.getText().toString()), 10000));
		((EditText) screen.findViewById(R.id.name)).setText(name);
		screen.findViewById(R.id.bg3).performClick();
		TestApp.idle();
		assertEquals("" + ((TextView) screen.findViewById(R.id.log)).getText(), Activity.RESULT_OK,
				shadowOf(screen).getResultCode());
		String url = shadowOf(screen).getResultIntent().getStringExtra("url");
		deliver(main, requestCode, screen);
		assertEquals(url, StorageUtils.getStorageUrl(name));
		return url;
	}

	static void waitRemoteListing(Class<?> cls, String... names) {
		java.util.List<String> want = java.util.Arrays.asList(names);
		assertTrue("listing " + ShellJobsTest.names(ShellJobsTest.page0()), TestApp.waitFor(() -> cls.isInstance(MainActivity.currentEntry)
				&& !MainActivity.listing && ShellJobsTest.names(ShellJobsTest.page0()).equals(want), 10000));
	}

	/** Taps name in the listing, confirms the download and checks the opened copy byte for byte. */
	static void openAndCheck(MainActivity main, String name, byte[] data) throws IOException {
		ShellJobsTest.row(name).performClick();
		TestApp.idle();
		ShellJobsTest.yes();
		assertTrue(TestApp.waitFor(() -> {
			Intent i = shadowOf(main).peekNextStartedActivity();
			return i != null && TextViewActivity.class.getName().equals(i.getComponent().getClassName());
		}, 10000));
		File copy = new File("" + shadowOf(main).getNextStartedActivity().getExtras().get("file"));
		assertEquals(name, copy.getName());
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void googleDriveAddedThroughItsScreenListsAndOpens() throws Exception {
		File root = tempFolder("drive");
		byte[] a = bytes(5000, 3);
		put(root, "notes.txt", a);
		new File(root, "Docs").mkdirs();
		GoogleDriveReplacement drive = new GoogleDriveReplacement(root, "me@gmail.test");
		System.setProperty("maru.drive.url", drive.baseUrl());
		System.setProperty("maru.google.account", "me@gmail.test");
		try {
			ShellJobsTest.freeSpace();
			ActivityController<MainActivity> c = TestApp.startMain();
			MainActivity main = c.get();
			main.addGDrive(null);
			// the sign-in screen answers with its intent, as the service does
			ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(23, signIn.requestCode);
			shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
			TestApp.idle();
			addThroughScreen(main, AddGDriveActivity.class, 24, "me@gmail.test", "gd");
			waitRemoteListing(RemoteStorage.class, "Docs", "notes.txt");
			openAndCheck(main, "notes.txt", a);
		} finally {
			drive.stop();
		}
	}

	@Test
	public void oneDriveAddedThroughItsScreenListsAndOpens() throws Exception {
		File root = tempFolder("onedrive");
		byte[] a = bytes(7000, 4);
		put(root, "memo.txt", a);
		new File(root, "Pics").mkdirs();
		GraphReplacement graph = new GraphReplacement(root, "me@outlook.test");
		System.setProperty("maru.graph.url", graph.baseUrl());
		System.setProperty("maru.onedrive.user", "me@outlook.test");
		try {
			ShellJobsTest.freeSpace();
			ActivityController<MainActivity> c = TestApp.startMain();
			MainActivity main = c.get();
			main.addOneDrive(null);
			// the personal account choice
			ShellJobsTest.yes();
			addThroughScreen(main, AddMSOnedriveActivity.class, 27, "me@outlook.test", "od");
			waitRemoteListing(OneDriveFile.class, "Pics", "memo.txt");
			openAndCheck(main, "memo.txt", a);
		} finally {
			graph.stop();
		}
	}

	/** The showing dialog whose texts hold text, or null. */
	static android.app.Dialog shown(String text) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			StringBuilder b = new StringBuilder();
			collectText(d.getWindow().getDecorView(), b);
			if (d.isShowing() && b.toString().contains(text))
				return d;
		}
		return null;
	}

	static void collectText(android.view.View v, StringBuilder b) {
		if (v instanceof TextView)
			b.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collectText(((android.view.ViewGroup) v).getChildAt(i), b);
	}

	static boolean showing(String text) {
		return shown(text) != null;
	}

	/** Waits for the dialog that says text and presses its main button. */
	static void confirm(String text) {
		assertTrue("no dialog: " + text, TestApp.waitFor(() -> showing(text), 10000));
		shown(text).findViewById(R.id.bg3).performClick();
		TestApp.idle();
	}

	/** The main menu opened with its button; its backup item, as the menu screen answers. */
	static void backupMenu(MainActivity main, int item) {
		main.findViewById(R.id.menubtn).performClick();
		shadowOf(main).receiveResult(new Intent(main, V14MenuActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("action", 6));
		TestApp.idle();
		ShellJobsTest.choose(item);
	}

	@Test
	public void remoteBackupWritesToGoogleDriveAndRestoresFromIt() throws Exception {
		File root = tempFolder("backup");
		GoogleDriveReplacement drive = new GoogleDriveReplacement(root, "backup@gmail.test");
		System.setProperty("maru.drive.url", drive.baseUrl());
		System.setProperty("maru.google.account", "backup@gmail.test");
		try {
			MainActivity main = TestApp.startMain().get();
			android.content.SharedPreferences prefs = main.getSharedPreferences("guelga-pref", 0);
			prefs.edit().putString("cloudtest", "backed up").commit();
			// remote backup: no account yet, so sign in first
			backupMenu(main, 2);
			ShellJobsTest.yes();
			ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(31, signIn.requestCode);
			shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
			String willBackup = main.getString(R.string.will_backup);
			assertTrue(TestApp.waitFor(() -> MainActivity.backupAccount != null && showing(willBackup), 10000));
			confirm(willBackup);
			String done = main.getString(R.string.backup_suc2);
			assertTrue(TestApp.waitFor(() -> showing(done), 10000));
			File backup = new File(root, "Maru2 backup/" + PrefsBackup.backupFileName);
			assertTrue(backup.isFile());
			assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("backup-meta"));
			confirm(done);
			prefs.edit().putString("cloudtest", "changed").commit();
			// remote restore reads it back: all settings
			backupMenu(main, 3);
			ShellJobsTest.yes();
			ShellJobsTest.choose(5);
			confirm(main.getString(R.string.restorestart));
			assertTrue(TestApp.waitFor(() -> showing(main.getString(R.string.restore_suc)), 10000));
			assertEquals("backed up", prefs.getString("cloudtest", null));
		} finally {
			drive.stop();
		}
	}

	/** The copy of name in the mirror of the storage of record. */
	static File mirror(MainActivity main, String record, String name) {
		return new DropboxFile(record + StorageConstants.RECORD_SEPARATOR + "/" + name, false).resolveFile(main);
	}

	@Test
	public void openingARemoteImageDownloadsItWithItsNextPageAndOpensIt() throws Exception {
		File root = CloudServers.dropbox();
		byte[][] data = {bytes(70000, 5), bytes(90000, 6), bytes(50000, 7)};
		String[] names = {"p1.jpg", "p2.jpg", "p3.jpg"};
		for (int i = 0; i < 3; i++)
			put(root, names[i], data[i]);
		ShellJobsTest.freeSpace();
		ActivityController<MainActivity> c = TestApp.startMain();
		MainActivity main = c.get();
		String url = addDropbox(c, "pics");
		waitRemoteListing(DropboxFile.class, names);
		ShellJobsTest.row("p2.jpg").performClick();
		assertTrue(TestApp.waitFor(() -> {
			Intent i = shadowOf(main).peekNextStartedActivity();
			return i != null && ImageViewActivity.class.getName().equals(i.getComponent().getClassName());
		}, 10000));
		assertEquals(mirror(main, url, "p2.jpg").getAbsolutePath(),
				"" + shadowOf(main).getNextStartedActivity().getExtras().get("file"));
		// the page and the one after it (the last of the folder) are fetched whole
		for (int i = 1; i < 3; i++)
			assertArrayEquals(names[i], data[i], Files.readAllBytes(mirror(main, url, names[i]).toPath()));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		File root = CloudServers.dropbox();
		put(root, "big.txt", bytes(4 << 20, 8));
		ShellJobsTest.freeSpace();
		ActivityController<MainActivity> c = TestApp.startMain();
		MainActivity main = c.get();
		String url = addDropbox(c, "big");
		waitRemoteListing(DropboxFile.class, "big.txt");
		CountDownLatch hold = new CountDownLatch(1);
		CloudServers.hold = hold;
		try {
			ShellJobsTest.row("big.txt").performClick();
			TestApp.idle();
			ShellJobsTest.yes();
			android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			View cancel = progress.findViewById(R.id.cnl);
			// the cancel button is wired to the running transfer's streams
			assertTrue(TestApp.waitFor(() -> shadowOf(cancel).getOnClickListener() instanceof SingleDownloadCancelListener, 10000));
			cancel.performClick();
			// the transfer goes on; the cancelled read loop ends at its next chunk
			hold.countDown();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		} finally {
			hold.countDown();
		}
		File dir = mirror(main, url, "big.txt").getParentFile();
		assertTrue(TestApp.waitFor(() -> dir.listFiles() == null || dir.listFiles().length == 0, 10000));
		assertFalse(mirror(main, url, "big.txt").exists());
		Intent next = shadowOf(main).peekNextStartedActivity();
		assertFalse(next != null && TextViewActivity.class.getName().equals(next.getComponent().getClassName()));
	}
}
