/*
 * Loads the web content for a rect ad and defers putting it into the WebView. loadContent stores a
 * loader function in pendingLoad and calls onShown once content is ready. setupWebView later
 * applies that loader to the WebView it receives. Content comes from preset WebPageData, from a
 * configured settings URL, or from the placement loader. The URL and placement paths fetch on an
 * IO coroutine and report back on Main, passing failures to onLoadFailed with an HTTP code when
 * one is known.
 */
package com.norvenia.photolab.ads.rect

import android.content.Context
import android.webkit.WebView
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.domain.model.placement.PlacementAssetsOrCacheData
import com.norvenia.photolab.domain.model.placement.PlacementDisabledData
import com.norvenia.photolab.domain.model.placement.PlacementErrorData
import com.norvenia.photolab.domain.model.placement.PlacementThrowableData
import com.norvenia.photolab.domain.model.placement.PlacementWebPageData
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.domain.usecase.placement.LoadPlacementUC
import com.norvenia.photolab.domain.usecase.web.LoadWebPageUC
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.isNotBlank
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class WebViewRectAd(
    context: Context,
    settings: Settings.Ads.AdSettings,
    private val placementId: String,
    position: Int,
    private val webPageData: WebPageData?,
    private val inline: Boolean
) : WebViewBaseRectAd(context, settings, placementId, position) {

    /**
     * Null until a load succeeds, so setupWebView does nothing if it runs earlier or after a
     * failure.
     */
    private var pendingLoad: ((WebView) -> Unit)? = null

    /**
     * The ad is showable only when it was constructed as inline.
     */
    override fun canShow(): Boolean {
        return inline
    }

    override fun loadContent(usePreviews: Boolean) {
        val webPageData = webPageData
        if (webPageData != null) {
            // Preset page data needs no network, so onShown is called synchronously here.
            pendingLoad = webPageData::loadInto
            onShown()
        } else {
            // Fetching runs on IO, and every call back into the ad is switched to Main first.
            GlobalScope.launch(Dispatchers.IO) {
                val appContext = context.applicationContext
                // The use cases are pulled from the Hilt entry point, since this class is
                // constructed directly rather than injected.
                val entryPoint: HiltEntryPoint =
                    EntryPointAccessors.fromApplication(
                        appContext,
                        HiltEntryPoint::class.java
                    )
                // A configured URL is loaded directly, otherwise the page comes from the placement
                if (settings.url.isNotBlank()) {
                    val webPage = entryPoint.getLoadWebPageUC().loadPage(
                        settings.url!!,
                        null,
                        true,
                    )
                    // On success the page's loader is stored. On failure, an HttpException
                    // supplies its code and description, and any other error passes a null code
                    // with its message.
                    withContext(Dispatchers.Main) {
                        webPage.fold(
                            onSuccess = {
                                pendingLoad = it::loadInto
                                onShown()
                            },
                            onFailure = {
                                if (it is HttpException) {
                                    onLoadFailed(it.code, it.description)
                                } else {
                                    onLoadFailed(null, it.message)
                                }
                            },
                        )
                    }
                } else {
                    val loadPlacementUC = entryPoint.getLoadPlacementUC()
                    // The network source's placement loader is called directly, with a Banner
                    // built from placementId.
                    val placement = loadPlacementUC.networkSource.placementLoader.load(
                        Banner(placementId, loadPlacementUC.context),
                        null,
                        true,
                    )
                    withContext(Dispatchers.Main) {
                        // Web-page and assets-or-cache results are both deferred through loadInto.
                        // The other three result types go to onLoadFailed.
                        when (placement) {
                            is PlacementWebPageData -> {
                                pendingLoad = placement::loadInto
                                onShown()
                            }
                            is PlacementAssetsOrCacheData -> {
                                pendingLoad = placement::loadInto
                                onShown()
                            }
                            is PlacementErrorData -> {
                                onLoadFailed(null, placement.errorMsg)
                            }
                            is PlacementThrowableData -> {
                                if (placement.throwable is HttpException) {
                                    onLoadFailed(
                                        placement.throwable.code,
                                        placement.throwable.description
                                    )
                                } else {
                                    onLoadFailed(null, placement.throwable.message)
                                }
                            }
                            is PlacementDisabledData -> {
                                // A disabled placement is reported as no fill, with a null code.
                                onLoadFailed(null, "code 204 - No Fill")
                            }
                        }
                    }
                }
            }
        }
    }

    override fun setupWebView(webView: WebViewEx) {
        // Runs the stored loader, if one exists, against the WebView supplied here.
        pendingLoad?.invoke(webView)
    }

    /**
     * Installed in SingletonComponent, so it can be resolved from the application context.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface HiltEntryPoint {
        fun getLoadWebPageUC(): LoadWebPageUC

        fun getLoadPlacementUC(): LoadPlacementUC
    }

}
