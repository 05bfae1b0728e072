// Stand-in for the Microsoft Graph SDK for Android 1.x (not served): the model the app reads from Graph's JSON.
package com.microsoft.graph.generated;

import com.microsoft.graph.extensions.Group;

import java.util.List;

public class BaseGroupCollectionResponse {
    public List<Group> value;
}
