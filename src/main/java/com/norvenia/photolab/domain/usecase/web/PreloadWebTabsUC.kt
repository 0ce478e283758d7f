/*
 * Warms a web-tab cache by reading the stored tab list and passing each tab with a positive cache
 * age and a non-empty URL to LoadWebTabUC. The updates flow starts four collectors on
 * Dispatchers.Default. Each one calls preloadTabs when billing events, Play country, country or
 * network state emit, so preloads from different sources can overlap.
 */
package com.norvenia.photolab.domain.usecase.web

import com.norvenia.photolab.data.DatabaseSource
import com.norvenia.photolab.data.SystemSource
import com.norvenia.photolab.domain.model.web.WebTabData
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.TabUrl
import com.norvenia.photolab.utils.isNotEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class PreloadWebTabsUC(
    private val databaseSource: DatabaseSource,
    private val systemSource: SystemSource,
    private val loadWebTabUC: LoadWebTabUC
) {

    // Re-runs the preload whenever one of the observed sources emits
    val updates: Flow<Result<WebTabData>> = channelFlow {
        // channelFlow ties these collectors to the collector's scope, so they run only while
        // updates is being collected and are cancelled with it.
        launch(Dispatchers.Default) {
            BillingWrapper.eventFlow.collect {
                preloadTabs()
            }
        }
        launch(Dispatchers.Default) {
            systemSource.playCountryFlow.collect {
                preloadTabs()
            }
        }
        launch(Dispatchers.Default) {
            systemSource.observeCountry().collect {
                preloadTabs()
            }
        }
        launch(Dispatchers.Default) {
            systemSource.observeNetworkState().collect {
                preloadTabs()
            }
        }
    }

    suspend fun preloadTabs() {
        // Only the first emitted tab list is read. A flow that ends without emitting skips the
        // preload.
        val tabs = databaseSource.dbHelperWrapper.getTabs()
            .firstOrNull() ?: return

        tabs.asSequence()
            .mapNotNull { it.options }
            .filter { it.cacheMaxAge > 0 && it.url.isNotEmpty() }
            .forEach {
                loadWebTabUC.preloadToCache(TabUrl(it.url, it.cacheMaxAge, it.webTabTimeout))
            }
    }
}
