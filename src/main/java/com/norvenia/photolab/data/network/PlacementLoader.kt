/*
 * Loads web banner content for a placement in two network steps. A HEAD request yields an etag and
 * a banner id. Unless a cache file or a bundled asset already matches that etag, a GET follows,
 * which either streams verified content into a cache file or returns the page text. When caching,
 * load goes through lockAndGet, which keeps one shared flow per placement in flowCache under
 * mutex, so concurrent loads for a placement run loadWithoutLock once. Failures become
 * PlacementLoadData variants through the log helpers, and the HEAD and GET results are reported to
 * analytics in finally blocks.
 */
package com.norvenia.photolab.data.network

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.norvenia.photolab.data.network.utils.NetworkUtils
import com.norvenia.photolab.domain.model.placement.PlacementAssetsOrCacheData
import com.norvenia.photolab.domain.model.placement.PlacementDisabledData
import com.norvenia.photolab.domain.model.placement.PlacementErrorData
import com.norvenia.photolab.domain.model.placement.PlacementLoadData
import com.norvenia.photolab.domain.model.placement.PlacementThrowableData
import com.norvenia.photolab.domain.model.placement.PlacementWebPageData
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.LockUtils
import com.norvenia.photolab.utils.WebContentStreamVerifier
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import ru.gildor.coroutines.okhttp.await
import java.io.File
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import kotlin.text.Charsets

class PlacementLoader(val context: Context) {

    companion object {
        val TAG = KtUtils.tagOf(PlacementLoader::class)

        /**
         * Strips a weak-validator prefix and the closing quote, so W/"abc" (length 7) gives len 6
         * and substring(3, 6) = abc. W/"" gives len 3 and returns null, and a missing or empty
         * header also returns null. A strong etag is returned with its quotes.
         */
        fun getEtag(response: okhttp3.Response): String? {
            var etag = response.header("Etag")
            if (!TextUtils.isEmpty(etag)) {
                if (etag?.startsWith("W/\"") == true && etag.endsWith("\"")) {
                    val len = etag.length - 1
                    if (len <= 3) {
                        return null
                    }
                    etag = etag.substring(3, len)
                }
                return etag
            }

            return null
        }

        fun getBannerId(response: okhttp3.Response): String? {
            return response.header("Banner-Id")
        }
    }

    /**
     * Guards every read and write of flowCache, both in lockAndGet and inside the producing flow.
     */
    val mutex = Mutex()
    /**
     * Keyed by placement; an entry exists only while a load for that placement is pending.
     */
    val flowCache = HashMap<String, Flow<PlacementLoadData>>()

    /**
     * With cache false the call is neither deduplicated nor writes banner state. With cache true,
     * callers that join a pending load get the result built from the first caller's queryParams.
     */
    suspend fun load(
        banner: Banner, queryParams: HashMap<String, String>?, cache: Boolean
    ): PlacementLoadData {
        return if (!cache) {
            loadWithoutLock(banner, queryParams, cache)
        } else {
            lockAndGet(banner.placement) {
                loadWithoutLock(banner, queryParams, cache)
            }
        }
    }

    // concurrent requests for the same placement share one pending flow
    suspend fun lockAndGet(
        placement: String,
        process: suspend () -> PlacementLoadData
    ): PlacementLoadData {
        // The first caller, while holding the lock, builds a channelFlow shared on a new IO scope
        // with lazy start and a replay of 1. Later callers find the same flow and wait for its
        // value.
        val flow = mutex.withLock {
            flowCache[placement] ?: channelFlow {
                // Runs once, when the first collector subscribes to the shared flow.
                val data = process()
                // Removal and send happen under the mutex, so a caller arriving after removal
                // starts a fresh load. A caller that got the flow before removal still receives
                // the replayed value.
                mutex.withLock {
                    flowCache.remove(placement)
                    send(data)
                }
            }.shareIn(CoroutineScope(Dispatchers.IO), SharingStarted.Lazily, 1)
                .also { flowCache[placement] = it }
        }
        // The flow emits exactly one value, so first() returns the load result.
        return flow.first()
    }

    /**
     * Reads the start of an error body as UTF-8 for analytics. It returns null when there is no
     * body or on a timeout, and logs any other failure before returning null.
     */
    fun readResponseBody(
        banner: Banner,
        queryParams: HashMap<String, String>?,
        it: okhttp3.Response
    ): String? {
        return it.body?.byteStream()?.let { stream ->
            InputStreamReader(stream, Charsets.UTF_8).use { reader ->
                try {
                    NetworkUtils.readHead(reader)
                } catch (e: SocketTimeoutException) {
                    null
                } catch (t: Throwable) {
                    logThrowableData(banner, queryParams, t)
                    null
                }
            }
        }
    }

    /**
     * Runs HEAD, then a cache-file check, then an assets check, then GET, returning at the first
     * step that settles the result. Any exception thrown along the way is converted into error
     * data at the end.
     */
    suspend fun loadWithoutLock(
        banner: Banner, queryParams: HashMap<String, String>?, cache: Boolean
    ): PlacementLoadData {
        return try {
            val baseUrl = banner.buildHeadRequestUrl(context)

            // An empty base URL returns error data before any request is made.
            val url = if (baseUrl.isNullOrEmpty()) {
                return logErrorData(banner, queryParams, "Empty ${banner.placement} url!")
            } else if (queryParams.isNullOrEmpty()) {
                baseUrl
            } else {
                Uri.parse(baseUrl).buildUpon().apply {
                    // Pairs whose key or value is blank are skipped rather than appended.
                    queryParams.filter { !it.key.isNullOrBlank() && !it.value.isNullOrBlank() }
                        .forEach { appendQueryParameter(it.key, it.value) }
                }.build().toString()
            }

            val head = Request.Builder().url(url)
                .head()
                .build()

            // The same client, with the timeout applied by Settings, is reused for the GET.
            val client = Settings.setWebProBannerRequestTimeout(
                context, OkHttpUtils.getHttpClient(context)
            )

            val headResponse = client.newCall(head).await()
            val code = headResponse.code
            // These are declared outside the use block so the finally below can report whatever
            // was gathered before an early return.
            var body: String? = null
            var bannerId: String? = null
            var etag: String? = null
            var fromCache = false

            try {
                headResponse.use { response ->
                    if (!response.isSuccessful) {
                        body = readResponseBody(banner, queryParams, response)
                        return logThrowableData(
                            banner, queryParams, HttpException(code, response.message)
                        )
                    }

                    // 204 means the placement is disabled; in cache mode the banner is also marked
                    // as not to be shown.
                    if (code == 204) { // NO_CONTENT_CODE = 204;
                        if (cache) {
                            banner.setActiveToShow(context, false)
                        }
                        return PlacementDisabledData
                    }

                    bannerId = getBannerId(response)
                    etag = getEtag(response)
                }

                // The etag names the cache file, so without it neither a cache lookup nor a
                // download can proceed.
                if (etag.isNullOrEmpty()) {
                    return logErrorData(
                        banner,
                        queryParams,
                        "Banner (placement=${banner.placement}) head request returned empty etag! $url"
                    )
                }

                // content already in the cache file
                try {
                    val cacheFile = Banner.getCacheFile(
                        context, etag, BillingWrapper.loadProState(context)
                    )
                    // Existence is checked while holding the file's lock.
                    if (cacheFile != null && LockUtils.lockFileSuspend(cacheFile) {
                            cacheFile.exists()
                        }) {
                        fromCache = true
                        // Stored banner state changes only in cache mode, and the id only when the
                        // HEAD response supplied one.
                        if (cache && !bannerId.isNullOrEmpty()) {
                            banner.setIdAndEtag(context, bannerId, etag)
                        }
                        if (cache) {
                            banner.setActiveToShow(context, true)
                        }
                        return PlacementAssetsOrCacheData(
                            url, "file://${cacheFile.absolutePath}", bannerId ?: banner.getId(context)
                        )
                    }
                } catch (t: Throwable) {
                    // A failed cache lookup is logged and control falls through to the assets
                    // check.
                    logThrowableData(banner, queryParams, t)
                }

                // content already in the assets
                try {
                    // fromCache is set even if buildAssetsWebLink returns null, in which case the
                    // code goes on to the GET.
                    if (Banner.hasAssetsFile(context, banner.placement, etag)) {
                        fromCache = true
                        banner.buildAssetsWebLink(context)?.let {
                            return PlacementAssetsOrCacheData(url, it, bannerId ?: banner.getId(context))
                        }
                    }
                } catch (t: Throwable) {
                    logThrowableData(banner, queryParams, t)
                }
            } finally {
                // Runs on every exit from the HEAD phase, including the early returns above.
                AnalyticsEvent.webBannerHeadResult(context, code, body, bannerId, banner.placement, fromCache)
            }

            if (bannerId.isNullOrEmpty()) {
                return logErrorData(banner, queryParams, "Empty banner id! ${url}")
            }

            // with banner id "-1" the head url is requested as is
            val getUrl =
                if ("-1" == bannerId) url
                else banner.buildGetRequestUrl(context, url, bannerId)

            val get = Request.Builder().url(getUrl)
                .build()

            client.newCall(get).await().use { response ->
                AnalyticsEvent.webBannerGetResponse(context, banner.placement)
                // Stays 0 in analytics when the GET exits before the content is measured.
                var contentLength = 0
                var getBody: String? = null

                try {
                    if (!response.isSuccessful) {
                        getBody = readResponseBody(banner, queryParams, response)
                        return logThrowableData(
                            banner, queryParams, HttpException(response.code, response.message)
                        )
                    }

                    if (response.code == 204) { // NO_CONTENT_CODE = 204;
                        if (cache) {
                            banner.setActiveToShow(context, false)
                        }
                        return PlacementDisabledData
                    }

                    val getEtag = getEtag(response)
                    // An empty GET etag is an error. Otherwise a mismatch is only logged and the
                    // GET etag replaces the HEAD one, so the cache file is named after the content
                    // actually received.
                    if (etag != getEtag) {
                        if (getEtag.isNullOrEmpty()) {
                            return logErrorData(
                                banner,
                                queryParams,
                                "Banner (placement=${banner.placement}) head request returned empty etag! $getUrl"
                            )
                        }
                        // HEAD and GET requests returned different eTag !!! ...
                        logErrorData(
                            banner,
                            queryParams,
                            "Different placement(${banner.placement}) etag(head/get): $etag/$getEtag, head: $url"
                        )

                        etag = getEtag
                    }

                    val inputSteam = response.body?.byteStream() ?: return logErrorData(
                        banner, queryParams, "Banner (placement=${banner.placement}) has empty body! $getUrl"
                    )

                    // Cache mode writes the stream to disk; otherwise the text is returned in
                    // memory.
                    inputSteam.use {
                        if (cache) {
                            val cacheFile = Banner.getCacheFile(
                                context, etag, BillingWrapper.loadProState(context)
                            ) ?: return logErrorData(
                                banner,
                                queryParams,
                                "Nullable cache file! etag: $etag, url: $url"
                            )
                            // Content is written to a .tmp file next to the cache file, under that
                            // file's lock.
                            val tmpFile = File(cacheFile.absolutePath + ".tmp")
                            val errorData = LockUtils.lockFileSuspend(tmpFile) {
                                WebContentStreamVerifier(
                                    inputSteam, WebContentStreamVerifier.primarySecret
                                ).use { verifier ->
                                    UtilsCommon.copyStreamToFile(verifier, tmpFile)
                                    // An unverified stream maps to -1, which returns error data
                                    // and skips setIdEtagCache.
                                    contentLength = if (verifier.verified) verifier.bytesRead else -1
                                    if (contentLength == -1) {
                                        return@lockFileSuspend logErrorData(
                                            banner,
                                            queryParams,
                                            "Banner (placement=${banner.placement}) is fake! (contentLength = -1)"
                                        )
                                    }
                                }
                                // Receives the temp file together with the id and the final etag.
                                banner.setIdEtagCache(context, bannerId, etag, tmpFile)
                                null
                            }
                            // Null errorData means the write succeeded, so a web link built from
                            // the placement and the etag is returned.
                            return errorData ?: PlacementAssetsOrCacheData(
                                url,
                                Banner.buildAssetsWebLink(banner.placement, etag),
                                bannerId
                            )
                        }

                        // The whole body is read into memory as UTF-8.
                        val textBody = InputStreamReader(inputSteam, Charsets.UTF_8).readText()
                        // -1 from getContentLength is treated as fake content just below.
                        contentLength = AnalyticsEvent.getContentLength(textBody)

                        if (contentLength == -1) {
                            return logErrorData(
                                banner,
                                queryParams,
                                "Banner (placement=${banner.placement}) is fake! (contentLength = -1)"
                            )
                        }

                        // First and second are passed on in order as the two content-type fields
                        // of the page data.
                        val contentType = WebPageData.parseContentType(response)
                        return PlacementWebPageData(
                            url,
                            textBody,
                            contentType.first,
                            contentType.second,
                            banner.getId(context),
                            WebPageData.WebPageSource.NETWORK,
                            response.receivedResponseAtMillis,
                            contentLength != -1 && contentLength != 0
                        )
                    }
                } finally {
                    // Reports the GET status, the error body if any, and the measured length on
                    // every exit.
                    AnalyticsEvent.webBannerGetResult(
                        context, response.code, getBody, banner.placement, bannerId, contentLength
                    )
                }
            }
        } catch (skip: SocketTimeoutException) {
            // A timeout anywhere is reported as a warning rather than as throwable data.
            logWarningData(
                banner,
                queryParams,
                "Web banner(Placement=${banner.placement}) preload skipped - SocketTimeoutException"
            )
        } catch (t: Throwable) {
            // Any other failure, including one from the HEAD call itself, becomes throwable data.
            logThrowableData(banner, queryParams, t)
        }
    }

    /**
     * The message is wrapped in an Exception so the log and the crash report carry a stack trace.
     * warning only picks the log level, and both levels are recorded as a crash.
     */
    fun createErrorData(
        banner: Banner, queryParams: HashMap<String, String>?, errorMessage: String, warning: Boolean
    ): PlacementErrorData {
        val t = Exception("Banner (placement=${banner.placement}, extraArgs=$queryParams) $errorMessage")
        if (warning) {
            Log.w(TAG, t)
        } else {
            Log.e(TAG, "", t)
        }
        AnalyticsUtils.recordCrash(context, null, t)
        return PlacementErrorData(errorMessage)
    }

    /**
     * Logs and records the throwable under a tag built from the placement and queryParams, then
     * wraps it as the result.
     */
    fun logThrowableData(
        banner: Banner, queryParams: HashMap<String, String>?, t: Throwable
    ): PlacementThrowableData {
        val msg = "Banner (placement=${banner.placement}, extraArgs=$queryParams)"
        Log.e(TAG, msg, t)
        AnalyticsUtils.recordCrash(context, msg, t)
        return PlacementThrowableData(t)
    }

    /**
     * Error-level variant of createErrorData.
     */
    fun logErrorData(
        banner: Banner, queryParams: HashMap<String, String>?, errorMessage: String
    ): PlacementErrorData {
        return createErrorData(banner, queryParams, errorMessage, false)
    }

    /**
     * Warning-level variant, used here only for timeouts.
     */
    fun logWarningData(
        banner: Banner, queryParams: HashMap<String, String>?, errorMessage: String
    ): PlacementErrorData {
        return createErrorData(banner, queryParams, errorMessage, true)
    }
}
