package unnamed

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.room.QueryInterceptorDatabase
import androidx.viewpager.widget.ViewPager
import androidx.work.impl.Processor
import androidx.work.impl.WorkerWrapper
import com.facebook.FacebookException
import com.facebook.FacebookServiceException
import com.facebook.login.CustomTabLoginMethodHandler
import com.facebook.login.LoginClient
import com.facebook.login.NativeAppLoginMethodHandler
import com.google.android.gms.common.util.BiConsumer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.ml.modeldownloader.FirebaseModelDownloader
import com.google.firebase.perf.session.PerfSession
import com.google.firebase.perf.session.SessionManager
import com.google.firebase.perf.transport.TransportManager
import com.google.firebase.perf.v1.ApplicationProcessState
import com.google.firebase.perf.v1.GaugeMetric
import com.google.firebase.perf.v1.NetworkRequestMetric
import com.google.firebase.perf.v1.PerfMetric
import com.google.firebase.perf.v1.TraceMetric
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.norvenia.camera.CameraFragment
import com.norvenia.photolab.activities.CompositionTagActivity
import com.norvenia.photolab.activities.ShareActivity
import com.norvenia.photolab.activities.web_banner.WebBannerActivity
import com.norvenia.photolab.draw.ShareDrawTransitionActivity
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.neuroport.NeuroLayout
import com.norvenia.photolab.models.neuroport.NeuroLayoutResources
import com.norvenia.photolab.models.neuroport.NeuroLayoutsViewModel
import com.norvenia.photolab.sdvideo.SdVideoShareActivity
import com.norvenia.photolab.services.Share
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.SavedStateHelper
import com.norvenia.photolab.utils.lifecycle.SavedStateProvider
import com.norvenia.stickers.utils.UtilsCommon
import java.util.concurrent.Callable
import java.util.concurrent.Executor

// Miscellaneous Runnable lambdas; dispatches on [op] to the original lambda body.
class TaskDispatchRunnable(
    private val target: Any,
    private val op: Int,
    private val arg1: Any?,
    private val arg2: Any?
) : Runnable {
    override fun run() {
        // The else branch takes every op outside 0 to 25, negatives included. Target, arg1 and
        // arg2 must match the types cast in the chosen branch, or ClassCastException is thrown.
        when (op) {
            0 -> AudioRendererEventListener.EventDispatcher.j(
                target as AudioRendererEventListener.EventDispatcher,
                arg1 as Format?,
                arg2 as DecoderReuseEvaluation?
            )
            1 -> {
                val dispatcher = target as DrmSessionEventListener.EventDispatcher
                (arg1 as DrmSessionEventListener)
                    .W(dispatcher.a, dispatcher.b, arg2 as Exception?)
            }
            2 -> {
                val dispatcher = target as MediaSourceEventListener.EventDispatcher
                (arg1 as MediaSourceEventListener)
                    .g0(dispatcher.a, dispatcher.b, arg2 as MediaLoadData?)
            }
            3 -> VideoRendererEventListener.EventDispatcher.b(
                target as VideoRendererEventListener.EventDispatcher,
                arg1 as Format?,
                arg2 as DecoderReuseEvaluation?
            )
            4 -> {
                val database = target as QueryInterceptorDatabase
                val sql = arg1 as String
                val argsList = arg2 as List<*>
                throw NullPointerException()
            }
            5 -> Processor.b(target as Processor, arg1 as ListenableFuture<*>?, arg2 as WorkerWrapper?)
            6 -> com.applovin.exoplayer2.b.g.a.f(
                target as com.applovin.exoplayer2.b.g.a,
                arg1 as com.applovin.exoplayer2.v?,
                arg2 as com.applovin.exoplayer2.c.h?
            )
            7 -> com.applovin.exoplayer2.d.g.a.a(
                target as com.applovin.exoplayer2.d.g.a,
                arg1 as com.applovin.exoplayer2.d.g?,
                arg2 as Exception?
            )
            8 -> com.applovin.exoplayer2.h.q.a.c(
                target as com.applovin.exoplayer2.h.q.a,
                arg1 as com.applovin.exoplayer2.h.q?,
                arg2 as com.applovin.exoplayer2.h.m?
            )
            9 -> com.applovin.exoplayer2.m.n.a.c(
                target as com.applovin.exoplayer2.m.n.a,
                arg1 as com.applovin.exoplayer2.v?,
                arg2 as com.applovin.exoplayer2.c.h?
            )
            // handles the custom tab result and completes the request
            10 -> {
                val self = target as CustomTabLoginMethodHandler
                val request = arg1 as LoginClient.Request
                val values = arg2 as Bundle

                // A FacebookException from either call lands in the catch, which passes the
                // request to r with null values and the exception. The request then still gets an
                // outcome.
                try {
                    self.l(values, request)
                    self.r(request, values, null)
                } catch (ex: FacebookException) {
                    self.r(request, null, ex)
                }
            }
            // handles the native app login result and completes the request
            11 -> {
                val self = target as NativeAppLoginMethodHandler
                val request = arg1 as LoginClient.Request
                val extras = arg2 as Bundle

                try {
                    self.l(extras, request)
                    self.t(extras, request)
                } catch (ex: FacebookServiceException) {
                    val requestError = ex.requestError
                    self.r(
                        request,
                        requestError.f,
                        requestError.c(),
                        requestError.d.toString()
                    )
                } catch (ex: FacebookException) {
                    self.r(request, null, ex.message, null)
                }
            }
            // runs the callable and completes the source when its task finishes
            12 -> {
                val callable = target as Callable<*>
                val executor = arg1 as Executor?
                val source = arg2 as TaskCompletionSource<*>
                try {
                    (callable.call() as Task<*>).continueWith(executor, TaskCompletionContinuation(1, source))
                } catch (ex: Exception) {
                    source.setException(ex)
                }
            }
            13 -> {
                val downloader = target as FirebaseModelDownloader
                val modelName = arg1 as String?
                @Suppress("UNCHECKED_CAST")
                val source = arg2 as TaskCompletionSource<Void>
                // setResult runs only if a returns normally. An exception from a leaves source
                // uncompleted and propagates out of run.
                val model = downloader.a(modelName)
                source.setResult(null)
                downloader.h.c(model)
            }
            14 -> SessionManager.b(target as SessionManager, arg1 as Context?, arg2 as PerfSession?)
            15 -> {
                val transportManager = target as TransportManager
                // Cases 15 to 17 differ only in which metric is attached. Each call builds its own
                // PerfMetric builder, so metrics never share one.
                val builder = PerfMetric.L()
                builder.o()
                PerfMetric.H(builder.d, arg1 as TraceMetric?)
                transportManager.d(builder, arg2 as ApplicationProcessState?)
            }
            16 -> {
                val transportManager = target as TransportManager
                val builder = PerfMetric.L()
                builder.o()
                PerfMetric.I(builder.d, arg1 as NetworkRequestMetric?)
                transportManager.d(builder, arg2 as ApplicationProcessState?)
            }
            17 -> {
                val transportManager = target as TransportManager
                val builder = PerfMetric.L()
                builder.o()
                PerfMetric.G(builder.d, arg1 as GaugeMetric?)
                transportManager.d(builder, arg2 as ApplicationProcessState?)
            }
            18 -> {
                @Suppress("UNCHECKED_CAST")
                (target as BiConsumer<String?, ConfigContainer?>)
                    .accept(arg1 as String?, arg2 as ConfigContainer?)
            }
            // loads the tutorial texts and images into the views
            19 -> {
                val controller = target as CameraFragment.CameraTutorialController
                val fragment = arg1 as CameraFragment
                val tutorial = arg2 as Settings.PhotoChooserItem.CameraTutorial

                // Returns before any view is touched once the controller is stopped or the
                // fragment check holds.
                if (controller.stopped || UtilsCommon.I(fragment)) {
                    return
                }

                val ctx = controller.titleView.context

                // All five tutorial fields must be non-null. If textRight is null, for example,
                // the title and left hint are already set when the NullPointerException is thrown,
                // and no image is loaded.
                controller.titleView.text = tutorial.text!!.getLocalized(ctx)
                controller.hintNoView.text = tutorial.textLeft!!.getLocalized(ctx)
                controller.hintYesView.text = tutorial.textRight!!.getLocalized(ctx)
                controller.loadTutorialImage(controller.hintImageNoView, tutorial.imageLeftUrl!!)
                controller.loadTutorialImage(controller.hintImageYesView, tutorial.imageRightUrl!!)
            }
            // notifies the pager listener of the current page while the activity is alive
            20 -> {
                val activity = target as CompositionTagActivity
                // The listener gets the pager's current item as read when this runs, not when it
                // was posted.
                if (!UtilsCommon.F(activity)) {
                    (arg1 as ViewPager.OnPageChangeListener)
                        .onPageSelected((arg2 as ViewPager).currentItem)
                }
            }
            21 -> {
                val activity = target as ShareActivity

                val intent = arg1 as Intent?
                val appShareItem = arg2 as AppShareItem?

                val swipeUpFile = Share.copySwipeUpSticker(activity)

                // The follow-up always goes through the main looper, whichever thread ran the
                // copy.
                Handler(Looper.getMainLooper()).post(
                    BackgroundTaskRunnable(activity, intent, appShareItem, swipeUpFile, 3)
                )
            }
            22 -> {
                val activity = target as WebBannerActivity
                // Both arguments must be non-null here, a Context and a String, or the casts
                // throw.
                activity.banner.preloadNext(arg1 as Context, arg2 as String)
            }
            23 -> {
                val activity = target as ShareDrawTransitionActivity

                val intent = arg1 as Intent?
                val appShareItem = arg2 as AppShareItem?

                val swipeUpFile = Share.copySwipeUpSticker(activity)

                Handler(Looper.getMainLooper()).post(
                    BackgroundTaskRunnable(activity, intent, appShareItem, swipeUpFile, 5)
                )
            }
            24 -> NeuroLayoutsViewModel.finishLayoutLoad(
                target as NeuroLayoutsViewModel,
                arg1 as NeuroLayout,
                arg2 as NeuroLayoutResources
            )
            25 -> {
                val activity = target as SdVideoShareActivity

                val intent = arg1 as Intent?
                val appShareItem = arg2 as AppShareItem?

                val swipeUpFile = Share.copySwipeUpSticker(activity)

                Handler(Looper.getMainLooper()).post(
                    BackgroundTaskRunnable(activity, intent, appShareItem, swipeUpFile, 7)
                )
            }
            else -> SavedStateHelper.registerSavedStateProvider(
                target as ActivityOrFragment,
                arg1 as String,
                arg2 as SavedStateProvider
            )
        }
    }
}
