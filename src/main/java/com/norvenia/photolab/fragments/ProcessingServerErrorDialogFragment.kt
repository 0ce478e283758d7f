package com.norvenia.photolab.fragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import com.informe.barbify.R
import com.norvenia.photolab.exceptions.HighLoadServerResponse
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.ServerErrorDialogClickListener
import unnamed.ServerErrorDialogShowListener

/**
 * Tells the user that the processing server can't take the request now. Once the user is done
 * with it, the screen's ErrorFinalizer decides what follows the error.
 */
class ProcessingServerErrorDialogFragment : AppCompatDialogFragment() {

    /** The screen that handles an error once its dialog is closed. */
    interface ErrorFinalizer {
        fun finalizeError(error: Throwable?)
    }

    /** Not saved: attachFinalizer sets it again after recreation. */
    var finalizer: ErrorFinalizer? = null

    private val error: Throwable?
        get() = arguments?.getSerializable(ARG_ERROR) as Throwable?

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val dialog = AlertDialog.Builder(context)
            .setMessage(R.string.error_can_not_process_now)
            .setPositiveButton(android.R.string.ok, ServerErrorDialogClickListener(this, context))
            .setNeutralButton(R.string.server_error_follow_news, null)
            .create()
        dialog.setOnShowListener(ServerErrorDialogShowListener(dialog, this, context))
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        finalizer?.finalizeError(error)
    }

    /** A dialog button closed the dialog. */
    fun onButtonTap(context: Context, action: String) {
        AnalyticsEvent.logButtonTap(context, action, SCREEN_NAME)
        finalizer?.finalizeError(error)
    }

    /** The user leaves for another app (app names it) to follow the news. */
    fun sendToApp(context: Context, app: String) {
        dismissAllowingStateLoss()
        onButtonTap(context, app)
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag("ProcessingServerErrorDialogFragment")
        private const val ARG_ERROR = "error"
        private const val SCREEN_NAME = "server_error"

        /** An answer of the server that it failed or is overloaded. */
        fun isServerError(error: Throwable?): Boolean =
            error is HighLoadServerResponse || (error is HttpException && (error.code ?: 0) >= 500)

        /** Gives the dialog that survived recreation its screen again. */
        @JvmStatic
        fun attachFinalizer(activity: FragmentActivity, finalizer: ErrorFinalizer) {
            val fragment = activity.supportFragmentManager.findFragmentByTag(TAG)
            if (fragment is ProcessingServerErrorDialogFragment) {
                fragment.finalizer = finalizer
            }
        }

        /**
         * Shows the dialog for a server error; false leaves any other error to the caller.
         */
        @JvmStatic
        fun showIfNeeded(activity: FragmentActivity, error: Throwable?, finalizer: ErrorFinalizer): Boolean {
            if (!isServerError(error)) {
                return false
            }
            if (UtilsCommon.isActivityDead(activity)) {
                return true
            }
            val fragment = ProcessingServerErrorDialogFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_ERROR, error) }
            fragment.finalizer = finalizer
            Utils.showDialogFragment(activity.supportFragmentManager, fragment, TAG)
            return true
        }
    }
}
