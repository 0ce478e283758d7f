/*
 * Answers the page's getAppVersionCode request with the fixed version code 22 in two ways. The URL
 * path calls a JavaScript function that the page names in func. The companion builds a JSON
 * response that echoes the request's web_extra.
 */
package com.norvenia.photolab.utils.web.processors

import android.net.Uri
import android.text.TextUtils
import com.google.gson.JsonElement
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import unnamed.StringHelpers
import java.util.Locale

class GetAppVersionCodeProcessor(
    private val callback: WebActionCallback
) : WebUrlActionProcessor {
    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        when (action) {
            "getAppVersionCode" -> {
                val func = uri.getQueryParameter("func")
                if (TextUtils.isEmpty(func)) {
                    callback.reportUriFailure(uri, null, "Missing callback func")
                    return true
                }
                // The null test lets the compiler smart-cast func. isCallbackName then rejects any
                // name it does not accept, before that name is spliced into JavaScript.
                if (func == null || !WebActionCallback.isCallbackName(func)) {
                    callback.reportUriFailure(uri, null, "Invalid callback func")
                    return true
                }
                // 22 is the app version code
                val js = String.format(Locale.US, StringHelpers.concat(func, "(%d)"), 22)
                // For func cb the evaluated script is cb(22). Locale.US keeps the digits in ASCII.
                callback.evaluateJs(js)
                return true
            }
            else -> return false
        }
    }

    class Result(
        val app_version_code: Int,
        val web_extra: JsonElement?
    )

    internal companion object {
        /**
         * Wraps the web_extra taken from the raw input and the fixed code 22 in a Result, then
         * serializes it under the action name getAppVersionCode.
         */
        internal fun buildResponse(inputJson: String?): String {
            val webExtra = WebActionUtils.extractWebExtra(inputJson)
            val result = Result(22, webExtra)
            return WebActionUtils.toJsonString(result, "getAppVersionCode")
        }
    }
}
