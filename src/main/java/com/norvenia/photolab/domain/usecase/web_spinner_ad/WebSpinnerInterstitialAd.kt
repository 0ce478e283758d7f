/*
 * Adapts the inherited web interstitial ad for the spinner flow. Its settings are built from the
 * page url and the analytics banner id, and the base class's load request and loaded steps are
 * hooked to fire the two callbacks.
 */
package com.norvenia.photolab.domain.usecase.web_spinner_ad

import android.content.Context
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment

/**
 * Interstitial webview ad taking its url from the page data and reporting through onShown and
 * onFailed.
 */
internal class WebSpinnerInterstitialAd(
    from: String,
    data: WebPageData,
    private val onShown: () -> Unit,
    private val onFailed: () -> Unit,
    context: Context,
    analyticsBannerId: String
) : WebInterstitialAd(
    context,
    Settings.Ads.AdSettings(
        -1,
        "interstitial",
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
    from,
    -1,
    data
) {
    /**
     * Replaces the inherited load request: it reschedules with scheduleLoad(false) and then
     * reports onFailed, so each call reaches the failure callback.
     */
    override fun requestLoad() {
        scheduleLoad(false)

        onFailed()
    }

    override fun onLoaded(activityOrFragment: ActivityOrFragment) {
        super.onLoaded(activityOrFragment)

        // Runs after the base class has handled the load.
        onShown()
    }
}
