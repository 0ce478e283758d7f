package com.norvenia.photolab.utils.web.processors

import android.net.Uri

interface WebUrlActionProcessor : WebActionProcessor {
    /**
     * Returns true when this processor consumed the action.
     */
    fun shouldOverrideUrl(uri: Uri, action: String): Boolean
}
