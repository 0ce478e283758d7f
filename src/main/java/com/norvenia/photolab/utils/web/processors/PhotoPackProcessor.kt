/*
 * Handles the "checkPhotoPack" and "cancelCheck" actions by reading the "id" query parameter and
 * passing it to the shared PhotoPackChecker instance to start or cancel a check. Either action
 * consumes the URL, and any other action is left to other processors.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.net.Uri
import com.norvenia.photolab.utils.web.PhotoPackChecker

class PhotoPackProcessor(private val context: Context) : WebUrlActionProcessor {
    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        val check = "checkPhotoPack" == action
        if (check || "cancelCheck" == action) {
            val packId = uri.getQueryParameter("id")
            // A missing id still returns true, so the URL counts as handled even though nothing is
            // checked or cancelled.
            if (packId.isNullOrEmpty()) {
                // just eat it
                return true
            }

            val appContext = context
            if (check) {
                PhotoPackChecker.getInstance(appContext).checkPack(packId)
            } else {
                PhotoPackChecker.getInstance(appContext).cancelCheck(packId)
            }

            return true
        }
        return false
    }
}
