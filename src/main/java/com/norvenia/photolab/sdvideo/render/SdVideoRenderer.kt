/*
 * Reads the video, size, duration and frames from the view model on the calling thread, then does
 * the slow work in a coroutine on the main dispatcher. Frame bitmaps, the transition's audio and
 * the watermark are loaded on the IO dispatcher. RenderFramesOverlay draws the frames and
 * watermark, and SdFrameAudioProcessor mixes in the audio at the same frame times.
 * Media3Transformer writes the file, and the outcome is set on renderedVideo from the main thread.
 */
package com.norvenia.photolab.sdvideo.render

import android.app.Application
import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.Glide
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sdvideo.SdVideoTransition
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.stickers.controls.WatermarkStickerDrawable
import com.norvenia.stickers.models.Collage
import com.norvenia.stickers.service.ResultProcessorService
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.ArrayList

/**
 * Renders the chosen video with each processed frame shown over it, with the transition's fades
 * and sound, into a file in the cache. Progress and the file's path go to renderedVideo; job is
 * the running render, which the view model cancels whenever the frames change.
 */
class SdVideoRenderer(private val viewModel: SdVideoViewModel) {

    /**
     * Replaced on each render call, after the previous job is cancelled.
     */
    var job: Job? = null

    fun render(transition: SdVideoTransition) {
        job?.cancel()
        val context = viewModel.getApplication<Application>()
        // Any missing input returns before loading is posted, so renderedVideo keeps its old value
        // while the previous job is already cancelled.
        val videoUri = viewModel.videoUri ?: return
        val size = viewModel.videoSize ?: return
        // Milliseconds to microseconds; for example, 2000 ms gives 2,000,000 µs, and a null
        // duration gives 0.
        val durationUs = (viewModel.videoDuration ?: 0L) * 1000
        val sdFrames = viewModel.framesLive.value?.filterNotNull() ?: return
        // No watermark for pro users or when hiding is set; otherwise the saved watermark if
        // valid, else the default one.
        val watermark = if (BillingWrapper.isPro(context) || Settings.isHideWatermark(context)) null
        else Settings.getWatermark(context, null)?.takeIf { it.isValid } ?: Settings.Watermark.getDefault()
        viewModel.renderedVideo.postValue(StatedData.loading(0))
        job = viewModel.viewModelScope.launch(Dispatchers.Main) {
            try {
                val frames = withContext(Dispatchers.IO) {
                    val list = ArrayList<RenderFrame>(sdFrames.size)
                    for (frame in sdFrames) {
                        // Frames without a ProcessingResultEvent result are left out of the video.
                        val result = frame.result as? ProcessingResultEvent ?: continue
                        // Blocking decode at the video's size, allowed here because this runs on
                        // the IO dispatcher.
                        val bitmap: Bitmap = Glide.with(context).asBitmap().load(result.resultUri)
                            .submit(size.width, size.height).get()
                        list.add(RenderFrame(frame.timestamp * 1000, bitmap))
                    }
                    // Ordered by RenderFrame's own comparison, since sdFrames may arrive in any
                    // order.
                    list.sort()
                    list
                }
                val audio = withContext(Dispatchers.IO) {
                    try {
                        // A missing or unreadable asset gives null, and the video is then rendered
                        // without sound processing.
                        context.assets.open(transition.audioFileName).use { it.readBytes() }
                    } catch (e: Exception) {
                        null
                    }
                }
                val watermarkDrawer = if (watermark == null) null else withContext(Dispatchers.IO) {
                    // built as the share screen builds it, then loaded the way results' stickers are
                    val sticker = WatermarkStickerDrawable(context, Utils.parseUriOrNull(watermark.tintedUrl) ?: WatermarkStickerDrawable.noWatermarkUri,
                        Utils.parseUriOrNull(watermark.url), watermark.gravity, watermark.size, watermark.margin, watermark.blurPadding,
                        watermark.blur == 1, watermark.noCropSquare == 1, null)
                    sticker.setRect(0f, 0f, 1f, 1f)
                    // Wrapped as a one-sticker collage of the video's size; if the rebuilt first
                    // drawable is not a WatermarkStickerDrawable, no watermark is drawn.
                    val collageData = Bundle().apply { putParcelableArrayList("stickers", arrayListOf(sticker.saveState())) }
                    (ResultProcessorService.createStickerDrawables(context, collageData, Collage(size.width, size.height))
                        .firstOrNull() as? WatermarkStickerDrawable)?.let { SdVideoWatermarkDrawer(it) }
                }
                val overlay = RenderFramesOverlay(size, frames, watermarkDrawer, transition)
                val audioProcessors = if (audio == null) emptyList()
                else listOf(SdFrameAudioProcessor(audio, RenderFramesCursor(frames, transition)))
                val outFile = File(UtilsCommon.getCacheDir(context), "sdvideo_${viewModel.videoId}.mp4")
                Media3Transformer(context, videoUri, size, durationUs, null, viewModel.videoId, overlay)
                    .transform(outFile.absolutePath, audioProcessors)
                viewModel.renderedVideo.value = StatedData.success(outFile.absolutePath)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so a cancelled render doesn't report itself as an error.
                throw e
            } catch (e: Throwable) {
                viewModel.renderedVideo.value = StatedData.error(e)
            }
        }
    }
}
