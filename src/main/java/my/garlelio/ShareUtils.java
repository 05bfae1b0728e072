/*
 * Provides static helpers shared by the app's activities: language and resource selection,
 * share-URL encoding, SD-card bookmark backup and restore, page-image export and sharing through
 * FileProvider, dialog and view sizing, cache clearing, remote-folder renaming, a key-indexed
 * string cipher and a TIFF size reader. Many methods read or change MainActivity's static state
 * (lastFiles, viewOptFlags, density, fileOpt, lockPass), so that state must be loaded before they
 * run. Bookmark changes edit MainActivity.lastFiles in memory and are then persisted through
 * MainActivity.writePreferences followed by apply() on a "guelga-pref" editor. Export methods pass
 * a one-element int array down to saveBitmapFile to carry the overwrite decision in and the error
 * code out.
 */
package my.garlelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.archive.StorageConstants;

import org.apache.commons.io.IOUtils;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import my.garlelio.StringSplitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

import my.maru2.R;

public class ShareUtils {
	public static int unsetCode = -1;
	public static int pendingMode = 0;
	public static int modeOne = 1;
	public static int modeTwo = 2;
	public static int modeThree = 3;
	public static int modeFour = 4;

	/**
	 * Created on first use by toUtf8Bytes or fromUtf8Bytes.
	 */
	static Charset utf8Charset;
	
	/**
	 * Maps a locale's language to one of four indices (0 Korean, 1 English, 2 Japanese, 3 Chinese)
	 * and accepts both two- and three-letter codes. Any other language, such as "fr", falls back
	 * to 0.
	 */
	public static int languageIndex(Locale loc) {
		String lang = loc.getLanguage();
		if(lang.equals("ko") || lang.equals("kor")) {
			return 0;
		}
		else if(lang.equals("en") || lang.equals("eng")) {
			return 1;
		}
		else if(lang.equals("ja") || lang.equals("jpn")) {
			return 2;
		}
		else if(lang.equals("zh") || lang.equals("zho") || lang.equals("chi")) {
			return 3;
		}
		return 0;
	}
	
	/**
	 * Copies the current configuration, swaps only its locale and builds resources from a
	 * configuration context, so orientation, density and the rest stay as they are. An index
	 * outside 0 to 3 returns the context's own resources.
	 */
	static Resources localizedResources(Context ctx, int langIndex) {
		Configuration config = new android.content.res.Configuration(ctx.getResources().getConfiguration());
		if(langIndex==0) 
			config.setLocale(Locale.KOREAN);
		else if(langIndex==1) 
			config.setLocale(Locale.ENGLISH);
		else if(langIndex==2) 
			config.setLocale(Locale.JAPANESE);
		else if(langIndex==3) 
			config.setLocale(Locale.CHINESE);
		else return ctx.getResources();
		return ctx.createConfigurationContext(config).getResources();
	}
	
	/**
	 * Returns the first path segment after "/storage/" (9 characters) when no such directory
	 * exists. For example, "/storage/ABCD-1234/a.zip" gives "ABCD-1234" if /storage/ABCD-1234 is
	 * absent. Existing volumes and paths outside /storage/ give null.
	 */
	static String findMissingStorageName(String p) {
		if(p.startsWith("/storage/")) {
			String sto = p.substring(9).split("/")[0];
			if(!new File("/storage/"+sto).exists()) {
				return sto;
			}
		}
		return null;
	}
	
	/**
	 * Every ASCII character other than a digit or Latin letter counts as a word break. So do most
	 * code points in the Arrows, General Punctuation, Geometric Shapes to Miscellaneous Symbols,
	 * and CJK Symbols and Punctuation ranges. Other code points, such as 'é' (0xE9), continue a
	 * word.
	 */
	public static boolean isBreakCharacter(int codePoint) {
		if (codePoint < '0') return true;
		if (codePoint > '9' && codePoint < 'A') return true;
		if (codePoint > 'Z' && codePoint < 'a') return true;
		if (codePoint > 'z' && codePoint < 0x80) return true;
		if (codePoint > 0x2190 && codePoint < 0x21ff) return true;
		if (codePoint >= 0x2000 && codePoint < 0x2070) return true;
		if (codePoint >= 0x25a0 && codePoint < 0x26ff) return true;
		if (codePoint >= 0x3000 && codePoint < 0x3020) return true;
		return false;
	}
	
	/**
	 * Base URLs used by FontInstallDialog, each ending in '/' so a file name can follow directly;
	 * the modulus 3 used there matches this array's length.
	 */
	static final String[] mirrorHosts = { "https://mirror1.example/", "https://mirror2.example/", "https://mirror3.example/" };
	
	/**
	 * Returns true when the display's unrotated shape is wide: either a wide size at rotation 0 or
	 * 180, or a tall size at 90 or 270. For example, a tablet showing 800x1280 at ROTATION_90
	 * gives true, while a phone showing 2340x1080 at ROTATION_90 gives false.
	 */
	static boolean isLandscape(Display d) {
		final int rotation = d.getRotation();
        final Point displaySize = new Point();
        d.getSize(displaySize);
        final boolean isRotatedToLandscape = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (displaySize.x > displaySize.y);
        final boolean isRotatedToPortrait = ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (displaySize.x < displaySize.y);
        return isRotatedToLandscape || isRotatedToPortrait;
	}
	
	public static String toShareUrl(String url) {
		if(url.equals("/")) return url;
		if(url.startsWith("https://drive.google.com/")) {
			return encodeBase64("1/" + url.substring(25));
		}
		if(url.startsWith("https://www.dropbox.com/")) {
			return encodeBase64("2/" + url.substring(24));
		}
		if(url.startsWith("https://1drv.ms/")) {
			// Short OneDrive links are encoded whole with no tag, so decodeShareUrl's final branch
			// returns them as they are.
			return encodeBase64(url);
		}
		if(url.startsWith("https://")) {
			return encodeBase64("s/" + url.substring(8));
		}
		if(url.startsWith("http://")) {
			return encodeBase64("h/" + url.substring(7));
		}
		return encodeBase64(url);
	}
	
	//홈에 있는 자동 백업을 나열한다.
	public static List<File> listAutoBackupFiles() {
		// The name prefix is 14 characters long, so substring(14) in the comparator leaves the
		// part after it, and the backups are ordered by AppUtils.compareDottedNumbers on that
		// remainder.
		File[] autobaks = Environment.getExternalStorageDirectory().listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().startsWith(".maru2autobak_") && pathname.getName().length()>13;
			}});
		if(autobaks!=null && autobaks.length>0) {
			List<File> list = Arrays.asList(autobaks);
			Collections.sort(list, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return AppUtils.compareDottedNumbers(lhs.getName().substring(14), rhs.getName().substring(14));
				}});
			// Arrays.asList gives a fixed-size list backed by the array. When nothing matches or
			// the directory can't be listed, null is returned rather than an empty list.
			return list;
		}
		return null;
	}
	
	/**
	 * Accepts MainActivity.lockPass only when it is exactly four Character.isDigit characters,
	 * which also includes non-ASCII digits. Any non-null value that fails, such as "123" or
	 * "12a4", is cleared to null as a side effect.
	 */
	static boolean isFourDigitPin() {
		if(MainActivity.lockPass==null) return false;
		if(MainActivity.lockPass.length()!=4) {
			MainActivity.lockPass = null;
			return false;
		}
		char[] chars = MainActivity.lockPass.toCharArray();
        for (final char c : chars) {
            if(!Character.isDigit(c)) {
            	MainActivity.lockPass = null;
    			return false;	
            }
        }
		return true;
	}
	
	/**
	 * Does nothing when target is null. The stored orientation 4 goes to AppUtils.lockRotation,
	 * and any other value goes straight to setRequestedOrientation.
	 */
	public static void applyRequestedOrientation(final Activity activity, final Activity target) {
		if(target!=null) {
			int orientation = MainActivity.orientation;
			if(orientation!=4) {
				target.setRequestedOrientation(orientation);
			}
			else {
				AppUtils.lockRotation(target);
			}
		}
	}
		
	/**
	 * Counts open dialogs in a.adAttempts: the count rises when a builder is created and falls
	 * when a dialog shown through it is dismissed, and a.startAd() runs once it returns to 0. The
	 * dismiss hook is installed only in this show() override, so the dialog must be shown through
	 * it for the count to fall. The view holds a banner from createDividedLayout.
	 */
	public static AlertDialog.Builder createDialogBuilder(final PrefActivity a) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(a) {
			public AlertDialog show() {
				AlertDialog dlg = super.show();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						a.adAttempts--;
						if(a.adAttempts==0) a.startAd();
					}});
				return dlg;
			}
			
		}.setView(createDividedLayout(a));
		a.adAttempts++;
		return dlgBuilder;
	}
	
	/**
	 * Derives a folder name from only the first three RECORD_SEPARATOR fields of an smb record, so
	 * the record needs at least three fields.
	 */
	private static String rebuildSmbUrl(String url) {
		String separator = StorageConstants.RECORD_SEPARATOR;
		String[] args = url.split(separator);
		return StorageUtils.folderNameFromUrl(args[0] + separator + args[1] + separator + args[2]);
	}
	
	/**
	 * Drops the last RECORD_SEPARATOR field before deriving the folder name, so an ftp or ssh
	 * record must contain at least one separator.
	 */
	private static String rebuildFtpUrl(String url) {
		return StorageUtils.folderNameFromUrl(url.substring(0, url.lastIndexOf(StorageConstants.RECORD_SEPARATOR)));
	}
	
	/**
	 * Each line of remoteInfo is tab-separated with the URL in the second field. For ftp, ssh and
	 * smb URLs, the folder named from the truncated record is renamed to the name remoteFolderName
	 * derives from the full record. Other schemes are skipped.
	 */
	static void restoreRemoteFolders(Activity a) {
		if(MainActivity.remoteInfo!=null) {
			for(String str : MainActivity.remoteInfo.split("\n")) {
				String[] tokens = str.split("\t");
				String oldDir = null, newDir = null;
				if(tokens[1].startsWith("ftp://") || tokens[1].startsWith("ssh://")) {
					oldDir = rebuildFtpUrl(tokens[1]);
					newDir = tokens[1];
				}
				else if(tokens[1].startsWith("smb://")) {
					oldDir = rebuildSmbUrl(tokens[1]);
					newDir = tokens[1];
				}
				else continue;
				renameRemoteFolder(a, oldDir, StorageUtils.remoteFolderName(newDir));
			}
		}
	}
		
	//SD에 있는 북마크들을 복원한다.
	static void restoreSdcardBackup(String prefix, String[] total, Context context) {
		// total[0] is an out-parameter for the status text. It starts at zero counts so callers
		// get a message even when no backup exists, and after each backup file it is rewritten
		// with the running restored and skipped counts.
		total[0] = context.getString(R.string.restoresdcard1).replace("{0}","0").replace("{1}","0");
		File[] backups = Environment.getExternalStorageDirectory().listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().startsWith("marusdcard_");
			}});
		if(backups!=null) {
			// existin holds every path already present in lastFiles, stripped of any "v2:"/"v3:"
			// marker, so restored entries never duplicate them. maxRecent is the room left under
			// the recent-list limit; for example, a limit of 50 with 45 entries leaves 5.
			HashSet<String> existin = new HashSet<>();
			int maxRecent;
			if(MainActivity.lastFiles!=null) {
				List<String> entries = StringSplitter.split(MainActivity.lastFiles, '\n', 100);
				maxRecent = ImageViewActivity.maxRecentEntries() - entries.size();
				for(String str : entries) {
					String name = str.split("\t")[0];
					if(name.startsWith("v2:") || name.startsWith("v3:"))
						name = name.substring(3);
					existin.add(name);
				}
			}
			else maxRecent = ImageViewActivity.maxRecentEntries();
			SharedPreferences pref = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = pref.edit();
			int duplPage = 0, count = 0;
			for(File f : backups) {
				//monthly backup
				if(System.currentTimeMillis() - f.lastModified() > 86400000L * 30) {
					// 86400000 ms is one day, so backups last modified more than 30 days ago are
					// deleted instead of restored.
					f.delete(); continue;
				}
				String dirName = f.getName();
				// "marusdcard_" is 11 characters and the extension is cut at the last dot, so
				// "marusdcard_ABCD-1234.txt" yields "/storage/ABCD-1234". Preference keys under
				// that path are then moved to prefix.
				String dir = "/storage/" + dirName.substring(11, dirName.lastIndexOf('.'));
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UtF-8"));
					String line; StringBuilder bookmark = new StringBuilder();
					while((line = br.readLine())!=null) {
						if(line.length()>3) {
							// Each line starts with a three-character marker, where "(i)" marks an
							// image bookmark. The rest is a tab-separated record whose first field
							// is a path relative to the volume. Lines of three characters or fewer
							// are skipped.
							boolean image = line.startsWith("(i)");
							line = line.substring(3);
							String[] tokens = line.split("\t");
							File bookmarkPath = new File(prefix + tokens[0]);
							if(bookmarkPath.exists() && !existin.contains(prefix+tokens[0])) {
								// Once the free slots are used up, further entries that exist on
								// disk are only counted in duplPage and are not added.
								if(count >= maxRecent) {
									duplPage++;
									continue;
								}
								// Text entries get no marker and image entries get "v3:". The
								// matching "bm-txt-" or "bm-img-" preference is re-keyed from the
								// old volume path to prefix.
								if(!image) {
									bookmark.append('\n');
									String def = pref.getString("bm-txt-" + dir + tokens[0], null);
									if(def!=null) {
										ed.remove("bm-txt-" + dir + tokens[0]);
										ed.putString("bm-txt-" + prefix + tokens[0], def);
									}
								}
								else {
									bookmark.append("\nv3:");
									String def = pref.getString("bm-img-" + dir + tokens[0], null);
									if(def!=null) {
										ed.remove("bm-img-" + dir + tokens[0]);
										ed.putString("bm-img-" + prefix + tokens[0], def);
									}
								}
								// Each restored record begins with '\n', so the builder can be
								// appended straight after the existing lastFiles, or have that
								// first character dropped when lastFiles is empty.
								bookmark.append(prefix).append(line);
								count++;
								existin.add(prefix+tokens[0]);
							}
						}
					}
					br.close();
					
					if(bookmark.length()>0) {
						if(MainActivity.lastFiles==null) {
							MainActivity.lastFiles = bookmark.substring(1); 
						}
						else {
							MainActivity.lastFiles = bookmark.insert(0,MainActivity.lastFiles).toString();
						}
					}
					
					total[0] = context.getString(R.string.restoresdcard1).replace("{0}", String.valueOf(count))
							.replace("{1}", String.valueOf(duplPage));
					// Preferences are saved after every backup file, so an exception on a later
					// file keeps what earlier files restored.
					MainActivity.writePreferences(ed);
					ed.apply();
				} catch(Exception e) {}
			}
		}
	}
	
	//저장소별 북마크 목록을 홈의 marusdcard_ 파일로 기록한다.
	static void writeSdcardBackups(HashMap<String, ArrayList<String>> map) {
		// Writes one UTF-8 file per key, named "marusdcard_<key>.txt" in the external storage
		// root, with each list entry followed by '\n', in the format restoreSdcardBackup reads. An
		// existing file is overwritten, and an I/O error on one key is swallowed so the other keys
		// are still written.
		if(map.size()>0) {
			for(String key : map.keySet()) {
				ArrayList<String> lines = map.get(key);
				try {
					File f = new File(Environment.getExternalStorageDirectory(), "marusdcard_" + key + ".txt");
					FileOutputStream fos = new FileOutputStream(f);
					try {
						for(String line : lines) {
							fos.write(toUtf8Bytes(line));
							fos.write('\n');
						}
						fos.flush();
					} finally {
						fos.close();
					}
				} catch(IOException e) {}
			}
		}
	}
	
	/**
	 * Writes the frame's page into dir, either as a share copy (save false) or as a PNG save (save
	 * true), then reports the outcome in a MessageDialog. err[0] is 0 to refuse overwriting. On
	 * return, -2 means the file already exists and -1 means dir couldn't be created. On -2, the
	 * user can overwrite, which sets err[0] to 1 and calls this method again, or can choose
	 * another folder through SelectDirActivity with request code 55.
	 */
	static void shareOrSaveImage(final Activity a, final PageSource.ImageFrame bm, final File dir, final boolean save, final int[] err) {
		File savepath = null;
		PageSource sd = bm.getContent();
		if(!save) {
			// Content types 100 and 0 export through the source's own exportPage; every other type
			// is re-encoded from the decoded bitmap.
			if(sd.getContentType()==100) {
				savepath = ((ArchiveImageSource)sd).exportPage(bm.getPageRegion(), dir, err);
			}
			else if(sd.getContentType()==0) {
				savepath = ((ArchiveReader)sd).exportPage(bm.getPageRegion(), dir, err);
			}
			else if (sd.getContentType() == 11 || sd.getLevelCount() == 5) {
				// Page numbers in the name are 1-based, so region page 0 becomes "(name)#1.png".
				savepath = saveBitmapWithExtension(bm.getBitmap(), dir, "("+sd.getName()+")#"+(bm.getPageRegion().page+1 )+".png", err);
			}
			else {
				savepath = saveBitmapWithExtension(bm.getBitmap(), dir, sd.getPagePath(bm.getPageRegion()), err);
			}
		}
		else {
			String desname;
			if (sd.getContentType() == 11 || sd.getLevelCount() == 5) {
				desname = "("+sd.getName()+")#"+(bm.getPageRegion().page+1 )+".png";
			}
			else {
				desname = sd.getPagePath(bm.getPageRegion());
				// Keeps only the last path segment and wraps it, so "dir/p01.jpg" becomes
				// "(p01.jpg).png" and the output is always PNG.
				int sidx = desname.lastIndexOf('/');
				if(sidx>-1) desname = desname.substring(sidx+1);
				desname = "(" + desname + ").png";
			}
			savepath = saveBitmapWithExtension(bm.getBitmap(), dir, desname, err);
		}
		
		MessageDialog adc;
		// Any failure other than -2 or -1, including a null path with a non-negative code, ends
		// with only a toast.
		if(err[0] < 0 || savepath==null) {
			if(err[0] == -2) {
				adc = new MessageDialog(a, 
						a.getString(R.string.shareimage2), a.getString(R.string.sameexist), 
						a.getString(R.string.ook), a.getString(R.string.changefolder4)) {

					@Override
					public void onConfirmed() {
						err[0] = 1;
						shareOrSaveImage(a, bm, dir, save, err);
					}

					@Override
					public void onCancelled() {
						if(secondaryClicked) {
                            // pendingExport keeps the frame so it can be saved after
                            // SelectDirActivity returns a folder.
                            ImageViewActivity.pendingExport = bm;
							Intent intent = new Intent(a, SelectDirActivity.class);
							intent.putExtra("title", a.getString(R.string.changefolder4));
							intent.setFlags(
									Intent.FLAG_ACTIVITY_NO_HISTORY
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.putExtra("file", dir.getAbsolutePath());
							intent.putExtra("convert", save);
							intent.putExtra("onlywrite", true);
							a.startActivityForResult(intent, 55);
						}
					}
				};
			}
			else if (err[0] == -1) {
				adc = new MessageDialog(a, 
						a.getString(R.string.warning), a.getString(R.string.editcomplete4),
						false,false);
			}
			else {
				Toast.makeText(a, R.string.cannotload, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		else {
			adc = new MessageDialog(a, 
					a.getString(R.string.shareimage2), AppUtils.styleParagraphs(a.getString(R.string.filesaved) + "\n\n" + savepath.getAbsolutePath()),
					false,false);
		}
		adc.resizeDialog();
	}
	
	/**
	 * Writes b into the file named extension inside dir at quality 100 in fmt, creating dir first.
	 * cancel[0] works both ways: on input 0 forbids overwriting and yields -2 when the file
	 * exists, and any other value overwrites. On output, -1 reports that dir couldn't be created.
	 * An IOException deletes the output file and returns null.
	 */
	private static File saveBitmapFile(Bitmap b, File dir, String extension, Bitmap.CompressFormat fmt, int[] cancel) {
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				cancel[0] = -1;
				return null;
			}
		}

		File output = new File(dir, extension);
		if(output.exists()) {
			if(cancel[0] == 0) {
				cancel[0] = -2;
				return null;
			}
		}

		try {
			FileOutputStream fos = new FileOutputStream(output);
			b.compress(fmt, 100, fos);
			fos.close();
			return output;
		} catch (IOException e) {
			output.delete();
			return null;
		}
	}

	/**
	 * Uses only the text after the last '/'. The extension picks the encoder: png and webp map to
	 * their formats, and jpg or jpeg stays JPEG. Any other name gets ".jpg", wrapped in
	 * parentheses if it has a dot after its first character, so "page.bmp" becomes
	 * "(page.bmp).jpg" while "page" becomes "page.jpg".
	 */
	static File saveBitmapWithExtension(Bitmap b, File dir, String filename, int[] cancel) {
		int sidx = filename.lastIndexOf('/');
		if(sidx>-1) filename = filename.substring(sidx+1);

		Bitmap.CompressFormat fmt;
		String ext = AppUtils.getExtension(filename);
		if("png".equals(ext)) fmt = Bitmap.CompressFormat.PNG;
		else if("webp".equals(ext)) fmt = Bitmap.CompressFormat.WEBP;
		else {
			if(!"jpg".equals(ext) && !"jpeg".equals(ext)) {
				if(filename.indexOf('.')>0) filename = "("+filename+").jpg";
				else filename += ".jpg";
			}
			fmt = Bitmap.CompressFormat.JPEG;
		}

		return saveBitmapFile(b, dir, filename, fmt, cancel);
	}
	
	/**
	 * Uses fitDialogWidth's default width rule by passing a width of 0.
	 */
	public static void fitDialog(final Dialog dlg, final Activity a) {
		fitDialogWidth(dlg, a, 0);
	}
	
	//dialog resize
	public static void fitDialogWidth(final Dialog dlg, final Activity a, final int width) {
		// Nothing is shown for a finishing activity, and any Throwable while sizing or showing is
		// swallowed. A positive width is used as given, -3 caps 610 dp by the display width, and
		// any other value caps it by the shorter display side. For example, at density 2, 610 dp
		// is 1220 px, so a 1080x2340 display gets 1080.
		if(a.isFinishing()) return;
		try {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			Window w = dlg.getWindow();
			final Display d = a.getWindowManager().getDefaultDisplay();
			lp.copyFrom(w.getAttributes());
			if(width>0) {
				lp.width = width;
			}
			else {
				lp.width = width == -3?
					Math.min(AppUtils.dpToPixels(a, 610), d.getWidth()) : 
					Math.min(AppUtils.dpToPixels(a, 610), Math.min(d.getHeight(), d.getWidth()));
			}
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// In fullscreenMode 2, FLAG_NOT_FOCUSABLE is cleared only after show(), so the window
			// appears while still non-focusable and takes input afterwards.
			if(MainActivity.fullscreenMode==2) {
				dlg.show();
				dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
			else {
				dlg.show();
			}
			// The computed size is applied to the window after show(), together with a transparent
			// background in place of the default frame.
			w.setAttributes(lp);
			w.setBackgroundDrawableResource(android.R.color.transparent);
		} catch(Throwable e) {}
	}
	
	/**
	 * Sets v's height from f in density-independent units. Flag 0x20000 switches to wrap-content,
	 * with the scaled f as a minimum height. With 0x800, 0x1000 or 0x2000 set, f scales by the
	 * larger of 1.2 and density/2, so f=40 at density 3 gives max(48, 60)=60. Otherwise it scales
	 * by density, giving 120. At density 1 or below without 0x20000, f is used as pixels.
	 */
	static void setScaledHeight(View v, float f) {
		final ViewGroup.LayoutParams lval = v.getLayoutParams();
		if(MainActivity.density > 1 || (MainActivity.viewOptFlags & 0x20000) != 0) {
			if((MainActivity.viewOptFlags & 0x20000) != 0) {
				lval.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				v.setMinimumHeight((int) (f * MainActivity.density));
			}
			else {
				if((MainActivity.viewOptFlags & 0x800) != 0 || 
						(MainActivity.viewOptFlags & 0x1000) != 0 || 
						(MainActivity.viewOptFlags & 0x2000) != 0) {
					f = Math.max(f*1.2f, f * MainActivity.density / 2);
				}
				else {
					f = f * MainActivity.density;
				}
				lval.height = (int) f;
			}
		}
		else {
			lval.height = (int) f;
		}
		v.setLayoutParams(lval);
	}
	
	/**
	 * Scales f only when density exceeds 1; for example, 100 at density 2.5 gives 250 px, while at
	 * density 1 it stays 100.
	 */
	static void setScaledWidth(View v, float f) {
		final ViewGroup.LayoutParams vlp = v.getLayoutParams();
		vlp.width = MainActivity.density > 1 ? (int)(f*MainActivity.density) : (int)f;
		v.setLayoutParams(vlp);
	}

	/**
	 * Flag 0x1000 takes priority (ellipsis in the middle), then 0x2000 (at the end), then 0x800 or
	 * the ellipsis argument (at the start), and all of these are single-line. With none of them
	 * set, text wraps over 2 lines, or 100 when 0x20000 is set, with no ellipsis.
	 */
	static void applyEllipsize(TextView tv, boolean ellipsis) {
		TextUtils.TruncateAt style;
		if((MainActivity.viewOptFlags & 0x1000)!=0) {
			style = TextUtils.TruncateAt.MIDDLE;
		}
		else if ((MainActivity.viewOptFlags & 0x2000)!=0) {
			style = TextUtils.TruncateAt.END;
		}
		else if((MainActivity.viewOptFlags & 0x800)!=0 || ellipsis) {
			style = TextUtils.TruncateAt.START;
		}
		else {
			tv.setEllipsize(null);
			tv.setSingleLine(false);
			tv.setMaxLines((MainActivity.viewOptFlags & 0x20000) != 0? 100 : 2);
			return;
		}
		tv.setEllipsize(style);
		tv.setSingleLine(true);
	}

	/**
	 * A bitmap reused from ArchiveReader.obtainBitmap is erased to transparent first, so earlier
	 * pixels don't show through. The drawable's bounds are reset to fill the whole bitmap.
	 */
	static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap =  ArchiveReader.obtainBitmap(width, height, Bitmap.Config.ARGB_8888);
		if(bitmap==null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		else {
			bitmap.eraseColor(0);  
		}      

		Canvas canvas = new Canvas(bitmap); 
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * A null f does nothing. The file is exposed through the app's FileProvider authority, with
	 * read permission granted to the receiver and its MIME type taken from the content resolver.
	 * getUriForFile throws IllegalArgumentException for files outside the provider's configured
	 * paths, which ends in the cannotload toast.
	 */
	static void shareFile(final Context context, final File f) {
		if(f==null) return;
		try {
			Uri uri = FileProvider.getUriForFile(context, "my.maru2.imageprovider", f);
			if (uri!=null) {
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.setDataAndType(uri, context.getContentResolver().getType(uri));
				share.putExtra(Intent.EXTRA_STREAM, uri);
				context.startActivity(Intent.createChooser(share, "Choose an app"));
			}
		}
		catch(Exception e) {
			Toast.makeText(context, R.string.cannotload, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows the tts_initerror dialog; confirming opens the guide page with ACTION_VIEW.
	 */
	public static void showTtsErrorDialog(final Activity context) {
        final MessageDialog dlg = new MessageDialog(context, context.getString(R.string.tts_initerror), context.getString(R.string.tts_initerror2), 
        		context.getString(R.string.guide)) {
			@Override
			public void onConfirmed() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://guide.example/tts"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(intent);
			}};
        dlg.resizeDialog();
	}

	/**
	 * Replaces an abbreviation at the end of b with its full word, using a table filled on the
	 * first call. termLen tries 3, 4, 5 and 6, stops at the first length that is preceded by a
	 * space or covers all of b, and looks up only that word; matching is case-sensitive. For
	 * example, with "see Dr." (length 7), charAt(3) is a space, so "Dr." becomes "Doctor". Returns
	 * true only when a replacement was made.
	 */
	static boolean expandTrailingAbbreviation(StringBuilder b) {
		if(abbreviations==null) {
			abbreviations = new HashMap<>();
			abbreviations.put("Mr.","Mister");
			abbreviations.put("Ms.","Mizz");
			abbreviations.put("Mrs.","Missus");
			abbreviations.put("Dr.","Doctor");
			abbreviations.put("Jr.","Junior");
			abbreviations.put("Sr.","Senior");
			abbreviations.put("Jan.","January");
			abbreviations.put("Feb.","February");
			abbreviations.put("Mar.","March");
			abbreviations.put("Apr.","April");
			abbreviations.put("Aug.","August");
			abbreviations.put("Sept.","September");
			abbreviations.put("Oct.","October");
			abbreviations.put("Nov.","November");
			abbreviations.put("Dec.","December");
			abbreviations.put("Mon.","Monday");
			abbreviations.put("Tu.","Tuesday");
			abbreviations.put("Tue.","TuesDay");
			abbreviations.put("Tues.","TuesDay");
			abbreviations.put("Wed.","Wednesday");
			abbreviations.put("Th.","Thursday");
			abbreviations.put("Thu.","Thursday");
			abbreviations.put("Thur.","Thursday");
			abbreviations.put("Thurs.","Thursday");
			abbreviations.put("Fri.","Friday");
			abbreviations.put("Sat.","Saturday");
			abbreviations.put("St.","Street");
			abbreviations.put("Ave.","Avenue");
		}
		int len = b.length();
		if(len < 3) return false;
		int termLen = 3;
		if(len==termLen || b.charAt(len-1-termLen)==' ') {}
		else {
			termLen++;
			if(len==termLen || b.charAt(len-1-termLen)==' ') {}
			else {
				termLen++;
				if(len==termLen || b.charAt(len-1-termLen)==' ') {}
				else {
					termLen++;
					if(len==termLen || b.charAt(len-1-termLen)==' ') {}
					else return false;
				}
			}
		}
		String word = b.substring(len - termLen);
		String replacement = abbreviations.get(word);
		if(replacement!=null) {
			b.setLength(len - termLen);
			b.append(replacement);
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps three records in step under the storage root: preference keys, the folder itself and
	 * BookmarkStore paths. It then renames directories under filesDir/maru_remote that are named
	 * exactly oldPath, or oldPath followed by '$' and a suffix; the suffix is kept, so "old$2"
	 * becomes "new$2".
	 */
	private static void renameRemoteFolder(Activity a, String oldPath, String newPath) {
		File subfolder = new File(StorageUtils.getStorageRoot(a), oldPath);
		File newFolder = new File(StorageUtils.getStorageRoot(a), newPath);
		StorageUtils.renamePrefKeys(a.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE), subfolder.getAbsolutePath(), newFolder.getAbsolutePath());
		subfolder.renameTo(newFolder);
		BookmarkStore.renamePath(subfolder.getAbsolutePath(), newFolder.getAbsolutePath());
		File fdir = new File(a.getFilesDir().getAbsolutePath() + "/maru_remote");
		File[] existFolders = fdir.listFiles();
		if(existFolders!=null) {
			for(File f : existFolders) {
				final String name = f.getName();
				if(f.isDirectory()) {
					if(name.equals(oldPath)) {
						f.renameTo(new File(fdir, newPath));
					}
					else if(name.startsWith(oldPath+"$")) {
						f.renameTo(new File(fdir, newPath + name.substring(oldPath.length())));
					}
				}
			}
		}
	}
	
	/**
	 * With end true, clearCache also finishes the activity once ringProgress has been dismissed.
	 */
	static void clearCacheWithDialog(final Activity activity, final TextView txtStatus, final Dialog ringProgress) {
		clearCache(activity, txtStatus, ringProgress, true);
	}
	
	/**
	 * With renames true, moves the remote folder derived from oldPath to the one derived from
	 * newPath; otherwise it removes the bookmark for oldPath. Both paths need at least three
	 * RECORD_SEPARATOR fields.
	 */
	public static void renameOrDeleteBookmark(Activity a, String oldPath, String newPath, boolean renames) {
		final String[] arr = oldPath.split(StorageConstants.RECORD_SEPARATOR);
		arr[2] = "-";
		final String[] arr2 = newPath.split(StorageConstants.RECORD_SEPARATOR);
		arr2[2] = "-";
		String oldFolder = StorageUtils.remoteFolderName(oldPath);
		String newFolder = StorageUtils.remoteFolderName(newPath);
		if(renames) 
			renameRemoteFolder(a, oldFolder, newFolder);
		else
			removeBookmark(a, oldPath);
	}

	/**
	 * Builds excludeList on the caller's thread, then deletes from the cache and files directories
	 * on a background thread, skipping everything listed. The list protects .rowcolor, the .font
	 * folder and its entries, and whatever the recent bookmarks need. Progress text is posted to
	 * txtStatus along the way.
	 */
	static void clearCache(final Activity activity, final TextView txtStatus, final Dialog ringProgress, final boolean end) {
		final ArrayList<String> excludeList = new ArrayList<>();
		int count;
				
    	// Bit 0x4000000 keeps only the newest entry and 0x8000000 the ten newest; 0x4000000 is
    	// tested first, so it wins when both are set. The result is later capped at the list size.
    	if((MainActivity.fileOpt & 0x4000000) != 0) {
			count = 1;
		}
		else if((MainActivity.fileOpt & 0x8000000) != 0) {
			count = 10;
		}
		else {
			count = ImageViewActivity.maxRecentEntries();
		}
		
		File rootfolder = activity.getCacheDir();
		File ffile = activity.getFilesDir();
        excludeList.add(new File(ffile, ".rowcolor").getAbsolutePath());
		File savedFontFolder = new File(ffile, ".font");
		if(savedFontFolder.exists()) {
			excludeList.add(savedFontFolder.getAbsolutePath());
            File[] exist = savedFontFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return dir.isDirectory();
                }
            });
            if(exist!=null) {
                for (File f : exist) {
                    excludeList.add(f.getAbsolutePath());
                }
            }
		}
		
		if(MainActivity.lastFiles != null) {
			List<String> list = StringSplitter.split(MainActivity.lastFiles, '\n', 100);
			count = Math.min(count, list.size());
			for(int i=0; i<list.size(); i++) {
				String str = list.get(i);
				if(str.startsWith("v3:") || str.startsWith("v2:")) {
					str = str.substring(3);
				}
				String[] tokens = str.split("\t");
				String ext = AppUtils.getExtension(tokens[0]);
				// For remote image bookmarks, the parent folder is protected only within the first
				// count entries, but the cache folder always is. Other remote bookmarks protect
				// their own path within count.
				if(StorageUtils.isRemotePath(activity, tokens[0])) {
					if(AppUtils.isImageExtension(ext)) {
						File folder = new File(tokens[0]);
						String path = folder.getParent();
						if(i<count && !excludeList.contains(path)) {
							excludeList.add(path);
						}
						folder = StorageUtils.getCacheFolder(activity, path, false);
						if(folder!=null) {
							path = folder.getAbsolutePath();
							if(!excludeList.contains(path)) {
								excludeList.add(path);
							}
						}
					}
					else {
						if(i<count) {
							if(!excludeList.contains(tokens[0]))
								excludeList.add(tokens[0]);
						}
					}
				}
				if(i<count) {
					// Archives within count also keep their remote cache copy.
					if(AppUtils.isArchiveExtension(ext)) {
						File remoteFile = AppUtils.getRemoteCacheFile(tokens[0], activity);
						if(!excludeList.contains(remoteFile.getAbsolutePath()))
							excludeList.add(remoteFile.getAbsolutePath());
					}
				}

				// Bookmarked files stored directly in the cache root are kept, whatever their
				// position in the list.
				File f = new File(tokens[0]);
				if(f.getParentFile().equals(rootfolder) && !excludeList.contains(tokens[0])) {
					excludeList.add(tokens[0]);
				}
			}
		}

		AppUtils.runInBackground(new Runnable() {
			// monitor limits status updates to one per 300 ms, and sum totals the bytes actually
			// deleted for the final message.
			long monitor, sum;
			
			@Override
            public void run() {
				monitor = SystemClock.uptimeMillis();

				if(txtStatus!=null && end) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtStatus.setText(R.string.please);
                    }
                });

                File[] sub = activity.getCacheDir().listFiles();
                if(sub!=null) {
					if(txtStatus!=null && SystemClock.uptimeMillis() - monitor > 300) {
						monitor = SystemClock.uptimeMillis();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								txtStatus.setText(R.string.deleting);
							}
						});
					}
					// Top-level cache files are checked against excludeList directly, while
					// directories go through deleteTree.
					for (File f : sub) {
						if (f.isFile()) {
							if (!excludeList.contains(f.getAbsolutePath())) {
                                long s = f.length();
                                if (f.delete()) sum += s;
							}
						} else {
							deleteTree(f);
						}
					}
				}

				File[] sub2 = ffile.listFiles();
				if(sub2!=null) {
					if(txtStatus!=null && SystemClock.uptimeMillis() - monitor > 300) {
						monitor = SystemClock.uptimeMillis();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								txtStatus.setText(R.string.deleting);
							}
						});
					}
					for(File f : sub2) {
						// Every entry in the files directory goes through deleteTree, which still
						// honours excludeList.
						deleteTree(f);
					}
				}
				
                // Only when ringProgress is given is the total shown, held for 200 ms, and the
                // dialog dismissed. Without ringProgress the activity is not finished.
                if(ringProgress!=null) {
                	if(txtStatus!=null) activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							txtStatus.setText(activity.getString(R.string.deletedone) + "(" + AppUtils.formatFileSize(sum) + ")");
						}});
					try {Thread.sleep(200);}catch(Exception e) {}
                	AppUtils.dismissQuietly(ringProgress);
                	if(end)
                		activity.finish();
                }
            }
			
			// Deletes depth-first and returns whether f itself was removed. A file or empty
			// directory is deleted unless it is listed. In a non-empty directory, a file is kept
			// if it or its parent is listed, and any kept or undeleted child stops the directory
			// from being deleted, so protected items and their ancestors remain. Sizes of deleted
			// files are added to sum.
			private boolean deleteTree(File f) {
				File[] files = f.listFiles();
                if(files==null || files.length == 0) {
                    if (!excludeList.contains(f.getAbsolutePath())) {
                    	long s = f.isFile() ? f.length() : 0;
                    	boolean deleted = f.delete();
                    	if (deleted) sum += s;
                    	return deleted;
                    } else {
                        return false;
                    }
                } else {
					boolean success = true;
					for (File file : files) {
						if (file.isDirectory()) {
							success &= deleteTree(file);
						} else {
							if (!excludeList.contains(file.getAbsolutePath()) && !excludeList.contains(file.getParent())) {
								long s = file.length();
								if (file.delete()) {
									success &= true;
									sum += s;
								} else
									success &= false;
							} else
								success = false;
						}
					}
					if (success && f.delete()) {
						return true;
					} else {
						return false;
					}
                }
			}}, activity);
    }
	
	/**
	 * Handles only file: URIs. For an archive, it tries to remove the now-empty parent directories
	 * of its cache file. For a remote path, unless offlineMode is 1, it deletes the file and then
	 * its empty parents, stopping at the cache root.
	 */
	static void deleteSharedFile(Uri u, Context ctx) {
		if(u.getScheme().equals("file")) {
			File delfile = new File(u.getPath());
			String ext = AppUtils.getExtension(delfile.getName());
			if(AppUtils.isArchiveExtension(ext)) {
				File cachef = AppUtils.getExistingCacheFile(delfile, ctx);
				if(cachef!=null) {
					deleteEmptyParents(cachef.getParentFile(), ctx.getCacheDir());
				}
			}
			
			if(MainActivity.offlineMode != 1 && StorageUtils.isRemotePath(ctx, delfile.getAbsolutePath())) {
				if(delfile.delete()) {
					deleteEmptyParents(delfile.getParentFile(), ctx.getCacheDir());
				}
			}
		}
	}

	/**
	 * Walks upward deleting directories, ending at stop, which is never deleted, at the filesystem
	 * root, or at the first directory File.delete can't remove, such as one that still holds
	 * entries.
	 */
	static void deleteEmptyParents(File empty, File stop) {
		if(empty==null || empty.equals(stop)) return;
		if(!empty.delete()) return;
		deleteEmptyParents(empty.getParentFile(), stop);
	}
	
	/**
	 * Clears the entry's cache through StorageUtils, passes its local folder to
	 * MainActivity.removeLastFiles, drops it from MainActivity's list, then saves the state with
	 * writePreferences and apply().
	 */
	public static void removeBookmark(Activity activity, String entry) {
		StorageUtils.deleteCachedEntry(activity, entry);
		SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        File targetFolder = StorageUtils.getLocalFolder(activity, entry);
        MainActivity.removeLastFiles(pref, targetFolder.getAbsolutePath(), true);
        MainActivity.removeFromList(entry);
		SharedPreferences.Editor edit = pref.edit();
		MainActivity.writePreferences(edit);
        edit.apply();
	}
	
	/**
	 * Offers to share the frame's page. A secondary save action appears when bm.isRecycled() is
	 * true, and a convert checkbox appears when the gif flag (bm.isLoaded()) is set. Confirming
	 * writes into cacheDir/.shareimage and passes the result to shareFile; complete starts at 1 so
	 * an earlier copy there is overwritten.
	 */
	static void showShareImageDialog(final Activity a, final PageSource.ImageFrame bm) {
		boolean gif = bm.isLoaded();
		PageSource sd = bm.getContent();
		boolean save = bm.isRecycled();
		String message = a.getString(R.string.shareimage_desc);
		if (gif) message += " " + a.getString(R.string.convertimg_warn);
		message += "\n\n" + bm.getContent().getPagePath(bm.getPageRegion());
		
		final String saveMessage = save? a.getString(R.string.shareimage2):null;
		final MessageDialog adc = new MessageDialog(a, 
				a.getString(R.string.shareimage), AppUtils.styleParagraphs(message) , a.getString(R.string.shareimage3), 
				false, true, gif, saveMessage, false) {
			@Override
			public void onConfirmed() {
				File f = new File(a.getCacheDir(), ".shareimage");
				int[] complete = new int[] {1};
				File savepath;
				// Without the gif flag, or with the checkbox unchecked, the page is exported in
				// its own format. With it checked, the page is re-encoded as PNG under a name
				// built from its path.
				if(!gif || isShowAgainUnchecked()) {
					if(sd.getContentType()==100) {
						savepath = ((ArchiveImageSource)sd).exportPage(bm.getPageRegion(), f, complete);
						shareFile(a, savepath);
					}
					else if(sd.getContentType()==0) {
						savepath = ((ArchiveReader)sd).exportPage(bm.getPageRegion(), f, complete);
						shareFile(a, savepath);
					}
					else if (sd.getContentType() == 11 || sd.getLevelCount() == 5) {
						savepath = saveBitmapWithExtension(bm.getBitmap(), f, "("+sd.getName()+")#"+(bm.getPageRegion().page+1 )+".png", complete);
						shareFile(a, savepath);
					}
					else {
						savepath = saveBitmapWithExtension(bm.getBitmap(), f, sd.getPagePath(bm.getPageRegion()), complete);
						shareFile(a, savepath);
					}
				}
				else {
					String desname;
					if (sd.getContentType() == 11 || sd.getLevelCount() == 5) {
						desname = "("+sd.getName()+")#"+(bm.getPageRegion().page+1 )+".png";
					}
					else {
						desname = sd.getPagePath(bm.getPageRegion());
						int sidx = desname.lastIndexOf('/');
						if(sidx>-1) desname = desname.substring(sidx+1);
						desname = "(" + desname + ").png";
					}
					savepath = saveBitmapWithExtension(bm.getBitmap(), f, desname, complete);
					shareFile(a, savepath);
				}
			}

			@Override
			public void onCancelled() {
				if(save) {
					if(secondaryClicked) {
						Intent intent = new Intent(a, SelectDirActivity.class);
						intent.putExtra("title", a.getString(R.string.changefolder4));
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY 
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra("last", true);
						// The save folder picker is told to convert only when the checkbox was
						// checked.
						intent.putExtra("convert", gif && !isShowAgainUnchecked());
						intent.putExtra("onlywrite", true);
						a.startActivityForResult(intent, 55);
					}
				}
			}
		};
		if(gif) adc.setShowAgain(a.getString(R.string.convertimg), true);
        adc.resizeDialog();
	}
	
	/**
	 * Shows arr as a list in an untitled dialog as wide as tv; picking a row fills tv and
	 * dismisses the dialog through ChoiceListAdapter. Back doesn't cancel it, but a touch outside
	 * does. The window is non-focusable and copies the activity's system UI visibility flags. The
	 * caller receives the dialog so it can close it.
	 */
	static Dialog showChoiceDialog(Activity a, String[] arr, final TextView tv) {
		Dialog ringProgress = new Dialog(a, R.style.DialogNoTitle);
        ringProgress.setCancelable(false);
        ringProgress.setContentView(R.layout.notitlelist);   
        ringProgress.setCanceledOnTouchOutside(true);
  
        ringProgress.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ringProgress.getWindow().getDecorView().setSystemUiVisibility(a.getWindow().getDecorView().getSystemUiVisibility());
        final ListView list = (ListView)ringProgress.findViewById(R.id.mylist);
        ringProgress.getWindow().setLayout(tv.getWidth(),WindowManager.LayoutParams.WRAP_CONTENT);

        final LayoutInflater linf = a.getLayoutInflater();
        list.setAdapter(new ChoiceListAdapter(arr, linf, tv, ringProgress));
        ringProgress.show();
        return ringProgress;
	}
	
	/**
	 * Issues a GET and streams the body into file, creating parent directories first. For HTTP
	 * error statuses getInputStream throws an IOException, and the output, input and connection
	 * are closed in that order even on failure.
	 */
	static void downloadFile(String urlStr, File file) throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
		try {
			urlConnection.setRequestMethod("GET");
	        urlConnection.setDoInput(true);
	        file.getParentFile().mkdirs();
			InputStream in = urlConnection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					IOUtils.copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			urlConnection.disconnect();
		}
	}

	/**
	 * The same activity owns the dialog and is the one FontInstallDialog uses for the ad, the
	 * waiting dialog and the callbacks.
	 */
	static void showFontInstallDialog(Activity a, String customName, File f, Runnable complete, Runnable cancel) {
		MessageDialog adc = new FontInstallDialog(a, a.getString(R.string.pen), a.getString(R.string.install3rdfond),
				a.getString(R.string.download), a, customName, f, complete, cancel);
		adc.resizeDialog();
	}

	/**
	 * Flag 0 is Html.FROM_HTML_MODE_LEGACY; this two-argument overload needs API 24.
	 */
	public static Spanned fromHtml(String s) {
		return Html.fromHtml(s, 0);
	}
	
	/**
	 * Reads up to six bytes and closes in. A short read or an IOException leaves zeros in the rest
	 * of the array, which matchesFontHeader rejects.
	 */
	public static boolean hasFontHeader(InputStream in) {
		byte[] header = new byte[6];
		try {
			in.read(header);
			in.close();
		}
		catch(IOException e) {}
		return matchesFontHeader(header);
	}
	
	/**
	 * True only for arrays of at least six bytes whose first six equal a fixed signature. High
	 * bytes are masked with 0xff because Java bytes are signed.
	 */
	public static boolean matchesFontHeader(byte[] arr) {
		return arr.length > 5 && arr[0] == '7' && arr[1] == 'z' && (arr[2] & 0xff) == 0xbc
			&& (arr[3] & 0xff) == 0xaf && arr[4] == '\'' && arr[5] == 0x1c;
	}
	
	//키 번호를 앞에 붙여 문자열을 암호화하고 복호화한다.
	static class KeyedCipher {
		// placeholder: ten 16-byte keys
		private static final byte[][] keyTable = new byte[10][16];
		
		/**
		 * Reverses encryptString on the text from pos onward: one decimal digit selects the key,
		 * and the rest is URL-safe Base64 of whole 16-byte blocks. The pad length in the last
		 * decrypted byte is cut off, so 32 bytes ending in 16 leave 16 bytes of UTF-8 text. A
		 * non-digit key character throws NumberFormatException.
		 */
		String decryptString(String s, int pos) throws UnsupportedEncodingException {
			final int tableIdx = Integer.parseInt(s.substring(pos, pos+1));
			byte[] str = Base64.decode(s.substring(pos+1),Base64.URL_SAFE | Base64.NO_WRAP);
			byte[] comp = new byte[str.length];
			int paddingLen = decryptBlocks(str, tableIdx, comp);
			return new String(comp, 0, str.length - paddingLen, "UTF-8");
		}

		/**
		 * The output is the key index as a single digit, then unwrapped URL-safe Base64, so
		 * decryptString(result, 0) reads it back.
		 */
		String encryptString(String str) {
			int idx = randomKeyIndex();
			byte[] res = encryptBlocks(toUtf8Bytes(str), idx);
			return idx + Base64.encodeToString(res,Base64.URL_SAFE | Base64.NO_WRAP);
		}
		
		/**
		 * Rounds the output up to the next whole block while always leaving room for at least one
		 * pad byte: 5 bytes give 16, and 16 bytes give 32, whose last block is pure padding. The
		 * final partial or empty block is copied into a scratch block and padded before it is
		 * encrypted.
		 */
		private byte[] encryptBlocks(byte[] bytes, int tableIdx) {
			BufferedBlockCipher cipher = new BufferedBlockCipher(new AESEngine());
			KeyParameter keyParam = new KeyParameter(keyTable[tableIdx]);
			cipher.init(true, keyParam);
			byte[] out = new byte[(bytes.length + cipher.getBlockSize()) / cipher.getBlockSize() * cipher.getBlockSize()];
			for(int i=0; i<out.length; ) {
				if(i+cipher.getBlockSize() > bytes.length) {
					byte[] last = new byte[cipher.getBlockSize()];
					System.arraycopy(bytes, i, last, 0, bytes.length-i);
					fillPadding(last, bytes.length-i);
					cipher.processBytes(last, 0, cipher.getBlockSize(), out, i);
					break;
				}
				else {
					cipher.processBytes(bytes, i, cipher.getBlockSize(), out, i);
				}
				i += cipher.getBlockSize();
			}

			return out;
		}

		/**
		 * Fills b from offset with random bytes and stores the pad length in the last byte. Offset
		 * 5 in a 16-byte block gives 11, and offset 0 gives 16; decryption reads only that last
		 * byte.
		 */
		private int fillPadding(byte[] b, int offset) {
			byte paddingLen = (byte) (b.length - offset);
			Random rnd = new Random();
			for(int i=offset; i<b.length-1; i++)
				b[i] = (byte)rnd.nextInt();
			b[b.length-1] = paddingLen;
			return paddingLen;
		}
	
		/**
		 * Decrypts each 16-byte block into out at the same offset. Returns -1 when the input isn't
		 * a whole number of blocks or the last byte is larger than one block.
		 */
		private int decryptBlocks(byte[] bytes, int tableIdx, byte[] out) {
			BufferedBlockCipher cipher = new BufferedBlockCipher(new AESEngine());
			KeyParameter keyParam = new KeyParameter(keyTable[tableIdx]);
			cipher.init(false, keyParam);
			if(bytes.length % cipher.getBlockSize() != 0) {
				return -1;
			}
			for(int i=0; i<bytes.length; ) {
				cipher.processBytes(bytes, i, cipher.getBlockSize(), out, i);
				i += cipher.getBlockSize();
			}
			int paddingLen = out[out.length-1]&0xff;
			if(paddingLen < 0 || paddingLen > cipher.getBlockSize()) {
				return -1;
			}
			return paddingLen;
		}

		/**
		 * Uses uptime modulo the table size of 10, so the index is always one decimal digit, which
		 * decryptString relies on.
		 */
		int randomKeyIndex() {
			return (int) (SystemClock.uptimeMillis() % keyTable.length);
		}
	}

	/**
	 * Loops because a channel read may return fewer bytes than asked, and throws if the stream
	 * ends first. buf is then flipped to expose exactly those size bytes, so size must not exceed
	 * buf's capacity.
	 */
	private static void readFully(ReadableByteChannel c, ByteBuffer buf, int size) throws IOException {
		int remaining;
		buf.position(0); buf.limit(size);
		do {
			if(c.read(buf) < 0) throw new IOException("Unexpected end of stream.");
			remaining = buf.remaining();
		}
		while(remaining>0);
		buf.flip();
	}

	/**
	 * Reads only as far as the first image directory. The 8-byte header gives the byte order ("II"
	 * little-endian, "MM" big-endian), the magic 42 and the directory offset. The 12-byte entries
	 * are then scanned until both width (tag 0x100) and height (tag 0x101) are found. A missing
	 * tag leaves -1 in the result.
	 */
	public static PageSource.DecodedPage readTiffDimensions(InputStream in) throws IOException
	{
		ReadableByteChannel c = Channels.newChannel(in);
		ByteBuffer buf = ByteBuffer.allocate(12);
		int directory_offset;

		// read header
		readFully(c, buf, 8);

		// Byte order
		byte first = buf.get(), second = buf.get();
		if (first != second || (first != 'I' && first != 'M')) {
			throw new IOException("Not a tiff file.");
		}
		buf.order((first == 'I')? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

		// Magic number.
		if (buf.getShort() != 0x2a) {
			throw new IOException("Not a tiff file.");
		}

		// directory offset
		directory_offset = buf.getInt();

		// Skip to the directory
		in.skip(directory_offset - 8);

		// readFully caps each read at the requested size, so exactly 8 bytes of in have been
		// consumed and the skip of offset minus 8 lands on the directory.
		readFully(c, buf, 2);

		int iw = -1, ih = -1;
		// The entry count is a 16-bit field read in the file's byte order.
		int count = buf.getShort();
		while(count-- > 0 && (iw < 0 || ih < 0)) {
			readFully(c, buf, 12);
			// Each entry begins with its 2-byte tag; entries with other tags are read and ignored.
			switch (buf.getShort()) {
				case 0x100: // width
					iw = readTiffTagValue(buf);
					break;
				case 0x101: // height
					ih = readTiffTagValue(buf);
					break;
			}
		}

		return new PageSource.DecodedPage(iw, ih, null);
	}

	/**
	 * Reads the type and count that follow the tag; a count other than 1 throws. A SHORT (type 3)
	 * is returned unsigned, a LONG (type 4) as a 32-bit int, and any other type as its first byte.
	 */
	private static int readTiffTagValue(ByteBuffer buf) {
		final short type = buf.getShort();
		final int count = buf.getInt();

		if (count != 1) throw new RuntimeException("Expected a count of 1 for the given field.");
		switch (type) {
			case 3: return buf.getShort() & 0xffff;
			case 4: return buf.getInt();
			default: return buf.get() & 0xff;
		}
	}

	/**
	 * Null until expandTrailingAbbreviation first fills it.
	 */
	static HashMap<String, String> abbreviations;

	/**
	 * Covers the CJK ideograph, compatibility, radical, symbol and enclosed-letter blocks. Hangul
	 * syllables, Hiragana and Katakana belong to other blocks and return false.
	 */
	public static boolean isCjkCodePoint(int codePoint) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);

		return (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
				|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(block)
				|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B.equals(block)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY.equals(block)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS.equals(block)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(block)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT.equals(block)
				|| Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT.equals(block)
				|| Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(block)
				|| Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS.equals(block)
				|| Character.UnicodeBlock.KANGXI_RADICALS.equals(block)
				|| Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS.equals(block));
	}
	
	/**
	 * The UTF-8 Charset is looked up once and kept in utf8Charset.
	 */
	public static byte[] toUtf8Bytes(String s) {
		if (utf8Charset == null) {
			utf8Charset = Charset.forName("UTF-8");
		}

		return s.getBytes(utf8Charset);
	}

	public static String fromUtf8Bytes(byte[] bytes) {
		if (utf8Charset == null) {
			utf8Charset = Charset.forName("UTF-8");
		}

		return new String(bytes, utf8Charset);
	}

	/**
	 * Produces URL-safe, single-line Base64 without padding from the UTF-8 bytes; for example,
	 * "h/a" becomes "aC9h".
	 */
	public static String encodeBase64(String str) {
		try {
			return Base64.encodeToString(toUtf8Bytes(str), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		}
		catch(Exception e) {
			return Base64.encodeToString(str.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);	
		}
	}
	
	/**
	 * Accepts the alphabet and unpadded form that encodeBase64 produces; the fallback decodes the
	 * same bytes with the platform charset.
	 */
	public static String decodeBase64(String str) {
		try {
			return new String(Base64.decode(str, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8");
		}
		catch(Exception e) {
			return new String(Base64.decode(str, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
		}
	}
	
	public static String decodeShareUrl(String encoded) {
		if("/".equals(encoded)) return encoded;
		encoded = decodeBase64(encoded);
		if(encoded.startsWith("1/")) {
			return "https://drive.google.com/"+encoded.substring(2);
		}
		if(encoded.startsWith("2/")) {
			return "https://www.dropbox.com/"+encoded.substring(2);
		}
		if(encoded.startsWith("s/")) {
			return "https://"+encoded.substring(2);		
		}
		if(encoded.startsWith("h/")) {
			return "http://" + encoded.substring(2);		
		}
		return encoded;
	}
	
	/**
	 * Returns the inline720 wrapper with the layout id added inside its frm container, not the
	 * inner view itself.
	 */
	public static View inflateInlineLayout(int id, Context ctx) {
		View vs = View.inflate(ctx, R.layout.inline720, null);
		ViewGroup vg = vs.findViewById(R.id.frm);
		vg.addView(View.inflate(ctx, id, null));
		return vs;
	}
	
	/**
	 * Stacks a 7 dp spacer, a 50 dp banner holder and another 7 dp spacer on black. The
	 * AdBannerManager for the holder is resumed before returning, and createDialogBuilder uses the
	 * result as the dialog view.
	 */
	public static LinearLayout createDividedLayout(Activity act) {
		LinearLayout layout = new LinearLayout(act, null);
		layout.setBackgroundColor(Color.BLACK);
		layout.setOrientation(LinearLayout.VERTICAL);
		View linearView = new View(act, null);
		linearView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(act,7)));
		layout.addView(linearView);
		RelativeLayout bannerTopLayout = new RelativeLayout(act, null);
		bannerTopLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(act, 50)));
		layout.addView(bannerTopLayout);
		linearView = new View(act, null);
		linearView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(act,7)));
		layout.addView(linearView);
		AdBannerManager bannerManager = AdBannerManager.getInstance(act, bannerTopLayout, true);
		bannerManager.resume();
		return layout;
	}
	
	/**
	 * Scans lastFiles in order. An entry with exactly path matches, and unless ignoreTouch is set
	 * so does any entry in the same folder, whichever comes first. The result is the leading
	 * number of the entry's second field before any '/' or ':', so "12:3/40" gives 12, and an
	 * unparsable value gives 0. Returns null when nothing matches or there is no data.
	 */
	public static Integer findBookmarkIndex(String path, boolean ignoreTouch) {
		String[] tokens;
		if(MainActivity.lastFiles != null && path!=null) {
			String folder = path.substring(0, path.lastIndexOf(File.separatorChar));
			StringTokenizer lines = new StringTokenizer(MainActivity.lastFiles, "\n");
			while(lines.hasMoreTokens()) {
				String str = lines.nextToken();
				if(str.startsWith("v2:") || str.startsWith("v3:")) {
					str = str.substring(3);
				}
				tokens = str.split("\t");
				if(path.equals(tokens[0])) {
					return AppUtils.parseIntOrDefault(tokens[1].split("/")[0].split(":")[0], 0);
				}
				if(!ignoreTouch) {
					String parentPath = tokens[0];
					if (folder.equals(parentPath.substring(0, parentPath.lastIndexOf(File.separatorChar)))) {
						return AppUtils.parseIntOrDefault(tokens[1].split("/")[0].split(":")[0], 0);
					}
				}
			}
		}
		return null;
	}
	
}
