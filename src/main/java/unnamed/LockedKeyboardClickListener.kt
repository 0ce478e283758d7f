/*
 * Handles clicks on the locked keyboard screen, with the constructor's mode picking the action:
 * mode 0 opens the pro banner on the activity, and any other mode pops the activity's fragment
 * back stack.
 */
package unnamed

import android.view.View

import com.norvenia.photolab.sdkeyboard.fragments.KbdLockedFragment
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.stickers.utils.UtilsCommon

internal class LockedKeyboardClickListener(
    val fragment: KbdLockedFragment,
    val activity: SdKeyboardActivity,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
    when (mode) {
        0 -> {
            val fragment = fragment
            // Both branches return early once UtilsCommon.isFragmentDead reports the fragment, so
            // a late click has no effect.
            if (UtilsCommon.isFragmentDead(fragment)) return
            val activity=activity
            activity.openProBanner()
        }
        else -> {
            val fragment = fragment
            if (UtilsCommon.isFragmentDead(fragment)) return
            activity.supportFragmentManager.popBackStack()
        }
        }}
    }
