/*
 * Handles two kinds of camera-screen clicks, chosen by kind: 0 forwards to the fragment's own
 * click listener, and any other value asks its callback to close.
 */
package unnamed

import android.view.View
import com.norvenia.camera.CameraFragment
import com.norvenia.stickers.utils.UtilsCommon

class CameraClickListener(
    val fragment: CameraFragment,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (kind == 0) {
            fragment.clickListener.onClick(v)
        } else {
            if (UtilsCommon.isFragmentDead(fragment)) return
            fragment.callback?.onClose()
        }
    }
}
