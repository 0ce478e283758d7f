/*
 * Starts photo processing jobs and runs them as a foreground service, reporting each outcome as a
 * sticky EventBus event. Every companion entry point turns its input into ProcessInputData and
 * passes it to startProcessing on the instance from getInstance. The input is a template, a saved
 * processor state, or a previous result with its steps. startProcessing records the start time and
 * drops unsupported action counts. It then posts PREPARING for fresh starts, builds a progress
 * notification that opens the screen for that count, and runs InternalProcessor inside
 * runInForeground. A session id ties each posted event, and each cancel request, to one job.
 */
package com.norvenia.photolab.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait
import com.norvenia.photolab.activities.portrait.PostprocessingActivityPortrait
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait
import com.norvenia.photolab.activities.portrait.SimilarResultActivityPortrait
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.events.ProcessingVariantEvent
import com.norvenia.photolab.events.WebProcessingEvent
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.EditableMask
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel
import com.norvenia.photolab.services.opeprocessor.InternalProcessor
import com.norvenia.photolab.services.opeprocessor.ProcessInputData
import com.norvenia.photolab.services.processing.ProcessingVariantException
import com.norvenia.photolab.services.processing.ProcessorStateData
import com.norvenia.photolab.services.processing.WebProcessingException
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.NotificationUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * The Double type argument matches the session ids that this class passes to runInForeground and
 * compares in cancelProcessing.
 */
class OpeProcessor(context: Context) : FgService<Double>(context) {
    override val id: Int = 1929287728

    /**
     * The companion is a SingletonHolder1 built from the constructor, and every static entry point
     * below reaches the service through getInstance(context).
     */
    companion object : SingletonHolder1<OpeProcessor, Context>(::OpeProcessor) {
        @JvmField val TAG = KtUtils.getTag(OpeProcessor::class)

        @JvmStatic
        fun cancelProcessing(context: Context, sessionId: Double) {
            val service = getInstance(context)
            // A cancel request whose session id differs from the running session's id is ignored.
            // A screen still holding an older id therefore cannot stop a newer job.
            if (sessionId == service.sessionId) {
                service.cancel()
            }
        }

        @JvmStatic
        fun isRunning(context: Context): Boolean {
            val service = getInstance(context)
            return service.isRunning()
        }

        private val TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5) //5 min

        @JvmStatic
        fun processTemplate(
            context: Context, sessionId: Double,
            templateModel: TemplateModel, cropModels: Array<CropNRotateModel>
        ) {
            val type = AnalyticsEvent.ProcessingType.getProcessingType(context, templateModel)
            // Action count 0 is a first application of a template, with no steps, no second
            // template and source 0. Its image version is the template's own version.
            val inputData =
                createInputData(
                    context, 0,
                    sessionId,
                    templateModel, null,
                    cropModels, null,
                    type,
                    0,
                    templateModel.version,
                    null
                )

            getInstance(context).startProcessing(inputData)
        }

        @JvmStatic
        fun processStateData(context: Context, stateData: ProcessorStateData) {
            // Wrapping saved state makes stateData non-null, so startProcessing treats this run as
            // a continuation and posts no PREPARING event.
            val inputData = ProcessInputData(stateData)
            getInstance(context).startProcessing(inputData)
        }

        @JvmStatic
        fun processResult(
            context: ToolbarActivity, sessionId: Double,
            origTemplate: TemplateModel,
            tempTemplate: TemplateModel?, event: ProcessingResultEvent,
            isConstructor: Boolean, origModels: Array<CropNRotateModel>?
        ) {
            // constructor without a result image starts again from its original models
            val cropModels = origModels ?: if (!UtilsCommon.isEmpty(event.resultUri) ||
                tempTemplate !is ConstructorModel
            ) arrayOf(
                CropNRotateModel(
                    ImageUriPair(
                        event.resultUri, event.remoteResultUri, event.resultUri, null
                    ), CropNRotateBase().apply {
                        // The crop rect runs from 0 to 1 on both axes, so the result image is
                        // passed on uncropped as the single input.
                        cropRect = RectF(0f, 0f, 1f, 1f)
                    }, true, true, EditableMask.getNextStepAltMasks(event)
                )
            ) else tempTemplate.originalModels!!.copyOf()

            // The image version is the lowest version among the template and all steps. For
            // example, template version 5 with steps at versions 4 and 3 gives 3. With no steps,
            // it stays at the template's version.
            var minVersion = origTemplate.version
            event.steps.forEach {
                minVersion = min(minVersion, it.version)
            }

            // Constructor runs use action count 3 and other results use 1. Source is 1 when the
            // event carries a composition id and 2 otherwise. The temporary template goes into the
            // origTemplate parameter, and the original template goes into template.
            val inputData =
                createInputData(
                    context, if (isConstructor) 3 else 1,
                    sessionId, origTemplate,
                    tempTemplate,
                    cropModels,
                    event.steps,
                    if (isConstructor) AnalyticsEvent.ProcessingType.Constructor
                    else AnalyticsEvent.ProcessingType.getPostprocessingType(origTemplate),
                    if (event.compositionId != 0) 1
                    else 2,
                    minVersion, null
                )

            getInstance(context).startProcessing(inputData)
        }

        /**
         * @param context    Context
         * @param sessionId  sessionId
         * @param template   template to process
         */
        @JvmStatic
        fun processTemplateAlt(
            context: Context, sessionId: Double,
            template: TemplateModel,
            models: Array<CropNRotateModel>
        ) {
            val type = AnalyticsEvent.ProcessingType.getProcessingType(context, template)
            // Action count 2 opens the similar-result screen from the notification. Otherwise the
            // input is built as in processTemplate.
            val inputData =
                createInputData(
                    context, 2,
                    sessionId,
                    template, null,
                    models, null,
                    type,
                    0,
                    template.version,
                    null
                )

            getInstance(context).startProcessing(inputData)
        }

        fun createInputData(
            c: Context, count: Int, sessionId: Double,
            template: TemplateModel, origTemplate: TemplateModel?,
            models: Array<CropNRotateModel>, steps: java.util.ArrayList<CompositionStep>?,
            type: AnalyticsEvent.ProcessingType,
            source: Int, imageVersion: Int,
            bundle: Bundle?
        ): ProcessInputData {
            // The start time stays -1 unless this is a count 0 run in a debuggable build.
            // sendResult only delays when the time is positive.
            var time = -1L
            if (count == 0) {
                if (Utils.isDebuggable(c)) {
                    time = SystemClock.uptimeMillis()
                }
                // "Before apply" analytics are sent only for count 0. They go out when the input
                // is built, before any processing starts.
                val processingNumber =
                    (AdHelper.getPreloadManager(c) as AdPreloadManager).getProcessingIndex()

                if (template is CompositionModel) {
                    val analyticId = template.analyticId
                    val noAdPosition = template.noAdPosition
                    val manager: VMAnalyticManager = AnalyticsWrapper.getAnalyticManager(c)
                    val params = EventParams.builder()
                    params.putString("compositionId", AnalyticsEvent.normalizeId(analyticId))
                    params.putInt(noAdPosition, "position")
                    params.putNullableInt(processingNumber, "adProcessingNumber")
                    manager.logEvent("composition_before_apply", params.build(), false)
                } else if (template is NeuroPortraitStyleModel) {
                    AnalyticsEvent.logNeuroPortraitStyleBeforeApply(
                        c, template.mComboId, template.processingLegacyId
                    )
                } else {
                    val manager: VMAnalyticManager = AnalyticsWrapper.getAnalyticManager(c)
                    val params = EventParams.builder()
                    params.putString("legacyId", AnalyticsEvent.normalizeId(template.processingLegacyId))
                    params.putNullableInt(processingNumber, "adProcessingNumber")
                    manager.logEvent("template_before_apply", params.build(), false)
                }
            }
            // The analytics info records the processing type and the number of input images. For
            // example, two crop models give a size of 2.
            val analyticsInfo =
                AnalyticsInfo.create(template, type, models.size)
            return ProcessInputData(
                sessionId, count, time, template,
                origTemplate, models, analyticsInfo, source, imageVersion,
                bundle, steps
            )
        }

        private val ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1)

        /** The longest wait for the photos' uploads; each later wait gets what is left of it. */
        const val WAIT_TIME_MAX = 30_000L

        /** The shortest wait for uploads, however little is left. */
        const val WAIT_TIME_MIN = 5_000L

        /** The wait for uploads that are started again before processing. */
        const val UPLOAD_TIMEOUT = 30_000L
    }

    /**
     * When a start time is set, the result is held until 10 s after that start. For example, a
     * start at uptime 100000 and a result at 104000 wait 6000 ms. A result after 110000 is posted
     * at once.
     */
    private suspend fun sendResult(time: Long, event: ProcessingResultEvent) {
        if (time > 0) {
            // hold the result back until 10 s after the start time
            val waiting = (time + 10000) - SystemClock.uptimeMillis()
            if (waiting > 0) {
                delay(waiting)
            }
        }

        // The event is posted sticky, so a screen that subscribes later still receives the result.
        EventBus.getDefault().postSticky(event)
    }
    
    fun startProcessing(inputData: ProcessInputData) {
        // A run counts as a continuation whenever it carries saved processor state. Only fresh
        // runs announce PREPARING.
        val cont = inputData.stateData != null
        // The time is saved before the action-count check, so a rejected count still updates it.
        context.getSharedPreferences(AnalyticsDeviceInfo.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putLong("last_processing_time", System.currentTimeMillis()).apply()

        val count = inputData.count

        // other action types are not started here
        if (count != 0 && count != 1 && count != 2 && count != 3 && count != 4 && count != 5 && count != 8) {
            return
        }

        // The session id is read from the input's scale field. It is used unchanged for every
        // event this run posts.
        val sessionId = inputData.scale

        Log.i(TAG, "Start processing with sessionId:$sessionId")

        if (!cont) {
            // The sticky PREPARING event lets the opening screen show progress before the
            // background work begins.
            EventBus.getDefault().postSticky(ProcessingProgressEvent(sessionId, ProcessingProgressState.PREPARING))
        }

        // Tapping the notification reopens the screen for the action count. Counts 4 and 5 get an
        // Intent with no target component.
        val intent = when (count) {
            0 -> Intent(context, ResultActivityPortrait::class.java)
            1 -> Intent(context, PostprocessingActivityPortrait::class.java)
            2 -> Intent(context, SimilarResultActivityPortrait::class.java)
            3 -> Intent(context, ConstructorActivityPortrait::class.java)
            4, 5 -> Intent()
            8 -> Intent(context, MainActivity::class.java)
            else -> throw IllegalArgumentException("Invalid action type!")
        }
            .setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
            .putExtra("from_foreground_notification", true)
        // FLAG_IMMUTABLE means the notification's intent cannot be changed by whoever receives it.
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val text = context.getString(R.string.processing_notification_title)
        // setProgress with its indeterminate flag set shows a running bar with no percentage.
        // Ongoing keeps the notification in place while the job runs.
        val active =
            NotificationUtils.createBuilder(context, R.string.processing_notification_channel, "processing")
                .setContentIntent(pendingIntent)
                .setContentTitle(text)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_processing)
                .setWhen(System.currentTimeMillis())
                .setProgress(100, 0, true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(NotificationUtils.COLOR_PROGRESS)
                .setAutoCancel(true)
                .setOngoing(true)
                .build()

        // The block runs under this session id with the notification above. The tag names the work
        // for the base class.
        runInForeground(sessionId, active, "VM-OpeProcessor") {
            try {
                // InternalProcessor does the actual work. CoroutineOrThread wraps the scope of
                // this block.
                val s = InternalProcessor(context, inputData, CoroutineOrThread(this))
                val output = s.process()
                // A null output, or an output without a result event, ends the run without posting
                // anything.
                output?.resultEvent?.let { sendResult(inputData.time, it) }
            } catch (e: ProcessingVariantException) {
                // The processor switched to another variant. The new state is posted so the screen
                // can follow it.
                EventBus.getDefault().postSticky(
                    ProcessingVariantEvent(
                        sessionId,
                        e.processorState.data
                    )
                )
            } catch (e: WebProcessingException) {
                // Processing continues as a web flow from the processor's state.
                EventBus.getDefault().postSticky(
                    WebProcessingEvent(sessionId, e.processorState.data)
                )
            } catch (e: Throwable) {
                // Every other throwable is logged to analytics first, whatever its type.
                AnalyticsUtils.logException(context, null, e)
                e.printStackTrace()
                // A failed "after apply" event is logged only for count 0 runs. Failures caused by
                // HTTP errors or unknown hosts are left out.
                if (inputData.count == 0 &&
                    e !is HttpException && e !is UnknownHostException
                ) {
                    // The analytics call has its own try, so a failure while logging cannot stop
                    // the error event from being posted below.
                    try {
                        val processingNumber =
                            (AdHelper.getPreloadManager(context) as AdPreloadManager).getProcessingIndex()
                        val template = inputData.templateModel
                        if (template is CompositionModel) {
                            AnalyticsEvent.logCompositionAfterApply(
                                context, template.analyticId, false,
                                template.tag, template.source,
                                template.noAdPosition, processingNumber
                            )
                        } else {
                            AnalyticsEvent.logTemplateAfterApply(
                                context,
                                template,
                                false,
                                null,
                                processingNumber
                            )
                        }

                    } catch (e: Throwable) {
                        AnalyticsUtils.logException(context, null, e)
                        e.printStackTrace()
                    }
                }
                val template = inputData.templateModel
                if (template is NeuroPortraitStyleModel) {
                    // This assumes the neuro portrait input has at least one crop model. The first
                    // model's local identifier is reported as the face image.
                    val faceUri =
                        inputData.cropModels!![0].uriPair.getLocalIdentifier(context)
                    AnalyticsEvent.logNeuroPortraitsStyleApply(
                        template.mComboId, context, template.processingLegacyId, faceUri,
                        null, false
                    )
                }

                // The check compares exact classes, so subclasses of these interrupt exceptions
                // still post an error. An exact interrupt only logs a warning, and the screen gets
                // no error event.
                if (e.javaClass == InterruptedException::class.java ||
                    e.javaClass == InterruptedIOException::class.java
                ) {
                    Log.w(TAG, "Service with sessionId $sessionId was interrupted", e)
                } else {
                    // With no network, the original exception is replaced by an IOException
                    // carrying the no-connection message. The screen then shows that message.
                    val exception: Throwable = if (UtilsCommon.isNetworkAvailable(context)) {
                        e
                    } else {
                        IOException(context.getString(R.string.no_connection))
                    }

                    // The error event is sticky, like the other outcomes, so a screen that
                    // attaches later still sees the failure for this session.
                    EventBus.getDefault().postSticky(ProcessingErrorEvent(sessionId, exception))
                }
            }
        }
    }
}
