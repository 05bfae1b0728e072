package my.garlelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.archive.CloudFile;
import app.archive.DropboxHelper;
import app.archive.StorageConstants;
import com.dropbox.core.oauth.DbxCredential;
import localserver.GraphReplacement;
import my.maru2.R;
import my.onedrive.AddDropActivity;
import my.onedrive.AddMSOnedriveActivity;
import my.onedrive.AddMSOnedriveGroup;
import my.onedrive.DropboxFile;
import my.onedrive.OneDriveFile;

/**
 * The rules the cloud storages rest on: signing in again when a credential can't be used, renewal
 * of an expiring one, the group screen's confirmation, cancel of a batch, large downloads in ranged
 * segments, and the delete of an entry that is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

	/** The storage bar's button of a stored storage. */
	static View storageButton(MainActivity main, String label) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		main.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof android.widget.Button)
				return v;
		throw new AssertionError("no storage button " + label);
	}

	@Test
	public void dropboxCredentialThatCannotBeRenewedAsksToSignInAgainAndKeepsTheStorage() throws Exception {
		File root = CloudServers.dropbox();
		CloudStorageTest.put(root, "a.txt", CloudStorageTest.bytes(100, 9));
		// a storage stored with an access token alone (no refresh token), as older sign-ins gave
		String sep = StorageConstants.RECORD_SEPARATOR;
		String oldRecord = "dbx:///" + sep + "v2:" + DropboxHelper.serializeCredential(new DbxCredential("old")) + sep
				+ "me@localhost";
		TestApp.storage();
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
				.putString("remoteinfo", "acct\t" + oldRecord).commit();
		System.setProperty("maru.dropbox.token", "fresh");
		ShellJobsTest.freeSpace();
		ActivityController<MainActivity> c = TestApp.startMain();
		MainActivity main = c.get();
		storageButton(main, "acct").performClick();
		String reauth = main.getString(R.string.reauth_desc).replace("{0}", "Dropbox");
		CloudStorageTest.confirm(reauth);
		// back from the sign-in page with the same account: the add screen replaces the credential
		c.pause().resume();
		TestApp.idle();
		AddDropActivity screen = CloudStorageTest.startedFor(main, AddDropActivity.class, 22).get();
		assertTrue(screen.getIntent().getBooleanExtra("replace", false));
		screen.findViewById(R.id.bg3).performClick();
		TestApp.idle();
		CloudStorageTest.deliver(main, 22, screen);
		String record = StorageUtils.getStorageUrl("acct");
		assertNotEquals(oldRecord, record);
		assertTrue(DropboxHelper.hasAccount(record));
		CloudStorageTest.waitRemoteListing(DropboxFile.class, "a.txt");
	}

	@Test
	public void expiredDropboxTokenIsRenewedAndTheRenewedRecordStored() throws Exception {
		File root = CloudServers.dropbox();
		CloudStorageTest.put(root, "b.txt", CloudStorageTest.bytes(100, 13));
		String sep = StorageConstants.RECORD_SEPARATOR;
		DbxCredential expired = new DbxCredential("stale", System.currentTimeMillis() - 60000, "stale-refresh",
				"YOUR_DROPBOX_APP_KEY");
		String oldRecord = "dbx:///" + sep + "v2:" + DropboxHelper.serializeCredential(expired) + sep + "me@localhost";
		TestApp.storage();
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
				.putString("remoteinfo", "exp\t" + oldRecord).commit();
		ShellJobsTest.freeSpace();
		MainActivity main = TestApp.startMain().get();
		storageButton(main, "exp").performClick();
		CloudStorageTest.waitRemoteListing(DropboxFile.class, "b.txt");
		String record = StorageUtils.getStorageUrl("exp");
		assertTrue(record.contains("renewed-"));
		assertTrue(record.contains("stale-refresh"));
	}

	@Test
	public void oneDriveAccountMissingFromTheSignInCacheAsksToSignInAgain() throws Exception {
		File root = CloudStorageTest.tempFolder("reauth");
		CloudStorageTest.put(root, "c.txt", CloudStorageTest.bytes(100, 14));
		GraphReplacement graph = new GraphReplacement(root, "re@outlook.test");
		System.setProperty("maru.graph.url", graph.baseUrl());
		System.setProperty("maru.onedrive.user", "re@outlook.test");
		try {
			ShellJobsTest.freeSpace();
			MainActivity main = TestApp.startMain().get();
			main.addOneDrive(null);
			ShellJobsTest.yes();
			String record = CloudStorageTest.addThroughScreen(main, AddMSOnedriveActivity.class, 27, "re@outlook.test", "re");
			CloudStorageTest.waitRemoteListing(OneDriveFile.class, "c.txt");
			// the sign-in library no longer knows the account
			main.getSharedPreferences("com.microsoft.identity.client.account_credential_cache", 0).edit().clear().commit();
			TestApp.idle();
			storageButton(main, "re").performClick();
			CloudStorageTest.confirm(main.getString(R.string.reauth_desc4).replace("{0}", "MSOneDrive"));
			AddMSOnedriveActivity screen = CloudStorageTest.startedFor(main, AddMSOnedriveActivity.class, 27).get();
			assertTrue(screen.getIntent().getBooleanExtra("replace", false));
			assertEquals("re", screen.getIntent().getStringExtra("name"));
			screen.findViewById(R.id.bg3).performClick();
			TestApp.idle();
			CloudStorageTest.deliver(main, 27, screen);
			assertEquals(record, StorageUtils.getStorageUrl("re"));
			CloudStorageTest.waitRemoteListing(OneDriveFile.class, "c.txt");
		} finally {
			graph.stop();
		}
	}

	@Test
	public void cancelStopsABatchDownloadOfNeighbourPages() throws Exception {
		File root = CloudServers.dropbox();
		for (String name : new String[] {"q1.jpg", "q2.jpg"})
			CloudStorageTest.put(root, name, CloudStorageTest.bytes(1 << 20, name.hashCode()));
		ShellJobsTest.freeSpace();
		ActivityController<MainActivity> c = TestApp.startMain();
		MainActivity main = c.get();
		String record = CloudStorageTest.addDropbox(c, "batch");
		CloudStorageTest.waitRemoteListing(DropboxFile.class, "q1.jpg", "q2.jpg");
		File dir = CloudStorageTest.mirror(main, record, "q1.jpg").getParentFile();
		CountDownLatch hold = new CountDownLatch(1);
		CloudServers.hold = hold;
		try {
			ShellJobsTest.row("q1.jpg").performClick();
			// the first page is on its way when cancel is pressed
			assertTrue(TestApp.waitFor(() -> dir.list() != null && dir.list().length == 1, 10000));
			View cancel = ShadowDialog.getLatestDialog().findViewById(R.id.cnl);
			assertTrue(shadowOf(cancel).getOnClickListener() instanceof CancelClickListener);
			cancel.performClick();
		} finally {
			hold.countDown();
		}
		assertTrue(TestApp.waitFor(() -> dir.list().length == 0, 10000));
		Intent next = shadowOf(main).peekNextStartedActivity();
		assertFalse(next != null && ImageViewActivity.class.getName().equals(next.getComponent().getClassName()));
	}

	@Test
	public void groupStorageModeChangeIsStoredOnlyAfterItsConfirmation() throws Exception {
		String sep = StorageConstants.RECORD_SEPARATOR;
		String record = "ms6://" + StorageConstants.UNIT_SEPARATOR + "team1" + sep + "token" + sep + "uid1";
		TestApp.storage();
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
				.putString("remoteinfo", "grp\t" + record).commit();
		MainActivity main = TestApp.startMain().get();
		// the storage's edit item
		main.startAddOneDrive("grp", (CloudFile) StorageUtils.toFileEntry(record, main));
		AddMSOnedriveGroup screen = CloudStorageTest.startedFor(main, AddMSOnedriveGroup.class, 27).get();
		TestApp.idle();
		// shared group folder -> the group's own files: asks first
		screen.findViewById(R.id.prv).performClick();
		screen.findViewById(R.id.bg3).performClick();
		TestApp.idle();
		String ask = main.getString(R.string.modechanged).replace("{0}", "grp");
		assertTrue(CloudStorageTest.showing(ask));
		CloudStorageTest.shown(ask).findViewById(R.id.bg5).performClick();
		TestApp.idle();
		assertEquals(record, StorageUtils.getStorageUrl("grp"));
		// confirmed, the new mode is stored
		screen.findViewById(R.id.bg3).performClick();
		CloudStorageTest.confirm(ask);
		assertTrue(StorageUtils.getStorageUrl("grp").startsWith("ms5://"));
	}

	@Test
	public void largeDownloadComesInRangedSegmentsByteForByte() throws Exception {
		File root = CloudStorageTest.tempFolder("segments");
		// above 8 MiB: two segments, each a ranged read
		byte[] data = CloudStorageTest.bytes((8 << 20) + 1000, 10);
		CloudStorageTest.put(root, "big.txt", data);
		GraphReplacement graph = new GraphReplacement(root, "seg@outlook.test");
		System.setProperty("maru.graph.url", graph.baseUrl());
		System.setProperty("maru.onedrive.user", "seg@outlook.test");
		try {
			ShellJobsTest.freeSpace();
			MainActivity main = TestApp.startMain().get();
			main.addOneDrive(null);
			ShellJobsTest.yes();
			CloudStorageTest.addThroughScreen(main, AddMSOnedriveActivity.class, 27, "seg@outlook.test", "seg");
			CloudStorageTest.waitRemoteListing(OneDriveFile.class, "big.txt");
			ShellJobsTest.row("big.txt").performClick();
			TestApp.idle();
			ShellJobsTest.yes();
			View cancel = ShadowDialog.getLatestDialog().findViewById(R.id.cnl);
			assertTrue(TestApp.waitFor(() -> {
				Intent i = shadowOf(main).peekNextStartedActivity();
				return i != null && TextViewActivity.class.getName().equals(i.getComponent().getClassName());
			}, 20000));
			File copy = new File("" + shadowOf(main).getNextStartedActivity().getExtras().get("file"));
			assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
			assertTrue(shadowOf(cancel).getOnClickListener() instanceof ParallelCancelListener);
		} finally {
			graph.stop();
		}
	}

	@Test
	public void deletingADropboxEntryThatIsGoneFails() throws Exception {
		File root = CloudServers.dropbox();
		CloudStorageTest.put(root, "keep.txt", CloudStorageTest.bytes(10, 11));
		CloudStorageTest.put(root, "gone.txt", CloudStorageTest.bytes(10, 12));
		ShellJobsTest.freeSpace();
		ActivityController<MainActivity> c = TestApp.startMain();
		String record = CloudStorageTest.addDropbox(c, "del");
		CloudStorageTest.waitRemoteListing(DropboxFile.class, "gone.txt", "keep.txt");
		assertTrue(new File(root, "gone.txt").delete());
		DropboxFile gone = new DropboxFile(record + StorageConstants.RECORD_SEPARATOR + "/gone.txt", false);
		assertFalse(gone.delete());
		assertEquals(java.util.Arrays.asList("keep.txt"), java.util.Arrays.asList(root.list()));
	}
}
