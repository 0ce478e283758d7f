package unnamed

import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

/**
 * Branches of MultiTargetCallback that are lambdas of media3/ExoPlayer, AppLovin-bundled ExoPlayer and
 * datatransport (Uploader) internals; left out of the build (see README): the served libraries hold the
 * originals and no built code dispatches these ops.
 */
class MultiTargetCallbackLibraryBranches(
    val target: Any?, val extra: Any?, val requestCode: Int,
    val kind: Int
) : ListenerSet.Event<Any?>, com.applovin.exoplayer2.l.p.a_2<Any?>,
    SynchronizationGuard.CriticalSection<Any?> {

    override fun invoke(listener: Any?) {
        // kind 0 ignores target, extra and requestCode.
        if (kind == 0) {
            (listener as AnalyticsListener).r0()
        } else {
            com.applovin.exoplayer2.a.a_2.e0(
                target as com.applovin.exoplayer2.a.b_2.a_2?,
                extra as com.applovin.exoplayer2.ab?, requestCode,
                listener as com.applovin.exoplayer2.a.b_2?
            )
        }
    }

    override fun execute(): Any? {
        (target as Uploader).d.a(extra as TransportContext?, requestCode + 1)
        return null
    }
}
