/*
 * Any toolbar item click asks the user to confirm leaving SdVideoActivity and finishes it on
 * confirmation. The click is always reported as handled.
 */
package unnamed

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.norvenia.photolab.fragments.AskDialogFragment
import com.norvenia.photolab.sdvideo.SdVideoActivity
import com.norvenia.stickers.utils.UtilsCommon

class SdVideoMenuClickListener(val activity: SdVideoActivity) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (!UtilsCommon.isDead(activity)) {
            AskDialogFragment.show(activity, AskDialogFragment.Type.SD_VIDEO_LEAVE, { _, _ -> activity.finish() })
        }
        return true
    }
}
