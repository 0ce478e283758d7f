/*
 * Keeps purchase tokens and the active subscription info, stored as JSON in private shared
 * preferences and loaded once when the object is built. checkHistoryIfNeed queries "subs" and
 * "inapp" history through a PurchaseHistoryListener, merges the returned tokens, then folds in the
 * current purchases with applyPurchases. Whenever anything changed, saveChanges writes the JSON
 * and notifies the database, feed and banner observers. The historyChecked and historyCheckPending
 * flags make later calls skip the history query and only apply current purchases.
 */
package com.norvenia.photolab.inapp

import android.content.Context
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.norvenia.photolab.client.PhotoPackClient
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.services.WebBannerPreloaderService
import com.norvenia.photolab.utils.KtUtils.Companion.tagOf
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Collections

class UserIdsSource constructor(context: Context) {

    private val appContext: Context
    private val prefs = context.getSharedPreferences("purchase_source", Context.MODE_PRIVATE)
    /**
     * A missing, empty or unparsable stored string falls back to an empty list with no
     * subscription, so purchasesData is never null.
     */
    val purchasesData =
            prefs.getString("purchase_data", null)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        try {
                            Helper.getGson().fromJson<PurchasesData>(it, PurchasesData::class.java)
                        } catch (e: Throwable) {
                            Log.w(TAG, "Parse purchaseData failed", e)
                            null
                        }
                    }
                    ?: PurchasesData(emptyList(), null)

    init {
        appContext = context.applicationContext
    }

    private var historyChecked = false
    private var historyCheckPending = false

    fun addSkus(sku1: String?, sku2: String?): Boolean {
        if (sku1 == null && sku2 == null) {
            return false
        }
        // Null tokens are dropped; the result tells whether the merge added anything.
        return mergeIds(ArrayList<String>(2).also {
            sku1?.let { sku -> it.add(sku) }
            sku2?.let { sku -> it.add(sku) }
        })
    }

    fun mergeIds(skus: List<String>): Boolean {
        val newSkus = ArrayList(skus)
        // One "ultimate_pro" entry is removed before comparing, so it is not stored.
        newSkus.remove("ultimate_pro")
        return if (purchasesData.ids.containsAll(newSkus)) {
            false
        } else {
            // New entries go first, then the existing ones, without duplicates of stored ids; e.g.
            // stored [a,b] merged with [b,c] gives [c,a,b]. The unmodifiable list is replaced, not
            // mutated.
            purchasesData.ids = Collections.unmodifiableList(
                    ArrayList(newSkus).also { it.removeAll(purchasesData.ids) }.also {
                        it.addAll(purchasesData.ids)
                    }
            )
            true
        }
    }

    fun checkHistoryIfNeed(
            client: BillingClient,
            lastConsumablePurchase: Purchase?,
            proSubsPurchase: Purchase?,
            onFinished: BillingAction?
    ) {
        // While a query is pending, or once history was fully checked, the call applies only the
        // current purchases and finishes at once.
        if (historyChecked || historyCheckPending) {
            if (applyPurchases(lastConsumablePurchase, proSubsPurchase)) {
                saveChanges()
            }
            onFinished?.run()
            return
        }
        historyCheckPending = true

        val listener = PurchaseHistoryListener { skus, checked ->
            historyCheckPending = false
            // checked is false after the listener's timeout, so the next call queries history
            // again.
            historyChecked = checked
            // Non-short-circuit or, so applyPurchases still runs when mergeIds already reported a
            // change.
            if (mergeIds(skus) or applyPurchases(lastConsumablePurchase, proSubsPurchase)) {
                saveChanges()
            }
            onFinished?.run()
        }

        // Both types must reach the listener; it reports when the second arrives or when its
        // timeout fires.
        client.queryPurchaseHistoryAsync("subs") { _, records -> listener.addHistoryRecords("subs", records) }
        client.queryPurchaseHistoryAsync("inapp") { _, records -> listener.addHistoryRecords("inapp", records) }
    }

    fun saveChanges() {
        // The write runs on the IO dispatcher while the notifications below fire at once, possibly
        // before it completes.
        GlobalScope.launch(Dispatchers.IO) {
            prefs.edit().putString("purchase_data", Helper.getGson().toJson(purchasesData)).commit()
        }
        DbHelper.notifyAllChanged(appContext.contentResolver)
        FeedLoader.notifyFeedChanged(appContext)
        WebBannerPreloaderService.notifyBannersChanged(appContext)
    }

    fun applyPurchases(lastConsumablePurchase: Purchase?, proSubsPurchase: Purchase?): Boolean {
        var changed = false
        val info = proSubsPurchase?.let { toPurchaseInfo(it) }
        changed = addSkus(lastConsumablePurchase?.purchaseToken, proSubsPurchase?.purchaseToken) || changed
        // Info that differs, including becoming null when there is no subscription purchase,
        // counts as a change.
        if (!UtilsCommon.isEqual(purchasesData.activeSubscription, info)) {
            purchasesData.activeSubscription = info
            changed = true
        }

        return changed
    }

    data class PurchasesData(
            var ids: List<String>,
            var activeSubscription: PhotoPackClient.PurchaseInfo?,
    ) {

        fun toShortString(): String {
            return "Ids count=${ids.size}" +
                    "; subscription=${activeSubscription?.productId}"
        }
    }

    companion object : SingletonHolder1<UserIdsSource, Context>(::UserIdsSource) {
        val TAG = tagOf(UserIdsSource::class)

        /**
         * The purchase's original JSON is stored Base64-encoded next to its token, SKU and
         * signature.
         */
        fun toPurchaseInfo(purchase: Purchase) = PhotoPackClient.PurchaseInfo(
                purchase.purchaseToken,
                BillingWrapper.getSku(purchase),
                Base64.encodeToString(purchase.originalJson.toByteArray(), Base64.DEFAULT),
                purchase.signature
        )
    }
}
