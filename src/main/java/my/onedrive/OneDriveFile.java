/*
 * Represents one entry of a remote drive reached through the Microsoft Graph API and implements
 * CloudFile listing, metadata, streaming, deletion and owner lookup for it, addressed by a path
 * whose fields are joined with RECORD_SEPARATOR. A prefix test on the path sets type once, and its
 * flag bits pick one of four routes: the user's own drive, items shared with the user, a single
 * share link, or a group drive. Each network operation first calls authenticate, which obtains and
 * caches a GraphClient, and then writes its outcome into state, which getKind returns. Entries
 * built by a listing already carry size and time, while path-only entries fetch them on the first
 * size or getModifiedTime call. Listings hand item ids to PathResolver.record, and the two
 * IdResolver callbacks query Graph when PathResolver.resolve needs an id for a shared or group
 * path.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import app.archive.CloudFile;
import app.archive.EntryFilter;
import app.archive.StorageConstants;

import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.User;
import com.microsoft.graph.generated.BaseDownloadUrl;
import com.microsoft.graph.generated.BaseDriveItemCollectionResponse;
import com.microsoft.graph.generated.BaseDriveSharedWithMeCollectionResponse;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.garlelio.StorageUtils;

/**
 * Equality and hashing use only the path string, so two instances for the same path are equal
 * whatever their loaded flag, size or state.
 */
public class OneDriveFile implements CloudFile {
	/**
	 * True once metadata is known, either from the listing constructor or from a loadMetadata run
	 * that got an item back; ensureLoaded reads it.
	 */
	boolean loaded;
	String path;
	/**
	 * Bit flags from computeType; every result includes FLAG_32768, and FLAG_BIT27 to FLAG_BIT30
	 * choose the route in each operation.
	 */
	int type;
	/**
	 * Boxed so that null means unknown; size() and getModifiedTime() treat null as the signal to
	 * fetch metadata.
	 */
	Long lastModified;
	Long size;
	Boolean isFolder;

	/**
	 * Null until authenticate obtains a client, then reused; it is also the lock that serializes
	 * requests built in this class.
	 */
	GraphClient graphClient;
	Activity activity;
	/**
	 * Path-only entries start at BIT_30 and listing-built entries at 0; each operation overwrites
	 * the value with its own outcome.
	 */
	int state = StorageConstants.BIT_30;

	/**
	 * Used for listing results: the listing already gave size, time and kind, so the entry is
	 * marked loaded and needs no fetch.
	 */
	public OneDriveFile(String entryName, boolean dir, long entrySize, long modifiedTime, Activity currentActivity) {
		this.path = entryName;
		this.isFolder = dir;
		this.lastModified = modifiedTime;
		this.size = entrySize;
		this.loaded = true;
		this.state = 0;
		this.activity = currentActivity;
		this.type = computeType();
	}

	/**
	 * Leaves size and lastModified null, so the first size() or getModifiedTime() call goes to the
	 * network through ensureLoaded.
	 */
	public OneDriveFile(String entryName, boolean dir, Activity currentActivity) {
		this.path = entryName;
		this.activity = currentActivity;
		this.isFolder = dir;
		this.type = computeType();
	}

	private int computeType() {
		if (path.startsWith("mso://"))
			return StorageConstants.FLAG_32768;
		if (path.startsWith("ms2://"))
			return StorageConstants.FLAG_32768 | StorageConstants.FLAG_BIT29;
		if (path.startsWith("ms3://"))
			return StorageConstants.FLAG_32768 | StorageConstants.FLAG_BIT30;
		if (path.startsWith("ms5://"))
			return StorageConstants.FLAG_32768 | StorageConstants.FLAG_BIT27;
		if (path.startsWith("ms6://"))
			return StorageConstants.FLAG_32768 | StorageConstants.FLAG_BIT28;
		return StorageConstants.FLAG_32768;
	}

	/**
	 * Returns true at once when a client is cached; otherwise it asks AccountHelper for one using
	 * the account in the third field, requesting shared scope when FLAG_BIT27 or FLAG_BIT28 is
	 * set. Needs at least three fields, since fields[2] is read before any check.
	 */
	boolean authenticate() {
		String[] fields = path.split(StorageConstants.RECORD_SEPARATOR);
		boolean validConnection = graphClient != null;
		boolean includeShared = (StorageConstants.FLAG_BIT27 & type) != 0 || (type & StorageConstants.FLAG_BIT28) != 0;
		try {
			GraphClient newClient;
			if (validConnection) {
				// BIT_31 is the state this class sets on each success path, here and in the
				// operations below.
				state = StorageConstants.BIT_31;
				return true;
			}
			int[] authStatus = new int[1];
			newClient = AccountHelper.acquireTokenSilently(fields[2], includeShared, activity, authStatus);
			graphClient = newClient;
			// The recoverable status is checked before the client, so it decides the result even
			// when a client came back, though graphClient is still assigned.
			if (authStatus[0] == StorageConstants.ERROR_RECOVERABLE) {
				state = StorageConstants.ERROR_RECOVERABLE;
				return false;
			}
			validConnection = newClient != null;
			if (validConnection) {
				state = StorageConstants.BIT_31;
				return validConnection;
			}
			// The second attempt passes no status array, so it cannot report a recoverable status.
			newClient = AccountHelper.acquireTokenSilently(fields[2], includeShared, activity, null);
			graphClient = newClient;
			state = newClient != null ? StorageConstants.BIT_31 : StorageConstants.BIT_32;
		} catch (MsalUiRequiredException e) {
			state = StorageConstants.ERROR_RECOVERABLE;
		} catch (MsalClientException e) {
			if ("no_account_found".equals(e.getErrorCode())) {
				state = StorageConstants.ERROR_RECOVERABLE;
			} else {
				state = StorageConstants.BIT_32;
			}
		} catch (Exception e) {
			state = StorageConstants.BIT_32;
		}
		return validConnection;
	}

	/**
	 * With fewer than four fields the path is a drive root and is marked as a loaded folder of
	 * size and time 0 without any request; otherwise one item is requested on the type's route and
	 * its outcome sets size, time, loaded and state.
	 */
	private void loadMetadata() {
		String[] fields = path.split(StorageConstants.RECORD_SEPARATOR);
		if (!authenticate()) {
			return;
		}
		try {
			if (fields.length < 4) {
				isFolder = true;
				lastModified = 0L;
				size = 0L;
				loaded = true;
				return;
			}
			int statusCode;
			GraphRequest request;
			// Java monitors are reentrant, so groupIdResolver can take this same lock again from
			// inside PathResolver.resolve without blocking itself.
			synchronized (graphClient) {
				if ((type & StorageConstants.FLAG_BIT29) != 0 || (type & StorageConstants.FLAG_BIT30) != 0) {
					// Shared routes: the scope key is the first and third fields joined by a tab,
					// and the resolved value is "driveId\titemId", split below into the two URL
					// parts.
					String targetId = PathResolver.resolve(fields[0] + "\t" + fields[2], fields[3], itemIdResolver);
					if (targetId == null) {
						state = StorageConstants.ERROR_GENERIC;
						loaded = false;
						return;
					}
					String[] idParts = targetId.split("\t");
					request = new GraphRequest<>("/drives/" + idParts[0] + "/items/" + idParts[1], DriveItem.class);
				} else if ((type & StorageConstants.FLAG_BIT28) != 0) {
					// The second UNIT_SEPARATOR component of the first field is the group id; for
					// this route the resolved value is the bare item id.
					String[] driveComponents = fields[0].split(StorageConstants.UNIT_SEPARATOR);
					String targetId = PathResolver.resolve(fields[0] + "\t" + fields[2], driveComponents[1] + "\t" + fields[3],
							groupIdResolver);
					if (targetId == null) {
						return;
					}
					request = new GraphRequest<>("/groups/" + driveComponents[1] + "/drive/items/" + targetId, DriveItem.class);
				} else {
					// substring(1) drops the leading slash, so "/Docs/a.txt" is encoded from
					// "Docs/a.txt" and addressed relative to the drive root.
					request = new GraphRequest<>(
							"/me/drive/root:/" + GraphRequest.urlEncode(fields[3].substring(1)) + ":", DriveItem.class);
				}
				statusCode = graphClient.load(request);
			}
			DriveItem item = (DriveItem) request.value;
			if (item == null) {
				// A negative code maps to BIT_32, 404 to BIT_31 | BIT_2, and any other code to
				// BIT_31 | ERROR_GENERIC; the listing methods use the same mapping.
				if (statusCode < 0) {
					state = StorageConstants.BIT_32;
				} else {
					state = StorageConstants.BIT_31
							| (statusCode == 404 ? StorageConstants.BIT_2 : StorageConstants.ERROR_GENERIC);
				}
				loaded = false;
				return;
			}
			// When the remote kind differs from the expected one, state gets BIT_2 (together with
			// BIT_31 for files) but loaded still becomes true, with size and time 0.
			if (isFolder) {
				if (item.folder != null) {
					lastModified = 0L;
				} else {
					state = StorageConstants.BIT_2;
					lastModified = 0L;
				}
				size = 0L;
			} else {
				if (item.file != null) {
					// Drops the millisecond part, so 12345 ms becomes 12000 ms, matching the
					// rounding the listings apply.
					lastModified = (item.lastModifiedDateTime.getTimeInMillis() / 1000L) * 1000L;
					size = item.size;
				} else {
					state = StorageConstants.BIT_31 | StorageConstants.BIT_2;
					lastModified = 0L;
					size = 0L;
				}
			}
			loaded = true;
		} catch (Exception e) {
			// Any exception leaves zero size and time, BIT_31 | ERROR_GENERIC and loaded false.
			lastModified = 0L;
			size = 0L;
			state = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
			loaded = false;
		}
	}

	/**
	 * Android forbids network I/O on the main looper, so there the fetch runs on a new thread and
	 * the caller waits at most TIMEOUT_LONG_5S. After a timeout the current loaded value is
	 * returned, and the worker may still update the fields later.
	 */
	private boolean ensureLoaded() {
		if (!loaded) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				try {
					Thread fetchThread = new Thread(new Runnable() {
						@Override
						public void run() {
							loadMetadata();
						}
					});
					fetchThread.start();
					fetchThread.join(StorageConstants.TIMEOUT_LONG_5S);
				} catch (Exception ignored) {
				}
			} else {
				loadMetadata();
			}
		}
		return loaded;
	}

	/**
	 * Lists the root's children when there are fewer than four fields and the children of
	 * fields[3] otherwise. Each child path keeps the first and third fields, puts "-" in the
	 * second and appends the name, so "/Docs" plus "a.txt" gives "/Docs/a.txt" and the root plus
	 * "a.txt" gives "/a.txt".
	 */
	private void listMyDrive(final String[] fields, final ArrayList<CloudFile> results, final EntryFilter filterParam) {
		if (!authenticate()) {
			return;
		}
		int code = 0;
		try {
			GraphRequest request;
			// Set before the request, so a listing that succeeds leaves BIT_31 in place.
			state = StorageConstants.BIT_31;
			synchronized (graphClient) {
				if (fields.length < 4) {
					request = new GraphRequest<>("/me/drive/root/children", BaseDriveItemCollectionResponse.class);
				} else {
					request = new GraphRequest<>(
							"/me/drive/root:/" + GraphRequest.urlEncode(fields[3].substring(1)) + ":/children",
							BaseDriveItemCollectionResponse.class);
				}
				code = graphClient.execute(request);
			}
			if (request.getValue() != null) {
				for (DriveItem item : ((BaseDriveItemCollectionResponse) request.getValue()).value) {
					String name = item.name;
					if (".".equals(name) || "..".equals(name)) {
						continue;
					}
					boolean isDir = item.folder != null;
					boolean isFile = item.file != null;
					// The filter is called with (name, true, isFile); items that are neither file
					// nor folder pass the filter but are not added.
					if ((filterParam != null) && !filterParam.accept(name, true, isFile)) {
						continue;
					}
					String childPath;
					if (fields.length < 4) {
						childPath = "/" + item.name;
					} else {
						childPath = fields[3] + "/" + item.name;
					}
					if (isFile) {
						OneDriveFile childFile = new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
								+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + childPath,
								false, item.size, (item.lastModifiedDateTime.getTime().getTime() / 1000L) * 1000L, activity);
						results.add(childFile);
					} else if (isDir) {
						OneDriveFile childDir = new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
								+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + childPath,
								true, 0L, 0L, activity);
						results.add(childDir);
					}
				}
			} else if (code < 0) {
				state = StorageConstants.BIT_32;
			} else {
				state = StorageConstants.BIT_31 | (code == 404 ? StorageConstants.BIT_2 : StorageConstants.ERROR_GENERIC);
			}
		} catch (Exception e) {
			// code keeps its last value, so an exception thrown before execute returns leaves 0
			// and maps to ERROR_GENERIC.
			state = StorageConstants.BIT_31 | (code == 404 ? StorageConstants.BIT_2 : StorageConstants.ERROR_GENERIC);
		}
	}

	/**
	 * At the top level it lists items shared with the user and reads kind, size and time from each
	 * item's remoteItem; deeper down it resolves fields[3] to drive and item ids and lists that
	 * item's children. Each kept entry's path and ids are passed to PathResolver.record for later
	 * resolve calls.
	 */
	private void listSharedWithMe(final String[] fields, final ArrayList<CloudFile> results, final EntryFilter filterParam) {
		if (!authenticate()) {
			return;
		}
		int code = 0;
		try {
			state = StorageConstants.BIT_31;
			synchronized (graphClient) {
				if (fields.length < 4) {
					GraphRequest request = new GraphRequest<>("/drive/microsoft.graph.sharedwithme",
							BaseDriveSharedWithMeCollectionResponse.class);
					code = graphClient.execute(request);
					if (request.getValue() != null) {
						for (DriveItem item : ((BaseDriveSharedWithMeCollectionResponse) request.getValue()).value) {
							String name = item.name;
							if (".".equals(name) || "..".equals(name)) {
								continue;
							}
							// Only entries with a remoteItem carry the drive id and item id
							// recorded below, so others are skipped.
							if (item.remoteItem == null) {
								continue;
							}
							boolean isDir = item.remoteItem.folder != null;
							boolean isFile = item.remoteItem.file != null;
							if ((filterParam != null) && !filterParam.accept(name, true, isFile)) {
								continue;
							}
							String childPath = "/" + item.name;
							if (isFile) {
								OneDriveFile fileEntry = new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
										+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + childPath,
										false, item.remoteItem.size, (item.remoteItem.lastModifiedDateTime.getTime()
												.getTime() / 1000L) * 1000L, activity);
								results.add(fileEntry);
							} else if (isDir) {
								OneDriveFile dirEntry = new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
										+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + childPath,
										true, 0L, 0L, activity);
								results.add(dirEntry);
							}
							// Runs for each entry that passes the filter, including ones that are
							// neither file nor folder and so were not added.
							PathResolver.record(fields[0] + "\t" + fields[2], childPath,
									item.remoteItem.parentReference.driveId + "\t" + item.remoteItem.id);
						}
					} else {
						if (code < 0) {
							state = StorageConstants.BIT_32;
						} else {
							state = StorageConstants.BIT_31 | (code == 404 ? StorageConstants.BIT_2 : StorageConstants.ERROR_GENERIC);
						}
						loaded = false;
					}
				} else {
					// Subfolders have no path-addressed form on this route, so the folder is first
					// turned into "driveId\titemId" through itemIdResolver.
					String targetId = PathResolver.resolve(fields[0] + "\t" + fields[2], fields[3], itemIdResolver);
					if (targetId == null) {
						state = StorageConstants.ERROR_GENERIC;
						return;
					}
					String[] idComponents = targetId.split("\t");
					GraphRequest request = new GraphRequest<>(
							"/drives/" + idComponents[0] + "/items/" + idComponents[1] + "/children",
							BaseDriveSharedWithMeCollectionResponse.class);
					code = graphClient.execute(request);
					if (request.getValue() != null) {
						for (DriveItem item : ((BaseDriveSharedWithMeCollectionResponse) request.getValue()).value) {
							String name = item.name;
							if (".".equals(name) || "..".equals(name)) {
								continue;
							}
							boolean isDir = item.folder != null;
							boolean isFile = item.file != null;
							if ((filterParam != null) && !filterParam.accept(name, true, isFile)) {
								continue;
							}
							String childPath = fields[3] + "/" + item.name;
							if (isFile) {
								OneDriveFile fileEntry = new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
										+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + childPath,
										false, item.size, (item.lastModifiedDateTime.getTime().getTime() / 1000L) * 1000L, activity);
								results.add(fileEntry);
							} else if (isDir) {
								OneDriveFile dirEntry = new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
										+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + childPath,
										true, 0L, 0L, activity);
								results.add(dirEntry);
							}
							PathResolver.record(fields[0] + "\t" + fields[2], childPath, item.parentReference.driveId + "\t" + item.id);
						}
					} else if (code < 0) {
						state = StorageConstants.BIT_32;
					} else {
						state = StorageConstants.BIT_31 | (code == 404 ? StorageConstants.BIT_2 : StorageConstants.ERROR_GENERIC);
					}
				}
			}
		} catch (Exception e) {
			state = StorageConstants.BIT_31 | (code == 404 ? StorageConstants.BIT_2 : StorageConstants.ERROR_GENERIC);
		}
	}

	/**
	 * Resolves a share link to its single item and returns that item alone, at path "/" plus its
	 * name, instead of a folder's children.
	 */
	private void listShare(final String[] fields, final ArrayList<CloudFile> results, final EntryFilter filterParam) {
		if (!authenticate()) {
			return;
		}
		int code = 0;
		try {
			state = StorageConstants.BIT_31;
			synchronized (graphClient) {
				// substring(6) drops the first six characters, the length of each prefix
				// computeType tests; the rest goes after "u!" in the shares URL.
				String encodedId = fields[0].substring(6);
				GraphRequest request = new GraphRequest<>("/shares/u!" + encodedId + "/driveitem", DriveItem.class);
				code = graphClient.load(request);
				DriveItem item = (DriveItem) request.value;
				if (item != null) {
					String name = item.name;
					boolean isDir = item.folder != null;
					boolean isFile = item.file != null;
					// The same filter rule as the other listings, written as a positive test: no
					// filter, or a filter that accepts.
					if ((filterParam == null) || filterParam.accept(name, true, isFile)) {
						String childPath = "/" + item.name;
						if (isFile) {
							OneDriveFile fileEntry = new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
									+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + childPath,
									false, item.size, 1000L * (item.lastModifiedDateTime.getTime().getTime() / 1000L),
									activity);
							results.add(fileEntry);
						} else if (isDir) {
							OneDriveFile dirEntry = new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
									+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + childPath,
									true, 0L, 0L, activity);
							results.add(dirEntry);
						}
						PathResolver.record(fields[0] + "\t" + fields[2], childPath, item.parentReference.driveId + "\t" + item.id);
					}
				} else {
					if (code < 0) {
						state = StorageConstants.BIT_32;
					} else {
						state = StorageConstants.BIT_31 | (code == 404 ? StorageConstants.BIT_2 : StorageConstants.ERROR_GENERIC);
					}
					loaded = false;
				}
			}
		} catch (Exception e) {
			state = StorageConstants.BIT_31 | (code == 404 ? StorageConstants.BIT_2 : StorageConstants.ERROR_GENERIC);
		}
	}

	/**
	 * Lists the group drive's root or a path under it, both addressed by path; the group id is the
	 * second UNIT_SEPARATOR component of the first field.
	 */
	private void listGroupDrive(final String[] fields, final ArrayList<CloudFile> results, final EntryFilter filterParam) {
		if (!authenticate()) {
			return;
		}
		int code = 0;
		try {
			state = StorageConstants.BIT_31;
			String[] driveComponents = fields[0].split(StorageConstants.UNIT_SEPARATOR);
			GraphRequest request;
			synchronized (graphClient) {
				if (fields.length < 4) {
					request = new GraphRequest<>("/groups/" + driveComponents[1] + "/drive/root/children",
							BaseDriveItemCollectionResponse.class);
				} else {
					request = new GraphRequest<>(
							"/groups/" + driveComponents[1] + "/drive/root:/" + GraphRequest.urlEncode(fields[3].substring(1))
									+ ":/children",
							BaseDriveItemCollectionResponse.class);
				}
				code = graphClient.execute(request);
			}
			if (request.getValue() == null) {
				if (code < 0) {
					state = StorageConstants.BIT_32;
				} else {
					state = StorageConstants.BIT_31
							| (code == 404 ? StorageConstants.BIT_2 : StorageConstants.ERROR_GENERIC);
				}
				return;
			}
			for (DriveItem item : ((BaseDriveItemCollectionResponse) request.getValue()).value) {
				String name = item.name;
				if (".".equals(name) || "..".equals(name)) {
					continue;
				}
				boolean isDir = item.folder != null;
				boolean isFile = item.file != null;
				if ((filterParam != null) && !filterParam.accept(name, true, isFile)) {
					continue;
				}
				String childPath;
				if (fields.length < 4) {
					childPath = "/" + item.name;
				} else {
					childPath = fields[3] + "/" + item.name;
				}
				if (isFile) {
					OneDriveFile fileEntry = new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
							+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + childPath,
							false, item.size, (item.lastModifiedDateTime.getTime().getTime() / 1000L) * 1000L, activity);
					results.add(fileEntry);
				} else if (isDir) {
					OneDriveFile dirEntry = new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
							+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR + childPath,
							true, 0L, 0L, activity);
					results.add(dirEntry);
				}
				// The key "groupId\tchildPath" matches what openStream and loadMetadata pass to
				// PathResolver.resolve with groupIdResolver, and the value is the bare item id.
				PathResolver.record(fields[0] + "\t" + fields[2], driveComponents[1] + "\t" + childPath, item.id);
			}
		} catch (Exception e) {
			state = StorageConstants.BIT_31 | (code == 404 ? StorageConstants.BIT_2 : StorageConstants.ERROR_GENERIC);
		}
	}

	// Looks up the item id of a file in a group drive; the key is "groupId\tpath".
	final PathResolver.IdResolver groupIdResolver = new PathResolver.IdResolver() {
		// Splits the key into group id and path, lists the parent folder, and returns the id of
		// the file whose name matches; "g\t/Docs/a.txt" lists "Docs" and looks for "a.txt", while
		// a slash at index 0 lists the root. Only files match, so a folder path resolves to null,
		// as does any failure or exception.
		@Override
		public String resolveId(HashMap<String, String> cache, String logicalKey) {
			if (graphClient == null) {
				return null;
			}
			try {
				String[] keyParts = logicalKey.split("\t");
				GraphRequest listRequest = null;
				String targetName = null;
				// This writes the state of the enclosing entry, not of the resolver.
				state = StorageConstants.BIT_31;
				synchronized (graphClient) {
					int lastSlash = keyParts[1].lastIndexOf('/');
					if (lastSlash == 0) {
						listRequest = new GraphRequest<>("/groups/" + keyParts[0] + "/drive/root/children",
								BaseDriveItemCollectionResponse.class);
					} else {
						listRequest = new GraphRequest<>("/groups/" + keyParts[0] + "/drive/root:/"
								+ GraphRequest.urlEncode(keyParts[1].substring(1, lastSlash)) + ":/children",
								BaseDriveItemCollectionResponse.class);
					}
					targetName = keyParts[1].substring(lastSlash + 1);
					graphClient.execute(listRequest);
				}
				if (listRequest.getValue() == null) {
					return null;
				}
				for (DriveItem item : ((BaseDriveItemCollectionResponse) listRequest.getValue()).value) {
					if (item.file == null || !targetName.equals(item.name)) {
						continue;
					}
					cache.put(logicalKey, item.id);
					return item.id;
				}
			} catch (Exception ex) {
			}
			return null;
		}
	};

	// Resolves a shared path to "driveId\titemId", walking up through parent paths as needed.
	final PathResolver.IdResolver itemIdResolver = new PathResolver.IdResolver() {
		// A key with its last slash at index 0 is looked up at the top level: in the
		// shared-with-me list for FLAG_BIT29, or by matching the share link's own item for
		// FLAG_BIT30. A deeper key resolves its parent first, from the cache or by recursion, so
		// "/A/B/c" needs "/A/B", which needs "/A", and each step is cached. Here files and folders
		// both match, and a key with no slash returns null.
		@Override
		public String resolveId(HashMap<String, String> cache, String logicalKey) {
			if (graphClient == null) {
				return null;
			}
			int lastSlash = logicalKey.lastIndexOf('/');
			if (lastSlash == 0) {
				if ((type & StorageConstants.FLAG_BIT29) != 0) {
					GraphRequest listRequest = new GraphRequest<>("/drive/microsoft.graph.sharedwithme",
							BaseDriveSharedWithMeCollectionResponse.class);
					int code = graphClient.execute(listRequest);
					// Accepts only 2xx codes: integer division maps 204 to 2 and 404 to 4.
					if (code / 100 != 2) {
						return null;
					}
					String targetName = logicalKey.substring(1);
					for (DriveItem item : ((BaseDriveSharedWithMeCollectionResponse) listRequest.getValue()).value) {
						if (item.name.equals(targetName)) {
							cache.put(logicalKey, item.remoteItem.parentReference.driveId + "\t" + item.remoteItem.id);
							return item.remoteItem.parentReference.driveId + "\t" + item.remoteItem.id;
						}
					}
					return null;
				} else if ((type & StorageConstants.FLAG_BIT30) != 0) {
					// Reads the share id from this entry's own path, not from the key, and drops
					// the six-character prefix as listShare does.
					String encodedId = path.split(StorageConstants.RECORD_SEPARATOR)[0].substring(6);
					GraphRequest sharedRequest = new GraphRequest<>("/shares/u!" + encodedId + "/driveitem", DriveItem.class);
					int code = graphClient.load(sharedRequest);
					if (code / 100 != 2) {
						return null;
					}
					if (!((DriveItem) sharedRequest.value).name.equals(logicalKey.substring(1))) {
						return null;
					}
					cache.put(logicalKey, ((DriveItem) sharedRequest.value).parentReference.driveId + "\t"
							+ ((DriveItem) sharedRequest.value).id);
					return ((DriveItem) sharedRequest.value).parentReference.driveId + "\t"
							+ ((DriveItem) sharedRequest.value).id;
				}
			} else if (lastSlash > 0) {
				// Neither shared flag set means this resolver has nothing to look up, so the key
				// falls through to null.
				if ((type & (StorageConstants.FLAG_BIT29 | StorageConstants.FLAG_BIT30)) != 0) {
					String parentKey = logicalKey.substring(0, lastSlash);
					String parentId = cache.get(parentKey);
					if (parentId == null) {
						parentId = resolveId(cache, parentKey);
						if (parentId == null) {
							return null;
						}
					}
					String[] parentParts = parentId.split("\t");
					GraphRequest listRequest = new GraphRequest<>(
							"/drives/" + parentParts[0] + "/items/" + parentParts[1] + "/children",
							BaseDriveSharedWithMeCollectionResponse.class);
					if (graphClient.execute(listRequest) / 100 != 2) {
						return null;
					}
					String targetName = logicalKey.substring(lastSlash + 1);
					for (DriveItem entry : ((BaseDriveSharedWithMeCollectionResponse) listRequest.getValue()).value) {
						if (entry.name.equals(targetName)) {
							cache.put(logicalKey, entry.parentReference.driveId + "\t" + entry.id);
							return entry.parentReference.driveId + "\t" + entry.id;
						}
					}
					return null;
				}
			}
			return null;
		}
	};

	@Override
	public int getKind() {
		return state;
	}

	/**
	 * Splits a fresh array, so forcing the second field to "-" does not change path; the local
	 * file therefore does not depend on that field. Needs at least two fields.
	 */
	@Override
	public File resolveFile(Context context) {
		String[] fields = this.path.split(StorageConstants.RECORD_SEPARATOR);
		fields[1] = "-";
		return StorageUtils.getLocalFile(context, fields);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean saveStream(InputStream inputStream) {
		return true;
	}

	/**
	 * Needs four fields, so a drive root is never deleted. Shared routes resolve ids first, while
	 * the group route uses a path relative to the group drive root without a resolver; the outcome
	 * is graphClient.remove's result.
	 */
	private boolean deleteItem()
	{
		if (!authenticate()) {
			return false;
		}
		state = StorageConstants.BIT_31;
		try {
			GraphRequest request;
			String[] fields = this.path.split(StorageConstants.RECORD_SEPARATOR);
			if (fields.length < 4) {
				return false;
			}
			if ((type & StorageConstants.FLAG_BIT29) != 0 || (type & StorageConstants.FLAG_BIT30) != 0) {
				String key = PathResolver.resolve(fields[0] + "\t" + fields[2], fields[3], itemIdResolver);
				if (key == null) {
					state = StorageConstants.ERROR_GENERIC;
					return false;
				}
				String[] keyParts = key.split("\t");
				request = new GraphRequest<>("/drives/" + keyParts[0] + "/items/" + keyParts[1], null);
			} else if ((type & StorageConstants.FLAG_BIT28) != 0) {
				String[] driveParts = fields[0].split(StorageConstants.UNIT_SEPARATOR);
				request = new GraphRequest<>(
						"/groups/" + driveParts[1] + "/drive/root:/" + GraphRequest.urlEncode(fields[3].substring(1)),
						DriveItem.class);
			} else {
				request = new GraphRequest<>("/me/drive/root:/" + GraphRequest.urlEncode(fields[3].substring(1)), DriveItem.class);
			}
			return graphClient.remove(request);
		} catch (Exception e) {
			state = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
			return false;
		}
	}

	@Override
	public boolean delete()
	{
		// A one-element array lets the anonymous Runnable hand back its result, since captured
		// locals must be effectively final; it stays false if the wait times out.
		final boolean[] success = new boolean[1];
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread invoker = new Thread(new Runnable() {
					public void run()
					{
						success[0] = deleteItem();
					}
				});
				invoker.start();
				invoker.join(StorageConstants.TIMEOUT_LONG_5S);
			} catch (Exception ignored) {
			}
		} else {
			success[0] = deleteItem();
		}
		return success[0];
	}

	/**
	 * With fewer than four fields the entry is a root and returns itself. A slash at index 0
	 * yields the three-field root path, keeping the second field; otherwise the parent path gets
	 * "-", so "/Docs/a.txt" gives "/Docs". The parent is built path-only and loads metadata
	 * lazily.
	 */
	@Override
	public CloudFile getParentEntry() {
		String[] fields = path.split(StorageConstants.RECORD_SEPARATOR);
		if (fields.length < 4)
			return this;
		int pos = fields[3].lastIndexOf('/');
		if (pos == 0) {
			return new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR + fields[1] + StorageConstants.RECORD_SEPARATOR + fields[2], true, activity);
		} else {
			return new OneDriveFile(fields[0] + StorageConstants.RECORD_SEPARATOR
					+ "-" + StorageConstants.RECORD_SEPARATOR + fields[2] + StorageConstants.RECORD_SEPARATOR
					+ fields[3].substring(0, pos), true, activity);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof OneDriveFile)) {
			return false;
		}
		return this.path.equals(((OneDriveFile) other).path);
	}

	@Override
	public void setLength(long newLength) {
		// Changes only the cached value; nothing is sent to the drive.
		this.size = newLength;
	}

	/**
	 * Uses the cached time if set, otherwise tries one load, and returns 0 while the value stays
	 * unknown.
	 */
	@Override
	public long getModifiedTime() {
		if (lastModified != null) {
			return lastModified;
		}
		ensureLoaded();
		if (lastModified != null) {
			return lastModified;
		}
		return 0;
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public List<CloudFile> listEntries(EntryFilter filterParam) {
		final ArrayList<CloudFile> entriesList = new ArrayList<CloudFile>();
		// Final so the worker's Runnable can capture it.
		final String[] fields = this.path.split(StorageConstants.RECORD_SEPARATOR);
		// Network work is moved off the main looper, which Android does not allow to do network
		// I/O. After TIMEOUT_LONG_5S the call returns an empty list, never the list the worker is
		// still filling.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread workerThread = new Thread(new Runnable() {
					public void run() {
						if (fields.length < 4 && ((type & StorageConstants.FLAG_BIT30) != 0)) {
							listShare(fields, entriesList, filterParam);
						} else if ((type & StorageConstants.FLAG_BIT29) != 0 || (type & StorageConstants.FLAG_BIT30) != 0) {
							listSharedWithMe(fields, entriesList, filterParam);
						} else if ((type & StorageConstants.FLAG_BIT28) != 0) {
							listGroupDrive(fields, entriesList, filterParam);
						} else {
							listMyDrive(fields, entriesList, filterParam);
						}
					}
				});
				workerThread.start();
				workerThread.join(StorageConstants.TIMEOUT_LONG_5S);
				if (workerThread.isAlive())
					return new ArrayList<CloudFile>();
			} catch (InterruptedException e) {
			}
		} else {
			// Same routing as in the worker above, where a share root with fewer than four fields
			// is tested before the general shared case; changes must be made in both places.
			if (fields.length < 4 && (type & StorageConstants.FLAG_BIT30) != 0) {
				listShare(fields, entriesList, filterParam);
			} else if ((type & StorageConstants.FLAG_BIT29) != 0 || (type & StorageConstants.FLAG_BIT30) != 0) {
				listSharedWithMe(fields, entriesList, filterParam);
			} else if ((type & StorageConstants.FLAG_BIT28) != 0) {
				listGroupDrive(fields, entriesList, filterParam);
			} else {
				listMyDrive(fields, entriesList, filterParam);
			}
		}
		return entriesList;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	/**
	 * With offset 100 and length 50 a "bytes=100-149" Range is sent; a negative offset or
	 * non-positive length fetches the whole content. The caller owns and must close any stream
	 * returned; null means authentication, resolution or the request failed.
	 */
	@Override
	public InputStream openStream(long offset, long length) {
		if (!authenticate())
			return null;
		state = StorageConstants.BIT_31;
		try {
			GraphRequest request;
			String[] fields = path.split(StorageConstants.RECORD_SEPARATOR);
			synchronized (graphClient) {
				if ((type & StorageConstants.FLAG_BIT29) != 0 || (type & StorageConstants.FLAG_BIT30) != 0) {
					String key = PathResolver.resolve(fields[0] + "\t" + fields[2], fields[3], itemIdResolver);
					if (key == null) {
						state = StorageConstants.ERROR_GENERIC;
						return null;
					}
					String[] keyParts = key.split("\t");
					request = new GraphRequest<>("/drives/" + keyParts[0] + "/items/" + keyParts[1] + "/content", null);
				} else if ((type & StorageConstants.FLAG_BIT28) != 0) {
					String[] driveParts = fields[0].split(StorageConstants.UNIT_SEPARATOR);
					// Group items are read through a pre-signed download URL fetched with a
					// $select query and opened directly, so the Range header goes on that
					// connection rather than on a Graph request.
					String key = PathResolver.resolve(fields[0] + "\t" + fields[2], driveParts[1] + "\t" + fields[3], groupIdResolver);
					if (key == null) {
						return null;
					}
					GraphRequest downloadUrlRequest = new GraphRequest<>(
							"/groups/" + driveParts[1] + "/drive/items/" + key, BaseDownloadUrl.class);
					// Only an exact 200 is accepted here, unlike the 2xx tests elsewhere.
					if (graphClient.fetchWithSelect(downloadUrlRequest, "$select=@microsoft.graph.downloadUrl") == 200) {
						HttpURLConnection conn = (HttpURLConnection) new URL(
								((BaseDownloadUrl) downloadUrlRequest.value).downloadUrl).openConnection();
						if ((offset >= 0) && (length > 0)) {
							conn.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
						}
						conn.setUseCaches(false);
						conn.setDoInput(true);
						if (conn.getResponseCode() / 100 == 2) {
							return conn.getInputStream();
						}
						// A non-2xx download response closes the connection and falls through to
						// null.
						conn.disconnect();
					}
					return null;
				} else {
					request = new GraphRequest<>("/me/drive/root:/" + GraphRequest.urlEncode(fields[3].substring(1)) + ":/content", null);
				}
				if ((offset >= 0) && (length > 0)) {
					request.addHeader("Range", "bytes=" + offset + "-" + (offset + length - 1));
				}
				return graphClient.openStream(request);
			}
		} catch (Exception e) {
			state = StorageConstants.BIT_31 | StorageConstants.ERROR_GENERIC;
			return null;
		}
	}

	/**
	 * Authenticates first, since every branch reads graphClient. Shared routes return the item's
	 * owner display name, or null on any failure; other routes load the account's user and return
	 * "Name(upn)", or "(upn)" when the display name is null.
	 */
	@Override
	public String getSourceUri() {
		String rootPath = this.path;
		String[] fields = rootPath.split(StorageConstants.RECORD_SEPARATOR);
		if (!authenticate()) {
			return null;
		}
		if (this.type == StorageConstants.FLAG_16384) {
			return graphClient.auth.username;
		}
		if ((type & StorageConstants.FLAG_BIT29) != 0 || (type & StorageConstants.FLAG_BIT30) != 0) {
			if (fields.length < 4)
				return null;
			String key = PathResolver.resolve(fields[0] + "\t" + fields[2], fields[3], itemIdResolver);
			if (key == null) {
				state = StorageConstants.ERROR_GENERIC;
				return null;
			}
			String[] keyParts = key.split("\t");
			try {
				GraphRequest request = new GraphRequest<>("/drives/" + keyParts[0] + "/items/" + keyParts[1], DriveItem.class);
				graphClient.load(request);
				return ((DriveItem) request.value).shared.owner.user.displayName;
			} catch (Exception e) {
				return null;
			}
		} else {
			String userPath = "/users/" + AccountHelper.normalizeAccountId(fields[2]);
			GraphRequest userRequest = new GraphRequest<>(userPath, User.class);
			graphClient.load(userRequest);
			if (((User) userRequest.value).displayName != null) {
				return ((User) userRequest.value).displayName + "(" + ((User) userRequest.value).userPrincipalName + ")";
			} else {
				return "(" + ((User) userRequest.value).userPrincipalName + ")";
			}
		}
	}

	@Override
	public boolean isFolder() {
		// Unboxes the field that both constructors set.
		return isFolder;
	}

	@Override
	public void setModifiedTime(long value) {
		this.lastModified = value;
	}

	/**
	 * Returns the text after the last slash of fields[3], so "/Docs/a.txt" gives "a.txt"; a root
	 * path with fewer than four fields gives "".
	 */
	@Override
	public String name() {
		String[] fields = path.split(StorageConstants.RECORD_SEPARATOR);
		if (fields.length < 4)
			return "";
		String filePath = fields[3];
		int pos = filePath.lastIndexOf('/');
		return filePath.substring(pos + 1);
	}

	@Override
	public long size() {
		// Same lazy rule as getModifiedTime: cached value, else one load attempt, else 0.
		if (size != null) {
			return size;
		}
		ensureLoaded();
		if (size != null) {
			return size;
		}
		return 0;
	}

	@Override
	public int type() {
		return type;
	}
}
