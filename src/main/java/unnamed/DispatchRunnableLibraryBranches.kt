package unnamed

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.camera.core.impl.CameraStateRegistry
import androidx.constraintlayout.helper.widget.Carousel
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransition
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.room.InvalidationTracker
import androidx.work.CoroutineWorker
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.appevents.AppEventQueue
import com.facebook.appevents.FlushReason
import com.facebook.appevents.cloudbridge.AppEventsConversionsAPITransformerWebRequests
import com.facebook.appevents.codeless.CodelessManager
import com.facebook.appevents.codeless.CodelessMatcher
import com.facebook.appevents.codeless.internal.SensitiveUserDataUtils
import com.facebook.appevents.internal.AppEventUtility
import com.facebook.appevents.suggestedevents.SuggestedEventViewHierarchy
import com.facebook.appevents.suggestedevents.ViewObserver
import com.facebook.appevents.suggestedevents.ViewOnClickListener
import com.facebook.internal.AttributionIdentifiers
import com.facebook.internal.FacebookWebFallbackDialog
import com.facebook.internal.FileLruCache
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import com.facebook.login.DeviceAuthDialog
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.firebase.installations.FirebaseInstallations
import java.util.Locale
import org.json.JSONArray

/**
 * Branches of DispatchRunnable that are lambdas of CameraX, ConstraintLayout, AndroidX fragment,
 * media3/ExoPlayer, Room, WorkManager, AppLovin-bundled ExoPlayer, Facebook SDK, datatransport, Material and
 * Firebase installations internals; left out of the build (see README): the served libraries hold the
 * originals and no built code dispatches these ops.
 */
class DispatchRunnableLibraryBranches(val target: Any, val taskId: Int) : Runnable {
    override fun run() {
        when (taskId) {
            0 -> {
                val listener = target as CameraStateRegistry.OnOpenAvailableListener
                listener.a()
            }

            2 -> {
                val carousel = target as Carousel
                carousel.s.setTransitionDuration(carousel.F)
                if (carousel.E < carousel.r) {
                    carousel.s.v(carousel.x, carousel.F)
                } else {
                    carousel.s.v(carousel.y, carousel.F)
                }
            }

            3 -> {
                val transitioningViews = target as ArrayList<View>
                FragmentTransition.c(4, transitioningViews)
            }

            4 -> {
                val fragment = target as Fragment
                Fragment.e0(fragment)
            }

            5 -> {
                val dfs = target as DefaultAnalyticsCollector
                val s = dfs.q0()
                dfs.v0(s, 1028, AnalyticsSessionEvent(s, 4))
                dfs.h.f()
            }

            6 -> {
                val process = target as InvalidationTracker
                InvalidationTracker.a(process)
            }

            7 -> {
                val coroutineWorker = target as CoroutineWorker
                CoroutineWorker.a(coroutineWorker)
            }

            8 -> {
                val constraintTrackingWorker = target as ConstraintTrackingWorker
                ConstraintTrackingWorker.b(constraintTrackingWorker)
            }

            10 -> {
                val playbackInfoUpdate = target as com.applovin.exoplayer2.a.a_2
                com.applovin.exoplayer2.a.a_2.b0(playbackInfoUpdate)
            }

            11 -> {
                val mediaItems = target as com.applovin.exoplayer2.m.a.i
                com.applovin.exoplayer2.m.a.i.a(mediaItems)
            }

            12 -> {
                val rendererConfiguration = target as com.applovin.exoplayer2.ui.d
                com.applovin.exoplayer2.ui.d.a(rendererConfiguration)
            }

            13 -> {
                val reason = target as FlushReason
                // AppEventQueue.d runs only when CrashShieldHandler.b returns false. Any Throwable
                // it throws goes to CrashShieldHandler.a with the owning class and is not
                // rethrown. Branches 15, 16, 17 and 23 follow the same pattern.
                if (!CrashShieldHandler.b(AppEventQueue::class.java)) {
                    try {
                        AppEventQueue.d(reason)
                    } catch (throwable: Throwable) {
                        CrashShieldHandler.a(AppEventQueue::class.java, throwable)
                    }
                }
            }

            14 -> {
                val graphRequest = target as GraphRequest
                AppEventsConversionsAPITransformerWebRequests.a(graphRequest)
            }

            15 -> {
                val applicationId = target as String
                if (!CrashShieldHandler.b(CodelessManager::class.java)) {
                    try {
                        val params = Bundle()
                        val identifiers = AttributionIdentifiers.Companion.a(FacebookSdk.a())
                        val extInfoArray = JSONArray()
                        // Every slot of extinfo is always filled, so the positions stay fixed:
                        // model, identifier, "0", flag, locale. A null model or a missing
                        // identifier becomes "" and does not shift the later entries.
                        extInfoArray.put(Build.MODEL ?: "")
                        if (identifiers?.a() != null) {
                            extInfoArray.put(identifiers?.a())
                        } else {
                            extInfoArray.put("")
                        }
                        extInfoArray.put("0")
                        extInfoArray.put(if (AppEventUtility.c()) "1" else "0")
                        var locale: Locale? = null
                        try {
                            // Reading the resources locale may throw. Any Exception there is
                            // ignored, and Locale.getDefault() is used instead.
                            locale = FacebookSdk.a().resources.configuration.locale
                        } catch (ignore: Exception) {
                        }
                        if (locale == null) {
                            locale = Locale.getDefault()
                        }
                        // For example, language "en" and country "US" give "en_US". A locale with
                        // no country gives "en_".
                        extInfoArray.put(locale.language + "_" + locale.country)
                        val extInfo = extInfoArray.toString()
                        params.putString("device_session_id", CodelessManager.a())
                        params.putString("extinfo", extInfo)
                        val response =
                            GraphRequest.Companion.i(
                                String.format(
                                    Locale.US,
                                    "%s/app_indexing_session", applicationId
                                ),
                                params, null
                            ).c()
                        val resultJson = response.b
                        // A null body, or a body without "is_app_indexing_enabled", is stored as
                        // false.
                        CodelessManager.g.set(
                            resultJson != null && resultJson.optBoolean(
                                "is_app_indexing_enabled",
                                false
                            )
                        )
                        if (!CodelessManager.g.get()) {
                            CodelessManager.e = null
                        } else {
                            val viewIndexer = CodelessManager.d
                            viewIndexer?.c()
                        }
                        // CodelessManager.h is reset only when the request completes. A Throwable
                        // jumps to the handler and leaves h unchanged.
                        CodelessManager.h = false
                    } catch (throwable: Throwable) {
                        CrashShieldHandler.a(CodelessManager::class.java, throwable)
                    }
                }
            }

            16 -> {
                val codelessMatcher = target as CodelessMatcher
                if (!CrashShieldHandler.b(CodelessMatcher::class.java)) {
                    try {
                        codelessMatcher.b()
                    } catch (throwable: Throwable) {
                        CrashShieldHandler.a(CodelessMatcher::class.java, throwable)
                    }
                }
            }

            17 -> {
                val viewObserver = target as ViewObserver
                val observers = ViewObserver.f
                if (!CrashShieldHandler.b(ViewObserver::class.java)) {
                    try {
                        try {
                            // If reading AppEventUtility.a throws, the scan is skipped entirely.
                            AppEventUtility.a
                        } catch (ex: Exception) {
                            return
                        }
                        val activityWeakReference = viewObserver.c
                        try {
                            val rootView = AppEventUtility.b(activityWeakReference.get())
                            val activity = activityWeakReference.get()
                            // If either the weak reference has been cleared or no root view is
                            // found, no listeners are attached.
                            if (rootView == null || activity == null) {
                                return
                            }
                            val clickableViews = SuggestedEventViewHierarchy.a(rootView)
                            for (clickableView in clickableViews) {
                                // Views for which SensitiveUserDataUtils.b returns true are
                                // skipped before their text is read.
                                if (SensitiveUserDataUtils.b(clickableView))
                                    continue
                                val viewText = SuggestedEventViewHierarchy.d(clickableView)
                                // Only views whose text is 1 to 300 characters long get a
                                // listener. Empty or longer text is ignored.
                                if (viewText.length > 0 && viewText.length <= 300) {
                                    ViewOnClickListener.Companion.b(clickableView, rootView, activity.localClassName)
                                }
                            }
                        } catch (ex: Exception) {
                            // An Exception here stops the scan of the remaining views. Listeners
                            // already attached stay in place.
                            return
                        }
                    } catch (throwable: Throwable) {
                        CrashShieldHandler.a(ViewObserver::class.java, throwable)
                    }

                }
            }

            18 -> {
                val dialog = target as FacebookWebFallbackDialog
                FacebookWebFallbackDialog.f(dialog)
            }

            21 -> {
                val fileLruCache = target as FileLruCache
                FileLruCache.a(fileLruCache)
            }

            22 -> {
                val deviceAuthDialog = target as DeviceAuthDialog
                DeviceAuthDialog.n
                deviceAuthDialog.m0()
            }

            24 -> {
                val initializer = target as WorkInitializer
                initializer.d.b(CallbackDispatcher4(initializer, 20))
            }

            25 -> {
                val searchView = target as View
                BottomAppBar.a(searchView);
            }

            27 -> {
                val installations = target as FirebaseInstallations
                val lock = FirebaseInstallations.m
                installations.c(false)
            }
        }
    }
}
