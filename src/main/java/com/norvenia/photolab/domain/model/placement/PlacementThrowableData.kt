/*
 * Placement result wrapping a Throwable; equality follows the throwable's own equals, and
 * hasContent defers to CommonHelpers.isWebPage.
 */
package com.norvenia.photolab.domain.model.placement

import unnamed.CommonHelpers

data class PlacementThrowableData(val throwable: Throwable) : PlacementLoadData, PlacementContent {

    override fun hasContent(): Boolean {
        return CommonHelpers.isWebPage(this)
    }
}
