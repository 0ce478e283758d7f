package unnamed

import androidx.lifecycle.Lifecycle

import com.norvenia.sdkeyboard.activities.SdKeyboardActivity

/**
 * Kind 0 invokes target as a function; any other kind applies the activity's pending pack.
 */
class DeferredActionRunnable(
    val target: Any,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val action = target as () -> Unit
                action.invoke()
            }
            else -> {
                val activity = target as SdKeyboardActivity
                val pendingPack = activity.currentPack
                // The pending pack is cleared before the check. It is applied at most once, and it
                // is dropped if the activity is not resumed or the pack was already consumed.
                activity.currentPack = null

                if (pendingPack != null && pendingPack.pack.consumedTime == null
                    && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                ) {
                    activity.selfieViewModel.onPackShowed(pendingPack)
                }
            }
        }
    }
}
