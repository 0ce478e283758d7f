/*
 * Builds the JSON reply strings sent back after a web action runs. Each reply puts either "ok", a
 * 1/0 flag or an error object under "result", and carries a "web_extra" value taken from the
 * action's raw input. The companion functions pull web_extra out of that input with
 * extractWebExtra, wrap it with the outcome in one of the result classes, and serialize the result
 * through Helper's Gson. Errors that have no reply target are only logged and reported to
 * analytics.
 */
package com.norvenia.photolab.utils.web

import android.annotation.SuppressLint
import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import unnamed.JsonUtils

class WebActionUtils {
    interface JsonDataClass

    @Suppress("SameParameterValue")
    data class Error(
        @Suppress("UNUSED")
        @SerializedName("code")
        val code: Int? = null,
        @SerializedName("message")
        val message: String
    ) : JsonDataClass {
        fun toJson() = JsonUtils.toJson(this)
    }

    data class ResultError(
        @SerializedName("result")
        val error: Error,
        @SerializedName("web_extra")
        val webExtra: JsonElement? = null
    ) : JsonDataClass {
        constructor(
            errorMessage: String,
            webExtra: JsonElement? = null
        ) : this(
            Error(message = errorMessage),
            webExtra
        )

        fun toJson() = JsonUtils.toJson(this)
    }

    class ResultOk private constructor(
        @SerializedName("result")
        val result: String = "ok",
        @SerializedName("web_extra")
        val webExtra: JsonElement?
    ) {
        /**
         * This is the only public constructor, so result always stays "ok" and only web_extra
         * varies.
         */
        constructor(
            web_extra: JsonElement?
        ) : this(webExtra = web_extra)
    }

    data class ResultBoolean(
        @SuppressLint("unused")
        @SerializedName("result")
        val result: Int,
        @SerializedName("web_extra")
        val webExtra: JsonElement?
    ) : JsonDataClass {
        /**
         * Maps true to 1 and false to 0, so the serialized result is numeric; for example,
         * ResultBoolean(true, null) gives result 1.
         */
        constructor(
            result: Boolean,
            webExtra: JsonElement?
        ) : this(if (result) 1 else 0, webExtra)

        fun toJson() = JsonUtils.toJson(this)
    }

    class WebCallbackException(msg: String) : IllegalStateException(msg)

    companion object {
        /**
         * The tag is not used, so the output depends only on data.
         */
        internal fun toJsonString(data: Any?, tag: String?): String {
            return Helper.getGson().toJson(data).toString()
        }

        @Suppress("unused")
        fun extractWebExtra(jsonStr: String?): JsonElement? {
            // A parse failure is printed, recorded as a crash and gives null, so malformed input
            // still gets a reply. Null input skips parsing and also gives null.
            val json = try {
                jsonStr?.let { JsonParser.parseString(it) }
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(null, null, e)
                return null
            }
            // Only an object can carry web_extra. A JSON array, a primitive, or an object without
            // the key gives null.
            return if (json is JsonObject) json.get("web_extra") else null
        }

        fun createBooleanResult(extra: JsonElement?, tag: String?, result: Boolean): String =
            toJsonString(ResultBoolean(result, extra), tag)

        fun createOkResult(bi: String, jsonStr: String?): String =
            toJsonString(ResultOk(extractWebExtra(jsonStr)), bi)

        fun createErrorResultFromJson(bi: String, error: String, jsonStr: String?): String =
            createErrorResult(bi, error, extractWebExtra(jsonStr))

        fun createExceptionResult(action: String, exception: Throwable, webExtra: JsonElement? = null): String {
            // A WebCallbackException's message is sent on its own. Any other throwable sends its
            // full stack trace as the error text.
            val message = when (val e = exception) {
                is WebCallbackException -> {
                    e.message!!
                }

                else -> e.stackTraceToString()
            }
            return createErrorResult(action, message, webExtra)
        }

        fun createErrorResult(bi: String, error: String, extra: JsonElement? = null): String =
            toJsonString(ResultError(error, extra), bi)

        /**
         * Logs and reports bad input of an action that has nobody to answer to.
         */
        @JvmStatic
        fun logError(action: String, error: String, inputJson: String?) {
            // Joins action, error and raw input into one message, for example "save: bad id,
            // input: null".
            val e = WebCallbackException("$action: $error, input: $inputJson")
            Log.e("WebActionUtils", "", e)
            AnalyticsUtils.recordCrash(null, null, e)
        }
    }
}
