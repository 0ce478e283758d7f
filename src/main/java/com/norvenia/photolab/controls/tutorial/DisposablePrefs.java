/*
 * Keeps one-time flags in the private "firstrun" SharedPreferences. A key that has never been
 * written reads as true. markShown stores false for it asynchronously through apply().
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;

class DisposablePrefs {

    public static boolean isFirstRun(Context context, String key) {
        return context.getSharedPreferences("firstrun", Context.MODE_PRIVATE)
                .getBoolean(key, true);
    }

    public static void markShown(Context context, String key) {
        context.getSharedPreferences("firstrun", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, false)
                .apply();
    }

}
