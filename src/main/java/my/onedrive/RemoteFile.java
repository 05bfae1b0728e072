/*
 * Exposes one entry on an SMB share, reached through smbj, as a CloudFile. The path string is
 * split on RECORD_SEPARATOR: the fourth field is the path inside the share, and fewer than four
 * fields means the share root. Every instance shares one static SMBClient and DiskShare. connect
 * rebuilds them whenever the share is not connected and tries the connection twice. Size and time
 * are fetched lazily through ensureMetadata and refreshMetadata. delete, listEntries and
 * ensureMetadata move network work off the main looper onto a helper thread and wait a bounded
 * time for it. Each operation records its outcome in status, which getKind and getStatus report.
 */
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

import com.hierynomus.msfscc.fileinformation.FileStandardInformation;

import my.garlelio.StorageUtils;
import my.maru2.R;

import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;

import app.archive.CloudFile;
import app.archive.EntryFilter;
import app.archive.StorageConstants;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb.SMB1NotSupportedException;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.connection.ConnectionContext;
import com.hierynomus.smbj.connection.NegotiatedProtocol;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import java.io.IOException;

public class RemoteFile implements CloudFile {
	
	/**
	 * Shared by all instances. connect replaces it each time it finds the share disconnected, and
	 * disconnect sets it to null.
	 */
	static SMBClient client;
	
	/**
	 * Set true once metadata has been fetched or passed to a constructor. While false,
	 * ensureMetadata triggers a refresh.
	 */
	boolean valid;
	/**
	 * Boxed so that null means not yet known. size() and getModifiedTime() fetch metadata only
	 * when their field is null.
	 */
	Boolean isDirectory;
	Long lastModified;
	Long size;
	String path;
	/**
	 * Outcome code of the last operation. Operations overwrite it with BIT_31, BIT_2,
	 * ERROR_GENERIC, AUTH_FAILED, BIT_8 or BIT_32 combinations.
	 */
	int status = StorageConstants.BIT_30;
	/**
	 * Set on connect and at the start of delete, listEntries and openStream. ensureMetadata
	 * compares it against the current uptime.
	 */
	long lastAccess;
	
	/**
	 * Seconds passed to SmbConfig in connect: keepAliveSeconds is the socket timeout,
	 * responseTimeout the read and transact timeout, and idleTimeout the write timeout.
	 */
	final int keepAliveSeconds = 120;
	final int responseTimeout = 10;
	final int idleTimeout = 5;
	
	private void reset() {
	}
	
	/**
	 * Session from the latest successful authentication. Only describe reads it.
	 */
	Session openHandle;
	/**
	 * Share connected by attemptConnect. It is shared by all instances and used as the lock around
	 * listing and metadata calls.
	 */
	static DiskShare tree;
	
	/**
	 * Closes the shared client, ignoring any error, including the one thrown when client is
	 * already null. Clearing tree makes the next connect see the share as dead and build a new
	 * client.
	 */
	public static void disconnect() {
		try {
			client.close();
		} catch (Exception ignore) {}

		tree = null;
		client = null;
	}
	
	/**
	 * Expects connect to have just created client. A true argument parses path as it stands;
	 * otherwise credentials are merged in first, and the method gives up on null. The nested tries
	 * record which stage failed: share → BIT_32, authentication → AUTH_FAILED, connection → BIT_8
	 * when the root cause is SMB1NotSupportedException, else BIT_32.
	 */
	private boolean attemptConnect(boolean disconnect) {
		String config;
		if (disconnect) {
			config = path;
		} else {
			config = StorageUtils.withCredentials(path);
			if (config == null) return false;
		}
		
		ParsedUrl url = ParsedUrl.parse(config);
		Connection session = null;
		Session handle = null;
		
		status = StorageConstants.BIT_30;
		
		// Serialises connection attempts on the shared client.
		synchronized(client) {
			try {
				session = client.connect(url.host, url.port);
				
				try {
					openHandle = handle = session.authenticate(url.anonymous ? AuthenticationContext.anonymous() : new AuthenticationContext(url.user, url.password.toCharArray(), null));
					try {
						// The share name loses a leading slash, so "/docs" becomes "docs".
						tree = (DiskShare) handle.connectShare(toRelativePath(url.share));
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
				status = SMB1NotSupportedException.class.equals(rootCause.getClass()) ? StorageConstants.BIT_8 : StorageConstants.BIT_32;
			}

			// Reached only after a failure, because success returns above. Closing the client
			// drops the half-built connection.
			try {
				client.close();
			} catch (Exception ignore) {
			}
			
			return false;
		}
	}
	
	/**
	 * The share root (fewer than four fields) is refused with false while status stays BIT_31. A
	 * name-not-found error counts as success because the entry is already gone. Any other error
	 * sets BIT_31 with ERROR_GENERIC.
	 */
	private boolean deleteRemote() {
		if (!ensureConnected()) return false;
		
		status = StorageConstants.BIT_31;
		
		try {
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
		} catch (SMBApiException x) {
			if (x.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)) {
				return true;
			}
		} catch (Exception ignore) {}
		
		status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
		
		return false;
	}
	
	/**
	 * Maps "." to null, which smbj calls here pass where the share root is meant. Otherwise strips
	 * one leading slash: "/a/b" becomes "a/b".
	 */
	private String toRelativePath(String p) {
		if (".".equals(p)) return null;
		return p.charAt(0) == '/' ? p.substring(1) : p;
	}

	/**
	 * Deletes depth first. With init true it removes each child other than "." and "..", joining
	 * names with a backslash, then calls itself with init false to remove the now-empty directory.
	 * For "a" holding "b\c.txt", the order is a\b\c.txt, then a\b, then a.
	 */
	private void deleteTree(String p, boolean init) {
		if (init) {
			for (FileIdBothDirectoryInformation child : tree.list(p)) {
				if (child.getFileName().equals(".") || child.getFileName().equals("..")) continue;
				
				String chiE = p + "\\" + child.getFileName();
				if (EnumWithValue.EnumUtils.isSet(child.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) deleteTree(chiE, true);
				else deleteFile(chiE);
			}

			deleteTree(p, false);
			return;
		}
		
		try (DiskEntry h = tree.open(p, EnumSet.of(AccessMask.MAXIMUM_ALLOWED),
				EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY),
				EnumSet.of(SMB2ShareAccess.FILE_SHARE_DELETE, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_READ),
				SMB2CreateDisposition.FILE_OPEN,
				EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE)
		)) {
			// Only marks the entry. The server removes it when try-with-resources closes the
			// handle. The share flags let other open handles stay open.
			h.deleteOnClose();
		}
	}

	private void deleteFile(String p) {
		try (DiskEntry h = tree.open(p, EnumSet.of(AccessMask.MAXIMUM_ALLOWED),
				EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
				EnumSet.of(SMB2ShareAccess.FILE_SHARE_DELETE, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_READ),
				SMB2CreateDisposition.FILE_OPEN,
				EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
		)) {
			h.deleteOnClose();
		}
	}
	
	/**
	 * The share root is treated as a directory, with its time taken from the root handle and size
	 * 0. Write times are cut to whole seconds: 12345 ms becomes 12000.
	 */
	private void refreshMetadata() {
		String[] p = this.path.split(StorageConstants.RECORD_SEPARATOR);
		
		if (!ensureConnected()) return;

		try {

			if (p.length < 4) {
				this.isDirectory = true;
				try (DiskEntry h = tree.openDirectory(null, EnumSet.of(
								AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA), null, SMB2ShareAccess.ALL,
						SMB2CreateDisposition.FILE_OPEN, null)) {

				this.lastModified = h != null ?
						(h.getFileInformation(FileBasicInformation.class).getLastWriteTime().toEpochMillis() / 1000 * 1000) :
						(0);
				}
				this.size = 0L;
			} else {
				// Serialises use of the shared tree with other instances.
				synchronized (tree) {
					String path = toRelativePath(p[3]);

					if (this.isDirectory) {
						try (DiskEntry h = tree.openDirectory(path, EnumSet.of(
										AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA), null, SMB2ShareAccess.ALL,
								SMB2CreateDisposition.FILE_OPEN, null)) {
						if (h != null) {
							lastModified = (h.getFileInformation(FileBasicInformation.class).getLastWriteTime().toEpochMillis() / 1000 * 1000);
							this.size = 0L;
						} else {
							// A null handle leaves zeros and still marks the entry valid below.
							// Only the status tells the caller that the entry was not found.
							this.status = StorageConstants.BIT_2;

							lastModified = 0L;
							this.size = 0L;
						}

						}
					} else {
						try (DiskEntry h = tree.openFile(path, EnumSet.of(
										AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA), null, SMB2ShareAccess.ALL,
								SMB2CreateDisposition.FILE_OPEN, null)) {
						if (h != null) {
							lastModified = h.getFileInformation(FileBasicInformation.class).getLastWriteTime().toEpochMillis() / 1000 * 1000;
							this.size = h.getFileInformation(FileStandardInformation.class).getEndOfFile();
						} else {
							this.status = StorageConstants.BIT_31 | StorageConstants.BIT_2;

							lastModified = 0L;
							this.size = 0L;
						}
						}
					}
				}
			}

			valid = true;
			reset();
		} catch (SMBApiException x) {
			if (NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.equals(x.getStatus())) {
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
	
	/**
	 * Leaves size and time null and valid false, so the first size() or getModifiedTime() call
	 * fetches them.
	 */
	public RemoteFile(String path, boolean isDirectory) {
		this.path = path;
		this.isDirectory = isDirectory;
	}
	
	/**
	 * For entries whose metadata is already known, such as listing results. Status 0 marks that no
	 * operation has run yet.
	 */
	public RemoteFile(String path, boolean isDirectory, long size, long lastModified) {
		this.path = path;
		this.isDirectory = isDirectory;
		this.lastModified = lastModified;
		this.size = size;
		this.valid = true;
		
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
	
	/**
	 * Follows getCause to the deepest throwable, which attemptConnect uses to detect
	 * SMB1NotSupportedException.
	 */
	private Throwable rootCause(Throwable e) {
		Throwable cause = e.getCause();
		
		if (cause == null) return e;
		return rootCause(cause);
	}
	
	/**
	 * Refreshes when the metadata is invalid or more than 118 ms have passed since lastAccess. On
	 * the main looper the refresh runs on a new thread awaited for up to TIMEOUT_LONG_5S. If it
	 * runs longer, the current valid is returned while the thread keeps running and may update the
	 * fields later.
	 */
	private boolean ensureMetadata() {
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
					t.join(StorageConstants.TIMEOUT_LONG_5S);
				} catch (Exception ignore) {}
			} else {
				refreshMetadata();
			}
		}

		return valid;
	}
	
	/**
	 * Lists the share root when there are fewer than four fields, otherwise p[3]. For an empty
	 * result, folderExists separates an empty folder from a missing one, which sets BIT_2.
	 */
	private void listChildren(final ArrayList<CloudFile> children,
	                          final EntryFilter filter) {
		String[] p = this.path.split(StorageConstants.RECORD_SEPARATOR);
		
		if (!ensureConnected()) return;

		try {
			status = StorageConstants.BIT_31;
			
			List<FileIdBothDirectoryInformation> files;
			
			synchronized(tree) {
					if (p.length < 4) {
						files = tree.list(null);
					} else {
						files = tree.list(toRelativePath(p[3]));
					}
			}
			
			if (files == null || files.size() == 0) {
				if (p.length >= 4) {
					if (!tree.folderExists(p[3])) {
						status = StorageConstants.BIT_2;
					}
				}
			} else {
				for (final FileIdBothDirectoryInformation i : files) {
					String name = i.getFileName();
					
					if (".".equals(name) || "..".equals(name)) continue;
					boolean isChildDirectory = EnumWithValue.EnumUtils.isSet(i.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
					
					// The filter receives the name, true, and whether the child is a file.
					if (filter == null || filter.accept(name, true, !isChildDirectory)) {
						String childPath;
						if (p.length < 4) {
							childPath = "/" + i.getFileName();
						} else {
							childPath = p[3] + "/" + i.getFileName();
						}
						
						// The child path keeps fields one and two and puts "-" in field three.
						// Under p[3] "/docs", child "a.txt" gets "/docs/a.txt"; at the root it
						// gets "/a.txt".
						children.add(new RemoteFile(
								p[0] + StorageConstants.RECORD_SEPARATOR +
										p[1] + StorageConstants.RECORD_SEPARATOR + "-" +
										StorageConstants.RECORD_SEPARATOR + childPath,
								isChildDirectory,
								i.getEndOfFile(),
								1000 * (i.getLastWriteTime().toEpochMillis() / 1000))
						);
					}
					
				}
			}

		} catch (SMBApiException x) {
			if (x.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)) {
				status = StorageConstants.BIT_31 | StorageConstants.BIT_2;
			} else {
				status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
			}
		} catch (Exception e) {
			status = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
		}
		
		reset();
	}
	
	/**
	 * Returns null when the connection cannot be made.
	 */
	List<FileIdBothDirectoryInformation> listRoot() {
		if (!ensureConnected()) return null;
		synchronized(tree) {
			return tree.list(null);
		}
	}
	
	/**
	 * No status view, so attemptConnect merges credentials and multi-protocol negotiation stays
	 * off.
	 */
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
		// drops the shared connection, as FtpCloudFile.close does; the next connect builds a new client
		disconnect();
	}
	
	@Override
	public boolean saveStream(InputStream is) {
		return true;
	}
	
	/**
	 * On the main looper, deleteRemote runs on a helper thread awaited for up to TIMEOUT_LONG_5S.
	 * If it has not finished by then, false is returned even though the deletion may still
	 * complete.
	 */
	@Override
	public boolean delete() {
		lastAccess = SystemClock.uptimeMillis();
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
				final ArrayList<CloudFile> found = new ArrayList<>();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						listChildren(found, filter);
					}
				});
				t.start();
				t.join(StorageConstants.TIMEOUT_LONG_5S);
				if (!t.isAlive()) children.addAll(found);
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
			com.hierynomus.smbj.share.File s = tree.openFile(toRelativePath(p[3]),
					EnumSet.of(AccessMask.FILE_READ_DATA), null, EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
					SMB2CreateDisposition.FILE_OPEN, null);
			InputStream is = null;

			if (s != null) {
				if (begin > 0 && length > 0) {
					is = streamFrom(s, begin);
				} else {
					is = streamFrom(s, 0L);
				}
			}

			return is;
		} catch(SMBApiException x) {
			if (x.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)) {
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
		synchronized (RemoteFile.class) {
		boolean alive;
		if (tree != null) synchronized (tree) {
			alive = tree.isConnected();
		} else alive = false;
		
		if (!alive) {
			SmbConfig.Builder builder = SmbConfig.builder()
					.withSoTimeout(keepAliveSeconds, TimeUnit.SECONDS)
					.withReadTimeout(responseTimeout, TimeUnit.SECONDS)
					.withWriteTimeout(idleTimeout, TimeUnit.SECONDS)
					.withTransactTimeout(responseTimeout, TimeUnit.SECONDS)
					.withReadBufferSize(128 * 1024)
					.withWriteBufferSize(128 * 1024);
			
			// Multi-protocol negotiation is enabled only for explicit requests.
			if (explicitRequest) builder.withMultiProtocolNegotiate(true);
			SmbConfig config = builder.build();
			if (client != null) try {
				client.close();
			} catch (Exception ignore) {}
			client = new SMBClient(config);
			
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
				if (true) success = attemptConnect(status != null);
			}
			
			return success;
		}
		}
		
		return true;
	}
	
	public int getStatus() {
		return status;
	}

	/**
	 * Reads the file from offset on with File.read, one read buffer at a time; closing the stream
	 * closes the file handle.
	 */
	static InputStream streamFrom(final com.hierynomus.smbj.share.File file, final long offset) {
		return new InputStream() {
			// Next offset to read; it advances by the count each read returns.
			long pos = offset;
			final byte[] one = new byte[1];

			@Override
			public int read() throws IOException {
				// Masks the byte to 0..255 so that a 0xFF byte is not mistaken for -1, end of
				// stream.
				return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0) return 0;
				int n;
				try {
					n = file.read(b, pos, off, len);
				} catch (RuntimeException e) {
					throw new IOException(e);
				}
				// A zero or negative count from the file is reported as end of stream.
				if (n <= 0) return -1;
				pos += n;
				return n;
			}

			@Override
			public void close() {
				file.close();
			}
		};
	}

	/**
	 * Gives the server name, plus the negotiated dialect on a second line when known. Returns null
	 * when there is no session, since a null openHandle throws inside the try, or on any other
	 * failure.
	 */
	String describe() {
		try {
			Connection openSession = openHandle.getConnection();
			ConnectionContext connectionInfo = openSession.getConnectionContext();
			NegotiatedProtocol transportLayer = openSession.getNegotiatedProtocol();
			
			if (transportLayer != null) return connectionInfo.getServerName() + "\n" + transportLayer.getDialect();
			return connectionInfo.getServerName();
		} catch (Exception ignore) {
			return null;
		}
	}
}
