/*
 * Connects a progress dialog's cancel callback to a coroutine: when the dialog reports
 * cancellation, the held Job is cancelled, whatever mode holds.
 */
package unnamed

import com.norvenia.photolab.fragments.ProgressDialogFragment
import kotlinx.coroutines.Job

class JobCancelListener(val job: Job, val mode: Int) : ProgressDialogFragment.OnCancelListener {
    override fun onCancelled() {
        when (mode) {
            0 -> {
                job.cancel()
            }
            else -> {
                job.cancel()
            }
        }
    }
}
