// Small working replacement for the Dropbox API v2 service (a remote server that can't be had here),
// serving one local folder as the signed-in account's files: the calls DropboxFile makes (list folder,
// metadata, download with a byte range, delete, shared links, the current account), and the renewal of
// an access token from its refresh token (oauth2/token), which DropboxHelper asks for. A shared link
// "https://www.dropbox.com/s/NAME" is the top-level entry NAME of the folder; nothing is shared with
// the account. The app reaches it when the system property maru.dropbox.url holds its base URL.
package localserver;

import static localserver.Replies.deleteAll;
import static localserver.Replies.sendJson;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxReplacement {
    final File root;
    final String email;
    final HttpServer server;

    public DropboxReplacement(File root, String email) throws IOException {
        this.root = root;
        this.email = email;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/", this::handle);
        server.createContext("/oauth2/token", this::token);
        server.start();
    }

    /** The value for maru.dropbox.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The SDK's requestor with the Dropbox hosts replaced by base. */
    public static HttpRequestor requestor(final String base) {
        final HttpRequestor http = StandardHttpRequestor.INSTANCE;
        return new HttpRequestor() {
            @Override
            public Response doGet(String url, Iterable<Header> headers) throws IOException {
                return http.doGet(url.replaceFirst("^https://[^/]+", base), headers);
            }

            @Override
            public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                return http.startPost(url.replaceFirst("^https://[^/]+", base), headers);
            }

            @Override
            public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                return http.startPut(url.replaceFirst("^https://[^/]+", base), headers);
            }
        };
    }

    static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** The entry of an API path ("" or "/" is the root), or of a path inside a shared link's entry. */
    File resolve(String path, String linkUrl) {
        File base = root;
        if (linkUrl != null)
            base = new File(root, URLDecoder.decode(linkUrl.substring(linkUrl.lastIndexOf('/') + 1), StandardCharsets.UTF_8));
        return path == null || path.isEmpty() || path.equals("/") ? base : new File(base, path);
    }

    String apiPath(File f) {
        return f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    JsonObject metadata(File f) {
        JsonObject m = new JsonObject();
        String p = apiPath(f);
        m.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        m.addProperty("name", f.getName());
        m.addProperty("id", "id:" + Integer.toHexString(p.hashCode()));
        m.addProperty("path_lower", p.toLowerCase(Locale.ROOT));
        m.addProperty("path_display", p);
        if (f.isFile()) {
            m.addProperty("client_modified", time(f.lastModified()));
            m.addProperty("server_modified", time(f.lastModified()));
            m.addProperty("rev", String.format("%016x", f.lastModified()));
            m.addProperty("size", f.length());
        }
        return m;
    }

    JsonObject linkMetadata(File f, String url) {
        JsonObject m = new JsonObject();
        m.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        m.addProperty("url", url);
        m.addProperty("name", f.getName());
        JsonObject permissions = new JsonObject();
        permissions.add("visibility_policies", new JsonArray());
        for (String name : new String[] {"can_revoke", "can_set_expiry", "can_remove_expiry", "can_allow_download",
                "can_disallow_download", "allow_comments", "team_restricts_comments"})
            permissions.addProperty(name, false);
        permissions.addProperty("allow_download", true);
        m.add("link_permissions", permissions);
        if (f.isFile()) {
            m.addProperty("client_modified", time(f.lastModified()));
            m.addProperty("server_modified", time(f.lastModified()));
            m.addProperty("rev", String.format("%016x", f.lastModified()));
            m.addProperty("size", f.length());
        }
        return m;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String endpoint = ex.getRequestURI().getPath().substring(3);
            String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(arg != null ? arg : body.isEmpty() ? "{}" : body);
            JsonObject args = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            String link = args.has("url") ? args.get("url").getAsString() : args.has("shared_link")
                    ? args.getAsJsonObject("shared_link").get("url").getAsString() : null;
            File f = resolve(args.has("path") ? args.get("path").getAsString() : null, link);
            switch (endpoint) {
                case "users/get_current_account":
                    sendJson(ex, 200, account());
                    return;
                case "sharing/list_folders":
                case "sharing/list_received_files":
                    JsonObject none = new JsonObject();
                    none.add("entries", new JsonArray());
                    sendJson(ex, 200, none);
                    return;
            }
            if (!f.exists()) {
                String tag = endpoint.startsWith("sharing/") ? "shared_link_not_found"
                        : endpoint.equals("files/delete_v2") ? "path_lookup" : "path";
                sendJson(ex, 409, error(tag));
                return;
            }
            switch (endpoint) {
                case "files/list_folder":
                case "files/list_folder/continue": {
                    JsonArray entries = new JsonArray();
                    File[] children = f.listFiles();
                    if (children != null)
                        for (File child : children)
                            entries.add(metadata(child));
                    JsonObject result = new JsonObject();
                    result.add("entries", entries);
                    result.addProperty("cursor", "0");
                    result.addProperty("has_more", false);
                    sendJson(ex, 200, result);
                    return;
                }
                case "files/get_metadata":
                    sendJson(ex, 200, metadata(f));
                    return;
                case "sharing/get_shared_link_metadata":
                    sendJson(ex, 200, linkMetadata(f, link));
                    return;
                case "files/delete_v2": {
                    JsonObject result = new JsonObject();
                    result.add("metadata", metadata(f));
                    if (!deleteAll(f)) {
                        sendJson(ex, 409, error("path_write"));
                        return;
                    }
                    sendJson(ex, 200, result);
                    return;
                }
                case "files/download":
                    sendFile(ex, f, metadata(f));
                    return;
                case "sharing/get_shared_link_file":
                    sendFile(ex, f, linkMetadata(f, link));
                    return;
            }
            sendJson(ex, 404, error("not_found"));
        } catch (RuntimeException e) {
            sendJson(ex, 400, error("bad_request"));
        }
    }

    /** A new short-lived access token for a refresh_token grant. */
    void token(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.contains("grant_type=refresh_token") || !body.contains("refresh_token=")) {
            JsonObject e = new JsonObject();
            e.addProperty("error", "invalid_grant");
            sendJson(ex, 400, e);
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("access_token", "renewed-" + System.nanoTime());
        r.addProperty("token_type", "bearer");
        r.addProperty("expires_in", 14400);
        sendJson(ex, 200, r);
    }

    JsonObject account() {
        JsonObject name = new JsonObject();
        name.addProperty("given_name", "Local");
        name.addProperty("surname", "User");
        name.addProperty("familiar_name", "Local");
        name.addProperty("display_name", "Local User");
        name.addProperty("abbreviated_name", "LU");
        JsonObject type = new JsonObject();
        type.addProperty(".tag", "basic");
        JsonObject rootInfo = new JsonObject();
        rootInfo.addProperty(".tag", "user");
        rootInfo.addProperty("root_namespace_id", "1");
        rootInfo.addProperty("home_namespace_id", "1");
        JsonObject a = new JsonObject();
        a.addProperty("account_id", String.format("dbid:%-35s", "local").replace(' ', '0'));
        a.add("name", name);
        a.addProperty("email", email);
        a.addProperty("email_verified", true);
        a.addProperty("disabled", false);
        a.addProperty("locale", "en");
        a.addProperty("referral_link", "https://www.dropbox.com/referrals/local");
        a.addProperty("is_paired", false);
        a.add("account_type", type);
        a.add("root_info", rootInfo);
        return a;
    }

    static JsonObject error(String tag) {
        JsonObject inner = new JsonObject();
        inner.addProperty(".tag", "not_found");
        JsonObject e = new JsonObject();
        e.addProperty(".tag", tag);
        e.add(tag, inner);
        JsonObject r = new JsonObject();
        r.addProperty("error_summary", tag + "/not_found/");
        r.add("error", e);
        return r;
    }

    /** The content or range, with the call's result in the Dropbox-API-Result header. */
    static void sendFile(HttpExchange ex, File f, JsonObject result) throws IOException {
        ex.getResponseHeaders().set("Dropbox-API-Result", result.toString());
        if (!Replies.sendFile(ex, f))
            sendJson(ex, 416, error("range"));
    }
}
