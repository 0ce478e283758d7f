/*
 * Compares the running platform version with one fixed API level.
 */
package com.norvenia.stickers.utils;

import android.os.Build;

/** Platform version checks. */
public class Device {

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
