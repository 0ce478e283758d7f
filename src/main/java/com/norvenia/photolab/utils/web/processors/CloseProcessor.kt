/*
 * Consumes the "close" web action by running `onClose`, whose return value is ignored; any other
 * action returns false.
 */
package com.norvenia.photolab.utils.web.processors

import android.net.Uri
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

class CloseProcessor(
    private val activityOrFragment: ActivityOrFragment,
    val onClose: () -> Boolean?
) : WebUrlActionProcessor {

    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        if ("close" == action) {
            onClose()
            return true
        }
        return false
    }
}
