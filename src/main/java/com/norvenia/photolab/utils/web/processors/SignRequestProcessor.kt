/*
 * Signs a content string for a web request. It parses the JSON into Data, computes an HMAC-SHA1
 * signature of the content through OpeApi, and returns JSON in which the signature takes the place
 * of the content, next to the original web extra. Each failure, whether missing input, a parse
 * error or a signing error, becomes an exception result string rather than being thrown.
 */
package com.norvenia.photolab.utils.web.processors

import com.google.gson.JsonElement
import com.norvenia.photo.opeapi.OpeApi
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.web.WebActionException
import com.norvenia.photolab.utils.web.WebActionUtils

class SignRequestProcessor : WebActionProcessor {
    class Data(
        val content: String,
        val web_extra: JsonElement?
    )

    companion object {
        fun signWebRequest(json: String?): String {
            val parsed = if (json == null) {
                Result.failure(WebActionException("Missing json input data!"))
            } else {
                // Parse errors are printed and recorded as crashes before they become a failure
                // Result.
                runCatching { Helper.getGson().fromJson(json, Data::class.java) }
                    .onFailure {
                        it.printStackTrace()
                        AnalyticsUtils.recordCrash(null, null, it)
                    }
            }

            // A failure returns early, with null web extra because the input could not be parsed.
            val data = parsed.getOrElse {
                return WebActionUtils.createExceptionResult(
                    action = "signRequest",
                    exception = it,
                    webExtra = null
                )
            }

            // Unlike the parse branch, this error result extracts web extra again from the raw
            // json, and the catch also covers serialization of the output.
            return try {
                val signature = OpeApi.hmacSha1(data.content)
                WebActionUtils.toJsonString(Data(signature, data.web_extra), "signRequest")
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(null, null, e)
                WebActionUtils.createExceptionResult(
                    action = "signRequest",
                    exception = e,
                    webExtra = WebActionUtils.extractWebExtra(json)
                )
            }
        }
    }
}
