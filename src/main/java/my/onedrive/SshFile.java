package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import app.archive.CloudFile;
import app.archive.EntryFilter;
import app.archive.StorageConstants;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import my.garlelio.MainActivity;
import my.garlelio.StorageUtils;
import my.maru2.R;

/**
 * File or folder on an SFTP server (JSch), addressed like FtpCloudFile by RECORD_SEPARATOR-joined
 * fields: url "ssh://host[:port]/...", user, password, "-", "-", remote path. One SSH session per
 * server and login is shared by all instances; each instance and each open stream has its own
 * sftp channel on it.
 */
public class SshFile implements CloudFile {
	static final HashMap<String, Session> sessions = new HashMap<String, Session>();
	/** Maps each open download stream to its channel, so saveStream can close the channel. */
	static final HashMap<InputStream, ChannelSftp> openStreams = new HashMap<InputStream, ChannelSftp>();

	private ChannelSftp channel;
	String path;
	Boolean isFolderFlag;
	Long modTime;
	Long fileSize;
	boolean loaded;
	/** BIT_30 until a connect or info load sets another status. */
	int status = StorageConstants.BIT_30;
	long cacheTime;

	public SshFile(String path, boolean isDir) {
		this.path = path;
		this.isFolderFlag = isDir;
	}

	private SshFile(String path, SftpATTRS attrs) {
		this.path = path;
		isFolderFlag = attrs.isDir();
		modTime = attrs.getMTime() * 1000L;
		fileSize = attrs.getSize();
		loaded = true;
		cacheTime = System.currentTimeMillis();
		status = 0;
	}

	/** Disconnects every channel with an open stream and every session, ignoring errors. */
	public static void releaseClients() {
		synchronized (openStreams) {
			for (ChannelSftp c : openStreams.values()) {
				try {
					c.disconnect();
				} catch (Exception e) {
				}
			}
			openStreams.clear();
		}
		synchronized (sessions) {
			for (Session s : sessions.values()) {
				try {
					s.disconnect();
				} catch (Exception e) {
				}
			}
			sessions.clear();
		}
	}

	/**
	 * Opens an sftp channel for the record fields, reusing the shared session of the same login.
	 * status[0] ends as BIT_31 on success, ANONYMOUS_REFUSED when the login is refused, or
	 * CONNECT_REFUSED on any other failure.
	 */
	private static ChannelSftp openChannel(String[] props, int[] status) {
		String url = props[0];
		int pos = 6;
		int pos2 = url.indexOf('/', pos + 1);
		String[] h = (pos2 < 0 ? url.substring(pos) : url.substring(pos, pos2)).split(":");
		int port = 22;
		status[0] = StorageConstants.BIT_30;
		try {
			if (h.length > 1)
				port = Integer.parseInt(h[1]);
			String key = props[1] + "@" + h[0] + ":" + port + "\t" + props[2];
			Session s;
			synchronized (sessions) {
				s = sessions.get(key);
				if (s == null || !s.isConnected()) {
					JSch jsch = new JSch();
					// Host keys are kept in the app's known_hosts: a server seen before must show
					// the key it showed then, and a new one is remembered on first use.
					File hosts = new File(MainActivity.instance.getFilesDir(), "known_hosts");
					hosts.createNewFile();
					jsch.setKnownHosts(hosts.getPath());
					s = jsch.getSession(props[1], h[0], port);
					s.setPassword(props[2]);
					s.setConfig("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(port == 22 ? h[0] : "[" + h[0] + "]:" + port, null).length == 0 ? "no" : "yes");
					s.setConfig("PreferredAuthentications", "password");
					s.connect(StorageConstants.CONNECT_TIMEOUT);
					sessions.put(key, s);
				}
			}
			ChannelSftp c = (ChannelSftp) s.openChannel("sftp");
			c.connect(StorageConstants.CONNECT_TIMEOUT);
			status[0] = StorageConstants.BIT_31;
			return c;
		} catch (JSchException e) {
			String m = e.getMessage();
			if (m != null && (m.startsWith("Auth fail") || m.startsWith("Auth cancel")))
				status[0] = StorageConstants.ANONYMOUS_REFUSED;
			else
				status[0] = StorageConstants.CONNECT_REFUSED;
		} catch (Exception e) {
			status[0] = StorageConstants.CONNECT_REFUSED;
		}
		return null;
	}

	boolean connect() {
		return connect(null, null);
	}

	/**
	 * Without uiText the password is read through StorageUtils.withCredentials. A failed connect
	 * that was not a refused login is tried once more, showing R.string.connecting2 when a UI is
	 * given.
	 */
	public boolean connect(final TextView uiText, Activity act) {
		if (channel != null && channel.isConnected())
			return true;
		String p = path;
		if (uiText == null) {
			p = StorageUtils.withCredentials(path);
			if (p == null)
				return false;
		}
		String[] props = p.split(StorageConstants.RECORD_SEPARATOR);
		int[] st = new int[1];
		channel = openChannel(props, st);
		status = st[0];
		if (channel == null && st[0] == StorageConstants.CONNECT_REFUSED) {
			if (uiText != null && act != null) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						uiText.setText(R.string.connecting2);
					}
				});
			}
			channel = openChannel(props, st);
			status = st[0];
		}
		cacheTime = System.currentTimeMillis();
		return channel != null;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public int getKind() {
		return status;
	}

	/** Needs a connected channel. The folder's entries without "." and "..". */
	public List<ChannelSftp.LsEntry> listFiles() throws SftpException {
		String[] props = path.split(StorageConstants.RECORD_SEPARATOR);
		Vector<ChannelSftp.LsEntry> v = channel.ls(props[5]);
		List<ChannelSftp.LsEntry> list = new ArrayList<ChannelSftp.LsEntry>();
		for (ChannelSftp.LsEntry e : v) {
			if (!e.getFilename().equals(".") && !e.getFilename().equals(".."))
				list.add(e);
		}
		return list;
	}

	/** Needs a connected channel. The server's absolute form of the remote path. */
	public String getCanonicalPath() throws SftpException {
		return channel.realpath(path.split(StorageConstants.RECORD_SEPARATOR)[5]);
	}

	private void listInto(ArrayList<CloudFile> dest, EntryFilter filter) {
		String[] props = path.split(StorageConstants.RECORD_SEPARATOR);
		if (!connect()) return;
		try {
			status = StorageConstants.BIT_31;
			List<ChannelSftp.LsEntry> list;
			synchronized (channel) {
				list = listFiles();
			}
			for (ChannelSftp.LsEntry e : list) {
				String n = e.getFilename();
				String d = props[5].endsWith("/") ? (props[5] + n) : (props[5] + "/" + n);
				SftpATTRS a = e.getAttrs();
				if (a.isLink()) {
					try {
						synchronized (channel) {
							a = channel.stat(d);
						}
					} catch (SftpException ex) {
					}
				}
				if (filter != null && !filter.accept(n, true, !a.isDir()))
					continue;
				// Child paths carry "-" as password; connect() restores it from the stored record.
				dest.add(new SshFile(props[0] + StorageConstants.RECORD_SEPARATOR + props[1] + StorageConstants.RECORD_SEPARATOR + "-" + StorageConstants.RECORD_SEPARATOR + props[3] + StorageConstants.RECORD_SEPARATOR + props[4] + StorageConstants.RECORD_SEPARATOR + d, a));
			}
		} catch (SftpException e) {
			status = e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE ? StorageConstants.BIT_2 : StorageConstants.BIT_4;
		} catch (Exception e) {
			status = StorageConstants.BIT_31 | StorageConstants.ERROR_LISTING;
		}
	}

	private void loadInfo() {
		String[] props = path.split(StorageConstants.RECORD_SEPARATOR);
		if (!connect())
			return;
		// The root is reported as a folder without asking the server.
		if (props[5].equals("/")) {
			isFolderFlag = true;
			modTime = 0L;
			fileSize = 0L;
			loaded = true;
			return;
		}
		try {
			SftpATTRS a;
			synchronized (channel) {
				a = channel.stat(props[5]);
			}
			isFolderFlag = a.isDir();
			modTime = a.getMTime() * 1000L;
			fileSize = a.getSize();
			loaded = true;
			cacheTime = System.currentTimeMillis();
		} catch (SftpException e) {
			status = e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE ? (StorageConstants.BIT_31 | StorageConstants.BIT_2) : StorageConstants.BIT_4;
			modTime = 0L;
			fileSize = 0L;
			loaded = false;
		} catch (Exception e) {
			status = StorageConstants.BIT_31 | StorageConstants.ERROR_LISTING;
			loaded = false;
		}
	}

	boolean refreshInfo() {
		// Cached info is reused for up to 10 minutes.
		if (loaded && System.currentTimeMillis() - cacheTime <= 600000L)
			return true;
		runJoined(new Runnable() {
			@Override
			public void run() {
				loadInfo();
			}
		});
		return loaded;
	}

	/** On the main thread the work runs on a helper thread joined for at most TIMEOUT_LONG_5S. */
	private static void runJoined(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread th = new Thread(r);
				th.start();
				th.join(StorageConstants.TIMEOUT_LONG_5S);
			} catch (InterruptedException e) {
			}
		} else {
			r.run();
		}
	}

	private boolean deleteFile() {
		if (!connect()) return false;
		try {
			status = StorageConstants.BIT_31;
			String p = path.split(StorageConstants.RECORD_SEPARATOR)[5];
			synchronized (channel) {
				if (isFolder())
					channel.rmdir(p);
				else
					channel.rm(p);
			}
			return true;
		} catch (Exception e) {
			status |= StorageConstants.ERROR_GENERIC;
		} finally {
			try {
				channel.disconnect();
			} catch (Exception e) {
			}
		}
		return false;
	}

	@Override
	public boolean delete() {
		final boolean[] result = new boolean[1];
		runJoined(new Runnable() {
			@Override
			public void run() {
				result[0] = deleteFile();
			}
		});
		return result[0];
	}

	@Override
	public List<CloudFile> listEntries(final EntryFilter filter) {
		final ArrayList<CloudFile> result = new ArrayList<CloudFile>();
		runJoined(new Runnable() {
			@Override
			public void run() {
				ArrayList<CloudFile> list = new ArrayList<CloudFile>();
				listInto(list, filter);
				synchronized (result) {
					result.addAll(list);
				}
			}
		});
		synchronized (result) {
			return new ArrayList<CloudFile>(result);
		}
	}

	@Override
	public InputStream openStream(long start, long end) {
		String p = StorageUtils.withCredentials(path);
		if (p == null)
			return null;
		String[] props = p.split(StorageConstants.RECORD_SEPARATOR);
		int[] st = new int[1];
		ChannelSftp c = openChannel(props, st);
		status = st[0];
		if (c == null)
			return null;
		try {
			InputStream in = c.get(props[5], null, (start <= 0 || end <= 0) ? 0L : start);
			synchronized (openStreams) {
				openStreams.put(in, c);
			}
			return in;
		} catch (SftpException e) {
			if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
				status = StorageConstants.BIT_31 | StorageConstants.BIT_2;
			c.disconnect();
		}
		return null;
	}

	@Override
	public boolean saveStream(InputStream in) {
		ChannelSftp c;
		synchronized (openStreams) {
			c = openStreams.remove(in);
		}
		if (c != null)
			c.disconnect();
		return true;
	}

	/** Drops this instance's channel, then every stream channel and session of all instances. */
	@Override
	public void close() {
		if (channel != null) {
			try {
				channel.disconnect();
			} catch (Exception e) {
			}
		}
		releaseClients();
	}

	@Override
	public File resolveFile(Context context) {
		String[] props = path.split(StorageConstants.RECORD_SEPARATOR);
		// Password replaced by "-" so the local file does not depend on it.
		props[2] = "-";
		return StorageUtils.getLocalFile(context, props);
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public CloudFile getParentEntry() {
		String[] fields = path.split(StorageConstants.RECORD_SEPARATOR);
		if (fields[5].equals("/"))
			return this;
		int p = fields[5].lastIndexOf('/');
		String pp = p <= 0 ? "/" : fields[5].substring(0, p);
		return new SshFile(fields[0] + StorageConstants.RECORD_SEPARATOR + fields[1] + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + fields[3] + StorageConstants.RECORD_SEPARATOR + fields[4] + StorageConstants.RECORD_SEPARATOR + pp, true);
	}

	@Override
	public boolean isFolder() {
		if (isFolderFlag != null)
			return isFolderFlag;
		refreshInfo();
		return isFolderFlag != null && isFolderFlag;
	}

	@Override
	public long getModifiedTime() {
		if (modTime != null)
			return modTime;
		refreshInfo();
		return modTime == null ? 0 : modTime;
	}

	@Override
	public long size() {
		if (fileSize != null)
			return fileSize;
		refreshInfo();
		return fileSize == null ? 0 : fileSize;
	}

	@Override
	public void setLength(long l) {
		this.fileSize = l;
	}

	@Override
	public void setModifiedTime(long time) {
		this.modTime = time;
	}

	@Override
	public String name() {
		String[] p = path.split(StorageConstants.RECORD_SEPARATOR);
		if (p[5].equals("/"))
			return "";
		return p[5].substring(p[5].lastIndexOf('/') + 1);
	}

	@Override
	public int type() {
		return StorageConstants.TYPE_SSH;
	}

	@Override
	public String getSourceUri() {
		return null;
	}

	@Override
	public boolean equals(Object e) {
		return e instanceof SshFile && path.equals(((SshFile) e).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
