package com.norvenia.photolab.domain.usecase.placement

import android.content.Context
import com.norvenia.photolab.data.NetworkSource

/**
 * Its networkSource is public so GetOrLoadPlacementPageUC can reach the placement loader.
 */
class LoadPlacementUC(
    private val context: Context,
    val networkSource: NetworkSource
)
