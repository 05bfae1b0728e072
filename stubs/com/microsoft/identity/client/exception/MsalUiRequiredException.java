// Stand-in for MSAL for Android (Microsoft sign-in), which is not served whole here and is not rebuilt.
package com.microsoft.identity.client.exception;

public class MsalUiRequiredException extends MsalException {
    public MsalUiRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
