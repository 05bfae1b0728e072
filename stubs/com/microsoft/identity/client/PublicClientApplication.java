// Stand-in for MSAL for Android (Microsoft sign-in), which is not served whole here and is not rebuilt.
// Signing in answers at once, as the service would, with the account of the local Graph
// replacement (system properties maru.onedrive.user and maru.onedrive.token); accounts signed in
// are kept in the account cache file, so a silent token is given only for a known account.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.common.adal.internal.cache.StorageHelper;
import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;

public class PublicClientApplication {
    static final String CACHE = "com.microsoft.identity.client.account_credential_cache";
    static final String AUTHORITY = "https://login.microsoftonline.com/common";

    public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(
            Context context, int configFileResourceId) throws MsalException, InterruptedException {
        final SharedPreferencesFileManager cache = new SharedPreferencesFileManager(context.getApplicationContext(),
                CACHE, new StorageHelper(context));
        return new IMultipleAccountPublicClientApplication() {
            public IAccount getAccount(String identifier) throws MsalException {
                String username = cache.getAll().get("account-" + identifier);
                if (username == null)
                    throw new MsalClientException("no_account_found", "No account in the cache");
                return account(identifier, username);
            }

            public IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority) {
                return result(account);
            }

            public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
                String username = System.getProperty("maru.onedrive.user", "user@localhost");
                String id = Integer.toHexString(username.hashCode());
                cache.putString("account-" + id, username);
                final IAuthenticationResult result = result(account(id, username));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }
        };
    }

    static IAccount account(final String id, final String username) {
        return new IAccount() {
            public String getId() {
                return id;
            }

            public String getUsername() {
                return username;
            }

            public String getAuthority() {
                return AUTHORITY;
            }
        };
    }

    static IAuthenticationResult result(final IAccount account) {
        return new IAuthenticationResult() {
            public IAccount getAccount() {
                return account;
            }

            public String getAccessToken() {
                return System.getProperty("maru.onedrive.token", "local");
            }
        };
    }
}
