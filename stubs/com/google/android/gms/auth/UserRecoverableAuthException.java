// Stand-in for Google Play services sign-in (not rebuilt): the service's answers come from the system
// properties maru.google.account (the signed-in account) and maru.google.token (its access token).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
