// Stand-in for the Dropbox Android SDK's sign-in (com.dropbox.core.android.Auth), which opens the
// Dropbox OAuth page in a browser. Sign-in is not rebuilt: starting it answers at once with the
// credential the service would hand back, for the account of the local Dropbox replacement
// (system property maru.dropbox.token, default "local").
package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

public class Auth {
    private static DbxCredential result;

    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig requestConfig,
            Collection<String> scope) {
        String token = System.getProperty("maru.dropbox.token", "local");
        result = new DbxCredential(token, Long.MAX_VALUE, token + "-refresh", appKey);
    }

    public static DbxCredential getDbxCredential() {
        return result;
    }
}
