package my.onedrive;

import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;

import okhttp3.Challenge;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers a Basic or a Digest challenge, whichever the server sends, through okhttp-digest's
 * DispatchingAuthenticator over the two given authenticators. A 401 after credentials were already
 * sent (and the nonce is not stale) gets no retry; this is decided here because okhttp-digest 2.7
 * logs that case through an okhttp 4 method that okhttp 3.14 lacks.
 */
public class CombinedAuthenticator implements CachingAuthenticator {
    private final DispatchingAuthenticator dispatcher;

    public CombinedAuthenticator(BasicAuthenticator basic, DigestAuthenticator digest) {
        dispatcher = new DispatchingAuthenticator.Builder()
                .with("basic", basic)
                .with("digest", digest)
                .build();
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        String previous = response.request().header("Authorization");
        if (previous != null && (previous.startsWith("Basic") || (previous.startsWith("Digest") && !isStale(response))))
            return null;
        return dispatcher.authenticate(route, response);
    }

    private static boolean isStale(Response response) {
        for (Challenge c : response.challenges()) {
            if ("digest".equalsIgnoreCase(c.scheme()) && "true".equalsIgnoreCase(c.authParams().get("stale")))
                return true;
        }
        return false;
    }

    @Override
    public Request authenticateWithState(Route route, Request request) throws IOException {
        return dispatcher.authenticateWithState(route, request);
    }
}
