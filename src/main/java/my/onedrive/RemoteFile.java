package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import m3.y_2;

import my.garlelio.StorageUtils;
import my.maru2.R;

import p3.r_2;
import p3.t_2;

import app.archive.CloudFile;
import app.archive.EntryFilter;
import app.archive.StorageConstants;

/**
 * Remote entry identified by a RECORD_SEPARATOR-delimited path. client and tree are static, so all
 * instances share one connection. Blocking calls made on the main thread run on a worker thread
 * that is joined with a timeout.
 */
public class RemoteFile implements CloudFile {
	
	static d4.c_2 client;
	
	boolean valid;
	Boolean isDirectory;
	Long lastModified;
	Long size;
	String path;
	int status = StorageConstants.BIT_30;
	long lastAccess;
	
	final int keepAliveSeconds = 120;
	final int responseTimeout = 10;
	final int idleTimeout = 5;
	
	private void reset() {
	}
	
	k4.c_2 openHandle;
	static l4.c_2 tree;
	
	/**
	 * Clearing tree makes the next connect build a fresh client. Close errors are ignored,
	 * including when there is no client.
	 */
	public static void disconnect() {
		try {
			client.close();
		} catch (Exception ignore) {}

		tree = null;
		client = null;
	}
	
	private boolean attemptConnect(boolean disconnect) {
		String config;
		if (disconnect) {
			config = path;
		} else {
			config = StorageUtils.withCredentials(path);
			if (config == null) return false;
		}
		
		ParsedUrl url = ParsedUrl.parse(config);
		g4.a_2 session = null;
		k4.c_2 handle = null;
		
		// Status starts as BIT_30. Each nested step maps its own failure: BIT_32 for the innermost
		// step, AUTH_FAILED for the middle one, and BIT_8 or BIT_32 for the outer one, chosen by
		// the root cause's class. Success sets BIT_31.
		status = StorageConstants.BIT_30;
		
		synchronized(client) {
			try {
				session = client.e(url.host, url.port);
				
				try {
					// Kept so describe() can reach the session later.
					openHandle = handle = session.o(url.anonymous ? e4.b_2.a() : new e4.b_2(url.user, url.password.toCharArray(), null));
					try {
						tree = (l4.c_2) handle.e(toRelativePath(url.share));
						lastAccess = SystemClock.uptimeMillis();
						status = StorageConstants.BIT_31;
						return true;
					} catch (Exception e) {
						
						Throwable rootCause = rootCause(e);
						status = StorageConstants.BIT_32;
					}
				} catch (Exception e) {
					Throwable rootCause = rootCause(e);
					status = StorageConstants.AUTH_FAILED;
				}
			} catch (Exception e) {
				Throwable rootCause = rootCause(e);
				status = n3.b_2.class.equals(rootCause.getClass()) ? StorageConstants.BIT_8 : StorageConstants.BIT_32;
			}

			// Reached only on failure. The client is closed while still holding its lock.
			try {
				client.close();
			} catch (Exception ignore) {
			}
			
			return false;
		}
	}
	
	private boolean deleteRemote() {
		if (!ensureConnected()) return false;
		
		status = StorageConstants.BIT_31;
		
		try {
			// Fields are separated by RECORD_SEPARATOR. p[3] is the path inside the share. With
			// fewer than four fields the entry is the root, and the root is never deleted.
			String[] p = path.split(StorageConstants.RECORD_SEPARATOR);
			
			if (p.length < 4) {
				return false;
			}

			if (isDirectory) {
				deleteTree(toRelativePath(p[3]), true);
			} else {
				deleteFile(toRelativePath(p[3]));
			}
			
			return true;
		} catch (t_2 x) {
			// An entry that does not exist is reported as deleted.
			if (x.a().equals(k3.a_2.STATUS_OBJECT_NAME_NOT_FOUND)) {
				return true;
			}
		} catch (Exception ignore) {}
		
		status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
		
		return false;
	}
	
	/**
	 * "." becomes null, the same argument used to list the root. Otherwise one leading '/' is
	 * removed. p must not be empty.
	 */
	private String toRelativePath(String p) {
		if (".".equals(p)) return null;
		return p.charAt(0) == '/' ? p.substring(1) : p;
	}

	/**
	 * Two phases. With init true, every child is removed first: files directly, directories
	 * recursively. Then the call repeats with init false to remove the directory itself, which by
	 * then is empty. Child paths here are joined with a backslash.
	 */
	private void deleteTree(String p, boolean init) {
		if (init) {
			for (m3.m_2 child : tree.j0(p)) {
				if (child.a().equals(".") || child.a().equals("..")) continue;
				
				String chiE = p + "\\" + child.a();
				if (v3.c_2.a_2.c(child.d(), l3.a_2.FILE_ATTRIBUTE_DIRECTORY)) deleteTree(chiE, true);
				else deleteFile(chiE);
			}

			deleteTree(p, false);
			return;
		}
		
		try (l4.b_2 h = tree.l0(p, EnumSet.of(j3.a_2.MAXIMUM_ALLOWED),
				EnumSet.of(l3.a_2.FILE_ATTRIBUTE_DIRECTORY),
				EnumSet.of(r_2.FILE_SHARE_DELETE, r_2.FILE_SHARE_WRITE, r_2.FILE_SHARE_READ),
				p3.b_2.FILE_OPEN,
				EnumSet.of(p3.c_2.FILE_DIRECTORY_FILE)
		)) {
			h.y();
		}
	}

	private void deleteFile(String p) {
		try (l4.b_2 h = tree.l0(p, EnumSet.of(j3.a_2.MAXIMUM_ALLOWED),
				EnumSet.of(l3.a_2.FILE_ATTRIBUTE_NORMAL),
				EnumSet.of(r_2.FILE_SHARE_DELETE, r_2.FILE_SHARE_WRITE, r_2.FILE_SHARE_READ),
				p3.b_2.FILE_OPEN,
				EnumSet.of(p3.c_2.FILE_NON_DIRECTORY_FILE)
		)) {
			h.y();
		}
	}
	
	private void refreshMetadata() {
		String[] p = this.path.split(StorageConstants.RECORD_SEPARATOR);
		
		if (!ensureConnected()) return;

		try {

			if (p.length < 4) {
				this.isDirectory = true;
				l4.b_2 h = tree.m0(null, EnumSet.of(
								j3.a_2.FILE_READ_ATTRIBUTES, j3.a_2.FILE_READ_EA), null, r_2.i,
						p3.b_2.FILE_OPEN, null);

				// Rounded down to a multiple of 1000, e.g. 12345 becomes 12000.
				this.lastModified = h != null ?
						(h.C(m3.e_2.class).e().g() / 1000 * 1000) :
						(0);
				this.size = 0L;
			} else {
				synchronized (tree) {
					String path = toRelativePath(p[3]);

					if (this.isDirectory) {
						l4.b_2 h = tree.m0(path, EnumSet.of(
										j3.a_2.FILE_READ_ATTRIBUTES, j3.a_2.FILE_READ_EA), null, r_2.i,
								p3.b_2.FILE_OPEN, null);
						if (h != null) {
							lastModified = (h.C(m3.e_2.class).e().g() / 1000 * 1000);
							this.size = 0L;
						} else {
							this.status = StorageConstants.BIT_2;

							lastModified = 0L;
							this.size = 0L;
						}

					} else {
						l4.b_2 h = tree.n0(path, EnumSet.of(
										j3.a_2.FILE_READ_ATTRIBUTES, j3.a_2.FILE_READ_EA), null, r_2.i,
								p3.b_2.FILE_OPEN, null);
						if (h != null) {
							lastModified = h.C(m3.e_2.class).e().g() / 1000 * 1000;
							this.size = h.C(y_2.class).a();
						} else {
							this.status = StorageConstants.BIT_31 | StorageConstants.BIT_2;

							lastModified = 0L;
							this.size = 0L;
						}
					}
				}
			}

			valid = true;
			reset();
		} catch (t_2 x) {
			if (k3.a_2.STATUS_OBJECT_NAME_NOT_FOUND.equals(x.a())) {
				this.status = StorageConstants.BIT_31 | StorageConstants.BIT_2;
			} else {
				this.status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
			}
			valid = false;
			lastModified = 0L;
			this.size = 0L;
		} catch (Exception x) {
			lastModified = 0L;
			this.size = 0L;
			this.status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
			valid = false;
		}
	}
	
	public RemoteFile(String path, boolean isDirectory) {
		this.path = path;
		this.isDirectory = isDirectory;
	}
	
	public RemoteFile(String path, boolean isDirectory, long size, long lastModified) {
		this.path = path;
		this.isDirectory = isDirectory;
		this.lastModified = lastModified;
		this.size = size;
		this.valid = true;
		
		// Entries built from a listing start valid, with no status bits set.
		this.status = 0;
	}
	
	public RemoteFile(String path, long size, long lastModified) {
		this.path = path;
		this.size = size;
		this.lastModified = lastModified;
		this.lastAccess = System.currentTimeMillis();
		isDirectory = false;
		this.valid = true;
		
		this.status = 0;
	}
	
	private Throwable rootCause(Throwable e) {
		Throwable cause = e.getCause();
		
		if (cause == null) return e;
		return rootCause(cause);
	}
	
	private boolean ensureMetadata() {
		// Metadata is refreshed when it is not valid, or when more than 118 ms of uptime have
		// passed since lastAccess.
		if (!valid || SystemClock.uptimeMillis() - lastAccess > 118) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				try {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							RemoteFile.this.refreshMetadata();
							boolean a = valid;
						}
					});
					t.start();
					// The main thread waits at most TIMEOUT_LONG_5S. After that it returns the
					// current valid flag while the worker may still be running.
					t.join(StorageConstants.TIMEOUT_LONG_5S);
				} catch (Exception ignore) {}
			} else {
				refreshMetadata();
			}
		}

		return valid;
	}
	
	private void listChildren(final ArrayList<CloudFile> children,
	                          final EntryFilter filter) {
		String[] p = this.path.split(StorageConstants.RECORD_SEPARATOR);
		
		if (!ensureConnected()) return;

		try {
			status = StorageConstants.BIT_31;
			
			List<m3.m_2> files;
			
			synchronized(tree) {
					if (p.length < 4) {
						files = tree.j0(null);
					} else {
						files = tree.j0(toRelativePath(p[3]));
					}
			}
			
			// An empty listing of a non-root path sets BIT_2 only when tree.g0 rejects p[3].
			if (files == null || files.size() == 0) {
				if (p.length >= 4) {
					if (!tree.g0(p[3])) {
						status = StorageConstants.BIT_2;
					}
				}
			} else {
				for (final m3.m_2 i : files) {
					String name = i.a();
					
					if (".".equals(name) || "..".equals(name)) continue;
					boolean isChildDirectory = v3.c_2.a_2.c(i.d(), l3.a_2.FILE_ATTRIBUTE_DIRECTORY);
					
					// The filter is passed the name, true, and whether the child is not a
					// directory.
					if (filter == null || filter.accept(name, true, !isChildDirectory)) {
						String childPath;
						if (p.length < 4) {
							childPath = "/" + i.a();
						} else {
							childPath = p[3] + "/" + i.a();
						}
						
						// Children take "-" as their third field. resolveFile puts the same value
						// into p[2].
						children.add(new RemoteFile(
								p[0] + StorageConstants.RECORD_SEPARATOR +
										p[1] + StorageConstants.RECORD_SEPARATOR + "-" +
										StorageConstants.RECORD_SEPARATOR + childPath,
								isChildDirectory,
								i.c(),
								1000 * (i.e().g() / 1000))
						);
					}
					
				}
			}

		} catch (t_2 x) {
			if (x.a().equals(k3.a_2.STATUS_OBJECT_NAME_NOT_FOUND)) {
				status = StorageConstants.BIT_31 | StorageConstants.BIT_2;
			} else {
				status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
			}
		} catch (Exception e) {
			status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
		}
		
		reset();
	}
	
	List<m3.m_2> listRoot() {
		if (!ensureConnected()) return null;
		synchronized(tree) {
			return tree.j0(null);
		}
	}
	
	boolean ensureConnected() {
		return connect(null, null, false);
	}
	
	@Override
	public int getKind() {
		return status;
	}
	
	@Override
	public void close() {
		reset();
	}
	
	@Override
	public boolean saveStream(InputStream is) {
		return true;
	}
	
	@Override
	public boolean delete() {
		lastAccess = SystemClock.uptimeMillis();
		// A one-element array so the worker thread can hand its result back. After a join timeout,
		// false is returned.
		final boolean[] success = new boolean[] {false};
		
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						success[0] = deleteRemote();
					}
				});
				t.start();
				t.join(StorageConstants.TIMEOUT_LONG_5S);
			} catch (Exception ignore) {}
		} else {
			success[0] = deleteRemote();
		}
		
		return success[0];
	}
	
	@Override
	public CloudFile getParentEntry() {
		String[] p = path.split(StorageConstants.RECORD_SEPARATOR);
		
		if (p.length < 4) {
			return this;
		}
		
		//last name
		int tail = p[3].lastIndexOf((int)'/');
		// A tail of 0 means p[3] is "/name", so the parent is the three-field root path.
		if (tail == 0) {
			return new RemoteFile(p[0] + StorageConstants.RECORD_SEPARATOR +
					p[1] + StorageConstants.RECORD_SEPARATOR +
					p[2], true);
		} else {
			return new RemoteFile(
					p[0] + StorageConstants.RECORD_SEPARATOR +
							p[1] + StorageConstants.RECORD_SEPARATOR +
							p[2] + StorageConstants.RECORD_SEPARATOR +
							p[3].substring(0, tail), true);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (!(o instanceof RemoteFile)) return false;
		
		RemoteFile another = (RemoteFile) o;
		return this.path.equals(another.path);
	}
	
	@Override
	public void setLength(long length) {
		this.size = length;
	}
	
	@Override
	public long getModifiedTime() {
		// A cached value is returned without any network access. The refresh runs only while the
		// value is null.
		if (this.lastModified != null) return this.lastModified;
		
		ensureMetadata();
		return this.lastModified != null ? this.lastModified : 0;
	}
	
	@Override
	public String getAbsolutePath() {
		return this.path;
	}
	
	@Override
	public List<CloudFile> listEntries(final EntryFilter filter) {
		lastAccess = SystemClock.uptimeMillis();
		final ArrayList<CloudFile> children = new ArrayList<>();
		
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						listChildren(children, filter);
					}
				});
				t.start();
				t.join(StorageConstants.TIMEOUT_LONG_5S);
			} catch (InterruptedException ignore) {}
		} else {
			listChildren(children, filter);
		}
		
		return children;
	}
	
	@Override
	public int hashCode() {
		return path.hashCode();
	}
	
	@Override
	public InputStream openStream(long begin, long length) {
		lastAccess = SystemClock.uptimeMillis();

		if (!ensureConnected()) return null;
		if (tree == null) return null;

		status = StorageConstants.BIT_31;

		try {
			String[] p = this.path.split(StorageConstants.RECORD_SEPARATOR);
			l4.d_2 s = tree.n0(toRelativePath(p[3]),
					EnumSet.of(j3.a_2.FILE_READ_DATA), null, EnumSet.of(r_2.FILE_SHARE_READ),
					p3.b_2.FILE_OPEN, null);
			InputStream is = null;

			if (s != null) {
				// The stream starts at begin only when both begin and length are positive;
				// otherwise it starts at 0. length has no other effect.
				if (begin > 0 && length > 0) {
					is = s.H(begin);
				} else {
					is = s.H(0L);
				}
			}

			return is;
		} catch(t_2 x) {
			if (x.a().equals(k3.a_2.STATUS_OBJECT_NAME_NOT_FOUND)) {
				status = StorageConstants.BIT_31 | StorageConstants.BIT_2;
				return null;
			}
		} catch(Exception x) {
		}
		
		status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
		return null;
	}
	
	@Override
	public String getSourceUri() { return null; }
	
	@Override
	public boolean isFolder() {
		return isDirectory;
	}
	
	@Override
	public File resolveFile(Context context) {
		String p[] = path.split(StorageConstants.RECORD_SEPARATOR);
		p[2] = "-";
		
		return StorageUtils.getLocalFile(context, p);
	}
	
	@Override
	public void setModifiedTime(long modified) {
		this.lastModified = modified;
	}
	
	@Override
	public String name() {
		String[] p = this.path.split(StorageConstants.RECORD_SEPARATOR);
		
		if (p.length < 4) return "";
		String path = p[3];
		// With no '/', lastIndexOf gives -1, so the whole string is returned.
		return path.substring(path.lastIndexOf((int) '/') + 1);
	}
	
	@Override
	public long size() {
		if (size != null) return this.size;
		
		ensureMetadata();
		return size != null ? this.size : 0;
	}
	
	@Override
	public int type() {
		return StorageConstants.FLAG_256;
	}
	
	/** @noinspection SynchronizeOnNonFinalField*/
	synchronized boolean connect(final TextView status, final Activity activity, boolean explicitRequest) {
		boolean alive;
		// The shared tree is probed under its own lock. A new client, replacing the static one, is
		// built only when there is no tree or the probe says it is not alive.
		if (tree != null) synchronized (tree) {
			alive = tree.y();
		} else alive = false;
		
		if (!alive) {
			d4.d_2.b_2 builder = d4.d_2.s()
					.s(keepAliveSeconds, TimeUnit.SECONDS)
					.v(responseTimeout, TimeUnit.SECONDS)
					.o(idleTimeout, TimeUnit.SECONDS)
					.l(responseTimeout, TimeUnit.SECONDS)
					.r(128 * 1024)
					.k(128 * 1024);
			
			if (explicitRequest) builder.i(true);
			d4.d_2 config = builder.a();
			client = new d4.c_2(config);
			
			// A non-null TextView makes attemptConnect parse path itself as the location.
			// Otherwise path is looked up through StorageUtils, and an unknown location returns
			// false without touching status.
			boolean success = attemptConnect(status != null);
			
			if (!success) {
				if (status != null && activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							status.setText(R.string.connecting2);
						}
					});
				}
				// Retried exactly once, after the UI has switched to the connecting2 text. The
				// second result is returned as is.
				if (true) success = attemptConnect(status != null);
			}
			
			return success;
		}
		
		return true;
	}
	
	String describe() {
		try {
			g4.a_2 openSession = openHandle.o();
			g4.c_2 connectionInfo = openSession.L();
			t3.g_2 transportLayer = openSession.J().e();
			
			if (transportLayer != null) return connectionInfo.a().toString() + "\n" + transportLayer.b();
			return connectionInfo.a().toString();
		} catch (Exception ignore) {
			return null;
		}
	}
}
