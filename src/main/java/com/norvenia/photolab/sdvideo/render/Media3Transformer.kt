/*
 * Exports a clip of a video through Media3 with a bitmap overlay and audio processors, turning the
 * listener's callbacks into a suspend result. transform builds one edited item from an optionally
 * clipped media item and wraps the overlay and processors in Effects. It then starts a Transformer
 * whose listener completes a shared CompletableDeferred, which the call awaits. The in-flight
 * transformer is kept in a field only until the call returns or fails.
 */
package com.norvenia.photolab.sdvideo.render

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.SdVideoAssetLoaderFactory
import kotlinx.coroutines.CompletableDeferred
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.utils.UtilsCommon
import java.util.ArrayList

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
    // Set only while transform is running, and cleared in its finally block.
    private var transformer: Transformer? = null

    companion object {
        private val TAG: String = UtilsCommon.getTag("Media3Transformer")

        private fun buildClippedMediaItem(uri: Uri, startMs: Long, endMs: Long): MediaItem {
            val mediaItem = MediaItem.Builder().setUri(uri).apply {
                // Clipping is applied only when both bounds are known; transform passes TIME_UNSET
                // for both when startUs is null, so the whole source is used.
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

    /**
     * Exports the clip from startUs (the whole video when null) with the frames overlay and the
     * given audio processors to outputPath. Must be called on the main thread; cancelling the
     * caller cancels the export.
     */
    suspend fun transform(outputPath: String, audioProcessors: List<AudioProcessor>): ExportResult {
        // Microseconds become milliseconds by integer division; for example, startUs 2,500,000
        // with durationUs 3,000,000 clips from 2500 ms to 5500 ms.
        val startMs = startUs?.let { it / 1000 } ?: C.TIME_UNSET
        val endMs = startUs?.let { (it + durationUs) / 1000 } ?: C.TIME_UNSET
        val items = ArrayList<EditedMediaItem?>()
        addEditedItem(
            items,
            Effects(audioProcessors, listOf(OverlayEffect(listOf<TextureOverlay>(renderFramesOverlay)))),
            buildClippedMediaItem(uri, startMs, endMs)
        )
        val deferred = CompletableDeferred<ExportResult>()
        val transformer = Transformer.Builder(context)
            .setAssetLoaderFactory(SdVideoAssetLoaderFactory(context))
            .addListener(TransformerListener(deferred))
            .build()
        this.transformer = transformer
        try {
            // The list holds exactly the one item added above.
            transformer.start(items[0]!!, outputPath)
            // Suspends until TransformerListener completes the deferred; an export error is
            // rethrown here as its ExportException.
            return deferred.await()
        } finally {
            // The deferred is still open only when the await ended early, as when the caller's
            // coroutine is cancelled, so the running export is stopped there.
            if (!deferred.isCompleted) transformer.cancel()
            this.transformer = null
        }
    }

    private fun addEditedItem(
            outSequence: ArrayList<EditedMediaItem?>,
            effects: Effects,
            mediaItem: MediaItem
    ) {
        // The item's duration comes from the overlay's transition length, not from the clip
        // bounds.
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
