// Stand-in for Google Play services sign-in (not rebuilt): the service's answers come from the system
// properties maru.google.account (the signed-in account) and maru.google.token (its access token).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

public class GoogleAuthUtil {
    public static String getToken(Context context, Account account, String scope) throws java.io.IOException,
            UserRecoverableAuthException {
        return System.getProperty("maru.google.token", "local");
    }
}
