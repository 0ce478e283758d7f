/*
 * A dialog whose back key goes first to listeners registered through backPressedOwner.
 * onBackPressed asks that owner to dispatch the press and uses AppCompatDialog's default handling
 * only if no listener takes it.
 */
package com.norvenia.photolab.controls

import android.content.Context
import androidx.appcompat.app.AppCompatDialog
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener
import com.norvenia.photolab.utils.lifecycle.OnBackPressedOwner
import com.norvenia.photolab.utils.lifecycle.OnBackPressedOwnerImpl

open class AppCompatDialogEx(context: Context, themeResId: Int)
    : AppCompatDialog(context, themeResId),
        OnBackPressedOwner {

    val backPressedOwner = OnBackPressedOwnerImpl()

    override fun removeBackPressedListener(listener: OnBackPressedListener) =
            backPressedOwner.removeListener(listener)

    override fun addBackPressedListener(listener: OnBackPressedListener) =
            backPressedOwner.addListener(listener)

    /**
     * Performs a back press, as BaseDialogFragment does through its dialog.
     */
    override fun setBackPressedEnabled(enabled: Boolean) = onBackPressed()

    override fun onBackPressed() {
        // A true result from dispatchBackPressed means a listener took the press, so the default
        // handling is skipped.
        if (!backPressedOwner.dispatchBackPressed(false)) {
            super.onBackPressed()
        }
    }

}
