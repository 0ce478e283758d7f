/*
 * Handles dialog button clicks for two dialog types, with kind 0 for PersonProgressDialogFragment
 * and any other kind for WebErrorAlertDialog. The pressed button is ignored. Both paths do nothing
 * once the fragment is dead.
 */
package unnamed

import android.content.DialogInterface
import androidx.fragment.app.Fragment
import androidx.work.ExistingWorkPolicy
import com.norvenia.photolab.fragments.BaseDialogFragment
import com.norvenia.photolab.fragments.PersonProgressDialogFragment
import com.norvenia.photolab.fragments.WebErrorAlertDialog
import com.norvenia.photolab.services.FaceFinderService
import com.norvenia.stickers.utils.UtilsCommon

class DialogClickHandler(@JvmField val fragment: BaseDialogFragment, @JvmField val kind: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val dialogFragment: Fragment = fragment as PersonProgressDialogFragment
                if (!UtilsCommon.isDead(dialogFragment)) {
                    // requireContext is safe here only because of the isDead check above. The work
                    // is enqueued with ExistingWorkPolicy.REPLACE.
                    FaceFinderService.enqueue(dialogFragment.requireContext(), Int.MAX_VALUE, ExistingWorkPolicy.REPLACE)
                }
            }
            else -> {
                val dialogFragment = fragment as WebErrorAlertDialog
                if (!UtilsCommon.isDead(dialogFragment)) {
                    val callback = dialogFragment.callback
                    if (callback != null) {
                        // Retry happens only when the dialog has a callback; with none, the click
                        // just closes the dialog.
                        callback.onRetry()
                    }
                }
            }
        }
    }
}
