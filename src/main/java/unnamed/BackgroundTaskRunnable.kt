package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId
import com.android.billingclient.api.SkuDetailsParams
import com.facebook.FacebookSdk
import com.facebook.appevents.ml.ModelManager
import com.facebook.appevents.suggestedevents.FeatureExtractor
import com.facebook.appevents.suggestedevents.PredictionHistoryManager
import com.facebook.appevents.suggestedevents.ViewOnClickListener
import com.facebook.internal.Utility
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.norvenia.photolab.activities.ShareActivity
import com.norvenia.photolab.controls.tutorial.FeedStartTutorialLayout
import com.norvenia.photolab.controls.tutorial.RectEntry
import com.norvenia.photolab.draw.ShareDrawTransitionActivity
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.sdvideo.SdVideoShareActivity
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.web.processors.ShowAdProcessorBase
import com.norvenia.stickers.utils.UtilsCommon
import org.json.JSONObject
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.logging.Logger

/**
 * One Runnable type for several deferred tasks; mode picks the branch and fixes the types of the
 * four untyped arguments, so a wrong pairing fails with ClassCastException only when run.
 */
class BackgroundTaskRunnable(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val schedulers = first as List<Scheduler>
                val workGenerationalId = second as WorkGenerationalId
                val configuration = third as Configuration
                val workDatabase = fourth as WorkDatabase
                // Every scheduler cancels this work spec before the work is scheduled again.
                for (scheduler in schedulers)
                    scheduler.cancel(workGenerationalId.workSpecId)
                Schedulers.schedule(configuration, workDatabase, schedulers)
            }

            1 -> {
                val viewData = first as JSONObject
                val buttonText = second as String
                val listener = third as ViewOnClickListener
                val pathID = fourth as String

                if (CrashShieldHandler.b(ViewOnClickListener::class.java)) return
                try {
                    // The app name is lowercased with the device default locale before feature
                    // extraction.
                    val appName = (Utility.m(FacebookSdk.getApplicationContext()) as String)
                        .lowercase(Locale.getDefault())
                    val denseFeature = FeatureExtractor.a(appName, viewData)
                    val textFeature = FeatureExtractor.c(buttonText, listener.f, appName)
                    // Without a dense feature no prediction is made and nothing is recorded.
                    if (denseFeature != null) {
                        val results = ModelManager.f(
                            ModelManager.Task.MTML_APP_EVENT_PREDICTION,
                            arrayOf(denseFeature),
                            arrayOf(textFeature)
                        ) ?: return
                        // A single input row is sent, so only the first result is read.
                        val result = results[0]
                        PredictionHistoryManager.a(pathID, result)
                        // "other" is still recorded in history but does not trigger the follow-up
                        // call.
                        if (result != "other") {
                            ViewOnClickListener.Companion.c(result, buttonText, denseFeature)
                        }
                    }
                } catch (e: Exception) {
                } catch (t: Throwable) {
                    CrashShieldHandler.a(ViewOnClickListener::class.java, t)
                }
            }

            2 -> {
                val scheduler = first as DefaultScheduler
                val transportContext = second as TransportContext
                val callback = third as TransportScheduleCallback
                val event = fourth as EventInternal
                val logger: Logger = DefaultScheduler.f
                try {
                    // Backends are looked up by name; an unregistered name is passed to the
                    // callback as IllegalArgumentException instead of being thrown.
                    val backend = scheduler.c[transportContext.backendName]
                    if (backend == null) {
                        val errorMessage = String.format(
                            "Transport backend '%s' is not registered",
                            transportContext.backendName
                        )
                        logger.warning(errorMessage)
                        callback.onSchedule(
                            IllegalArgumentException(
                                errorMessage
                            )
                        )
                    } else {
                        val result = backend.decorate(event)
                        scheduler.e.b(
                            MultiCallback2(
                                scheduler,
                                4,
                                transportContext,
                                result
                            )
                        )
                        // The callback reports success as soon as the call above returns.
                        callback.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Any exception here, including one from decorate, is logged and handed to the
                    // callback.
                    logger.warning("Error scheduling event " + e.message)
                    callback.onSchedule(e)
                }
            }

            3 -> {
                val activity = first as ShareActivity
                val intent = second as Intent
                val appItem = third as AppShareItem
                val filePath = fourth as File?
                if (!UtilsCommon.isActivityDead(activity)) {
                    // Share starts only if the activity is still alive when this task runs; the
                    // same holds for modes 5 and 7.
                    activity.startShare(intent, appItem, filePath)
                }
            }

            4 -> {
                val layout = first as FeedStartTutorialLayout
                val step = second as RectEntry
                val rects = third as ArrayList<Rect>
                val location = fourth as IntArray
                if (UtilsCommon.isViewDead(layout)) return
                val data = layout.entries
                // The highlight applies only while step is still the first entry; if the entries
                // are empty or the tutorial has moved on, the update is dropped.
                if (UtilsCommon.isEmpty(data) || data!![0] !== step) return
                // Uses the last collected rect and the y coordinate from location, index 1.
                val rect = rects[rects.size - 1]
                layout.updateHighlight(location[1], rect)
            }

            5 -> {
                val activity = first as ShareDrawTransitionActivity
                val intent = second as Intent
                val appItem = third as AppShareItem
                val fileUri = fourth as File?
                if (!UtilsCommon.isActivityDead(activity)) {
                    activity.startShare(intent, appItem, fileUri)
                }
            }

            6 -> {
                val wrapper = first as BillingWrapper
                val orderId = second as String
                val skuProductType = third as String
                val activity = fourth as FragmentActivity

                val client = wrapper.billingClient
                // Without a client, a connection is started and the query is not made on this run.
                if (client == null) {
                    wrapper.startConnection(false)
                    return
                }
                // Queries a single SKU, orderId, of the given product type.
                val params = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList(orderId))
                    .setType(skuProductType)
                    .build()
                client.querySkuDetailsAsync(
                    params,
                    CallbackDispatcher2(8, wrapper, activity)
                )
            }

            7 -> {
                val activity = first as SdVideoShareActivity
                val intent = second as Intent
                val appItem = third as AppShareItem
                val filePath = fourth as File?
                if (!UtilsCommon.isActivityDead(activity)) {
                    activity.startShare(intent, appItem, filePath)
                }
            }

            else -> {
                val context = first as Context
                val preloadInputData = second as ShowAdProcessorBase.PreloadAdInputData
                val adRequest = third as AdRequest
                val adLoadCallback = fourth as RewardedAdLoadCallback
                RewardedAd.load(
                    context, preloadInputData.getUnitId(), adRequest, adLoadCallback
                )
                // The preload is logged right after load is requested; the load result arrives
                // later through adLoadCallback.
                AnalyticsEvent.logAdPreload(context, preloadInputData.getUnitId())
            }
        }
    }
}
