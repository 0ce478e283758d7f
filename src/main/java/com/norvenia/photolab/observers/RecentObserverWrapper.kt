package com.norvenia.photolab.observers

import com.norvenia.photolab.db.RecentImageSource

/**
 * Watches the recently used images (RecentImageSource).
 */
class RecentObserverWrapper(observer: DeliverSelfContentObserver) :
    ContentObserverWrapper(observer, RecentImageSource.recentUiUri)
