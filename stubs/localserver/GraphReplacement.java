// Small working replacement for the Microsoft Graph v1.0 service (a remote server that can't be had here),
// serving one local folder as the signed-in account's OneDrive: the calls OneDriveFile and AccountHelper
// make through GraphClient (an item or its children by path under the root or by drive and item id, content
// with a byte range, delete, the item behind a share link, /me, /users/{id}, /me/joinedTeams). Item ids are
// "root" and the base64url form of the item's relative path. A share link "https://1drv.ms/.../NAME" is the
// top-level entry NAME of the folder; nothing is shared with the account, it is in no team and no group is
// found. Every file item carries @microsoft.graph.downloadUrl, a URL this server also serves. The app
// reaches it when the system property maru.graph.url holds baseUrl().
package localserver;

import static localserver.Replies.deleteAll;
import static localserver.Replies.sendJson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GraphReplacement {
    /** The account's drive id. */
    static final String DRIVE = "b!local";
    /** An item by drive (group 1, null for the account's) and path (group 2) or id (group 3); then what of it. */
    static final Pattern ITEM = Pattern.compile("(?:/me/drive|/drives/([^/]+))/(?:root(?::([^:]*):?)?|items/([^/]+))(/children|/content)?");

    final File root;
    final String email;
    final HttpServer server;

    public GraphReplacement(File root, String email) throws IOException {
        this.root = root;
        this.email = email;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1.0/", this::handle);
        server.createContext("/download/", this::download);
        server.start();
    }

    /** The value for maru.graph.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0";
    }

    public void stop() {
        server.stop(0);
    }

    String id(File f) {
        String rel = f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
        return rel.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    /** The item of a relative path, or null when there is none. */
    File file(String rel) {
        if (Arrays.asList(rel.split("/")).contains(".."))
            return null;
        File f = rel.isEmpty() || rel.equals("/") ? root : new File(root, rel);
        return f.exists() ? f : null;
    }

    File fileOfId(String id) {
        try {
            return file(id.equals("root") ? "" : new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    String path(File f) {
        return f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    JsonObject item(File f) throws IOException {
        JsonObject m = new JsonObject();
        m.addProperty("id", id(f));
        m.addProperty("name", f.equals(root) ? "root" : f.getName());
        m.addProperty("createdDateTime", Instant.ofEpochMilli(f.lastModified()).toString());
        m.addProperty("lastModifiedDateTime", Instant.ofEpochMilli(f.lastModified()).toString());
        JsonObject kind = new JsonObject();
        if (f.isDirectory()) {
            String[] children = f.list();
            kind.addProperty("childCount", children == null ? 0 : children.length);
            try (Stream<Path> all = Files.walk(f.toPath())) {
                m.addProperty("size", all.filter(Files::isRegularFile).mapToLong(x -> x.toFile().length()).sum());
            }
            m.add("folder", kind);
        } else {
            String type = URLConnection.guessContentTypeFromName(f.getName());
            kind.addProperty("mimeType", type != null ? type : "application/octet-stream");
            m.addProperty("size", f.length());
            m.add("file", kind);
            m.addProperty("@microsoft.graph.downloadUrl", baseUrl().replace("/v1.0", "/download/") + id(f));
        }
        JsonObject parent = new JsonObject();
        parent.addProperty("driveId", DRIVE);
        parent.addProperty("driveType", "personal");
        if (!f.equals(root)) {
            parent.addProperty("id", id(f.getParentFile()));
            parent.addProperty("path", "/drive/root:" + path(f.getParentFile()));
        }
        m.add("parentReference", parent);
        return m;
    }

    /** Keeps the members $select names ("a,b"), or all without one. */
    static JsonObject select(JsonObject item, String names) {
        if (names == null)
            return item;
        JsonObject out = new JsonObject();
        for (String name : names.split(","))
            if (item.has(name.trim()))
                out.add(name.trim(), item.get(name.trim()));
        return out;
    }

    JsonObject user() {
        JsonObject u = new JsonObject();
        u.addProperty("id", "local");
        u.addProperty("displayName", email.replaceAll("@.*", ""));
        u.addProperty("userPrincipalName", email);
        u.addProperty("mail", email);
        return u;
    }

    static JsonObject collection(JsonArray value) {
        JsonObject c = new JsonObject();
        c.add("value", value);
        return c;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring(5);
            Map<String, String> p = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&"))
                if (pair.indexOf('=') > 0)
                    p.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
            boolean get = ex.getRequestMethod().equals("GET");
            if (path.startsWith("/drive/") || path.equals("/drive"))
                path = "/me" + path;
            if (get && (path.equals("/me") || path.startsWith("/users/"))) {
                // The directory holds just the account, so every user id names it.
                sendJson(ex, 200, select(user(), p.get("$select")));
                return;
            }
            if (get && (path.equals("/me/joinedTeams") || path.matches("(?i)/me/drive/(microsoft\\.graph\\.)?sharedWithMe(\\(\\))?"))) {
                sendJson(ex, 200, collection(new JsonArray()));
                return;
            }
            File f;
            String part = null;
            Matcher m = ITEM.matcher(path);
            if (path.matches("/shares/u![\\w-]+/(?i:driveItem)")) {
                String url = new String(Base64.getUrlDecoder().decode(path.substring(10, path.lastIndexOf('/'))), StandardCharsets.UTF_8);
                url = url.replaceAll("[?#].*", "").replaceAll("/+$", "");
                f = url.contains("/") ? file("/" + decode(url.substring(url.lastIndexOf('/') + 1))) : null;
            } else if (m.matches() && (m.group(1) == null || m.group(1).equals(DRIVE))) {
                f = m.group(3) != null ? fileOfId(decode(m.group(3))) : file(m.group(2) == null ? "" : decode(m.group(2)));
                part = m.group(4);
            } else {
                fail(ex, 404, "itemNotFound", "The resource could not be found.");
                return;
            }
            if (f == null) {
                fail(ex, 404, "itemNotFound", "The resource could not be found.");
                return;
            }
            if (ex.getRequestMethod().equals("DELETE") && part == null) {
                if (f.equals(root) || !deleteAll(f)) {
                    fail(ex, 403, "accessDenied", "The item can not be deleted.");
                    return;
                }
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else if (!get)
                fail(ex, 405, "invalidRequest", "The method is not allowed here.");
            else if (part == null)
                sendJson(ex, 200, select(item(f), p.get("$select")));
            else if (part.equals("/content"))
                sendFile(ex, f);
            else if (!f.isDirectory())
                fail(ex, 400, "invalidRequest", "The item is not a folder.");
            else {
                // $top entries from $skiptoken on, with a link to the next page when more are left.
                File[] children = f.listFiles();
                Arrays.sort(children, Comparator.comparing(File::getName));
                int from = Integer.parseInt(p.getOrDefault("$skiptoken", "0"));
                long top = Math.min(Long.parseLong(p.getOrDefault("$top", "200")), Integer.MAX_VALUE);
                JsonArray value = new JsonArray();
                for (int i = from; i < children.length && i - from < top; i++)
                    value.add(select(item(children[i]), p.get("$select")));
                JsonObject result = collection(value);
                if (from + top < children.length)
                    result.addProperty("@odata.nextLink", baseUrl() + path + "?" + (query == null ? "" : query.replaceAll("&?\\$skiptoken=[^&]*", "") + "&")
                            + "$skiptoken=" + (from + top));
                sendJson(ex, 200, result);
            }
        } catch (RuntimeException e) {
            fail(ex, 400, "invalidRequest", "Invalid request.");
        }
    }

    /** The target of a @microsoft.graph.downloadUrl: the content of an item, by id. */
    void download(HttpExchange ex) throws IOException {
        File f = fileOfId(ex.getRequestURI().getPath().substring(10));
        if (f == null || !f.isFile())
            fail(ex, 404, "itemNotFound", "The resource could not be found.");
        else
            sendFile(ex, f);
    }

    static void fail(HttpExchange ex, int code, String errorCode, String message) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("code", errorCode);
        e.addProperty("message", message);
        JsonObject r = new JsonObject();
        r.add("error", e);
        sendJson(ex, code, r);
    }

    /** The content or range; a folder has none. */
    static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f.isDirectory())
            fail(ex, 400, "invalidRequest", "The item is a folder.");
        else if (!Replies.sendFile(ex, f))
            fail(ex, 416, "invalidRange", "The range can not be satisfied.");
    }
}
