/*
 * Handles the getCommonParams URL action by passing device analytics parameters to a JavaScript
 * function that the page names in func. After func is validated, the parameter map from
 * AnalyticsDeviceInfo loses every entry with a null value. The remaining entries are serialized as
 * a JSON array inside a common_params object.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.web.WebActionCallback
import org.json.JSONArray
import unnamed.StringHelpers
import java.util.Locale

class GetCommonParamsProcessor(
    private val context: Context,
    private val callback: WebActionCallback
) : WebUrlActionProcessor {

    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        when (action) {
            "getCommonParams" -> {
                val func = uri.getQueryParameter("func")
                if (TextUtils.isEmpty(func)) {
                    callback.reportUriFailure(uri, null, "Missing callback func")
                    // Both validation failures are reported and still return true, so the URL
                    // counts as handled.
                    return true
                }
                if (func == null || !WebActionCallback.isCallbackName(func)) {
                    callback.reportUriFailure(uri, null, "Invalid callback func")
                    return true
                }
                val params = AnalyticsDeviceInfo.getInstance(context, null).toParamMap(context, false)
                // drop params without a value
                val it = params.iterator()
                // Entries are removed through the iterator so the map can be edited while it is
                // being walked.
                while (it.hasNext()) {
                    if (it.next().value == null) {
                        it.remove()
                    }
                }
                // JSONArray holds one element per remaining entry.
                val extraJson = JSONArray(params.entries).toString()
                // The array text is inserted as a literal, so the page runs
                // func({"common_params":[...]}) and receives an object rather than a string.
                val js = String.format(
                    Locale.US, StringHelpers.concat(func, "({\"common_params\":%s})"),
                    extraJson
                )
                callback.evaluateJs(js)
                return true
            }
            else -> return false
        }
    }
}
