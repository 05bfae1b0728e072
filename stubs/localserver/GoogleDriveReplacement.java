// Small working replacement for the Google Drive API v3 service (a remote server that can't be had here),
// serving one local folder as the signed-in account's "My Drive": the calls RemoteStorage makes through the
// Drive client (files.list with q, fields and pageToken; files.get for metadata, and alt=media with a byte
// range; files.create of folders and empty files; files.update with content, as a media, multipart or
// resumable upload; files.delete). "root" is the folder itself; any other id is the base64url form of the
// item's relative path, so ids stay the same across runs. Nothing is in the trash and nothing is shared
// with the account (sharedWithMe = true matches nothing). The app reaches it when the system property
// maru.drive.url holds baseUrl().
package localserver;

import static localserver.Replies.deleteAll;
import static localserver.Replies.sendJson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
    /** Open resumable uploads by upload_id: the target id (null to create), metadata, fields, bytes so far. */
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
        String type = f.isDirectory() ? FOLDER : mimeTypes.getOrDefault(id(f), URLConnection.guessContentTypeFromName(f.getName()));
        return type != null ? type : "application/octet-stream";
    }

    JsonObject metadata(File f) {
        JsonObject m = new JsonObject();
        m.addProperty("kind", "drive#file");
        m.addProperty("id", id(f));
        m.addProperty("name", f.equals(root) ? "My Drive" : f.getName());
        m.addProperty("mimeType", mimeType(f));
        if (!f.equals(root))
            m.add("parents", JsonParser.parseString("[\"" + id(f.getParentFile()) + "\"]"));
        m.addProperty("trashed", false);
        m.addProperty("modifiedTime", Instant.ofEpochMilli(f.lastModified()).toString());
        if (f.isFile())
            m.addProperty("size", String.valueOf(f.length()));
        m.add("owners", JsonParser.parseString(String.format("[{\"kind\": \"drive#user\", \"displayName\": %s, \"emailAddress\": %s, \"me\": true}]",
                new JsonPrimitive(email.replaceAll("@.*", "")), new JsonPrimitive(email))));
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
        Matcher m = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|[=!<>]+|[^\\s'=!<>]+").matcher(q);
        while (m.find())
            tokens.add(m.group(1) != null ? "'" + m.group(1).replaceAll("\\\\(.)", "$1") : m.group());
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
            Predicate<File> test = a.equals("name") && b.startsWith("'") ? f -> f.getName().equals(b.substring(1))
                    : a.equals("mimeType") && b.startsWith("'") ? f -> mimeType(f).equals(b.substring(1))
                    : a.matches("trashed|sharedWithMe") && b.matches("true|false") ? f -> b.equals("false") : null;
            if (test == null || !op.matches("!?="))
                throw new IllegalArgumentException(q);
            tests.add(op.equals("=") ? test : test.negate());
        }
        try (Stream<java.nio.file.Path> items = parent != null ? Files.list(parent.toPath()) : Files.walk(root.toPath()).skip(1)) {
            return items.map(java.nio.file.Path::toFile).filter(f -> tests.stream().allMatch(t -> t.test(f)))
                    .sorted(Comparator.comparing(File::getName)).collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> p = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
            if (pair.indexOf('=') > 0)
                p.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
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
            if (!path.startsWith("/drive/v3/files"))
                throw new Failure(404, "notFound", "Not found");
            String id = path.length() > 16 ? path.substring(16) : null;
            File f = id == null ? null : file(id);
            if (id != null && f == null)
                throw new Failure(404, "notFound", "File not found: " + id + ".");
            if (upload && p.containsKey("upload_id")) {
                resumeUpload(ex, p.get("upload_id"));
                return;
            }
            if (id == null && method.equals("GET")) {
                // pageSize (1 to 1000, 100 when not given) items from pageToken on; the next page's token when more are left.
                List<File> found = query(p.getOrDefault("q", "trashed = false"));
                int from = Integer.parseInt(p.getOrDefault("pageToken", "0"));
                int to = Math.min(found.size(), from + Math.max(1, Math.min(1000, Integer.parseInt(p.getOrDefault("pageSize", "100")))));
                JsonObject result = JsonParser.parseString("{\"kind\": \"drive#fileList\", \"incompleteSearch\": false, \"files\": []}").getAsJsonObject();
                found.subList(from, to).forEach(x -> result.getAsJsonArray("files").add(metadata(x)));
                if (to < found.size())
                    result.addProperty("nextPageToken", String.valueOf(to));
                sendJson(ex, 200, select(result, fields != null ? fields : "kind, nextPageToken, incompleteSearch, files(kind, id, name, mimeType)"));
                return;
            }
            if (fields == null)
                fields = "kind, id, name, mimeType";
            if (method.equals("GET")) {
                if ("media".equals(p.get("alt"))) {
                    if (f.isDirectory())
                        throw new Failure(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
                    sendFile(ex, f);
                } else
                    sendJson(ex, 200, select(metadata(f), fields));
                return;
            }
            if (method.equals("DELETE")) {
                if (f.equals(root) || !deleteAll(f))
                    throw new Failure(403, "insufficientFilePermissions", "The file can not be deleted.");
                send(ex, 204);
                return;
            }
            // The metadata, and the content (as ISO-8859-1 text) when the request carries some.
            byte[] body = body(ex);
            String uploadType = upload ? p.getOrDefault("uploadType", "media") : "";
            String[] parts = uploadType.equals("multipart") ? multipart(body, ex.getRequestHeaders().getFirst("Content-Type"))
                    : uploadType.equals("media") ? new String[] {"{}", new String(body, StandardCharsets.ISO_8859_1)}
                    : new String[] {body.length > 0 ? new String(body, StandardCharsets.UTF_8) : "{}"};
            JsonObject meta = JsonParser.parseString(parts[0]).getAsJsonObject();
            byte[] content = parts.length > 1 ? parts[1].getBytes(StandardCharsets.ISO_8859_1) : null;
            if (uploadType.equals("resumable")) {
                String key = UUID.randomUUID().toString().replace("-", "");
                uploads.put(key, new Object[] {id, meta, fields, new ByteArrayOutputStream()});
                ex.getResponseHeaders().set("Location", baseUrl() + "upload/drive/v3/files" + (id == null ? "" : "/" + id)
                        + "?uploadType=resumable&upload_id=" + key);
                send(ex, 200);
                return;
            }
            if (method.equals("POST") && id == null)
                f = create(meta);
            else if (!method.equals("PATCH") || f.isDirectory() && content != null)
                throw new Failure(400, "badRequest", "Bad Request");
            if (f == null)
                throw new Failure(400, "invalid", "The file can not be made.");
            if (content != null)
                Files.write(f.toPath(), content);
            sendJson(ex, 200, select(apply(f, meta), fields));
        } catch (Failure e) {
            fail(ex, e.code, e.reason, e.getMessage());
        } catch (RuntimeException e) {
            fail(ex, 400, "invalid", "Invalid Value");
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

    /** One PUT of a resumable upload, "Content-Range: bytes a-b/total" ("bytes * /total" when empty). */
    void resumeUpload(HttpExchange ex, String key) throws IOException {
        Object[] u = uploads.get(key);
        if (u == null)
            throw new Failure(404, "notFound", "No such upload.");
        ByteArrayOutputStream data = (ByteArrayOutputStream) u[3];
        String[] r = ex.getRequestHeaders().getFirst("Content-Range").substring(6).split("[-/]");
        byte[] chunk = body(ex);
        // A chunk must start where the bytes so far end; the 308's Range tells the client where to go on.
        if (r[0].equals(String.valueOf(data.size())))
            data.write(chunk);
        if (!r[r.length - 1].equals(String.valueOf(data.size()))) {
            if (data.size() > 0)
                ex.getResponseHeaders().set("Range", "bytes=0-" + (data.size() - 1));
            send(ex, 308);
            return;
        }
        uploads.remove(key);
        File f = u[0] == null ? create((JsonObject) u[1]) : file((String) u[0]);
        if (f == null || f.isDirectory())
            throw new Failure(400, "invalid", "The file can not be written.");
        Files.write(f.toPath(), data.toByteArray());
        sendJson(ex, 200, select(apply(f, (JsonObject) u[1]), (String) u[2]));
    }

    /** The parts of a multipart/related body, as ISO-8859-1 text (the bytes kept as they are). */
    static String[] multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<String> parts = new ArrayList<>();
        for (String part : text.split(Pattern.quote(boundary))) {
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

    /** An error reply, thrown out of the steps of handle. */
    static class Failure extends IOException {
        final int code;
        final String reason;

        Failure(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    /** Sends Drive's error body. */
    static void fail(HttpExchange ex, int code, String reason, String message) throws IOException {
        String m = new JsonPrimitive(message).toString();
        sendJson(ex, code, JsonParser.parseString(String.format("{\"error\": {\"code\": %d, \"message\": %s, \"errors\": "
                + "[{\"domain\": \"global\", \"reason\": \"%s\", \"message\": %s}]}}", code, m, reason, m)));
    }

    /** A reply without a body. */
    static void send(HttpExchange ex, int code) throws IOException {
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!Replies.sendFile(ex, f))
            throw new Failure(416, "requestedRangeNotSatisfiable", "Request range not satisfiable");
    }
}
