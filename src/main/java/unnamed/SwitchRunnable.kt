package unnamed

import android.content.Context

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.exoplayer.video.VideoRendererEventListener

import com.facebook.FacebookSdk
import com.facebook.appevents.internal.ActivityLifecycleTracker
import com.facebook.appevents.internal.SessionInfo
import com.facebook.appevents.internal.SessionLogger
import com.facebook.internal.FetchedAppSettings
import com.facebook.internal.FetchedAppSettingsManager
import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.TimeoutException

/**
 * type selects the action. The secondary constructor always uses type 3, and any type above 2
 * takes the session branch.
 */
class SwitchRunnable(
    val target: Any?,
    val argument: Any?,
    val timeMillis: Long,
    val type: Int
) :
    Runnable {
    /**
     * activityName becomes target and appContext becomes argument, matching the casts in the
     * session branch.
     */
    constructor(
        timeMillis: Long,
        appContext: Context,
        activityName: String
    ) : this(activityName, appContext, timeMillis, 3)

    override fun run() {
        when (type) {
            0 -> {
                val future = target as ListenableFuture<*>
                val completer = argument as CallbackToFutureAdapter.Completer<*>
                // This acts only if the future has not finished by the time this runs. The
                // completer fails with a TimeoutException, then the future is cancelled.
                if (!future.isDone) {
                    completer.setException(
                        TimeoutException(
                            "Cannot complete surfaceList within $timeMillis"
                        )
                    )
                    future.cancel(true)
                }
                return
            }
            1 -> {
                VideoRendererEventListener.EventDispatcher.c(
                    target as VideoRendererEventListener.EventDispatcher,
                    argument,
                    timeMillis
                )
                return
            }
            2 -> {
                com.applovin.exoplayer2.m.n.a_2.j(
                    target as com.applovin.exoplayer2.m.n.a_2,
                    argument,
                    timeMillis
                )
                return
            }
            else -> {
                val activityName = target as String
                val appContext = argument as Context
                val sessionInfo: SessionInfo? = ActivityLifecycleTracker.g
                val lastEventTime: Long? = sessionInfo?.b
                // When there is no session yet, one starts at timeMillis and its start is logged.
                if (ActivityLifecycleTracker.g == null) {
                    ActivityLifecycleTracker.g = SessionInfo(timeMillis, null)
                    SessionLogger.b(activityName, ActivityLifecycleTracker.i, appContext)
                } else if (lastEventTime != null) {
                    val elapsed = timeMillis - lastEventTime
                    val appSettings: FetchedAppSettings? = FetchedAppSettingsManager.b(FacebookSdk.b())
                    // Timeout in seconds, 60 when no settings are available
                    if (elapsed > (if (appSettings == null) 60 else appSettings.d) * 1000) {
                        SessionLogger.c(activityName, ActivityLifecycleTracker.g, ActivityLifecycleTracker.i)
                        SessionLogger.b(activityName, ActivityLifecycleTracker.i, appContext)
                        ActivityLifecycleTracker.g = SessionInfo(timeMillis, null)
                    } else if (elapsed > 1000L) {
                        val currentSessionInfo = ActivityLifecycleTracker.g
                        if (currentSessionInfo != null) {
                            currentSessionInfo.d++
                        }
                    }
                }
                // Whenever a session exists, its last event time always moves to timeMillis, on
                // every path.
                val currentSessionInfo = ActivityLifecycleTracker.g
                if (currentSessionInfo != null) {
                    currentSessionInfo.b = timeMillis
                }
                val updatedSessionInfo = ActivityLifecycleTracker.g
                updatedSessionInfo?.a()
                return
            }
        }
    }
}
