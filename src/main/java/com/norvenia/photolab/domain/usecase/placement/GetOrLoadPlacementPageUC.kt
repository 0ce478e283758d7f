/*
 * Resolves a banner's placement into PlacementContent, trying locally stored content before the
 * network loader. execute decides whether preloaded or embedded content may be used, and if so
 * getLoadedBanner tries the cache file and then the bundled assets. When that path is skipped or
 * yields null, the network loader's result is returned directly or, if it points to an asset or
 * cached file, read through the local loader. Failures in the local lookup are logged, reported to
 * analytics and returned as PlacementThrowableData.
 */
package com.norvenia.photolab.domain.usecase.placement

import android.content.Context
import android.util.Log
import com.norvenia.photolab.data.DatabaseSource
import com.norvenia.photolab.domain.model.placement.PlacementAssetsOrCacheData
import com.norvenia.photolab.domain.model.placement.PlacementContent
import com.norvenia.photolab.domain.model.placement.PlacementDisabledData
import com.norvenia.photolab.domain.model.placement.PlacementErrorData
import com.norvenia.photolab.domain.model.placement.PlacementLoadData
import com.norvenia.photolab.domain.model.placement.PlacementThrowableData
import com.norvenia.photolab.domain.model.placement.PlacementWebPageData
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import java.io.File

class GetOrLoadPlacementPageUC(
        private val context: Context,
        private val loadPlacementUC: LoadPlacementUC,
        private val databaseSource: DatabaseSource
) {
    companion object {
        private val TAG = KtUtils.tagOf(GetOrLoadPlacementPageUC::class)
    }

    suspend fun execute(banner: Banner, params: HashMap<String, String>?): PlacementContent? {
        // Preloaded content is considered only when no request params are given; any params force
        // preload to false, so the loader is also called with preload off.
        val preload = if (params.isNullOrEmpty()) {
            banner.isActiveToShow(context)
                    && banner.isPreloaded
                    && banner.containsInPreloadOrder(context)
        } else {
            false
        }

        // Embedded banners take the local path even when params are present.
        if (preload || banner.canShowEmbedded(context)) {
            val loadedBaner = getLoadedBanner(banner)
            // A null result, meaning no cache with content and no assets file, falls through to
            // the network load.
            if (loadedBaner != null) {
                return loadedBaner
            }
        }

        val result: PlacementLoadData =
            loadPlacementUC.networkSource.placementLoader.load(banner, params, preload)
        // Disabled, error, throwable and web-page results are returned as they are; only asset or
        // cache results need a second, local read.
        return when (result) {
            is PlacementDisabledData,
            is PlacementErrorData,
            is PlacementThrowableData,
            is PlacementWebPageData -> result as PlacementContent

            is PlacementAssetsOrCacheData -> {
                val local = databaseSource.placementLocalLoader
                val uri = result.uri
                if (uri.startsWith("file:///android_asset/")) {
                    local.loadAssetsPlacement(banner, result.remoteUrl)
                } else {
                    // Strip the "file://" scheme, keeping the leading slash of the path
                    val cacheFile = File(if (uri.startsWith("file:///")) uri.substring(7) else uri)
                    local.loadCachePlacement(cacheFile, banner.placement, result.getBannerId(), result.remoteUrl)
                }
            }
        }
    }

    private suspend fun getLoadedBanner(banner: Banner): PlacementContent? {
        // Embedded banners skip both the active/preloaded check and the cache, and go straight to
        // the assets.
        val forceUseLocalAssetsPlacement = banner.canShowEmbedded(context)
        if (!forceUseLocalAssetsPlacement
            && !(banner.isActiveToShow(context) && banner.isPreloaded)
        ) {
            return PlacementDisabledData
        }

        try {
            val info = banner.getBannerInfo(context)
            var content: PlacementContent? = null

            // A null info means no cache lookup is attempted.
            if (!forceUseLocalAssetsPlacement && info != null) {
                try {
                    if (info.cacheFile != null && info.cacheFile.exists()) {
                        content = databaseSource.placementLocalLoader.loadCachePlacement(
                            info.cacheFile, banner.placement, info.id, null
                        )
                        // Cache content is returned only when it has content; otherwise it falls
                        // through to the assets check below.
                        if (content.hasContent()) {
                            return content
                        }
                    }
                } catch (e: Throwable) {
                    // A failed cache read is reported but not returned, so the assets can still be
                    // tried.
                    val msg = "Error placement = ${banner.placement}" +
                            ", cacheFile = ${info.cacheFile}"
                    Log.e(TAG, msg, e)
                    AnalyticsUtils.recordCrash(context, msg, e)
                }
            }

            // Without an assets file the last loaded cache content (if any) is returned
            return if (banner.hasAssetsFile(context)) {
                databaseSource.placementLocalLoader.loadAssetsPlacement(banner, null)
            } else {
                content
            }
        } catch (e: Throwable) {
            // Any other failure, for example from getBannerInfo or the assets read, is returned as
            // PlacementThrowableData instead of being thrown.
            val msg = "placement = ${banner.placement}"
            Log.e(TAG, msg, e)
            AnalyticsUtils.recordCrash(context, msg, e)
            return PlacementThrowableData(e)
        }
    }
}
