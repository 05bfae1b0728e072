// Stand-in for Google Play services sign-in (not rebuilt): the service's answers come from the system
// properties maru.google.account (the signed-in account) and maru.google.token (its access token).
package com.google.android.gms.common.api;

public class Scope {
    public Scope(String uri) {
    }
}
