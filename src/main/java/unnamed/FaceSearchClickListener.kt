/*
 * Handles item clicks in the photo chooser image list in one of two modes chosen at construction.
 * Mode 0 opens a progress dialog showing how many persons the face search has readied out of the
 * total. Any other mode enqueues the face finder work again. Both do nothing once the fragment is
 * dead, and the clicked holder and view are ignored.
 */
package unnamed

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ExistingWorkPolicy
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.fragments.PersonProgressDialogFragment
import com.norvenia.photolab.fragments.PhotoChooserImageFragment
import com.norvenia.photolab.services.FaceFinderService
import com.norvenia.stickers.utils.UtilsCommon

class FaceSearchClickListener(
    private val fragment: PhotoChooserImageFragment,
    private val mode: Int
) : OnItemClickListener {
    override fun onItemClick(holder: RecyclerView.ViewHolder?, v: View?) {
        when (mode) {
            0 -> {
                if (!UtilsCommon.isFragmentDead(fragment)) {
                    // No dialog is shown before the face finder has reported any state.
                    val faceFinderState = fragment.faceFinderState
                    if (faceFinderState != null) {
                        // Show the face search progress dialog unless it is already shown
                        val activity: FragmentActivity = fragment.requireActivity()
                        val fragmentManager = activity.supportFragmentManager
                        val tag = PersonProgressDialogFragment.tag
                        // Looking up the tag first stops repeated clicks from stacking a second
                        // dialog.
                        if (fragmentManager.findFragmentByTag(tag) == null) {
                            val dialog: Fragment = PersonProgressDialogFragment()
                            val args = Bundle()
                            args.putInt(PersonProgressDialogFragment.keyReady, faceFinderState.readyPerson)
                            args.putInt(PersonProgressDialogFragment.keyTotal, faceFinderState.total)
                            // Running only while the search runs and fewer than total are ready: 3
                            // of 5 while running gives true, while 5 of 5 gives false.
                            args.putBoolean(
                                PersonProgressDialogFragment.keyContinuable,
                                faceFinderState.running && faceFinderState.readyPerson < faceFinderState.total
                            )
                            // The dialog reads readyPerson, total and the continuable flag from
                            // these arguments, taken at the moment of the click.
                            dialog.arguments = args
                            val transaction = fragmentManager.beginTransaction()
                            transaction.add(dialog, tag)
                            // commitAllowingStateLoss lets the dialog be added even after the
                            // activity has saved its state. The cost is that the transaction can
                            // be lost if that saved state is restored.
                            transaction.commitAllowingStateLoss()
                        }
                    }
                }
            }
            else -> {
                if (!UtilsCommon.isFragmentDead(fragment)) {
                    // Restart the face search
                    FaceFinderService.enqueue(
                        fragment.requireContext(),
                        Int.MAX_VALUE,
                        ExistingWorkPolicy.REPLACE
                    )
                }
            }
        }
    }
}
