/*
 * Carries one input image's details between Android components as a Parcelable. writeToParcel puts
 * the four fields in a fixed order, and CREATOR reads them back in that same order, so the two
 * must change together.
 */
package com.norvenia.photolab.models

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

/**
 * One input image of a processing as a web page is told about it: its uploaded uri, crop,
 * rotation and face count.
 */
class ProcessingImageInfo(
    @JvmField val uri: String?,
    @JvmField val cropRect: RectF?,
    @JvmField val rotation: Int?,
    @JvmField val faceCount: Int,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uri)
        dest.writeParcelable(cropRect, flags)
        // writeValue tags the value with its type, so a null rotation survives the round trip,
        // which writeInt could not do.
        dest.writeValue(rotation)
        dest.writeInt(faceCount)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProcessingImageInfo> {
            override fun createFromParcel(parcel: Parcel): ProcessingImageInfo = ProcessingImageInfo(
                parcel.readString(),
                parcel.readParcelable(RectF::class.java.classLoader),
                parcel.readValue(Int::class.java.classLoader) as Int?,
                parcel.readInt()
            )

            override fun newArray(size: Int): Array<ProcessingImageInfo?> = arrayOfNulls(size)
        }
    }
}
