/*
 * Handles clicks for two screens, chosen by type. Type 0 hides an edit dialog's buttons, shows a
 * progress bar and starts loadModels unless a job is already running. Any other type takes the
 * player's current position as a frame for the selected slot of a video timeline, or removes that
 * frame if it is already there. It then logs an analytics event, saves the frames and selects the
 * first empty slot. The three untyped arguments are cast inside each branch, so the caller must
 * pass them in the order that branch reads them.
 */
package com.norvenia.photolab.fragments

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.imageview.ShapeableImageView
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.sdvideo.SdFrame
import com.norvenia.photolab.sdvideo.SdVideoTimelineFragment
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.stickers.utils.CustomBounceInterpolator
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.launch

/**
 * The fields are cast only when a click arrives, so a mismatch between type and the argument
 * classes shows up as a ClassCastException at click time.
 */
class FragmentClickListener(
    val fragment: Fragment,
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
    val type: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (type) {
            0 -> {
                fragment as EditComboDialogFragment
                val button = firstArg as View
                val pickButton = secondArg as View
                val progress = thirdArg as ProgressBar
                if (UtilsCommon.isFragmentDestroyed(fragment)) return
                UtilsCommon.hideKeyboard(button)
                // The views are hidden before the running-job check, so a repeated click while a
                // job runs still leaves the buttons hidden and the progress bar shown.
                button.visibility = View.GONE
                pickButton.visibility = View.GONE
                progress.visibility = View.VISIBLE
                val oldJob = fragment.editJob
                // A job that is not cancelled blocks a new launch, and that includes one that has
                // already completed; only a null or cancelled job lets loadModels start again.
                if (oldJob != null && !oldJob.isCancelled) {
                    return
                } else {
                    // The job is launched in the fragment's lifecycleScope, so it is cancelled
                    // when that lifecycle is destroyed.
                    fragment.editJob = fragment.lifecycleScope.launch {
                        fragment.loadModels()
                    }
                }
                return
            }

            else -> {
                fragment as SdVideoTimelineFragment
                val model = firstArg as SdVideoViewModel
                val pickers = secondArg as Array<ShapeableImageView>
                val appContext = thirdArg as Context
                if (UtilsCommon.isFragmentDestroyed(fragment)) return
                val pickerIndex = model.getCurrentIndex()
                // getOrNull skips the animation when the index has no picker view; otherwise the
                // picker snaps to 0 and bounces down 16 dp over 500 ms.
                pickers.getOrNull(pickerIndex)?.run {
                    translationY = 0f
                    animate().translationY(UtilsCommon.dpToPx(16f)).setDuration(500L)
                        .setInterpolator(CustomBounceInterpolator()).start()
                }

                val currentPos = fragment.playerView!!.player!!.currentPosition
                val duration = model.videoDuration
                val localId = model.videoId
                val manager = AnalyticsWrapper.getAnalyticManager(appContext)
                val builder = EventParams.builder()
                builder.putInt(AnalyticsDeviceInfo.getVideoChooserCount(appContext), "video_chooser_cnt")
                // The logged slot is 1-based, so index 0 is logged as 1.
                builder.putInt(pickerIndex + 1, "frame_slot")
                builder.putLong(currentPos, "time")
                builder.putNullableLong(duration, "duration")
                builder.putString("video_local_id", localId)
                manager.logEvent("sdv_frame_choose", builder.build(), false)

                val cur = model.getCurrentIndex()
                val frames = model.frames.getValue()
                if (frames != null) {

                    // if we click into already selected then we remove
                    val removeSelected = frames[cur]?.timestamp == currentPos

                    // toggle the frame in the current slot
                    frames[cur] = if (removeSelected) {
                        null
                    } else {
                        SdFrame(
                            currentPos,
                            null,
                            null,
                            null,
                            hashMapOf()
                        )
                    }

                    // if we must remove we move selected below into hole
                    if (removeSelected && cur < frames.size - 1) {
                        // Each later slot moves up by one. For example, removing slot 0 from [A,
                        // B, C] gives [B, C, null].
                        for (removeIndex in cur..(frames.size - 2)) {
                            frames[removeIndex] = frames[removeIndex + 1]
                            frames[removeIndex + 1] = null
                        }
                    }
                    // The same array is written back so the LiveData notifies its observers, and
                    // any render is cancelled after every change to the frames.
                    model.frames.setValue(frames)
                    model.cancelRender()

                    // select the first empty frame slot
                    model.framesLive.getValue()
                        ?.indexOfFirst { it == null }
                        ?.takeIf { it >= 0 }
                        ?.let { i ->
                            SdVideoViewModel.selectFrame(model, i)
                        }
                } else {
                    // When frames has no value, the click has only animated the picker and logged
                    // the event.
                    return
                }
            }
        }
    }
}
