package unnamed

import android.content.Context

import androidx.concurrent.futures.CallbackToFutureAdapter

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.TimeoutException

/**
 * type selects the action. The secondary constructor always uses type 3, and any type above 2
 * takes the session branch. Types 1 and up are lambdas of library internals, kept in
 * SwitchRunnableLibraryBranches.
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
        }
    }
}
