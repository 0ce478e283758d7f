// Stand-in for com.google.firebase.perf.config.DeviceCacheManager (Firebase Performance Monitoring, not served by any registry).
package com.google.firebase.perf.config;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps Performance Monitoring's settings in the app's shared preferences. */
public class DeviceCacheManager {
    private static final String PREFS_NAME = "FirebasePerfSharedPrefs";

    private SharedPreferences sharedPref;

    /** Opens the settings file the first time a context is given. */
    public synchronized void setContext(Context appContext) {
        if (sharedPref == null && appContext != null) {
            sharedPref = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }
}
