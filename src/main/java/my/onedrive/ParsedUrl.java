package my.onedrive;

import app.archive.StorageConstants;

/**
 * The fields of a stored storage record. Records are joined by StorageConstants.RECORD_SEPARATOR:
 * <pre>
 * ftp://host[/p]  user  pass  passive  charset  path
 * ssh://host[/p]  user  pass  -  -  path
 * smb://host[:port]/share  user  pass  [path]
 * dav://host[:port][/p]  user  pass  flags(1 https, 2 encode)  certName  certKey  path
 * {dbx,db2,db3}://folder  credential  email  [path]
 * {gdrv,gdr2,gdr3}://folder  token  email  [path]
 * {mso,ms2,ms3,ms5,ms6}://folder  token  userId  [path]
 * </pre>
 * "-" as both user and password means an anonymous login.
 */
public class ParsedUrl {
	/** Server part of field 0 as the screen's host field holds it: "host[/p]" for FTP, SFTP and WebDAV; the bare server for SMB. */
	public String host;
	public int port;
	/** SMB share (and folder below it). */
	public String share;
	public String user;
	public String password;
	public boolean anonymous;
	public boolean passive;
	public String charset;
	/** WebDAV: 1 https, 2 URL encoding. Cloud: the FLAG_BIT27..30 access type of the scheme. */
	public int flags;
	public String certServerName;
	public String certKey;
	/** Cloud: the folder or encoded share link after the scheme. */
	public String folderPath;
	/** Cloud: the credential in field 1. */
	public String token;
	/** Dropbox and Google Drive account. */
	public String email;
	/** OneDrive account id. */
	public String userId;

	public static ParsedUrl parse(String record) {
		if (record == null)
			throw new IllegalArgumentException("no record");
		String[] f = record.split(StorageConstants.RECORD_SEPARATOR, -1);
		int i = f[0].indexOf("://");
		if (i <= 0)
			throw new IllegalArgumentException("no scheme: " + f[0]);
		ParsedUrl u = new ParsedUrl();
		String s = f[0].substring(0, i);
		String rest = f[0].substring(i + 3);
		if (s.equals("ftp") || s.equals("ssh")) {
			need(f, 6);
			u.host = ftpHost(rest);
			u.port = portOf(u.host, s.equals("ftp") ? 21 : 22);
			u.user = f[1];
			u.password = f[2];
			u.passive = Boolean.parseBoolean(f[3]);
			u.charset = f[4];
		} else if (s.equals("smb")) {
			need(f, 3);
			int slash = rest.indexOf('/');
			if (slash <= 0 || slash == rest.length() - 1)
				throw new IllegalArgumentException("no share: " + f[0]);
			String server = rest.substring(0, slash);
			u.share = trimSlash(rest.substring(slash + 1));
			u.port = portOf(server, 445);
			int colon = server.lastIndexOf(':');
			u.host = colon > 0 ? server.substring(0, colon) : server;
			u.user = f[1];
			u.password = f[2];
		} else if (s.equals("dav")) {
			need(f, 7);
			u.host = rest;
			u.flags = Integer.parseInt(f[3]);
			u.port = portOf(u.host, (u.flags & 1) != 0 ? 443 : 80);
			u.user = f[1];
			u.password = f[2];
			u.certServerName = f[4];
			u.certKey = f[5];
		} else if (s.equals("dbx") || s.equals("db2") || s.equals("db3")
				|| s.equals("gdrv") || s.equals("gdr2") || s.equals("gdr3")) {
			need(f, 3);
			u.folderPath = rest;
			u.token = f[1];
			u.email = f[2];
			u.flags = s.endsWith("2") ? StorageConstants.FLAG_BIT29
					: s.endsWith("3") ? StorageConstants.FLAG_BIT30 : 0;
		} else if (s.equals("mso") || s.equals("ms2") || s.equals("ms3") || s.equals("ms5") || s.equals("ms6")) {
			need(f, 3);
			u.folderPath = rest;
			u.token = f[1];
			u.userId = f[2];
			u.flags = s.equals("ms2") ? StorageConstants.FLAG_BIT29
					: s.equals("ms3") ? StorageConstants.FLAG_BIT30
					: s.equals("ms5") ? StorageConstants.FLAG_BIT27
					: s.equals("ms6") ? StorageConstants.FLAG_BIT28 : 0;
		} else
			throw new IllegalArgumentException("unknown scheme: " + s);
		if (u.host != null && u.host.length() == 0)
			throw new IllegalArgumentException("no host");
		u.anonymous = "-".equals(u.user) && "-".equals(u.password);
		return u;
	}

	private static void need(String[] f, int n) {
		if (f.length < n)
			throw new IllegalArgumentException("record has " + f.length + " fields, needs " + n);
	}

	// the FTP and SFTP screens store a host typed without a path ("h", "/h") with a '/' appended
	private static String ftpHost(String rest) {
		String h = trimSlash(rest);
		return h.indexOf('/') > 0 ? rest : h;
	}

	private static String trimSlash(String s) {
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	// ":port" after the server name, before any '/'
	private static int portOf(String hostPart, int defaultPort) {
		int slash = hostPart.indexOf('/');
		String server = slash >= 0 ? hostPart.substring(0, slash) : hostPart;
		int colon = server.lastIndexOf(':');
		if (colon < 0 || server.indexOf(']') > colon)
			return defaultPort;
		int port = Integer.parseInt(server.substring(colon + 1));
		if (port <= 0 || port > 65535)
			throw new IllegalArgumentException("bad port " + port);
		return port;
	}
}
