/*
 * Handles the "celebchallenge" web action by opening `CompositionTagActivity` with the URL's `tag`
 * and optional `query`. The intent gets the fragment's extra theme before it is started. URLs with
 * other actions, or arriving while the fragment is dead, return false.
 */
package com.norvenia.photolab.utils.web.processors

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.norvenia.photolab.activities.CompositionTagActivity
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.stickers.utils.UtilsCommon

class CelebChallengeEventProcessor(
    private val fragment: ToolbarFragment
) : WebUrlActionProcessor {

    /**
     * When UtilsCommon.isFragmentDead is true for the fragment, the URL is left for other processors.
     */
    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        if ("celebchallenge" == action) {
            if (!UtilsCommon.isFragmentDead(fragment)) {
                val tag = uri.getQueryParameter("tag")
                val query = uri.getQueryParameter("query")
                // A missing tag is logged and the URL is still consumed, so no other processor
                // sees it.
                if (TextUtils.isEmpty(tag)) {
                    Log.e(TAG, "Empty tag, uri: $uri")
                    return true
                }
                val intent = CompositionTagActivity.createIntentWithDefaults(
                    fragment.context!!,
                    tag!!,
                    true,
                    query
                )
                fragment.withExtraTheme(intent)
                fragment.startActivity(intent)
                return true
            }
        }
        return false
    }

    companion object {
        val TAG = UtilsCommon.getTag("CelebChallengeEventProcessor")
    }
}
