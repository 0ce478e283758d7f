/*
 * Finishes setting up an alert dialog once it is shown, since its buttons are only available from
 * then on. The kind value selects both the fragment type the dialog belongs to and which buttons
 * get custom handling. The cast in each branch throws if kind and fragment don't match.
 */
package unnamed

import android.content.DialogInterface
import android.graphics.Typeface
import androidx.appcompat.app.AlertDialog
import com.norvenia.photolab.fragments.BaseDialogFragment
import com.norvenia.photolab.fragments.ConfigAlertV2DialogFragment
import com.norvenia.photolab.fragments.DumpUserPhotosDialogFragment
import com.norvenia.photolab.fragments.ResubscribeDialogFragment
import com.norvenia.stickers.utils.UtilsCommon

class DialogShowListener(
    val fragment: BaseDialogFragment,
    val dialog: AlertDialog,
    val kind: Int
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        when (kind) {
            0 -> {
                fragment as ConfigAlertV2DialogFragment
                // The first configured button action drives the positive button and the second
                // drives the negative one. When the list is null or shorter, that button keeps its
                // default behaviour.
                fragment.getAlert().buttons?.getOrNull(0)?.also { button ->
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        ActionClickListener(fragment, button, dialog, 0)
                    )
                }

                fragment.getAlert().buttons?.getOrNull(1)?.also { button ->
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
                        ActionClickListener(fragment, button, dialog, 1)
                    )
                }
            }
            1 -> {
                fragment as DumpUserPhotosDialogFragment
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                    MultiActionClickListener(
                        fragment, dialog,
                        2
                    )
                )
            }
            else -> {
                // Resubscribe dialogs only get a bold positive label, and this is skipped once the
                // fragment is dead.
                fragment as ResubscribeDialogFragment
                if (UtilsCommon.isFragmentDead(fragment)) return
                val positiveButton =
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                positiveButton?.setTypeface(
                    positiveButton.typeface,
                    Typeface.BOLD
                )
            }
        }
    }
}
