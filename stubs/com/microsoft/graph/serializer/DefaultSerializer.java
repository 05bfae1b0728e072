// Stand-in for the Microsoft Graph SDK for Android 1.x (not served): the model the app reads from Graph's JSON.
// Reads JSON into the model classes with Gson; Graph's ISO 8601 date-times become Calendars.
package com.microsoft.graph.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DefaultSerializer {
    private final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Calendar.class,
            (JsonDeserializer<Calendar>) (json, type, context) ->
                    GregorianCalendar.from(OffsetDateTime.parse(json.getAsString()).toZonedDateTime()))
            .create();

    public <T> T deserializeObject(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
