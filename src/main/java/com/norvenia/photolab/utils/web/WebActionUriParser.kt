/*
 * Routes "callback:" URIs to an action processor and exposes the same processors to page script
 * through a JavaScript interface. handleUri and handleUriString both lead to handleCallbackUri,
 * which checks the scheme, takes the host as the action name, logs it to analytics and asks the
 * processor to handle it. Its result only says the URI used the callback scheme; a missing
 * processor or a bad or unknown action is sent as a crash report instead.
 */
package com.norvenia.photolab.utils.web

import android.content.Context
import android.net.Uri
import android.util.Log
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.web.client.BaseWebViewClient
import com.norvenia.photolab.utils.web.js.DefaultJsInterface
import com.norvenia.photolab.utils.web.processors.SignRequestProcessor
import com.norvenia.photolab.utils.web.processors.WebMultiActionProcessor
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.EventParamsUtils

class WebActionUriParser {

    companion object {

        val TAG: String = UtilsCommon.getTag("WebActionUriParser")

        /**
         * The message is wrapped in an exception so both the log and the crash report carry a
         * stack trace.
         */
        fun logError(context: Context, message: String) {
            val exception = IllegalStateException(message)
            Log.e(TAG, "", exception)
            AnalyticsUtils.recordCrash(context, null, exception)
        }

        fun handleUri(
            context: Context,
            uri: Uri?,
            actionProcessor: WebUrlActionProcessor,
            analyticsInfo: WebActionAnalyticsInfo?,
        ): Boolean {
            if (uri == null || Uri.EMPTY == uri) {
                return false
            }
            return handleCallbackUri(context, uri, uri.toString(), actionProcessor, analyticsInfo)
        }

        fun handleCallbackUri(
            context: Context,
            callbackUri: Uri,
            uriString: String,
            actionProcessor: WebUrlActionProcessor?,
            analyticsInfo: WebActionAnalyticsInfo?,
        ): Boolean {
            if (UtilsCommon.isEmpty(callbackUri) || !"callback".equals(callbackUri.scheme)) {
                return false
            }
            // The parameter is nullable, so this rejects null; the scheme already matched, so true
            // still claims the URI.
            if (actionProcessor !is WebUrlActionProcessor) {
                logError(context, "No url callbacks supported: $callbackUri")
                return true
            }
            // Normalize "callback:action" to "callback://action" so that the action becomes the host
            val fixedCallbackUri =
                if (uriString.startsWith("callback://")) callbackUri
                else Uri.parse(uriString.replace("callback:", "callback://"))
            val action = fixedCallbackUri.host
            if (action.isNullOrBlank()) {
                logError(context, "Invalid action \"$action\" from url: $fixedCallbackUri")
                return true
            }
            analyticsInfo?.logAction(action)
            // An unknown action is only logged; true is still returned, so the URI counts as
            // consumed.
            if (!actionProcessor.shouldOverrideUrl(fixedCallbackUri, action)) {
                logError(context, "Undefined action \"$action\", url: $fixedCallbackUri")
            }
            return true
        }

        fun handleUriString(
            context: Context,
            uriStrings: String?,
            actionProcessor: WebUrlActionProcessor,
            analyticsInfo: WebActionAnalyticsInfo?,
        ): Boolean {
            if (uriStrings.isNullOrEmpty()) {
                return false
            }
            val callbackUri = Uri.parse(uriStrings)
            return handleCallbackUri(
                context,
                callbackUri,
                uriStrings,
                actionProcessor,
                analyticsInfo
            )
        }

        fun registerJsInterface(
            webView: WebViewEx,
            webViewClient: BaseWebViewClient,
        ) {
            val processor = webViewClient.processor
            val analyticsInfo: WebActionAnalyticsInfo = webViewClient.analyticsInfo
            // The client's processor is combined with a sign-request processor, and the interface
            // gets that list plus a callback that logs action names.
            val actionProcessor = WebMultiActionProcessor(processor, SignRequestProcessor())
            val jsInterface = DefaultJsInterface(actionProcessor.processors) { actionName: String ->
                analyticsInfo.logAction(actionName)
            }
            val jsInterfaceName = "NorveniaNativeApi"
            webView.apply {
                // Removing before adding keeps exactly one object under this name when the method
                // runs again.
                removeJavascriptInterface(jsInterfaceName)
                addJavascriptInterface(jsInterface, jsInterfaceName)
            }
        }
    }

    /**
     * Sends one "wv_callback" analytics event per action, tagged with the tab or banner id and the
     * placement.
     */
    class WebActionAnalyticsInfo(
        private val context: Context,
        @JvmField var tabOrBannerId: String,
        private val bannerPlacement: String?,
    ) {
        fun logAction(action: String) {
            AnalyticsWrapper.getAnalyticsManager(context).sendEvent(
                "wv_callback",
                EventParamsUtils.newEventParams("action", action, "tab_banner_id", tabOrBannerId).apply {
                    putString("banner_placement", bannerPlacement)
                }.build(),
                false
            )
        }
    }
}
