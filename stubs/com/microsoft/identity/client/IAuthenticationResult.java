// Stand-in for MSAL for Android (Microsoft sign-in), which is not served whole here and is not rebuilt.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    IAccount getAccount();

    String getAccessToken();
}
