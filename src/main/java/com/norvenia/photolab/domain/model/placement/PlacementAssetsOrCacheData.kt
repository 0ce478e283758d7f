/*
 * Placement data that loads a stored uri into a WebView; both url and loadInto use uri, and
 * remoteUrl is only held as a field.
 */
package com.norvenia.photolab.domain.model.placement

import android.webkit.WebView

data class PlacementAssetsOrCacheData(val remoteUrl: String, val uri: String, private val bannerId: String?) :
    PlacementCommonData, PlacementLoadData {

    override val url: String
        get() = uri

    override fun loadInto(webView: WebView) {
        webView.loadUrl(uri)
    }

    override fun getBannerId(): String? = bannerId
}
