/*
 * Runs a one-time network probe that fetches each URL from the settings and reports its timing,
 * status and CDN headers to Firebase Performance and to analytics. startTracing checks the guards
 * and sets the shared tracingStarted flag. It then launches one IO coroutine in the activity's
 * lifecycle scope, which waits the configured delay and calls trace for each URL in turn with a
 * shared buffer. trace downloads the whole body, so the reported time and size include the
 * transfer. It reports failures as events with code -1 instead of throwing.
 */
package com.norvenia.photolab.utils.network

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.perf.FirebasePerformance
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.internal.headersContentLength
import ru.gildor.coroutines.okhttp.await
import kotlin.io.use

class NetworkTracer {

    companion object {

        private val logTag = KtUtils.getTag(NetworkTracer::class)

        /**
         * This flag is shared across the process and set before the coroutine launches, and
         * nothing here clears it. It stays set even if the activity's scope cancels the work, so
         * later calls return at the guard.
         */
        private var tracingStarted = false

        @JvmStatic
        fun startTracing(activity: FragmentActivity) {
            // Tracing is skipped when it has already started, when the activity is closing, or
            // when the device is offline.
            if (tracingStarted || UtilsCommon.isActivityClosed(activity, false) || !UtilsCommon.isOnline(activity)) {
                return
            }
            val urls = Settings.getNetworkTracesUrls(activity)
            if (UtilsCommon.isEmpty(urls)) {
                // no urls to trace
                return
            }

            tracingStarted = true
            // The application context is used so the background work keeps no reference to the
            // activity itself.
            val context = activity.applicationContext
            // This applies the settings flag to Firebase Performance collection before any metric
            // is created.
            FirebasePerformance.getInstance()
                .setPerformanceCollectionEnabled(Settings.isNetworkTracesWithFirebasePerf(context))
            // The work is cancelled when the activity's lifecycle ends, and it runs on IO because
            // the body reads block.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                val delaySec = Settings.getNetworkTracesDelaySec(context)
                // For example, a setting of 5 gives delay(5000), which is five seconds before the
                // first request.
                delay(delaySec.toLong() * 1000)
                // One 8 KiB buffer serves every URL, because the traces run one after another in
                // this coroutine.
                val buf = ByteArray(8 * 1024)
                // A null list is skipped here through the safe call.
                urls?.forEach {
                    trace(context, it, buf)
                }
            }
        }

        private suspend fun trace(context: Context, url: String, buf: ByteArray) {
            val start = SystemClock.uptimeMillis()
            try {
                val perf = FirebasePerformance.getInstance()
                    .newHttpMetric(url, FirebasePerformance.HttpMethod.GET)
                // The metric starts before the request, so it covers connecting and the full body
                // read, and the finally block stops it.
                perf.start()
                try {

                    val call = OkHttpUtils.getClient(context)
                        .newCall(Request.Builder().url(url).get().build())
                    // await suspends until the response arrives, and use closes the response after
                    // it is handled.
                    call.await().use { response ->
                        val responseCode = response.code
                        val contentType = response.body?.contentType()?.toString()

                        val cfCacheStatus = response.header("CF-Cache-Status", null)
                        val s3Status = response.header("X-Cache", null)
                        val s3Pop = response.header("X-Amz-Cf-Pop", null)
                        val cfRay = response.header("CF-RAY", null)
                        // The last three characters are kept, so a header ending in "-XYZ" gives
                        // "XYZ". The value is null when the header is absent.
                        val cfRayCode = cfRay?.takeLast(3)

                        perf.setHttpResponseCode(responseCode)
                        perf.setResponseContentType(contentType)
                        AnalyticsUtils.putHttpMetricAttributes(context, perf, cfRayCode)
                        var readBytes = 0L
                        try {
                            response.body?.byteStream()?.use { stream ->
                                var read = stream.read(buf)
                                // read returns -1 at end of stream, which ends the loop. readBytes
                                // is the total number of bytes downloaded.
                                while (read > 0) {
                                    readBytes += read
                                    read = stream.read(buf)
                                }
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                            // If the read fails, the payload size falls back to the Content-Length
                            // header.
                            readBytes = response.headersContentLength()
                            Log.w(logTag, "Error read stream $url, use headersContentLength", t)
                        }
                        perf.setResponsePayloadSize(readBytes)

                        // This elapsed time includes the body download, not only the time to the
                        // first byte.
                        val delay = SystemClock.uptimeMillis() - start
                        AnalyticsEvent.networkTrace(
                            context,
                            url,
                            delay,
                            responseCode,
                            cfCacheStatus,
                            s3Status,
                            s3Pop,
                            cfRay,
                            null
                        )
                    }
                } finally {
                    perf.stop()
                }
            } catch (t: Throwable) {
                // Cancellation is rethrown so the forEach loop stops. Any other error is reported,
                // and the next URL is still traced.
                if (t is CancellationException) throw t
                val delay = SystemClock.uptimeMillis() - start
                // Failure events carry code -1, null header fields and the error text as the last
                // argument.
                AnalyticsEvent.networkTrace(
                    context, url, delay, -1, null, null, null,
                    null, t.toString()
                )
                Log.w(logTag, "Error trace $url", t)
            }
        }

    }

}
