/*
 * Every get call returns a new instance, each getSettings call a new default Settings; preloading
 * does nothing.
 */
package com.norvenia.kbd.models;

import android.content.Context;

import androidx.annotation.NonNull;

import com.norvenia.photolab.models.config.Settings;

public class KbdStickersModel {
    public static void preloadAsync(@NonNull final Context context) {
    }

    public static KbdStickersModel get(@NonNull Context context) {
        return new KbdStickersModel();
    }

    public Settings getSettings() {
        return new Settings();
    }
}
