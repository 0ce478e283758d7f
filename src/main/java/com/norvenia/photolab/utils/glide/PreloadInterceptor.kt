/*
 * Names each asset after the MD5 of the request URL.
 */
package com.norvenia.photolab.utils.glide

import android.content.Context
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.stickers.utils.UtilsCommon
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer

// Answers requests from files bundled in assets/preload, if present
internal class PreloadInterceptor(private val context: Context) : Interceptor {

    /**
     * Volatile so that the double-checked lazy load in getPreloadNames publishes the set to every
     * thread.
     */
    @Volatile
    private var preloadNames: Set<String>? = null

    private fun getPreloadNames(): Set<String> {
        preloadNames?.let { return it }

        // The lock is the GlideConfiguration class, and the second check inside it keeps the asset
        // folder from being listed twice under contention.
        synchronized(GlideConfiguration::class.java) {
            preloadNames?.let { return it }

            // A null or empty listing is cached as an empty set, so the folder is not listed
            // again.
            var names = context.assets.list("preload")
            val result =
                    if (UtilsCommon.isEmptyArray(names)) {
                        emptySet<String>()
                    }
                    else {
                        names = names!!
                        HashSet(listOf(*names))
                    }

            preloadNames = result
            return result
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            // An asset matches only if its name equals the MD5 of the full URL string, query
            // included.
            val fileName = Utils.md5(request.url.toString())
            if (getPreloadNames().contains(fileName)) {
                val inputStream = context.assets.open("preload/$fileName")
                val count: Int
                val b: ByteArray

                try {
                    b = inputStream.readBytes()
                    count = b.size
                } finally {
                    // The stream is closed even if reading fails, and the exception then reaches
                    // the catch below, so the request falls back to the network.
                    UtilsCommon.closeSilently(inputStream)
                }

                val builder = Response.Builder()
                builder.request(request)
                builder.protocol(Protocol.HTTP_1_1)
                builder.code(200)
                builder.message("OK")
                // The content type is always image/jpeg, whatever the asset holds.
                val mediaType = "image/jpeg".toMediaType()
                val buffer = Buffer()
                buffer.write(b, 0, count)
                val body = buffer.asResponseBody(mediaType, count.toLong())
                builder.body(body)
                return builder.build()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, e)
        }

        return chain.proceed(request)
    }

}
