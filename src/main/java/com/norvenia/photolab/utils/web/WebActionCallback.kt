package com.norvenia.photolab.utils.web

import android.content.Context
import android.net.Uri
import android.util.Log
import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragment
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.web.js.JsController

/**
 * The page's function name is spliced into script text, so only plain or dotted identifier names
 * are answered; any other name is treated as a missing one.
 */
private val callbackNameRegex = Regex("""[A-Za-z_$][\w$]*(\.[A-Za-z_$][\w$]*)*""")

class WebActionCallback(
    private val context: Context,
    val jsController: JsController,
) {
    fun evaluateJs(js: String) {
        jsController.callJs(js, null)
    }

    fun runCallback(jsCallbackFunc: String, arguments: String?) {
        if (!isCallbackName(jsCallbackFunc)) return
        evaluateJs(buildCallbackScript(jsCallbackFunc, arguments))
    }

    /**
     * Passes the result as a quoted JS string literal. Null and empty both become "". Without a
     * function name (see isCallbackName) nothing is sent.
     */
    fun callbackWithResult(jsCallbackFunc: String?, result: String?) {
        if (jsCallbackFunc == null || !isCallbackName(jsCallbackFunc)) return
        evaluateJs(
            buildCallbackScript(
                jsCallbackFunc,
                '"'.toString() + (if (result.isNullOrEmpty()) "" else result.replace(
                    "\\",
                    "\\\\"
                ).replace(
                    "\"",
                    "\\\""
                )) + '"'.toString()
            )
        )
    }

    /**
     * The JS callback is notified only when one is given. Logging and crash reporting happen only
     * when an exception is present.
     */
    fun reportFailure(uri: Uri, jsCallbackFunc: String?, message: String?, exception: Throwable?) {
        if (jsCallbackFunc != null) {
            callbackWithResult(
                jsCallbackFunc,
                WebActionUtils.ResultError(message ?: "").toJson()
            )
        }
        val tag = WebTabFragment.TAG
        val crashMessage = "$message, uri: $uri"
        if (exception != null) {
            Log.e(tag, crashMessage, exception)
            AnalyticsUtils.recordCrash(context, crashMessage, exception)
        }
    }

    /**
     * Without an exception this only notifies the JS callback.
     */
    fun reportUriFailure(uri: Uri, jsCallbackFunc: String?, message: String?) {
        reportFailure(uri, jsCallbackFunc, message, null)
    }

    /**
     * Passes the result as JSON to the page's function; without a function name (see
     * isCallbackName) nothing is sent.
     */
    fun reportSuccess(jsCallbackFunc: String?, result: Any?) {
        if (!jsCallbackFunc.isNullOrEmpty()) {
            runCallback(jsCallbackFunc, WebActionUtils.toJsonString(result, jsCallbackFunc))
        }
    }

    companion object {
        /** Whether the page's name is a plain or dotted identifier that may be spliced into script. */
        @JvmStatic
        fun isCallbackName(name: String?): Boolean = name != null && callbackNameRegex.matches(name)

        fun buildCallbackScript(jsCallbackFunc: String, arguments: String?): String {
            // A null argument is inserted as the text null, so f with null yields "f(null);".
            return "$jsCallbackFunc($arguments);"
        }

        /**
         * Runs the page's function with the arguments, when there is both a callback and a
         * function name.
         */
        @JvmStatic
        fun runCallback(callback: WebActionCallback?, jsCallbackFunc: String?, arguments: String?) {
            if (callback != null && !jsCallbackFunc.isNullOrEmpty()) {
                callback.runCallback(jsCallbackFunc, arguments)
            }
        }
    }
}
