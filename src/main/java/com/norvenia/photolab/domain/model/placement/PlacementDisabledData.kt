/*
 * Single shared marker for a disabled placement; hasContent defers to CommonHelpers.isWebPage.
 */
package com.norvenia.photolab.domain.model.placement

import unnamed.CommonHelpers

object PlacementDisabledData: PlacementLoadData, PlacementContent {
    override fun hasContent(): Boolean {
        return CommonHelpers.isWebPage(this)
    }
}
