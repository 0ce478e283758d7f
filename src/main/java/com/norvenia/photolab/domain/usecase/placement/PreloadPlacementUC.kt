package com.norvenia.photolab.domain.usecase.placement

import android.content.Context

/**
 * Holds a context and a LoadPlacementUC, which exposes the network source.
 */
class PreloadPlacementUC(
    private val context: Context,
    private val loadPlacementUC: LoadPlacementUC
)
