/*
 * Runs one of three deferred actions on a composition fragment, chosen by kind, and every branch
 * first checks UtilsCommon.isFragmentDead before touching the fragment.
 */
package unnamed

import com.norvenia.photolab.fragments.CompositionFragment
import com.norvenia.stickers.utils.UtilsCommon

class CompositionTaskRunner(val fragment: CompositionFragment, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> if (!UtilsCommon.isFragmentDead(fragment)) {
                // throws if the fragment is not attached to an activity
                fragment.requireActivity()
            }
            1 -> if (!UtilsCommon.isFragmentDead(fragment) &&
                !UtilsCommon.isFragmentDead(fragment) &&
                fragment.isTabActive
            ) {
            }
            else -> if (!UtilsCommon.isFragmentDead(fragment)) {
                // Any kind other than 0 or 1 lands here, and a null tabOptions or a null value
                // skips the Go Pro button update.
                val options = fragment.tabOptions
                val screen =
                    if (options != null) options.value else null
                if (screen != null) fragment.updateGoProButton(screen)
            }
        }
    }
}
