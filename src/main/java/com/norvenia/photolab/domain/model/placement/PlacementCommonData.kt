/*
 * Placement data that gives a url and banner id and loads itself into a WebView.
 */
package com.norvenia.photolab.domain.model.placement

import android.webkit.WebView

interface PlacementCommonData {

    val url: String

    fun loadInto(webView: WebView)

    fun getBannerId(): String?
}
