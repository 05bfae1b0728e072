// Stand-in for the Microsoft Graph SDK for Android 1.x (not served): the model the app reads from Graph's JSON.
package com.microsoft.graph.extensions;

public class ItemReference {
    public String driveId;
    public String id;
}
