// Small working replacement for the Google Drive API v3 service (a remote server that can't be had here),
// serving one local folder as the signed-in account's "My Drive": the calls RemoteStorage makes through the
// Drive client (files.list with q, fields and pageToken; files.get for metadata, and alt=media with a byte
// range; files.create of folders and empty files; files.update with content, as a media, multipart or
// resumable upload; files.delete). "root" is the folder itself; any other id is the base64url form of the
// item's relative path, so ids stay the same across runs. Nothing is in the trash and nothing is shared
// with the account (sharedWithMe = true matches nothing). The app reaches it when the system property
// maru.drive.url holds baseUrl().
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class GoogleDriveReplacement {
    static final String FOLDER = "application/vnd.google-apps.folder";

    final File root;
    final String email;
    final HttpServer server;
    /** Mime types given on create or update, by id; others are guessed from the name. */
    final Map<String, String> mimeTypes = new ConcurrentHashMap<>();
    /** Open resumable uploads by upload_id: the target id (null to create), metadata, fields, part file. */
    final Map<String, Object[]> uploads = new ConcurrentHashMap<>();

    public GoogleDriveReplacement(File root, String email) throws IOException {
        this.root = root;
        this.email = email;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for maru.drive.url (the client's root URL). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    String id(File f) {
        String rel = f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
        return rel.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    /** The item of an id, or null when the id names none. */
    File file(String id) {
        if (id.equals("root"))
            return root;
        try {
            String rel = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
            if (!rel.startsWith("/") || Arrays.asList(rel.split("/")).contains(".."))
                return null;
            File f = new File(root, rel);
            return f.exists() ? f : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    String mimeType(File f) {
        if (f.isDirectory())
            return FOLDER;
        String type = mimeTypes.get(id(f));
        if (type == null)
            type = URLConnection.guessContentTypeFromName(f.getName());
        return type != null ? type : "application/octet-stream";
    }

    static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    JsonObject metadata(File f) {
        JsonObject m = new JsonObject();
        m.addProperty("kind", "drive#file");
        m.addProperty("id", id(f));
        m.addProperty("name", f.equals(root) ? "My Drive" : f.getName());
        m.addProperty("mimeType", mimeType(f));
        if (!f.equals(root)) {
            JsonArray parents = new JsonArray();
            parents.add(id(f.getParentFile()));
            m.add("parents", parents);
        }
        m.addProperty("trashed", false);
        m.addProperty("modifiedTime", time(f.lastModified()));
        if (f.isFile())
            m.addProperty("size", String.valueOf(f.length()));
        JsonObject owner = new JsonObject();
        owner.addProperty("kind", "drive#user");
        owner.addProperty("displayName", email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')));
        owner.addProperty("emailAddress", email);
        owner.addProperty("me", true);
        JsonArray owners = new JsonArray();
        owners.add(owner);
        m.add("owners", owners);
        return m;
    }

    /** Keeps the members a fields mask ("a, b(c, d)") names; "*" or no mask keeps all. */
    static JsonElement select(JsonElement e, String mask) {
        if (mask == null || mask.trim().equals("*") || e.isJsonPrimitive())
            return e;
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(select(x, mask)));
            return a;
        }
        JsonObject in = e.getAsJsonObject(), out = new JsonObject();
        int depth = 0, start = 0;
        for (int i = 0; i <= mask.length(); i++) {
            char c = i < mask.length() ? mask.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c != ',' || depth > 0)
                continue;
            String part = mask.substring(start, i).trim();
            start = i + 1;
            int open = part.indexOf('(');
            String name = open < 0 ? part : part.substring(0, open).trim();
            if (in.has(name))
                out.add(name, open < 0 ? in.get(name) : select(in.get(name), part.substring(open + 1, part.length() - 1)));
        }
        return out;
    }

    /** The items a q expression of terms joined by "and" matches, sorted by name. */
    List<File> query(String q) {
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < q.length(); ) {
            char c = q.charAt(i);
            StringBuilder token = new StringBuilder();
            if (c == ' ') {
                i++;
                continue;
            } else if (c == '\'') {
                token.append('\'');
                for (i++; q.charAt(i) != '\''; i++)
                    token.append(q.charAt(q.charAt(i) == '\\' ? ++i : i));
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                while (i < q.length() && "=!<>".indexOf(q.charAt(i)) >= 0)
                    token.append(q.charAt(i++));
            } else {
                while (i < q.length() && " '=!<>".indexOf(q.charAt(i)) < 0)
                    token.append(q.charAt(i++));
            }
            tokens.add(token.toString());
        }
        File parent = null;
        List<Predicate<File>> tests = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i += 4) {
            if (i > 0 && !tokens.get(i - 1).equalsIgnoreCase("and"))
                throw new IllegalArgumentException(q);
            String a = tokens.get(i), op = tokens.get(i + 1), b = tokens.get(i + 2);
            if (op.equals("in") && b.equals("parents") && a.startsWith("'")) {
                parent = file(a.substring(1));
                if (parent == null || !parent.isDirectory())
                    return new ArrayList<>();
                continue;
            }
            boolean equal = op.equals("=");
            if (!equal && !op.equals("!="))
                throw new IllegalArgumentException(q);
            Predicate<File> test;
            if (a.equals("name") && b.startsWith("'"))
                test = f -> f.getName().equals(b.substring(1));
            else if (a.equals("mimeType") && b.startsWith("'"))
                test = f -> mimeType(f).equals(b.substring(1));
            else if ((a.equals("trashed") || a.equals("sharedWithMe")) && (b.equals("true") || b.equals("false")))
                test = f -> b.equals("false");
            else
                throw new IllegalArgumentException(q);
            tests.add(equal ? test : test.negate());
        }
        try (Stream<java.nio.file.Path> items = parent != null ? Files.list(parent.toPath()) : Files.walk(root.toPath()).skip(1)) {
            return items.map(java.nio.file.Path::toFile).filter(f -> tests.stream().allMatch(t -> t.test(f)))
                    .sorted((x, y) -> x.getName().compareTo(y.getName())).collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> p = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return p;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : ex.getRequestMethod();
            String fields = p.get("fields");
            boolean upload = path.startsWith("/upload/");
            if (upload || path.startsWith("/download/"))
                path = path.substring(upload ? 7 : 9);
            if (!path.startsWith("/drive/v3/files")) {
                sendJson(ex, 404, error(404, "notFound", "Not found"));
                return;
            }
            String id = path.length() > 16 ? path.substring(16) : null;
            File f = id == null ? null : file(id);
            if (id != null && f == null) {
                sendJson(ex, 404, error(404, "notFound", "File not found: " + id + "."));
                return;
            }
            if (upload && p.containsKey("upload_id")) {
                resumeUpload(ex, p.get("upload_id"));
                return;
            }
            if (id == null && method.equals("GET")) {
                List<File> found = query(p.getOrDefault("q", "trashed = false"));
                int from = p.containsKey("pageToken") ? Integer.parseInt(p.get("pageToken")) : 0;
                int size = Math.min(1000, Integer.parseInt(p.getOrDefault("pageSize", "100")));
                JsonArray files = new JsonArray();
                for (int i = from; i < Math.min(found.size(), from + size); i++)
                    files.add(metadata(found.get(i)));
                JsonObject result = new JsonObject();
                result.addProperty("kind", "drive#fileList");
                if (from + size < found.size())
                    result.addProperty("nextPageToken", String.valueOf(from + size));
                result.addProperty("incompleteSearch", false);
                result.add("files", files);
                sendJson(ex, 200, select(result, fields != null ? fields : "kind, nextPageToken, incompleteSearch, files(kind, id, name, mimeType)"));
                return;
            }
            if (fields == null)
                fields = "kind, id, name, mimeType";
            if (method.equals("GET")) {
                if ("media".equals(p.get("alt"))) {
                    if (f.isDirectory())
                        sendJson(ex, 403, error(403, "fileNotDownloadable", "Only files with binary content can be downloaded."));
                    else
                        sendFile(ex, f);
                } else
                    sendJson(ex, 200, select(metadata(f), fields));
                return;
            }
            if (method.equals("DELETE")) {
                if (f.equals(root) || !deleteAll(f)) {
                    sendJson(ex, 403, error(403, "insufficientFilePermissions", "The file can not be deleted."));
                    return;
                }
                ex.sendResponseHeaders(204, -1);
                ex.close();
                return;
            }
            byte[] body = body(ex);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String uploadType = upload ? p.getOrDefault("uploadType", "media") : null;
            JsonObject meta = new JsonObject();
            byte[] content = null;
            if ("multipart".equals(uploadType) || (uploadType == null || uploadType.equals("resumable")) && body.length > 0) {
                String[] parts = "multipart".equals(uploadType) ? multipart(body, type) : new String[] {new String(body, StandardCharsets.UTF_8)};
                meta = JsonParser.parseString(parts[0]).getAsJsonObject();
                if (parts.length > 1)
                    content = parts[1].getBytes(StandardCharsets.ISO_8859_1);
            } else if ("media".equals(uploadType))
                content = body;
            if ("resumable".equals(uploadType)) {
                String key = UUID.randomUUID().toString().replace("-", "");
                File part = File.createTempFile("drive-upload", null);
                uploads.put(key, new Object[] {id, meta, fields, part});
                ex.getResponseHeaders().set("Location", baseUrl() + "upload/drive/v3/files" + (id == null ? "" : "/" + id)
                        + "?uploadType=resumable&upload_id=" + key);
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            if (method.equals("POST") && id == null)
                f = create(meta);
            else if (!method.equals("PATCH") || f.isDirectory() && content != null) {
                sendJson(ex, 400, error(400, "badRequest", "Bad Request"));
                return;
            }
            if (f == null) {
                sendJson(ex, 400, error(400, "invalid", "The file can not be made."));
                return;
            }
            if (content != null) {
                File part = File.createTempFile("drive-upload", null);
                Files.write(part.toPath(), content);
                Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            sendJson(ex, 200, select(apply(f, meta), fields));
        } catch (RuntimeException e) {
            sendJson(ex, 400, error(400, "invalid", "Invalid Value"));
        }
    }

    /** Makes the folder or empty file meta names in its first parent (the root when none); null when it can't. */
    File create(JsonObject meta) throws IOException {
        String name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
        File parent = file(meta.has("parents") ? meta.getAsJsonArray("parents").get(0).getAsString() : "root");
        if (parent == null || !parent.isDirectory() || name.contains("/") || name.equals(".") || name.equals(".."))
            return null;
        File f = new File(parent, name);
        boolean folder = meta.has("mimeType") && meta.get("mimeType").getAsString().equals(FOLDER);
        return (folder ? f.mkdir() : f.createNewFile()) ? f : null;
    }

    /** Takes mimeType and modifiedTime from meta; the file's metadata. */
    JsonObject apply(File f, JsonObject meta) {
        if (meta.has("mimeType") && !f.isDirectory())
            mimeTypes.put(id(f), meta.get("mimeType").getAsString());
        if (meta.has("modifiedTime"))
            f.setLastModified(OffsetDateTime.parse(meta.get("modifiedTime").getAsString()).toInstant().toEpochMilli());
        return metadata(f);
    }

    /** One PUT of a resumable upload: "Content-Range: bytes a-b/total" (or "bytes * /total"). */
    void resumeUpload(HttpExchange ex, String key) throws IOException {
        Object[] u = uploads.get(key);
        if (u == null) {
            sendJson(ex, 404, error(404, "notFound", "No such upload."));
            return;
        }
        File part = (File) u[3];
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String[] r = range.substring(6).split("/");
        long total = r[1].equals("*") ? -1 : Long.parseLong(r[1]);
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            if (!r[0].equals("*"))
                out.seek(Long.parseLong(r[0].split("-")[0]));
            out.write(body(ex));
        }
        if (part.length() != total) {
            if (part.length() > 0)
                ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            ex.sendResponseHeaders(308, -1);
            ex.close();
            return;
        }
        uploads.remove(key);
        File f = u[0] == null ? create((JsonObject) u[1]) : file((String) u[0]);
        if (f == null || f.isDirectory()) {
            part.delete();
            sendJson(ex, 400, error(400, "invalid", "The file can not be written."));
            return;
        }
        Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        sendJson(ex, 200, select(apply(f, (JsonObject) u[1]), (String) u[2]));
    }

    /** The parts of a multipart/related body, as ISO-8859-1 text (the bytes kept as they are). */
    static String[] multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<String> parts = new ArrayList<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0)
                parts.add(part.substring(start + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()));
        }
        if (!parts.isEmpty())
            parts.set(0, new String(parts.get(0).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        return parts.toArray(new String[0]);
    }

    /** The request body, unpacked when the client sent it gzip-encoded. */
    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        return ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
    }

    static JsonObject error(int code, String reason, String message) {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        e.add("errors", errors);
        JsonObject r = new JsonObject();
        r.add("error", e);
        return r;
    }

    static boolean deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                deleteAll(child);
        return f.delete();
    }

    static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** The content, or the part a "Range: bytes=a-b" header asks for (206). */
    static void sendFile(HttpExchange ex, File f) throws IOException {
        long start = 0, end = f.length() - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-", 2);
            start = Long.parseLong(ab[0]);
            if (!ab[1].isEmpty())
                end = Math.min(end, Long.parseLong(ab[1]));
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + f.length());
                sendJson(ex, 416, error(416, "requestedRangeNotSatisfiable", "Request range not satisfiable"));
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + f.length());
        }
        long length = Math.max(0, end - start + 1);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            while (length > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0)
                    break;
                out.write(buf, 0, n);
                length -= n;
            }
        }
    }
}
