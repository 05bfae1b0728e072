// Replies shared by the local replacement services (stand-ins for remote servers): JSON bodies, a
// file's content or the byte range a request asks for, and deleting a folder tree.
package localserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

final class Replies {
    private Replies() {
    }

    static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * Sends the content, or the part a "Range: bytes=a-b" header asks for (206 with Content-Range).
     * A range that starts past the end sends nothing and gives false, the Content-Range header set.
     */
    static boolean sendFile(HttpExchange ex, File f) throws IOException {
        long start = 0, end = f.length() - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-", 2);
            start = Long.parseLong(ab[0]);
            if (!ab[1].isEmpty())
                end = Math.min(end, Long.parseLong(ab[1]));
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + f.length());
                return false;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + f.length());
        }
        long length = Math.max(0, end - start + 1);
        // Not the file's own type: desktop Java's URLConnection.getContent would turn some (images) into objects.
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.getChannel().transferTo(start, length, Channels.newChannel(out));
        }
        return true;
    }

    static boolean deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                deleteAll(child);
        return f.delete();
    }
}
