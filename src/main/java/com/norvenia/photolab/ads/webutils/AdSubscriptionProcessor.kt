/*
 * Overrides the three purchase entry points of BillingProcessor so each one logs a button tap
 * first, then delegates to the parent and returns the parent's result unchanged. Each tap log
 * carries a product label, the banner id read from the provider at tap time, and the placement and
 * processing number given at construction.
 */
package com.norvenia.photolab.ads.webutils

import androidx.lifecycle.LiveData
import com.norvenia.photolab.models.BillingActionResult
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.processors.BillingProcessor

/**
 * Billing actions of a web ad (interstitial or rect): each purchase or restore tap is logged with
 * the ad's banner id, placement and processing number before it starts.
 */
class AdSubscriptionProcessor(
    activityOrFragment: ActivityOrFragment?,
    private val adPlacement: String,
    private val bannerIdProvider: (() -> String?)?,
    actionCallback: WebActionCallback?,
    private val adProcessingNumber: Int
) : BillingProcessor(activityOrFragment, adPlacement, bannerIdProvider, actionCallback) {

    override fun restorePurchases(id: String?): Boolean {
        // A null or empty id is logged as restore, but the parent still receives the original id.
        logTap(if (id.isNullOrEmpty()) "restore" else id)
        return super.restorePurchases(id)
    }

    override fun getInAppPurchase(productId: String): LiveData<BillingActionResult>? {
        logTap(productId)
        return super.getInAppPurchase(productId)
    }

    override fun getProPurchase(id: String?): LiveData<BillingActionResult>? {
        logTap(if (id.isNullOrEmpty()) "ultimate_pro" else id)
        return super.getProPurchase(id)
    }

    private fun logTap(productId: String?) {
        // With no context only the logging is skipped; the purchase still goes ahead.
        val context = context ?: return
        AnalyticsEvent.logWvBannerButtonTapped(
            context, productId, bannerIdProvider?.invoke(), adPlacement, adProcessingNumber
        )
    }
}
