/*
 * Extends AdPreloadManager so that a web spinner ad, loaded from a url in Settings, can take over
 * the processing ad slot. preloadProcessingAds starts the load on a background coroutine and
 * applies the result on the main thread; it falls back to the base preload when there is no url or
 * the load fails. While loadingProcessingAd is true, the ad getters return null and getAdType
 * returns NONE. Once a web ad is ready, it decides which rect or interstitial is offered until
 * advanceProcessing or release clears it.
 */
package com.norvenia.photolab.ads

import android.content.Context

import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.ads.rect.RectAd
import com.norvenia.photolab.ads.rect.WebViewRectAd
import com.norvenia.photolab.domain.usecase.web_spinner_ad.LoadWebSpinnerAdUC
import com.norvenia.photolab.models.AdType
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.isNotEmpty

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebSpinnerPreloadManager(private val context: Context, isPro: Boolean) : AdPreloadManager(
    context,
    isPro
) {

    /**
     * Hilt entry point that gets the use case from the application component, because this class
     * is built by a plain constructor and not injected.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface HiltEntryPoint {
        val loadAdUseCase: LoadWebSpinnerAdUC
    }

    private var webSpinnerUrl = Settings.getWebSpinnerAdUrl(context)

    /**
     * The web ad from the latest successful load, which stays null while a load runs and after it
     * is consumed or released.
     */
    private var loadedAd: Ad? = null
    /**
     * True from the start of a web load until its result is handled on the main thread or
     * release() resets it.
     */
    private var loadingProcessingAd = false

    override fun preloadProcessingAds() {
        loadedAd = null
        // Copies the url into a local, so the coroutine uses the value read here even if the field
        // changes later.
        val url = webSpinnerUrl
        if (!url.isNullOrEmpty()) {
            loadingProcessingAd = true
            val useCase = EntryPointAccessors
                .fromApplication(context, HiltEntryPoint::class.java)
                .loadAdUseCase

            GlobalScope.launch(Dispatchers.IO) {
                val result = useCase(
                    webSpinnerUrl = url,
                    params = hashMapOf(),
                    processingPlacement = getProcessingPlacement(),
                    webSpinnerPlace = LoadWebSpinnerAdUC.WebSpinnerPlace.PROCESSING,
                    firebaseMessageFields = null
                )
                withContext(Dispatchers.Main) {
                    // The result is dropped if release() has cleared the flag in the meantime, so
                    // a released manager never stores an ad.
                    if (loadingProcessingAd) {
                        loadingProcessingAd = false
                        if (result != null && result.isSuccess) {
                            val ad = result.getOrNull()
                            // The ad is reset before it is stored, and a failed or null result
                            // turns the slot back to the base preload.
                            ad?.onReset()
                            loadedAd = ad
                        } else {
                            super.preloadProcessingAds()
                        }
                    }
                }
            }
        } else {
            super.preloadProcessingAds()
        }
    }

    override fun loadAdsSettings() {
        super.loadAdsSettings()
        // Reloads the url together with the base settings, so a changed config takes effect on the
        // next preload.
        webSpinnerUrl = Settings.getWebSpinnerAdUrl(themedContext)
    }

    private fun isWebAdReady(): Boolean {
        // Ready only while a url is set and the loaded ad's hasShown() returns true.
        return !webSpinnerUrl.isNullOrEmpty() && loadedAd?.hasShown() == true
    }

    override fun isProcessingInterstitialAdReady(): Boolean {
        return when {
            // No ad is offered while the web load is pending.
            loadingProcessingAd -> false
            isWebAdReady() -> loadedAd is WebInterstitialAd
            else -> super.isProcessingInterstitialAdReady()
        }
    }

    override fun advanceProcessing() {
        if (!loadingProcessingAd) {
            if (isWebAdReady()) {
                // Consumes the web ad by dropping it; while loading, neither the web ad nor the
                // base processing state advances.
                loadedAd = null
            } else {
                super.advanceProcessing()
            }
        }
    }

    override fun release() {
        super.release()

        webSpinnerUrl = null
        loadedAd = null
        loadingProcessingAd = false
    }

    override fun getProcessingAfterRectAd(): RectAd? {
        // The after-processing rect is suppressed whenever the web ad is pending or ready.
        return if (loadingProcessingAd || isWebAdReady()) {
            null
        } else {
            super.getProcessingAfterRectAd()
        }
    }

    override fun getProcessingRectAd(): RectAd? {
        return if (loadingProcessingAd) {
            null
        } else if (isWebAdReady()) {
            // A ready web ad of the other kind yields null here rather than the base rect.
            loadedAd as? WebViewRectAd
        } else {
            super.getProcessingRectAd()
        }
    }

    override fun getProcessingInterstitialAd(): InterstitialAd? {
        return if (loadingProcessingAd) {
            null
        } else if (isWebAdReady()) {
            loadedAd as? WebInterstitialAd
        } else {
            super.getProcessingInterstitialAd()
        }
    }

    override fun getAdType(): AdType {
        return when {
            loadingProcessingAd -> AdType.NONE
            isWebAdReady() -> {
                // For example, a ready WebViewRectAd reports BANNER, and a ready ad of any other
                // type reports NONE.
                when (loadedAd) {
                    is WebViewRectAd -> AdType.BANNER
                    is WebInterstitialAd -> AdType.INTERSTITIAL
                    else -> AdType.NONE
                }
            }
            else -> super.getAdType()
        }
    }
}
