/*
 * Runs one of several deferred actions, picked by mode, on four untyped arguments that each branch
 * casts to the types it expects. Branches reschedule a WorkManager work spec, hand a share intent
 * to one of three share activities, highlight a tutorial step, query billing SKU details, or load
 * a rewarded ad. The caller must pass arguments in the order and types the chosen branch casts to.
 * A mismatch fails with ClassCastException when run, not when the object is built.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.norvenia.photolab.activities.ShareActivity
import com.norvenia.photolab.controls.tutorial.FeedStartTutorialLayout
import com.norvenia.photolab.controls.tutorial.RectEntry
import com.norvenia.photolab.draw.ShareDrawTransitionActivity
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.AppShareItem
import com.norvenia.photolab.sdvideo.SdVideoShareActivity
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.web.processors.ShowAdProcessorBase
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import java.util.ArrayList
import java.util.Collections

/**
 * Holds the arguments unchanged until run; nothing is checked or computed at construction.
 */
class BackgroundTaskRunnable(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val mode: Int
) : Runnable {
    override fun run() {
        // Ops 1 and 2, lambdas of library internals, are kept in
        // BackgroundTaskRunnableLibraryBranches.
        when (mode) {
            0 -> {
                val schedulers = first as List<Scheduler>
                val workGenerationalId = second as WorkGenerationalId
                val configuration = third as Configuration
                val workDatabase = fourth as WorkDatabase
                // Order matters: the spec is cancelled on each scheduler before
                // Schedulers.schedule runs, so cancelling cannot undo the new scheduling.
                for (scheduler in schedulers)
                    scheduler.cancel(workGenerationalId.workSpecId)
                Schedulers.schedule(configuration, workDatabase, schedulers)
            }

            3 -> {
                // The three share branches (3, 5, 7) differ only in activity type and method. Each
                // skips the call when UtilsCommon.isActivityDead reports the activity dead by the
                // time this runs, and a null file is passed through as is.
                val activity = first as ShareActivity
                val intent = second as Intent
                val appItem = third as AppShareItem
                val filePath = fourth as File?
                if (!UtilsCommon.isActivityDead(activity)) {
                    activity.shareToTarget(intent, appItem, filePath)
                }
            }

            4 -> {
                val layout = first as FeedStartTutorialLayout
                val step = second as RectEntry
                val rects = third as ArrayList<Rect>
                val location = fourth as IntArray
                // The layout may be gone by the time this runs, and then nothing is done.
                if (UtilsCommon.isViewDead(layout)) return
                val data = layout.entries
                // This is an identity check. The highlight applies only if the step this was
                // posted for is still the first entry, so a stale run after the tutorial moved on
                // does nothing. A null or empty entry list also stops here.
                if (UtilsCommon.isEmpty(data) || data!![0] !== step) return
                // Only the last rect and the second element of location are used; the other
                // entries are ignored.
                val rect = rects[rects.size - 1]
                layout.setHighlight(location[1], rect)
            }

            5 -> {
                val activity = first as ShareDrawTransitionActivity
                val intent = second as Intent
                val appItem = third as AppShareItem
                val fileUri = fourth as File?
                if (!UtilsCommon.isActivityDead(activity)) {
                    activity.shareToPackage(intent, appItem, fileUri)
                }
            }

            6 -> {
                val wrapper = first as BillingWrapper
                val orderId = second as String
                val skuProductType = third as String
                val activity = fourth as FragmentActivity

                val client = wrapper.billingClient
                // Without a client, the branch only starts a connection and returns; the SKU query
                // is not retried here.
                if (client == null) {
                    wrapper.startConnection(false)
                    return
                }
                // A single SKU, the given id, is queried with the given product type. The async
                // result goes to a CallbackDispatcher2 holding the wrapper and the activity.
                val params = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList(orderId))
                    .setType(skuProductType)
                    .build()
                client.querySkuDetailsAsync(
                    params,
                    CallbackDispatcher2(8, wrapper, activity)
                )
            }

            7 -> {
                val activity = first as SdVideoShareActivity
                val intent = second as Intent
                val appItem = third as AppShareItem
                val filePath = fourth as File?
                if (!UtilsCommon.isActivityDead(activity)) {
                    activity.shareToApp(intent, appItem, filePath)
                }
            }

            else -> {
                // Every mode other than 0, 3, 4, 5, 6 and 7 runs this branch.
                val context = first as Context
                val preloadInputData = second as ShowAdProcessorBase.PreloadAdInputData
                val adRequest = third as AdRequest
                val adLoadCallback = fourth as RewardedAdLoadCallback
                RewardedAd.load(
                    context, preloadInputData.unitId, adRequest, adLoadCallback
                )
                // The preload event is logged right after the asynchronous load call, before the
                // callback reports any outcome.
                AnalyticsEvent.logAdPreload(context, preloadInputData.unitId)
            }
        }
    }
}
