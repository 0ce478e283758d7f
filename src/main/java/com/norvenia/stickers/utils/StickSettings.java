/*
 * Reads on/off flags from the private "sticks" preferences; a flag counts as disabled only when it
 * is stored as false.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class StickSettings {
    public static boolean isSettingDisabled(Context context, String setting) {
        SharedPreferences prefs = context.getSharedPreferences("sticks", Context.MODE_PRIVATE);
        return !prefs.getBoolean(setting, true); // true if not exists
    }
}
