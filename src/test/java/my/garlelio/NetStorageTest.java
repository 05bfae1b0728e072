package my.garlelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.archive.CloudFile;
import app.archive.StorageConstants;
import my.ixmetra.FtpCloudFile;
import my.maru2.R;
import my.onedrive.AddFtpActivity;
import my.onedrive.AddSftpActivity;
import my.onedrive.AddSmbActivity;
import my.onedrive.AddWebDavActivity;
import my.onedrive.RemoteFile;
import my.onedrive.SshFile;
import my.onedrive.WebDavFile;
import my.onedrive.WebDavUtil;

/**
 * FTP, SFTP, SMB and WebDAV storages added through their screens from MainActivity against real
 * servers on 127.0.0.1 (NetServers), each serving its own folder made for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class NetStorageTest {
	// Samba logs in system users: the SMB storage uses the user running the tests
	static final String USER = "u", PASS = "pw1", SMB_USER = System.getProperty("user.name");
	static final byte[] A = bytes(70000, 1);
	static File work, ftpRoot, sftpRoot, smbRoot, davRoot, digestRoot, pem;
	static FtpServer ftp;
	static int ftpPort, smbPort;
	static SshServer sftp;
	static Process smbd;
	static Tomcat dav, digest;

	static byte[] bytes(int n, long seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	/** a.txt (70000 bytes), b.txt, folder docs with c.txt. */
	static File folder(String name) throws Exception {
		File root = new File(work, name);
		new File(root, "docs").mkdirs();
		Files.write(new File(root, "a.txt").toPath(), A);
		Files.write(new File(root, "b.txt").toPath(), "bee".getBytes());
		Files.write(new File(root, "docs/c.txt").toPath(), "sea".getBytes());
		return root;
	}

	@BeforeClass
	public static void startServers() throws Exception {
		work = Files.createTempDirectory("netstorage").toFile();
		ftpRoot = folder("ftp");
		sftpRoot = folder("sftp");
		smbRoot = folder("smb");
		davRoot = folder("dav");
		digestRoot = folder("digest");
		File state = new File(work, "state");
		state.mkdirs();
		ftpPort = NetServers.freePort();
		ftp = NetServers.ftp(ftpRoot, ftpPort, USER, PASS);
		sftp = NetServers.sftp(sftpRoot, state, USER, PASS);
		smbPort = NetServers.freePort();
		smbd = NetServers.smbd(smbRoot, new File(work, "samba"), smbPort, PASS);
		dav = NetServers.dav(davRoot, new File(work, "tomcat1"), "BASIC", USER, PASS, null);
		pem = NetServers.certificate(state);
		digest = NetServers.dav(digestRoot, new File(work, "tomcat2"), "DIGEST", USER, PASS, new File(state, "dav.p12"));
	}

	@AfterClass
	public static void stopServers() throws Exception {
		if (ftp != null)
			ftp.stop();
		if (sftp != null)
			sftp.stop(true);
		NetServers.stop(smbd);
		for (Tomcat t : new Tomcat[] {dav, digest})
			if (t != null) {
				t.stop();
				t.destroy();
			}
		if (work != null)
			try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(work.toPath())) {
				all.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
	}

	// ---- the screens, as MainActivity starts them and takes their results ----

	static final Class<?>[] SCREENS = {AddFtpActivity.class, AddSftpActivity.class, AddSmbActivity.class, AddWebDavActivity.class};
	static final int[] CODES = {20, 25, 21, 28};

	/** Picks entry i of MainActivity's "add other storage" list; returns the screen it starts. */
	@SuppressWarnings("unchecked")
	static Activity openScreen(MainActivity main, int i) {
		main.showAddOtherDialog();
		ShellJobsTest.choose(i);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(CODES[i], started.requestCode);
		assertEquals(SCREENS[i].getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity((Class<? extends Activity>) SCREENS[i], started.intent).setup().get();
	}

	static void fill(Activity screen, String name, String host, String user, String password) {
		((EditText) screen.findViewById(R.id.name)).setText(name);
		((EditText) screen.findViewById(R.id.host)).setText(host);
		((EditText) screen.findViewById(R.id.username)).setText(user);
		((EditText) screen.findViewById(R.id.passwd)).setText(password);
	}

	/** The screen's test button; returns the log once the check has finished. */
	static String test(Activity screen) {
		screen.findViewById(R.id.bg4).performClick();
		TextView log = screen.findViewById(R.id.log);
		assertTrue(TestApp.waitFor(() -> screen.findViewById(R.id.bg4).isEnabled()
				&& !log.getText().toString().equals(screen.getString(R.string.connecting)), 30000));
		return log.getText().toString();
	}

	/** Saves the screen and hands its result to MainActivity as the system does; returns the record. */
	static String save(MainActivity main, Activity screen) {
		screen.findViewById(R.id.bg3).performClick();
		TestApp.idle();
		assertTrue(screen.isFinishing());
		ShadowActivity s = shadowOf(screen);
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		shadowOf(main).receiveResult(new Intent(main, screen.getClass()), s.getResultCode(), s.getResultIntent());
		TestApp.idle();
		return s.getResultIntent().getStringExtra("url");
	}

	/** Whether cls is among the activities main started since the last call. */
	static boolean started(MainActivity main, Class<?> cls) {
		Intent next;
		while ((next = shadowOf(main).getNextStartedActivity()) != null)
			if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName()))
				return true;
		return false;
	}

	static String user(int i) {
		return i == 2 ? SMB_USER : USER;
	}

	static CloudFile child(Activity main, String record, String name) throws Exception {
		for (CloudFile f : ((CloudFile) StorageUtils.toFileEntry(record, main)).listEntries(null))
			if (f.name().equals(name))
				return f;
		throw new AssertionError("no " + name + " in " + record);
	}

	/**
	 * Adds storage i through its screen (test, then save), and checks that the browser lists it,
	 * opens a.txt by downloading it into the storage's mirror, and deletes b.txt on the server.
	 */
	static void addListOpenDelete(int i, Class<?> entryType, String host, File root) throws Exception {
		ShellJobsTest.freeSpace();
		MainActivity main = TestApp.startMain().get();
		Activity screen = openScreen(main, i);
		String name = "net" + i;
		fill(screen, name, host, user(i), PASS);
		String log = test(screen);
		assertTrue(log, log.startsWith(screen.getString(R.string.connect_read)));
		String record = save(main, screen);
		assertEquals(record, StorageUtils.getStorageUrl(name));
		Set<String> want = new HashSet<>(Arrays.asList("docs", "a.txt", "b.txt"));
		assertTrue("listing " + MainActivity.currentEntry + " " + ShellJobsTest.names(ShellJobsTest.page0()),
				TestApp.waitFor(() -> entryType.isInstance(MainActivity.currentEntry) && !MainActivity.listing
						&& want.equals(new HashSet<>(ShellJobsTest.names(ShellJobsTest.page0()))), 20000));
		// open: the browser asks, downloads the whole file into the mirror and opens it
		ShellJobsTest.row("a.txt").performClick();
		ShellJobsTest.yes();
		assertTrue(TestApp.waitFor(() -> started(main, TextViewActivity.class), 20000));
		File copy = child(main, record, "a.txt").resolveFile(main);
		assertArrayEquals(A, Files.readAllBytes(copy.toPath()));
		// delete: item menu, selection bar, confirm
		ShellJobsTest.row("b.txt").performLongClick();
		ShellJobsTest.choose(0);
		ShellJobsTest.button(main, 0, R.id.deleteall).performClick();
		ShellJobsTest.yes();
		assertTrue(TestApp.waitFor(() -> !new File(root, "b.txt").exists(), 20000));
		assertTrue(new File(root, "a.txt").exists());
		// put b.txt back for the other tests
		Files.write(new File(root, "b.txt").toPath(), "bee".getBytes());
	}

	@Test
	public void ftpStorageListsOpensAndDeletes() throws Exception {
		addListOpenDelete(0, FtpCloudFile.class, "127.0.0.1:" + ftpPort, ftpRoot);
	}

	@Test
	public void sftpStorageListsOpensAndDeletes() throws Exception {
		addListOpenDelete(1, SshFile.class, "127.0.0.1:" + sftp.getPort(), sftpRoot);
		// the server's key is remembered, so a later connection must show the same one
		String hosts = new String(Files.readAllBytes(new File(MainActivity.instance.getFilesDir(), "known_hosts").toPath()));
		assertTrue(hosts, hosts.startsWith("[127.0.0.1]:" + sftp.getPort() + " "));
	}

	@Test
	public void smbStorageListsOpensAndDeletes() throws Exception {
		addListOpenDelete(2, RemoteFile.class, "127.0.0.1:" + smbPort + "/data", smbRoot);
	}

	@Test
	public void webDavStorageListsOpensAndDeletes() throws Exception {
		addListOpenDelete(3, WebDavFile.class, "127.0.0.1:" + NetServers.port(dav, 0), davRoot);
	}

	// ---- the rules these rest on ----

	/** Hosts of the four servers, in the order of SCREENS; WebDAV is the Digest one. */
	static String[] hosts() {
		return new String[] {"127.0.0.1:" + ftpPort, "127.0.0.1:" + sftp.getPort(), "127.0.0.1:" + smbPort + "/data",
				"127.0.0.1:" + NetServers.port(digest, 0)};
	}

	@Test
	public void wrongPasswordAndDeadServerAreReportedOnTheScreens() throws Exception {
		MainActivity main = TestApp.startMain().get();
		String[] hosts = hosts();
		for (int i = 0; i < SCREENS.length; i++) {
			Activity screen = openScreen(main, i);
			fill(screen, "bad" + i, hosts[i], user(i), "wrong");
			assertEquals(SCREENS[i].getSimpleName(), screen.getString(R.string.cannotconnect_anonym2), test(screen));
			screen.finish();
		}
		// nothing listens on the port
		Activity screen = openScreen(main, 0);
		fill(screen, "gone", "127.0.0.1:" + NetServers.freePort(), USER, PASS);
		assertEquals(screen.getString(R.string.cannotconnect3), test(screen));
	}

	/** Stored with Apply, each storage reads a file from an offset (resumed and split downloads). */
	@Test
	public void storagesReadFromAnOffset() throws Exception {
		MainActivity main = TestApp.startMain().get();
		String[] hosts = hosts();
		int from = 50000;
		for (int i = 0; i < SCREENS.length; i++) {
			Activity screen = openScreen(main, i);
			fill(screen, "off" + i, hosts[i], user(i), PASS);
			screen.findViewById(R.id.bg5).performClick();
			TestApp.idle();
			assertTrue(screen.isFinishing());
			CloudFile a = child(main, StorageUtils.getStorageUrl("off" + i), "a.txt");
			assertEquals(A.length, a.size());
			byte[] read;
			try (InputStream in = a.openStream(from, A.length - from)) {
				read = in.readNBytes(A.length - from);
			}
			a.close();
			assertArrayEquals(SCREENS[i].getSimpleName(), Arrays.copyOfRange(A, from, A.length), read);
		}
	}

	/** A file directly at the server's root gets its size from the root's listing. */
	@Test
	public void webDavFileAtServerRootHasItsSize() throws Exception {
		MainActivity main = TestApp.startMain().get();
		Activity screen = openScreen(main, 3);
		fill(screen, "rootfile", "127.0.0.1:" + NetServers.port(dav, 0), USER, PASS);
		screen.findViewById(R.id.bg5).performClick();
		TestApp.idle();
		String record = StorageUtils.getStorageUrl("rootfile");
		// the record's path field is the server's root, "/"
		assertTrue(record, record.endsWith(StorageConstants.RECORD_SEPARATOR + "/"));
		assertEquals(A.length, new WebDavFile(record + "a.txt", false, main).size());
	}

	/** A stored name takes a new record in place, even one another name already holds; only the exact line is refused. */
	@Test
	public void addStorageUpdatesAnExistingNameWithANewRecord() throws Exception {
		TestApp.startMain();
		MainActivity.remoteInfo = "b\tR1\na\tR2";
		assertTrue(StorageUtils.addStorage("a", "R1"));
		assertEquals("R1", StorageUtils.getStorageUrl("a"));
		assertEquals("R1", StorageUtils.getStorageUrl("b"));
		assertFalse(StorageUtils.addStorage("a", "R1"));
	}

	/**
	 * https with a self-signed certificate and Digest login: refused until the certificate is
	 * picked through the screen, then tested, saved and listed (subfolder too); without its stored
	 * certificate the storage reports an invalid certificate.
	 */
	@Test
	public void webDavOverHttpsWithDigestTrustsThePickedCertificate() throws Exception {
		MainActivity main = TestApp.startMain().get();
		Activity screen = openScreen(main, 3);
		fill(screen, "pinned", "127.0.0.1:" + NetServers.port(digest, 1), USER, PASS);
		((CheckBox) screen.findViewById(R.id.https)).setChecked(true);
		assertEquals(screen.getString(R.string.invalidcert2), test(screen));
		screen.findViewById(R.id.cert).performClick();
		ShellJobsTest.yes();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SelectDirActivity.class.getName(), picker.intent.getComponent().getClassName());
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("file", pem));
		TextView certLog = screen.findViewById(R.id.certlog), log0 = screen.findViewById(R.id.log);
		// the picker's task ends by clearing the log, after the certificate is stored
		assertTrue(TestApp.waitFor(() -> log0.getText().length() == 0
				&& certLog.getText().toString().startsWith(screen.getString(R.string.cert) + ": 127.0.0.1"), 10000));
		String log = test(screen);
		assertTrue(log, log.startsWith(screen.getString(R.string.connect_read)));
		String record = save(main, screen);
		assertTrue(TestApp.waitFor(() -> MainActivity.currentEntry instanceof WebDavFile && !MainActivity.listing
				&& ShellJobsTest.names(ShellJobsTest.page0()).size() == 3, 20000));
		assertTrue(ShellJobsTest.names(ShellJobsTest.page0()).contains("a.txt"));
		// a subfolder: the server redirects "/docs" to "/docs/" after the Digest login
		ShellJobsTest.row("docs").performClick();
		assertTrue(TestApp.waitFor(() -> !MainActivity.listing
				&& ShellJobsTest.names(ShellJobsTest.page0()).equals(Arrays.asList("c.txt")), 20000));
		// the stored certificate gone (deleted, or a record restored without it): an invalid certificate
		WebDavUtil.removeCertificate(record.split(StorageConstants.RECORD_SEPARATOR)[5], main);
		CloudFile root = (CloudFile) StorageUtils.toFileEntry(record, main);
		assertTrue(root.listEntries(null).isEmpty());
		assertEquals(StorageConstants.ERROR_CERTIFICATE, root.getKind());
	}
}
