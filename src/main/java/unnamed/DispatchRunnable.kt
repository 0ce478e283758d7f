/*
 * Runs a deferred action on a target object, choosing the action by an integer id fixed at
 * construction. run() casts the target to the type that id expects, then cancels it, notifies it,
 * dismisses it or refreshes camera UI on it. A target of the wrong type for its id throws
 * ClassCastException. The UI cases first check that the fragment or activity is still alive,
 * because the runnable may fire after it is gone.
 */
package unnamed

import com.facebook.internal.FetchedAppGateKeepersManager
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import com.facebook.login.widget.ToolTipPopup
import com.google.common.util.concurrent.ListenableFuture
import com.norvenia.camera.CameraFragment
import com.norvenia.camera.activities.CameraPhotoChooserActivity
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Job

// Runs one of several posted callbacks, chosen by taskId, on the given target.
class DispatchRunnable(val target: Any, val taskId: Int) : Runnable {
    override fun run() {
        // Ops 0, 2 to 8, 10 to 18, 21, 22, 24, 25 and 27, lambdas of library internals, are kept in
        // DispatchRunnableLibraryBranches.
        when (taskId) {
            1 -> {
                val future = target as ListenableFuture<*>
                // Passing true lets the cancel interrupt the thread that is running the future's
                // work.
                future.cancel(true)
            }

            9 -> {
                val job = target as Job
                // A null cause cancels the job with a default cancellation exception.
                job.cancel(null)
            }

            19 -> {
                val callback = target as FetchedAppGateKeepersManager.Callback
                callback.onCompleted()
            }

            20 -> {
                val callback = target as FetchedAppSettingsManager.FetchedAppSettingsCallback
                callback.onError()
            }

            23 -> {
                val toolTipPopup = target as ToolTipPopup
                // This whole step is skipped while the crash shield has the tooltip class flagged,
                // and any throwable from dismiss goes to the handler instead of propagating.
                if (!CrashShieldHandler.isObjectCrashing(ToolTipPopup::class.java)) {
                    try {
                        toolTipPopup.dismiss()
                    } catch (throwable: Throwable) {
                        CrashShieldHandler.handleThrowable(throwable, ToolTipPopup::class.java)
                    }
                }
            }

            28 -> {
                val fragment = target as CameraFragment
                if (!UtilsCommon.isFragmentDead(fragment)) {
                    fragment.updateControls(true)
                }
            }

            else -> {
                val activity = target as CameraPhotoChooserActivity
                if (!UtilsCommon.isActivityDead(activity)) {
                    // Every id without its own branch lands here, and the camera is started only
                    // if a fragment with that tag is found.
                    val fragment = activity.supportFragmentManager.findFragmentByTag(CameraFragment.TAG)
                    if (fragment != null) {
                        (fragment as CameraFragment).initCamera()
                    }
                }
            }
        }
    }
}
