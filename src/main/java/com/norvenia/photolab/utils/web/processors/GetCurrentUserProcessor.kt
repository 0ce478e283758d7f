/*
 * Declares the reply shape for the current-user action, a token plus the page's web_extra. It also
 * provides a helper that reads the stored user token.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.client.UserToken
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

class GetCurrentUserProcessor(val activity: ActivityOrFragment) : WebActionProcessor {

    class Result(
        @SerializedName("token") val token: String?,
        @SerializedName("web_extra") val webExtra: JsonElement?
    )

    internal companion object {
        fun getTokenOrNull(context: Context): String? {
            var token = UserToken.getToken(context)
            // An empty token becomes null, so callers only have to test for one absent value.
            if (token.isNullOrEmpty()) token = null
            return token
        }
    }
}
