/*
 * Handles the page's "error" URL action by passing its message query parameter to errorCallback
 * and leaves any other action unhandled.
 */
package com.norvenia.photolab.utils.web.processors

import android.net.Uri

class ErrorProcessor(
    private val errorCallback: (errorMessage: String) -> Unit
) : WebUrlActionProcessor {
    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        when (action) {
            "error" -> {
                val message = uri.getQueryParameter("message")
                if (message != null) {
                    errorCallback(message)
                }
                // A missing message still consumes the URL, but the callback is skipped.
                return true
            }
            else -> return false
        }
    }
}
