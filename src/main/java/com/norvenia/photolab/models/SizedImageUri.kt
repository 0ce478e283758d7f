package com.norvenia.photolab.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.norvenia.stickers.models.Size

/**
 * An image uri with the pixel size of the image, when known.
 */
open class SizedImageUri(val uri: Uri?, val size: Size?) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as SizedImageUri
        return uri == other.uri && size == other.size
    }

    override fun hashCode(): Int = 31 * (uri?.hashCode() ?: 0) + (size?.hashCode() ?: 0)

    override fun toString(): String = "SizedImageUri(uri=$uri, size=$size)"

    override fun describeContents(): Int = 0

    /**
     * The uri, then the size as a flag followed by width and height.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        val size = size
        if (size == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(size.width)
            dest.writeInt(size.height)
        }
    }

    companion object {
        internal fun readUri(parcel: Parcel): Uri? = parcel.readParcelable(Uri::class.java.classLoader)

        internal fun readSize(parcel: Parcel): Size? =
            if (parcel.readInt() == 0) null else Size(parcel.readInt(), parcel.readInt())

        @JvmField
        val CREATOR = object : Parcelable.Creator<SizedImageUri> {
            override fun createFromParcel(parcel: Parcel): SizedImageUri =
                SizedImageUri(readUri(parcel), readSize(parcel))

            override fun newArray(size: Int): Array<SizedImageUri?> = arrayOfNulls(size)
        }
    }
}
