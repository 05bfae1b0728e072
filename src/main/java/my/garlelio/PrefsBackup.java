/*
 * Saves the app's preferences to a line-based text file and restores them, optionally uploading
 * the file to remote storage. writeBackup writes a header of device, time, SDK level and an
 * encoded metadata line, then one key line and one typed value line per preference. restoreBackup
 * reads the same layout, either just to describe it (verifying) or to apply it through an editor.
 * For a clipboard full backup the file goes to the cache directory, and a waiting dialog starts
 * runRemoteBackup, which deletes it afterwards. Remote file ids live in MainActivity.backupAccount
 * as four tab-separated fields that runRemoteBackup and openRemoteStream read and rewrite.
 */
package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import my.maru2.R;
import my.onedrive.AccountHelper;
import my.onedrive.RemoteStorage;

public class PrefsBackup {
	static String remoteHost = "sync-host.example";
	static String syncFileName = "marusyn.txt";
	/**
	 * restoreBackup treats a file with exactly this name as a plain backup, which decides whether
	 * backupacc is taken from the file or kept from the current preferences.
	 */
	static String backupFileName = "marubak.txt";
	static String mimeType = "text/plain";
	/**
	 * Packages whose remote cache path prefix decodeRemotePaths rewrites to the my.maru2 one.
	 */
	private static final String[] sisterPackages =  new String[] { "noad.dorvitra", "my.dorvitra", "neo.maru", "neo.maruglobal" };
	
	/**
	 * Returns true once the file is written and, for full backups, the dialog is shown. Returns
	 * false when an automatic backup is off (bit 0x80 of fileOpt2 clear) or currentVersion is
	 * null, and when any exception occurs, which is swallowed. A non-full call writes an automatic
	 * backup named after currentVersion and shows nothing.
	 */
	static synchronized boolean writeBackup(Activity activity, boolean fullBackup, boolean clipboard) {
		if (!fullBackup && ((MainActivity.fileOpt2 & 0x80) == 0 || 
				MainActivity.currentVersion == null))
			return false;
		
		Writer writer = null;
		try {
			SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
			Map<String, ?> map = prefs.getAll();
			
			File file;
			if (fullBackup) {
				// Clipboard backups get a time-based name in the cache directory because
				// runRemoteBackup deletes the file after upload; other full backups overwrite
				// backupFileName on external storage.
				if (clipboard)
					file = new File(activity.getCacheDir(), String.valueOf(SystemClock.uptimeMillis()));
				else
					file = new File(Environment.getExternalStorageDirectory(), backupFileName);
			}
			else 
				file = new File(Environment.getExternalStorageDirectory(), ".maru2autobak_" + MainActivity.currentVersion);
			
			writer = new FileWriter(file);
			PrintWriter out = new PrintWriter(writer);
			// These four plain lines are read back by restoreBackup in this order; verifying mode
			// parses the third with Long.parseLong and the fourth with Integer.parseInt.
			out.println(Build.MANUFACTURER);
			out.println(Build.MODEL);
			out.println(System.currentTimeMillis());
			out.println(Build.VERSION.SDK_INT);
			// The marker line is followed by 'S' plus Base64 of minBackupVersion, 0 and the app
			// name separated by spaces; restoreBackup splits that into at most three parts, so the
			// app name may contain spaces.
			out.println("backup-meta");
			out.print('S');
            out.println(Base64.encodeToString(ShareUtils.toUtf8Bytes(MainActivity.minBackupVersion + " 0" + " " + activity.getString(R.string.app_name)), Base64.NO_WRAP));
			// This one instance encrypts both the remoteinfo value and the account cache;
			// restoreBackup decrypts them with its own instance and level 1.
			ShareUtils.KeyedCipher cipher = new ShareUtils.KeyedCipher();
			
			// each entry is a key line followed by a value line prefixed with a type letter
			for (Map.Entry<String, ?> e : map.entrySet()) {
				String key = e.getKey();
				// These keys are never written, so no restore brings them back.
				if (key.startsWith("transient-"))
					continue;
				
				out.println(key);
				Object value = e.getValue();
				String s;
				if (value == null) {
					s = "N";
				}
				else if (value instanceof Integer) {
					s = "I" + Integer.toString((Integer) value);
				}
				else if (value instanceof Long) {
					s = "L" + Long.toString((Long) value);
				}
				else if (value instanceof Float) {
					s = "F" + Float.toString((Float) value);
				}
				else if (value instanceof Boolean) {
					s = "B" + String.valueOf(value);
				}
				else {
					s = String.valueOf(value);
					if (key.equals("remoteinfo")) {
						out.print('E');
						// remoteinfo goes through AccountHelper.rewriteAccountEntries before
						// encryption.
						s = cipher.encryptString(AccountHelper.rewriteAccountEntries(s));
					}
					else if (key.startsWith("cert-")) {
						out.print('C');
					}
					else {
						out.print('S');
						// NO_WRAP keeps the encoded value on a single line, which the
						// one-key-line, one-value-line layout depends on.
						s = Base64.encodeToString(ShareUtils.toUtf8Bytes(s), Base64.URL_SAFE | Base64.NO_WRAP);
					}
				}
				out.println(s);
			}
			
			if (fullBackup) {
				// Only full backups append the account credential cache as an extra E entry;
				// restoreBackup passes it to AccountHelper.restoreCacheEntries.
				String cache = AccountHelper.exportAccountCache(activity);
				if (null != cache) {
					out.println("com.microsoft.identity.client.account_credential_cache");
					out.print('E');
					out.println(cipher.encryptString(cache));
				}
			}
			
			// The file is flushed and closed before the dialog starts the background upload, so
			// the upload reads a complete file.
			out.flush();
			out.close();

		    if (fullBackup) {
				if (clipboard) {
		    		AppUtils.showWaitingDialog(activity, new BackupOnShowListener(activity, file));
	    		}
		    	else {
					new MessageDialog(activity, activity.getString(R.string.backup), 
							activity.getString(R.string.backup_suc) + file.getAbsolutePath(), 
							activity.getString(R.string.ook), false, false).resizeDialog();
		    	}
		    }		
			return true;
		} catch (Exception ex) {
		} finally {
			if (null != writer)
				try { writer.close(); } catch (Exception ex) { } 
		}
		return false;
	}
	
	/**
	 * Finds the first non-null line whose first tab field, ignoring a leading v3: marker, equals
	 * name. It returns that line and sets its slot to null, so later lookups and the final pass of
	 * the merge methods skip it. Returns null when nothing matches. Example: lines {"v3:a\t1",
	 * "b\t2"} with name a returns the first line and leaves {null, "b\t2"}.
	 */
	static String takeMatchingLine(String[] lines, String name) {
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null)
				continue;
			String s = lines[i].startsWith("v3:") ? lines[i].substring(3) : lines[i];
			String[] sa = s.split("\t");
			if (!sa[0].equals(name))
				continue;
			String result = lines[i];
			lines[i] = null;
			return result;
		}
		return null;
	}

	/**
	 * Returns 0 instead of throwing on null or non-numeric text, so a malformed column compares as
	 * the lowest value.
	 */
	static int parseIntSafe(String s) {	
		try {
			return Integer.parseInt(s);
		} catch (Exception ex) {}
		return 0;
	}
	
	// keeps all lines of s1, then adds the lines of s2 whose key is not in s1
	static String mergeUnion(String s1, String s2) {
		// A null side yields the other side unchanged; both null yields null.
		if (s1 == null && s2 == null)
			return null;
		if (s1 == null && s2 != null)
			return s2;
		if (s1 != null && s2 == null)
			return s1;
		// Example: s1 "a\t1" and s2 "a\t2\nb\t3" give "a\t1\nb\t3".
		String[] ls1 = s1.split("\n");
		String[] ls2 = s2.split("\n");
		StringBuilder sb = new StringBuilder();
		for (String line1 : ls1) {
			String[] sa1 = line1.startsWith("v3:") ? line1.substring(3).split("\t") : line1.split("\t");
			sb.append('\n').append(line1);
			// The return value is ignored; the call only nulls the matching s2 line so the loop
			// below drops it.
			takeMatchingLine(ls2, sa1[0]);
		}
		for (String line2 : ls2) {
			if (line2 != null) {
				sb.append('\n').append(line2);
			}
		}
		// substring(1) drops the newline added before the first appended line.
		return sb.substring(1);
	}
	
	// for keys present in both, keeps the line with the larger value in the fourth column
	static String mergeNewest(String s1, String s2) {
		if (s1 == null && s2 == null)
			return null;
		if (s1 == null && s2 != null)
			return s2;
		if (s1 != null && s2 == null)
			return s1;

		String[] ls1 = s1.split("\n");
		String[] ls2 = s2.split("\n");
		StringBuilder sb = new StringBuilder();
		for (String line1 : ls1) {
			// The v3: marker on the s1 line decides how the fourth fields of both lines are
			// compared: as plain integers for v3, otherwise through parseBuildNumber.
			boolean e1 = line1.startsWith("v3:");
			String[] sa1 = e1 ? line1.substring(3).split("\t") : line1.split("\t");
			String line2 = takeMatchingLine(ls2, sa1[0]);
			if (line2 != null) {
			    if (e1) {
					String[] sa2 = line2.substring(3).split("\t");
			    	// Only a strictly larger s1 value keeps line1, so ties keep the s2 line. For
			    	// example, fourth fields 9 and 7 keep line1, while 7 and 7 keep line2.
			    	if (parseIntSafe(sa1[3]) > parseIntSafe(sa2[3]))
			    		sb.append('\n').append(line1);
			    	else 
			    		sb.append('\n').append(line2); 
			    }
			    else {
					String[] sa2 = line2.split("\t");
			    	if (parseBuildNumber(sa1[3]) > parseBuildNumber(sa2[3]))
			    		sb.append('\n').append(line1);
			    	else 
			    		sb.append('\n').append(line2);
			    }
			}
			else {
	    		sb.append('\n').append(line1);
			}
		}
		// s2 lines whose key was not in s1 follow after all the s1-based lines.
		for (String line2 : ls2) {
			if (line2 != null) {
				sb.append('\n').append(line2);
			}
		}
		return sb.substring(1);
	}
	
    /**
     * Takes the text after the first '(' that follows a '/', drops its last character, then parses
     * all but the final character; if no '(' is found it parses ls minus its last character.
     * Example: "x/1.2(345a)" gives "345a" and then 345. Any failure returns 0.
     */
    static int parseBuildNumber(String ls) {
    	String s = ls;
    	int t = s.indexOf('(', s.indexOf('/'));
    	if (t > 0) {
    		s = s.substring(t + 1, s.length() - 1);
    	}
    	try {
    		return Integer.parseInt(s.substring(0, s.length() - 1));
    	} catch (Exception ex) {}
    	return 0;
    }
    
    /**
     * Reverses writeBackup's encoding by the leading type letter. Any letter not listed, including
     * S, falls to the Base64 branch. Parse errors propagate to restoreBackup, which stops and
     * returns the message.
     */
    private static void putTypedValue(SharedPreferences.Editor editor, String key, String value) throws UnsupportedEncodingException {
    	char type = value.charAt(0);
    	value = value.substring(1);
		if (type == 'B')
			editor.putBoolean(key, Boolean.parseBoolean(value));
		else if (type == 'C' || type == 'N')
			editor.putString(key, type == 'N' ? null : value);
		else if (type == 'F')
			editor.putFloat(key, Float.parseFloat(value));
		else if (type == 'I')
			editor.putInt(key, Integer.parseInt(value));
		else if (type == 'L')
			editor.putLong(key, Long.parseLong(value));
		else
			editor.putString(key, new String(Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8"));
    }

    /**
     * Returns null unless the value is S-tagged; otherwise decodes the Base64 text and rewrites
     * each listed package's maru_remote cache path to the my.maru2 path.
     */
    private static String decodeRemotePaths(String value) throws UnsupportedEncodingException {
    	if (!value.startsWith("S"))
    		return null;
        value = new String(Base64.decode(value.substring(1), Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8");
    	for (int j = 0; j < sisterPackages.length; j++) {
    		if (!sisterPackages[j].equals("my.maru2"))
    			value = value.replace(sisterPackages[j] + "/cache/maru_remote", "my.maru2/cache/maru_remote");
    	}
    	return value;
    }
    
    /**
     * Meant for a background thread. If backupAccount is null it returns at once, leaving the
     * dialog and the file untouched. Otherwise it uploads local, then on the UI thread dismisses
     * the dialog and shows success or failure.
     */
    static void runRemoteBackup(final Activity activity, File local, final DialogInterface dialog) {
    	String sb = MainActivity.backupAccount;
    	if (sb == null)
    		return;
    	try {
    	    // Field [0] is passed to RemoteStorage, [1] is the backup file id, [2] is the sync
    	    // file id, and [3] is passed to findFileId and createFile; a dash means the id is not
    	    // known yet.
    	    String[] ss = sb.split("\t");
    	    RemoteStorage rs = new RemoteStorage(ss[0], true, activity);
    	    // A dash id is resolved by searching for backupFileName, creating the file if absent;
    	    // the id is saved so later backups skip the lookup.
    	    if (ss[1].equals("-")) {
    			String fileId = rs.findFileId(backupFileName, mimeType, ss[3]);
    			if (fileId == null)
    				fileId = rs.createFile(backupFileName, mimeType, ss[3]);
    			if (fileId == null) {
    				activity.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    		    			AppUtils.dismissQuietly(dialog);
    					    new MessageDialog(activity, activity.getString(R.string.remotebackup), 
    										activity.getString(R.string.backup_fail), activity.getString(R.string.ook), false, false).resizeDialog();
    					}
    				});
    				return;
    			}

    	    	ss[1] = fileId;
    			MainActivity.backupAccount = ss[0] + "\t" + ss[1] + "\t" + ss[2] + "\t" + ss[3];    			
        		MainActivity.savePreferences(activity);
    	    }
		   	long context = System.currentTimeMillis();
			int result = rs.upload(local, mimeType, ss[1], context);
			// A 404 means the stored id no longer resolves, so a new file is created, its id saved
			// and the upload retried once. A failed create throws into the catch, which reports
			// failure.
			if (result == 404) {
				String fileId = rs.createFile(backupFileName, mimeType, ss[3]);
				if (fileId == null) 
					throw new IllegalStateException();
				MainActivity.backupAccount = ss[0] + "\t" + fileId + "\t" + ss[2] + "\t" + ss[3];
				MainActivity.savePreferences(activity);
				result = rs.upload(local, mimeType, fileId, context);
			}
			// Any status other than 200 is shown as a failure.
			final int res = result;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
	    			AppUtils.dismissQuietly(dialog);
					new MessageDialog(activity, activity.getString(R.string.remotebackup), 
							res != HttpURLConnection.HTTP_OK ? activity.getString(R.string.backup_fail) : 
								activity.getString(R.string.backup_suc2), activity.getString(R.string.ook), false, false).resizeDialog();
				}
			});
    	} catch (Exception ex) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
	    			AppUtils.dismissQuietly(dialog);
					new MessageDialog(activity, activity.getString(R.string.remotebackup), 
							activity.getString(R.string.backup_fail),
							activity.getString(R.string.ook), false, false).resizeDialog();
				}
			});
    	} finally {
    		// Runs on both the success path and the exception path once the try block is entered.
    		local.delete();
    	}
    }
    
    /**
     * The sync file uses id field 2 and every other name uses field 1. A dash id is looked up by
     * name, written back into backupAccount and saved. Returns null when no account is set or the
     * lookup finds nothing.
     */
    static InputStream openRemoteStream(Context activity, String name) {
    	String sb = MainActivity.backupAccount;
    	if (sb == null)
    		return null;
	    String remoteInfo = sb;
	    String[] ss = remoteInfo.split("\t");
	    RemoteStorage rs = new RemoteStorage(ss[0], true, activity);

	    String fileId = ss[name.equals(syncFileName) ? 2 : 1];
		if (fileId.equals("-")) {
			fileId = rs.findFileId(name, mimeType, ss[3]);
			if (fileId == null) 
				return null;
			MainActivity.backupAccount = name.equals(syncFileName) ? 
				ss[0] + "\t" + ss[1] + "\t" + fileId + "\t" + ss[3] :
				ss[0] + "\t" + fileId + "\t" + ss[2] + "\t" + ss[3];
			MainActivity.savePreferences(activity);
		}
		return rs.openInputStream(fileId);
    }
    
    /**
     * Returns null on success, or when the file is unreadable in verifying mode or shorter than
     * four lines; on an exception it returns the exception's message. In verifying mode it only
     * fills fileVerbuildrev ([0] SDK level, [1] first meta field, [2] second meta field) and
     * returns a description. Otherwise, modes 0 and 5 clear and restore every key, while other
     * modes change only lastfiles: 2 and 3 union, 4 keeps the newest, and the rest replace.
     */
    static String restoreBackup(Activity activity, File file, boolean verifying, int[] fileVerbuildrev, int overwriteRestore) {
		Reader reader = null;
		try {
			if (verifying && !file.canRead())
				return null;
			reader = new FileReader(file);
			LineNumberReader in = new LineNumberReader(reader);
			
			String manufacturer = in.readLine();
			if (manufacturer == null)
				return null;
			String model = in.readLine();
			if (model == null)
				return null;
			String date = in.readLine();
			if (date == null)
				return null;			
			String sdkver = in.readLine();
			if (sdkver == null)
				return null;
			if (verifying) {
				fileVerbuildrev[0] = Integer.parseInt(sdkver);
				fileVerbuildrev[1] = 1;
				String info = activity.getString(R.string.backupdate) + ": " + 
						new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(new Date(Long.parseLong(date))) + 
						"\n" + activity.getString(R.string.backudevice) + ": " + manufacturer + " " + model;
				// A file without this marker leaves fileVerbuildrev[1] at 1 and shows no app name.
				if ("backup-meta".equals(in.readLine())) {
					// substring(1) drops the S tag written before the Base64 text.
					String[] meta = new String(Base64.decode(in.readLine().substring(1), 
							Base64.NO_WRAP), "UTF-8").split(" ", 3);
					in.close();
					fileVerbuildrev[1] = Integer.parseInt(meta[0]);
					fileVerbuildrev[2] = Integer.parseInt(meta[1]);
					return info + "\n" + activity.getString(R.string.backuapp) + ": " + meta[2];
				}
				in.close();
				return info;
			}
			
			SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
			// These values are read before anything is cleared so they can be put back afterwards.
			String existingFiles = prefs.getString("lastfiles", null);
			String existingAacno = prefs.getString("backupacc", null);
			SharedPreferences.Editor editor = prefs.edit();
			// Only a file named backupFileName restores backupacc from its contents; any other
			// file keeps the current backupacc in modes 0 and 5.
			boolean plainTxtBak = file.getName().equals(PrefsBackup.backupFileName);
			if (overwriteRestore == 0) {
				// The editor applies clear() before its puts, so lastfiles and backupacc, put
				// again below, survive the clear.
				editor.clear();
				editor.putString("lastfiles", existingFiles);
				if (!plainTxtBak)
					editor.putString("backupacc", existingAacno);
			}
			else if (overwriteRestore == 5) {
				editor.clear();
				if (!plainTxtBak)
					editor.putString("backupacc", existingAacno);
			}
			
			ShareUtils.KeyedCipher cipher = new ShareUtils.KeyedCipher();
			// Entries are read as key and value line pairs until either line is missing. The
			// backup-meta marker and its encoded line form one such pair and are skipped by the
			// exclusion list below.
			for ( ; ; ) {
				String key = in.readLine();
				String value = in.readLine();
				if (key == null || value == null)
					break;
				if ("lastfiles".equals(key)) {
					// Mode 0 keeps the existing lastfiles that was put back above.
					if (overwriteRestore == 0)
						continue;
					
					String negotiated;
					if (overwriteRestore == 2)
						negotiated = mergeUnion(existingFiles, decodeRemotePaths(value));
					else if (overwriteRestore == 3)
						negotiated = mergeUnion(decodeRemotePaths(value), existingFiles);
					else if (overwriteRestore == 4)
						negotiated = mergeNewest(existingFiles, decodeRemotePaths(value));
					else
						negotiated = decodeRemotePaths(value);

					editor.putString("lastfiles", negotiated);
					continue;
				}
				if ((overwriteRestore == 0 || overwriteRestore == 5) && (plainTxtBak || !"backupacc".equals(key))) {
					if ("favorites".equals(key)) {
						editor.putString(key, decodeRemotePaths(value));
				    }
				    else if ("remoteinfo".equals(key)) {
						// remoteinfo accepts an E value (decrypted) or an S value (Base64); any
						// other tag leaves it unset.
						if (value.startsWith("E")) {
							editor.putString(key, cipher.decryptString(value, 1));
						}
						else if (value.startsWith("S"))
							editor.putString(key, new String(Base64.decode(value.substring(1), Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8"));
					}																		            
					else if ("com.microsoft.identity.client.account_credential_cache".equals(key)) {
						if (value.startsWith("E")) {
							AccountHelper.restoreCacheEntries(activity, key, cipher.decryptString(value, 1));
						}
			    	}
			    	else if (!"license".equals(key) && !"licensedate".equals(key) && !"latestver".equals(key) && 
			    			!"currver".equals(key) && !"backup-meta".equals(key)) {
				    	putTypedValue(editor, key, value);
			    	}
				}
			}
			in.close();
			editor.putString("currver", AppUtils.getAppVersion(activity));
			editor.apply();
			// apply() updates the in-memory preferences at once even though the disk write is
			// asynchronous, so loadSettings sees the restored values.
			MainActivity.loadSettings(prefs);
			// If any of these sync flag bits is set after loading, bit 0x100 is raised in
			// pendingFlags.
			if ((MainActivity.syncFlags & 0x2000) != 0 || (MainActivity.syncFlags & 0x10) != 0
					|| (MainActivity.syncFlags & 0x20) != 0 || (MainActivity.syncFlags & 0x40) != 0) {
				MainActivity.pendingFlags |= 0x100;
			}	    
		} catch (Exception ex) {
			// An error before apply() leaves the edits queued in the editor unapplied; the message
			// is returned to the caller.
			return ex.getMessage();
		} finally {
			if (null != reader) 
				try { reader.close(); } catch (Exception ex) { }
		}
		return null;
    }
}
