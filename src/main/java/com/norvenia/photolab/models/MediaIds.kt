package com.norvenia.photolab.models

/**
 * Media ids to show, newest first; partial while only a first batch of a long list is ready.
 */
class MediaIds @JvmOverloads constructor(
    @JvmField val ids: LongArray = LongArray(0),
    @JvmField val partial: Boolean = false,
) {
    companion object {
        /**
         * The ids, or none for null.
         */
        @JvmStatic
        fun getArray(mediaIds: MediaIds?): LongArray = mediaIds?.ids ?: LongArray(0)
    }
}
