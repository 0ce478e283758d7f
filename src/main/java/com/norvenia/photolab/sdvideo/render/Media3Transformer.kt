package com.norvenia.photolab.sdvideo.render

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.utils.UtilsCommon
import java.util.ArrayList

/**
 * Builds clipped media items and wraps them as edited items whose length comes from the overlay's
 * transition rather than from the clip bounds.
 */
class Media3Transformer
    (
    val context: Context,
    private val uri: Uri,
    private val size: Size,
    private val durationUs: Long,
    private val startUs: Long?,
    private val label: String?,
    private val renderFramesOverlay: RenderFramesOverlay
) {
    private var transformer: Transformer? = null

    companion object {
        private val TAG: String = UtilsCommon.getTag("Media3Transformer")

        /**
         * Clipping is applied only when both bounds are set; if either is C.TIME_UNSET the item
         * keeps the whole source.
         */
        private fun buildClippedMediaItem(uri: Uri, startMs: Long, endMs: Long): MediaItem {
            val mediaItem = MediaItem.Builder().setUri(uri).apply {
                if (startMs != C.TIME_UNSET && endMs != C.TIME_UNSET) {
                    MediaItem.ClippingConfiguration.Builder().apply {
                        setStartPositionMs(startMs)
                        setEndPositionMs(endMs)
                    }.build().also {
                        setClippingConfiguration(it)
                    }
                }
            }.build()
            return mediaItem
        }
    }

    private fun addEditedItem(
            outSequence: ArrayList<EditedMediaItem?>,
            effects: Effects,
            mediaItem: MediaItem
    ) {
        // Every edited item lasts exactly one transition's total duration at a fixed 30 fps.
        val mediaDurationUs = renderFramesOverlay.transition.totalDurationUs.toLong()
        outSequence.add(
                EditedMediaItem.Builder(mediaItem)
                        .setFrameRate(30)
                        .setDurationUs(mediaDurationUs)
                        .setEffects(effects)
                        .build()
        )
    }
}
