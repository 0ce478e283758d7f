/*
 * Serves as the cancel hook for an animator run by a fragment special-effects operation: when the
 * signal is canceled, the animator is ended and the cancellation is logged at verbose level.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE")

package unnamed

import android.animation.Animator
import android.util.Log
import androidx.core.os.CancellationSignal
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.SpecialEffectsController

class AnimatorCancelListener(
    val animator: Animator,
    val operation: SpecialEffectsController.Operation
) : CancellationSignal.OnCancelListener {

    override fun onCancel() {
        // Using end() rather than cancel() leaves the animated properties at their final values.
        animator.end()
        if (FragmentManager.isLoggingEnabled(2)) {
            Log.v(
                "FragmentManager", "Animator from operation $operation has been canceled."
            )
        }
    }
}
