/*
 * Represents one entry on a WebDAV server, addressed by a packed path whose fields, split on
 * StorageConstants.RECORD_SEPARATOR, hold the server URL (field 0), login slots (fields 1 and 2),
 * mode bits (field 3), the name and key for the TLS client (fields 4 and 5) and the path on the
 * server (field 6). Listing a folder sends a Depth 1 PROPFIND through a WebDavUtil client, parses
 * the multistatus XML with Jsoup, and turns each response element into a child entry through
 * parseResponse and applyProperties. Size and modification time are filled lazily: when unknown,
 * loadStats lists the parent folder and copies the values of the matching file. Each network
 * method records its outcome in status, which getKind and getStatusFlags report, and openStream
 * keeps the response body so that close can release it.
 */
package my.onedrive;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import app.archive.CloudFile;
import app.archive.EntryFilter;
import app.archive.StorageConstants;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import my.garlelio.StorageUtils;

public class WebDavFile implements CloudFile {
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final MediaType XML_MEDIA_TYPE = MediaType.parse("text/xml");
    Context context;
    /**
     * Outcome code from StorageConstants: STATUS_UNCHECKED or 0 before any request, FLAG_CONNECTED
     * once a client was built, then replaced by an ERROR_ code on failure, which is ORed with
     * FLAG_CONNECTED for I/O errors and the 404 server marker.
     */
    int status;
    boolean isDirectory;
    String packedPath;
    String serverHeader;
    /**
     * Null means not loaded yet for this and size; size() and getModifiedTime() then call
     * loadStats, which leaves 0 when nothing is found.
     */
    Long lastModified;
    Long size;
    /**
     * Created lazily by queryDirectory and used by applyProperties to read getlastmodified values
     * written as day name, day, month, year, time and zone in US English, interpreted in GMT.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Body of the last openStream response, held so close() can release the connection after the
     * caller finishes reading.
     */
    private ResponseBody responseBody;

    /**
     * Used for entries built from a listing: isDirectory starts false, and size and lastModified
     * stay null until applyProperties fills them.
     */
    private WebDavFile(String packedPath, Context context){
        this.packedPath = packedPath;
        this.context = context;
        this.status = 0;
    }

    public WebDavFile(String packedPath, boolean isDirectory, Context context){
        this.status = StorageConstants.STATUS_UNCHECKED;
        this.packedPath = packedPath;
        this.isDirectory = isDirectory;
        this.context = context;
    }

    /**
     * Entry with known stats, so size() and getModifiedTime() return at once without a network
     * lookup; status ends as 0.
     */
    public WebDavFile(String packedPath, boolean isDirectory, long fileSize, long lastModified, Context context) {
        this.status = StorageConstants.STATUS_UNCHECKED;
        this.packedPath = packedPath;
        this.isDirectory = isDirectory;
        this.size = fileSize;
        this.lastModified = lastModified;
        this.context = context;
        this.status = 0;
    }

    /**
     * Finds this file's size and time by listing its parent folder and taking the first file entry
     * with the same name. The parent path is this packed path cut at its last slash; when the
     * entry sits at the server root the cut leaves the path field empty, so "/" is appended, e.g.
     * a path field "/a.zip" gives a parent path field "/". Nothing changes if there is no slash,
     * the listing fails or no file matches.
     */
    private void copyStatsFromParent(){
        int index = packedPath.lastIndexOf('/');
        if(index < 0) return;
        String parentPath = packedPath.substring(0, index);
        if(parentPath.endsWith(StorageConstants.RECORD_SEPARATOR)) parentPath += "/";
        WebDavFile parent = new WebDavFile(parentPath,
                true, context);
        String fileName = packedPath.substring(index + 1);
        // Accepts only files (third argument true) named like this entry; a folder with the same
        // name is skipped.
        List<CloudFile> path = parent.listEntries(new EntryFilter() {
            @Override
            public boolean accept(String s, boolean b, boolean b1) {
                return b1 && fileName.equals(s);
            }
        });
        // Only non-null values are copied, so a property the server left out stays at what
        // loadStats set.
        if(path.size() > 0) {
            WebDavFile entry = (WebDavFile) path.get(0);
            if(entry.size != null) size = entry.size;
            if(entry.lastModified != null) lastModified = entry.lastModified;
        }
    }

    /**
     * Drops an XML prefix, e.g. "D:href" becomes "href", so elements match whatever namespace
     * prefix the server uses; null stays null.
     */
    private String stripNamespace(String source){
        if(null == source) return null;
        int colonIndex = source.indexOf(':');
        return colonIndex < 0 ? source : source.substring(colonIndex + 1);
    }

    /**
     * Sends the PROPFIND for path and appends every accepted child to result, locking result for
     * each add because listEntries may read it from another thread. source is the packed path with
     * credentials filled in: its fields 1 and 2 become the login and field 3 the mode bits.
     * Outcomes go into status instead of exceptions: ERROR_CERTIFICATE when no client can be built
     * or TLS fails, ERROR_AUTH on 401, ERROR_NOT_ALLOWED on 403 or 405, ERROR_REQUEST otherwise.
     */
    private void queryDirectory(String source, final String path, final String user, final String certKey,
                                ArrayList<CloudFile> result, EntryFilter entryFilter)  {
        // applyProperties parses dates with this format, so it must exist before any response is
        // parsed.
        if(null == dateFormat){
            dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        try {
            String[] serverId = source.split(StorageConstants.RECORD_SEPARATOR);
            OkHttpClient.Builder builder = WebDavUtil.createClient(user, certKey, context);
            // Called before the null check below; addCredentials returns at once on a null
            // builder.
            WebDavUtil.addCredentials(builder, serverId[1], serverId[2]);
            
            OkHttpClient client = builder == null ? null : builder.build();
            if(client == null){
                if(!"-".equals(user)) this.status = StorageConstants.ERROR_CERTIFICATE;
                return;
            }

            // Set before the request; a later error code replaces it instead of being ORed with
            // it.
            this.status = StorageConstants.FLAG_CONNECTED;
            // a folder is asked with its trailing slash: a server's redirect to it would carry the
            // Digest login made for the path without it
            Request request = WebDavUtil.buildRequest(serverId, path.endsWith("/") ? path : path + "/")
                    .addHeader("Depth", "1")
                    .method("PROPFIND",
                            RequestBody.create(XML_MEDIA_TYPE, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                    "<D:propfind xmlns:D=\"DAV:\"><D:prop>" +
                                    "<D:getcontentlength/>" +
                                    "<D:getcontenttype/>" +
                                    "<D:getlastmodified/>" +
                                    "<D:resourcetype/>" +
                                    "</D:prop></D:propfind>")).build();

            Response response = client.newCall(request).execute();
            
            try {
            int code = response.code();
            // Any 2xx code counts as success; PROPFIND normally answers 207 Multi-Status.
            if(code/100 == 2) {
                String serverHeader = response.header("Server");
                if(serverHeader != null) this.serverHeader = serverHeader;
                MediaType contentType = response.body().contentType();
                // The charset declared by the response wins, UTF-8 otherwise, and the same name is
                // later used to percent-decode each href.
                String encoding = UTF8.name();
                Charset sourceEncoding = contentType == null ? null : contentType.charset();
                if(sourceEncoding != null) encoding = sourceEncoding.name();

                InputStream inputStream = response.body().byteStream();
                // A body with no element gives a null root, and the NullPointerException that
                // follows ends as ERROR_REQUEST. Returning on a non-multistatus root leaves status
                // at FLAG_CONNECTED, and the finally block still closes the response.
                Element root = Jsoup.parse(inputStream, encoding, ".", Parser.xmlParser()).children().first();
                if(!"multistatus".equals(stripNamespace(root.tagName()))) return;
                Elements rootChildren = root.children();
                // Mode bit 2 means hrefs may hold raw '+' characters that must stay literal when
                // decoded; see parseResponse.
                boolean fixEncode = 0 != (Integer.parseInt(serverId[3]) & 2);
                for(int ci=0; ci < rootChildren.size(); ci++){
                    Element child = rootChildren.get(ci);

                    if(!"response".equals(stripNamespace(child.tagName()))) continue;
                    WebDavFile file = parseResponse(child, path, encoding, fixEncode);
                    // Entries are offered to the filter as name, true and isFile; with no filter
                    // every parsed child is kept.
                    if(file != null && (null == entryFilter ||
                            entryFilter.accept(file.name(), true, !file.isFolder())))
                        synchronized (result) { result.add(file); }
                }
            } else if(code == 401) {
                this.status = StorageConstants.ERROR_AUTH;
            } else if( code == 404 && !path.equals(serverId[serverId.length-1])){
                this.status = StorageConstants.ERROR_NOT_FOUND;
            } else if(code == 405 || code == 403){
                this.status = StorageConstants.ERROR_NOT_ALLOWED;
            } else {
                this.status = StorageConstants.ERROR_REQUEST;
            }
            } finally {
                // Releases the connection on every branch, including the early return for a
                // non-multistatus body.
                response.close();
            }

        } catch (Exception e) {
            // Certificate failures are told apart from other errors by the exception type or by
            // the validator's class name inside the message.
            String emsg = e.getMessage();
            if((null != emsg && emsg.indexOf("CertPathValidatorException") > 0) ||
                    e instanceof SSLHandshakeException){
                this.status = StorageConstants.ERROR_CERTIFICATE;
            } else {
                this.status = StorageConstants.ERROR_REQUEST;
            }
        }
    }

    private WebDavFile parseResponse(Element response, String requestPath, String encoding, boolean fixEncode){
        Elements responseChildren = response.children();
        Element href = responseChildren.first();
        if("href".equals(stripNamespace(href.tagName()))){
            String decodedPath = readText(href.childNode(0));
            // URLDecoder turns '+' into a space, so in the escape mode a literal plus is
            // re-encoded first and "a+b" stays "a+b" after decoding.
            if(fixEncode) decodedPath = decodedPath.replace("+", "%2B");
            try {
                // If even the UTF-8 retry fails, the href text is kept undecoded.
                decodedPath = URLDecoder.decode(decodedPath, encoding);
            } catch (UnsupportedEncodingException e){
                try {
                    decodedPath = URLDecoder.decode(decodedPath, UTF8.name());
                } catch (Exception e1) {}
            }

            // The href text must not be empty here; a folder href ending in '/' is cut so names
            // and the self-check below compare equal.
            if (decodedPath.charAt(decodedPath.length() - 1) == '/')
                decodedPath = decodedPath.substring(0, decodedPath.length() - 1);
            int postBase = decodedPath.indexOf("://");
            if(postBase > 0){
                int firstSlash = decodedPath.indexOf('/', postBase + 3);
                if(firstSlash <= 0){
                    return null;
                } else {
                    decodedPath = decodedPath.substring(firstSlash);
                }
            }
            // Skips the folder's own entry and an empty path; an href outside requestPath keeps
            // its full path and is appended as it is.
            if(!requestPath.equals(decodedPath) && decodedPath.length() != 0){
                if(decodedPath.startsWith(requestPath)) decodedPath = decodedPath.substring(requestPath.length());
                WebDavFile child = new WebDavFile(packedPath + decodedPath, context);
                // Only the first propstat element and its first prop child are read; properties in
                // later propstat blocks are ignored.
                if(responseChildren.size() > 1) {
                    Element prop = responseChildren.get(1);
                    if("propstat".equals(stripNamespace(prop.tagName()))) {
                        Elements propStat = prop.children();
                        for(int pi=0; pi < propStat.size(); pi++) {
                            Element propD = propStat.get(pi);
                            if("prop".equals(stripNamespace(propD.tagName()))) {
                                applyProperties(propD, child);
                                break;
                            }
                        }
                    }
                }
                return child;
            }
        }
        return null;
    }

    /**
     * After a failed GET, a 404 whose Server header contains the checked marker becomes
     * FLAG_CONNECTED with ERROR_IIS; any other code leaves status as it was.
     */
    private void markIisServer(Response response) {
        int code = response.code();
        if(code != 404) return;
        String serverName = response.header("server");
        if(serverName != null && serverName.toLowerCase().indexOf("microsoft-iis") >= 0)
            this.status = StorageConstants.FLAG_CONNECTED | StorageConstants.ERROR_IIS;
    }

    @Override
    public int getKind() {
        return status;
    }

    @Override
    public File resolveFile(Context context) {
        // Works on the split copy: field 2 is set to "-" before the local file is looked up, and
        // packedPath is unchanged.
        String[] parts = packedPath.split(StorageConstants.RECORD_SEPARATOR);
        parts[2] = "-";
        return StorageUtils.getLocalFile(context, parts);
    }

    @Override
    public void close() {
        if(responseBody != null) {
            try {
                responseBody.close();
            } catch (Exception ignored){ }
            responseBody = null;
        }
    }

    @Override
    public boolean saveStream(InputStream in) {
        // Nothing is written through this entry; always reports success
        return true;
    }

    @Override
    public boolean delete() {
        String[] parts = packedPath.split(StorageConstants.RECORD_SEPARATOR);
        try {
            OkHttpClient.Builder builder = WebDavUtil.createClient(parts[4], parts[5], context);
            String path = StorageUtils.withCredentials(this.packedPath);
            String[] serverId = path.split(StorageConstants.RECORD_SEPARATOR);
            WebDavUtil.addCredentials(builder, serverId[1], serverId[2]);
            OkHttpClient client = builder == null ? null : builder.build();
            if(client == null){
                if(!"-".equals(parts[4])) this.status = StorageConstants.ERROR_CERTIFICATE;
                return false;
            }

            this.status = StorageConstants.FLAG_CONNECTED;
            Request request = WebDavUtil.buildRequest(parts, parts[6])
                    .delete()
                    .build();

            Response response = client.newCall(request).execute();
            // The code is read after closing; the status line was already received, so only the
            // body is dropped.
            response.close();
            if(response.code()/100 == 2) return true;
        } catch(Exception e){
            // Any exception, including connection and TLS failures, is reported as ERROR_IO
            // alongside FLAG_CONNECTED.
            this.status = StorageConstants.FLAG_CONNECTED | StorageConstants.ERROR_IO;
        }
        return false;
    }

    @Override
    public CloudFile getParentEntry() {
        String[] parts = packedPath.split(StorageConstants.RECORD_SEPARATOR);
        int basePathEnd = parts[0].indexOf('/', 6);
        String basePath = basePathEnd < 0 ? "/" : parts[0].substring(basePathEnd);
        if(parts[6].equals(basePath)) return this;
        int index = parts[6].lastIndexOf('/');
        String newPath = index != 0 ? parts[6].substring(0, index) : "/";
        return new WebDavFile(
                parts[0] + StorageConstants.RECORD_SEPARATOR +
                        parts[1] + StorageConstants.RECORD_SEPARATOR +
                        parts[2] + StorageConstants.RECORD_SEPARATOR +
                        parts[3] + StorageConstants.RECORD_SEPARATOR +
                        parts[4] + StorageConstants.RECORD_SEPARATOR +
                        parts[5] + StorageConstants.RECORD_SEPARATOR +
                        newPath,
                true,
                context
        );
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use only packedPath, so two entries for the same path match
        // whatever their stats or status.
        if(obj == null || !(obj instanceof WebDavFile)) return false;
        return packedPath.equals(((WebDavFile)obj).packedPath);
    }

    @Override
    public void setLength(long length) {
        size = length;
    }

    @Override
    public long getModifiedTime() {
        if(lastModified != null) return lastModified;
        loadStats();
        return lastModified;
    }

    @Override
    public String getAbsolutePath() {
        return packedPath;
    }

    @Override
    public List<CloudFile> listEntries(final EntryFilter entryFilter) {
        final ArrayList<CloudFile> result = new ArrayList<>();
        final String[] parts = packedPath.split(StorageConstants.RECORD_SEPARATOR);

        if(android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String packedPath = StorageUtils.withCredentials(WebDavFile.this.packedPath);
                        // Fields 6, 4 and 5 of the plain packed path give the folder, the
                        // certificate name and the key; only the login comes from the
                        // credential-filled copy.
                        queryDirectory(packedPath, parts[6], parts[4], parts[5], result, entryFilter);
                    }
                });
                t.start();
                t.join(StorageConstants.JOIN_TIMEOUT);
            } catch (InterruptedException e) {
            }
            synchronized (result) {
                return new ArrayList<CloudFile>(result);
            }
        } else {
            String packedPath = StorageUtils.withCredentials(this.packedPath);
            queryDirectory(packedPath, parts[6], parts[4], parts[5], result, entryFilter);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return packedPath.hashCode();
    }

    @Override
    public InputStream openStream(long offset, long size) {
        String[] parts = packedPath.split(StorageConstants.RECORD_SEPARATOR);
        try {
            OkHttpClient.Builder builder = WebDavUtil.createClient(parts[4], parts[5], context);
            String path = StorageUtils.withCredentials(this.packedPath);

            String[] serverId = path.split(StorageConstants.RECORD_SEPARATOR);
            WebDavUtil.addCredentials(builder, serverId[1], serverId[2]);
            OkHttpClient client = builder == null ? null : builder.build();
            this.status = StorageConstants.FLAG_CONNECTED;
            if(client == null){
                if(!"-".equals(parts[4])) this.status = StorageConstants.ERROR_CERTIFICATE;
                return null;
            }
            Request.Builder request = WebDavUtil.buildRequest(parts, parts[6]);
            if(offset >= 0 && size > 0)
                request = request.addHeader("Range", "bytes=" + offset + '-' + (offset + size - 1));
            Response response = client.newCall(request.get().build()).execute();
            responseBody = response.body();
            if(response.code()/100 == 2) {
                return responseBody.byteStream();
            } else {
                this.markIisServer(response);
                return null;
            }
        } catch(Exception e){
            this.status = StorageConstants.FLAG_CONNECTED | StorageConstants.ERROR_IO;
        }
        return null;
    }

    @Override
    public String getSourceUri() {
        return null;
    }

    @Override
    public boolean isFolder() {
        return isDirectory;
    }

    @Override
    public void setModifiedTime(long time) {
        lastModified = time;
    }

    @Override
    public String name() {
        String[] parts = packedPath.split(StorageConstants.RECORD_SEPARATOR);
        if(parts[6].equals("/")) return "";
        return parts[6].substring(parts[6].lastIndexOf('/') + 1);
    }

    public int getStatusFlags(){
        return status;
    }

    /**
     * Field 3 as an integer: bit 1 selects https and bit 2 the path escaping in
     * WebDavUtil.buildRequest.
     */
    public int getMode(){
        String[] parts = packedPath.split(StorageConstants.RECORD_SEPARATOR);
        return Integer.parseInt(parts[3]);
    }

    String getServerHeader(){
        return serverHeader;
    }

    /**
     * Text content for a text node; for any other node, such as an element, its node name is
     * returned instead.
     */
    String readText(Node root){
        if("#text".equals(root.nodeName()))
            return (((TextNode)root).text());
        return root.nodeName();
    }
    /**
     * Resets size, time and status to 0 before the lookup, so callers get 0 rather than null when
     * the parent listing finds nothing, fails or times out; folders stop here with both at 0. On
     * the main thread the lookup runs on a separate thread with a JOIN_TIMEOUT wait, and a late
     * result may still be written after the wait ends.
     */
    void loadStats() {
        lastModified = size = 0L;
        status = 0;
        if(isDirectory) return;
        if(android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        copyStatsFromParent();
                    }
                });
                t.start();
                t.join(StorageConstants.JOIN_TIMEOUT);
            } catch (Exception e) {
            }
        } else {
            copyStatsFromParent();
        }
    }

    @Override
    public long size() {
        if(size != null) return size;
        loadStats();
        return size;
    }

    @Override
    public int type() {
        return StorageConstants.TYPE_WEBDAV;
    }

    /**
     * Lists synchronously on the calling thread with no filter, passing packedPath itself as the
     * source, so its fields 1 and 2 are used as the login as stored.
     */
    WebDavFile[] listChildren() {
        ArrayList<CloudFile> result = new ArrayList<>();
        String[] parts = packedPath.split(StorageConstants.RECORD_SEPARATOR);
        String source = packedPath;
        queryDirectory(source, parts[6], parts[4], parts[5], result, null);
        WebDavFile[] children = new WebDavFile[result.size()];
        int index = 0;
        for (CloudFile child : result)
            children[index++] = (WebDavFile) child;
        return children;
    }

    /**
     * Copies recognised properties onto child: a folder is detected either by content type
     * "httpd/unix-directory" or by a collection element inside resourcetype, and once set it is
     * never cleared; unknown properties are ignored.
     */
    void applyProperties(Element prop, WebDavFile child){
        if(prop == null) return;
        Elements nodes = prop.children();
        for(int ai = 0; ai < nodes.size(); ai++) {
            Element node = nodes.get(ai);
            String name = stripNamespace(node.tagName());
            if("getcontenttype".equals(name)){
                if(node.childNodeSize() > 0 && "httpd/unix-directory".equals(readText(node.childNode(0))))
                    child.isDirectory = true;
            } else if("resourcetype".equals(name)){
                Elements resourceType = node.children();
                for(int ri = 0; ri < resourceType.size(); ri++) {
                    Element resource = resourceType.get(ri);
                    if("collection".equals(stripNamespace(resource.tagName())))
                        child.isDirectory = true;
                }
            } else if("getcontentlength".equals(name)){
                // Long.parseLong throws on non-numeric text; that exception is not caught here, so
                // queryDirectory's handler stops the listing, keeps entries added so far and sets
                // ERROR_REQUEST.
                if(node.childNodeSize() > 0)
                    child.size = Long.parseLong(readText(node.childNode(0)));
            } else if("getlastmodified".equals(name)){
                // A date the format cannot parse is ignored, leaving lastModified null so it is
                // loaded later through loadStats.
                try {
                    if(node.childNodeSize() > 0)
                        child.lastModified = dateFormat.parse(
                                readText(node.childNode(0))
                        ).getTime();
                } catch (Exception ignored){ }
            }
        }
    }
}
