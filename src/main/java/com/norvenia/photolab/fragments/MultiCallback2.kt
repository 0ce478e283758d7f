/*
 * Routes four kinds of callbacks through a single class by storing three untyped slots (`object`,
 * parent, extra) and casting them differently in each callback method. The casts are checked only
 * when a callback fires, so a caller must supply the objects that the registered role expects or
 * that call throws ClassCastException. onResult reports post-processing load errors or returns a
 * crop result. onItemClick applies a tapped neuro portrait layout. onComplete launches the in-app
 * review flow and hands its completion to a CallbackDispatcher.
 */
package com.norvenia.photolab.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.util.Pair
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity
import com.norvenia.photolab.activities.PostprocessingActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.fragments.RateUsDialogFragment.GoogleReviewState.RequestFail
import com.norvenia.photolab.fragments.RateUsDialogFragment.GoogleReviewStateCallback
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.neuroport.NeuroLayoutsViewModel
import com.norvenia.photolab.utils.ErrorLocalization
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.controls.MutableClipImageStickerDrawable
import com.norvenia.stickers.utils.UtilsCommon
import java.io.FileNotFoundException

/**
 * Only onResult reads type; onItemClick and onComplete ignore it, so any value works for those
 * roles.
 */
class MultiCallback2(
    val `object`: Any,
    val type: Int,
    val parent: Any?,
    val extra: Any?
) : KtUtils.OnPostExecute<Any?>, OnItemClickListener, MutableClipImageStickerDrawable.LimitCallback,
    OnCompleteListener<ReviewInfo> {
    // type 0: post-processing image load result; any other type: crop result
    override fun onResult(result: Any?) {
        when (type) {
            0 -> {
                val that = `object` as PostprocessingViewFragment.TransitionAsyncImageLoader
                val url = parent as Uri
                val loadExc = extra as Exception?
                val savedUri = result as Uri?
                val fragment = that.fragment
                val resultInfo = fragment.mResultInfo
                // Reports only when the current result still points at the loaded url, so a late
                // load for an earlier result is dropped; a null mResultInfo also drops it.
                if (resultInfo != null && resultInfo.lastResultEvent.uri.equals(url)) {
                    val activity = fragment.activity
                    if (activity is PostprocessingActivity) {
                        // By default the original url is reported with the load exception; a
                        // non-empty savedUri replaces both, pairing savedUri with a
                        // FileNotFoundException for its path.
                        var toLog: Uri = url
                        var toHandle: Exception? = loadExc
                        if (!UtilsCommon.isEmptyUri(savedUri)) {
                            toLog = savedUri!!
                            toHandle = FileNotFoundException(savedUri.path)
                        }
                        activity.onResultUriError(toLog, toHandle)
                    }
                }
                return
            }
            else -> {
                val fragment = `object` as CropNRotateFragment
                val activity = parent as ToolbarActivity
                val context = extra as Context
                val data = result as StatedData<Pair<Uri, Boolean>?>
                // Progress is hidden before branching, so it is cleared on both success and error.
                activity.setProgressVisible(false)
                // A null value marks failure, and the cause is then read from data.error.
                val uriBooleanPair = data.value
                if (uriBooleanPair != null) {
                    val intent = Intent()
                    intent.putExtra(CropNRotateModel.TAG, fragment.models)
                    intent.putExtra("cropped_original", uriBooleanPair.first)
                    // The face flag travels as an int; for example, a pair with second = true
                    // stores 3, and false stores 0.
                    intent.putExtra("result_face_found", if (uriBooleanPair.second) 3 else 0)
                    // The caller receives the models, the cropped uri and the face flag before the
                    // activity closes.
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                } else {
                    ErrorLocalization.logAndShowError(context, CropNRotateFragment.LOG_TAG, data.error)
                }
                return
            }
        }
    }

    override fun onItemClick(holder: RecyclerView.ViewHolder, v: View?) {
        val fragment = `object` as NeuroPortraitLayoutListFragment
        val activity = parent as NeuroPortraitLayoutActivity
        val viewModel = extra as NeuroLayoutsViewModel

        if (UtilsCommon.isDead(fragment)) return
        val viewHolderPosition = holder.adapterPosition
        // The holder has no adapter position, for example while it is being removed, so there is
        // nothing to map.
        if (viewHolderPosition == RecyclerView.NO_POSITION) return
        // Maps the flat holder position to a sub-adapter and a position inside it; only taps on
        // items from layoutGroup, compared by identity, are handled.
        val position = fragment.adapter.getPositionInfo(viewHolderPosition)
        if (position != null && position.adapter === fragment.layoutGroup) {
            val layout = fragment.layoutGroup.getItem(position.localPosition)
            if (layout == null) return

            // logging
            val manager = AnalyticsWrapper.getManager(activity)
            val builder = EventParams.newBuilder()
            builder.putInt(layout.id, "id")
            // Sent before the pro check, so locked layouts are logged too.
            manager.sendEvent("neuro_portraits_layout_selected", builder.params, false)

            // Free users who tap a pro layout see a comparison dialog and do not select it:
            // draggable layouts compare preview with result, others compare original with preview.
            if (Utils.isFreeVersion(activity) && layout.isPro()) {
                if (layout.isDraggable) {
                    NeuroProDialogFragment.showComparison(activity, layout.previewUrl, layout.resultUrl, true)
                } else {
                    NeuroProDialogFragment.showComparison(activity, layout.originalUrl, layout.previewUrl, false)
                }
            } else {
                viewModel.setCurrentLayout(layout)
            }
        }
    }

    override fun onComplete(task: Task<ReviewInfo>) {
        val activity: Activity = `object` as Activity
        // The callback may be null; every notification goes through ?. so no state is reported
        // then.
        val callback: GoogleReviewStateCallback? = parent as GoogleReviewStateCallback?
        val reviewManager: ReviewManager = extra as ReviewManager
        try {
            // On failure the event is logged, the callback gets RequestFail, and no review flow is
            // launched.
            if (!task.isSuccessful) {
                AnalyticsEvent.logPleaseRate(activity, RequestFail)
                callback?.onStateChanged(RequestFail)
                Log.i(RateUsDialogFragment.TAG, "requestReviewFlow() return false")
                return
            }
            Log.i(RateUsDialogFragment.TAG, "requestReviewFlow() return true")
            val reviewInfo = task.result as ReviewInfo
            // The launch outcome goes to CallbackDispatcher type 6 with the same activity and
            // callback.
            reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(CallbackDispatcher(6, activity, callback))
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.recordCrash(activity, null, t)
        }
    }
}
