/*
 * Builds the config endpoints from the config type chosen for the device. The custom-config URL is
 * assembled once, at class initialization, from a fixed API host. Every other type maps to a fixed
 * conf.json URL.
 */
package com.norvenia.photolab.sync;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class Constants {
    /**
     * Evaluated once when the class loads, so getApiHost() runs before any other member is used.
     */
    public static final String configIdUrl = "http://" + getApiHost() + "/config/android/barbify/id/";

    public static final Character separator = '-';

    public static String getApiHost() {
        byte[] hostBytes = new byte[]{
                99, 105, 46, 112, 104, 111, 46, 116, 111
        };
        // The host text comes from a fixed byte array decoded as UTF-8.
        return new String(hostBytes, StandardCharsets.UTF_8);
    }

    public static String getConfigUrl(Context context) {
        switch (SyncConfigService.getConfigType(context)) {
            case CUSTOM:
                // CUSTOM appends the stored custom_config_id from the "remote_config" preferences
                // to configIdUrl.
                return configIdUrl + context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
                        .getString("custom_config_id", null);
            case DEV:
                return "http://dev.cfg.example/v3/android/barbify/conf.json";
            case TEST:
                return "http://testing.cfg.example/v3/android/barbify/conf.json";
            // Any type other than CUSTOM, DEV or TEST uses this default URL.
            default:
                return "https://cfg.example/v3/android/barbify/conf.json";
        }
    }
}
