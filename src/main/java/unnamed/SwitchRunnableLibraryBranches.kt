package unnamed

import android.content.Context
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.facebook.FacebookSdk
import com.facebook.appevents.internal.ActivityLifecycleTracker
import com.facebook.appevents.internal.SessionInfo
import com.facebook.appevents.internal.SessionLogger
import com.facebook.internal.FetchedAppSettings
import com.facebook.internal.FetchedAppSettingsManager

/**
 * Branches of SwitchRunnable that are lambdas of media3/ExoPlayer, AppLovin-bundled ExoPlayer and Facebook SDK
 * internals; left out of the build (see README): the served libraries hold the originals and no built code
 * dispatches these ops.
 */
class SwitchRunnableLibraryBranches(val target: Any?, val argument: Any?, val timeMillis: Long, val type: Int) : Runnable {
    override fun run() {
        when (type) {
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
