/*
 * Reacts to fragment back stack changes for one of two activities, chosen by which public
 * constructor built it: a web video chooser or an SD video screen. The private constructor ties
 * mode 0 to the chooser and mode 1 to the SD video activity, so the casts in onBackStackChanged
 * always match the activity passed in. Both branches do their main work only once the back stack
 * is empty.
 */
package unnamed

import androidx.fragment.app.FragmentManager
import com.informe.barbify.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.activities.WebVideoChooserActivity
import com.norvenia.photolab.sdvideo.SdVideoActivity
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper

class BackStackChangeListener private constructor(
    private val mode: Int,
    private val fragmentManager: FragmentManager,
    private val activity: ToolbarActivity
) : FragmentManager.OnBackStackChangedListener {
    constructor(
        fragmentManager: FragmentManager,
        activity: WebVideoChooserActivity
    ) : this(0, fragmentManager, activity)

    constructor(
        activity: SdVideoActivity,
        fragmentManager: FragmentManager
    ) : this(1, fragmentManager, activity)

    override fun onBackStackChanged() {
        when (mode) {
            0 -> {
                activity as WebVideoChooserActivity

                // Only when the last fragment has been popped does the chooser get its own title
                // and icon back.
                if (fragmentManager.backStackEntryCount == 0) {
                    activity.setTitleRes(R.string.sd_video_select_video_title)
                    activity.showIconButton(R.drawable.stckr_ic_close)
                }
            }
            else -> {
                activity as SdVideoActivity

                // State is refreshed on every change, empty or not; the cancel event and the clear
                // follow only at an empty stack.
                activity.refreshState()
                if (fragmentManager.backStackEntryCount == 0) {
                    // videoId is read before clear() runs, so the event carries the id that was in
                    // use when the screen was left.
                    val localId = activity.getViewModel().videoId
                    val manager = AnalyticsWrapper.getManager(activity)
                    val builder = EventParams.builder()
                    builder.putInt(AnalyticsDeviceInfo.getVideoChooserId(activity), "video_chooser_cnt")
                    builder.putString("video_local_id", localId)
                    manager.logEvent("sdv_video_cancel", builder.build(), false)
                    activity.getViewModel().clear()
                }
            }
        }
    }
}
