/*
 * Handles the getUserIds URL action. It checks that func is present and is an accepted callback
 * name, then reads purchasesData from UserIdsSource. That data is serialized with the app's Gson
 * instance and passed to func through callback.evaluateJs.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.norvenia.photolab.inapp.UserIdsSource
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.web.WebActionCallback
import unnamed.StringHelpers
import java.util.Locale

class GetUserIdsProcessor(
        private val context: Context,
        private val callback: WebActionCallback
) : WebUrlActionProcessor {
    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        when (action) {
            "getUserIds" -> {
                val func = uri.getQueryParameter("func")
                // Both failures are reported and still return true, so the URL counts as handled.
                if (TextUtils.isEmpty(func)) {
                    callback.reportUriFailure(uri, null, "Missing callback func")
                    return true
                }
                if (func == null || !WebActionCallback.isCallbackName(func)) {
                    callback.reportUriFailure(uri, null, "Invalid callback func")
                    return true
                }
                val purchasesData = UserIdsSource.getInstance(context).purchasesData
                purchasesData.toShortString()
                val paramsJson = Helper.getGson().toJson(purchasesData)
                // The Gson text is inserted as a JavaScript literal, so func receives a parsed
                // value rather than a string.
                val js = String.format(Locale.US, StringHelpers.concat(func, "(%s)"), paramsJson)
                callback.evaluateJs(js)
                return true
            }
            else -> return false
        }
    }
}
