package my.garlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import my.maru2.R;

/**
 * The shell's jobs, each reached from MainActivity (started from the launcher) through the app's
 * own views, listeners and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

	// ---- helpers over the app's own views ----

	static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	static File zip(File f, String... names) throws IOException {
		f.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (String n : names) {
				z.putNextEntry(new ZipEntry(n));
				z.write(("data of " + n).getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
		}
		return f;
	}

	static FilesystemFragmentV21 page0() {
		return (FilesystemFragmentV21) MainActivity.fileBrowser;
	}

	static List<String> names(FilesystemFragmentV21 f) {
		List<String> out = new ArrayList<>();
		for (FileItem item : new ArrayList<>(f.items))
			out.add(item.get() == null ? null : item.get().getName());
		return out;
	}

	/** Waits until page 0 shows dir and, when given, exactly these names in order. */
	static void waitListing(File dir, String... expected) {
		FilesystemFragmentV21 f = page0();
		List<String> want = java.util.Arrays.asList(expected);
		boolean ok = TestApp.waitFor(() -> dir.equals(MainActivity.currentEntry) && !MainActivity.listing
				&& (expected.length == 0 || names(f).equals(want)), 10000);
		assertTrue("listing of " + dir + " was " + MainActivity.currentEntry + " " + names(f), ok);
	}

	/** The row view page 0 shows for name. */
	static View row(String name) {
		RecyclerView list = page0().recyclerView;
		TestApp.idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			TextView label = v.findViewById(R.id.label);
			if (label != null && name.equals(label.getText().toString()))
				return v;
		}
		throw new AssertionError("no row " + name + " in " + names(page0()));
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
		return d;
	}

	/** Picks item i of the showing ListDialog. */
	static void choose(int i) {
		ListView lv = dialog().findViewById(R.id.mylist);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		TestApp.idle();
	}

	/** The main button of the showing MessageDialog / NewNameDialog / RenameDialog. */
	static void yes() {
		dialog().findViewById(R.id.bg3).performClick();
		TestApp.idle();
	}

	static void typeName(String name) {
		EditText e = dialog().findViewById(R.id.newname);
		e.setText(name);
	}

	static View button(MainActivity a, int page, int id) {
		View pageView = page == 0 ? page0().getView()
				: ((androidx.fragment.app.Fragment) (page == 1 ? MainActivity.recentFragment : MainActivity.searchFragment)).getView();
		return pageView.findViewById(id);
	}

	/** A device has free space on its volumes (copy checks it at the volume root). */
	static void freeSpace() {
		String[] seg = TestApp.storage().getAbsolutePath().split("/");
		for (String root : new String[] {"/" + seg[1] + "/" + seg[2], TestApp.storage().getAbsolutePath()})
			ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
	}

	/**
	 * Starts MainActivity from the launcher as a fresh process would: the statics a previous test
	 * left in this JVM (the first-start flag, the open folder, a selection or clipboard) are cleared.
	 */
	static ActivityController<MainActivity> start() {
		return TestApp.startMain();
	}

	static ActivityController<MainActivity> openAt(File dir, String... expected) {
		freeSpace();
		ActivityController<MainActivity> c = start();
		MainActivity.fileBrowser.deleteFile(dir);
		waitListing(dir, expected);
		return c;
	}

	// ---- browse ----

	@Test
	public void browseListsOpensSubfolderAndGoesUp() throws Exception {
		File books = new File(TestApp.storage(), "Books");
		write(new File(books, "sub/inner.txt"), "x");
		write(new File(books, "a.txt"), "hello");
		MainActivity a = start().get();
		waitListing(TestApp.storage());
		row("Books").performClick();
		waitListing(books, "sub", "a.txt");
		row("sub").performClick();
		waitListing(new File(books, "sub"), "inner.txt");
		button(a, 0, R.id.goparent).performClick();
		waitListing(books, "sub", "a.txt");
		assertEquals(books.getAbsolutePath(), ((TextView) button(a, 0, R.id.currpath_name2)).getText().toString());
	}

	// ---- new folder, new file, rename, delete ----

	@Test
	public void newFolderFromTheCreateButtonWhilePasting() throws Exception {
		File dir = new File(TestApp.storage(), "Work");
		write(new File(dir, "a.txt"), "a");
		MainActivity a = openAt(dir, "a.txt").get();
		selectAndTransfer(a, "a.txt", false);
		// with a clipboard the bar offers "new folder" next to paste
		View create = button(a, 0, R.id.createf);
		assertEquals(View.VISIBLE, create.getVisibility());
		create.performClick();
		typeName("Fresh");
		yes();
		assertTrue(new File(dir, "Fresh").isDirectory());
		waitListing(new File(dir, "Fresh"));
	}

	@Test
	public void renameFromTheItemMenu() throws Exception {
		File dir = new File(TestApp.storage(), "Work");
		write(new File(dir, "old.txt"), "a");
		openAt(dir, "old.txt");
		row("old.txt").performLongClick();
		choose(1);
		typeName("new");
		yes();
		assertTrue(TestApp.waitFor(() -> new File(dir, "new.txt").exists(), 5000));
		assertFalse(new File(dir, "old.txt").exists());
		waitListing(dir, "new.txt");
	}

	@Test
	public void deleteFromTheItemMenuThroughTheSelectionBar() throws Exception {
		File dir = new File(TestApp.storage(), "Work");
		write(new File(dir, "a.txt"), "a");
		write(new File(dir, "b.txt"), "b");
		MainActivity a = openAt(dir, "a.txt", "b.txt").get();
		row("a.txt").performLongClick();
		choose(0);
		assertTrue(MainActivity.selectionMode);
		View deleteAll = button(a, 0, R.id.deleteall);
		assertEquals(View.VISIBLE, deleteAll.getVisibility());
		deleteAll.performClick();
		yes();
		assertTrue(TestApp.waitFor(() -> !new File(dir, "a.txt").exists(), 5000));
		assertTrue(new File(dir, "b.txt").exists());
		waitListing(dir, "b.txt");
	}

	// ---- copy and move: selection from the item menu, the bar's copy/cut, paste in the target ----

	static void selectAndTransfer(MainActivity a, String name, boolean cut) {
		row(name).performLongClick();
		choose(0);
		assertTrue(MainActivity.selectionMode);
		View bar = button(a, 0, cut ? R.id.cutall : R.id.copyall);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.performClick();
		yes();
		assertNotNull(MainActivity.clipData);
	}

	/**
	 * After a paste: waits until done holds or a new confirmation dialog (one with the main
	 * button) shows, and confirms it.
	 */
	static void confirmIfAsked(Dialog before, java.util.function.BooleanSupplier done) {
		java.util.function.Supplier<Dialog> asked = () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != before && d != null && d.isShowing() && d.findViewById(R.id.bg3) != null ? d : null;
		};
		assertTrue(TestApp.waitFor(() -> done.getAsBoolean() || asked.get() != null, 10000));
		if (!done.getAsBoolean() && asked.get() != null)
			yes();
	}

	static void pasteInto(MainActivity a, File target, String... expected) {
		MainActivity.fileBrowser.deleteFile(target);
		waitListing(target);
		View paste = button(a, 0, R.id.pasteall);
		assertEquals(View.VISIBLE, paste.getVisibility());
		Dialog before = ShadowDialog.getLatestDialog();
		paste.performClick();
		confirmIfAsked(before, () -> new File(target, expected[0]).exists());
		waitListing(target, expected);
	}

	@Test
	public void copyFileThroughSelectionBarAndPaste() throws Exception {
		File src = new File(TestApp.storage(), "Src");
		File dst = new File(TestApp.storage(), "Dst");
		write(new File(src, "a.txt"), "alpha");
		dst.mkdirs();
		MainActivity a = openAt(src, "a.txt").get();
		selectAndTransfer(a, "a.txt", false);
		pasteInto(a, dst, "a.txt");
		assertEquals("alpha", new String(Files.readAllBytes(new File(dst, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(src, "a.txt").exists());
	}

	@Test
	public void moveFileThroughSelectionBarAndPaste() throws Exception {
		File src = new File(TestApp.storage(), "Src");
		File dst = new File(TestApp.storage(), "Dst");
		write(new File(src, "a.txt"), "alpha");
		write(new File(src, "b.txt"), "beta");
		dst.mkdirs();
		MainActivity a = openAt(src, "a.txt", "b.txt").get();
		selectAndTransfer(a, "a.txt", true);
		pasteInto(a, dst, "a.txt");
		assertTrue(TestApp.waitFor(() -> !new File(src, "a.txt").exists(), 5000));
		assertEquals("alpha", new String(Files.readAllBytes(new File(dst, "a.txt").toPath()), StandardCharsets.UTF_8));
	}

	// ---- view setup: sort order and folders first; tile mode with thumbnails ----

	@Test
	public void sortFromTheViewButton() throws Exception {
		File dir = new File(TestApp.storage(), "Sorted");
		write(new File(dir, "a.txt"), "a");
		write(new File(dir, "z.txt"), "z");
		new File(dir, "m").mkdirs();
		MainActivity a = openAt(dir, "m", "a.txt", "z.txt").get();
		button(a, 0, R.id.sort).performClick();
		choose(0);
		choose(1);
		yes();
		waitListing(dir, "m", "z.txt", "a.txt");
		assertEquals(7, MainActivity.sortFlags & 0xff);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void tileModeWithThumbnailsFromTheViewButton() throws Exception {
		File dir = new File(TestApp.storage(), "Pics");
		dir.mkdirs();
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xFF3366CC);
		try (FileOutputStream o = new FileOutputStream(new File(dir, "p.png"))) {
			bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
		}
		MainActivity a = openAt(dir, "p.png").get();
		button(a, 0, R.id.sort).performClick();
		choose(2);
		choose(2);
		yes();
		FilesystemFragmentV21 f = page0();
		assertTrue(TestApp.waitFor(() -> f.recyclerView.getAdapter() instanceof FilesystemFragmentV21.TileAdapter, 10000));
		assertEquals(0x2000000, MainActivity.sortFlags & 0x0F000000);
		assertTrue(TestApp.waitFor(() -> {
			View tile = f.recyclerView.getChildCount() > 0 ? f.recyclerView.getChildAt(0) : null;
			android.widget.ImageView preview = tile == null ? null : tile.findViewById(R.id.preview);
			return preview != null && preview.getDrawable() != null;
		}, 10000));
	}

	// ---- recent files (page 1) ----

	@Test
	public void recentPageListsLastFilesAndExcludesOne() throws Exception {
		File one = write(new File(TestApp.storage(), "Books/one.txt"), "1");
		File two = write(new File(TestApp.storage(), "Books/two.txt"), "2");
		a_prefs().edit().putString("lastfiles", one + "\t0:0\t-\t10\n" + two + "\t0:0\t-\t20").commit();
		MainActivity a = start().get();
		MainActivity.viewPager.setCurrentItem(1);
		RecentFragment r = (RecentFragment) MainActivity.recentFragment;
		assertTrue(TestApp.waitFor(() -> r.visibleItems.size() == 2, 5000));
		RecyclerView list = r.getView().findViewById(R.id.list);
		TestApp.idle();
		View first = list.getChildAt(0);
		String firstPath = r.visibleItems.get(0).get().getAbsolutePath();
		first.performLongClick();
		choose(1);
		assertTrue(MainActivity.selectionMode);
		View exclude = button(a, 1, R.id.excludeall);
		assertEquals(View.VISIBLE, exclude.getVisibility());
		exclude.performClick();
		yes();
		assertTrue(TestApp.waitFor(() -> r.visibleItems.size() == 1, 5000));
		assertFalse(MainActivity.lastFiles.contains(firstPath));
	}

	static android.content.SharedPreferences a_prefs() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0);
	}

	// ---- search (page 2): by name, inside zips, reveal in page 0 ----

	@Test
	public void searchFindsNamesAndZipEntriesAndRevealsAHit() throws Exception {
		File root = TestApp.storage();
		write(new File(root, "Docs/report-2024.txt"), "r");
		write(new File(root, "Docs/other.txt"), "o");
		zip(new File(root, "Arch/pack.zip"), "inner/report-old.txt", "misc.txt");
		MainActivity a = start().get();
		MainActivity.viewPager.setCurrentItem(2);
		SearchFragment s = (SearchFragment) MainActivity.searchFragment;
		TestApp.idle();
		// the options dialog: search inside archives
		a.changeSearchOpt(null);
		android.app.AlertDialog opt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(opt).clickOnItem(2);
		opt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue((MainActivity.fileOpt & 0x100000) != 0);
		s.searchText.setText("report");
		s.getView().findViewById(R.id.research).performClick();
		assertTrue(TestApp.waitFor(() -> !s.searching, 10000));
		List<String> hits = new ArrayList<>();
		for (FileItem item : s.results)
			hits.add(item.get() == null ? null : item.get().getName());
		assertTrue(hits.toString(), hits.contains("report-2024.txt"));
		assertFalse(hits.toString(), hits.contains("other.txt"));
		boolean inZip = false;
		for (List<FileItem> nested : s.archiveMatches.values())
			for (FileItem item : nested)
				inZip |= String.valueOf(item.getLabel()).contains("report-old.txt");
		assertTrue("zip entry found", inZip);
		// long press on the plain hit: "move to" reveals it in page 0
		RecyclerView list = s.getView().findViewById(R.id.list);
		int at = hits.indexOf("report-2024.txt");
		list.scrollToPosition(at);
		TestApp.idle();
		View hitRow = list.findViewHolderForAdapterPosition(at).itemView;
		assertNotNull(hitRow);
		hitRow.performLongClick();
		choose(1);
		waitListing(new File(root, "Docs"));
		assertEquals(0, MainActivity.viewPager.getCurrentItem());
	}

	// ---- archive structure view (StructureActivity) from the item menu ----

	@Test
	public void structureViewListsAZipAndOpensANestedZip() throws Exception {
		File dir = new File(TestApp.storage(), "Arch");
		File innerZip = zip(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "inner.zip"), "deep/x.txt", "deep/y.txt");
		File outer = new File(dir, "outer.zip");
		dir.mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(outer))) {
			z.putNextEntry(new ZipEntry("a/page1.txt"));
			z.write("p".getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
			z.putNextEntry(new ZipEntry("a/inner.zip"));
			z.write(Files.readAllBytes(innerZip.toPath()));
			z.closeEntry();
		}
		MainActivity a = openAt(dir, "outer.zip").get();
		row("outer.zip").performLongClick();
		choose(2);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(StructureActivity.class.getName(), started.getComponent().getClassName());
		StructureActivity st = org.robolectric.Robolectric.buildActivity(StructureActivity.class, started).setup().get();
		assertTrue(TestApp.waitFor(() -> st.items.size() == 2, 5000));
		List<String> paths = new ArrayList<>();
		for (StructureActivity.ListItem item : st.rows)
			paths.add(item.kind + ":" + item.path);
		assertEquals("[0:a, 1:a/inner.zip, 1:a/page1.txt]", paths.toString());
		int at = paths.indexOf("1:a/inner.zip");
		TestApp.idle();
		View nestedRow = st.listView.getChildAt(at);
		st.listView.performItemClick(nestedRow, at, at);
		assertTrue(TestApp.waitFor(() -> st.rows.size() == 5, 10000));
		assertEquals(2, st.rows.get(2).kind);
		assertEquals("deep/x.txt", st.rows.get(2).path);
		assertEquals("deep/y.txt", st.rows.get(3).path);
	}

	// ---- folder picker (SelectDirActivity) from the search page's folder button ----

	@Test
	public void folderPickerSetsTheSearchFolder() throws Exception {
		File pick = new File(TestApp.storage(), "Pick");
		pick.mkdirs();
		MainActivity a = start().get();
		MainActivity.viewPager.setCurrentItem(2);
		TestApp.idle();
		a.changeFolder(null);
		dialog().findViewById(R.id.bg5).performClick();
		TestApp.idle();
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SelectDirActivity.class.getName(), started.getComponent().getClassName());
		SelectDirActivity picker = org.robolectric.Robolectric.buildActivity(SelectDirActivity.class, started).setup().get();
		ListView lv = picker.getListView();
		TestApp.idle();
		int at = -1;
		for (int i = 0; i < lv.getCount(); i++) {
			FileItem fi = (FileItem) lv.getItemAtPosition(i);
			if (fi.get() != null && fi.get().equals(pick))
				at = i;
		}
		assertTrue("Pick listed", at >= 0);
		lv.performItemClick(lv.getAdapter().getView(at, null, lv), at, at);
		TestApp.idle();
		assertEquals(pick, picker.currentDir);
		picker.findViewById(R.id.bg30).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(a).receiveResult(started, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		TestApp.idle();
		assertEquals(pick.getAbsolutePath(), MainActivity.searchFolder);
	}

	// ---- storage bar: saved records show as buttons; delete from the bar ----

	static final String RS = app.archive.StorageConstants.RECORD_SEPARATOR;

	@Test
	public void storageBarShowsSavedRecordsAndDeletesOne() throws Exception {
		String ftp = "ftp://127.0.0.1:2121/" + RS + "user" + RS + "pw" + RS + "1" + RS + "UTF-8" + RS + "/";
		String dav = "dav://127.0.0.1:8080/dav/" + RS + "user" + RS + "pw";
		a_prefs().edit().putString("remoteinfo", "MyFtp\t" + ftp + "\nMyDav\t" + dav).commit();
		MainActivity a = start().get();
		android.view.ViewGroup bar = a.findViewById(R.id.storages2);
		assertNotNull(storageButton(bar, "MyFtp"));
		assertNotNull(storageButton(bar, "MyDav"));
		storageButton(bar, "MyFtp").performLongClick();
		TestApp.idle();
		ListView lv = dialog().findViewById(R.id.mylist);
		int del = -1;
		for (int i = 0; i < lv.getCount(); i++)
			if (a.getString(R.string.delstorage3).equals(lv.getItemAtPosition(i)))
				del = i;
		assertTrue(del >= 0);
		choose(del);
		yes();
		assertTrue(TestApp.waitFor(() -> storageButton(bar, "MyFtp") == null, 5000));
		assertNotNull(storageButton(bar, "MyDav"));
		assertFalse(MainActivity.remoteInfo.contains("MyFtp"));
		assertFalse(a_prefs().getString("remoteinfo", "").contains("MyFtp"));
	}

	static View storageButton(android.view.ViewGroup bar, String label) {
		for (int i = 0; i < bar.getChildCount(); i++) {
			View v = bar.getChildAt(i);
			if (v instanceof TextView && label.equals(((TextView) v).getText().toString()))
				return v;
		}
		return null;
	}

	// ---- new file from the add tile (setting "new file" on) ----

	@Test
	public void newFileFromTheAddTile() throws Exception {
		a_prefs().edit().putInt("fileopt", 465635077 | 0x4000).commit();
		File dir = new File(TestApp.storage(), "Notes");
		write(new File(dir, "a.txt"), "a");
		openAt(dir, "a.txt", null);
		FilesystemFragmentV21 f = page0();
		f.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
		typeName("memo");
		yes();
		assertTrue(new File(dir, "memo.txt").isFile());
		waitListing(dir, "a.txt", "memo.txt", null);
	}

	// ---- a card folder: the tree grant is asked for (request 42) before a write ----

	/** Tree grants as the system gives them: only for a tree the user picked. */
	@Implements(ContentResolver.class)
	public static class PickedTrees extends ShadowContentResolver {
		static final java.util.Set<Uri> picked = new java.util.HashSet<>();

		@Implementation
		protected void takePersistableUriPermission(Uri uri, int flags) {
			if (!picked.contains(uri))
				throw new SecurityException("no grant for " + uri);
		}
	}

	/** The external-storage documents provider over /storage: document id "VOLUME:path". */
	public static class StorageDocuments extends DocumentsProvider {
		static File file(String id) {
			int c = id.indexOf(':');
			return new File("/storage/" + id.substring(0, c), id.substring(c + 1));
		}

		static String id(File f) {
			String rel = f.getAbsolutePath().substring("/storage/".length());
			int s = rel.indexOf('/');
			return s < 0 ? rel + ":" : rel.substring(0, s) + ":" + rel.substring(s + 1);
		}

		static MatrixCursor rows(File... files) {
			MatrixCursor c = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
					Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED});
			for (File f : files)
				c.addRow(new Object[] {id(f), f.getName(), f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain",
						Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE, f.length(), f.lastModified()});
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor queryRoots(String[] projection) {
			return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
		}

		@Override
		public Cursor queryDocument(String id, String[] projection) {
			return rows(file(id));
		}

		@Override
		public Cursor queryChildDocuments(String id, String[] projection, String order) {
			return rows(file(id).listFiles());
		}

		@Override
		public boolean isChildDocument(String parent, String id) {
			return id.startsWith(parent);
		}

		@Override
		public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
			File f = new File(file(parent), name);
			try {
				f.createNewFile();
			} catch (IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
			return id(f);
		}

		@Override
		public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Test
	@Config(shadows = PickedTrees.class)
	public void cardFolderAsksForTheTreeThenCreatesTheFile() throws Exception {
		// an SD card on the host's /storage (the tests run as root), its trees served by a provider
		File card = new File("/storage/0A1B-2C3D"), dir = new File(card, "Books");
		boolean made = !card.getParentFile().exists();
		assertTrue(dir.isDirectory() || dir.mkdirs());
		try {
			ProviderInfo info = new ProviderInfo();
			info.authority = "com.android.externalstorage.documents";
			info.exported = info.grantUriPermissions = true;
			info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
			Robolectric.buildContentProvider(StorageDocuments.class).create(info);
			write(new File(dir, "a.txt"), "a");
			a_prefs().edit().putInt("fileopt", 465635077 | 0x4000).commit();
			MainActivity a = openAt(dir, "a.txt", null).get();
			a.onWindowFocusChanged(true);

			// editing a.txt first shows the write-permission guide naming the folder
			row("a.txt").performLongClick();
			choose(2);
			assertNotNull(ImageViewerTest.findText(dialog().getWindow().getDecorView(), dir.getAbsolutePath()));
			dialog().dismiss();
			TestApp.idle();

			// the add tile: the guide, then the tree picker (request 42)
			page0().recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
			yes();
			org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(42, pick.requestCode);
			assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
			Uri tree = DocumentsContract.buildTreeDocumentUri(info.authority, "0A1B-2C3D:Books");
			PickedTrees.picked.add(tree);
			shadowOf(a).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(tree));
			a.onWindowFocusChanged(true);
			typeName("memo");
			yes();
			assertTrue(new File(dir, "memo.txt").isFile());
			assertTrue(BookmarkChecker.allowedUris.containsKey(tree));
		} finally {
			BookmarkChecker.allowedUris.clear();
			PickedTrees.picked.clear();
			DriveChooser.files = null;
			AppUtils.deleteRecursively(card);
			if (made)
				card.getParentFile().delete();
		}
	}

	// ---- share: the send intent through the app's FileProvider ----

	@Test
	public void shareSendsAContentUriThroughTheFileProvider() throws Exception {
		MainActivity a = start().get();
		File shared = write(new File(a.getCacheDir(), ".shareimage/page.png"), "png");
		ShareUtils.shareFile(a, shared);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("my.maru2.imageprovider", uri.getAuthority());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (java.io.InputStream in = a.getContentResolver().openInputStream(uri)) {
			assertEquals("png", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A file of a kind with no viewer here goes to another app, readable through the FileProvider. */
	@Test
	public void unknownKindTappedGoesToAnotherAppByContentUri() throws Exception {
		File other = new File(TestApp.storage(), "Other");
		write(new File(other, "song.mp3"), "mp3");
		MainActivity a = start().get();
		MainActivity.fileFilter |= 0x10; // audio files listed
		MainActivity.fileBrowser.deleteFile(other);
		waitListing(other, "song.mp3");
		row("song.mp3").performClick();
		TestApp.idle();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (java.io.InputStream in = a.getContentResolver().openInputStream(view.getData())) {
			assertEquals("mp3", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	// ---- the ad placeholder: no ad is served; the placeholder shows; retries are spaced by DEFAULT_DELAY ----

	@Test
	public void adPlaceholderShowsAndRetriesAreBounded() throws Exception {
		MainActivity a = start().get();
		a.onWindowFocusChanged(true);
		TestApp.idle();
		android.view.ViewGroup box = a.findViewById(R.id.garlelio);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertTrue(box.getBackground() instanceof android.graphics.drawable.BitmapDrawable);
		// each banner request stamps lastLoadTime; over ten seconds the failed requests repeat
		// after DEFAULT_DELAY, not in a loop
		java.lang.reflect.Field stamp = AdBannerManager.class.getDeclaredField("lastLoadTime");
		stamp.setAccessible(true);
		java.util.Set<Long> loads = new java.util.HashSet<>();
		org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
		for (int step = 0; step < 100; step++) {
			looper.idleFor(java.time.Duration.ofMillis(100));
			loads.add(stamp.getLong(a.ad));
		}
		assertTrue("banner requests in 10 s: " + loads.size(), loads.size() >= 2 && loads.size() <= 10000 / AdBannerManager.DEFAULT_DELAY + 1);
		assertEquals(0, box.getChildCount());
	}
}
