/*
 * Parcelable holder for deep-link processing output. The intent, the optional job data and three
 * flags are written and read in one fixed order.
 */
package com.norvenia.photolab.activities.deeplink

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * finishWork is a val, so it can only be set through the constructor or by reading a parcel.
 */
data class ProcessorResult(
    @JvmField var intent: Intent? = null,
    @JvmField var deepLinkJobInputData: DeepLinkJobInputData? = null,
    @JvmField var syncFollow: Boolean = false,
    @JvmField var waitConfig: Boolean = false,
    @JvmField val finishWork: Boolean = false
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intent, flags)
        val jobInputData = deepLinkJobInputData
        // The 0 or 1 marker tells the reader whether job data follows. For example, null job data
        // writes the intent, then 0, then the three flag ints.
        if (jobInputData == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1);
            jobInputData.writeToParcel(dest, flags)
        }
        dest.writeInt((if (syncFollow) 1 else 0))
        dest.writeInt((if (waitConfig) 1 else 0))
        dest.writeInt((if (finishWork) 1 else 0))
    }

    override fun describeContents() = 0;

    companion object CREATOR : Parcelable.Creator<ProcessorResult?> {
        override fun createFromParcel(source: Parcel): ProcessorResult? {
            // Kotlin evaluates arguments left to right, so the reads run in the same order as
            // writeToParcel. Reordering either side would misread the fields.
            return ProcessorResult(
                source.readParcelable<Intent>(ProcessorResult::class.java.classLoader),
                if (source.readInt() == 0) null else DeepLinkJobInputData.CREATOR.createFromParcel(source),
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ProcessorResult?> {
            return arrayOfNulls(size)
        }
    }
}
