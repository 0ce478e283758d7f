package unnamed

import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * Branches of ViewClickDispatcher2 that are lambdas of Material (Snackbar) internals; left out of the build
 * (see README): the served libraries hold the originals and no built code dispatches these ops.
 */
class ViewClickDispatcher2LibraryBranches(val kind: Int, val target: Any?, val extra: Any?) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 ->
                Snackbar.a(target as Snackbar, extra as View.OnClickListener, v)
        }
    }
}
