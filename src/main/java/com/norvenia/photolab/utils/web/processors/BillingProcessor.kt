/*
 * Routes billing web actions into one dispatcher, `process`; actions arrive either as URL query
 * parameters through `shouldOverrideUrl` or as a JSON payload through `processJsonInput`.
 * `process` checks input synchronously and returns an error message or null. The purchase work
 * itself is launched on the main thread in the host's `lifecycleScope`. For purchase actions the
 * returned LiveData is observed for one value, and the purchased flag is sent back to the page's
 * named JavaScript function through `actionCallback`. Synchronous errors are wrapped as
 * `ErrorResult` JSON, which is either returned or passed to that callback.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.models.BillingActionResult
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.isNotEmpty
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The open members let subclasses change how each purchase kind is obtained. `dataProvider`
 * supplies the extra value passed to the purchase calls.
 */
open class BillingProcessor(
    open val activityOrFragment: ActivityOrFragment?,
    val placement: String,
    private val dataProvider: (() -> String?)?,
    private val actionCallback: WebActionCallback?
) : WebUrlActionProcessor {

    /**
     * Shape of the JSON payload parsed in `processJsonInput`. `func` names the JavaScript
     * callback, and `webExtra` is echoed back unchanged in every result.
     */
    class InputData(
        @SerializedName("func") val func: String?,
        @SerializedName("id") val id: String?,
        @SerializedName("web_extra") val webExtra: JsonElement? = null
    ) {
        companion object
    }

    /**
     * Error payload; `result` defaults to 0, and `webExtra` is echoed back to the page.
     */
    class ErrorResult(
        @SerializedName("result") val result: Int = 0,
        @SerializedName("error") val error: WebActionUtils.Error,
        @SerializedName("web_extra") val webExtra: JsonElement? = null
    )

    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        /**
         * Only these six actions are claimed here; any other action returns false so that another
         * processor can take the URL.
         */
        when (action) {
            "consume",
            "consumable",
            "inapp",
            "pro",
            "buy_pro",
            "restore" -> {
                //NOP
            }
            else ->
                return false
        }

        val callbackFunc = uri.getQueryParameter("func")
        val id = uri.getQueryParameter("id")
        /**
         * The URL path carries no extra payload, so results sent from this path echo none.
         */
        val webExtra = null
        val error = process(callbackFunc, action, id, webExtra)

        /**
         * An error is reported only when a callback name is present, but the URL counts as handled
         * either way.
         */
        if (error != null && callbackFunc.isNotEmpty()) {
            val result = WebActionUtils.toJsonString(ErrorResult(error = WebActionUtils.Error(message = error)), action)
            actionCallback?.runCallback(callbackFunc, result)
        }

        return true
    }

    private fun process(
        jsCallbackFunc: String?,
        action: String,
        id: String?,
        webExtra: JsonElement?
    ): String? {
        // Each known branch starts its work asynchronously and returns null at once. Only
        // `consume`, `consumable` and `inapp` can fail here, and only with "Empty id". The final
        // "UNDEFINED callback" is reachable only through `processJsonInput`, because
        // `shouldOverrideUrl` already filters actions.
        when (action) {
            "consume" -> {
                if (id.isNullOrEmpty()) return "Empty id"
                // `consume` only shows the placement for `id`; no result is sent to the page.
                activityOrFragment?.lifecycleScope?.launch(Dispatchers.Main) {
                    activityOrFragment?.showPlacement(id)
                }
                return null
            }
            "consumable" -> {
                if (id.isNullOrEmpty()) return "Empty id"
                activityOrFragment?.lifecycleScope?.launch(Dispatchers.Main) {
                    val result: LiveData<BillingActionResult>? =
                        activityOrFragment?.purchaseApp(id, getDataValue(), placement)
                    processPurchaseResult(jsCallbackFunc, action, webExtra, result)
                }
                return null
            }
            "buy_pro" -> {
                activityOrFragment?.lifecycleScope?.launch(Dispatchers.Main) {
                    if (!isPlacementActive()) return@launch
                }
                return null
            }
            "pro" -> {
                activityOrFragment?.lifecycleScope?.launch(Dispatchers.Main) {
                    val result: LiveData<BillingActionResult>? = getProPurchase(id)
                    processPurchaseResult(jsCallbackFunc, action, webExtra, result)
                }
                return null
            }
            "inapp" -> {
                if (id.isNullOrEmpty()) return "Empty id"
                activityOrFragment?.lifecycleScope?.launch(Dispatchers.Main) {
                    val result: LiveData<BillingActionResult>? = getInAppPurchase(id)
                    processPurchaseResult(jsCallbackFunc, action, webExtra, result)
                }
                return null
            }
            "restore" -> {
                activityOrFragment?.lifecycleScope?.launch(Dispatchers.Main) {
                    restorePurchases(id)
                }
                return null
            }
        }
        return "UNDEFINED callback"
    }

    private fun processPurchaseResult(
        callbackFunc: String?,
        action: String,
        webExtra: JsonElement?,
        result: LiveData<BillingActionResult>?
    ) {
        // The lazy local reads the property once, on first access, and reuses it for the null
        // check and the observe call.
        val activityOrFragment by lazy { this.activityOrFragment }
        // With no LiveData or no host, `purchased=false` is reported at once, so the page still
        // gets an answer.
        if (result == null || activityOrFragment == null) {
            processAsyncResult(callbackFunc, action, false, webExtra)
            return
        }

        result.observe(
            activityOrFragment!!.getViewLifecycleOwner(),
            object : Observer<BillingActionResult> {
                override fun onChanged(value: BillingActionResult) {
                    processAsyncResult(callbackFunc, action, value.purchased, webExtra)
                    // Removing the observer after the first value sends exactly one callback per
                    // purchase; without this, later emissions would call the JavaScript function
                    // again.
                    result.removeObserver(this)
                }
            })
    }

    private fun processAsyncResult(
        callbackFunc: String?,
        action: String,
        purchased: Boolean,
        webExtra: JsonElement?
    ) {
        val actionCallback by lazy { this.actionCallback }
        // Nothing is sent when there is no callback name or no `actionCallback`.
        if (!callbackFunc.isNullOrEmpty() && actionCallback != null) {
            val result = WebActionUtils.createBooleanResult(webExtra, action, purchased)
            actionCallback!!.runCallback(callbackFunc, result)
        }
    }

    fun getDataValue() = dataProvider?.invoke()

    open fun isPlacementActive(): Boolean =
        activityOrFragment?.isPlacementBlocked(placement) ?: false

    open fun restorePurchases(id: String?): Boolean =
        activityOrFragment?.isActivityLocked() ?: false

    open fun getInAppPurchase(productId: String): LiveData<BillingActionResult>? =
        activityOrFragment?.subscribeApp(productId, getDataValue(), placement)

    open fun getProPurchase(id: String?): LiveData<BillingActionResult>? =
        activityOrFragment?.upgradeApp(getDataValue(), placement)

    /**
     * Returns null once the action has started, and an error JSON string for blank input, parse
     * failure or a validation error. For example, `{"func":"cb"}` with action "inapp" has a null
     * id, so "Empty id" is serialized as `ErrorResult(0, Error("Empty id"), null)`.
     */
    fun processJsonInput(action: String, json: String?): String? {
        if (json == null || json.isBlank()) {
            return WebActionUtils.createErrorResultFromJson(action, "Empty input data", json)
        }

        val input: InputData
        try {
            input = Helper.getGson().fromJson(json, InputData::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(null, null, e)
            return WebActionUtils.createErrorResultFromJson(
                action,
                e.stackTraceToString(),
                json
            )
        }

        val error = process(input.func, action, input.id, input.webExtra)
        error ?: return null

        val result = ErrorResult(0, WebActionUtils.Error(message = error), input.webExtra)
        return WebActionUtils.toJsonString(result, action)
    }

    val context: Context? get() = activityOrFragment?.getContext()

    companion object {
        private val TAG: String = KtUtils.tagOf(BillingProcessor::class)
    }
}
