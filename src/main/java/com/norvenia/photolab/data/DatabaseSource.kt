/*
 * Holds the database wrapper, placement loader and recent image source so they are passed as one
 * unit.
 */
package com.norvenia.photolab.data

import com.norvenia.photolab.data.database.DbHelperWrapper
import com.norvenia.photolab.data.local.PlacementLocalLoader
import com.norvenia.photolab.db.RecentImageSource

class DatabaseSource(
    val dbHelperWrapper: DbHelperWrapper,
    val placementLocalLoader: PlacementLocalLoader,
    val recentImageSource: RecentImageSource,
)
