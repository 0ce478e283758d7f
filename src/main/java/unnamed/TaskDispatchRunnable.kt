/*
 * Runs one deferred action chosen by an integer op, treating target, arg1 and arg2 as whatever
 * types that branch casts them to. The branches forward a DRM error through an event dispatcher,
 * chain a callable's returned Play services Task into a completion source, fill the camera
 * tutorial views, re-announce a pager's current page, preload a web banner, finish a neuro layout
 * load, or register a saved-state provider. Ops 21, 23 and 25 copy a swipe-up sticker on the
 * current thread, then post follow-up work to the main looper. These three differ only in activity
 * type and the code passed. Instances keep no state beyond their four constructor values.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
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
    /**
     * Work happens on whichever thread calls run(). Only ops 21, 23 and 25 hand follow-up work to
     * the main thread, and op 12 runs its continuation on the given executor.
     */
    override fun run() {
        // The else branch takes every op outside 0 to 25, negatives included. Target, arg1 and
        // arg2 must match the types cast in the chosen branch, or ClassCastException is thrown.
        // Ops 0, 2 to 11 and 13 to 18, lambdas of library internals, are kept in
        // TaskDispatchRunnableLibraryBranches.
        when (op) {
            1 -> {
                // The listener gets the dispatcher's window index and media period id along with
                // arg2, which must be a non-null Exception.
                val dispatcher = target as DrmSessionEventListener.EventDispatcher
                (arg1 as DrmSessionEventListener)
                    .onDrmSessionManagerError(dispatcher.windowIndex, dispatcher.mediaPeriodId, arg2 as Exception)
            }
            // runs the callable and completes the source when its task finishes
            12 -> {
                val callable = target as Callable<*>
                val executor = arg1 as Executor?
                val source = arg2 as TaskCompletionSource<*>
                // Three failures land in the catch and fail the source instead of escaping run():
                // an exception from call(), a result that is not a Task, or a null executor
                // hitting the !!.
                try {
                    (callable.call() as Task<Any?>).continueWith(executor!!, TaskCompletionContinuation(1, source))
                } catch (ex: Exception) {
                    source.setException(ex)
                }
            }
            // loads the tutorial texts and images into the views
            19 -> {
                val controller = target as CameraFragment.CameraTutorialController
                val fragment = arg1 as CameraFragment
                val tutorial = arg2 as Settings.PhotoChooserItem.CameraTutorial

                // Returns before touching any view once the controller is stopped or the fragment
                // is gone.
                if (controller.stopped || UtilsCommon.isFragmentDead(fragment)) {
                    return
                }

                // The title view's context localizes all three texts.
                val ctx = controller.titleView.context

                // All five tutorial fields are force-unwrapped, so a null in any of them throws.
                // Views set before that point keep their new values.
                controller.titleView.text = tutorial.text!!.getLocalized(ctx)
                controller.hintNoView.text = tutorial.textLeft!!.getLocalized(ctx)
                controller.hintYesView.text = tutorial.textRight!!.getLocalized(ctx)
                // The left image goes to the "no" view and the right image to the "yes" view,
                // matching textLeft and textRight above.
                controller.loadTutorialImage(controller.hintImageNoView, tutorial.imageLeftUrl!!)
                controller.loadTutorialImage(controller.hintImageYesView, tutorial.imageRightUrl!!)
            }
            // notifies the pager listener of the current page while the activity is alive
            20 -> {
                val activity = target as CompositionTagActivity
                // For example, a pager showing page 2 produces onPageSelected(2), but only while
                // the activity is alive.
                if (!UtilsCommon.isActivityDead(activity)) {
                    (arg1 as ViewPager.OnPageChangeListener)
                        .onPageSelected((arg2 as ViewPager).currentItem)
                }
            }
            21 -> {
                val activity = target as ShareActivity

                val intent = arg1 as Intent?
                val appShareItem = arg2 as AppShareItem?

                val swipeUpFile = Share.copySwipeUpSticker(activity)

                // The intent and share item may be null and pass through unchanged. The sticker
                // copy above has already finished on the calling thread.
                Handler(Looper.getMainLooper()).post(
                    BackgroundTaskRunnable(activity, intent, appShareItem, swipeUpFile, 3)
                )
            }
            22 -> {
                val activity = target as WebBannerActivity
                // The banner is force-unwrapped, and arg1 and arg2 must be a non-null Context and
                // String.
                activity.banner!!.preloadNext(arg1 as Context, arg2 as String)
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
