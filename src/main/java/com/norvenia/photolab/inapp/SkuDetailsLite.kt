package com.norvenia.photolab.inapp

import com.android.billingclient.api.SkuDetails

/**
 * The part of a product's store details that web pages get as JSON (see
 * BillingWrapper.skuDetailsJsonLiveData): id, type and prices.
 */
class SkuDetailsLite(details: SkuDetails) {
    val productId: String = details.sku
    val type: String = details.type
    val title: String = details.title
    val price: String = details.price
    val priceAmountMicros: Long = details.priceAmountMicros
    val priceCurrencyCode: String = details.priceCurrencyCode
    val subscriptionPeriod: String = details.subscriptionPeriod
    val freeTrialPeriod: String = details.freeTrialPeriod
    val introductoryPrice: String = details.introductoryPrice
}
