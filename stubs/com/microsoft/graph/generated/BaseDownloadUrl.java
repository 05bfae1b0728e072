// Stand-in for the Microsoft Graph SDK for Android 1.x (not served): the model the app reads from Graph's JSON.
package com.microsoft.graph.generated;

import com.google.gson.annotations.SerializedName;

public class BaseDownloadUrl {
    @SerializedName("@microsoft.graph.downloadUrl")
    public String downloadUrl;
}
