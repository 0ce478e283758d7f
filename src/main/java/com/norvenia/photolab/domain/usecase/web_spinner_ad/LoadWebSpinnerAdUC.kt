package com.norvenia.photolab.domain.usecase.web_spinner_ad

import android.content.Context
import com.norvenia.photolab.ads.Ad
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.domain.model.web.WebSpinnerAdMetaData
import com.norvenia.photolab.domain.usecase.web.LoadWebPageUC
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.utils.analytics.AnalyticsEvents
import com.norvenia.photolab.utils.analytics.data.TabInfo

/**
 * Loads the web spinner ad page (with the device parameters) and wraps it in a webview ad: an
 * inline rect ad when the page declares itself "native", else an interstitial. The page names its
 * banner id and type in `<meta name="banner_id" content="...">` and
 * `<meta name="banner_type" content="native|interstitial">`; without them the id is "-1" and the
 * type interstitial.
 *
 * Returns null when the server has no ad (HTTP 204), a failure for any other error.
 */
class LoadWebSpinnerAdUC(
    val context: Context,
    val loadWebPageUC: LoadWebPageUC,
    val analytics: AnalyticsEvents,
) {

    /** Where the spinner is shown; [value] goes to analytics. */
    enum class WebSpinnerPlace(val value: String) {
        PROCESSING("processing"),
        WEB("web"),
    }

    suspend fun load(
        webSpinnerUrl: String,
        params: HashMap<String, String>,
        processingPlacement: String,
        webSpinnerPlace: WebSpinnerPlace,
        tabInfo: TabInfo?,
    ): Result<Ad>? = invoke(webSpinnerUrl, params, processingPlacement, webSpinnerPlace, tabInfo)

    suspend operator fun invoke(
        webSpinnerUrl: String,
        params: HashMap<String, String>,
        processingPlacement: String,
        webSpinnerPlace: WebSpinnerPlace,
        firebaseMessageFields: TabInfo?,
    ): Result<Ad>? {
        val events = analytics.bannerSpinnerEvents
        events.sendBannerSpinnerRequested(webSpinnerPlace, firebaseMessageFields)

        val page = loadWebPageUC.loadPage(webSpinnerUrl, params, true)
        val data = page.getOrElse { error ->
            val code = (error as? HttpException)?.code
            events.sendBannerSpinnerError(webSpinnerPlace, firebaseMessageFields, code, error.message)
            return if (code == 204) null else Result.failure(error)
        }

        val metaData = parseMetaData(data)
        events.sendBannerSpinnerReceived(
            metaData.adPlacementId,
            metaData.type.value,
            webSpinnerPlace,
            firebaseMessageFields
        )
        val onShown = SendBannerSpinnerShownAction(this, metaData, webSpinnerPlace, firebaseMessageFields)
        val onClosed = SendBannerSpinnerClosedAction(this, metaData, webSpinnerPlace, firebaseMessageFields)
        val ad: Ad = when (metaData.type) {
            WebSpinnerAdMetaData.Type.NATIVE -> WebSpinnerRectAd(
                processingPlacement, data, onShown, onClosed, context, true, metaData.adPlacementId
            )
            WebSpinnerAdMetaData.Type.INTERSTITIAL -> WebSpinnerInterstitialAd(
                processingPlacement, data, onShown, onClosed, context, metaData.adPlacementId
            )
        }
        return Result.success(ad)
    }

    private fun parseMetaData(data: WebPageData): WebSpinnerAdMetaData {
        val id = metaContent(data.content, "banner_id")?.takeIf { it.isNotBlank() } ?: "-1"
        val type = when (metaContent(data.content, "banner_type")?.lowercase()) {
            WebSpinnerAdMetaData.Type.NATIVE.value -> WebSpinnerAdMetaData.Type.NATIVE
            else -> WebSpinnerAdMetaData.Type.INTERSTITIAL
        }
        return WebSpinnerAdMetaData(id, type)
    }

    private fun metaContent(html: String, name: String): String? {
        val tag = Regex("<meta\\s[^>]*name\\s*=\\s*[\"']$name[\"'][^>]*>", RegexOption.IGNORE_CASE)
            .find(html)?.value ?: return null
        return Regex("content\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
            .find(tag)?.groupValues?.get(1)?.trim()
    }
}
