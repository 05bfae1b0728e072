// Stand-in for MSAL for Android (Microsoft sign-in), which is not served whole here and is not rebuilt.
package com.microsoft.identity.client.exception;

public class MsalUserCancelException extends MsalException {
    public MsalUserCancelException(String errorCode, String message) {
        super(errorCode, message);
    }
}
