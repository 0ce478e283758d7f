package com.norvenia.photolab.observers

import com.norvenia.photolab.db.FacesSource

/**
 * Watches the faces found in the gallery (FacesSource).
 */
class FacesObserverWrapper(observer: DeliverSelfContentObserver) :
    ContentObserverWrapper(observer, FacesSource.contentUri)
