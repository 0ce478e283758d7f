/*
 * Holds many small deferred jobs in one Runnable, chosen by an integer type code. The fields first
 * and second carry the job's two arguments untyped, and each branch of run casts them back. So a
 * type paired with the wrong arguments fails only when run executes, with ClassCastException.
 * Types 0–4 and 6 run SDK calls inside CrashShieldHandler checks. Type 5 queries settings and then
 * posts a type 6 task to the button, chaining two runs. Any type outside 0–24 falls to the else
 * branch, which treats first as a Context and second as a SelfieListAdapter.
 */
package unnamed

import android.app.job.JobParameters
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.PopupWindow
import androidx.lifecycle.Observer
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEvent
import com.facebook.appevents.AppEventsLogger
import com.facebook.appevents.codeless.CodelessLoggingEventListener
import com.facebook.appevents.codeless.ViewIndexer
import com.facebook.appevents.iap.InAppPurchaseBillingClientWrapper
import com.facebook.appevents.ondeviceprocessing.OnDeviceProcessingManager
import com.facebook.appevents.ondeviceprocessing.RemoteServiceWrapper
import com.facebook.internal.FetchedAppSettings
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import com.facebook.login.widget.LoginButton
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.perf.config.DeviceCacheManager
import com.google.firebase.perf.metrics.AppStartTrace
import com.google.firebase.perf.v1.ApplicationProcessState
import com.google.firebase.perf.v1.TraceMetric
import com.norvenia.camera.CameraFragment
import com.norvenia.photolab.PhotoLab
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.doll.DollProcessor
import com.norvenia.photolab.doll.DollResourcesState
import com.norvenia.photolab.doll.DollViewModel
import com.norvenia.photolab.draw.ResultDrawFragment
import com.norvenia.photolab.fragments.videotrimmer.VideoTrimmerView
import com.norvenia.photolab.livedata.TabsLiveData
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.sdkeyboard.activities.tutorial.KbdTutorialLayout
import com.norvenia.photolab.sdkeyboard.activities.tutorial.SdKbdTutorialActivity
import com.norvenia.photolab.sdkeyboard.adapters.CardPackAdapter
import com.norvenia.photolab.sdkeyboard.adapters.ImePackAdapter
import com.norvenia.photolab.sdkeyboard.data.FilledPack
import com.norvenia.photolab.services.OnTerminateAppService
import com.norvenia.photolab.services.SendAnalyticsEventsService
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.wastickers.SNDStickersManager
import com.norvenia.photolab.wastickers.SNDStickersModel
import com.norvenia.sdkeyboard.adapters.SelfieListAdapter
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import java.io.InterruptedIOException
import java.util.Timer
import java.util.TimerTask
import kotlin.text.Charsets

class TaskRunnable : Runnable {

    /**
     * Their meaning depends only on type; nothing checks them when the task is built.
     */
    val first: Any?
    val second: Any?
    val type: Int

    /**
     * The caller must pick argument types that match the casts in the chosen branch of run.
     */
    constructor(type: Int, first: Any?, second: Any?) {
        this.type = type
        this.first = first
        this.second = second
    }

    /**
     * Fixes type 23 and swaps the order: second holds the File, which is all branch 23 reads.
     */
    constructor(first: File, second: String) {
        type = 23
        this.first = second
        this.second = first
    }

    override fun run() {
        when (type) {
            0 -> {
                val first = first as String
                val second = second as Bundle
                // The body runs only when CrashShieldHandler.isObjectCrashing returns false for this class. A
                // Throwable is passed to CrashShieldHandler.handleThrowable and is never rethrown.
                if (!CrashShieldHandler.isObjectCrashing(CodelessLoggingEventListener::class.java)) {
                    try {
                        val applicationContext = FacebookSdk.getApplicationContext()
                        // A new logger is built on every run of this branch, on the SDK
                        // application context.
                        val newLogger = AppEventsLogger.newLogger(applicationContext)
                        newLogger.logEvent(first, second)
                    } catch (e: Throwable) {
                        CrashShieldHandler.handleThrowable(e, CodelessLoggingEventListener::class.java)
                    }
                }
            }
            1 -> {
                val currentIndexer = first as ViewIndexer
                val task = second as TimerTask
                if (!CrashShieldHandler.isObjectCrashing(ViewIndexer::class.java)) {
                    try {
                        // The inner catch logs ordinary Exceptions, so only Errors and other
                        // non-Exception Throwables reach the crash shield below.
                        try {
                            // ViewIndexer's timer and digest fields are private: its public schedule()
                            // does this work with its own indexing task (of the same kind as task).
                            // The previous timer is cancelled, so the indexer keeps only the timer
                            // created here.
                            // The previous digest is cleared, so the next digest comparison always
                            // takes the update path.
                            // The task runs at once, then every 1000 ms at a fixed rate.
                            currentIndexer.schedule()
                        } catch (e: Exception) {
                            Log.e(ViewIndexer::class.java.canonicalName, "Error scheduling indexing job", e)
                        }
                    } catch (t: Throwable) {
                        CrashShieldHandler.handleThrowable(t, ViewIndexer::class.java)
                    }
                }
            }
            2 -> {
                val viewTree = first as String
                val currentIndexer = second as ViewIndexer
                if (!CrashShieldHandler.isObjectCrashing(ViewIndexer::class.java)) {
                    try {
                        // The digest is the MD5 hash of the raw tree string, so two equal trees
                        // give the same digest.
                        val currentDigest =
                            Utility.md5hash(viewTree)
                        val token = AccessToken.getCurrentAccessToken()
                        // ViewIndexer's previous digest is private, so each tree is sent;
                        // processRequest records the digest of a tree the server took.
                        run {
                            // The request carries the current token, which can be null when no
                            // user is logged in, and the SDK application id.
                            currentIndexer.processRequest(
                                ViewIndexer.buildAppIndexingRequest(
                                    viewTree,
                                    token,
                                    FacebookSdk.getApplicationId(), com.facebook.appevents.codeless.internal.Constants.APP_INDEXING
                                ), currentDigest
                            )
                        }
                    } catch (t: Throwable) {
                        CrashShieldHandler.handleThrowable(t, ViewIndexer::class.java)
                    }
                }
            }
            3 -> {
                val instance = first as InAppPurchaseBillingClientWrapper
                val queryPurchaseHistoryRunnable = second as Runnable
                if (!CrashShieldHandler.isObjectCrashing(InAppPurchaseBillingClientWrapper::class.java)) {
                    try {
                        // The sku-details query over the history set is private: queryPurchaseHistory queries both, then runs the runnable.
                        instance.queryPurchaseHistory("inapp", queryPurchaseHistoryRunnable)
                    } catch (e: Throwable) {
                        CrashShieldHandler.handleThrowable(e, InAppPurchaseBillingClientWrapper::class.java)
                    }
                }
            }
            4 -> {
                val applicationId = first as String
                val appEvent = second as AppEvent
                if (!CrashShieldHandler.isObjectCrashing(OnDeviceProcessingManager::class.java)) {
                    try {
                        val appEvents = listOf(appEvent)
                        // Returning here leaves run entirely, so the single event is dropped
                        // without any error.
                        if (CrashShieldHandler.isObjectCrashing(RemoteServiceWrapper::class.java)) {
                            return
                        }
                        // Send failures are handled here under RemoteServiceWrapper, so the outer
                        // catch only sees failures from building the list.
                        try {
                            RemoteServiceWrapper.sendCustomEvents(applicationId, appEvents) // sends as EventType.CUSTOM_APP_EVENTS
                        } catch (e: Throwable) {
                            CrashShieldHandler.handleThrowable(e, RemoteServiceWrapper::class.java)
                        }
                    } catch (e: Throwable) {
                        CrashShieldHandler.handleThrowable(e, OnDeviceProcessingManager::class.java)
                    }
                }
            }
            5 -> {
                val appId = first as String
                val loginButton = second as LoginButton
                // The settings query runs on whatever thread runs this task; its result, possibly
                // null, is handed on to type 6.
                val settings = FetchedAppSettingsManager.queryAppSettings(appId, false)
                loginButton.post( // the button's activity getter is protected; post runs on the UI thread too
                    TaskRunnable(
                        6,
                        loginButton,
                        settings
                    )
                )
            }
            6 -> {
                val instance = first as LoginButton
                val settings = second as FetchedAppSettings?
                if (CrashShieldHandler.isObjectCrashing(instance)) {
                    return
                }
                try {
                    // Null settings show no tooltip, and nothing is reported.
                    if (settings != null) {
                        // The update applies only when settings.nuxEnabled holds and the button is VISIBLE.
                        if (settings.nuxEnabled && instance.getVisibility() == 0) {
                            com.facebook.login.widget.ToolTipPopup(settings.nuxContent, instance).apply { setStyle(instance.toolTipStyle); setNuxDisplayTime(instance.toolTipDisplayTime) }.show() // LoginButton.displayToolTip is private
                        }
                    }
                } catch (e: Throwable) {
                    CrashShieldHandler.handleThrowable(e, instance)
                }
            }
            7 -> {
                val service = first as JobInfoSchedulerService
                val params = second as JobParameters
                // Passing false reports the job as done and asks the scheduler not to reschedule
                // it.
                service.jobFinished(params, false)
            }
            8 -> {
                val manager = first as DeviceCacheManager
                val context = second as Context?
                if (context != null) {
                    manager.setContext(context) // its prefs field is private: setContext opens "FirebasePerfSharedPrefs" once
                }
            }
            9 -> {
                val trace = first as AppStartTrace
                val metricBuilder = second as TraceMetric.Builder
                // The metric is built only now, so every field set on the builder before this task
                // runs is included.
                val appStartTrace = metricBuilder.build()
                val applicationProcessState =
                    ApplicationProcessState.FOREGROUND_BACKGROUND
                // The metric is always logged with FOREGROUND_BACKGROUND, whatever state the app
                // is in when the task runs.
                com.google.firebase.perf.transport.TransportManager.getInstance().log(appStartTrace, applicationProcessState) // the trace's transport manager is private
            }
            10 -> {
                (first as CameraFragment).onCameraProviderAvailable(
                    @Suppress("UNCHECKED_CAST")
                    (second as ListenableFuture<androidx.camera.lifecycle.ProcessCameraProvider>)
                )
            }
            11 -> {
                val controller = first as CameraFragment.CameraTutorialController
                val fragment = second as CameraFragment
                // The hide is skipped if the tutorial was stopped or the fragment went away before
                // this task ran.
                if (!controller.stopped && !UtilsCommon.isFragmentInvalid(fragment)) {
                    controller.titleView.visibility = View.GONE
                    controller.contentView.visibility = View.GONE
                }
            }
            12 -> {
                val activity = first as NewPhotoChooserActivity
                val context = second as Context
                // The flag is read when the task runs, so an interstitial cancelled after posting
                // is not shown.
                if (activity.interstitialPending) {
                    activity.showInterstitialIfNeeded(context)
                }
            }
            13 -> {
                val liveData = first as TabsLiveData
                @Suppress("UNCHECKED_CAST")
                val observer = second as Observer<Any?>
                // observeForever ties the observer to no lifecycle, so it keeps receiving values
                // until it is removed; LiveData requires this call on the main thread.
                liveData.observeForever(observer)
            }
            14 -> {
                val viewModel = first as DollViewModel
                val style = second as Settings.Doll.Style
                try {
                    val appContext = viewModel.appContext
                    val cropModels = viewModel.cropModels
                    val styleResultCache = viewModel.styleResultCache
                    // Only the preview combo ids missing from the style's result cache are
                    // processed, and the results go through a CallbackDispatcher2 of kind 7 bound
                    // to this view model and style.
                    DollProcessor.processComboIds(
                        appContext, cropModels,
                        DollProcessor.getMissingPreviewComboIds(style, styleResultCache),
                        styleResultCache, CallbackDispatcher2(7, viewModel, style)
                    )
                } catch (e: InterruptedException) {
                    // interrupted processing is dropped silently
                    return
                } catch (e: InterruptedIOException) {
                    return
                } catch (t: Throwable) {
                    t.printStackTrace()
                    // The error is posted only while this style is still the current one, so a
                    // failure for a style the user left does not replace a newer state; postValue
                    // works from a background thread.
                    if (viewModel.currentStyle === style) {
                        viewModel.variantResources.postValue(
                            DollResourcesState(
                                DollResourcesState.Status.ERROR,
                                null,
                                t
                            )
                        )
                    }
                }
            }
            15 -> {
                val fragment = first as ResultDrawFragment
                val popupWindow = second as PopupWindow
                // When the fragment is invalid, nothing happens and the popup stays open.
                if (!UtilsCommon.isFragmentInvalid(fragment)) {
                    popupWindow.dismiss()
                    Utils.pressWithRipple(fragment.cropButton)
                    fragment.toggleCropMode()
                    // After 1000 ms, a ResultDrawRunnable of kind 2 runs on the collage view.
                    fragment.collageView.postDelayed(ResultDrawRunnable(fragment, 2), 1000)
                }
            }
            16 -> {
                val videoTrimmerView = first as VideoTrimmerView
                @Suppress("UNCHECKED_CAST")
                val bitmaps = second as List<Bitmap>
                // toList stores a copy, so later changes to the caller's list do not change the
                // frames.
                videoTrimmerView.frames = bitmaps.toList()
                // Top and bottom of the bounding box in which the frames are drawn
                val top = (videoTrimmerView.height.toFloat() / 2) - videoTrimmerView.timelineHeight/2
                val bottom = (videoTrimmerView.height.toFloat() / 2) + videoTrimmerView.timelineHeight/2

                val deminishedVideoFrames = ArrayList<Rect>()
                // Destination rects of the frames; the last frame is cropped to fit the remaining width
                for(i in videoTrimmerView.frames.indices) {
                    val videoFrame = videoTrimmerView.frames[i]
                    val left = i * videoTrimmerView.frameWidth + videoTrimmerView.sidePadding
                    // The last frame runs to width - sidePadding instead. Example: width 500,
                    // sidePadding 20, frameWidth 100, 5 frames gives left 420, right 480, a box 60
                    // wide.
                    if(i == videoTrimmerView.frames.size - 1) {
                        val right = videoTrimmerView.width - videoTrimmerView.sidePadding
                        val destRectF: RectF = RectF(left.toFloat(), top, right.toFloat(), bottom)
                        val scaleFactor: Float = destRectF.height() / videoFrame.height
                        val scaledDstWidth = videoFrame.width * scaleFactor
                        val srcRect =
                            Rect(0, 0, videoFrame.width, videoFrame.height)
                        // Example: a 60×60 box and a 160×90 bitmap give scaleFactor 0.667 and
                        // scaled width 106.7, which is more than 60, so srcRect.right becomes 90
                        // and the left 90×90 of the bitmap is drawn.
                        if (scaledDstWidth > destRectF.width()) {
                            srcRect.right = (destRectF.width() / scaleFactor).toInt()
                        }
                        val pair: Pair<Rect, RectF> = Pair(srcRect, destRectF)
                        videoTrimmerView.lastFrameRects = pair
                    }
                    else {
                        val right = left + videoTrimmerView.frameWidth
                        // top and bottom are truncated to Int for the plain Rects, while the last
                        // frame keeps float edges.
                        val destRect = Rect(left, top.toInt(), right, bottom.toInt())
                        deminishedVideoFrames.add(destRect)
                    }
                }
                videoTrimmerView.frameRects = deminishedVideoFrames.toList()
                // invalidate asks the view to redraw with the new rects.
                videoTrimmerView.invalidate()
            }
            17 -> {
                val activity = first as SdKbdTutorialActivity
                val screen = second as KbdTutorialLayout.Screen
                // The activity decides how the screen is shown; this task only defers the call.
                activity.showScreen(screen)
            }
            18 -> {
                val holder = first as CardPackAdapter.PackHolder
                val entry = second as FilledPack
                // Selection goes straight to the holder's listener; the card and input-method
                // adapters share this shape in types 18 and 20.
                holder.packListener.onPackSelected(entry)
            }
            19 -> {
                val holder = first as CardPackAdapter.PackHolder
                val v = second as View
                // Replays a click on the holder with the given view.
                holder.onClick(v)
            }
            20 -> {
                val holder = first as ImePackAdapter.PackHolder
                val entry = second as FilledPack
                holder.packListener.onPackSelected(entry)
            }
            21 -> {
                val service = first as OnTerminateAppService
                val events = second as ArrayList<*>
                try {
                    // Sending runs on the thread that runs this task, using the service as
                    // context.
                    SendAnalyticsEventsService.sendEvents(service, events)
                } catch (t: Throwable) {
                    // Failures are printed and recorded as a crash, then swallowed, so the events
                    // are not retried here.
                    t.printStackTrace()
                    AnalyticsUtils.recordCrash(service, null, t)
                }
            }
            22 -> {
                @Suppress("UNCHECKED_CAST")
                val names = first as Array<String>
                val context = second as Context
                for (name in names) {
                    // Opening each named file and then calling contains waits until that file has
                    // been read, so all files are loaded when the loop ends; the result of
                    // contains is discarded.
                    val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    prefs.contains("fake")
                }
                // The count logged is the number of names, duplicates included.
                PhotoLab.logStartupTime("Preloaded prefs count=" + names.size)
            }
            23 -> {
                val file = second as File
                try {
                    // The result of delete is ignored, so a missing file is no error; for "a.jpg"
                    // the sibling "a.jpg.download" is deleted too.
                    file.delete()
                    file.toString()
                    val destFile = File(file.path + ".download")
                    destFile.delete()
                    destFile.toString()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            24 -> {
                val manager = first as SNDStickersManager
                val model = second as SNDStickersModel
                // The save holds manager.lock, so it never overlaps other code that synchronizes
                // on the same lock.
                synchronized(manager.lock) {
                    manager.saveModel(model)
                }
            }
            else -> {
                val context = first as Context
                val adapter = second as SelfieListAdapter
                // The refresh is skipped once the context is invalid.
                if (!UtilsCommon.isContextInvalid(context)) {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

}
