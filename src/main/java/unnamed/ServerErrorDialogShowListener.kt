/*
 * Once the server-error dialog is shown, its neutral button is given a MultiActionClickListener
 * with code 6; a dialog without a neutral button is left as it is.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment

class ServerErrorDialogShowListener(
    val dialog: AlertDialog, val fragment: ProcessingServerErrorDialogFragment, val context: Context
) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setOnClickListener(
            MultiActionClickListener(
                fragment, context, 6
            )
        )
    }
}
