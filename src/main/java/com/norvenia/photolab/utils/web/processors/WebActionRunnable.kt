/*
 * Runs one deferred web-action step chosen by an integer index, passing three untyped slots whose
 * meaning and casts depend on the index. Some steps hand a ready JSON string to a processor's
 * callback, others build JSON from a fetched value first, and the rest show an ad or start a
 * spinner-ad preload. A slot of the wrong type fails with a cast exception when run.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import com.google.android.gms.ads.rewarded.RewardedAd
import com.norvenia.photolab.ads.Ad
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.ads.rect.WebViewRectAd
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.domain.model.BatteryInfo
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUtils

class WebActionRunnable(val first: Any?, val index: Int, val second: Any?, val third: Any?) : Runnable {
    override fun run() {
        when (index) {
            0 -> {
                // Index 0: first is the battery info, second supplies the web extra and callback
                // name, and third is the processor whose callback gets the JSON.
                val result = WebActionUtils.toJsonString(GetBatteryInfoProcessor.Result(first as BatteryInfo, (second as GetBatteryInfoProcessor.InputData).web_extra), "getBatteryInfo")
                @Suppress("DEPRECATION") (third as GetBatteryInfoProcessor).callback.callbackWithResult(second.func, result)
            }
            // Indexes 1 and 2: second is the callback name and third a JSON string that is already
            // built.
            1 -> @Suppress("DEPRECATION") (first as ShowInterstitialAdProcessor).callback.callbackWithResult(second as String, third as String)
            2 -> @Suppress("DEPRECATION") (first as ShowRewardedAdProcessor).callback.callbackWithResult(second as String, third as String)
            3 -> {
                val result = first as Result<*>?
                val inputData = second as ShowWebSpinnerAdProcessor.PreloadWebSpinnerAdInputData
                @Suppress("DEPRECATION") val proccessor = third as ShowWebSpinnerAdProcessor
                // A null result is reported as a 204 No Fill error.
                val jsonResult = if (result == null) {
                    WebActionUtils.toJsonString(WebActionUtils.ResultError(
                            WebActionUtils.Error(204, "code 204 - No Fill"),
                            inputData.webExtra), "preloadWebSpinnerAd")

                } else if (result.isSuccess) {
                    val ad = result.getOrNull() as Ad?
                    if (ad is WebViewRectAd || ad is WebInterstitialAd) {
                        ad.onReset()
                        proccessor.spinnerAd = ad
                        WebActionUtils.toJsonString(WebActionUtils.ResultOk(inputData.webExtra), "preloadWebSpinnerAd")

                    } else {
                        WebActionUtils.createErrorResult("preloadWebSpinnerAd",
                                "Undefined ad type: $ad", inputData.webExtra)
                    }

                } else {
                    // A failed Result always holds an exception, so the !! holds here.
                    WebActionUtils.createExceptionResult("preloadWebSpinnerAd", result.exceptionOrNull()!!, inputData.webExtra)
                }

                @Suppress("DEPRECATION")
                WebActionCallback.runCallback(proccessor.callback, inputData.onCompleteCallback, jsonResult)

            }
            4 -> {
                val doc = first as CompositionAPI.Doc?
                val inputData = second as GetComboContentProcessor.InputData
                @Suppress("DEPRECATION")
                val processor = third as GetComboContentProcessor
                // A null doc becomes a missing combo content error.
                val jsonResult = if (doc != null) WebActionUtils.toJsonString(
                        GetComboContentProcessor.ResultData(doc, inputData.webExtra),
                        "getComboContent") else WebActionUtils.createErrorResult("getComboContent", "missing combo content", inputData.webExtra)
                @Suppress("DEPRECATION") WebActionCallback.runCallback(processor.callback, inputData.func, jsonResult)
            }
            // Index 5 shows the AdMob ad through the processor's screen, with third as the
            // completion lambda.
            5 -> (first as AdMobInterstitialAd).showAd((second as ShowInterstitialAdProcessor).activityOrFragment, third  as ()->Unit)
            6 -> @Suppress("DEPRECATION") (first as ShowInterstitialAdProcessor).callback.callbackWithResult((second as ShowAdProcessorBase.ShowAdInputData).onAdShownCallback, third as String)
            7 -> @Suppress("DEPRECATION") (first as ShowRewardedAdProcessor).callback.callbackWithResult((second as ShowAdProcessorBase.ShowAdInputData).onAdShownCallback, third as String)
            // requireActivity needs an attached activity, and third must serve as the reward
            // listener that RewardedAd.show takes.
            8 -> (first as RewardedAd).show((second as ShowRewardedAdProcessor).activityOrFragment.requireActivity(), third as ShowRewardedAdProcessor.AdInfo)
            else -> (first as ShowWebSpinnerAdProcessor).preloadWebSpinnerAd(second as Context, third as ShowWebSpinnerAdProcessor.PreloadWebSpinnerAdInputData)
        }
    }
}
