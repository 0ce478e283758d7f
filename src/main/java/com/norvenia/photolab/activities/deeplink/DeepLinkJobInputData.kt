/*
 * Carries everything a deep link job needs, so it can be put in a Bundle or Intent and rebuilt on
 * the other side. The two secondary constructors fill in defaults: the shorter one sets parentId
 * to -1, and both leave webComboBuilderData null. writeToParcel and CREATOR.createFromParcel must
 * handle the fields in the same order, or every value after the first mismatch is read into the
 * wrong field.
 */
package com.norvenia.photolab.activities.deeplink

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.web.WebComboBuilderUtils

/**
 * async is a mutable Java field, unlike the other properties, so callers can change it after
 * construction; the change is kept when the object is parcelled.
 */
data class DeepLinkJobInputData(
    val uri: Uri,
    val linkType: DeepLinkType,
    val id: Int,
    val parentId: Int,
    val v1: String?,
    val v2: String?,
    val inForeground: Boolean,
    val action: String?,
    @JvmField var async: Boolean,
    val analyticsType: AnalyticsEvent.DeeplinkType?,
    val clearActivityStack: Boolean,
    val webComboBuilderData: WebComboBuilderUtils.Data?,
    val installTime: String?
) : Parcelable {

    // Without a parent, parentId is -1
    constructor(
        uri: Uri,
        linkType: DeepLinkType,
        id: Int,
        v1: String?,
        v2: String?,
        inForeground: Boolean,
        action: String?,
        async: Boolean,
        analyticsType: AnalyticsEvent.DeeplinkType?,
        clearActivityStack: Boolean,
        installTime: String?
    ) : this(
        uri,
        linkType,
        id,
        -1,
        v1,
        v2,
        inForeground,
        action,
        async,
        analyticsType,
        clearActivityStack,
        installTime
    )

    /**
     * Both secondary constructors end here, so an object built without webComboBuilderData always
     * has it null.
     */
    constructor(
        uri: Uri,
        linkType: DeepLinkType,
        id: Int,
        parentId: Int,
        v1: String?,
        v2: String?,
        inForeground: Boolean,
        action: String?,
        async: Boolean,
        analyticsType: AnalyticsEvent.DeeplinkType?,
        clearActivityStack: Boolean,
        installTime: String?
    ) : this(
        uri,
        linkType,
        id,
        parentId,
        v1,
        v2,
        inForeground,
        action,
        async,
        analyticsType,
        clearActivityStack,
        null,
        installTime
    )

    companion object {
        // Android finds CREATOR by reflection as a static field, which @JvmField provides.
        @JvmField
        val CREATOR: Parcelable.Creator<DeepLinkJobInputData?> =
            object : Parcelable.Creator<DeepLinkJobInputData?> {
                // Reads fields in exactly the order writeToParcel wrote them; the !! throws
                // NullPointerException if the parcel holds null for uri or linkType.
                override fun createFromParcel(`in`: Parcel): DeepLinkJobInputData {
                    // This class's loader is passed so the nested Parcelable values can be
                    // instantiated when reading.
                    val cl: ClassLoader? = DeepLinkJobInputData::class.java.getClassLoader()
                    return DeepLinkJobInputData(
                        uri = `in`.readParcelable(cl)!!,
                        linkType = `in`.readParcelable(cl)!!,
                        id = `in`.readInt(),
                        parentId = `in`.readInt(),
                        v1 = `in`.readString(),
                        v2 = `in`.readString(),
                        inForeground = `in`.readInt() != 0,
                        action = `in`.readString(),
                        async = `in`.readInt() != 0,
                        analyticsType = `in`.readParcelable<AnalyticsEvent.DeeplinkType>(cl),
                        clearActivityStack = `in`.readInt() != 0,
                        webComboBuilderData = `in`.readParcelable<WebComboBuilderUtils.Data>(cl),
                        installTime = `in`.readString()
                    )
                }

                // The array starts filled with nulls, which the nullable element type allows.
                override fun newArray(size: Int): Array<DeepLinkJobInputData?> {
                    return arrayOfNulls<DeepLinkJobInputData>(size)
                }
            }
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans are written as ints, 1 or 0; the nullable Parcelables and Strings can be written as
     * null and are read back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        dest.writeParcelable(linkType, flags)
        dest.writeInt(id)
        dest.writeInt(parentId)
        dest.writeString(v1)
        dest.writeString(v2)
        // For example, true is written as 1 and read back as true through 1 != 0.
        dest.writeInt(if (inForeground) 1 else 0)
        dest.writeString(action)
        dest.writeInt(if (async) 1 else 0)
        dest.writeParcelable(analyticsType, flags)
        dest.writeInt(if (clearActivityStack) 1 else 0)
        dest.writeParcelable(webComboBuilderData, flags)
        dest.writeString(installTime)
    }

}
