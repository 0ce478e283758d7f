/*
 * Stores boolean flags in the private main_preferences file. setFlag can only set a key to true,
 * and isPhotoAgreeAccepted reads the photo agreement flag, which is false until it is set.
 */
package com.norvenia.photolab.data.preferences

import android.content.Context

private object MainPreferencesKeys {
    const val PREFERENCES = "main_preferences"
    const val FLAG_PHOTO_AGREE_ACCEPTED = "is_photo_agree_accepted"
}

internal object MainPreferences {

    @JvmStatic
    internal fun setFlag(context: Context, key: String) {
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        context.getSharedPreferences(MainPreferencesKeys.PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, true)
            .apply()
    }

    fun isPhotoAgreeAccepted(context: Context): Boolean {
        return context.getSharedPreferences(MainPreferencesKeys.PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(MainPreferencesKeys.FLAG_PHOTO_AGREE_ACCEPTED, false)
    }
}
