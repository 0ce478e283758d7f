/*
 * Serves interstitial ads to web content through two entry points. One is URL actions in
 * shouldOverrideUrl, and the other is JSON-string calls to handlePreloadAd and showAd, which
 * return a result string. Both paths share preloadedAds: preloadInterstitial fills it, and
 * showIfLoaded and the "isAdPreloaded" check read it. Replies go through WebActionCallback, and
 * replies triggered by ad events are wrapped in activityOrFragment.launchUi. showAd can only
 * report success for a unit id after a preload has stored an ad under that key and the ad passes
 * both readiness checks.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.net.Uri
import java.util.Collections

import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils

/**
 * tabOrPlacementId serves two purposes. It looks up config settings when no unit id is given, and
 * it is passed to every ad this class creates.
 */
class ShowInterstitialAdProcessor(
    val activityOrFragment: ActivityOrFragment,
    val callback: WebActionCallback,
    private val tabOrPlacementId: String
) : ShowAdProcessorBase() {

    // Ads requested without a unit id are kept under the null key. The JS bridge thread and the
    // main thread both use the map, so it is synchronized.
    private val preloadedAds: MutableMap<String?, AdMobInterstitialAd> = Collections.synchronizedMap(HashMap())

    /**
     * Returns true for the three known actions, even after reporting a failure, so the URL counts
     * as handled. Any other action returns false.
     */
    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        when (action) {
            "showAd" -> {
                val data = ShowAdInputData.fromUri(uri)
                val result = showIfLoaded(
                    data.unitId,
                    onAdClosed = {
                        data.onAdClosedCallback?.let {
                            activityOrFragment.launchUi {
                                callback.callbackWithResult(it, null)
                            }
                        }
                    }
                )

                // This is sent at once with "1" or "0" whether or not an ad was shown. The JSON
                // showAd path calls back only on success.
                data.onAdShownCallback?.let {
                    callback.callbackWithResult(it, if (result) "1" else "0")
                }
                return true
            }

            "preloadAd" -> {
                // The URI form has no web_extra. Its completion callback therefore gets null
                // instead of a boolean result.
                val data = PreloadAdInputData(
                    uri.getQueryParameter("unit_id"),
                    uri.getQueryParameter("onComplete")
                )
                // An error comes back only when no unit id is given and the config has no web
                // interstitial settings. The Boolean passed to onComplete is ignored on this path.
                val error = preloadInterstitial(
                    data,
                    onComplete = { _ ->
                        data.onCompleteCallback?.let {
                            activityOrFragment.launchUi {
                                callback.callbackWithResult(it, null)
                            }
                        }
                    }
                )
                if (error != null) {
                    callback.reportUriFailure(uri, null, error)
                }
                return true
            }

            "isAdPreloaded" -> {
                val data = IsAdPreloadedInputData(
                    uri.getQueryParameter("unit_id"),
                    uri.getQueryParameter("func")
                )
                if (data.func.isNullOrBlank()) {
                    callback.reportUriFailure(uri, null, "Missing callback func")
                    return true
                }

                // This uses plain let, not ?.let, so a blank or missing unit_id looks up the null
                // key. That is the key under which preloadInterstitial stores ads requested
                // without an id.
                val ad = data.unitId?.takeIf { it.isNotBlank() }.let { preloadedAds[it] }
                // These are the same two checks showIfLoaded makes, so "1" means a following
                // showAd would display the ad.
                val isPreloaded = ad != null && ad.hasShown() && ad.shouldPreload()
                callback.callbackWithResult(data.func, if (isPreloaded) "1" else "0")
                return true
            }
        }

        return false
    }

    /**
     * The JSON counterpart of "preloadAd". It returns an ok or error string at once, and later
     * delivers a boolean result carrying webExtra to onCompleteCallback.
     */
    fun handlePreloadAd(input: String?): String {
        if (input.isNullOrBlank()) {
            return WebActionUtils.createErrorResultFromJson(
                "preloadAd", "Empty input data", input
            )
        }

        val data: PreloadAdInputData?
        try {
            // A parse failure is logged and recorded with AnalyticsUtils. It is then returned as
            // an error result that contains the stack trace.
            data = Helper.getGson().fromJson(input, PreloadAdInputData::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(null, null, e)
            return WebActionUtils.createErrorResultFromJson(
                "preloadAd", e.stackTraceToString(), input
            )
        }

        val error = preloadInterstitial(
            data!!,
            onComplete = { result ->
                data.onCompleteCallback?.let {
                    activityOrFragment.launchUi {
                        callback.callbackWithResult(
                            it,
                            WebActionUtils.createBooleanResult(
                                data.webExtra, "preloadAd", result
                            )
                        )
                    }
                }
            }
        )
        if (error != null) {
            return WebActionUtils.createErrorResultFromJson(
                "preloadAd", error, input
            )
        }

        return WebActionUtils.createOkResult(
            "preloadAd", input
        )
    }

    /**
     * The JSON counterpart of "showAd". It returns the ShowAdShownResult JSON, for example adShown
     * 0 when no ready ad exists. When the ad closes, onAdClosedCallback gets a true boolean
     * result.
     */
    fun showAd(input: String?): String {
        if (input.isNullOrBlank()) {
            return WebActionUtils.createErrorResultFromJson(
                "showAd", "Empty input data", input
            )
        }

        val data: ShowAdInputData?
        try {
            data = Helper.getGson().fromJson(input, ShowAdInputData::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(null, null, e)
            return WebActionUtils.createErrorResultFromJson(
                "showAd", e.stackTraceToString(), input
            )
        }

        val result = showIfLoaded(
            data!!.unitId,
            onAdClosed = {
                data.onAdClosedCallback?.let {
                    val json = WebActionUtils.createBooleanResult(
                        data.webExtra, "showAd", true
                    )
                    activityOrFragment.launchUi { callback.callbackWithResult(it, json) }
                }
            }
        )

        val json = ShowAdShownResult(result, data.webExtra).toJson()

        // The same JSON is both returned and, only on success, posted to onAdShownCallback.
        if (result && data.onAdShownCallback != null) {
            activityOrFragment.launchUi {
                callback.callbackWithResult(data.onAdShownCallback, json)
            }
        }

        return json!!
    }

    /**
     * A blank id becomes null, so it finds ads preloaded without a unit id. The return value
     * reports the two readiness checks, not whether showing later succeeds.
     */
    private fun showIfLoaded(adUnitId: String?, onAdClosed: () -> Unit): Boolean {
        val adUnitIdVal = adUnitId?.takeIf { it.isNotBlank() }

        val ad = preloadedAds[adUnitIdVal]
        val isPreloaded = ad != null && ad.shouldPreload() && ad.hasShown()
        if (isPreloaded) {
            activityOrFragment.launchUi { ad.showAd(activityOrFragment, onAdClosed) }
        }

        return isPreloaded
    }

    /**
     * Chooses ad settings, then either reports an already-ready ad or creates and stores a new
     * one. It returns an error text, or null when setup went ahead.
     */
    private fun preloadInterstitial(data: PreloadAdInputData, onComplete: (result: Boolean) -> Unit): String? {
        val context: Context = activityOrFragment.requireContext()
        val adUnitId = data.unitId?.takeIf { it.isNotBlank() }

        // An explicit unit id builds settings directly as an "interstitial" from "admob".
        // Otherwise the settings come from config for tabOrPlacementId, and a missing entry
        // returns before the map is touched.
        val adSettings: Settings.Ads.AdSettings = when {
            adUnitId != null -> Settings.Ads.AdSettings(
                0, "interstitial", "admob", adUnitId, null, null, null, null, null, null, null, null
            )
            else -> Settings.getWebInterstitialAdSettings(context, tabOrPlacementId) ?: return "Ad has not defined in config"
        }

        // There are three cases. If both checks pass, onComplete(true) runs now. If there is no ad
        // or shouldPreload() is false, a new ad replaces the entry. If shouldPreload() is true but
        // hasShown() is false, nothing changes and this call never invokes onComplete.
        val ad = preloadedAds[adUnitId]
        if (ad != null && ad.hasShown() && ad.shouldPreload()) {
            onComplete(true)
        } else if (ad == null || !ad.shouldPreload()) {
            // After the base handling runs, a load failure is forwarded as false and onShown as
            // true.
            val newAd = object : AdMobInterstitialAd(
                context, adSettings, tabOrPlacementId, -1
            ) {
                override fun onLoadFailed(code: Int?, message: String?) {
                    super.onLoadFailed(code, message)
                    onComplete(false)
                }

                override fun onShown() {
                    super.onShown()
                    onComplete(true)
                }
            }
            activityOrFragment.launchUi { newAd.onReset() }
            // The entry is stored in this call, whenever the launchUi block runs. Storing it
            // replaces any earlier ad under the same key.
            preloadedAds[adUnitId] = newAd
        }

        return null
    }

}
