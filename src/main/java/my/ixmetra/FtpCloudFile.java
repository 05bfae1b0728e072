/*
 * Represents one FTP entry addressed by a path string whose RECORD_SEPARATOR-separated fields hold
 * url, user, password, passive flag, charset and remote path, and implements CloudFile over an
 * FtpClient. Folder flag, size and modified time are either set by a constructor or fetched lazily
 * by refreshInfo, which runs loadInfo on a helper thread when called from the main looper.
 * Listing, deleting and metadata loads connect the entry's own client and close it afterwards.
 * Reads instead take clients from the static clientPool, and saveStream hands them back once the
 * transfer completes. The static openStreams map ties each open download stream to its client, and
 * releaseClients disconnects everything held in both static collections.
 */
package my.ixmetra;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import app.archive.CloudFile;
import app.archive.EntryFilter;
import app.archive.StorageConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPFile;
import my.garlelio.StorageUtils;
import my.maru2.R;

public class FtpCloudFile implements CloudFile {
	/**
	 * Reply text of the most recent connect attempt by any instance; it is static, so
	 * getServerReply may show the reply of another entry's connection.
	 */
	static String serverReply;
	/**
	 * Connection used by listing, deleting and loadInfo; connectWithUi creates it on first use and
	 * also registers it in clientPool.
	 */
	private FtpClient client;
	String path;
	Boolean isFolderFlag;
	/**
	 * modTime and fileSize stay null after the (path, isDir) constructor, which makes
	 * getModifiedTime and size call refreshInfo; modTime is in milliseconds rounded down to whole
	 * seconds.
	 */
	Long modTime;
	Long fileSize;
	/**
	 * Set once metadata came from the server or a constructor; refreshInfo trusts it for 10
	 * minutes after cacheTime.
	 */
	boolean loaded;
	/**
	 * StorageConstants status bits reported through getKind; BIT_30 until a connect attempt, or 0
	 * from the constructors that supply metadata.
	 */
	public int status = StorageConstants.BIT_30;
	/**
	 * Maps each client with an open download stream to that stream, so saveStream can find the
	 * client from the stream alone; access is guarded by locking the map.
	 */
	static public HashMap<FtpClient, InputStream> openStreams=new HashMap<FtpClient, InputStream>();
	/**
	 * Idle clients reused by openStream; access is guarded by locking the list.
	 */
	static public ArrayList<FtpClient> clientPool=new ArrayList<FtpClient>();
	
	/**
	 * Recorded after a connect from the server's MLSD feature; chooses mlistDir over listFiles.
	 */
	boolean mlsdSupported;
	/**
	 * Milliseconds of the last metadata load or connect attempt, the start of the refreshInfo
	 * cache window.
	 */
	long cacheTime;

	/**
	 * Disconnects every client that has an open stream and every pooled client, ignoring
	 * disconnect errors, then empties both collections; close() calls it, so closing any entry
	 * also drops clients that other entries pooled.
	 */
	public static void releaseClients(){
		synchronized (openStreams){
			Iterator<FtpClient> it=openStreams.keySet().iterator();
			while (it.hasNext()){
				FtpClient c = it.next();
				try{
					c.disconnect();
				}catch (Exception e){
				}
			}
			openStreams.clear();
		}
		synchronized (clientPool){
			Iterator<FtpClient> it=clientPool.iterator();
			while (it.hasNext()){
				FtpClient c = it.next();
				try{
					c.disconnect();
				}catch (Exception e){
				}
			}
			clientPool.clear();
		}
	}
	
	/**
	 * Builds a child entry from a listing item; baseDir is the full separated path string of the
	 * child. Metadata counts as fresh from now, and the timestamp is cut to whole seconds, e.g.
	 * 12345 ms becomes 12000.
	 */
	private FtpCloudFile(String baseDir, FTPFile file) {
		path = baseDir;
		isFolderFlag = file.isDirectory();
		modTime = (file.getTimestamp().getTimeInMillis() / 1000) * 1000;
		fileSize = file.getSize();
		loaded = true;
		cacheTime = System.currentTimeMillis();
		status = 0;
	}
	
	/**
	 * Entry for a regular file whose size and time the caller already knows; it is treated as
	 * loaded and fresh.
	 */
	public FtpCloudFile(String path, long length, long time) {
		this.path = path;
		this.fileSize = length;
		this.modTime = time;
		cacheTime = System.currentTimeMillis();
		isFolderFlag = false;
		loaded = true;
		status = 0;
	}

	/**
	 * Lazy entry: size and time are null, loaded is false and status stays BIT_30, so the first
	 * getter triggers refreshInfo.
	 */
	public FtpCloudFile(String path, boolean isDir) {
		this.path = path;
		this.isFolderFlag = isDir;
	}

	// props: url, user, password, passive flag, charset, path
	private static boolean connectClient(FtpClient c, String[] props, int status[], long connCacheTime[]) {
		String url = props[0];
		int pos = 6;
		int pos2 = url.indexOf('/', pos + 1);
		String[] h = url.substring(pos, pos2).split(":");
		int port = 21;
		if (h.length > 1)
			port = Integer.parseInt(h[1]);
		// status[0] ends as BIT_31 after a login, BIT_16 when the login is refused and BIT_32 when
		// any step throws, in which case the client is also disconnected.
		status[0] = StorageConstants.BIT_30;
		synchronized (c) {
			try {
				String chs = c.getControlEncoding();
				String charset = props[4];

				// The control encoding is replaced only when it differs from the requested
				// charset, and autodetection is then turned off so the set charset stays in use.
				if (!charset.equals(chs)) {
					c.setControlEncoding(charset);
					c.setAutodetectEncoding(false);
				}

				c.setConnectTimeout(StorageConstants.CONNECT_TIMEOUT);//connection timeout
				// Cleared first so a failed connect leaves no reply from an earlier attempt.
				serverReply = null;
				c.connect(h[0], port);
				serverReply = c.getReplyString();
				c.setDefaultTimeout(StorageConstants.SOCKET_TIMEOUT);
				c.setDataTimeout(StorageConstants.DATA_TIMEOUT);
				c.setSoTimeout(StorageConstants.SOCKET_TIMEOUT);
				c.setBufferSize(256 * 1024);

				if ("true".equals(props[3]))
					c.enterPassiveMode();
				String user = props[1], password = props[2];
				// A user and password both equal to "-" mean anonymous login, with a password
				// built from the current time.
				if ("-".equals(user) && "-".equals(password)) {
					if (!c.login("anonymous", "id" + System.currentTimeMillis() + "@google.com")) {
						status[0] = StorageConstants.BIT_16;
						return false;
					}
				}else if (!c.login(user, password)) {
					status[0] = StorageConstants.BIT_16;
					return false;
				}
				// connCacheTime is written only on success; on failure it keeps the caller's
				// initial value.
				connCacheTime[0] = System.currentTimeMillis();
				status[0] = StorageConstants.BIT_31;
				return true;
			}catch (Exception e) {
				try {
					c.disconnect();
				}catch (Exception ex) {
				}
				status[0] = StorageConstants.BIT_32;
			}
		}
		return false;
	}

	/**
	 * Removes the remote entry at path field 5, using the directory or file command as chosen by
	 * isFolderFlag. The finally block closes the connection even after the return inside the lock;
	 * an exception adds ERROR_GENERIC to status and yields false.
	 */
	private boolean deleteFile() {
		if (!connect()) return false;
		try {
			status = StorageConstants.BIT_31;
			synchronized (client) {
				if (isFolderFlag) {
					return client.removeDirectory(path.split(StorageConstants.RECORD_SEPARATOR)[5]);
				} else {
					return client.deleteFile(path.split(StorageConstants.RECORD_SEPARATOR)[5]);
				}
			}
		} catch (Exception e2) {
			status |= StorageConstants.ERROR_GENERIC;
		} finally {
			close();
		}
		return false;
	}

	/**
	 * Starts a download of props[5] at the given offset, where 0 resets any restart offset left on
	 * a pooled client, and records the stream in openStreams so saveStream can later return the
	 * client; a null stream is not recorded.
	 */
	private static InputStream openDataStream(FtpClient client, String[] props, long start) throws IOException {
		if (client==null){
			return null;
		}
		if (start>0)
			client.setRestartOffset(start);
		else
			client.setRestartOffset(0);
		InputStream din = client.retrieveFileStream(props[5]);
		if (din != null) {
			synchronized (openStreams) {
				openStreams.put(client, din);
			}
		}
		return din;
	}

	private void loadInfo() {
		// Refreshes size and time by listing this entry's parent directory and keeping the item
		// whose name and folder flag both match.
		String[] props = path.split(StorageConstants.RECORD_SEPARATOR);
		if (!connect())
			return;
		try {
			// The root has no parent to list, so it is reported as an empty folder without a
			// listing.
			if (props[5].equals("/")) {
				isFolderFlag = true;
				modTime = 0L;
				fileSize = 0L;
				loaded = true;
				close();
				return;
			}
			synchronized (client) {
				String basePath = props[5];
				// A trailing slash is dropped before splitting: /a/b/ gives name b and parent /a,
				// and /b gives p = 0 and parent /.
				if (basePath.charAt(basePath.length() - 1) == '/')
					basePath = basePath.substring(0, basePath.length() - 1);
				int p = basePath.lastIndexOf('/');
				final String name = basePath.substring(p + 1);
				String parent = p <= 0 ? "/" : basePath.substring(0, p);
				FTPFile[] list = null;

				// A parent that cannot be entered marks the entry as missing with BIT_31 and
				// BIT_2.
				if (!client.changeWorkingDirectory(parent)) {
					status = StorageConstants.BIT_31 | StorageConstants.BIT_2;
					modTime = 0L;
					fileSize = 0L;
					loaded = false;
				} else {
					if (mlsdSupported)
						list = client.mlistDir(null, new FTPFileFilter() {

							@Override
							public boolean accept(FTPFile item) {
								return isFolderFlag == item.isDirectory() && item.getName().equals(name);
							}
						});
					else list = client.listFiles(null, new FTPFileFilter() {
						@Override
						public boolean accept(FTPFile item) {
							return isFolderFlag == item.isDirectory() && item.getName().equals(name);
						}
					});
					// Zero matches or several count as not found. When the client reports
					// listFailed, BIT_4 is set instead.
					if (list == null || list.length != 1) {
						if (client.listFailed) {
							status = StorageConstants.BIT_4;
						} else {
							status = StorageConstants.BIT_31 | StorageConstants.BIT_2;
						}
						modTime = 0L;
						fileSize = 0L;
						loaded = false;
					} else {
						modTime = (list[0].getTimestamp().getTimeInMillis() / 1000) * 1000;
						fileSize = list[0].getSize();
						loaded = true;
					}
				}
			}
			close();
		} catch (Exception e2) {
			// Any exception marks a listing error and leaves the entry unloaded.
			status = StorageConstants.BIT_31 | StorageConstants.ERROR_LISTING;
			loaded = false;
		}
	}

	/**
	 * Reuses the oldest pooled client if there is one, otherwise returns a new unconnected one;
	 * callers check isConnected.
	 */
	private static FtpClient takePooledClient() {
		synchronized (clientPool) {
			if (clientPool.size() > 0)
				return clientPool.remove(0);
		}
		return new FtpClient();
	}

	/**
	 * Lists the directory at path field 5 into dest, passing each name to filter with true and the
	 * item's isFile flag. status becomes BIT_2 when the directory cannot be entered, and BIT_4
	 * when nothing came back and listFailed is set.
	 */
	private void listInto(final ArrayList<CloudFile> dest, final EntryFilter filter) {
		String[] props = path.split(StorageConstants.RECORD_SEPARATOR);
		if (!connect()) return;

		try {
			status = StorageConstants.BIT_31;
			FTPFile[] list = null;
			synchronized (client) {
				if (!client.changeWorkingDirectory(props[5])) {
					status = StorageConstants.BIT_2;
				} else {
					if (mlsdSupported)
						list = client.mlistDir(null, new FTPFileFilter() {
							@Override
							public boolean accept(FTPFile item) {
								return filter == null ? true : filter.accept(item.getName(), true, item.isFile());
							}
						});
					else list = client.listFiles(null, new FTPFileFilter() {
						@Override
						public boolean accept(FTPFile item) {
							return filter == null ? true : filter.accept(item.getName(), true, item.isFile());
						}
					});
				}
			}

			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					String n = list[i].getName();
					// Skips "." and "..". Child paths carry "-" in the password field; connect()
					// reads the path through StorageUtils.withCredentials before logging in.
					if (!n.equals(".") && !n.equals("..")) {
						// Joins without doubling the slash: /a plus x gives /a/x, and / plus x
						// gives /x.
						String d = props[5].endsWith("/") ? (props[5] + n) : (props[5] + "/" + n);
						dest.add(new FtpCloudFile(props[0] + StorageConstants.RECORD_SEPARATOR + props[1] + StorageConstants.RECORD_SEPARATOR + "-" + StorageConstants.RECORD_SEPARATOR + props[3] + StorageConstants.RECORD_SEPARATOR + props[4] + StorageConstants.RECORD_SEPARATOR + d, list[i]));
					}
				}
			} else if (client.listFailed) {
				status = StorageConstants.BIT_4;
			}
		} catch (Exception e2) {
			status = StorageConstants.BIT_31 | StorageConstants.ERROR_LISTING;
		}
		// Runs after both success and a caught exception, so a listing that got connected ends
		// disconnected.
		close();
	}

	@Override
	public int getKind() {
		// Returns the raw status bits, not an entry type.
		return status;
	}

	@Override
	public File resolveFile(Context context) {
		String[] props = path.split(StorageConstants.RECORD_SEPARATOR);
		// The password field is replaced by "-", so the local file lookup never receives the
		// password.
		props[2] = "-";
		return StorageUtils.getLocalFile(context, props);
	}

	@Override
	public void close() {
		try {
			// client must be non-null, as it is after connect; this entry's client is disconnected
			// first, then all pooled and streaming clients through releaseClients.
			synchronized (client) {
				client.disconnect();
			}
		} catch (Exception e) {
		}
		releaseClients();
	}

	@Override
	public boolean saveStream(InputStream in) throws IOException {
		// Ends a download from openStream; the stream is matched by identity to its client in
		// openStreams. The stream itself is not closed here, and true is returned whether or not a
		// client was found.
		if (in != null) {
			FtpClient c = null;
			synchronized (openStreams) {
				Iterator<FtpClient> it = openStreams.keySet().iterator();
				while (it.hasNext()) {
					FtpClient gc = it.next();
					if (in == openStreams.get(gc)) {
						c = gc;
						it.remove();
						break;
					}
				}
			}
			if (c != null) {
				// a finished transfer returns the client to the pool, otherwise it is dropped
				if (c.completePendingCommand()) {
					synchronized (clientPool) {
						clientPool.add(c);
					}
				} else {
					try {
						c.disconnect();
					} catch (Exception e) {
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean delete() {
		// Stays false if the helper thread does not finish within TIMEOUT_LONG_5S, even though the
		// delete may still complete on the server afterwards.
		final boolean[] result = new boolean[1];
		// Network work is moved off the main looper thread and waited for with a bounded join.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						result[0] = FtpCloudFile.this.deleteFile();
					}
				});
				th.start();
				th.join(StorageConstants.TIMEOUT_LONG_5S);
			} catch (Exception e) {
			}
		} else {
			result[0] = deleteFile();
		}
		return result[0];
	}

	@Override
	public CloudFile getParentEntry() {
		String[] fields = path.split(StorageConstants.RECORD_SEPARATOR);
		// The root is its own parent. Otherwise the last '/' splits the path: /a/b gives /a and /a
		// gives /. The result keeps every other field and is a lazy folder entry.
		if (fields[5].equals("/"))
			return this;
		int p = fields[5].lastIndexOf('/');
		String pp = "/";
		if (p != 0)
			pp = fields[5].substring(0, p);
		return new FtpCloudFile(fields[0] + StorageConstants.RECORD_SEPARATOR + fields[1] + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + fields[3] + StorageConstants.RECORD_SEPARATOR + fields[4] + StorageConstants.RECORD_SEPARATOR + pp, true);
	}

	@Override
	public boolean equals(Object e) {
		if (e == null)
			return false;
		if (!(e instanceof FtpCloudFile))
			return false;
		// Compares the full separated path string, so the same remote file reached with a
		// different user, charset or password field is a different entry; hashCode follows the
		// same rule.
		return path.equals(((FtpCloudFile) e).path);
	}

	@Override
	public void setLength(long l) {
		this.fileSize = l;
	}

	@Override
	public long getModifiedTime() {
		// A null time triggers refreshInfo, and 0 is returned if loading left it null.
		if (modTime != null)
			return modTime;
		refreshInfo();
		return modTime == null ? 0 : modTime;
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public List<CloudFile> listEntries(final EntryFilter filter) {
		final ArrayList<CloudFile> result = new ArrayList<CloudFile>();
		// On timeout an empty list is returned, so the caller never shares the list the helper
		// thread may still be filling.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread th = new Thread(new Runnable() {

					@Override
					public void run() {
						FtpCloudFile.this.listInto(result, filter);
					}
				});
				th.start();
				th.join(StorageConstants.TIMEOUT_LONG_5S);
				if (th.isAlive())
					return new ArrayList<CloudFile>();
			} catch (InterruptedException e) { }
		} else {
			// Off the main thread the listing runs directly, with no timeout.
			listInto(result, filter);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public InputStream openStream(long start, long end) {
		// A nonpositive start or end both mean reading from the beginning: start 100 with end 0
		// opens at offset 0, while start 100 with end 500 restarts at 100. end is not otherwise
		// used.
		String[] props = path.split(StorageConstants.RECORD_SEPARATOR);
		FtpClient c = takePooledClient();
		try {
			// A pooled client is still logged in, so the stream opens without reconnecting.
			if (c.isConnected()) {
				InputStream din = openDataStream(c, props, (start <= 0 || end <= 0) ? 0L : start);
				if (din != null)
					return din;
			} else {
				int[] status = new int[1];
				long[] connCacheTime = new long[1];
				// The password is taken from StorageUtils.withCredentials rather than from the
				// path.
				props[2] = StorageUtils.withCredentials(path).split(StorageConstants.RECORD_SEPARATOR)[2];
				// On failure status and cacheTime still take the values from this attempt.
				if (connectClient(c, props, status, connCacheTime)) {
					cacheTime = connCacheTime[0];
					this.status = status[0];
					c.setFileType(2);
					InputStream din = openDataStream(c, props, (start <= 0 || end <= 0) ? 0L : start);
					if (din != null)
						return din;
				} else {
					cacheTime = connCacheTime[0];
					this.status = status[0];
				}
			}
		} catch (Exception e) { }
		// Every path that reaches here has failed, so the client is disconnected rather than
		// pooled, and null is returned.
		try {
			c.disconnect();
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public String getSourceUri() {
		return null;
	}

	@Override
	public boolean isFolder() {
		// If refreshInfo leaves status exactly BIT_2, false is returned instead of the flag.
		if (isFolderFlag != null)
			return isFolderFlag;
		refreshInfo();
		if (status == StorageConstants.BIT_2)
			return false;
		return isFolderFlag;
	}

	@Override
	public void setModifiedTime(long time) {
		this.modTime = time;
	}

	@Override
	public String name() {
		String[] p = path.split(StorageConstants.RECORD_SEPARATOR);
		// The root yields an empty name; otherwise the text after the last '/' is returned, e.g.
		// /a/b.txt gives b.txt.
		if (p[5].equals("/"))
			return "";
		return p[5].substring(p[5].lastIndexOf('/') + 1);
	}

	@Override
	public long size() {
		if (fileSize != null)
			return fileSize;
		refreshInfo();
		return fileSize == null ? 0 : fileSize;
	}

	/**
	 * Connects with credentials looked up through StorageUtils.withCredentials and without
	 * progress text.
	 */
	boolean connect() {
		return connectWithUi(null, null);
	}

	@Override
	public int type() {
		return StorageConstants.TYPE_FTP;
	}

	/**
	 * Connects this entry's client unless it is already connected, and retries once after a
	 * failure. During the retry it shows R.string.connecting2 on the UI thread when both uiText
	 * and act are given. After a login it sets file type 2 and records MLSD support; if that
	 * throws on the first try, it logs in once more. status and cacheTime reflect the last
	 * attempt.
	 */
	public boolean connectWithUi(TextView uiText, Activity act) {
		// A client created here is also put into clientPool, so releaseClients disconnects it.
		boolean r = false;
		if (client == null) {
			client = new FtpClient();
			synchronized (clientPool) {
				clientPool.add(client);
			}
		}

		// An already connected client is reused as is, without checking MLSD again.
		r = client.isConnected();
		String p = path;
		// Without uiText the path is read through StorageUtils.withCredentials, and false is
		// returned if that yields null.
		if (uiText == null) {
			p = StorageUtils.withCredentials(path);
			if (p == null)
				return false;
		}
		String[] props = p.split(StorageConstants.RECORD_SEPARATOR);
		int[] status = new int[1];
		long[] connCacheTime = new long[1];
		if (!r) {
			r = connectClient(client, props, status, connCacheTime);
			this.status = status[0];
			cacheTime = connCacheTime[0];
			if (!r) {
				if (uiText != null && act != null) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							uiText.setText(R.string.connecting2);
						}
					});
				}
				r = connectClient(client, props, status, connCacheTime);
				this.status = status[0];
				cacheTime = connCacheTime[0];
				try {
					client.setFileType(2);
					mlsdSupported = client.hasFeature("MLSD");
				} catch (Exception e) { }
			} else {
				try {
					client.setFileType(2);
					mlsdSupported = client.hasFeature("MLSD");
				} catch (Exception e) {
					r = connectClient(client, props, status, connCacheTime);
					this.status = status[0];
					cacheTime = connCacheTime[0];
					try {
						client.setFileType(2);
						mlsdSupported = client.hasFeature("MLSD");
					} catch (Exception ex) { }
				}
			}
		}

		return r;
	}

	/**
	 * Joins the client's status and the last connect reply with a newline. Either part is returned
	 * alone when the other is null, and null is returned on an exception or when there is no
	 * client.
	 */
	public String getServerReply() {
		if (client == null)
			return null;
		try {
			String s1 = client.getStatus();
			String s2 = serverReply;
			if (s1 == null && s2 != null)
				return s2;
			if (s2 == null)
				return s1;
			return s1 + "\n" + s2.trim();
		} catch (Exception e) {
			return null;
		}
	}

	boolean refreshInfo() {
		// Loaded metadata is trusted for 600000 ms, which is 10 minutes after cacheTime.
		if (loaded && System.currentTimeMillis() - cacheTime <= 600000L)
			return true;
		// From the main looper, loadInfo runs on a helper thread for at most TIMEOUT_LONG_5S; on
		// timeout the current loaded value is returned while that thread keeps running.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						FtpCloudFile.this.loadInfo();
						boolean b = loaded;
					}
				});
				th.start();
				th.join(StorageConstants.TIMEOUT_LONG_5S);
			} catch (Exception e) {
			}
		} else {
			loadInfo();
		}
		return loaded;
	}

	/**
	 * Lists the directory at path field 5 without a filter on the current client, which must
	 * already be connected, and leaves the connection open. Returns null with BIT_2 when the
	 * directory cannot be entered, and sets BIT_4 when listFailed.
	 */
	public FTPFile[] fetchEntries() throws IOException {
		String[] props = path.split(StorageConstants.RECORD_SEPARATOR);
		if (!client.changeWorkingDirectory(props[5])) {
			status = StorageConstants.BIT_2;
			return null;
		} else {
			FTPFile[] list = null;
			synchronized (client) {
				if (mlsdSupported)
					list = client.mlistDir(null);
				else list = client.listFiles(null);
				if (client.listFailed)
					status = StorageConstants.BIT_4;
			}
			return list;
		}
	}
}
