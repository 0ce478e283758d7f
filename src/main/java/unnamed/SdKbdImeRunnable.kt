/*
 * Runs one of two deferred actions on the keyboard input method, and does nothing once its context
 * is invalid. Type 0 resets the result state: it hides the error view, clears the pending result
 * and pack, cancels and drops the refresh job, refreshes, and collapses the fab. Any other type
 * logs an "ime_retry" event and refreshes.
 */
package unnamed

import com.norvenia.photolab.sdkeyboard.SdKbdIme
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon

class SdKbdImeRunnable(val ime: SdKbdIme, val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                if (!UtilsCommon.isContextInvalid(ime)) {
                    ime.resultErrorController.hide()
                    ime.pendingResult = null
                    ime.pendingPack = null
                    ime.refreshJob?.cancel()
                    ime.refreshJob = null
                    ime.refreshState()
                    ime.expandFab.setExpanded(false)
                }
            }
            else -> {
                if (!UtilsCommon.isContextInvalid(ime)) {
                    AnalyticsEvent.logKeyboardEvent(ime, "ime_retry", null)
                    ime.refreshState()
                }
            }
        }
    }
}
