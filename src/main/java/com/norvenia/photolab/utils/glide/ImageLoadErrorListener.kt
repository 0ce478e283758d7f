/*
 * Global request listener that sends an analytics event for failed image loads, but only while the
 * device is online. Local failures (content or file URLs) are throttled: after a reported local
 * failure, further local failures within 5 seconds are counted rather than sent, and the count is
 * attached to the next local report. Both callbacks return false, so Glide's own error and success
 * handling always goes on.
 */
package com.norvenia.photolab.utils.glide

import android.content.ContentResolver
import android.content.Context
import android.os.SystemClock
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.truncate
import com.norvenia.stickers.utils.UtilsCommon

internal class ImageLoadErrorListener(private val context: Context) : RequestListener<Any> {

    companion object {
        private const val SKIP_DURATION = 5000L //milliseconds
    }

    /**
     * Both fields are shared across every request that uses this listener, and access to them is
     * not synchronized.
     */
    private var lastFailureTime: Long = 0
    private var skipCount = 0

    override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Any>,
            isFirstResource: Boolean)
            : Boolean {
        if (UtilsCommon.isOnline(context)) {
            var url = model?.toString()
            val isLocal = url != null && (url.startsWith(ContentResolver.SCHEME_CONTENT)
                    || url.startsWith(ContentResolver.SCHEME_FILE))
            // Example: a report at 0 s, then failures at 1 s and 3 s are skipped (skipCount 2); a
            // failure at 6 s is reported with skipCount 2 and restarts the window.
            if (isLocal && SystemClock.uptimeMillis() - lastFailureTime < SKIP_DURATION) {
                skipCount++
                return false
            }

            var cause: Throwable? = null
            var t = e?.message
            // Walks down the first cause at each level for as long as it is a GlideException with
            // causes, so t ends up as the message of the deepest first cause. If that cause is not
            // a GlideException, causes is null and the loop stops.
            while (true) {
                val causes: List<Throwable>? = when (cause) {
                    null -> e?.causes
                    is GlideException -> cause.causes
                    else -> null
                }
                if (UtilsCommon.isEmpty(causes)) {
                    break
                }
                // A null first cause also ends the walk, keeping the last message found.
                cause = causes!![0] ?: break
                t = cause.message
            }

            val screenName = AnalyticsWrapper.instance?.previousScreen?.let {
                AnalyticsUtils.resolveScreenName(context, it)
            }
            val paramsBuilder = EventParams
                    .newBuilder()
                    .putString("visibleScreenName", screenName)
                    .putString("errorDescription", AnalyticsEvent.truncateTo40(t))
                    .putString("errorLarge", truncate(512, t))
                    .putObject(if (isLocal && skipCount > 0) skipCount else null, "skipCount")
            // The URL string is split into chunked parameters with the "url_part" prefix instead
            // of being sent as one value.
            AnalyticsEvent.putChunkedParams(paramsBuilder, "url_part", 5, url)
            AnalyticsWrapper.getAnalyticsInstance(context).sendEvent("image_download_error", paramsBuilder.build(), false)

            if (isLocal) {
                // Only a reported local failure restarts the skip window; remote failures never
                // touch it.
                lastFailureTime = SystemClock.uptimeMillis()
                skipCount = 0
            }
        }

        //Allow Glide process the error normally
        return false
    }

    override fun onResourceReady(
            resource: Any,
            model: Any,
            target: Target<Any>,
            dataSource: DataSource,
            isFirstResource: Boolean)
            : Boolean {
        return false
    }

}
