/*
 * Answers the getWebviewVersion action with the installed WebView version from Utils and the
 * request's web_extra. WebActionUtils serializes both under that action name.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import com.google.gson.JsonElement
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.web.WebActionUtils

class GetWebviewVersionProcessor(
    private val context: Context
): WebActionProcessor {
    /**
     * webview_version is nullable, so a reply can carry no version.
     */
    class Result(
        val webview_version: String?,
        val web_extra: JsonElement?
    )

    internal fun buildResponse(inputJson: String?): String {
        val webExtra = WebActionUtils.extractWebExtra(inputJson)
        val result = Result(Utils.getWebViewVersion(context), webExtra)
        return WebActionUtils.toJsonString(result, "getWebviewVersion")
    }
}
