package com.norvenia.photolab.domain.model.web

import android.net.Uri
import android.webkit.WebView
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response

/**
 * A loaded web page (web tab, placement, web ad): its address, its text and where it came from.
 * [content] is empty for a page kept in the tab cache, whose text stays in the cache file.
 */
data class WebPageData(
    val sourceUrl: String,
    val targetUrl: String?,
    val content: String,
    val mimeType: String,
    val encoding: String,
    val created: Long,
    val expiresAt: Long,
    val source: WebPageSource,
    val loadingTime: Long,
    val verified: Boolean?,
) {

    enum class WebPageSource { NETWORK, CACHE, ASSETS, EMBEDDED }

    /** A page whose time fields are unknown. */
    constructor(
        url: String,
        targetUrl: String?,
        content: String,
        mimeType: String,
        encoding: String,
        source: WebPageSource,
        loadingTime: Long,
        verified: Boolean?,
    ) : this(url, targetUrl, content, mimeType, encoding, loadingTime, loadingTime, source, loadingTime, verified)

    /** An html page as the network gave it, with the dates of [createDates]. */
    constructor(
        sourceUrl: String,
        targetUrl: String?,
        data: String,
        created: Long,
        expires: Long,
        source: WebPageSource,
        loadingTime: Long,
        verified: Boolean?,
    ) : this(sourceUrl, targetUrl, data, DEFAULT_MIME_TYPE, DEFAULT_ENCODING, created, expires, source, loadingTime, verified)

    /** The head of a response whose body is stored elsewhere: its content stays empty. */
    constructor(response: Response, source: WebPageSource, verified: Boolean?) : this(
        response.request.url.toString(),
        response.request.url.toString(),
        "",
        parseContentType(response).first,
        parseContentType(response).second,
        createDates(response).first,
        createDates(response).second,
        source,
        response.receivedResponseAtMillis,
        verified,
    )

    val url: String
        get() = sourceUrl

    fun copyWith(key: String, content: String, source: WebPageSource?, loadingTime: Long?): WebPageData =
        copy(
            sourceUrl = key,
            content = content,
            source = source ?: this.source,
            loadingTime = loadingTime ?: this.loadingTime,
        )

    /**
     * Pages of the app's own assets resolve their links against the assets folder, the others
     * against the address they were loaded from.
     */
    fun loadInto(webView: WebView) {
        val baseUrl = when (source) {
            WebPageSource.ASSETS, WebPageSource.EMBEDDED -> BASE_URI.toString()
            else -> targetUrl ?: sourceUrl
        }
        val encoding = if (encoding.contains(':')) DEFAULT_ENCODING else encoding
        webView.loadDataWithBaseURL(baseUrl, content, mimeType, encoding, sourceUrl)
    }

    override fun toString(): String =
        "WebPageData(url=$sourceUrl, targetUrl=$targetUrl, source=$source, length=${content.length}, verified=$verified)"

    companion object {
        @JvmField
        val BASE_URI: Uri = Uri.parse("file:///android_asset/")

        private const val DEFAULT_MIME_TYPE = "text/html"
        private const val DEFAULT_ENCODING = "utf-8"

        /**
         * Creation and expiry times (epoch millis) of a response: its Date header (else the time it
         * was received), and its max-age or Expires header (else the creation time).
         */
        @JvmStatic
        fun createDates(response: Response): Pair<Long, Long> {
            val created = response.headers.getDate("Date")?.time ?: response.receivedResponseAtMillis
            val maxAge = response.cacheControl.maxAgeSeconds
            val expires = when {
                maxAge >= 0 -> created + maxAge * 1000L
                else -> response.headers.getDate("Expires")?.time ?: created
            }
            return created to expires
        }

        /** Mime type and charset of a response, text/html and utf-8 when it names none. */
        @JvmStatic
        fun parseContentType(response: Response): Pair<String, String> {
            val mediaType = response.body?.contentType()
                ?: response.header("Content-Type")?.toMediaTypeOrNull()
            val mimeType = mediaType?.let { "${it.type}/${it.subtype}" } ?: DEFAULT_MIME_TYPE
            val charset = mediaType?.charset()?.name()?.lowercase() ?: DEFAULT_ENCODING
            return mimeType to charset
        }
    }
}
