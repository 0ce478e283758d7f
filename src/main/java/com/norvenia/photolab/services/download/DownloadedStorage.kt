package com.norvenia.photolab.services.download

import android.net.Uri

/**
 * Process-wide record of what was saved: ids and uris are parallel lists, so the uri at an id's
 * index is where that result was saved. Callers hold the instance's lock while they read or
 * change both lists.
 */
class DownloadedStorage private constructor() {

    @JvmField
    val ids = ArrayList<DownloadUniqueId>()

    @JvmField
    val uris = ArrayList<Uri>()

    /**
     * Drops every entry of the id, for a saved file that is gone.
     */
    @Synchronized
    fun remove(id: DownloadUniqueId) {
        var index = ids.indexOf(id)
        while (index >= 0) {
            ids.removeAt(index)
            uris.removeAt(index)
            index = ids.indexOf(id)
        }
    }

    companion object {
        private val instance = DownloadedStorage()

        @JvmStatic
        fun getInstance(): DownloadedStorage = instance
    }
}
