package com.norvenia.photolab.domain.model.placement

/**
 * Content that we can show to user
 */
interface PlacementContent {

    /**
     * Every implementation shown answers this through CommonHelpers.isWebPage(this).
     */
    fun hasContent(): Boolean
}
