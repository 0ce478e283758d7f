/*
 * Placement data that builds a WebPageData from the given content and hands url and WebView
 * loading to it. The class keeps only bannerId besides that page. It is not a data class, so
 * equals and hashCode are written by hand and cover just webPageData and bannerId.
 */
package com.norvenia.photolab.domain.model.placement

import android.webkit.WebView

import com.norvenia.photolab.domain.model.web.WebPageData

import unnamed.CommonHelpers

class PlacementWebPageData(
    url: String,
    pageContent: String,
    mimeType: String,
    encoding: String,
    private val bannerId: String?,
    source: WebPageData.WebPageSource,
    updatedAt: Long,
    cached: Boolean?
) :
    PlacementCommonData,
    PlacementLoadData, PlacementContent {

    /**
     * Built once at construction with null as its second argument, and public, so callers can read
     * the page directly.
     */
    val webPageData =
        WebPageData(url, null, pageContent, mimeType, encoding, source, updatedAt, cached)

    override val url: String
        get() = webPageData.url

    override fun loadInto(webView: WebView) {
        webPageData.loadInto(webView)
    }

    override fun getBannerId(): String? = bannerId

    override fun hasContent(): Boolean {
        return CommonHelpers.isWebPage(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlacementWebPageData) return false
        if (webPageData != other.webPageData) return false
        if (bannerId != other.bannerId) return false
        return true
    }

    override fun hashCode(): Int {
        // A null bannerId adds 0, so a page hashing to 5 with no banner gives 5 * 31 + 0 = 155.
        return webPageData.hashCode() * 31 + (bannerId?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "PlacementWebPageData(webPageData=$webPageData, bannerId=$bannerId)"
    }
}
