package com.norvenia.photolab.domain.model.placement

/**
 * Load or Set data to placements
 */
sealed interface PlacementLoadData
