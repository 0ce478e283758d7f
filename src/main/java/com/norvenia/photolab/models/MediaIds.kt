package com.norvenia.photolab.models

/**
 * Media ids to show, newest first; fastPrePage while only a first batch of a long list is ready.
 */
class MediaIds @JvmOverloads constructor(
    @JvmField val array: LongArray = LongArray(0),
    @JvmField val fastPrePage: Boolean = false,
) {
    companion object {
        /**
         * The ids, or none for null.
         */
        @JvmStatic
        fun getArray(mediaIds: MediaIds?): LongArray = mediaIds?.array ?: LongArray(0)
    }
}
