package com.norvenia.photolab.domain.usecase.placement

import android.content.Context
import com.norvenia.photolab.domain.model.placement.PlacementLoadData
import com.norvenia.photolab.models.Banner

/**
 * Holds a context and a LoadPlacementUC, which exposes the network source.
 */
class PreloadPlacementUC(
    @JvmField val context: Context,
    @JvmField val loadPlacementUC: LoadPlacementUC
) {

    /**
     * Loads the placement into its cache when its banner is active to preload; null otherwise.
     */
    suspend operator fun invoke(placement: String): PlacementLoadData? {
        val banner = Banner(placement, context)
        if (!banner.isActiveToPreload(context)) {
            return null
        }
        return loadPlacementUC.networkSource.placementLoader.load(banner, null, true)
    }
}
