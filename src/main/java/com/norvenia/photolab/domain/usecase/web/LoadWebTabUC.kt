/*
 * Loads a web tab's data as a flow of results, using either the given URL or the tab URL read from
 * the database. Each load first emits null, then its result. Only the newest load can send,
 * because each reload cancels the one before it. The flow reloads when the connection returns
 * after a failed load and on every billing event. getWebTabData adds query parameters, fetches the
 * page through the network source with optional caching, and can start a background refresh of the
 * cache.
 */
package com.norvenia.photolab.domain.usecase.web

import android.content.Context
import android.net.Uri
import androidx.lifecycle.asFlow
import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.photolab.data.DatabaseSource
import com.norvenia.photolab.data.NetworkSource
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.domain.model.web.WebTabData
import com.norvenia.photolab.domain.usecase.analytics.GetAnalyticsDeviceInfoUC
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.TabUrl
import com.norvenia.photolab.models.config.WebCombo
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.isNotEmpty
import com.norvenia.photolab.utils.toFailureResult
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.threeten.bp.Instant

class LoadWebTabUC(
    val context: Context,
    val networkSource: NetworkSource,
    val databaseSource: DatabaseSource,
    val connectionLiveData: ConnectionLiveData,
    val getAnalyticsDeviceInfo: GetAnalyticsDeviceInfoUC
) {

    operator fun invoke(
        fakeUrl: String,
        webTabId: Int,
        webComboId: Int?,
        webComboFeedId: String?
    ): Flow<Result<WebTabData>?> = channelFlow<Result<WebTabData>?> {
        // An empty fakeUrl gives null here, and the tab URL is then read from the database by
        // webTabId.
        var lastTabUrl: TabUrl? = fakeUrl.takeIf { it.isNotEmpty() }?.let { TabUrl(url = it) }
        var lastResult: Result<WebTabData>? = null
        var getWebTabDataJob: Job? = null

        val mutex = Mutex()

        // The mutex serializes reloads from the database, connection and billing collectors, so
        // cancelling the old job and storing the new one cannot interleave. When lastTabUrl is
        // null, only null is sent and no job starts.
        val sendWebTabData: suspend () -> Unit = {
            mutex.withLock {
                send(null)
                getWebTabDataJob?.cancel()
                getWebTabDataJob = lastTabUrl?.let {
                    launch(Dispatchers.Default) {
                        val result = getWebTabData(it, webComboId, webComboFeedId, false)
                        lastResult = result
                        send(result)
                    }
                }
            }
        }

        if (lastTabUrl == null) {
            launch(Dispatchers.Default) {
                databaseSource.dbHelperWrapper.getTabUrl(webTabId)
                    .collect {
                        // A failed read sets lastTabUrl to null, so the reload below only sends
                        // null and the failure is sent after it.
                        lastTabUrl = it.getOrNull()
                        sendWebTabData()

                        if (it.isFailure) {
                            send(it.exceptionOrNull()!!.toFailureResult())
                        }
                    }
            }
        } else {
            sendWebTabData()
        }
        // reload once the connection comes back after a failed load
        launch(Dispatchers.Default) {
            // prevConnected holds the previous value, so only a change to connected reloads, and
            // only if the last load failed. For example, false then true reloads, but true then
            // true does not.
            var prevConnected: Boolean? = null
            connectionLiveData
                .asFlow()
                .filter { connected ->
                    (connected == true
                            && prevConnected != true
                            && lastResult?.isFailure ?: false)
                        .also { prevConnected = connected }
                }
                .collect {
                    sendWebTabData.invoke()
                }
        }


        launch(Dispatchers.Default) {
            // Every billing event reloads, whatever the last result was.
            BillingWrapper.eventFlow
                .collect {
                    sendWebTabData.invoke()
                }
        }
    }

    /**
     * Refreshes the cache for url and discards the result. It fails at once when the URL has no
     * positive cacheMaxAge.
     */
    suspend fun preloadToCache(url: TabUrl) {
        getWebTabData(url, null, null, true)
    }

    private suspend fun getWebTabData(
        url: TabUrl,
        webComboId: Int?,
        webComboFeedId: String?,
        putDataToCacheWithoutReturn: Boolean
    ): Result<WebTabData> {
        val cacheMaxAge = url.cacheMaxAge
        // cacheMaxAge is in minutes: a value of 5 gives 300000 ms, and null or 0 turns caching off
        // with no cache key.
        val useCache = cacheMaxAge != null && cacheMaxAge > 0
        val cacheKey: String? = if (useCache) url.url else null
        val cacheMaxAgeMilli = if (useCache) TimeUnit.MINUTES.toMillis(cacheMaxAge.toLong()) else null
    
        if (putDataToCacheWithoutReturn) {
            if (!useCache || cacheKey == null || cacheMaxAgeMilli == null) {
                return IllegalStateException("cacheMaxAge <= 0: $cacheMaxAge").toFailureResult()
            }
            val cache = networkSource.webTabCache.getCacheInfo(cacheKey)
            // Returns the cached page without a network call when its expiresAt is at most
            // cacheMaxAgeMilli ahead of now. With 300000 ms, an entry expiring 200000 ms from now
            // is returned.
            if (cache != null && cache.expiresAt - Instant.now().toEpochMilli() <= cacheMaxAgeMilli) {
                return Result.success(WebTabData(webPageData = cache, webTabTimeout = url.webTabTimeout))
            }
        }
    
        // The cache key is url.url, so the random "rnd" parameter and the device parameters change
        // the request URL but not the cache lookup.
        val uri = Uri.parse(url.url)
            .buildUpon()
            .also {
                WebCombo.addQueryParam(
                    uri = it,
                    webComboId = webComboId,
                    webComboFeedId = webComboFeedId
                )
            }.also { uri ->
                val analyticsDeviceInfo = AnalyticsDeviceInfo
                    .getInstance(
                        context = getAnalyticsDeviceInfo.context,
                        idfaCallback = null
                    )
    
                analyticsDeviceInfo.appendParams(context = context, builder = uri)
                analyticsDeviceInfo.appendGeoIp(context = context, builder = uri)
    
                uri.appendQueryParameter("rnd", Utils.generateRandomId())
            }.build()
    
        // Runs the load on the IO dispatcher. If the page came from the cache with expiresAt more
        // than cacheMaxAgeMilli ahead, a refresh through preloadToCache is started.
        return withContext(Dispatchers.IO) {
            networkSource
                .loadWebTab(
                    url = uri.toString(),
                    cacheKey = cacheKey,
                    putDataToCache = putDataToCacheWithoutReturn
                )
                .also { result ->
                    if (
                        cacheMaxAgeMilli != null &&
                        result.getOrNull()?.let { data ->
                            data.source == WebPageData.WebPageSource.CACHE &&
                                data.expiresAt - Instant.now().toEpochMilli() > cacheMaxAgeMilli
                        } == true
                    ) {
                        // GlobalScope lets the refresh outlive the caller, so it is not cancelled
                        // when a newer load cancels the current job or the flow stops.
                        @OptIn(DelicateCoroutinesApi::class)
                        GlobalScope.launch {
                            preloadToCache(url)
                        }
                    }
                }
        }.fold(
            onSuccess = { data ->
                Result.success(WebTabData(webPageData = data, webTabTimeout = url.webTabTimeout))
            },
            onFailure = { error ->
                Result.failure(error)
            }
        )
    }
    
}
