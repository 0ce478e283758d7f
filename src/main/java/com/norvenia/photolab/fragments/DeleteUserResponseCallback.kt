/*
 * Handles the server's reply to an account deletion request made from a DeleteUserDialogFragment.
 * On an accepted reply it logs out, wipes the local history and recent images in the background,
 * and shows the DELETED dialog. Every path that reaches the fragment ends by dismissing it.
 */
package com.norvenia.photolab.fragments

import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.db.HistorySource
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteUserResponseCallback(val fragment: DeleteUserDialogFragment) :
        Callback<Void> {

    override fun onFailure(call: Call<Void>, t: Throwable) {
        if (UtilsCommon.isDead(fragment)) return
        ErrorHandler.showError(fragment.context, t)
        fragment.dismissAllowingStateLoss()
    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (UtilsCommon.isDead(fragment)) return

        try {
            val context = fragment.requireContext()
            // A false result means the response was an error and has already been handled. The
            // early return still runs the finally block.
            if (!ErrorHandler.handleResponseError(context, response)) {
                return
            }

            RestClient.logout(context)

            @Suppress("OPT_IN_USAGE", "OPT_IN_USAGE_FUTURE_ERROR")
            GlobalScope.launch(Dispatchers.Default) {
                HistorySource.getInstance(context).clearHistory()
                RecentImageSource.getInstance(context).deleteAll()
            }

            DeleteUserDialogFragment.show(fragment.requireActivity(), DeleteUserDialogFragment.Type.DELETED)

        } finally {
            // The finally block dismisses the fragment after success, after a handled error and
            // after an exception.
            fragment.dismissAllowingStateLoss()
        }
    }
}
