/*
 * Loads a web tab page from the network and a WebTabCache, letting only one load per cache key run
 * at a time. loadTabPage holds that key's Mutex while it tries, in order, a network load through
 * the cache (when useCache is set), the stored copy, and then loadFromWeb again. loadFromWeb
 * either parses the page directly and stores it best-effort, or hands a successful response to the
 * cache.
 */
package com.norvenia.photolab.data.network

import android.content.Context
import android.util.Log
import com.norvenia.photolab.data.network.utils.WebTabCache
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.domain.usecase.analytics.AnalyticsUtilsUC
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.WebContentStreamVerifier
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.isNotEmpty
import com.norvenia.photolab.utils.toFailureResult
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

class WebTabLoader(
    private val context: Context,
    private val webTabCache: WebTabCache,
    private val webPageLoader: WebPageLoader,
    private val analyticsUtilsUC: AnalyticsUtilsUC,
) {

    companion object {
        private val logTag = KtUtils.tagOf(WebTabLoader::class)
    }

    /**
     * One Mutex per cache key, created on first use and not removed by this class, so the map
     * grows with each distinct key.
     */
    private val mutexes = ConcurrentHashMap<String, Mutex>()

    private suspend fun loadFromWeb(
        url: String,
        cacheKey: String?,
        useCache: Boolean,
    ): Result<WebPageData> {
        // Without cache mode the page is parsed directly with the secondary secret; the cache
        // write after success is best-effort, so put errors, returned or thrown, are only logged
        // and the page is still returned.
        if (!useCache) {
            return webPageLoader
                .loadWebPage(url, null, WebContentStreamVerifier.secondarySecret)
                .onSuccess {
                    runCatching {
                        if (isNotEmpty(cacheKey)) {
                            val putResult = webTabCache.put(cacheKey!!, url, it)
                            putResult.exceptionOrNull()?.let { error ->
                                Log.e(
                                    logTag,
                                    "Web tab is loaded from web and not cached due to an error: $url",
                                    error,
                                )
                            }
                        }
                    }.onFailure {
                        Log.e(logTag, "Error saving to cache", it)
                        AnalyticsUtils.recordCrash(analyticsUtilsUC.context, null, it)
                    }
                }
        }
        // Cache mode needs a key because putResponse stores the response under it.
        if (cacheKey.isNullOrEmpty()) {
            return IllegalArgumentException("Empty cacheKey").toFailureResult()
        }
        val response = webPageLoader.fetchResponse(url = url)
        // Non-2xx responses are closed here because they never reach putResponse.
        if (!response.isSuccessful) {
            val error = HttpException(response)
            response.close()
            return error.toFailureResult()
        }
        // If putResponse succeeds with a null page, the !! throws, and loadTabPage catches it.
        return webTabCache.putResponse(cacheKey, url, response).map { it!! }
    }

    suspend fun loadTabPage(
        url: String,
        cacheKey: String?,
        useCache: Boolean,
    ): Result<WebPageData> {
        // One lock per cache key so the same page is not loaded concurrently
        val mutex = cacheKey?.let {
            mutexes.getOrPut(it) { Mutex() }
        }
        // A null key takes no lock, so calls without a key can run at the same time.
        mutex?.lock()
        return try {
            // With useCache and key "a", if this load fails and getPage finds nothing, the last
            // line calls the network a second time.
            if (useCache && isNotEmpty(cacheKey)) {
                val page = loadFromWeb(url, cacheKey, true)
                if (page.isSuccess)
                    return page
            }

            if (isNotEmpty(cacheKey)) {
                // getOrNull turns both a missing entry and a failed cache read into null, which
                // falls through to the web.
                val cachedPage = webTabCache.getPage(cacheKey!!, url).getOrNull()
                if (cachedPage != null)
                    return Result.success(cachedPage)
            }
            loadFromWeb(url, cacheKey, useCache)
        } catch (e: Throwable) {
            if (e !is CancellationException) {
                Log.e(logTag, "url: $url", e)
                AnalyticsUtils.recordCrash(context, null, e)
            }
            Log.e(logTag, "Web tab load error: $url", e)
            // Every error, cancellation included, is returned as a failure result instead of being
            // thrown.
            e.toFailureResult()
        } finally {
            // Unlocking in finally frees the key after early returns and exceptions too.
            mutex?.unlock()
        }
    }

}
