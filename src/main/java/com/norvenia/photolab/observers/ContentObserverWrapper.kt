/*
 * Registers one content observer for a single URI with a context's content resolver and later
 * unregisters it, tracking its own state so that repeated or unbalanced calls do nothing.
 */
package com.norvenia.photolab.observers

import android.content.Context
import android.database.ContentObserver
import android.net.Uri

open class ContentObserverWrapper(contentObserver: DeliverSelfContentObserver, val uri: Uri?) {
    val observer: ContentObserver = contentObserver

    private var registered = false

    fun register(context: Context) {
        // With a null uri nothing is ever registered, so unregister also stays a no-op; passing
        // true also reports changes to descendant URIs.
        if (!registered && uri != null) {
            registered = true
            context.contentResolver
                .registerContentObserver(uri, true, observer)
        }
    }

    fun unregister(context: Context) {
        if (registered) {
            registered = false
            context.contentResolver.unregisterContentObserver(observer)
        }
    }
}
