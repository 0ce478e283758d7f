/*
 * Handles two clicks on the video result screen, chosen by kind: kind 0 logs a change-video tap
 * and posts an edit_effects fragment result, any other kind delegates to
 * SdVideoResultFragment.onDownloadClick.
 */
package unnamed

import androidx.fragment.app.setFragmentResult
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.sdvideo.SdVideoResultFragment
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.viewmodel.SdVideoViewModel
import com.norvenia.stickers.utils.UtilsCommon

class SdVideoResultClickListener(
    val fragment: SdVideoResultFragment,
    val context: android.content.Context,
    val viewModel: SdVideoViewModel,
    val kind: Int
) : android.view.View.OnClickListener
{
    override fun onClick(view: android.view.View) {
        when (kind) {
            0 -> { // SdVideoResultFragment
                runResultSideEffects(fragment, context, viewModel)
            }
            else -> {
                runResultDownload(fragment, context, viewModel)
            }
        }
    }

    private fun runResultSideEffects(fragment: SdVideoResultFragment, ctx: android.content.Context, viewModel: SdVideoViewModel) {
        // The tap is neither logged nor posted when the fragment is flagged invalid; the download
        // path has no such guard.
        if (UtilsCommon.isInvalid(fragment)) return

        // videoId is read from the view model at each tap, not when the listener is built.
        val videoId = viewModel.videoId

        val wrapper = AnalyticsWrapper.getManager(ctx)
        wrapper.sendEvent(
            "sdv_change_video_button_tap",
            EventParams.newBuilder().apply {
                // putInt here takes the value first and the key second.
                putInt(com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo.getVideoChooserId(ctx), "video_chooser_cnt")
                putInt(AnalyticsEvent.videoProcessingCount, "video_processing_cnt")
                putString("video_local_id", videoId)
            }.eventParams,
            false
        )

        // The result Bundle is empty; listeners for edit_effects get only the signal.
        val args = android.os.Bundle()
        fragment.setFragmentResult("edit_effects", args)
    }

    private fun runResultDownload(fragment: SdVideoResultFragment, ctx: android.content.Context, viewModel: SdVideoViewModel) {
        SdVideoResultFragment.onDownloadClick(fragment, ctx, viewModel)
    }
}
