package com.norvenia.photolab.observers

import android.content.Context
import com.norvenia.photolab.utils.PermissionHelper

/**
 * Watches the permission to read the gallery's images (or videos) and calls callback when it
 * changes.
 */
class StorageObserverWrapper(private val video: Boolean, callback: () -> Unit) {

    private val wrapper = ContentObserverWrapper(
        object : DeliverSelfContentObserver() {
            override fun onChange(selfChange: Boolean) {
                callback()
            }
        },
        if (video) PermissionHelper.videoStorageUri else PermissionHelper.storageUri
    )

    /**
     * Starts watching; true when the media can be read now.
     */
    fun register(context: Context): Boolean {
        wrapper.register(context)
        return if (video) PermissionHelper.hasVideoPermission(context)
        else PermissionHelper.hasImagePermission(context)
    }

    fun unregister(context: Context) {
        wrapper.unregister(context)
    }
}
