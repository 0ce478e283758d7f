package com.norvenia.photolab.fragments.videotrimmer

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Writes a video, or the part of it between two positions, to an mp4 file with Media3
 * Transformer.
 */
object VideoTrimTransformer {

    /**
     * Exports [videoUri] from [fromMs] to [toMs] (the whole video when they are null) to
     * [outputPath]. [width] x [height] is the source's size, which the output keeps. Must be
     * called on the main thread; returns when the file is written and throws the export's error
     * otherwise. Cancelling the caller cancels the export.
     */
    suspend fun transformVideo(
        context: Context,
        outputPath: String,
        videoUri: Uri,
        fromMs: Long?,
        toMs: Long?,
        width: Int,
        height: Int,
    ) {
        val mediaItem = MediaItem.Builder().setUri(videoUri).apply {
            if (fromMs != null || toMs != null) {
                val clipping = MediaItem.ClippingConfiguration.Builder()
                fromMs?.let { clipping.setStartPositionMs(it) }
                toMs?.let { clipping.setEndPositionMs(it) }
                setClippingConfiguration(clipping.build())
            }
        }.build()

        suspendCancellableCoroutine<Unit> { continuation ->
            val transformer = Transformer.Builder(context)
                .addListener(TransformerListener(continuation))
                .build()
            continuation.invokeOnCancellation { transformer.cancel() }
            transformer.start(EditedMediaItem.Builder(mediaItem).build(), outputPath)
        }
    }
}
