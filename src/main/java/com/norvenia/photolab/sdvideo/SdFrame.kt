/*
 * Describes one video frame by its timestamp, with an optional selected effect, its uploaded image
 * and a processing result, and keeps one result per effect id in readyResults. createRequest
 * builds a Glide bitmap request for the processed image when the result is a
 * ProcessingResultEvent, and otherwise for the video frame itself. Writing to a parcel uses a
 * fixed field order, and the parcel constructor reads the fields back in that same order.
 */
package com.norvenia.photolab.sdvideo

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.widget.ImageView
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.informe.barbify.R
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.RemoteImageUri
import com.norvenia.photolab.utils.glide.BlurTransformation
import com.norvenia.stickers.utils.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon

class SdFrame : Parcelable {
    val timestamp: Long
    /**
     * This is the key under which putResult stores results, and a null value makes putResult do
     * nothing.
     */
    var effectId: Long?
    var remoteUri: RemoteImageUri?
    var result: BaseEvent?
    val readyResults: HashMap<Long, ProcessingResultEvent?>

    constructor(
        timestamp: Long,
        effectId: Long?,
        remoteUri: RemoteImageUri?,
        result: BaseEvent?,
        readyResults: HashMap<Long, ProcessingResultEvent?>
    ) {
        this.timestamp = timestamp
        this.effectId = effectId
        this.remoteUri = remoteUri
        this.result = result
        this.readyResults = readyResults
    }

    /**
     * Each nullable primitive or object is preceded by an int flag, with 0 meaning null, to match
     * writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        if (parcel.readInt() == 0) null else RemoteImageUri.CREATOR.createFromParcel(parcel),
        parcel.readParcelable<ProcessingResultEvent>(ProcessingResultEvent::class.java.classLoader),
        parcel.readInt().let { n ->
            val map = HashMap<Long, ProcessingResultEvent?>(n)
            var i = 0
            while (i != n) {
                map[parcel.readLong()] =
                    parcel.readParcelable(SdFrame::class.java.classLoader)
                i++
            }
            map
        }
    )

    fun putResult(result: ProcessingResultEvent?) {
        // A null result is stored as an entry with a null value, not as a removal.
        val effectId = this.effectId
        effectId?.run {
            readyResults[this] = result
        }
    }

    fun createRequest(
        context: Context,
        glide: RequestManager,
        videoUri: Uri
    ): RequestBuilder<Bitmap> {
        // Any other result type, including null, falls back to the frame decoded from the video at
        // timestamp, sized to previewSize.
        return if (result is ProcessingResultEvent) {
            createResultRequest(context, glide)
        } else {
            VideoPreviewLoader.buildRequest(glide, videoUri, timestamp, false)
                .override(VideoPreviewLoader.previewSize)
        }
    }

    fun loadPreview(
        context: Context,
        glide: RequestManager,
        videoUri: Uri,
        target: ImageView,
        blurredTarget: ImageView
    ) {
        // Each target gets its own builder, and the second one also applies a medium blur.
        with(createRequest(context, glide, videoUri)) {
            into(blurredTarget)
        }
        with(createRequest(context, glide, videoUri)) {
            transform(
                BlurTransformation(
                    BlurTransformation.MEDIUM
                )
            ).into(target)
        }
    }

    fun createResultRequest(context: Context, glide: RequestManager): RequestBuilder<Bitmap> {
        // The result must be a ProcessingResultEvent, otherwise this cast throws.
        val requestBuilder = result as ProcessingResultEvent
        return GlideUtils.createBitmapRequest(glide, requestBuilder.resultUri)
            .format(UtilsCommon.getPlaceholder(context))
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .signature(ObjectKey(requestBuilder.cacheKey))
            .error(R.drawable.no_photo_themed)
    }

    override fun describeContents() = 0

    override fun toString(): String {
        return "Frame: " + timestamp + "ms effect=" + effectId + " result=" + result + " remoteUri=" + remoteUri
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeLong(timestamp)
            effectId.let {
                if (it == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeLong(it)
                }
            }
            remoteUri.let {
                if (it == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    it.writeToParcel(this, flags)
                }
            }
            // Result types other than ProcessingResultEvent are written as null and come back null
            // after unparcelling.
            writeParcelable(result as? ProcessingResultEvent, flags)
            // The size comes first so the reader knows how many key/value pairs follow.
            writeInt(readyResults.size)
            readyResults.forEach {
                writeLong(it.key)
                writeParcelable(it.value, flags)
            }
        }
    }

    /**
     * Named CREATOR so that Android finds the static creator when it rebuilds an SdFrame from a
     * parcel.
     */
    companion object CREATOR : Parcelable.Creator<SdFrame> {
        override fun createFromParcel(parcel: Parcel) = SdFrame(parcel)

        override fun newArray(size: Int) = arrayOfNulls<SdFrame>(size)
    }
}
