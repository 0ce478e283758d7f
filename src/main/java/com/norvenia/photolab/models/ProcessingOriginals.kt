/*
 * Packs a template's id, its processing legacy id and the input image infos into a Parcelable. The
 * public constructor takes the template itself, while CREATOR goes through the private constructor
 * to rebuild the values exactly as they were written.
 */
package com.norvenia.photolab.models

import android.os.Parcel
import android.os.Parcelable

/**
 * What a web ad page is told about the running processing: the template and its input images.
 */
class ProcessingOriginals private constructor(
    @JvmField val templateId: Long,
    @JvmField val templateLegacyId: String?,
    @JvmField val images: Array<ProcessingImageInfo?>,
) : Parcelable {

    /**
     * A null template gives id 0 and a null legacy id, so the object can still be built and sent.
     */
    constructor(template: TemplateModel?, images: Array<ProcessingImageInfo?>) :
            this(template?.id ?: 0L, template?.getProcessingLegacyId(), images)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(templateId)
        dest.writeString(templateLegacyId)
        dest.writeTypedArray(images, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProcessingOriginals> {
            // createTypedArray may return null, which becomes an empty array here so that images
            // is never null.
            override fun createFromParcel(parcel: Parcel): ProcessingOriginals = ProcessingOriginals(
                parcel.readLong(),
                parcel.readString(),
                parcel.createTypedArray(ProcessingImageInfo.CREATOR) ?: arrayOfNulls(0)
            )

            override fun newArray(size: Int): Array<ProcessingOriginals?> = arrayOfNulls(size)
        }
    }
}
