package com.norvenia.stickers.utils

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import kotlin.reflect.KClass

/**
 * The Parcelable stored under [key], read with the typed API where the platform has it (Android
 * 13 and later) and with the untyped one before. Null when the key is missing or holds another
 * type.
 */
@Suppress("DEPRECATION")
fun bundleGet(bundle: Bundle, key: String, clazz: KClass<out Parcelable>): Parcelable? {
    bundle.classLoader = clazz.java.classLoader
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        bundle.getParcelable(key, clazz.java)
    } else {
        bundle.getParcelable<Parcelable>(key)?.takeIf { clazz.isInstance(it) }
    }
}

/** The Parcelable argument of type [T] stored under [key], or null. */
inline fun <reified T : Parcelable> Bundle.getArgument(key: String): T? =
    bundleGet(this, key, T::class) as T?
