// Stand-in for the Microsoft Graph SDK for Android 1.x (not served): the model the app reads from Graph's JSON.
package com.microsoft.graph.http;

public class GraphErrorResponse {
    public GraphError error;

    public static class GraphError {
        public String code;
        public String message;
    }
}
