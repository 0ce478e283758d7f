/*
 * Wraps Glide's external-preferred disk cache factory. On the first build of an instance, it
 * deletes an older Glide cache folder under the internal cache directory, once per install, and a
 * SharedPreferences flag records that this was done. Every build then delegates to the wrapped
 * factory.
 */
package com.norvenia.photolab.utils.glide

import android.content.Context
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import java.io.File

internal class ClearCacheDiskCacheFactory(private val context: Context)
    : DiskCache.Factory {

    companion object {
        private const val FIRSTRUN_FILENAME = "firstrun"
        private const val KEY_GLIDE_INTERNAL_CACHE_CLEARED = "glide_internal_cache_cleared"
        private const val GLIDE_CACHE_DIRECTORY_NAME = "image_manager_disk_cache"
    }

    private val diskCacheFactory = ExternalPreferredCacheDiskCacheFactory(context)
    private var cacheCleared = false

    override fun build(): DiskCache? {
        if (!cacheCleared) {
            // Set before the try, so a failed cleanup is not retried on later builds of this
            // instance.
            cacheCleared = true
            try {
                val preferences = context.getSharedPreferences(FIRSTRUN_FILENAME, Context.MODE_PRIVATE)
                val oldCacheCleared = preferences.getBoolean(KEY_GLIDE_INTERNAL_CACHE_CLEARED, false)
                // The flag is written before deleting, so a deletion that fails or crashes is not
                // attempted again on a later launch.
                preferences.edit().putBoolean(KEY_GLIDE_INTERNAL_CACHE_CLEARED, true).apply()
                if (!oldCacheCleared) {
                    val cacheDir = context.cacheDir
                    if (cacheDir != null) {
                        Utils.deleteRecursively(File(cacheDir, GLIDE_CACHE_DIRECTORY_NAME))
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(context, null, e)
            }
        }

        return diskCacheFactory.build()
    }
}
