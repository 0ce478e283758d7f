/*
 * Describes the input a web page sends for ad actions, and the result it gets back when an ad is
 * shown. The input arrives either as URI query parameters or as JSON that Gson reads through the
 * @SerializedName keys. Only ShowAdInputData has a URI factory, and that path never fills
 * webExtra. ShowAdShownResult turns the shown flag into 1 or 0 and serializes itself through
 * JsonUtils.
 */
package com.norvenia.photolab.utils.web.processors

import android.net.Uri

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.utils.web.WebActionUtils.JsonDataClass

import unnamed.JsonUtils

abstract class ShowAdProcessorBase : WebUrlActionProcessor {

    /**
     * The JSON keys are "unit_id", "adShown", "adClosed" and "web_extra". The two callback fields
     * hold identifiers that are later passed to WebActionCallback.callbackWithResult.
     */
    class ShowAdInputData(
        @SerializedName("unit_id") val unitId: String?,
        @SerializedName("adShown") val onAdShownCallback: String?,
        @SerializedName("adClosed") val onAdClosedCallback: String?,
        @SerializedName("web_extra") val webExtra: JsonElement? = null
    ) {
        companion object {

            @JvmStatic
            fun fromUri(uri: Uri): ShowAdInputData {
                return ShowAdInputData(
                    uri.getQueryParameter("unit_id"),
                    uri.getQueryParameter("adShown"),
                    uri.getQueryParameter("adClosed")
                )
            }

        }
    }

    class PreloadAdInputData(
        @SerializedName("unit_id") val unitId: String?,
        @SerializedName("onComplete") val onCompleteCallback: String?,
        @SerializedName("web_extra") val webExtra: JsonElement? = null
    ) {
        companion object
    }

    class IsAdPreloadedInputData(
        @SerializedName("unit_id") val unitId: String?,
        @SerializedName("func") val func: String?,
        @SerializedName("web_extra") val webExtra: JsonElement? = null
    ) {
        companion object
    }

    data class ShowAdShownResult(
        @SerializedName("adShown") val adShown: Int,
        @SerializedName("web_extra") val webExtra: JsonElement?
    ): JsonDataClass {

        /**
         * Stores the flag as a number, for example true gives adShown 1 and false gives adShown 0.
         */
        constructor(result: Boolean, webExtra: JsonElement?): this(if (result) 1 else 0, webExtra)

        /**
         * showAd in the interstitial processor applies !! to this value, so a null here would
         * throw there.
         */
        fun toJson(): String? {
            return JsonUtils.toJson(this)
        }

    }

}
