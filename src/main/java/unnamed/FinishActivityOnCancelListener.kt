/*
 * Finishes the owning activity when a dialog is cancelled. Kind 0 expects a BlockedVersionActivity
 * and any other kind a CheckPackAlertActivity, so a mismatched pairing fails with a
 * ClassCastException when the cast runs.
 */
package unnamed

import android.content.DialogInterface

import androidx.appcompat.app.AppCompatActivity

import com.norvenia.photolab.activities.BlockedVersionActivity
import com.norvenia.photolab.activities.CheckPackAlertActivity

class FinishActivityOnCancelListener(
    val activity: AppCompatActivity,
    val kind: Int
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        when (kind) {
            0 -> {
                val activity = activity as BlockedVersionActivity
                activity.finish()
            }
            else -> {
                val activity = activity as CheckPackAlertActivity
                activity.finish()
            }
        }
    }
}
