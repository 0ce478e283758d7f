/*
 * Runs the given runnable on click only when the error view controller has no activity or
 * fragment, or that one is not attached; otherwise the click does nothing.
 */
package unnamed

import android.view.View

import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.ErrorViewController

class GuardedClickListener(
    val controller: ErrorViewController,
    val runnable: Runnable,
    val type: Int
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            // Both type branches apply the same check, so type has no effect on behavior.
            0 -> {
                val activityOrFragment: ActivityOrFragment? = controller.activityOrFragment
                if (activityOrFragment == null || !activityOrFragment.isFragmentAttached()) {
                    runnable.run()
                }
                return
            }
            else -> {
                val activityOrFragment: ActivityOrFragment? = controller.activityOrFragment
                if (activityOrFragment == null || !activityOrFragment.isFragmentAttached()) {
                    runnable.run()
                }
                return
            }
        }
    }
}
