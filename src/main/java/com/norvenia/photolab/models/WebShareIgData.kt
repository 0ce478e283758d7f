/*
 * Holds two boolean flags, two optional strings and an optional string array, and carries them
 * between Android components through a Parcel. writeToParcel and Creator.createFromParcel must
 * keep the same field order, since a Parcel gives values back by position only.
 */
package com.norvenia.photolab.models

import android.os.Parcel
import android.os.Parcelable

import com.norvenia.photolab.utils.KtUtils

public data class WebShareIgData(
        public val showIgTagDialog: Boolean
        , public val showIgChooser: Boolean = false
        , public val igDialogTitle: String? = null
        , public val igDialogText: String? = null
        , public val igShareTo: Array<String>?): Parcelable {

    public override fun describeContents(): Int {
        return 0
    }

    public override fun writeToParcel(dest: Parcel, flags: Int) {
        // Booleans are written as ints, 1 or 0, and the reader treats any nonzero int as true.
        dest.writeInt(if (showIgTagDialog) 1 else 0)
        dest.writeInt(if (showIgChooser) 1 else 0)
        dest.writeString(igDialogTitle)
        dest.writeString(igDialogText)
        dest.writeStringArray(igShareTo)
    }

    public companion object {

        @JvmField
        public val CREATOR: android.os.Parcelable.Creator<com.norvenia.photolab.models.WebShareIgData>

        init {
            CREATOR = com.norvenia.photolab.models.WebShareIgData.Creator()
        }

        public val TAG: String = KtUtils.tagOf(WebShareIgData::class)
        public val EXTRA: String = TAG
    }

    public class Creator : android.os.Parcelable.Creator<com.norvenia.photolab.models.WebShareIgData> {
        override fun createFromParcel(source: Parcel): com.norvenia.photolab.models.WebShareIgData {
            return WebShareIgData(source.readInt() != 0, source.readInt() != 0, source.readString(), source.readString(), source.createStringArray())
        }

        override fun newArray(size: Int): Array<com.norvenia.photolab.models.WebShareIgData?> {
            return arrayOfNulls(size)
        }
    }
}
