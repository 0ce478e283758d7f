/*
 * Carries the details of a share action between Android components as a Parcelable: two URIs,
 * provider ids, a hashtag, three flags, and the nested igData and scData objects. writeToParcel
 * and Creator.createFromParcel must handle fields in the same order. The nested objects are
 * written inline with no marker of their own, so both must be present.
 */
package com.norvenia.photolab.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.norvenia.photolab.utils.KtUtils

data class WebShareData(
    val shareUrl: Uri?,
    val remoteResultUri: Uri?,
    val providers: IntArray?,
    val hashtag: String?,
    val noSound: Boolean,
    val autoSave: Boolean,
    val closeAfterShare: Boolean,
    val igData: WebShareIgData,
    val scData: WebShareSnapchatData,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(shareUrl, flags)
        parcel.writeParcelable(remoteResultUri, flags)
        parcel.writeIntArray(providers)
        parcel.writeString(hashtag)
        // Flags are stored as ints: true writes 1, and on reading any nonzero value counts as
        // true.
        parcel.writeInt(if (noSound) 1 else 0)
        parcel.writeInt(if (autoSave) 1 else 0)
        parcel.writeInt(if (closeAfterShare) 1 else 0)
        // The nested objects add their fields straight into this parcel; Creator reads them back
        // at the same position through their own CREATORs.
        igData.writeToParcel(parcel, flags)
        scData.writeToParcel(parcel, flags)
    }

    class Creator : Parcelable.Creator<WebShareData> {
        override fun createFromParcel(parcel: Parcel): WebShareData {
            return WebShareData(
                shareUrl = parcel.readParcelable(WebShareData::class.java.classLoader),
                remoteResultUri = parcel.readParcelable(WebShareData::class.java.classLoader),
                providers = parcel.createIntArray(),
                hashtag = parcel.readString(),
                noSound = parcel.readInt() != 0,
                autoSave = parcel.readInt() != 0,
                closeAfterShare = parcel.readInt() != 0,
                igData = WebShareIgData.CREATOR.createFromParcel(parcel),
                scData = WebShareSnapchatData.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<WebShareData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        val TAG: String = KtUtils.tagOf(WebShareData::class)

        /**
         * EXTRA is the same string as TAG.
         */
        val EXTRA: String = TAG

        @JvmField
        val CREATOR: Parcelable.Creator<WebShareData> = Creator()
    }
}
