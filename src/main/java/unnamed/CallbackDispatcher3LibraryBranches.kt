package unnamed

import androidx.camera.core.CameraX
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.VideoSize
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.privacysandbox.ads.adservices.java.internal.CoroutineAdapterKt
import com.applovin.exoplayer2.ak
import com.applovin.exoplayer2.am
import com.applovin.exoplayer2.an
import com.facebook.appevents.codeless.ViewIndexingTrigger
import com.facebook.appevents.internal.FileDownloadTask
import com.facebook.appevents.ml.Model
import com.facebook.appevents.ml.ModelManager
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.ImmutableList
import com.google.firebase.ml.modeldownloader.CustomModel
import com.google.firebase.ml.modeldownloader.FirebaseMlException
import com.google.firebase.ml.modeldownloader.FirebaseModelDownloader
import kotlinx.coroutines.Deferred
import java.io.File

/**
 * Branches of CallbackDispatcher3 that are lambdas of media3/ExoPlayer, AppLovin-bundled ExoPlayer, CameraX,
 * Privacy Sandbox, Facebook SDK, Firebase ML and datatransport internals; left out of the build (see README):
 * the served libraries hold the originals and no built code dispatches these ops.
 */
/**
 * One object implementing many library callbacks. Kind picks the branch where a method serves
 * several uses, and first and second are cast per kind when used.
 */
class CallbackDispatcher3LibraryBranches(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : CallbackToFutureAdapter.Resolver<Any?>,
    ListenerSet.Event<Any?>,
    ListenerSet.IterationFinishedEvent<Any?>,
    DefaultTrackSelector.TrackInfo.Factory<Nothing>,
    com.applovin.exoplayer2.l.p.a_2<Any?>,
    com.applovin.exoplayer2.l.p.b_2<Any?>,
    ViewIndexingTrigger.OnShakeListener,
    FileDownloadTask.Callback,
    SynchronizationGuard.CriticalSection<Any?>,
    Continuation<Any?, Any?> {
    /**
     * The returned value becomes the future's debug label. Kind 1 returns a fixed string, and
     * other kinds return second unchanged.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        return when (kind) {
            1 -> {
                val provider = first as ProcessCameraProvider?
                ProcessCameraProvider.a(
                    second as CameraX?,
                    provider,
                    completer
                )
                "ProcessCameraProvider-initializeCameraX"
            }

            else -> {
                val deferred = first as Deferred<*>?
                val `object` = second
                // first must be a non-null Deferred here, or the !! throws.
                CoroutineAdapterKt.a(deferred!!, `object`, completer)
                `object`
            }
        }
    }

    override fun invoke(listener: Any?, flags: FlagSet) {
        DefaultAnalyticsCollector.p0(
            first as DefaultAnalyticsCollector?,
            second as Player?,
            listener as AnalyticsListener?,
            flags
        )
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(
        rendererIndex: Int, group: TrackGroup?, trackIndices: IntArray?
    ): ImmutableList<Nothing> {
        // Kind 14 reads second as an IntArray. Every other kind reads it as a String.
        when (kind) {
            14 -> return DefaultTrackSelector.j(
                first as DefaultTrackSelector.Parameters?,
                second as IntArray?, rendererIndex, group, trackIndices
            ) as ImmutableList<Nothing>

            else -> return DefaultTrackSelector.k(
                rendererIndex,
                group,
                first as DefaultTrackSelector.Parameters?,
                second as String?,
                trackIndices
            ) as ImmutableList<Nothing>
        }
    }

    override fun invoke(listener: Any?, eventData: com.applovin.exoplayer2.l.m) {
        com.applovin.exoplayer2.a.a_2.M(
            first as com.applovin.exoplayer2.a.a_2?,
            second as an?,
            listener as com.applovin.exoplayer2.a.b_2?,
            eventData
        )
    }

    /**
     * On success the next task comes from modelDownloader. A FirebaseMlException failure is passed
     * through as is. Any other failure is replaced by a FirebaseMlException with code 13 that
     * names the model.
     */
    override fun then(task: Task<Any?>): Any? {
        val modelDownloader = first as FirebaseModelDownloader?
        val customModel = second as CustomModel?
        if (task.isSuccessful) {
            return modelDownloader!!.b(customModel!!.b)
        } else if (task.exception is FirebaseMlException) {
            return Tasks.forException((task.exception as FirebaseMlException?)!!)
        } else {
            return Tasks.forException(
                FirebaseMlException("Model download failed for " + customModel!!.b, 13)
            )
        }
    }

    override fun invoke(listener: Any?) {
        // Kinds 2–13 cast the listener to the media3 AnalyticsListener. Kinds 17–23 and every
        // unlisted kind, including 7, 14–16 and 18, use the applovin types.
        when (kind) {
            2 -> (listener as AnalyticsListener).y0()
            3 -> {
                val eventTime = first as AnalyticsListener.EventTime?
                val mediaLoadData = second as MediaLoadData?
                (listener as AnalyticsListener).G0(eventTime!!, mediaLoadData!!)
            }

            4 -> (listener as AnalyticsListener).C0()
            5 -> (listener as AnalyticsListener).E0()
            6 -> (listener as AnalyticsListener).c0()
            8 -> (listener as AnalyticsListener).D0()
            9 -> (listener as AnalyticsListener).a0()
            10 -> (listener as AnalyticsListener).i0()
            11 -> (listener as AnalyticsListener).f0()
            12 -> (listener as AnalyticsListener).W()
            13 -> {
                val videoSize = second as VideoSize?
                (listener as AnalyticsListener).let {
                    // The video size is delivered before K0 is called.
                    it.a(videoSize!!)
                    it.K0()
                }
            }

            17 -> com.applovin.exoplayer2.a.a_2.g0(
                first as com.applovin.exoplayer2.a.b_2.a_2?,
                second as ak?,
                listener as com.applovin.exoplayer2.a.b_2?
            )

            19 -> com.applovin.exoplayer2.a.a_2.V(
                first as com.applovin.exoplayer2.a.b_2.a_2?,
                second as com.applovin.exoplayer2.ac?,
                listener as com.applovin.exoplayer2.a.b_2?
            )

            20 -> com.applovin.exoplayer2.a.a_2.d0(
                first as com.applovin.exoplayer2.a.b_2.a_2?,
                second as com.applovin.exoplayer2.g.a_2?,
                listener as com.applovin.exoplayer2.a.b_2?
            )

            21 -> com.applovin.exoplayer2.a.a_2.k(
                first as com.applovin.exoplayer2.a.b_2.a_2?,
                second as am?,
                listener as com.applovin.exoplayer2.a.b_2?
            )

            22 -> com.applovin.exoplayer2.a.a_2.v(
                first as com.applovin.exoplayer2.a.b_2.a_2?,
                second as com.applovin.exoplayer2.m.o?,
                listener as com.applovin.exoplayer2.a.b_2?
            )

            23 -> com.applovin.exoplayer2.a.a_2.u(
                first as com.applovin.exoplayer2.a.b_2.a_2?,
                second as an.a_2?,
                listener as com.applovin.exoplayer2.a.b_2?
            )

            else -> com.applovin.exoplayer2.a.a_2.h0(
                first as com.applovin.exoplayer2.a.b_2.a_2?,
                second as com.applovin.exoplayer2.h.m?,
                listener as com.applovin.exoplayer2.a.b_2?
            )
        }
    }

    /**
     * g and f are set before h runs, so h observes both. A null h leaves the values stored without
     * running anything.
     */
    override fun onComplete(file: File) {
        val taskHandler = first as ModelManager.TaskHandler?
        val model = second as Model?
        taskHandler!!.g = model
        taskHandler.f = file
        val taskCompletionListener = taskHandler.h
        taskCompletionListener?.run()
    }

    /**
     * The result is always null. Kind 27 hands the items on; every other kind reads second as a
     * map.
     */
    override fun execute(): Any? {
        when (kind) {
            27 -> {
                val uploader = first as Uploader?
                val items = second as Iterable<Any?>?
                uploader!!.c.g(items!!)
            }

            else -> {
                val uploader = first as Uploader?
                val nextCallAttemptTimestamp = second as Map<*, *>?
                val entries = nextCallAttemptTimestamp!!.entries
                for (entry in entries) {
                    // Each map value must be an Int, or the cast throws. It is widened to Long,
                    // and every entry is reported with reason INVALID_PAYLOD and its key.
                    val callAttempt = (entry.value as Int).toLong()
                    uploader!!.i.d(
                        callAttempt, LogEventDropped.Reason.INVALID_PAYLOD, entry.key as String?
                    )
                }
            }
        }
        return null
    }
}
