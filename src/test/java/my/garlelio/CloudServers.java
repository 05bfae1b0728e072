package my.garlelio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import localserver.DropboxReplacement;

/**
 * The Dropbox replacement for the cloud tests, started once: the app builds its Dropbox request
 * config once (from maru.dropbox.url), so every test talks to the same address. The address is a
 * small front that passes each request on to the replacement, and that can hold a download after
 * its first bytes, so that a cancel meets a running transfer.
 */
final class CloudServers {
	private CloudServers() {
	}

	static File root;
	static DropboxReplacement dropbox;
	static HttpServer front;
	/** While set, downloads stop after their first 64 KiB until it counts down. */
	static volatile CountDownLatch hold;

	/** The replacement's folder, emptied. */
	static synchronized File dropbox() throws IOException {
		if (dropbox == null) {
			root = Files.createTempDirectory("dropbox").toFile();
			dropbox = new DropboxReplacement(root, "me@localhost");
			front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			front.setExecutor(Executors.newCachedThreadPool());
			front.createContext("/", CloudServers::pass);
			front.start();
			System.setProperty("maru.dropbox.url", "http://127.0.0.1:" + front.getAddress().getPort());
		}
		hold = null;
		for (File f : root.listFiles())
			deleteAll(f);
		return root;
	}

	static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteAll(c);
		f.delete();
	}

	static void pass(HttpExchange ex) throws IOException {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(dropbox.baseUrl() + ex.getRequestURI()).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
				if (!h.getKey().equalsIgnoreCase("Host") && !h.getKey().equalsIgnoreCase("Content-Length")
						&& !h.getKey().equalsIgnoreCase("Connection"))
					for (String v : h.getValue())
						c.addRequestProperty(h.getKey(), v);
			byte[] request = ex.getRequestBody().readAllBytes();
			if (ex.getRequestMethod().equals("POST")) {
				c.setDoOutput(true);
				try (OutputStream o = c.getOutputStream()) {
					o.write(request);
				}
			}
			int code = c.getResponseCode();
			byte[] body;
			try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
				body = in == null ? new byte[0] : in.readAllBytes();
			}
			for (String name : new String[] {"Content-Type", "Dropbox-API-Result"})
				if (c.getHeaderField(name) != null)
					ex.getResponseHeaders().set(name, c.getHeaderField(name));
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			OutputStream out = ex.getResponseBody();
			CountDownLatch h = hold;
			if (h != null && ex.getRequestURI().getPath().endsWith("/download") && body.length > 65536) {
				out.write(body, 0, 65536);
				out.flush();
				h.await();
				out.write(body, 65536, body.length - 65536);
			} else
				out.write(body);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			ex.close();
		}
	}
}
