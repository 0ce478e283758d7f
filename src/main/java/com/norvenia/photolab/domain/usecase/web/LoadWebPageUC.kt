/*
 * Loads a web page through the network source, first adding optional device-info and
 * caller-supplied query parameters to the URL. The URL is built on the caller's dispatcher, and
 * only the network call moves to the IO dispatcher.
 */
package com.norvenia.photolab.domain.usecase.web

import android.content.Context
import android.net.Uri
import com.norvenia.photolab.data.NetworkSource
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadWebPageUC(
    val context: Context,
    val networkSource: NetworkSource
) {

    suspend fun loadPage(
        url: String,
        params: Map<String, String>?,
        withDeviceInfo: Boolean
    ): Result<WebPageData> {
        // The URL is only rebuilt when there is something to append to its query
        val finalUrl = if ((params?.isNotEmpty() == true) || withDeviceInfo) {
            val builder = Uri.parse(url).buildUpon()
            if (withDeviceInfo) {
                // Device-info parameters are added before the caller's, so they come first in the
                // query string.
                AnalyticsDeviceInfo.getInstance(context, null).appendParams(context, builder)
            }

            if (params?.isNotEmpty() == true) {
                // Each pair is appended, not replaced, so a key already in the URL appears twice.
                params.forEach { entry ->
                    builder.appendQueryParameter(
                        entry.key,
                        entry.value
                    )
                }
            }
            builder.build().toString()
        } else {
            // With null or empty params and no device info, the string is passed on as given,
            // without parsing.
            url
        }

        return withContext(Dispatchers.IO) {
            networkSource.loadWebPage(finalUrl, null)
        }
    }
}
