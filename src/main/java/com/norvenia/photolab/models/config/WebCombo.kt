package com.norvenia.photolab.models.config

import android.content.Context
import android.net.Uri

/**
 * A config combo made by a web tab: the action (deep link or url) that opens it and the overlays
 * shown over its feed cells, named by their ids in the feed overlays.
 */
class WebCombo {
    @JvmField var action: String? = null
    @JvmField var overlaysV2: Array<String?>? = null

    /**
     * The valid overlays named by overlaysV2, filled by fillOverlayModels.
     */
    @Transient
    @JvmField var overlayModels: List<Overlay>? = null

    fun isValid(): Boolean = !action.isNullOrEmpty()

    fun fillOverlayModels(context: Context, overlays: Map<String, Overlay>?) {
        val ids = overlaysV2
        if (ids.isNullOrEmpty() || overlays.isNullOrEmpty()) {
            overlayModels = emptyList()
            return
        }
        overlayModels = ids.mapNotNull { id -> id?.let { overlays[it] }?.takeIf { it.isValid(context) } }
    }

    companion object {
        /**
         * Adds the combo id and the feed it was opened from to a web tab url.
         */
        @JvmStatic
        fun addQueryParam(uri: Uri.Builder, webComboId: Int?, webComboFeedId: String?): Uri.Builder {
            if (webComboId != null) {
                uri.appendQueryParameter(Feeds.QUERY_COMBO_ID, webComboId.toString())
            }
            if (!webComboFeedId.isNullOrEmpty()) {
                uri.appendQueryParameter(Feeds.QUERY_FEED, webComboFeedId)
            }
            return uri
        }
    }
}
