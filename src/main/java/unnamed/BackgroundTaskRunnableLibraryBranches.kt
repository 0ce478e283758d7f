package unnamed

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
import org.json.JSONObject
import java.util.Locale
import java.util.logging.Logger

/**
 * Branches of BackgroundTaskRunnable that are lambdas of Facebook SDK and datatransport internals; left out of
 * the build (see README): the served libraries hold the originals and no built code dispatches these ops.
 */
class BackgroundTaskRunnableLibraryBranches(private val first: Any?, private val second: Any?, private val third: Any?, private val fourth: Any?, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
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
        }
    }
}
