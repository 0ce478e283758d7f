/*
 * Creates a composition post on the server from a processing result and reports the outcome
 * through LiveData. create() first shows an ongoing progress notification, then on the IO
 * dispatcher builds a CompositionAPI.NewDoc from the processing steps, optionally renders and
 * uploads the sticker collage as the result image, posts the document, stores the returned
 * composition and logs analytics. State moves from loading to either success or error, and any
 * exception inside the coroutine ends as an error state. Calling create again cancels the previous
 * job, and the shared notification is removed only when the finishing job is still the current
 * one. The API client is built lazily once and shared through the companion object.
 */
package com.norvenia.photolab.services

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.PhotoLab
import com.norvenia.photolab.activities.portrait.CompositionPostActivityPortrait
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.Fixed
import com.norvenia.photolab.models.SizedImageUri
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.NotificationUtils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.stickers.controls.CollageView
import com.norvenia.stickers.models.StickerKind
import com.norvenia.stickers.utils.FileExtension
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class CompositionCreatorViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Set with value on the calling thread and with postValue from the IO coroutine; state exposes
     * this same instance.
     */
    private val stateSource = MutableLiveData<StatedData<CompositionModel>>()
    val state: MutableLiveData<StatedData<CompositionModel>> = stateSource

    /**
     * Holds the latest create coroutine, so a new call can cancel it and the completion handler
     * can compare against it by identity.
     */
    @JvmField var job: Job? = null

    /**
     * Must be called on the main thread because it assigns stateSource.value directly, which
     * LiveData only allows there; an empty processingStepModels ends in the error state, not an
     * exception to the caller.
     */
    fun create(
        processingResult: ProcessingResultEvent,
        collageBundle: Bundle?,
        fixed: Fixed,
        templateModel: TemplateModel,
        postDescription: String?
    ) {
        val context: PhotoLab = getApplication<PhotoLab>()
        // Cancelling makes the old coroutine's isActive checks fail, so it stops before posting a
        // result over the new run's state.
        job?.cancel()

        // Loading is published synchronously, before any background work starts.
        stateSource.value = StatedData.loading(0)
        val notificationManager = NotificationManagerCompat.from(context)

        val intent = Intent(context, CompositionPostActivityPortrait::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK

        intent.putExtra("from_foreground_notification", true)

        // Android 12 and later require a mutability flag on PendingIntents; request code 0 means
        // every call shares the same PendingIntent slot.
        val contentIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val contentTitle = context.getString(R.string.combo_notification_title)
        val provider = NotificationUtils.createBuilder(context, R.string.processing_notification_channel, "processing")
        provider.setContentIntent(contentIntent)
        provider.setContentTitle(contentTitle)
        provider.setContentText(contentTitle)
        provider.setSmallIcon(R.drawable.ic_notification_processing)
        provider.setWhen(System.currentTimeMillis())

        // Indeterminate progress, since no real percentage is reported while the document is
        // created.
        provider.setProgress(100, 0, true)
        provider.setCategory("progress")
        provider.setPriority(NotificationCompat.PRIORITY_MAX)
        // The timeout removes the notification even if the completion handler never cancels it;
        // ongoing keeps the user from swiping it away meanwhile.
        provider.setTimeoutAfter(NotificationUtils.DEFAULT_TIMEOUT_MILLIS)
        provider.setAutoCancel(true)
        provider.setOngoing(true)
        val notification = provider.build()
        // The fixed id makes a repeated create replace the existing notification instead of adding
        // a second one.
        notificationManager.notify(PROCESSING_CID, notification)

        job = viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // Returning early still completes the job, so invokeOnCompletion runs and
                    // clears the notification.
                    if (!isActive) return@withContext
                    val stickers = CollageView.getStickersList(collageBundle)
                    val hasStickers = stickers != null && stickers.size > 0
                    // A null description counts as length 0 for the analytics event.
                    val descrLength = postDescription?.length ?: 0

                    val doc = CompositionAPI.NewDoc()
                    doc.description = postDescription
                    // The list must exist before addTemplateSteps and addTextSteps append to it.
                    if (doc.steps == null) {
                        doc.steps = ArrayList()
                    }

                    val processingStepModels = processingResult.processingStepModels
                    // Throwing here jumps to the outer catch, which posts the error state.
                    if (UtilsCommon.isEmpty(processingStepModels)) {
                        throw IllegalArgumentException("Empty processingStepModels")
                    }

                    doc.addTemplateSteps(processingStepModels, fixed)

                    // The rendered collage is uploaded only when there are stickers and
                    // addTextSteps returns true; otherwise the result's uploaded URI is sent as the
                    // result URL.
                    val uploadToEditor = hasStickers &&
                            CompositionAPI.NewDoc.addTextSteps(context, collageBundle!!.getParcelableArrayList("stickers"), doc.steps)

                    if (uploadToEditor) {
                        // Watermark stickers are dropped before rendering, so the uploaded collage
                        // is built without them.
                        removeWatermarkStickers(collageBundle)

                        val ext = FileExtension.getExtension(processingResult.resultUri)
                        // Example: a result URI ending in png gives composition.png, one with no
                        // extension gives composition.jpg; the fixed name is reused on every run.
                        val shareFile = File(
                            UtilsCommon.getCacheDir(context),
                            "composition." + (if (!TextUtils.isEmpty(ext)) ext else "jpg")
                        )
                        Share.prepareShareFile(
                            context,
                            true,
                            processingResult.resultImage,
                            collageBundle,
                            shareFile,
                            true
                        )

                        val sizedImageUri: SizedImageUri
                        try {
                            sizedImageUri = CacheAndUpload.uploadToRemote(
                                context, null, Uri.fromFile(shareFile), null,
                                AnalyticsEvent.ProcessingStage.Upload_1
                            )
                        } catch (e: Throwable) {
                            // Only an HttpException carries a status code and description; for
                            // other failures both analytics fields are null before the error is
                            // rethrown.
                            var httpEx: HttpException? = null
                            if (e is HttpException) {
                                httpEx = e
                            }

                            AnalyticsWrapper.getLogger(context).report(
                                "composition_result_uploaded",
                                EventParams.builder().apply {
                                    putInt(0, "success")
                                    putString("uri", httpEx?.code?.toString())
                                    putString("description", httpEx?.description)
                                }.build(),
                                false
                            )

                            throw e
                        }

                        AnalyticsWrapper.getLogger(context).report(
                            "composition_result_uploaded",
                            EventParams.builder().apply {
                                putInt(1, "success")
                                putObject(sizedImageUri.getUri(), "uri")
                            }.build(),
                            false
                        )
                        // The uploaded collage's URI becomes the post's result image.
                        doc.resultUrl = sizedImageUri.getUri().toString()
                    } else {
                        doc.resultUrl = processingResult.remoteUri.toString()
                    }

                    // Checked after the slow upload so a cancelled run does not go on to create
                    // the document.
                    if (!isActive) return@withContext

                    // The parent link is set only when every template step was processed, for
                    // example a three-template composition with three step models, but not with
                    // two.
                    if (templateModel is CompositionModel &&
                        processingStepModels.size == templateModel.templateModels.size
                    ) {
                        doc.parentId = templateModel.id.toInt()
                    }

                    val resp: Response<CompositionAPI.Doc>
                    try {
                        // The call runs synchronously on the IO thread; a network failure is
                        // logged with no HTTP error and rethrown to the outer catch.
                        resp = getClient(context).createDoc(Gson().toJson(doc)).execute()
                    } catch (e: Throwable) {
                        AnalyticsEvent.logCompositionCreateFailed(context, null)
                        throw e
                    }

                    if (resp.isSuccessful) {
                        // The feed is told it changed before the new composition is stored and
                        // published.
                        FeedLoader.notifyFeedChanged(context)

                        val composition = resp.body()
                        DbHelper.getInstance(context).initComboTemplates(composition!!, false)
                        // Counts text steps for analytics; for example, steps of type template,
                        // text, text give 2.
                        var textStepCount = 0
                        for (step in composition.steps) {
                            if (CompositionAPI.Step.Type.text == step.type) {
                                textStepCount++
                            }
                        }
                        AnalyticsEvent.logCompositionCreate(context, templateModel, composition.getAnalyticName(), processingStepModels, textStepCount, descrLength)

                        // Skipping the post here keeps a cancelled run from replacing the state of
                        // a newer one.
                        if (!isActive) return@withContext

                        stateSource.postValue(StatedData.success(CompositionModel(context, composition, "post")))
                    } else {
                        // Falls back to the HTTP status message when the server body gives no
                        // error text, then wraps it with the status code.
                        var error = ErrorHandler.parseServerError(resp)
                        if (TextUtils.isEmpty(error)) {
                            error = resp.raw().message
                        }
                        val httpError = HttpException(resp.raw().code, error)

                        AnalyticsEvent.logCompositionCreateFailed(context, httpError)
                        throw httpError
                    }
                } catch (t: Throwable) {
                    // Every failure path, including validation, upload and server errors, ends
                    // here and becomes StatedData.error.
                    t.printStackTrace()
                    AnalyticsUtils.recordCrash(context, null, t)
                    stateSource.postValue(StatedData.error(t))
                }
            }
        }.apply {
            // Runs on success, error and cancellation alike; only the current job removes the
            // shared progress notification.
            invokeOnCompletion {
                // `this` is the launched Job from apply, so after a newer create the stale job's
                // completion leaves the newer notification in place.
                if (job === this) notificationManager.cancel(PROCESSING_CID)
            }
        }
    }

    /**
     * Uses an explicit iterator so entries can be removed during traversal; a missing or empty
     * sticker list leaves the bundle unchanged, and kinds are matched by identity with
     * StickerKind.Watermark.
     */
    private fun removeWatermarkStickers(bundle: Bundle) {
        (bundle.getParcelableArrayList<Bundle>("stickers"))?.let {
            if (!UtilsCommon.isEmpty(it)) {
                val iterator = it.iterator()
                while (iterator.hasNext()) {
                    val sticker = iterator.next()
                    if (sticker.getParcelable<StickerKind?>(
                            StickerKind.EXTRA
                        ) === StickerKind.Watermark
                    ) iterator.remove()
                }
            }
        }
    }

    companion object {

        /**
         * One notification id shared by all create calls, so at most one processing notification
         * is shown.
         */
        private const val PROCESSING_CID = 1613371275

        /**
         * Volatile so the double-checked locking in getClient sees a fully published client from
         * other threads.
         */
        @Volatile
        @JvmField
        var client: CompositionAPI? = null

        /**
         * Double-checked locking on the RestClient class builds the client once; later calls reuse
         * it regardless of the context passed.
         */
        fun getClient(context: PhotoLab): CompositionAPI {
            if (client == null) {
                synchronized(RestClient::class.java) {
                    if (client == null) {
                        // The client wraps the shared OkHttp client with timeouts of 15000 and
                        // 120000 milliseconds.
                        client = RestClient.createNewClient(
                            context, OkHttpUtils.withTimeouts(
                                OkHttpUtils.getOkHttpClient(context), 15000L, 120000L
                            )
                        )
                    }
                }
            }
            // Non-null here because the block above assigns it whenever it was null.
            return client!!
        }
    }
}
