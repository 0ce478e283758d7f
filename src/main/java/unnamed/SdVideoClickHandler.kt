/*
 * Handles taps on two buttons of the SD video effects screen: kind 0 is the next-frame button and
 * any other kind is the create-video button. Both paths log an analytics event carrying the video
 * chooser count and the view model's videoId. Kind 0 then moves the view model to a frame, while
 * the other path hands a "render" fragment result to whatever listens for that key. Nothing runs
 * once the fragment is reported dead.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.setFragmentResult
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.sdvideo.SdVideoEffectsFragment
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.stickers.utils.UtilsCommon

class SdVideoClickHandler(
    val fragment: SdVideoEffectsFragment,
    val context: Context,
    val viewModel: SdVideoViewModel,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> if (!UtilsCommon.isFragmentDead(fragment)) {
                val slot = viewModel.getCurrentIndex()
                val localId = viewModel.videoId
                val manager = AnalyticsWrapper.getManager(context)
                val builder = EventParams.builder()
                builder.putInt(AnalyticsDeviceInfo.getVideoChooserCount(context), "video_chooser_cnt")
                // The slot is logged one-based, so a current index of 0 is reported as frame_slot
                // 1.
                builder.putInt(slot + 1, "frame_slot")
                builder.putString("video_local_id", localId)
                manager.logEvent("sdv_next_frame_button_tap", builder.build(), false)
                // first existing frame that has no processing result yet, else the first slot
                val frames = viewModel.frames.value
                // A null frame list gives -1, the same as a list where every entry is null or
                // already has a ProcessingResultEvent. For example, frames [done, null, pending]
                // yield 2.
                val found = frames?.indexOfFirst { it != null && it.result !is ProcessingResultEvent } ?: -1
                SdVideoViewModel.selectFrame(viewModel, if (found >= 0) found else 0, false, false)
            }
            else -> if (!UtilsCommon.isFragmentDead(fragment)) {
                val localId = viewModel.videoId
                val manager = AnalyticsWrapper.getManager(context)
                val builder = EventParams.builder()
                builder.putInt(AnalyticsDeviceInfo.getVideoChooserCount(context), "video_chooser_cnt")
                // The shared counter is incremented before it is read, so the logged value already
                // includes this tap, and the increment persists across handlers.
                builder.putInt(++AnalyticsEvent.videoProcessingCount, "video_processing_cnt")
                builder.putString("video_local_id", localId)
                manager.logEvent("sdv_create_video_button_tap", builder.build(), false)
                // The empty Bundle carries no data, so only the "render" key signals the request.
                fragment.setFragmentResult("render", Bundle())
            }
        }
    }

}
