/*
 * Turns frames of a video into effect results: each SdFrame is decoded from the view model's video
 * at its timestamp, saved as a JPEG, uploaded once and then sent to the web processor with the
 * frame's effect. Each processFrame call launches one coroutine under a fresh random session id
 * and records the frame and its job under that id. cancelFrame and the web processing callback use
 * these records to find the run again. Results, web hand-offs and errors are stored on the frame,
 * followed by a view model refresh. A single retry counter, shared by all frames, allows automatic
 * restarts and is reset to 2 after a success.
 */
package com.norvenia.photolab.sdvideo

import android.app.Application
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.WebProcessingEvent
import com.norvenia.photolab.events.WebProcessingResultEvent
import com.norvenia.photolab.fragments.ResultWebProcessingFragment
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.RemoteImageUri
import com.norvenia.photolab.models.SizedImageUri
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.services.opeprocessor.InternalProcessor
import com.norvenia.photolab.services.opeprocessor.ProcessInputData
import com.norvenia.photolab.services.processing.ProcessorStateData
import com.norvenia.photolab.services.processing.WebProcessingException
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.utils.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

class SdVideoEffectProcessor(val viewModel: SdVideoViewModel) {

    /**
     * Keyed by the session id of the frame's current run; cancelFrame removes an entry here and
     * the matching entry in frames together.
     */
    val jobs = HashMap<Double, Job>()
    val frames = HashMap<Double, SdFrame>()
    /**
     * Shared by every frame, not kept per frame: failures in the callback and in the coroutine
     * both decrement it, and each success sets it back to 2.
     */
    @Volatile
    var retryCount = 2

    /**
     * Maps the session id in the processor state back to a frame through frames; if that frame was
     * cancelled or reprocessed under a new id, the lookup gives null and the report is ignored.
     */
    val webProcessingCallback = object : ResultWebProcessingFragment.Callback {
        override fun onSuccess(fragment: ResultWebProcessingFragment, processorStateData: ProcessorStateData) {
            val sessionId = processorStateData.sessionId
            val frame = frames[sessionId]
            Log.d(TAG, "webProcessingCallback.onSuccess: sessionId - $sessionId, frame - $frame")
            if (frame != null) {
                val event = WebProcessingResultEvent(sessionId, processorStateData)
                Log.d(TAG, "webProcessingCallback.onSuccess: reprocess $frame")
                // Storing a WebProcessingResultEvent first makes the new run take the cached
                // branch in processFrame and reuse this processor state instead of starting new
                // processing.
                frame.result = event
                processFrame(frame)
                retryCount = 2
            }
        }

        override fun onError(throwable: Throwable?, data: ProcessorStateData?) {
            val frame = data?.sessionId?.let { frames[it] }
            Log.d(TAG, "webProcessingCallback.onError: frame - $frame")
            if (frame != null) {
                val event = ProcessingErrorEvent(BaseEvent.nextRandom(), throwable ?: IllegalArgumentException("Unknown"))
                Log.d(TAG, "webProcessingCallback.onError: frame - $frame, error - $throwable")
                // With the counter at 2, the first two errors each reprocess the frame, and the
                // third is stored as the frame's result.
                if (retryCount > 0 && UtilsCommon.isOnline(viewModel.getApplication<Application>())) {
                    --retryCount
                    processFrame(frame)
                } else {
                    frame.result = event
                    viewModel.refreshFrames()
                }
            }
        }

        // Cancellation leaves the frame as it is, still holding its WebProcessingEvent.
        override fun onCancelled(data: ProcessorStateData?) {
        }
    }

    /**
     * Finds the session id by scanning frame values and returns quietly if the frame is not
     * registered; entries are removed only when a job is recorded for that id.
     */
    fun cancelFrame(sdFrame: SdFrame) {
        val sessionId = frames.entries.find { it.value == sdFrame }?.key ?: return
        jobs[sessionId]?.let {
            if (it.isActive) {
                Log.d(TAG, "cancelFrame: sessionId - $sessionId, frame - ${frames[sessionId]}")
            }
            it.cancel()
            jobs.remove(sessionId)
            frames.remove(sessionId)
        }
    }

    fun processFrame(frame: SdFrame) {
        // Drops any earlier run, so a frame has at most one tracked job, and reports for the old
        // session id no longer find the frame.
        cancelFrame(frame)
        val randomSessionId = BaseEvent.nextRandom()
        Log.d(TAG, "processFrame: process $frame, sessionId - $randomSessionId")

        val context = viewModel.getApplication<Application>()
        val job = viewModel.viewModelScope.launch(Dispatchers.Default) {

            try {
                // The uploaded URI is cached on the frame, so retries and reprocessing after web
                // processing skip decoding and uploading.
                val remoteUri = frame.remoteUri ?: run {
                    val videoUri = viewModel.videoUri!!
                    // Slashes in the last path segment become underscores so the name stays a
                    // single file inside the cache dir.
                    val fileName = "sdvideo_${videoUri.lastPathSegment?.replace('/', '_')}_${frame.timestamp}.jpg"
                    val targetFile = File(UtilsCommon.getCacheDir(context), fileName)
                    try {
                        Log.d(TAG, "processFrame: upload, sessionId - $randomSessionId")
                        // Any failure while loading the frame is reported as a decode error
                        val bitmap: Bitmap = try {
                            // Blocking Glide decode on the Default dispatcher with caches turned
                            // off, so each upload decodes the frame fresh at a 1080 by 1080
                            // target.
                            VideoPreviewLoader.buildRequest(Glide.with(context), videoUri, frame.timestamp, false)
                                .downsample(GlideUtils.SizedDownsampleStrategy(DownsampleStrategy.AT_LEAST))
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .transform(GlideUtils.MinSizeOnlyDownscale())
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .submit(1080, 1080)
                                .get()
                        } catch (e: Throwable) {
                            // Turns every decode failure into DecodeFrameException, which the
                            // outer handler posts to errorEvent instead of retrying.
                            throw DecodeFrameException()
                        }

                        // The blocking decode, write and upload do not react to cancellation, so
                        // the coroutine is checked after each of them.
                        ensureActive()
                        Log.d(TAG, "processFrame: sessionId - $randomSessionId, write to $targetFile")
                        targetFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                        ensureActive()

                        Log.d(TAG, "processFrame: sessionId - $randomSessionId, upload $targetFile")
                        val uriPair = CacheAndUpload.uploadToRemote(context, null, Uri.fromFile(targetFile), null, AnalyticsEvent.ProcessingStage.Upload_1)
                        // Records the decoded bitmap's size, which may differ from the video's own
                        // resolution.
                        val result = RemoteImageUri(uriPair.uri, Size(bitmap.width, bitmap.height), uriPair.uploadTimeUtc)
                        frame.remoteUri = result
                        result
                    } finally {
                        // The temporary JPEG is removed whether the upload succeeds or throws.
                        targetFile.delete()
                    }
                }

                ensureActive()

                // Going offline raises IllegalArgumentException here; the retry check below also
                // needs the device online, so the frame ends with an error result.
                require(UtilsCommon.isOnline(context))

                val frameResult = frame.result
                val data = if (frameResult is WebProcessingResultEvent) {
                    Log.d(TAG, "processFrame: sessionId - $randomSessionId, use cached processing data, uri - $remoteUri")
                    ProcessInputData(frameResult.processorStateData)
                } else {
                    // A null effectId or an effect that is not in the list throws here and goes
                    // through the generic failure path.
                    val effect = viewModel.getEffects().find { it.id == frame.effectId!! }!!
                    AnalyticsEvent.sdVideoProcessingStart(context, viewModel.getCurrentIndex(), frame.effectId!!, viewModel.videoId)
                    Log.d(TAG, "processFrame: sessionId - $randomSessionId, uri - $remoteUri, use new processing data, effect - $effect")

                    // Builds one crop entry covering the whole normalized image, from 0,0 to 1,1,
                    // with the uploaded image as its source.
                    val postData = arrayOf(CropNRotateModel(ImageUriPair(SizedImageUri(CropNRotateModel.RESULT_STUB_URI, remoteUri.size), null, remoteUri, null), CropNRotateBase().apply { cropRect = RectF(0f, 0f, 1f, 1f) }, false, false, null))
                    val albumModel = CompositionModel(context, effect, "sdvideo")
                    val processingType = AnalyticsEvent.ProcessingType.getProcessingType(context, albumModel)
                    // The input data is created with randomSessionId, the key this run is
                    // registered under.
                    OpeProcessor.createInputData(context, 10, randomSessionId, albumModel, null, postData, null, processingType, 0, albumModel.version, null)
                }

                try {
                    // CoroutineOrThread(this) hands this coroutine's scope to the processor.
                    val processOutput = InternalProcessor(context, data, CoroutineOrThread(this)).process()

                    val resultEvent = processOutput?.resultEvent

                    ensureActive()

                    // A null result stores nothing and does not retry, so the frame keeps its
                    // previous result.
                    if (resultEvent != null) {
                        AnalyticsEvent.sdVideoProcessingSuccess(context, viewModel.getCurrentIndex(), frame.effectId!!, viewModel.videoId)
                        frame.result = resultEvent
                        frame.putResult(resultEvent)
                        viewModel.refreshFrames()
                        retryCount = 2
                    }
                } catch (e: WebProcessingException) {
                    ensureActive()
                    frame.result = WebProcessingEvent(data.scale, e.processorState.data)
                    viewModel.refreshFrames()
                    retryCount = 2
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    AnalyticsUtils.logException(context, null, e)
                    e.printStackTrace()
                    // Failure analytics are sent only when data.count is 0 and the error is
                    // neither an HttpException nor an UnknownHostException.
                    if (data.count == 0 && e !is com.norvenia.photolab.exceptions.HttpException && e !is java.net.UnknownHostException) {
                        try {
                            val adPreloadManger = AdHelper.getPreloadManager(context) as AdPreloadManager
                            val from = adPreloadManger.processingPos
                            val templateModel = data.templateModel
                            if (templateModel is CompositionModel) {
                                val b: Boolean = false
                                AnalyticsEvent.processingFailed(context, templateModel.getAnalyticId(), b, templateModel.tag, templateModel.source, templateModel.noAdPosition, from)
                            }
                        } catch (e2: Throwable) {
                            AnalyticsUtils.logException(context, null, e2)
                            e2.printStackTrace()
                        }
                    }

                    throw e
                }

            } catch (expected: CancellationException) {
                // Cancelled runs end silently, with no result stored and no retry.
                Log.d(TAG, "processFrame cancelled: sessionId - $randomSessionId, frame - $frame")
            } catch (error: Throwable) {
                Log.w(TAG, "Process $frame failed", error)
                // If the job was cancelled while failing, no error is shown and no retry starts.
                if (isActive) {
                    if (error is DecodeFrameException) {
                        viewModel.errorEvent.postValue(error)
                    } else {
                        // The retry decision and the new launch run on the main dispatcher.
                        withContext(Dispatchers.Main) {
                            if (retryCount > 0 && UtilsCommon.isOnline(viewModel.getApplication<Application>())) {
                                --retryCount
                                processFrame(frame)
                            } else {
                                // The error is stored under this run's session id, and the frame
                                // keeps it until it is processed again.
                                frame.result = ProcessingErrorEvent(randomSessionId, error)
                                viewModel.refreshFrames()
                            }
                        }
                    }
                }
            }
        }

        // Registration happens only after launch returns, under the id that cancelFrame and the
        // callback search by.
        frames[randomSessionId] = frame
        jobs[randomSessionId] = job
    }

    /**
     * Marks a failed frame decode so it is reported through errorEvent instead of being retried.
     */
    class DecodeFrameException : Exception("DecodeFrameException")

    companion object {
        val TAG: String = UtilsCommon.getTag("SdVideoEffectProcessor")
    }
}
