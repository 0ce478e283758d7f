/*
 * Runs one image-processing job from start to result. InternalProcessor either resumes from saved
 * state data or builds image models through ImageProcessModelProvider. It then picks a path from
 * inputData.count: an early stop, a sticker routine, a similar-photo routine, or full processing
 * through processWithState. processWithState waits through waitForResultUri until the
 * ProcessorState yields a result URI, may chain a second composition pass, and reports progress,
 * notification and analytics. The shared coroutineOrThread is checked between stages so a
 * cancelled run returns null or an empty output instead of continuing.
 */
package com.norvenia.photolab.services.opeprocessor

import android.content.Context
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import com.norvenia.photo.opeapi.ImageProcessModel
import com.norvenia.photo.opeapi.exceptions.ImageUrlNotFound
import com.norvenia.photo.opeapi.exceptions.NoFace
import com.norvenia.photo.opeapi.exceptions.OpeApiException
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ProcessingImagesAreReady
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.exceptions.NoPhotoUploadedException
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel
import com.norvenia.photolab.notifications.LocalNotificationHelper
import com.norvenia.photolab.notifications.ProcessingResultData
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.services.RemoteRecentCheckerService
import com.norvenia.photolab.services.processing.ImageProcessModelProvider
import com.norvenia.photolab.services.processing.ProcessorState
import com.norvenia.photolab.services.processing.ProcessorStep
import com.norvenia.photolab.services.processing.custom.SimilarProcessor
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.wastickers.SNDProcessorUtils
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.util.concurrent.ExecutionException

/**
 * All three methods share these values, and every cancellation check goes through
 * coroutineOrThread.
 */
class InternalProcessor constructor(
    val context: Context,
    val inputData: ProcessInputData,
    val coroutineOrThread: CoroutineOrThread
) {

    /**
     * Returns null on cancellation and for every path that ends before full processing (count 2,
     * 4, 5 or 8). A ProcessOutput comes only from processWithState, either resumed from
     * inputData.stateData or built after the models are ready.
     */
    @Throws(InterruptedException::class, OpeApiException::class, IOException::class, ExecutionException::class)
    suspend fun process(): ProcessOutput? {
        val t = coroutineOrThread
        // models and output are declared outside the try so the finally block can report whatever
        // stage was reached. Both stay null if the run stops early.
        var models: Array<ImageProcessModel?>? = null
        var output: ProcessOutput? = null
        try {
            // Checked before any work so a run cancelled while it waited does not build models.
            if (t.isCancelled()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + inputData.scale + " is interrupted.")
                return null
            }
            val stateData = inputData.stateData
            // When stateData is present, processing resumes from that state and returns directly.
            // The model building and count branching below are skipped, and models stays null, so
            // logProcessingInfo reports no sizes.
            val state = if (stateData != null) ProcessorState(stateData, context, t) else null
            if (state != null) {
                output = processWithState(state)
                return output
            } else {
                val provider = ImageProcessModelProvider(context, t)
                // cropModels and analyticsInfo must be non-null on this path; each !! throws
                // NullPointerException otherwise.
                models = provider.processModels(
                    inputData.scale,
                    inputData.templateModel,
                    inputData.cropModels!!,
                    inputData.analyticsInfo!!,
                    inputData.count
                )
                UtilsCommon.handleExtras(context, inputData.extras, null)
            }
            // Checked again after model building, before any event is posted.
            if (t.isCancelled()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + inputData.scale + " is interrupted.")
                return null
            }
            // A null or empty models array ends the run with NoPhotoUploadedException.
            if (UtilsCommon.isEmpty(models)) {
                throw NoPhotoUploadedException()
            }
            // The cast assumes no null entries. Subscribers get the models before any processing
            // path runs.
            EventBus.getDefault().post(ProcessingImagesAreReady(inputData.scale, models!! as Array<ImageProcessModel>))
            Log.v(OpeProcessor.TAG, "Great! all images are on servers, let's process")
            // Best crops are applied only when the template declares aspects; otherwise the models
            // keep their given crops.
            if (inputData.templateModel.aspects.isNotEmpty()) {
                ImageProcessModel.applyBestCrops(context, inputData.analyticsInfo, inputData.templateModel, models)
            }
            when (inputData.count) {
                // these types end right after the images are uploaded
                4, 5 -> return null
                // Count 8 hands the models to the sticker routine and ends with null, so
                // logProcessingInfo sees no output.
                8 -> {
                    SNDProcessorUtils.processStickers(
                        inputData.scale, inputData.count, inputData.position, context, inputData.extras,
                        inputData.secondaryTemplate, t, models, inputData.cropModels
                    )
                    return null
                }
                else -> {}
            }
            // Counts 4, 5 and 8 have already returned, so every remaining count except 2 reaches
            // full processing. Count 2 goes to the similar-photo routine.
            if (inputData.count != 2) {
                // Face detection on the original photo is requested only when quality is above 3
                // and the setting is on. For example, quality 3 always passes false.
                val state = ProcessorState(
                    context, inputData.scale, models, null as Array<ImageProcessModel>?, inputData.templateModel,
                    inputData.secondaryTemplate, inputData.analyticsInfo,
                    inputData.cropModels, inputData.steps, inputData.count, inputData.position,
                    inputData.quality > 3 && Settings.isPostprocessingFacedetectOriginalPhoto(
                        context
                    ), false, inputData.time, coroutineOrThread
                )
                output = processWithState(state)
                return output
            }
            SimilarProcessor.processSimilar(context, inputData.scale, inputData.cropModels, models)
            return null
        } finally {
            // reported on every outcome, including interruption and errors
            logProcessingInfo(models, output)
        }
    }

    /**
     * Only counts 0, 1 and 3 are reported. Any failure while building the event is logged, not
     * thrown, so it cannot replace an exception that process is already propagating through its
     * finally block.
     */
    private fun logProcessingInfo(models: Array<ImageProcessModel?>?, output: ProcessOutput?) {
        val type = inputData.count
        if (type == 0 || type == 1 || type == 3) {
            try {
                // For count 0 the crop info is the first crop rect joined as
                // left,top,right,bottom, so a full-frame rect gives 0.0,0.0,1.0,1.0. It is -1 when
                // there is no crop model or rect. Counts 1 and 3 record construct or
                // postprocessing depending on the type of secondaryTemplate.
                val cropInfo = if (inputData.count == 0) {
                    val cropRect: RectF? = if (UtilsCommon.isEmpty(inputData.cropModels)) {
                        null
                    } else {
                        inputData.cropModels!!.first().cropNRotate.cropRect
                    }
                    if (cropRect != null) {
                        "${cropRect.left},${cropRect.top},${cropRect.right},${cropRect.bottom}"
                    } else {
                        "-1"
                    }
                } else {
                    if (inputData.secondaryTemplate !is ConstructorModel) "postprocessing" else "construct"
                }
                val model = models?.firstOrNull()
                val resultUri = output?.image
                val durationMillis = output?.time
                val processedSize: Size? = if (model != null) {
                    val original = model.inputUri
                    val cropped = model.outputUri
                    if (cropped != null) {
                        // When the output URI has no size but equals the input URI, the input size
                        // is reported; otherwise the output size, possibly null, is used.
                        if (cropped.size == null && original == cropped) original.size else cropped.size
                    } else {
                        null
                    }
                } else {
                    null
                }
                val originalSize: Size? = model?.inputUri?.size
                AnalyticsEvent.processingInfo(
                    context,
                    inputData.templateModel,
                    originalSize,
                    processedSize,
                    resultUri?.size,
                    cropInfo,
                    durationMillis,
                    resultUri?.uri
                )
            } catch (e: Throwable) {
                AnalyticsUtils.logException(context, e)
                e.printStackTrace()
            }
        }
    }

    /**
     * Waits for the result if the state has none yet, builds the result event, may run a second
     * pass, and returns the summed step time with the uploaded URI and the event. Analytics
     * failures are swallowed, while ImageUrlNotFound, NoFace and interruption exceptions
     * propagate.
     */
    @Throws(InterruptedException::class, OpeApiException::class, IOException::class, ExecutionException::class)
    suspend fun processWithState(state: ProcessorState): ProcessOutput {
        val data = state.data
        val sessionId = data.sessionId
        val analyticsInfo = data.analyticsInfo
        val template = data.template
        val cropNRotateModels = data.cropNRotateModels
        val remoteUris = data.remoteUris
        val sourceWidth = data.sourceWidth
        val timestamp = data.timestamp
        // A state that already holds a result URI skips the wait and the cancellation check below.
        if (UtilsCommon.isUriEmpty(data.resultUri)) {
            try {
                waitForResultUri(state)
            } catch (e: ImageUrlNotFound) {
                // On a missing result URL, a remote check is queued for each input URI before
                // rethrowing. Failures while queuing are logged so they don't hide the original
                // ImageUrlNotFound.
                try {
                    val eventAnalytics = AnalyticsInfo.create(template, analyticsInfo.processingType)
                    for (remoteUri in remoteUris) {
                        RemoteRecentCheckerService.enqueueCheck(context, remoteUri.inputUri.uri, eventAnalytics)
                    }
                } catch (e: Throwable) {
                    AnalyticsUtils.logError(context, null as ProcessorStep?, e)
                    e.printStackTrace()
                }
                throw e
            } catch (e: NoFace) {
                // NoFace is rethrown unchanged, without queuing any checks.
                throw e
            }
            // A run cancelled after the wait returns the time used so far, with no URI and no
            // result, instead of throwing.
            if (coroutineOrThread.isCancelled()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId $sessionId is interrupted.")
                var durationMillis: Long = 0
                for (processorStep in state.data.processorSteps) {
                    durationMillis += processorStep.startTime
                }
                return ProcessOutput(durationMillis, null, null)
            }
        }
        EventBus.getDefault()
            .post(ProcessingProgressEvent(sessionId, ProcessingProgressState.DOWNLOADING))
        var result = state.buildResultEvent()
        var currentState = state
        // Only neuro portrait templates look up a style, by numeric template id. A style with a
        // combo triggers the second pass below.
        val style: Settings.NeuroPortrait.Style? = if (template is NeuroPortraitStyleModel) {
            Settings.getNeuroPortraitStyle(context, template.id.toInt())
        } else  {
            null
        }
        var cloudinaryCleanUri: Uri
        if (style?.mCombo != null) {
            DbHelper.getInstance(context).initComboTemplates(style.mCombo, true)
            val cleanStyleCompositionModel = CompositionModel(context, style.mCombo, "neuro_portraits")
            // The first result's remote URI becomes the input of a new ProcessorState built from
            // the combo composition. Its full-frame crop (0,0,1,1) makes the whole image the
            // input.
            cloudinaryCleanUri = result.remoteUri
            val cleanCropModel = CropNRotateModel(
                ImageUriPair(cloudinaryCleanUri, null, cloudinaryCleanUri, null),
                CropNRotateBase(),
                true,
                true,
                cropNRotateModels[0].altMasks
            ).apply {
                cropNRotate.cropRect = RectF(0f, 0f, 1f, 1f)
            }
            currentState = ProcessorState(
                context,
                sessionId,
                arrayOf<ImageProcessModel?>(cleanCropModel.toImageProcessModel()),
                null as Array<ImageProcessModel>?,
                cleanStyleCompositionModel,
                currentState.data.fallbackTemplate,
                analyticsInfo,
                arrayOf(cleanCropModel),
                null as ArrayList<CompositionStep>?,
                sourceWidth,
                currentState.data.sourceHeight,
                currentState.data.useCache,
                false,
                timestamp,
                coroutineOrThread
            )
            // Waits for the second pass. A cancellation here throws from waitForResultUri rather
            // than returning a partial output.
            waitForResultUri(currentState)
            val collageResultEvent = currentState.buildResultEvent()
            // First-pass steps are put in front so the final event lists steps in run order. The
            // first event is kept in extras under neuro_clean_style_result.
            collageResultEvent.steps.addAll(0, result.steps)
            collageResultEvent.getExtras().putParcelable("neuro_clean_style_result", result)
            result = collageResultEvent
        }
        // With sourceWidth 0 the result is stored on the notification helper, but the notification
        // is scheduled only when analytics are enabled.
        if (sourceWidth == 0) {
            val satelliteLocalNot = LocalNotificationHelper.getInstance(context)
            satelliteLocalNot.processingResult = ProcessingResultData(result, template, cropNRotateModels)
            if (AnalyticsWrapper.getInstance(satelliteLocalNot.context).isEnabled()) {
                satelliteLocalNot.scheduleNotification("processing", satelliteLocalNot.processingResult)
            }
        }
        // Wrapped so a failing analytics call never loses the finished result.
        try {
            // Composition templates are reported only when sourceWidth is 0, and neuro portrait
            // templates always are. Any other template is reported only when sourceWidth is 0.
            if (template is CompositionModel) {
                if (sourceWidth == 0) {
                    AnalyticsEvent.compositionProcessed(
                        context,
                        template.getAnalyticId(),
                        true,
                        template.tag,
                        template.source,
                        template.noAdPosition,
                        (AdHelper.getPreloadManager(context) as AdPreloadManager).getProcessingIndex()
                    )
                }
            } else if (template is NeuroPortraitStyleModel) {
                val originalWidth = cropNRotateModels[0].uriPair.getLocalIdentifier(context)
                val analyticsLegacyId = template.getProcessingLegacyId()
                val analyticsTemplateName = state.data.message
                AnalyticsEvent.neuroPortraitProcessed(
                    template.mComboId,
                    context,
                    analyticsLegacyId,
                    originalWidth,
                    analyticsTemplateName,
                    true
                )
            } else if (sourceWidth == 0) {
                AnalyticsEvent.templateProcessed(
                    context,
                    template,
                    true,
                    state.data.message,
                    (AdHelper.getPreloadManager(context) as AdPreloadManager).getProcessingIndex()
                )
            }
        } catch (e: Throwable) {
            AnalyticsUtils.logError(context, null as ProcessorStep?, e)
            e.printStackTrace()
        }
        // Sums startTime over the steps of the original state, not currentState. For example,
        // steps with 100 and 250 give 350.
        var durationMillis: Long = 0
        for (processorStep in state.data.processorSteps) {
            durationMillis += processorStep.startTime
        }
        // uploadedUri also comes from the original state, even after a second pass.
        return ProcessOutput(
            durationMillis,
            state.data.uploadedUri,
            result
        )
    }

    /**
     * Polls state.getResultUri every 400 ms until it returns non-null, checking for interruption
     * before and after each call so a cancellation stops the loop. There is no timeout, so it ends
     * only on a result, an interruption or an exception from getResultUri.
     */
    @Throws(OpeApiException::class, IOException::class, InterruptedException::class)
    suspend fun waitForResultUri(state: ProcessorState) {
        var resultUri: Uri?
        do {
            coroutineOrThread.throwIfInterrupted()
            resultUri = state.getResultUri()
            coroutineOrThread.throwIfInterrupted()
            if (resultUri == null) {
                delay(400)
            }
        } while (resultUri == null)
    }
}
