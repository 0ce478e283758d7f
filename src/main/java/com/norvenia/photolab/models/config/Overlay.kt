package com.norvenia.photolab.models.config

import android.content.Context

/**
 * A config overlay drawn over a feed cell of a special combo: an image and/or a text in its
 * colours.
 */
class Overlay {
    @JvmField var image: String? = null
    @JvmField var text: LocalizedString? = null
    @JvmField var textColor: String? = null
    @JvmField var backgroundColor: String? = null

    /**
     * An overlay shows when it has an image or text in the context's language.
     */
    fun isValid(context: Context): Boolean =
        !image.isNullOrEmpty() || !text?.getLocalized(context).isNullOrEmpty()
}
