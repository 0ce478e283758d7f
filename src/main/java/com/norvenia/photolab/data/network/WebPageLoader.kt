/*
 * Fetches a web page over OkHttp and turns it into a Result. fetchResponse builds a GET request
 * with optional headers and suspends until the call returns. loadWebPage passes that response and
 * the given secret to WebPageResponseParser, and turns any thrown error into a failure result.
 */
package com.norvenia.photolab.data.network

import android.content.Context
import android.util.Log
import com.norvenia.photolab.data.network.utils.WebPageResponseParser
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.WebContentStreamVerifier
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.photolab.utils.toFailureResult
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.gildor.coroutines.okhttp.await

class WebPageLoader(
    private val context: Context,
) {

    companion object {
        private val logTag = KtUtils.tagOf(WebPageLoader::class)
    }

    /**
     * Returns the raw response without checking its status, so the caller owns it and must close
     * it or pass it to code that does. The client defaults to the one from OkHttpUtils.
     */
    suspend fun fetchResponse(
        client: OkHttpClient = OkHttpUtils.getClient(context),
        url: String,
        headers: Map<String, String>? = null,
    ): Response {
        val request = Request.Builder().apply {
            url(url)
            headers?.forEach { (key, value) ->
                addHeader(key, value)
            }
        }.build()
        return client.newCall(request).await()
    }

    suspend fun loadWebPage(
        url: String,
        headers: Map<String, String>?,
        secret: WebContentStreamVerifier.SecretData?,
    ): Result<WebPageData> {
        return try {
            val response = fetchResponse(url = url, headers = headers)
            WebPageResponseParser.parseResponse(url, response, secret)
        } catch (e: Throwable) {
            // Cancellation is not logged or reported, but it still becomes a failure result
            // instead of being rethrown.
            if (e !is CancellationException) {
                Log.e(logTag, "url: $url", e)
                AnalyticsUtils.recordCrash(context, null, e)
            }
            e.toFailureResult()
        }
    }

}
