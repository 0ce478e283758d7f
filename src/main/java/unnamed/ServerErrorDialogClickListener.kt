/*
 * Handles a server error dialog button by reporting an "ok" tap to the fragment; which button was
 * pressed is ignored.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment

class ServerErrorDialogClickListener(
    val fragment: ProcessingServerErrorDialogFragment,
    val context: Context
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val f = fragment
        f.onButtonTap(context, "ok")
    }
}
