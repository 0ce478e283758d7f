/*
 * Placement result carrying an error message; hasContent defers to CommonHelpers.isWebPage, and
 * equality compares errorMsg.
 */
package com.norvenia.photolab.domain.model.placement

import unnamed.CommonHelpers

data class PlacementErrorData constructor(val errorMsg: String): PlacementLoadData, PlacementContent {

    override fun hasContent(): Boolean {
        return CommonHelpers.isWebPage(this)
    }
}
