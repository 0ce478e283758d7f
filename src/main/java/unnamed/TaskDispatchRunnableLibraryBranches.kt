/*
 * Runs one of several callback bodies chosen by op, each working on the single target and the two
 * arguments fixed at construction. Every branch first casts target, arg1 and arg2 to the types it
 * expects, then forwards them to a library method. Nullable casts let null through, while non-null
 * casts throw on null or on a wrong type. Most branches are a single call. The login branches 10
 * and 11 turn thrown exceptions into a completion call on the handler, and the metric branches 15
 * to 17 build a fresh message on each run.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.room.QueryInterceptorDatabase
import androidx.work.impl.Processor
import androidx.work.impl.WorkerWrapper
import com.facebook.FacebookException
import com.facebook.FacebookServiceException
import com.facebook.login.CustomTabLoginMethodHandler
import com.facebook.login.LoginClient
import com.facebook.login.NativeAppLoginMethodHandler
import com.google.android.gms.common.util.BiConsumer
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

/**
 * Branches of TaskDispatchRunnable that are lambdas of media3/ExoPlayer, Room, WorkManager, AppLovin-bundled
 * ExoPlayer, Facebook login, Firebase ML model downloader, Firebase perf and Firebase remote config internals;
 * left out of the build (see README): the served libraries hold the originals and no built code dispatches
 * these ops.
 */
class TaskDispatchRunnableLibraryBranches(private val target: Any, private val op: Int, private val arg1: Any?, private val arg2: Any?) : Runnable {
    override fun run() {
        // There is no else branch, so op 1, op 12 and any value outside 0 to 18 match nothing, and
        // run returns without touching target or the arguments.
        when (op) {
            0 -> AudioRendererEventListener.EventDispatcher.j(
                target as AudioRendererEventListener.EventDispatcher,
                arg1 as Format?,
                arg2 as DecoderReuseEvaluation?
            )

            // Here the listener comes from arg1 rather than target. The dispatcher only supplies
            // its a and b fields as the first two arguments of the call.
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

            // Cases 6 to 9 share the shape of cases 0 and 3: the target is passed first, and both
            // arguments may be null because their casts are nullable.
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
                // This cast and the two above it sit outside the try, so a wrong type or a null
                // Bundle throws out of run instead of being reported through r.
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

                // Catch clauses are tried in order. FacebookServiceException is a
                // FacebookException, so it must stay first, or its request error details would go
                // to the generic branch instead.
                try {
                    self.l(extras, request)
                    // t runs only when l returns normally, and an exception from t reaches the
                    // same catch clauses.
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
                    // Only the message is kept here. The first and last detail slots get null,
                    // unlike in the service case above.
                    self.r(request, null, ex.message, null)
                }
            }

            13 -> {
                val downloader = target as FirebaseModelDownloader
                // A null name is not rejected here; it reaches a unchanged.
                val modelName = arg1 as String?
                @Suppress("UNCHECKED_CAST")
                val source = arg2 as TaskCompletionSource<Void>
                // setResult runs only if a returns normally. An exception from a leaves source
                // uncompleted and propagates out of run.
                val model = downloader.a(modelName)
                source.setResult(null)
                // Because source is completed before this call, an exception thrown here escapes
                // run while the task still reports success.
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
                // The process state from arg2 travels with the builder. A null arg2 is passed on,
                // while a non-null value of another type throws ClassCastException.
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
                // The cast cannot check the type arguments at runtime, so a BiConsumer expecting
                // other types passes here and fails only when it uses the values. target is itself
                // the callback, and both arguments go to it unchanged.
                @Suppress("UNCHECKED_CAST")
                (target as BiConsumer<String?, ConfigContainer?>)
                    .accept(arg1 as String?, arg2 as ConfigContainer?)
            }
        }
    }
}
