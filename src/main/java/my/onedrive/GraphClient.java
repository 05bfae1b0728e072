/*
 * Sends authenticated HTTP requests to the Graph REST endpoint for a GraphRequest, which supplies
 * the path, extra headers and response type, and stores the parsed result back in request.value.
 * Every call goes through openConnection, which joins the base URL (overridable through the
 * maru.graph.url system property) with the request path and adds the bearer token from the account
 * info. GET calls read the whole body and deserialize it into request.value on a 2xx code or into
 * the error field otherwise. remove and openStream follow the same pattern for DELETE and for raw
 * downloads. Exceptions are swallowed, so callers see only the return value and any fields set
 * before the failure.
 */
package my.onedrive;

import com.microsoft.graph.http.GraphErrorResponse;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.serializer.DefaultSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import my.garlelio.ShareUtils;

public class GraphClient {
    /**
     * Account whose accessToken is sent as a bearer token on every request.
     */
    AccountHelper.AccountInfo auth;
    /**
     * Parsed body of the most recent failed response; it is overwritten only on failures, so after
     * a success it may still hold an earlier error.
     */
    GraphErrorResponse error;
    DefaultSerializer serializer = new DefaultSerializer();

    public GraphClient(AccountHelper.AccountInfo auth) {
        this.auth = auth;
    }

    /**
     * headers must be non-null; each one is added as a request property after the fixed SdkVersion
     * and Authorization headers.
     */
    private HttpURLConnection openConnection(String method, String path, ArrayList<HeaderOption> headers) throws
            IOException {
        URL url = new URL(System.getProperty("maru.graph.url", "https://graph.microsoft.com/v1.0") + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.addRequestProperty("SdkVersion", "graph-android-v1.7.0");
        conn.addRequestProperty("Authorization", "Bearer " + this.auth.accessToken);
        if (headers.size() > 0) {
            for (HeaderOption h : headers) {
                conn.addRequestProperty(h.getName(), h.getValue());
            }
        }
        conn.setDoInput(true);
        return conn;
    }

    /**
     * Returns the HTTP status code, or -1 when opening the connection or reading the status fails.
     * The query is appended after '?' as given, so callers pass it already encoded. The body is
     * buffered in full and parsed only after read returns no more bytes.
     */
    private int execute(GraphRequest request, String method, String query) {
        HttpURLConnection conn = null;
        int responseCode = -1;
        try {
            String target = request.path;
            if (query != null) target += "?" + query;

            conn = openConnection(method, target, request.headers);
            responseCode = conn.getResponseCode();
            byte[] buf = new byte[4096];
            ByteArrayOutputStream s = new ByteArrayOutputStream(16384);
            // A 2xx code reads from getContent and fills request.value; any other code reads
            // getErrorStream and fills error.
            InputStream in = responseCode / 100 == 2 ? (InputStream) conn.getContent() : conn.getErrorStream();
            while (true) {
                int n = in.read(buf);
                if (n > 0) {
                    s.write(buf, 0, n);
                } else {
                    String jsonText = ShareUtils.fromUtf8Bytes(s.toByteArray());
                    if (responseCode / 100 == 2) {
                        request.value = serializer.deserializeObject(jsonText, request.responseType);
                    } else {
                        error = serializer.deserializeObject(jsonText, GraphErrorResponse.class);
                    }
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (conn != null) try {
                conn.disconnect();
            } catch (Exception e) {
            }
        }
        return responseCode;
    }

    /**
     * Sends a DELETE and reports true for any 2xx code and also for 404, so an item that is
     * already gone counts as deleted. A 403 returns false without reading the error body, other
     * codes parse it into error, and exceptions yield false.
     */
    public boolean remove(GraphRequest request) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection("DELETE", request.path, request.headers);
            int responseCode = conn.getResponseCode();

            boolean deleted = false;
            if (responseCode / 100 == 2 || responseCode == 404) {
                deleted = true;
            } else if (responseCode != 403) {
                byte[] buf = new byte[4096];
                ByteArrayOutputStream s = new ByteArrayOutputStream(16384);
                InputStream in = conn.getErrorStream();
                String jsonText;
                while (true) {
                    int n = in.read(buf);
                    if (n > 0) {
                        s.write(buf, 0, n);
                    } else {
                        jsonText = ShareUtils.fromUtf8Bytes(s.toByteArray());
                        error = serializer.deserializeObject(jsonText, GraphErrorResponse.class);
                        break;
                    }
                }
            }
            return deleted;
        } catch (Exception e) {
        } finally {
            if (conn != null) try {
                conn.disconnect();
            } catch (Exception e) {
            }
        }
        return false;
    }

    public int load(GraphRequest request) {
        return execute(request, "GET", null);
    }

    /**
     * fetchWithSelect and query send the given text as the raw query string and behave
     * identically.
     */
    public int fetchWithSelect(GraphRequest request, String query) {
        return execute(request, "GET", query);
    }

    public String getAccessToken() {
        return this.auth == null ? null : this.auth.accessToken;
    }

    /**
     * On 2xx the live content stream is returned and the connection stays open for the caller to
     * read and close. Any other code parses the error body into error, disconnects and returns
     * null.
     */
    public InputStream openStream(GraphRequest request) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection("GET", request.path, request.headers);
            int responseCode = conn.getResponseCode();
            if (responseCode / 100 == 2) {
                return (InputStream) conn.getContent();
            } else {
                byte[] buf = new byte[4096];
                ByteArrayOutputStream s = new ByteArrayOutputStream(16384);
                InputStream in = conn.getErrorStream();
                while (true) {
                    int n = in.read(buf);
                    if (n > 0) {
                        s.write(buf, 0, n);
                    } else {
                        error = serializer.deserializeObject(ShareUtils.fromUtf8Bytes(s.toByteArray()), GraphErrorResponse.class);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        if (conn != null) conn.disconnect();
        return null;
    }

    /**
     * Passes Integer.MAX_VALUE as $top, the largest page size that can be requested.
     */
    public int execute(GraphRequest request) {
        return execute(request, "GET", "$top=2147483647");
    }

    public int query(GraphRequest request, String query) {
        return execute(request, "GET", query);
    }
}
