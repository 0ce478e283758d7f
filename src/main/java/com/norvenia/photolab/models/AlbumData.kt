package com.norvenia.photolab.models

import android.net.Uri
import com.norvenia.photolab.diffutil.SameItem

/**
 * A gallery album: its name, how many images it has and the cover image.
 */
data class AlbumData(
    @JvmField val albumName: String?,
    @JvmField val count: Int,
    @JvmField val uri: Uri?,
    @JvmField val isGooglePhotosAlbum: Boolean,
) : SameItem {
    override fun areItemTheSame(other: Any?): Boolean =
        other is AlbumData && other.albumName == albumName && other.isGooglePhotosAlbum == isGooglePhotosAlbum
}
