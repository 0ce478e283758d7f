package com.norvenia.photolab.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.norvenia.stickers.models.Size

/**
 * An uploaded copy of an image on the server: its uri, the uploaded pixel size and when the upload
 * was made or expires (epoch milliseconds, UTC), when known.
 */
class RemoteImageUri(uri: Uri?, size: Size?, val uploadTimeUtc: Long?) : SizedImageUri(uri, size) {

    constructor(sized: SizedImageUri) : this(sized.uri, sized.size, null)

    override fun equals(other: Any?): Boolean =
        super.equals(other) && uploadTimeUtc == (other as RemoteImageUri).uploadTimeUtc

    override fun hashCode(): Int = 31 * super.hashCode() + (uploadTimeUtc?.hashCode() ?: 0)

    override fun toString(): String = "RemoteImageUri(uri=$uri, size=$size, uploadTimeUtc=$uploadTimeUtc)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeValue(uploadTimeUtc)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RemoteImageUri> {
            override fun createFromParcel(parcel: Parcel): RemoteImageUri = RemoteImageUri(
                SizedImageUri.readUri(parcel), SizedImageUri.readSize(parcel), parcel.readValue(Long::class.java.classLoader) as Long?
            )

            override fun newArray(size: Int): Array<RemoteImageUri?> = arrayOfNulls(size)
        }
    }
}
