/*
 * Supplies two lazily built, shared Gson instances and a parser for the config's T-separated
 * timestamps. getGson is the general instance: it has a Uri adapter and reads numbers as Long or
 * Double. getConfigGson writes null fields and formats dates with a space separator. Both map
 * camelCase field names to lower_case_with_underscores and use Content's own adapter.
 */
package com.norvenia.photolab.models.gson;

import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.norvenia.photolab.models.config.Content;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Helper {

    private static volatile Gson _DefaultInstance;
    private static volatile Gson _ConfigInstance;

    public static Gson getGson() {
        // This is double-checked locking. The volatile field is read once into a local on the fast
        // path, then read again inside the lock, so two threads racing here build only one
        // instance.
        Gson localInstance = _DefaultInstance;
        if (localInstance == null) {
            synchronized (Helper.class) {
                localInstance = _DefaultInstance;
                if (localInstance == null) {
                    // LONG_OR_DOUBLE makes numbers read into Object-typed values become Long when
                    // whole, so 3 gives 3L, and Double otherwise, so 3.5 gives 3.5.
                    localInstance = new GsonBuilder()
                            .registerTypeAdapter(Content.class, new Content.ContentAdapter())
                            .registerTypeHierarchyAdapter(Uri.class, new UriTypeHierarchyAdapter())
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                            .setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                            .create();
                    _DefaultInstance = localInstance;
                }
            }
        }

        return localInstance;
    }

    public static Gson getConfigGson() {
        Gson localInstance = _ConfigInstance;
        if (localInstance == null) {
            synchronized (Helper.class) {
                localInstance = _ConfigInstance;
                if (localInstance == null) {
                    localInstance = new GsonBuilder()
                            .serializeNulls()
                            .registerTypeAdapter(Content.class, new Content.ContentAdapter())
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                            .setDateFormat("yyyy-MM-dd' 'HH:mm:ss")
                            .create();
                    _ConfigInstance = localInstance;
                }
            }
        }

        return localInstance;
    }

    public static Date getConfigTDate(String dateString) {
        // A new SimpleDateFormat is made on every call because that class is not thread-safe. The
        // pattern carries no zone, so setting UTC makes the text be read as UTC.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return df.parse(dateString);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
