/*
 * Shows the timeline message view again once a popup is dismissed.
 */
package unnamed

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.norvenia.photolab.sdvideo.SdVideoTimelineFragment
import com.norvenia.stickers.utils.UtilsCommon

class TimelineMessageDismissListener(
    val fragment: SdVideoTimelineFragment,
    val messageView: TextView
) : PopupWindow.OnDismissListener
{
    override fun onDismiss() {
        // If the fragment is flagged invalid the message keeps its current visibility.
        if (UtilsCommon.isInvalid(fragment)) return
        messageView.setVisibility(View.VISIBLE)
    }
}
