package my.garlelio;

import static my.garlelio.ShellJobsTest.a_prefs;
import static my.garlelio.ShellJobsTest.button;
import static my.garlelio.ShellJobsTest.choose;
import static my.garlelio.ShellJobsTest.dialog;
import static my.garlelio.ShellJobsTest.openAt;
import static my.garlelio.ShellJobsTest.page0;
import static my.garlelio.ShellJobsTest.row;
import static my.garlelio.ShellJobsTest.typeName;
import static my.garlelio.ShellJobsTest.waitListing;
import static my.garlelio.ShellJobsTest.write;
import static my.garlelio.ShellJobsTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import my.maru2.R;

/** The rules and error paths the shell's jobs rest on, reached the way the jobs reach them. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Copy (or cut) name from the listed folder, then open target and press paste. */
	static void copyAndPaste(MainActivity a, String name, boolean cut, File target) {
		row(name).performLongClick();
		choose(0);
		if (cut)
			a.cutAll(button(a, 0, R.id.cutall));
		else
			a.copyAll(button(a, 0, R.id.copyall));
		yes();
		MainActivity.fileBrowser.deleteFile(target);
		waitListing(target);
		button(a, 0, R.id.pasteall).performClick();
	}

	static boolean showing(int titleRes) {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return false;
		View t = d.findViewById(R.id.alertTitle);
		return t instanceof TextView && ((TextView) t).getText().toString()
				.equals(org.robolectric.RuntimeEnvironment.getApplication().getString(titleRes));
	}

	// ---- copy: overwrite, copy the rest, same folder, folder tree ----

	@Test
	public void copyOverExistingFileOverwritesOnConfirm() throws Exception {
		File src = new File(TestApp.storage(), "Src"), dst = new File(TestApp.storage(), "Dst");
		write(new File(src, "a.txt"), "new");
		write(new File(dst, "a.txt"), "old");
		MainActivity a = openAt(src, "a.txt").get();
		copyAndPaste(a, "a.txt", false, dst);
		assertTrue(TestApp.waitFor(() -> showing(R.string.movefile4) && dialog().findViewById(R.id.bg5).getVisibility() == View.VISIBLE, 5000));
		yes();
		assertTrue(TestApp.waitFor(() -> {
			try {
				return read(new File(dst, "a.txt")).equals("new");
			} catch (IOException e) {
				return false;
			}
		}, 5000));
	}

	@Test
	public void copyOverExistingFileCopiesOnlyTheRestOnSecondButton() throws Exception {
		File src = new File(TestApp.storage(), "Src"), dst = new File(TestApp.storage(), "Dst");
		write(new File(src, "a.txt"), "new");
		write(new File(src, "b.txt"), "bee");
		write(new File(dst, "a.txt"), "old");
		MainActivity a = openAt(src, "a.txt", "b.txt").get();
		row("a.txt").performLongClick();
		choose(0);
		page0().refresh(); // the bar's "all" toggle selects every row
		a.copyAll(button(a, 0, R.id.copyall));
		yes();
		MainActivity.fileBrowser.deleteFile(dst);
		waitListing(dst, "a.txt");
		button(a, 0, R.id.pasteall).performClick();
		assertTrue(TestApp.waitFor(() -> showing(R.string.movefile4) && dialog().findViewById(R.id.bg5).getVisibility() == View.VISIBLE, 5000));
		dialog().findViewById(R.id.bg5).performClick();
		assertTrue(TestApp.waitFor(() -> new File(dst, "b.txt").exists(), 5000));
		waitListing(dst, "a.txt", "b.txt");
		assertEquals("old", read(new File(dst, "a.txt")));
		assertEquals("bee", read(new File(dst, "b.txt")));
	}

	@Test
	public void copyIntoTheSameFolderAsksForANewName() throws Exception {
		File dir = new File(TestApp.storage(), "Same");
		write(new File(dir, "a.txt"), "alpha");
		MainActivity a = openAt(dir, "a.txt").get();
		copyAndPaste(a, "a.txt", false, dir);
		assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.newname) != null, 5000));
		typeName("a2");
		yes();
		assertTrue(TestApp.waitFor(() -> new File(dir, "a2.txt").exists(), 5000));
		assertEquals("alpha", read(new File(dir, "a2.txt")));
		assertEquals("alpha", read(new File(dir, "a.txt")));
	}

	@Test
	public void moveIntoTheSameFolderIsRefused() throws Exception {
		File dir = new File(TestApp.storage(), "Same");
		write(new File(dir, "a.txt"), "alpha");
		MainActivity a = openAt(dir, "a.txt").get();
		copyAndPaste(a, "a.txt", true, dir);
		assertTrue(TestApp.waitFor(() -> showing(R.string.warning), 5000));
		assertTrue(new File(dir, "a.txt").exists());
	}

	@Test
	public void copyAFolderTreeCopiesEveryFile() throws Exception {
		File src = new File(TestApp.storage(), "Src"), dst = new File(TestApp.storage(), "Dst");
		byte[] big = new byte[300_000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		for (int i = 0; i < 12; i++)
			write(new File(src, "Tree/d" + (i % 3) + "/f" + i + ".txt"), "file " + i);
		Files.write(new File(src, "Tree/d0/big.txt").toPath(), big);
		dst.mkdirs();
		MainActivity a = openAt(src, "Tree").get();
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		copyAndPaste(a, "Tree", false, dst);
		ShellJobsTest.confirmIfAsked(before, () -> new File(dst, "Tree").exists());
		assertTrue(TestApp.waitFor(() -> java.util.stream.IntStream.range(0, 12).allMatch(i -> new File(dst, "Tree/d" + (i % 3) + "/f" + i + ".txt").length() == ("file " + i).length())
				&& new File(dst, "Tree/d0/big.txt").length() == big.length, 10000));
		for (int i = 0; i < 12; i++)
			assertEquals("file " + i, read(new File(dst, "Tree/d" + (i % 3) + "/f" + i + ".txt")));
		assertTrue(java.util.Arrays.equals(big, Files.readAllBytes(new File(dst, "Tree/d0/big.txt").toPath())));
		assertTrue(new File(src, "Tree/d0/big.txt").exists());
	}

	// ---- delete and rename ----

	@Test
	public void deleteAFolderRemovesItsTree() throws Exception {
		File dir = new File(TestApp.storage(), "Work");
		write(new File(dir, "Old/x/y.txt"), "y");
		write(new File(dir, "keep.txt"), "k");
		MainActivity a = openAt(dir, "Old", "keep.txt").get();
		row("Old").performLongClick();
		choose(0);
		button(a, 0, R.id.deleteall).performClick();
		yes();
		assertTrue(TestApp.waitFor(() -> !new File(dir, "Old").exists(), 5000));
		waitListing(dir, "keep.txt");
	}

	@Test
	public void renameAFolderMovesItsRecentEntries() throws Exception {
		File dir = new File(TestApp.storage(), "Work");
		File inside = write(new File(dir, "Old/book.txt"), "b");
		a_prefs().edit().putString("lastfiles", inside + "\t0:0\t-\t10").commit();
		openAt(dir, "Old");
		row("Old").performLongClick();
		choose(1);
		typeName("New");
		yes();
		assertTrue(TestApp.waitFor(() -> new File(dir, "New/book.txt").exists(), 5000));
		assertTrue(MainActivity.lastFiles, MainActivity.lastFiles.startsWith(new File(dir, "New/book.txt").getAbsolutePath() + "\t"));
	}

	@Test
	public void newFolderWithAnExistingNameIsRejected() throws Exception {
		File dir = new File(TestApp.storage(), "Work");
		new File(dir, "Taken").mkdirs();
		write(new File(dir, "a.txt"), "a");
		MainActivity a = openAt(dir, "Taken", "a.txt").get();
		ShellJobsTest.selectAndTransfer(a, "a.txt", false);
		button(a, 0, R.id.createf).performClick();
		typeName("Taken");
		yes();
		// the name dialog stays open with its warning; nothing else is created
		assertTrue(dialog().isShowing());
		assertTrue(((TextView) dialog().findViewById(R.id.warntext)).getText().length() > 0);
		assertEquals(2, dir.list().length);
	}

	// ---- browse: the last folder comes back after a restart ----

	@Test
	public void lastFolderIsReopenedAfterARestart() throws Exception {
		File dir = new File(TestApp.storage(), "Deep/er");
		write(new File(dir, "a.txt"), "a");
		ActivityController<MainActivity> c = openAt(dir, "a.txt");
		c.pause().stop().destroy();
		ShellJobsTest.start();
		waitListing(dir, "a.txt");
	}

	// ---- recent files: an entry whose file is gone is dropped and the list saved ----

	@Test
	public void recentEntryOfAMissingFileIsDroppedAndSaved() throws Exception {
		File kept = write(new File(TestApp.storage(), "Books/kept.txt"), "k");
		File gone = new File(TestApp.storage(), "Books/gone.txt");
		a_prefs().edit().putString("lastfiles", gone + "\t0:0\t-\t1\n" + kept + "\t0:0\t-\t2").commit();
		ShellJobsTest.start();
		MainActivity.viewPager.setCurrentItem(1);
		RecentFragment r = (RecentFragment) MainActivity.recentFragment;
		assertTrue(TestApp.waitFor(() -> r.visibleItems.size() == 1, 5000));
		assertEquals(kept, r.visibleItems.get(0).get());
		assertFalse(MainActivity.lastFiles.contains("gone.txt"));
		assertTrue(TestApp.waitFor(() -> !a_prefs().getString("lastfiles", "").contains("gone.txt"), 5000));
	}

	/**
	 * A viewed image tags its folder's images with its name. Taking "2.png" out of the history
	 * keeps the tag of "12.png", which ends with it, so taking "12.png" out too leaves nothing read.
	 */
	@Test
	public void imageHistoryTagsMatchWholeNames() throws Exception {
		File p12 = write(new File(TestApp.storage(), "Pics/12.png"), "x"), p2 = write(new File(TestApp.storage(), "Pics/2.png"), "x");
		ShellJobsTest.start();
		MainActivity.fileOpt |= 1;
		android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
		BookmarkStore.markFile(p12 + "\t0:0:2/-1/1", c);
		BookmarkStore.markFile(p2 + "\t0:0:2/-1/1", c);
		BookmarkStore.unmarkPath(p2.getAbsolutePath(), true);
		assertEquals(3, BookmarkStore.getReadState(p12.getAbsolutePath(), true));
		BookmarkStore.unmarkPath(p12.getAbsolutePath(), true);
		assertEquals(0, BookmarkStore.getReadState(p12.getAbsolutePath(), false));
	}

	// ---- storage records: a record that cannot be read is dropped with a warning ----

	@Test
	public void unreadableStorageRecordIsDroppedWithAWarning() throws Exception {
		String ftp = "ftp://127.0.0.1:2121/" + ShellJobsTest.RS + "u" + ShellJobsTest.RS + "p" + ShellJobsTest.RS + "1"
				+ ShellJobsTest.RS + "UTF-8" + ShellJobsTest.RS + "/";
		a_prefs().edit().putString("remoteinfo", "Good\t" + ftp + "\nBad\tnosuch://x").commit();
		MainActivity a = ShellJobsTest.start().get();
		android.view.ViewGroup bar = a.findViewById(R.id.storages2);
		assertNotNull(ShellJobsTest.storageButton(bar, "Good"));
		assertNull(ShellJobsTest.storageButton(bar, "Bad"));
		assertTrue(showing(R.string.warning));
		assertEquals("Good\t" + ftp, MainActivity.remoteInfo);
	}

	// ---- archive structure view: a broken archive ends the view with a message ----

	@Test
	public void structureViewOfABrokenZipEndsWithAMessage() throws Exception {
		File dir = new File(TestApp.storage(), "Arch");
		write(new File(dir, "broken.zip"), "this is not a zip");
		MainActivity a = openAt(dir, "broken.zip").get();
		row("broken.zip").performLongClick();
		choose(2);
		Intent started = shadowOf(a).getNextStartedActivity();
		StructureActivity st = Robolectric.buildActivity(StructureActivity.class, started).setup().get();
		assertTrue(TestApp.waitFor(st::isFinishing, 5000));
		assertEquals(a.getString(R.string.ziperror), ShadowToast.getTextOfLatestToast());
	}

	// ---- search: a one-letter query is refused ----

	@Test
	public void oneLetterSearchIsRefused() throws Exception {
		ShellJobsTest.start();
		MainActivity.viewPager.setCurrentItem(2);
		SearchFragment s = (SearchFragment) MainActivity.searchFragment;
		TestApp.idle();
		s.searchText.setText("r");
		s.getView().findViewById(R.id.research).performClick();
		TestApp.idle();
		assertEquals(s.getString(R.string.tooshort), ((TextView) s.getView().findViewById(R.id.desc)).getText().toString());
		assertEquals(0, s.results.size());
	}

	// ---- search: a paused search gives the button back, for name and content searches ----

	@Test(timeout = 60000)
	public void pausedSearchEnablesTheSearchButtonAgain() throws Exception {
		write(new File(TestApp.storage(), "Docs/a.txt"), "alpha");
		ShellJobsTest.start();
		MainActivity.viewPager.setCurrentItem(2);
		SearchFragment s = (SearchFragment) MainActivity.searchFragment;
		TestApp.idle();
		TextView desc = s.getView().findViewById(R.id.desc);
		View research = s.getView().findViewById(R.id.research);
		for (int position : new int[] {0, 1}) {
			s.conditionSpinner.setSelection(position);
			TestApp.idle();
			s.searchText.setText("zzqq");
			research.performClick(); // starts the search
			research.performClick(); // pauses it
			assertFalse(research.isEnabled());
			assertTrue(TestApp.waitFor(() -> desc.getText().toString().equals(s.getString(R.string.searchend)), 10000));
			assertTrue("search mode " + position, research.isEnabled());
		}
	}

	// ---- start: with "reopen the last file" on, nothing opens over the must-update dialog ----

	@Test
	public void startWithTheReopenSettingOpensNothingOverTheMustUpdateDialog() throws Exception {
		File last = write(new File(TestApp.storage(), "Books/last.txt"), "l");
		a_prefs().edit().putInt("fileopt", 465635077 | 0x2000000).putInt("runcount", 5).putInt("guide", 256 | 0x1000000 | 0x2000000)
				.putString("lastfiles", last + "\t12:0\t-\t40").commit();
		ActivityController<MainActivity> c = ShellJobsTest.start();
		MainActivity a = c.get();
		assertTrue(TestApp.mustUpdateShown(a));
		assertNull("nothing started over the dialog", question(a));
		// behind the dialog, the start's reopen step offers the last file on the question screen
		a.lastOpenChecked = false;
		MainActivity.started = false;
		c.pause().resume();
		Intent q = question(a);
		assertNotNull("question screen started", q);
		assertEquals(last.getAbsolutePath(), q.getStringExtra("file"));
		assertEquals(a.getString(R.string.lastopen), q.getStringExtra("msg"));
	}

	private static Intent question(MainActivity a) {
		Intent question = null;
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(QuestionActivity.class.getName()))
				question = i;
		return question;
	}
}
