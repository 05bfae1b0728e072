// Stand-in for MSAL for Android (Microsoft sign-in), which is not served whole here and is not rebuilt.
// A named SharedPreferences file of string entries, as MSAL keeps its account cache.
package com.microsoft.identity.common.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.common.adal.internal.cache.StorageHelper;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesFileManager {
    private final SharedPreferences preferences;

    public SharedPreferencesFileManager(Context context, String name, StorageHelper storageHelper) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Map<String, String> getAll() {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        return all;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
