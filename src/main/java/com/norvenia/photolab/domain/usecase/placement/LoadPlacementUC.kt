package com.norvenia.photolab.domain.usecase.placement

import android.content.Context
import com.norvenia.photolab.data.NetworkSource

/**
 * Its networkSource and context are public so GetOrLoadPlacementPageUC and WebViewRectAd can reach the placement loader.
 */
class LoadPlacementUC(
    val context: Context,
    val networkSource: NetworkSource
)
