/*
 * Holds the network loaders and the web tab cache, and forwards page and tab loads to the matching
 * loader.
 */
package com.norvenia.photolab.data

import com.norvenia.photolab.data.network.PlacementLoader
import com.norvenia.photolab.data.network.WebPageLoader
import com.norvenia.photolab.data.network.WebTabLoader
import com.norvenia.photolab.data.network.utils.WebTabCache
import com.norvenia.photolab.domain.model.web.WebPageData

class NetworkSource(
    val placementLoader: PlacementLoader,
    val webPageLoader: WebPageLoader,
    val webTabLoader: WebTabLoader,
    val webTabCache: WebTabCache,
) {

    /**
     * Headers may be null, and the loader's third argument is always null.
     */
    suspend fun loadWebPage(
        url: String,
        headers: Map<String, String>?,
    ): Result<WebPageData> = webPageLoader.loadWebPage(url, headers, null)

    /**
     * putDataToCache is passed through unchanged to the tab loader as its useCache.
     */
    suspend fun loadWebTab(
        url: String,
        cacheKey: String?,
        putDataToCache: Boolean,
    ): Result<WebPageData> = webTabLoader.loadTabPage(url, cacheKey, putDataToCache)
}
