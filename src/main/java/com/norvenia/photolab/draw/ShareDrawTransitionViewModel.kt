/*
 * Produces the share video for a drawn result, or reuses an existing one. When no URI is supplied,
 * construction starts a background job that prepares the painter's source bitmap, fetches the
 * result bitmap and optional collage stickers, and encodes a clip into the output directory.
 * Progress, the final file URI or the error are published through `state`. The nested factory
 * builds the view model with the watermark-bundle copy turned off. The nested progress callback
 * converts encoder progress into a percentage.
 */
package com.norvenia.photolab.draw

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.bumptech.glide.Glide
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.models.ResultDraw
import com.norvenia.photolab.utils.glide.MatrixTransformation
import com.norvenia.photolab.utils.share.ShareActivityHelper
import com.norvenia.stickers.controls.ClipPainter
import com.norvenia.stickers.controls.CollageView
import com.norvenia.stickers.gif.EncodeAndMux
import com.norvenia.stickers.models.Collage
import com.norvenia.stickers.service.ResultProcessorService
import com.norvenia.stickers.utils.UtilsCommon

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A non-null `defaultUri` skips rendering entirely and reports that URI as the result.
 */
class ShareDrawTransitionViewModel(
    defaultUri: String?,
    context: Context,
    clipPainter: ClipPainter,
    private val resultDraw: ResultDraw,
    private val matrixTransformation: MatrixTransformation,
    private val copyCollageBundle: Boolean
) : ViewModel() {
    @SuppressLint("StaticFieldLeak")
    private val appContext: Context = context.applicationContext
    /**
     * Built from the passed painter; shader loading, bitmap assignment and shader clearing below
     * all act on this instance.
     */
    private val painter: ClipPainter = ClipPainter(clipPainter)
    /**
     * Encoder progress is divided by this value, so it serves as the maximum that progress reports
     * count toward.
     */
    private val progressScale: Int = clipPainter.totalDuration

    private val mutableState = MutableLiveData<StatedData<String>>()
    @JvmField val state: LiveData<StatedData<String>> = mutableState

    private var renderJob: Job? = null

    init {
        if (defaultUri == null) {
            // Set synchronously during construction, so observers start from 0% before the IO work
            // posts anything.
            mutableState.setValue(StatedData.loading(0))
            renderJob = this.viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    try {
                        // With no actions, the job ends without posting, and `state` stays at
                        // loading(0).
                        if (!painter.hasActions()) return@withContext

                        painter.loadShaders(appContext)
                        val bitmap = painter.bitmap
                        // The original image is loaded only when the painter has no usable bitmap;
                        // a recycled one is replaced too.
                        if (bitmap == null || bitmap.isRecycled) {
                            painter.bitmap =
                                resultDraw.getOriginalRequestBuilder(appContext, matrixTransformation)
                                    .submit()
                                    .get()
                        }

                        // The Glide target is kept so the finally block can release it whether
                        // encoding succeeds or fails.
                        val target = resultDraw.getResultRequestBuilder(appContext)
                            .submit()
                        try {
                            val resultBitmap = target.get()
                            // `stickers` is null when the result has no collage bundle.
                            val stickers = resultDraw.collageBundle?.let {
                                ResultProcessorService.createStickerDrawables(
                                    appContext,
                                    if (copyCollageBundle) {
                                        // The bundle is copied before watermark stickers are
                                        // removed, so the bundle held by `resultDraw` is left
                                        // unchanged.
                                        Bundle(it).apply { CollageView.removeWatermarkStickers(this) }
                                    } else it,
                                    Collage(resultBitmap.width, resultBitmap.height)
                                )
                            }
                            val filename = ShareActivityHelper.buildFileName(
                                resultDraw.templateModel,
                                ProcessingResultEvent.Kind.VIDEO
                            )
                            val file = File(UtilsCommon.getOutputDir(appContext), filename)

                            val emux = EncodeAndMux()
                            emux.encodeClip(
                                painter, 500,
                                resultBitmap,
                                file.absolutePath,
                                stickers,
                                object : ProgressCallback(mutableState, progressScale) {
                                    // Turns true once the coroutine stops being active, for
                                    // example after `viewModelScope` is cancelled when the view
                                    // model is cleared. Progress posting then stops.
                                    override val isCancelled: Boolean get() = !isActive
                                })

                            val uri = Uri.fromFile(file).toString()
                            // `postValue` is used because this runs on an IO thread.
                            mutableState.postValue(StatedData.success(uri))
                        } finally {
                            Glide.with(appContext).clear(target)
                            painter.shaders.clear()
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        // Any failure from loading, sticker creation or encoding ends up here as
                        // an error state.
                        mutableState.postValue(StatedData.error(e))
                    }
                }
            }
        } else {
            mutableState.setValue(StatedData.success(defaultUri))
        }
    }

    class Factory(
        private val defaultUri: String?,
        private val context: Context,
        private val clipPainter: ClipPainter,
        private val resultDraw: ResultDraw,
        private val matrixTransformation: MatrixTransformation
    ) : ViewModelProvider.Factory {
        /**
         * Always false, so view models built by this factory pass the collage bundle through as
         * is.
         */
        private val copyCollageBundle: Boolean = false

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ShareDrawTransitionViewModel(
                defaultUri,
                context,
                clipPainter,
                resultDraw,
                matrixTransformation,
                copyCollageBundle
            ) as T
        }
    }

    abstract class ProgressCallback(
        private val state: MutableLiveData<StatedData<String>>,
        private val max: Int
    ) : EncodeAndMux.ProgressCallback {
        abstract override val isCancelled: Boolean

        override fun onProgress(progress: Int) {
            if (isCancelled) return
            // Multiplying before dividing keeps integer precision, e.g. max 3000 and progress 1499
            // give 149900 / 3000 = 49.
            state.postValue(StatedData.loading(progress * 100 / max))
        }
    }
}
