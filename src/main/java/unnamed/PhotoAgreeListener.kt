/*
 * Records that the user accepted the photo agreement and then runs the pending action. Variant 0
 * expects a PhotoChooserPagerFragment and any other variant a PhotoChooserWebFragment. Both set
 * the same preference flag before running action, so the flag is stored even if action throws.
 */
package unnamed

import com.norvenia.photolab.data.preferences.MainPreferences
import com.norvenia.photolab.fragments.ConfigAlertV2DialogFragment
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment
import com.norvenia.photolab.fragments.PhotoChooserWebFragment
import com.norvenia.photolab.fragments.ToolbarFragment

class PhotoAgreeListener(
    val fragment: ToolbarFragment,
    val action: Runnable,
    val variant: Int
) :
    ConfigAlertV2DialogFragment.Listener {
    override fun onPositiveClick() {
        when(variant) {
            0 -> {
                val context = (fragment as PhotoChooserPagerFragment).requireContext()
                MainPreferences.setFlag(context, "is_photo_agree_accepted")
                action.run()
            }
            else -> {
                val context = (fragment as PhotoChooserWebFragment).requireContext()
                MainPreferences.setFlag(context, "is_photo_agree_accepted")
                action.run()
            }
        }
    }

    /**
     * Declining stores nothing and never runs action.
     */
    override fun onNegativeClick() {}
}
