/*
 * Restricts the AdMob interstitial loader to settings whose type is smart_interstitial and whose
 * provider is admob, compared case-insensitively, and throws InvalidParameterException for
 * anything else. It records the outcome in AnalyticsDeviceInfo.smartFs, setting "1" when the ad is
 * shown and "0" when loading fails, and then defers to the base class.
 */
package com.norvenia.photolab.ads.interstitial

import androidx.appcompat.view.ContextThemeWrapper
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.stickers.utils.UtilsCommon
import java.security.InvalidParameterException

class AdMobSmartInterstitialAd(
    context: ContextThemeWrapper,
    settings: Settings.Ads.AdSettings,
    placement: String,
    processingNumber: Int
): AdMobInterstitialAd(context, settings, placement, processingNumber) {

    override fun getLogTag(): String =
        TAG

    override fun validate() {
        val settings = this.settings
        if ("smart_interstitial".equals(settings.type, ignoreCase = true)
                && "admob".equals(settings.provider, ignoreCase = true)) {
            return
        }
        throw InvalidParameterException("This loader can't load ad (id=" + settings.id + ", type=" + settings.type + ", provider=" + settings.provider + ")")
    }

    override fun onLoadFailed(taskId: Int?, error: String?) {
        // A failure while offline leaves smartFs unchanged, so "0" is recorded only for failures
        // that happen with connectivity.
        if (UtilsCommon.isOnline(context)) {
            AnalyticsDeviceInfo.smartFs.set("0")
        }

        super.onLoadFailed(taskId, error)
    }

    override fun onShown() {
        AnalyticsDeviceInfo.smartFs.set("1")
        super.onShown()
    }

    companion object {
        val TAG: String = KtUtils.tagOf(AdMobSmartInterstitialAd::class)
    }
}
