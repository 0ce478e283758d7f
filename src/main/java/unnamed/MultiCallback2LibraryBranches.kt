/*
 * Lets one object stand in for five callback types: a datatransport critical section, an ExoPlayer
 * listener event, a mediation debugger list click, a Remote Config success listener and a Task
 * continuation. Each callback casts first, second and third to the types its branch expects, so
 * the constructor arguments must match the callback the object is handed to, or the call throws
 * ClassCastException. The kind field picks a branch only inside onClick and then; execute, invoke
 * and onSuccess never read it. All four fields are read-only after construction, so repeated calls
 * reuse the same captured values.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.TextView
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.utils.Threads
import androidx.camera.core.processing.SettableSurface
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.color.MaterialColors
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.ml.modeldownloader.CustomModelDownloadConditions
import com.google.firebase.ml.modeldownloader.FirebaseModelDownloader
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigClientException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient
import com.google.firebase.remoteconfig.internal.rollouts.RolloutsStateSubscriptionsHandler
import com.google.firebase.remoteconfig.interop.rollouts.RolloutsState
import com.google.firebase.remoteconfig.interop.rollouts.RolloutsStateSubscriber
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.web_banner.WebBannerActivity
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.doll.DollActivity
import com.norvenia.photolab.doll.DollLayoutListFragment
import com.norvenia.photolab.doll.DollProcessor
import com.norvenia.photolab.doll.DollResourcesState
import com.norvenia.photolab.doll.DollStyleListFragment
import com.norvenia.photolab.doll.DollStyleResources
import com.norvenia.photolab.doll.DollStyleVariantsFragment
import com.norvenia.photolab.doll.DollViewModel
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.events.WebProcessingEvent
import com.norvenia.photolab.fragments.result_progress.ResultProgressFragment
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.sdkeyboard.adapters.CardPackAdapter
import com.norvenia.photolab.sdkeyboard.data.FilledPack
import com.norvenia.photolab.sdkeyboard.fragments.KbdLockedFragment
import com.norvenia.photolab.sdvideo.SdFrame
import com.norvenia.photolab.sdvideo.SdVideoEffectsFragment
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.share.ShareActivityHelper
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.stickers.utils.UtilsCommon
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

/**
 * Branches of MultiCallback2 that are lambdas of datatransport, AppLovin (bundled ExoPlayer, mediation
 * debugger), Firebase Remote Config and Firebase ML model downloader internals; left out of the build
 * (see README): the served libraries hold the originals and no built code dispatches these ops.
 */
class MultiCallback2LibraryBranches(
    val first: Any?,
    val kind: Int,
    val second: Any?,
    val third: Any?
) : com.applovin.exoplayer2.l.p.a_2<Any?>,
    com.applovin.impl.mediation.debugger.ui.d.d.a_2,
    SynchronizationGuard.CriticalSection<Any?>,
    Continuation<Any?, Any?>,
    OnSuccessListener<Any?> {

    /**
     * Expects the scheduler, the transport context and the event as first, second and third; kind
     * is not read here.
     */
    override fun execute(): Any? {
        val scheduler = first as DefaultScheduler
        val transportContext = second as TransportContext
        val eventInternal = third as EventInternal
        // Both calls run inside the guard's critical section, so they are applied together. No
        // value is needed, so null is returned.
        scheduler.d.E0(transportContext, eventInternal)
        scheduler.a.a(transportContext, 1)
        return null
    }

    /**
     * Ignores kind and passes all three captured values to a static method of the bundled
     * ExoPlayer analytics code, with the listener that ListenerSet hands in going last.
     */
    override fun invoke(listener: Any?) {
        com.applovin.exoplayer2.a.a_2.N(
            first as com.applovin.exoplayer2.a.b_2.a_2,
            second as com.applovin.exoplayer2.h.ad,
            third as com.applovin.exoplayer2.j.h,
            listener as com.applovin.exoplayer2.a.b_2
        )
    }

    /**
     * The suppression covers the List<Nothing> cast of second below; because of erasure, only the
     * List type is checked at runtime, so a wrong element type would fail only inside the callee.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(
        item: com.applovin.impl.mediation.debugger.ui.d.a_2?,
        itemView: com.applovin.impl.mediation.debugger.ui.d.c?
    ) {
        // kind 2 forwards to ui.a.c. Any other kind forwards to ui.a.d, with the list and the sdk
        // object in the other order.
        when (kind) {
            // For example, kind 2 with first as a ui.a.c screen, second as the sdk object and
            // third as an ad unit lands here; item and itemView pass through unchanged, still
            // nullable.
            2 -> com.applovin.impl.mediation.debugger.ui.a.c.a(
                first as com.applovin.impl.mediation.debugger.ui.a.c,
                second as com.applovin.impl.sdk.o,
                third as com.applovin.impl.mediation.debugger.b.a.a_2,
                item,
                itemView
            )

            else -> com.applovin.impl.mediation.debugger.ui.a.d.c(
                first as com.applovin.impl.mediation.debugger.ui.a.d,
                second as List<Nothing>,
                third as com.applovin.impl.sdk.o,
                item,
                itemView
            )
        }
    }

    /**
     * Expects the rollouts handler, the captured container task and the subscriber as first,
     * second and third.
     */
    override fun onSuccess(result: Any?) {
        val rcHandler = first as RolloutsStateSubscriptionsHandler
        val currentRcContainer = second as Task<*>
        val subscriber = third as RolloutsStateSubscriber
        val latestRcContainer = result as ConfigContainer?
        // The result is cast only to check its type. The state is built from the captured
        // currentRcContainer task, whose result must already be available, because getResult
        // throws on an incomplete or failed task and only FirebaseRemoteConfigException is caught
        // here.
        try {
            // A null container builds no state and posts nothing, so the subscriber hears nothing
            // for this result.
            val newRcContainer =
                currentRcContainer.result as ConfigContainer?
            if (newRcContainer != null) {
                val latestState: RolloutsState =
                    rcHandler.b.a(newRcContainer)
                // The subscriber is notified through the rcHandler.c executor, not on the calling
                // thread, so onSuccess can return before the subscriber runs.
                rcHandler.c
                    .execute(RolloutsNotifyTask(subscriber, latestState, 0))
            }
        } catch (rfce: FirebaseRemoteConfigException) {
            // The exception is logged and not rethrown, so onSuccess returns normally and the
            // subscriber gets no state for this result.
            Log.w(
                "FirebaseRemoteConfig",
                "Exception publishing RolloutsState to subscriber. Continuing to listen for changes.",
                rfce
            )
        }
    }

    /**
     * Kind 5 continues a model download, kind 6 activates fetched config and any other kind opens
     * the realtime connection; each returns a Task for the caller to chain on.
     */
    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            5 -> {
                // Expects the downloader, the model name and the download conditions as first,
                // second and third.
                val downloader = first as FirebaseModelDownloader
                val modelName = second as String
                val conditions = third as CustomModelDownloadConditions
                // Only the task's success decides the branch. Its result value is not read.
                return if (task.isSuccessful) {
                    downloader.getModel(modelName, com.google.firebase.ml.modeldownloader.DownloadType.LOCAL_MODEL, conditions) // the local-model read and the retried download are private: getModel(LOCAL_MODEL) does both
                } else {
                    downloader.getModel(modelName, com.google.firebase.ml.modeldownloader.DownloadType.LOCAL_MODEL, conditions)
                }
            }

            // Worked case: a fetch whose container has the same c as the active one returns a task
            // of false and writes nothing; if c differs, or the active task failed or holds null,
            // the fetched container is written and then activated.
            6 -> {
                val config = first as FirebaseRemoteConfig
                // Both tasks are read with isSuccessful and result without waiting, and an
                // incomplete task reads as unsuccessful, so both should be complete before this
                // runs.
                val fetchedTask = second as Task<*>
                val activeTask = third as Task<*>
                val resultTask: Task<*>
                // A failed fetch or an empty fetched container resolves to false without writing
                // anything.
                if (fetchedTask.isSuccessful && fetchedTask.result != null) {
                    val fetched = fetchedTask.result as ConfigContainer
                    if (activeTask.isSuccessful) {
                        val active = activeTask.result as ConfigContainer?
                        if (active != null && fetched.c == active.c) {
                            // An unchanged c leaves the active config as it is, and the chain ends
                            // here.
                            return Tasks.forResult(false)
                        }
                    }
                    val cacheClient = config.e
                    // Building the callable does no work yet; the write starts only when
                    // Tasks.call submits it on the cache client's executor.
                    val putCall = com.google.firebase.crashlytics.internal.metadata.a_2(
                        1,
                        cacheClient,
                        fetched
                    )
                    val executor = cacheClient.a
                    // The order is: put the fetched container on the cache client's executor, then
                    // run ConfigPutContinuation, then activate on config.c. A failed put skips
                    // ConfigPutContinuation.
                    val putTask = Tasks.call(executor, putCall)
                        .onSuccessTask(executor, ConfigPutContinuation(cacheClient, true, fetched))
                    // This runs through continueWith, so it is reached even when the put fails and
                    // must judge the put task's outcome itself.
                    val activateContinuation = ActivateContinuation(config)
                    // The returned task completes only after activation, not when the put
                    // finishes.
                    resultTask = putTask.continueWith(config.c, activateContinuation)
                } else {
                    resultTask = Tasks.forResult(false)
                }
                return resultTask
            }

            else -> {
                // Expects the realtime client, the installation token task and the installation ID
                // task as first, second and third.
                val client = first as ConfigRealtimeHttpClient
                val tokenTask = second as Task<*>
                val installationIdTask = third as Task<*>
                val retryCodes = ConfigRealtimeHttpClient.p
                val resultTask: Task<*>
                // The token is checked before the installation ID. When both tasks failed, only
                // the token error is reported.
                if (!tokenTask.isSuccessful) {
                    resultTask = Tasks.forException<Any?>(
                        FirebaseRemoteConfigClientException(
                            "Firebase Installations failed to get installation auth token for config update listener connection.",
                            tokenTask.exception
                        )
                    )
                } else if (!installationIdTask.isSuccessful) {
                    resultTask = Tasks.forException<Any?>(
                        FirebaseRemoteConfigClientException(
                            "Firebase Installations failed to get installation ID for config update listener connection.",
                            installationIdTask.exception
                        )
                    )
                } else {
                    val connection: HttpURLConnection
                    // An IOException from opening the connection or from client.j becomes a failed
                    // task instead of propagating.
                    try {
                        // The connection is opened before the token is read; client.j then
                        // receives the connection, the installation ID and the token.
                        connection = client.c().openConnection() as HttpURLConnection
                        // These results cannot come from a failed task, because both tasks were
                        // checked as successful above.
                        val token = (tokenTask.result as InstallationTokenResult).a()
                        client.j(connection, installationIdTask.result as String, token)
                    } catch (e: IOException) {
                        return Tasks.forException<Any?>(
                            FirebaseRemoteConfigClientException(
                                "Failed to open HTTP stream connection",
                                e
                            )
                        )
                    }
                    // The connection itself becomes the task's result, for the caller to continue
                    // from.
                    resultTask = Tasks.forResult(connection)
                }
                return resultTask
            }
        }
    }
}
