/*
 * Builds the OkHttp clients and requests that WebDavFile sends to WebDAV servers, and manages the
 * saved server certificates they trust. createClient makes a builder that, when a name and
 * certificate key are given, trusts only the certificate stored under that key and checks the
 * peer's certificate names against the name; addCredentials then attaches Basic and Digest login,
 * and buildRequest turns the packed fields into a URL. Certificates are read from the app's
 * SharedPreferences as base64 and kept in certCache, and removeCertificate drops both copies. It
 * also rewrites stored remote entries to turn on path escaping and shows a help dialog about URL
 * encoding.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.archive.StorageConstants;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import my.garlelio.MessageDialog;
import my.garlelio.MainActivity;
import my.maru2.R;

public class WebDavUtil {
    /**
     * Maps a certificate key to its parsed certificate so the stored text is decoded once per key
     * in each process.
     */
    static HashMap<String, Certificate> certCache = new HashMap<>();


    public static void upgradeStoredUrls() {
        String[] lines = MainActivity.remoteInfo.split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append('\n');
            if (line.indexOf("\tdav://") >= 0) {
                String[] segments = line.split(StorageConstants.RECORD_SEPARATOR);
                segments[3] = String.valueOf(Integer.parseInt(segments[3]) | 2);
                sb.append(segments[0]);
                for (int i = 1; i < segments.length; ++i) {
                    sb.append(StorageConstants.RECORD_SEPARATOR);
                    sb.append(segments[i]);
                }
                continue;
            }
            sb.append(line);
        }
        MainActivity.remoteInfo = sb.substring(1);
    }

    /**
     * Forgets a certificate in both the cache and the preferences, so the next createClient for
     * that key returns null until it is saved again.
     */
    public static void removeCertificate(String fingerprint, Context context){
        certCache.remove(fingerprint);
        SharedPreferences sharedPreferences = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(fingerprint);
        editor.apply();
    }

    /**
     * Returns the CN value from a name like "CN=host, O=Org", giving "host". Without a CN the
     * value of the first entry is used, so "O=Org" gives "Org", and a first entry without '=' is
     * returned whole.
     */
    static String getCommonName(Principal principal){
        String[] cnAndHostname = principal.getName().split(",");
        for(String entry: cnAndHostname){
            String[] kv = entry.split("=");
            if(kv.length > 1 && kv[0].trim().equalsIgnoreCase("CN")) return kv[1].trim();
        }
        String[] hostTokens = cnAndHostname[0].split("=");
        return hostTokens.length <= 1 ? cnAndHostname[0] : hostTokens[1].trim();
    }
    
    /**
     * Uses the name and key only when neither is "-"; otherwise a default TLS setup is used.
     * Returns null when no usable certificate is stored under the key, which callers report as
     * ERROR_CERTIFICATE. Both branches get a 3 second connect and 30 second read timeout.
     */
    static OkHttpClient.Builder createClient(String inputUserName, String fingerprint, Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        OkHttpClient.Builder builder;
        String userName = inputUserName;
        if (!"-".equals(userName) && ! "-".equals(fingerprint)) {
            Certificate cert = certCache.get(fingerprint);
            if (null == cert) {
                // load from shared pref
                SharedPreferences sharedPreferences = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
                String base64Cert = sharedPreferences.getString(fingerprint, null);
                // A missing or unparsable entry returns null before anything is cached.
                if (null == base64Cert) return null;
                Collection<? extends Certificate> certificates = parseCertificates(
                        new ByteArrayInputStream(Base64.decode(base64Cert, Base64.NO_WRAP))
                );
                if (certificates == null || certificates.size() == 0) return null;
                // Only the first certificate of a stored chain is kept and trusted.
                cert = certificates.iterator().next();
                certCache.put(fingerprint, cert);
            }
            // A key store holding only the saved certificate makes it the sole trust anchor, so
            // only chains ending in it pass.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null ,null);
            keyStore.setCertificateEntry("cert",cert);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, factory.getTrustManagers(), null);
            // Accepts the peer only if one of its certificate names matches the saved name
            HostnameVerifier hnVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    try {
                        // Every certificate in the peer chain is checked: the value of any
                        // subject-alternative-name entry, or the CN when it has none, must equal
                        // userName; the hostname argument is not compared. A non-string value
                        // never matches, and any exception rejects the peer.
                        Certificate[] certs = session.getPeerCertificates();
                        X509Certificate[] convertedCerts = new X509Certificate[certs.length];
                        int index = 0;
                        for (Certificate cert : certs) {
                            convertedCerts[index] = (X509Certificate) cert;
                            Collection<List<?>> subjectAlternativeNames = convertedCerts[index]
                                    .getSubjectAlternativeNames();
                            if (subjectAlternativeNames != null) {
                                for (List<?> entry : subjectAlternativeNames) {
                                    Object hostNameOrIp = entry.get(entry.size() - 1);
                                    if (hostNameOrIp.equals(userName))
                                        return true;
                                }
                            } else if (getCommonName(convertedCerts[index].getSubjectDN())
                                    .equals(userName))
                                return true;
                            index++;
                        }
                    } catch (Exception e){
                        return false;
                    }
                    return false;
                }
            };
            // The trust manager from the same factory is passed with the socket factory, as
            // OkHttp's sslSocketFactory overload requires.
            builder = new OkHttpClient.Builder().sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager)factory.getTrustManagers()[0]).hostnameVerifier(hnVerifier);
        } else {
            builder = new OkHttpClient.Builder();
        }
        return builder
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * Reads every certificate from the stream and returns null instead of throwing on any parse
     * error; the stream is closed in all cases.
     */
    static Collection<? extends Certificate> parseCertificates(InputStream inputStream){
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return certificateFactory.generateCertificates(inputStream);
        } catch (Exception e) {
            return null;
        } finally {
            if(null != inputStream)
                try { inputStream.close(); } catch (Exception e){}
        }
    }

    /**
     * Builds the URL from field 0 without its six-character scheme prefix, keeping only the host
     * part up to the first slash, so path must be the full path on the server. Mode bit 1 picks
     * https; bit 2 percent-encodes the listed characters, '%' included, so path must not be
     * encoded yet. With host part "h:8080", path "/base/a b+c" and mode 3, the URL is https to
     * h:8080 with path "/base/a%20b%2Bc".
     */
    static Request.Builder buildRequest(String[] serverId, String path) throws MalformedURLException {
        int mode = Integer.parseInt(serverId[3]);
        String ip = serverId[0].substring(6);
        int slashIndex = ip.indexOf('/');
        if(slashIndex > 0) ip = ip.substring(0, slashIndex);
        StringBuilder fix = new StringBuilder();
        if((mode & 2) != 0) {
            for (char c : path.toCharArray()) {
                if (c == '+') fix.append("%2B");
                else if (c == ' ') fix.append("%20");
                else if (c == '#') fix.append("%23");
                else if (c == '%') fix.append("%25");
                else if (c == '|') fix.append("%7C");
                else if (c == '"') fix.append("%22");
                else if (c == '<') fix.append("%3C");
                else if (c == '>') fix.append("%3E");
                else fix.append(c);
            }
        } else {
            fix.append(path);
        }
        String url = ((mode & 1) != 0 ? "https://": "http://") + ip + fix.toString();
        // Every request, including GET and DELETE, carries this XML Content-Type header.
        return new Request.Builder().url(new URL(url)).addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
    }

    static void addCredentials(OkHttpClient.Builder builder, String userName, String password){
        // no builder when the stored certificate is missing; the caller reports ERROR_CERTIFICATE
        if (builder == null) return;
        // Basic and Digest authenticators share the same credentials through
        // CombinedAuthenticator, and the interceptor's cache map is new for each builder, so
        // cached login state is not shared between clients.
        Credentials credentials = new Credentials(userName, password);
        builder.authenticator(new CombinedAuthenticator(new BasicAuthenticator(credentials), new DigestAuthenticator(credentials)))
                .addInterceptor(new AuthenticationCacheInterceptor(new ConcurrentHashMap<>()));
    }

    /**
     * Shows a guide dialog explaining URL encoding; confirming it opens the help page in a viewing
     * activity with the CLEAR_TOP and NO_ANIMATION flags.
     */
    public static void showUrlEncodingHelp(Activity activity) {
        MessageDialog adCheckDialog = new MessageDialog(activity, activity.getString(R.string.guide), activity.getString(R.string.urlencoding_desc),
                activity.getString(R.string.info)) {
            @Override
            public void onConfirmed() {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://help.example/urlencoding"));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        };
        adCheckDialog.resizeDialog();
    }
}
