/*
 * Turns an OkHttp response into a WebPageData result. Unsuccessful and 204 responses fail with
 * HttpException. Otherwise the body is read fully as UTF-8 text, through a
 * WebContentStreamVerifier when secret data is given, and that verifier's verdict is recorded. A
 * missing or empty body fails with IllegalStateException; a non-empty one succeeds with created
 * and expiry dates taken from the response.
 */
package com.norvenia.photolab.data.network.utils

import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.WebContentStreamVerifier
import com.norvenia.photolab.utils.toFailureResult
import java.io.InputStream
import java.io.InputStreamReader
import okhttp3.Response

internal object WebPageResponseParser {

    @JvmStatic
    fun parseResponse(sourceUrl: String,
                      response: Response,
                      secret: WebContentStreamVerifier.SecretData?): Result<WebPageData> {
        if (!response.isSuccessful || response.code == 204) {
            // The early return skips the use block below, which otherwise closes the body, so it
            // is closed here.
            response.body?.close()
            return Result.failure(HttpException(response.code, response.message))
        }

        // Stays null when no secret is given or the body is missing.
        var verified: Boolean? = null
        val charset = Utils.utf8Charset

        val pageContent =
        response.body?.use { responseBody ->
            // The body stream is wrapped in a verifier only when secret data is given
            val responseStream: InputStream = responseBody.byteStream().let {
                if (secret != null) WebContentStreamVerifier(it, secret) else it
            }
            InputStreamReader(responseStream, charset).use { reader ->
                val content = reader.readText()
                // Read only after readText, so the verifier has seen the whole stream before its
                // result is taken.
                verified = (responseStream as? WebContentStreamVerifier)?.verified
                return@use content
            }
        }

        return when {
            // A null body and an empty body both take the failure branch.
            pageContent?.isNotEmpty() == true -> {
                val dates = WebPageData.createDates(response)
                Result.success(
                    WebPageData(
                        sourceUrl = sourceUrl,
                        targetUrl = response.request.url.toString(),
                        data = pageContent,
                        created = dates.first,
                        expires = dates.second,
                        source = WebPageData.WebPageSource.NETWORK,
                        response.receivedResponseAtMillis,
                        verified = verified
                    )
                )
            }

            else -> IllegalStateException("Empty page content").toFailureResult()
        }
    }
}
