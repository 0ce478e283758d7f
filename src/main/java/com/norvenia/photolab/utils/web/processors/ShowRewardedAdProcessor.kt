package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.net.Uri
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.gson.JsonElement
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils

/**
 * Rewarded ads for web pages: the page preloads an ad of a unit id (or the one the config names
 * for this tab or placement), asks whether it is ready, shows it and learns whether the user
 * earned the reward. As url actions (preloadRewardedAd, showRewardedAd) the page gets "1" or "0";
 * through the JS interface it gets JSON results that echo its web_extra.
 */
class ShowRewardedAdProcessor(
    val activityOrFragment: ActivityOrFragment,
    val callback: WebActionCallback,
    private val tabOrPlacementId: String
) : ShowAdProcessorBase() {

    enum class AdState { LOADING, LOADED, FAILED, SHOWN, DISMISSED }

    /**
     * One rewarded ad: its state, the loaded ad and whether the user earned the reward while it
     * was shown.
     */
    class AdInfo(val unitId: String) : OnUserEarnedRewardListener {
        @Volatile
        var state = AdState.LOADING

        @Volatile
        var ad: RewardedAd? = null

        @Volatile
        var rewardEarned = false

        override fun onUserEarnedReward(reward: RewardItem) {
            rewardEarned = true
        }
    }

    /** Ads by the unit id the page asked for; blank ids share the null key of the config's ad. */
    private val ads = HashMap<String?, AdInfo>()

    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        when (action) {
            "preloadRewardedAd" -> {
                val data = PreloadAdInputData(uri.getQueryParameter("unit_id"), uri.getQueryParameter("onComplete"))
                preload(data.unitId, ProcessRewardedAdCallback(data, this))?.let { error ->
                    callback.reportUriFailure(uri, null, error)
                }
                return true
            }

            "showRewardedAd" -> {
                val data = ShowAdInputData.fromUri(uri)
                val shown = show(data.unitId, ShowRewardedAdCloseCallback(data, this))
                data.onAdShownCallback?.let { callback.callbackWithResult(it, if (shown) "1" else "0") }
                return true
            }
        }
        return false
    }

    /** JSON form of "preloadRewardedAd"; the outcome goes to onComplete later. */
    fun handlePreloadAd(input: String?): String {
        val data = parse(input, PreloadAdInputData::class.java, PRELOAD)
            .getOrElse { return it.message ?: "" }
        val error = preload(data.unitId, PreloadRewardedAdCallback(data, this, PRELOAD))
        return if (error != null) {
            WebActionUtils.createErrorResultFromJson(PRELOAD, error, input)
        } else {
            WebActionUtils.createOkResult(PRELOAD, input)
        }
    }

    /** JSON form of "showRewardedAd": adShown 1 when a preloaded ad is shown, else 0. */
    fun showAd(input: String?): String {
        val data = parse(input, ShowAdInputData::class.java, SHOW)
            .getOrElse { return it.message ?: "" }
        val shown = show(data.unitId, ShowRewardedAdResultCallback(data, SHOW, this))
        val json = ShowAdShownResult(shown, data.webExtra).toJson()!!
        val shownCallback = data.onAdShownCallback
        if (shown && shownCallback != null) {
            activityOrFragment.launchUi { postResult(shownCallback, json) }
        }
        return json
    }

    /** Sends "1"/"0", or with a tag a JSON boolean result that echoes webExtra. */
    fun postResult(callback: String, tag: String? = null, rewarded: Boolean, webExtra: JsonElement? = null) {
        val result = if (tag == null) {
            if (rewarded) "1" else "0"
        } else {
            WebActionUtils.createBooleanResult(webExtra, tag, rewarded)
        }
        postResult(callback, result)
    }

    fun postResult(callback: String, result: String) {
        this.callback.callbackWithResult(callback, result)
    }

    /** Null when the load started (or the ad is ready), else the error text. */
    private fun preload(unitId: String?, onComplete: (Boolean) -> Unit): String? {
        val key = unitId?.takeIf { it.isNotBlank() }
        val context: Context = activityOrFragment.requireContext()
        val adUnitId = key ?: Settings.getWebAdSettings(context, tabOrPlacementId)
            ?.takeIf { "admob" == it.provider && "rewarded" == it.type }?.unitId
            ?: return "Ad has not defined in config"

        val info = AdInfo(adUnitId)
        val current = synchronized(ads) {
            ads[key]?.takeIf { it.state == AdState.LOADED || it.state == AdState.LOADING }
                ?: run { ads[key] = info; null }
        }
        if (current != null && current.state == AdState.LOADED) {
            onComplete(true)
            return null
        }
        if (current != null) {
            return null
        }
        activityOrFragment.launchUi {
            RewardedAd.load(context, adUnitId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    info.ad = rewardedAd
                    info.state = AdState.LOADED
                    onComplete(true)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    info.state = AdState.FAILED
                    onComplete(false)
                }
            })
        }
        return null
    }

    /** Shows a loaded ad once; onClosed learns whether the reward was earned. */
    private fun show(unitId: String?, onClosed: (Boolean) -> Unit): Boolean {
        val key = unitId?.takeIf { it.isNotBlank() }
        val info = synchronized(ads) {
            ads[key]?.takeIf { it.state == AdState.LOADED && it.ad != null }?.also { ads.remove(key) }
        } ?: return false
        val ad = info.ad
        if (info.state != AdState.LOADED || ad == null) {
            return false
        }
        info.rewardEarned = false
        ad.setFullScreenContentCallback(ShowAdFullScreenCallback(info, onClosed))
        activityOrFragment.launchUi(block = WebActionRunnable(ad, 8, this, info))
        return true
    }

    private fun <T> parse(input: String?, type: Class<T>, action: String): Result<T> {
        if (input.isNullOrBlank()) {
            return Result.failure(IllegalArgumentException(
                WebActionUtils.createErrorResultFromJson(action, "Empty input data", input)))
        }
        return try {
            Result.success(Helper.getGson().fromJson(input, type))
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(null, null, e)
            Result.failure(IllegalArgumentException(
                WebActionUtils.createErrorResultFromJson(action, e.stackTraceToString(), input)))
        }
    }

    private companion object {
        const val PRELOAD = "preloadRewardedAd"
        const val SHOW = "showRewardedAd"
    }
}
