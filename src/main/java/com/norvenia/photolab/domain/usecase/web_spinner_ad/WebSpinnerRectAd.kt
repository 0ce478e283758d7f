/*
 * Adapts the inherited webview rect ad for the spinner flow, building its settings from the page
 * url and the analytics banner id. It passes keepAliveInBackground through to the base class.
 * Scheduling a load fires onFailed, and finishing a load fires onShown.
 */
package com.norvenia.photolab.domain.usecase.web_spinner_ad

import android.content.Context
import com.norvenia.photolab.ads.rect.WebViewRectAd
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

/**
 * Native webview rect ad taking its url from the page data and reporting through onShown and
 * onFailed.
 */
internal class WebSpinnerRectAd(
    placement: String,
    data: WebPageData,
    private val onShown: () -> Unit,
    private val onFailed: () -> Unit,
    context: Context,
    keepAliveInBackground: Boolean,
    analyticsBannerId: String
) : WebViewRectAd(
    context,
    Settings.Ads.AdSettings(
        -1,
        "native",
        "webview",
        analyticsBannerId,
        null,
        null,
        data.url,
        null,
        null,
        null,
        null,
        null
    ),
    placement,
    -1,
    data,
    keepAliveInBackground
) {
    override fun scheduleLoad(clearNativeAd: Boolean) {
        super.scheduleLoad(clearNativeAd)

        // Runs after the base scheduling, so every call to scheduleLoad, with either clearNativeAd
        // value, reports onFailed.
        onFailed()
    }

    override fun onLoaded(activityOrFragment: ActivityOrFragment) {
        super.onLoaded(activityOrFragment)

        onShown()
    }
}
