// Stand-in for MSAL for Android (Microsoft sign-in), which is not served whole here and is not rebuilt.
// The cache is kept unencrypted in this stand-in.
package com.microsoft.identity.common.adal.internal.cache;

import android.content.Context;

public class StorageHelper {
    public StorageHelper(Context context) {
    }
}
