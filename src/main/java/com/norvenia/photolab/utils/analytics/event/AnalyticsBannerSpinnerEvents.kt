/*
 * Reports the lifecycle of a web spinner banner to analytics: request, receipt, display, close and
 * error. Each public method sends one named event through the injected manager's sendEvent builder
 * block. Each event carries the placement value, the tab's legacy id and the processing count read
 * from AnalyticsDeviceInfo at send time. The methods keep no state besides the manager and can be
 * called in any order, since nothing checks that a request comes before a shown or closed event.
 */
package com.norvenia.photolab.utils.analytics.event

import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.analytics.vmanalytics.sendEvent
import com.norvenia.photolab.domain.usecase.web_spinner_ad.LoadWebSpinnerAdUC.WebSpinnerPlace
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.data.TabInfo

open class AnalyticsBannerSpinnerEvents(
    private val analyticManager: VMAnalyticManager
) {

    fun sendBannerSpinnerClosed(
        bannerId: String,
        bannerType: String,
        webSpinnerPlace: WebSpinnerPlace,
        info: TabInfo?
    ) {
        analyticManager.sendEvent(TABB_BANNER_SPINNER_CLOSED) {
            putString("bannerId", bannerId)
            putString("bannerType", bannerType)
            putString("place", webSpinnerPlace.value)
            putString("tab", info?.legacyId)
            // putObject takes the value first and the key second, the reverse of putString. When
            // info is null, both tab fields receive null, and what is then recorded depends on the
            // builder.
            putObject(info?.tabId, "tabId")
            // The count is read again on every call, so events sent at different moments may carry
            // different counts.
            putString("processingNum", AnalyticsDeviceInfo.getProcessingCount())
        }
    }

    fun sendBannerSpinnerError(
        webSpinnerPlace: WebSpinnerPlace,
        info: TabInfo?,
        errorId: Int?,
        errorDescription: String?
    ) {
        // Unlike the other events, this one omits bannerId, bannerType and tabId. The nullable Int
        // errorId goes through putObject rather than putString.
        analyticManager.sendEvent(TABB_BANNER_SPINNER_ERROR) {
            putString("place", webSpinnerPlace.value)
            putString("tab", info?.legacyId)
            putString("processingNum", AnalyticsDeviceInfo.getProcessingCount())
            putObject(errorId, "errorId")
            putString("errorDescription", errorDescription)
        }
    }

    fun sendBannerSpinnerReceived(
        bannerId: String,
        bannerType: String,
        webSpinnerPlace: WebSpinnerPlace,
        info: TabInfo?
    ) {
        analyticManager.sendEvent(TABB_BANNER_SPINNER_RECEIVED) {
            putString("bannerId", bannerId)
            putString("bannerType", bannerType)
            putString("place", webSpinnerPlace.value)
            putString("tab", info?.legacyId)
            putObject(info?.tabId, "tabId")
            putString("processingNum", AnalyticsDeviceInfo.getProcessingCount())
        }
    }

    /**
     * Carries no bannerId or bannerType, only the placement and tab context.
     */
    fun sendBannerSpinnerRequested(
        webSpinnerPlace: WebSpinnerPlace,
        info: TabInfo?
    ) {
        analyticManager.sendEvent(TABB_BANNER_SPINNER_REQUESTED) {
            putString("place", webSpinnerPlace.value)
            putString("tab", info?.legacyId)
            putObject(info?.tabId, "tabId")
            putString("processingNum", AnalyticsDeviceInfo.getProcessingCount())
        }
    }

    fun sendBannerSpinnerShown(
        bannerId: String,
        bannerType: String,
        webSpinnerPlace: WebSpinnerPlace,
        info: TabInfo?
    ) {
        analyticManager.sendEvent(TABB_BANNER_SPINNER_SHOWN) {
            putString("bannerId", bannerId)
            putString("bannerType", bannerType)
            putString("place", webSpinnerPlace.value)
            putString("tab", info?.legacyId)
            putObject(info?.tabId, "tabId")
            putString("processingNum", AnalyticsDeviceInfo.getProcessingCount())
        }
    }

    /**
     * The event names are private, so callers can emit these five events only through the methods
     * above.
     */
    private companion object {
        const val TABB_BANNER_SPINNER_CLOSED = "banner_spinner_closed"
        const val TABB_BANNER_SPINNER_ERROR = "banner_spinner_error"
        const val TABB_BANNER_SPINNER_RECEIVED = "banner_spinner_received"
        const val TABB_BANNER_SPINNER_REQUESTED = "banner_spinner_requested"
        const val TABB_BANNER_SPINNER_SHOWN = "banner_spinner_shown"
    }
}
