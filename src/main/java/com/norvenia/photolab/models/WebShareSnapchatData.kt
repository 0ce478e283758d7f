/*
 * Holds three optional strings and five optional doubles and carries them through a Parcel. Each
 * double is written after an int presence marker, so a null value survives the round trip.
 * Creator.createFromParcel reads the fields in exactly the order that writeToParcel writes them.
 * EMPTY gives an instance with every field null.
 */
package com.norvenia.photolab.models

import android.os.Parcel
import android.os.Parcelable

import com.norvenia.photolab.utils.KtUtils

public data class WebShareSnapchatData(
        public val stickerUrl: String? = null,
        public val attachmentUrl: String? = null,
        public val captionText: String?,
        public val stickerPosX: Double?,
        public val stickerPosY: Double?,
        public val stickerRotation: Double? = null,
        public val stickerWidth: Double?,
        public val stickerHeight: Double?
) : Parcelable {

    public override fun describeContents(): Int {
        return 0
    }

    public override fun writeToParcel(dest: Parcel, flags: Int) {
        // Strings are written directly because Parcel.writeString accepts null and readString
        // returns it.
        dest.writeString(stickerUrl)
        dest.writeString(attachmentUrl)
        dest.writeString(captionText)
        // A marker of 0 means null and no double follows, while 1 means a double follows. For
        // example, stickerPosX = null and stickerPosY = 0.5 are written as 0, then 1 and 0.5, and
        // reading them gives back null and 0.5.
        if (stickerPosX == null) {
            dest.writeInt(0)
        } else{
            dest.writeInt(1)
            dest.writeDouble(stickerPosX)
        }
        if (stickerPosY == null) {
            dest.writeInt(0)
        } else{
            dest.writeInt(1)
            dest.writeDouble(stickerPosY)
        }
        if (stickerRotation == null) {
            dest.writeInt(0)
        } else{
            dest.writeInt(1)
            dest.writeDouble(stickerRotation)
        }
        if (stickerWidth == null) {
            dest.writeInt(0)
        } else{
            dest.writeInt(1)
            dest.writeDouble(stickerWidth)
        }
        if (stickerHeight == null) {
            dest.writeInt(0)
        } else{
            dest.writeInt(1)
            dest.writeDouble(stickerHeight)
        }
    }

    public companion object {

        @JvmField
        public val CREATOR: android.os.Parcelable.Creator<com.norvenia.photolab.models.WebShareSnapchatData>

        init {
            CREATOR = com.norvenia.photolab.models.WebShareSnapchatData.Creator()
        }

        public val TAG: String = KtUtils.tagOf(WebShareSnapchatData::class)

        public val EXTRA: String = TAG

        /**
         * With every field null, this instance is written as three null strings followed by five 0
         * markers.
         */
        public val EMPTY: WebShareSnapchatData = WebShareSnapchatData(null, null, null, null, null, null, null, null)
    }

    public class Creator : android.os.Parcelable.Creator<com.norvenia.photolab.models.WebShareSnapchatData> {
        override fun createFromParcel(source: Parcel): com.norvenia.photolab.models.WebShareSnapchatData {
            return WebShareSnapchatData(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    if (source.readInt() == 0) null else source.readDouble(),
                    if (source.readInt() == 0) null else source.readDouble(),
                    if (source.readInt() == 0) null else source.readDouble(),
                    if (source.readInt() == 0) null else source.readDouble(),
                    if (source.readInt() == 0) null else source.readDouble()
            )
        }

        override fun newArray(size: Int): Array<com.norvenia.photolab.models.WebShareSnapchatData?> {
            return arrayOfNulls(size)
        }
    }
}
