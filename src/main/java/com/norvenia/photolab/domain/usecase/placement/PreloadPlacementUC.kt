package com.norvenia.photolab.domain.usecase.placement

import android.content.Context

/**
 * Holds a context and a LoadPlacementUC, which exposes the network source.
 */
class PreloadPlacementUC(
    @JvmField val context: Context,
    @JvmField val loadPlacementUC: LoadPlacementUC
)
