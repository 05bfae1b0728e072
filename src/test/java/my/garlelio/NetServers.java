package my.garlelio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.authenticator.DigestAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

/**
 * Real servers on 127.0.0.1 serving a test's folder: FTP (Apache FtpServer), SFTP (Apache MINA
 * sshd), WebDAV (Tomcat's WebdavServlet with Basic or Digest, optionally https) in this JVM, and
 * SMB (Samba's smbd, a process with its config in a temp folder). Ports are chosen free.
 */
final class NetServers {
	private NetServers() {
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	static FtpServer ftp(File root, int port, String user, String password) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(root.getAbsolutePath());
		u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(u);
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	static SshServer sftp(File root, File work, String user, String password) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(work, "hostkey").toPath()));
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		return sshd;
	}

	/** Samba serving root as share "data" to the current user; stop with {@link #stop(Process)}. */
	static Process smbd(File root, File work, int port, String password) throws Exception {
		String user = System.getProperty("user.name");
		for (String d : new String[] {"private", "lock", "state", "cache", "pid", "ncalrpc"})
			new File(work, d).mkdirs();
		String w = work.getAbsolutePath();
		File conf = new File(work, "smb.conf");
		Files.write(conf.toPath(), ("[global]\n" + "workgroup = WORKGROUP\n" + "interfaces = 127.0.0.1\n"
				+ "bind interfaces only = yes\n" + "smb ports = " + port + "\n" + "server min protocol = SMB2_02\n"
				+ "private dir = " + w + "/private\n" + "lock directory = " + w + "/lock\n" + "state directory = " + w
				+ "/state\n" + "cache directory = " + w + "/cache\n" + "pid directory = " + w + "/pid\n"
				+ "ncalrpc dir = " + w + "/ncalrpc\n" + "log file = " + w + "/smb.log\n" + "disable netbios = yes\n"
				+ "map to guest = Bad User\n" + "passdb backend = tdbsam\n" + "server role = standalone server\n"
				+ "load printers = no\n" + "[data]\n" + "path = " + root.getAbsolutePath() + "\n" + "read only = no\n"
				+ "guest ok = no\n").getBytes(StandardCharsets.UTF_8));
		Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", user)
				.redirectErrorStream(true).redirectOutput(new File(work, "smbpasswd.log")).start();
		try (OutputStream in = add.getOutputStream()) {
			in.write((password + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
		}
		if (!add.waitFor(30, TimeUnit.SECONDS) || add.exitValue() != 0)
			throw new IOException("smbpasswd failed: " + new String(Files.readAllBytes(new File(work, "smbpasswd.log").toPath())));
		// its own session: smbd signals its whole process group when it ends
		Process smbd = new ProcessBuilder("setsid", smbdPath(), "-F", "--no-process-group", "-s", conf.getPath())
				.redirectErrorStream(true).redirectOutput(new File(work, "smbd.out")).start();
		long end = System.currentTimeMillis() + 30000;
		while (!listening(port)) {
			if (!smbd.isAlive() || System.currentTimeMillis() > end) {
				stop(smbd);
				throw new IOException("smbd did not start: " + new String(Files.readAllBytes(new File(work, "smbd.out").toPath())));
			}
			Thread.sleep(100);
		}
		return smbd;
	}

	private static String smbdPath() {
		return new File("/usr/sbin/smbd").exists() ? "/usr/sbin/smbd" : "smbd";
	}

	static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void stop(Process p) {
		if (p == null)
			return;
		p.descendants().forEach(ProcessHandle::destroy);
		p.destroy();
		try {
			if (!p.waitFor(10, TimeUnit.SECONDS))
				p.destroyForcibly();
		} catch (InterruptedException e) {
			p.destroyForcibly();
		}
	}

	/** A self-signed certificate for 127.0.0.1 in work/dav.p12 (password "secret") and work/dav.pem. */
	static File certificate(File work) throws Exception {
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		File store = new File(work, "dav.p12");
		File pem = new File(work, "dav.pem");
		run(work, keytool, "-genkeypair", "-alias", "dav", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
				store.getPath(), "-storepass", "secret", "-keypass", "secret");
		run(work, keytool, "-exportcert", "-rfc", "-alias", "dav", "-keystore", store.getPath(), "-storepass",
				"secret", "-file", pem.getPath());
		return pem;
	}

	private static void run(File work, String... command) throws Exception {
		File log = new File(work, "keytool.log");
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
			throw new IOException(command[1] + " failed: " + new String(Files.readAllBytes(log.toPath())));
	}

	/**
	 * Tomcat's WebdavServlet over root behind "BASIC" or "DIGEST" login of user/password; with a
	 * keystore it also listens for https. Ports: connectors 0 (http) and 1 (https). The Digest one
	 * redirects a folder asked without its trailing slash, as Apache does.
	 */
	static Tomcat dav(File root, File work, String method, String user, String password, File keystore) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(work.getAbsolutePath());
		Connector http = new Connector();
		http.setPort(0);
		http.setProperty("address", "127.0.0.1");
		tomcat.setConnector(http);
		if (keystore != null) {
			Connector https = new Connector();
			https.setPort(0);
			https.setProperty("address", "127.0.0.1");
			https.setSecure(true);
			https.setScheme("https");
			https.setProperty("SSLEnabled", "true");
			SSLHostConfig ssl = new SSLHostConfig();
			SSLHostConfigCertificate cert = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.RSA);
			cert.setCertificateKeystoreFile(keystore.getAbsolutePath());
			cert.setCertificateKeystorePassword("secret");
			cert.setCertificateKeystoreType("PKCS12");
			ssl.addCertificate(cert);
			https.addSslHostConfig(ssl);
			tomcat.getService().addConnector(https);
		}
		Context ctx = tomcat.addContext("", root.getAbsolutePath());
		Wrapper servlet = Tomcat.addServlet(ctx, "dav", new WebdavServlet());
		servlet.addInitParameter("readonly", "false");
		servlet.addInitParameter("listings", "true");
		servlet.setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/*", "dav");
		if ("DIGEST".equals(method)) {
			// as Apache's mod_dir, after the login: a folder asked without its slash is redirected
			FilterDef slash = new FilterDef();
			slash.setFilterName("slash");
			slash.setFilter(new Filter() {
				@Override
				public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
					String uri = ((HttpServletRequest) req).getRequestURI();
					if (!uri.endsWith("/") && new File(root, URLDecoder.decode(uri, "UTF-8")).isDirectory()) {
						((HttpServletResponse) res).setStatus(301);
						((HttpServletResponse) res).setHeader("Location", uri + "/");
						return;
					}
					chain.doFilter(req, res);
				}
			});
			ctx.addFilterDef(slash);
			FilterMap all = new FilterMap();
			all.setFilterName("slash");
			all.addURLPattern("/*");
			ctx.addFilterMap(all);
		}
		LoginConfig login = new LoginConfig();
		login.setAuthMethod(method);
		login.setRealmName("dav");
		ctx.setLoginConfig(login);
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addAuthRole("user");
		SecurityCollection all = new SecurityCollection();
		all.addPattern("/*");
		constraint.addCollection(all);
		ctx.addConstraint(constraint);
		ctx.addSecurityRole("user");
		AuthenticatorBase auth;
		if ("DIGEST".equals(method)) {
			DigestAuthenticator digest = new DigestAuthenticator();
			digest.setAlgorithms("MD5");
			auth = digest;
		} else {
			auth = new BasicAuthenticator();
		}
		ctx.getPipeline().addValve(auth);
		ctx.setRealm(new RealmBase() {
			@Override
			protected String getPassword(String name) {
				return user.equals(name) ? password : null;
			}

			@Override
			protected Principal getPrincipal(String name) {
				return user.equals(name) ? new GenericPrincipal(name, List.of("user")) : null;
			}
		});
		tomcat.start();
		return tomcat;
	}

	static int port(Tomcat tomcat, int connector) {
		return tomcat.getService().findConnectors()[connector].getLocalPort();
	}
}
