/*
 * Handles only the nativeInstalledApps web action. It reads a JavaScript callback name and a JSON
 * array of package names or URIs from the query. It marks each entry 1 or 0 and passes the map
 * back to the page by evaluating JavaScript. Any other action returns false and the URL is left
 * alone. Once the action matches, every path returns true, and failures are reported through the
 * callback.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.stickers.utils.UtilsCommon
import java.util.Locale

class NativeInstalledAppsProcessor(private val context: Context, private val callback: WebActionCallback) : WebUrlActionProcessor {
    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        if (!"nativeInstalledApps".equals(action)) {
            return false
        }
        val callbackFunC = uri.getQueryParameter("func")
        val packagesC = uri.getQueryParameter("packages")
        if (TextUtils.isEmpty(callbackFunC)) {
            callback.reportUriFailure(uri, null, "Missing callback func")
            return true
        }
        // The name must pass isCallbackName because it is later concatenated straight into
        // evaluated JavaScript.
        if (callbackFunC == null || !WebActionCallback.isCallbackName(callbackFunC)) {
            callback.reportUriFailure(uri, null, "Invalid callback func")
            return true
        }
        var packagesOrUris: ArrayList<String?>
        try {
            // A missing or empty packages parameter makes fromJson return null, so the !! throws
            // and the parse-error branch reports it.
            packagesOrUris = Gson().fromJson<ArrayList<String?>>(packagesC, object : TypeToken<ArrayList<String?>?>() {}.type)!!
        } catch (throwable: Throwable) {
            callback.reportFailure(uri, callbackFunC, "packages parse error", throwable)
            throwable.printStackTrace()
            return true
        }
        if (UtilsCommon.isEmpty(packagesOrUris)) {
            callback.reportUriFailure(uri, callbackFunC, "Empty packages")
            return true
        }
        val result = HashMap<String, Int>()
        // Entries containing ':' are treated as URIs and checked for a handling activity
        for (app in packagesOrUris) {
            val isDeeplink = app!!.contains(":")
            // For example, "tel:123" gets 1 only if some activity handles ACTION_VIEW for it, and
            // a plain package name starts at 0.
            result[app] = if (isDeeplink && Utils.hasActivityFor(context, Intent(Intent.ACTION_VIEW, Uri.parse(app)))) 1 else 0
        }
        try {
            val apps = context.packageManager.getInstalledPackages(0)
            for (app in apps) {
                // Only plain package names can match here, and a disabled installed package stays
                // at 0.
                if (packagesOrUris.contains(app.packageName) && app.applicationInfo.enabled) {
                    result[app.packageName] = 1
                }
            }
        } catch (throwable: Throwable) {
            callback.reportFailure(uri, callbackFunC, "processing error", throwable)
            return true
        }
        // Given ["a.b","x:y"] with a.b enabled, this evaluates cb({"packages":{"a.b":1,"x:y":0}}),
        // where x:y is 0 when nothing handles it.
        val json = String.format(Locale.US, callbackFunC + "({\"packages\":%s})", Gson().toJson(result))
        callback.evaluateJs(json)
        return true
    }
}
