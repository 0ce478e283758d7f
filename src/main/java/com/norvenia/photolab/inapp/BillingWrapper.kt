/*
 * Connects to Google Play Billing, runs purchase flows, and keeps the app's pro and subscription
 * state in line with what Play reports. A wrapper holds one BillingClient at a time. Each callback
 * first checks that its client is still the current one, and results are moved to the main thread
 * through runOnMain. Work asked for before setup succeeds waits in pendingTasks. A purchase flow
 * keeps its LiveData in pendingResult until endPurchase settles it. Inventory queries go through
 * queryPurchases, which pairs two Play queries with a latch and a timeout. The companion holds
 * state shared by the whole process: detail caches, throttling timestamps, the pro flow and the
 * purchases-server check.
 */
package com.norvenia.photolab.inapp

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.informe.barbify.R
import com.norvenia.photolab.client.PurchaseAPI
import com.norvenia.photolab.client.PurchaseClient
import com.norvenia.photolab.events.BillingCancelledEvent
import com.norvenia.photolab.events.ProVersionJustBoughtEvent
import com.norvenia.photolab.models.BillingActionResult
import com.norvenia.photolab.models.SubscriptionState
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import unnamed.BillingDismissListener
import unnamed.PurchaseQueryListener
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The app's side of Google Play Billing. A wrapper opens a BillingClient connection and reports to
 * its setup listener; once connected it loads the store details of the configured products, queries
 * the owned purchases, launches purchase flows and consumes. Whether the user has pro is kept in one
 * preference ([loadProState]) that only purchases reported by Play set. When Play can't be reached
 * the setup fails, and the state stays what it was: unpaid on a new install.
 */
class BillingWrapper(
    @JvmField val context: Context,
    queryInventory: Boolean,
    var setupListener: OnSetupFinishedListener?,
    var inventoryListener: OnQueryInventoryListener?
) : PurchasesUpdatedListener {

    /**
     * Called from onSetupResult on the main thread. onSetupFinished runs before the queued pending
     * tasks, so the listener sees the wrapper connected but with its pending work not yet done.
     */
    interface OnSetupFinishedListener {
        fun onSetupFinished(billingWrapper: BillingWrapper)

        /**
         * Returns true when the failure was dealt with; otherwise the wrapper shows the message.
         */
        fun onSetupFailed(message: String): Boolean
    }

    /**
     * The wrapper clears this field before calling either method. A listener therefore hears at
     * most one result per assignment, success or failure.
     */
    interface OnQueryInventoryListener {
        /**
         * hasOwnedProduct: Play lists an owned product; hasProBefore: pro was held before the query.
         */
        fun onInventoryLoaded(hasOwnedProduct: Boolean, hasProBefore: Boolean)

        /**
         * Returns true when the failure was shown to the user.
         */
        fun onFailure(msg: String?): Boolean
    }

    /**
     * The current client. It is null before the first start, after a failed setup and after
     * endConnection. Callbacks compare their own client against it, so answers from an ended
     * client are dropped.
     */
    @JvmField
    var billingClient: BillingClient? = null

    /**
     * The number of products asked for in the last store details query.
     */
    @JvmField
    var retryCount = 0

    /**
     * True from the launch of a purchase flow until Play reports its result.
     */
    @JvmField
    var purchasing = false

    /**
     * True while a purchase flow is being prepared (connection, product details).
     */
    private var flowStarting = false
    /**
     * True from startConnection until the setup result or a disconnect. While it is set,
     * runBillingTask only queues its work and does not start a second connection.
     */
    private var connecting = false
    /**
     * Run in order once setup succeeds. The list is dropped on a failed setup and on
     * endConnection.
     */
    private val pendingTasks = ArrayList<Runnable>()
    /**
     * The LiveData of the purchase flow in progress. endPurchase settles it once and clears it, so
     * a later end leaves it alone.
     */
    private var pendingResult: MutableLiveData<BillingActionResult>? = null
    /**
     * Used for logs, analytics and isProProduct. endPurchase does not clear it, so it keeps the
     * product of the last flow.
     */
    private var pendingSku: String? = null
    private var pendingType: String? = null
    /**
     * Replaced only when a purchases query succeeds. consume searches this list, so a consume
     * before any successful query finds nothing.
     */
    private var ownedPurchases: List<Purchase> = emptyList()

    /**
     * False while there is no client, and also while a client exists but is not ready, for example
     * after a disconnect.
     */
    val isConnected: Boolean
        get() = billingClient?.isReady == true

    /**
     * Construction already starts connecting. The setup result arrives later, posted to the main
     * thread.
     */
    init {
        startConnection(queryInventory)
    }

    /**
     * Reuses the existing client if there is one. Otherwise it builds a client with this wrapper
     * as the purchases listener and with pending purchases enabled for one-time products.
     */
    fun startConnection(queryInventory: Boolean) {
        var client = billingClient
        if (client == null) {
            client = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build()
            billingClient = client
        }
        // started is captured so both callbacks can tell whether this client is still the
        // wrapper's current one.
        connecting = true
        val started: BillingClient = client
        started.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Posted, also when reported at once: the owner then holds this wrapper, and a
                // failed one is disposed of by its listener instead of waiting for a setup for good.
                Handler(Looper.getMainLooper()).post { onSetupResult(started, result, queryInventory) }
            }

            // Only the current client clears connecting. billingClient is kept, so isConnected
            // follows isReady and the next runBillingTask starts a new connection on it.
            override fun onBillingServiceDisconnected() {
                runOnMain {
                    if (started === billingClient) {
                        connecting = false
                        Log.w(TAG, "Billing service disconnected")
                    }
                }
            }
        })
    }

    /**
     * Handles a posted setup result. queryInventory is the flag given to the startConnection call
     * that made this attempt.
     */
    private fun onSetupResult(client: BillingClient, result: BillingResult, queryInventory: Boolean) {
        // A client ended in the meantime reports nothing.
        if (client !== billingClient) return
        connecting = false
        val code = result.responseCode
        if (code == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "Setup finished")
            // Runs at most once per process with success; see countryLoaded.
            loadCountry(client)
            if (queryInventory) {
                // Product details are loaded only when the shared map is empty, that is, on the
                // first setup of the process or after refreshSkus cleared it.
                if (skuDetailsMap.isEmpty()) {
                    querySkuDetails(null)
                }
                // Not forced, so it is skipped when an inventory query ran within the last 30
                // minutes.
                queryInventoryAsync(false)
            }
            setupListener?.onSetupFinished(this)
            // The tasks are copied and the list cleared before any task runs, so nothing added by
            // a task changes the list being walked.
            val tasks = ArrayList(pendingTasks)
            pendingTasks.clear()
            for (task in tasks) task.run()
        } else {
            Log.w(TAG, "Setup failed: ${describeResponseCode(code)} ${result.debugMessage}")
            // A client that could not connect is of no further use; the next start makes a new one.
            billingClient = null
            client.endConnection()
            pendingTasks.clear()
            // A purchase flow waiting on this connection is settled as not purchased.
            endPurchase(false)
            // Example: a setup that ends in BILLING_UNAVAILABLE puts that name into the purchasing
            // error string.
            val message = context.getString(R.string.inapp_error_purchasing, responseCodeToString(code))
            // With no setup listener, the message is always shown.
            if (setupListener?.onSetupFailed(message) != true) {
                showError(message)
            }
        }
    }

    /**
     * Clears billingClient before ending the client, so a setup result still in flight finds a
     * different client and is ignored. A waiting purchase is settled as not purchased.
     */
    fun endConnection() {
        pendingTasks.clear()
        endPurchase(false)
        connecting = false
        val client = billingClient
        billingClient = null
        client?.endConnection()
    }

    /**
     * Runs task once connected, after a fresh purchases query when queryInventory is set.
     */
    fun runBillingTask(queryInventory: Boolean, task: Runnable) {
        // With queryInventory, the task runs only after a successful purchases query, so
        // ownedPurchases is fresh. On failure the task is dropped with only a log.
        val step = if (queryInventory) {
            Runnable {
                queryPurchases { result ->
                    if (result.ok) {
                        task.run()
                    } else {
                        Log.w(TAG, "Purchases query failed: ${describeResponseCode(result.responseCode)}")
                    }
                }
            }
        } else {
            task
        }
        // When not connected, the step is queued. The connection is started without its own
        // inventory query, and only when no attempt is already running.
        if (isConnected) {
            step.run()
        } else {
            pendingTasks.add(step)
            if (!connecting) {
                startConnection(false)
            }
        }
    }

    /**
     * Queries the owned purchases and brings the pro state, the subscription state and the stored
     * purchase ids up to date, then tells the inventory listener. Without force it runs at most once
     * per interval (see [lastInventoryQueryMillis]).
     */
    fun queryInventoryAsync(force: Boolean) {
        // Throttle. Example: after a query at minute 0, an unforced call at minute 10 returns at
        // once and one at minute 31 runs. force skips this check.
        val now = System.currentTimeMillis()
        if (!force && now - lastInventoryQueryMillis < INVENTORY_QUERY_INTERVAL_MS) return
        // Re-enters once connected, and the interval is checked again at that point. The timestamp
        // is not set yet, so a failed connection does not block a later query.
        if (!isConnected) {
            runBillingTask(false, Runnable { queryInventoryAsync(force) })
            return
        }
        // Set before the answer arrives, so further unforced calls within the interval are skipped
        // while this query is in flight.
        lastInventoryQueryMillis = now
        // Read before setProState can change it; it reaches the listener as hadProBefore.
        val hadPro = loadProState(context)
        queryPurchases { result ->
            if (!result.ok) {
                // Queried again at the next chance; the stored state is kept.
                lastInventoryQueryMillis = 0L
                Log.w(TAG, "Inventory query failed: ${describeResponseCode(result.responseCode)}")
                val message = context.getString(R.string.inapp_error_purchasing, responseCodeToString(result.responseCode))
                // The listener is cleared even on failure. The dialog appears only for a forced
                // query whose listener existed and did not show the failure itself.
                val listener = inventoryListener
                inventoryListener = null
                if (listener != null && !listener.onFailure(message) && force) {
                    showError(message)
                }
                return@queryPurchases
            }

            // One pass over all purchases. Every active one is acknowledged. Among subscriptions
            // the newest by purchaseTime wins; PRO_SKU marks lifetime pro; the newest other in-app
            // purchase becomes lastConsumable. Example: subscriptions bought at times 100 and 200
            // leave proSubs at the one from 200.
            var hasOwned = false
            var proProduct: String? = null
            var proSubs: Purchase? = null
            var lastConsumable: Purchase? = null
            val total = result.inapp.size + result.subs.size
            for (purchase in result.inapp + result.subs) {
                val sku = getSku(purchase)
                val active = purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                // Logged for every purchase, active or pending, together with the total count of
                // both lists.
                AnalyticsEvent.logInappReceived(total, purchase.purchaseTime, context, sku, active)
                if (!active) continue
                hasOwned = true
                acknowledge(purchase)
                if (result.subs.contains(purchase)) {
                    if (proSubs == null || purchase.purchaseTime > proSubs.purchaseTime) proSubs = purchase
                } else if (PRO_SKU == sku) {
                    proProduct = sku
                } else if (lastConsumable == null || purchase.purchaseTime > lastConsumable.purchaseTime) {
                    lastConsumable = purchase
                }
            }
            // Null when no active subscription is listed; updateSubscription then asks the server
            // about a stored token.
            updateSubscription(proSubs)
            // Pro when an active subscription or PRO_SKU is found, and the subscription's product
            // id is preferred. purchased is false, so the event fires only when pro was not set
            // before.
            setProState(proSubs != null || proProduct != null, proSubs?.let { getSku(it) } ?: proProduct, false)

            // done reaches onInventoryFinished. When a client exists, done is handed to
            // checkHistoryIfNeed, and the listener hears of the query only once done runs.
            val done = BillingAction(this, BillingAction.KIND_INVENTORY_LOADED, hasOwned, hadPro)
            val client = billingClient
            if (client == null) {
                done.run()
            } else {
                UserIdsSource.getInstance(context.applicationContext)
                    .checkHistoryIfNeed(client, lastConsumable, proSubs, done)
            }
        }
    }

    /**
     * Reached through BillingAction kind 0. The listener is always called on the main thread.
     */
    internal fun onInventoryFinished(hasOwnedProduct: Boolean, hadProBefore: Boolean) {
        runOnMain {
            // The listener hears one query; a restore sets a new one each time.
            val listener = inventoryListener
            inventoryListener = null
            listener?.onInventoryLoaded(hasOwnedProduct, hadProBefore)
        }
    }

    /**
     * Starts a flow for a one-time product; result is settled as purchased or not purchased when
     * the flow ends.
     */
    fun launchPurchaseFlow(
        activity: Activity, sku: String?, placement: String?, bannerId: String?,
        result: MutableLiveData<BillingActionResult>
    ) {
        launchFlow(activity, sku, BillingClient.ProductType.INAPP, placement, bannerId, result)
    }

    /**
     * Same as launchPurchaseFlow for a subscription product.
     */
    fun launchSubscriptionFlow(
        activity: Activity, sku: String?, placement: String?, bannerId: String?,
        result: MutableLiveData<BillingActionResult>
    ) {
        launchFlow(activity, sku, BillingClient.ProductType.SUBS, placement, bannerId, result)
    }

    private fun launchFlow(
        activity: Activity, sku: String?, type: String, placement: String?, bannerId: String?,
        result: MutableLiveData<BillingActionResult>
    ) {
        // flowStarting is set only from here until launchBilling clears it, so only the
        // preparation phase is guarded. A rejected call settles its own result at once.
        if (flowStarting) {
            Log.w(TAG, "A purchase flow is already starting; $sku ignored")
            BillingActionResult.setNotPurchased(result)
            return
        }
        if (sku.isNullOrEmpty()) {
            AnalyticsEvent.logInappRequestedFail(context, "Empty sku", sku)
            BillingActionResult.setNotPurchased(result)
            return
        }
        // Shared by all wrappers; the purchase analytics read the values of the latest flow.
        Companion.placement = placement
        Companion.bannerId = bannerId
        pendingResult = result
        pendingSku = sku
        pendingType = type
        setInProgress(true)
        // Queued until connected. No purchases query is run first.
        runBillingTask(false, Runnable { querySkuAndLaunch(activity, sku, type) })
    }

    private fun querySkuAndLaunch(activity: Activity, sku: String, type: String) {
        val client = billingClient
        if (client == null) {
            endPurchase(false)
            return
        }
        // The single-purchase cache is tried before the configured details. The type must match,
        // so a product known as in-app is queried again when asked for as a subscription.
        val known = skuDetailsCache[sku] ?: skuDetailsMap[sku]
        if (known != null && known.type == type) {
            launchBilling(activity, client, known)
            return
        }
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(Collections.singletonList(sku))
            .setType(type)
            .build()
        // The answer is moved to the main thread before it is handled.
        client.querySkuDetailsAsync(params) { result, list ->
            runOnMain { onPurchaseSkuDetails(activity, result, list) }
        }
    }

    private fun onPurchaseSkuDetails(activity: Activity, result: BillingResult, list: List<SkuDetails>?) {
        // When the wrapper's context is gone, no flow is launched and the result is settled as not
        // purchased.
        if (UtilsCommon.isContextDead(context)) {
            endPurchase(false)
            return
        }
        val client = billingClient
        val code = result.responseCode
        if (code == BillingClient.BillingResponseCode.OK && !list.isNullOrEmpty() && client != null) {
            // Only the first entry is used; it is kept for the next purchase of the same product.
            val details = list[0]
            skuDetailsCache[details.sku] = details
            launchBilling(activity, client, details)
        } else {
            // An empty answer means that the store doesn't know the product.
            failPurchase(
                if (code == BillingClient.BillingResponseCode.OK) BillingClient.BillingResponseCode.ITEM_UNAVAILABLE else code,
                result.debugMessage
            )
        }
    }

    /**
     * purchasing is set and flowStarting cleared before the launch. Play's answer then comes
     * through onPurchasesUpdated, or at once through a non-OK launch result.
     */
    private fun launchBilling(activity: Activity, client: BillingClient, details: SkuDetails) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(details).build()
        purchasing = true
        setInProgress(false)
        val launch = client.launchBillingFlow(activity, params)
        if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
            failPurchase(launch.responseCode, launch.debugMessage)
        }
    }

    /**
     * Play's callback for flow results and for purchases completed later. Handling is moved to the
     * main thread so pending state is touched from one thread.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        runOnMain {
            val code = result.responseCode
            when (code) {
                BillingClient.BillingResponseCode.OK -> onPurchased(purchases.orEmpty())
                // Settles the result as not purchased and posts the cancel event, without an error
                // dialog.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    AnalyticsEvent.logInappPurchasedFail(context, describeResponseCode(code), pendingSku)
                    endPurchase(false)
                    EventBus.getDefault().post(BillingCancelledEvent())
                }
                // The result counts as purchased; the forced query then sets the pro state from
                // what Play lists.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    // The product is the user's already: the inventory query restores it.
                    endPurchase(true)
                    queryInventoryAsync(true)
                }
                else -> failPurchase(code, result.debugMessage)
            }
        }
    }

    /**
     * The result counts as purchased when at least one purchase is PURCHASED. With only pending
     * ones it settles as not purchased.
     */
    private fun onPurchased(purchases: List<Purchase>) {
        var purchased = false
        for (purchase in purchases) {
            val sku = getSku(purchase)
            // A pending payment is no purchase yet; Play reports it again once it is paid.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                Log.i(TAG, "Purchase of $sku is pending")
                continue
            }
            purchased = true
            AnalyticsEvent.logInappPurchased(context, sku, purchase.purchaseTime, bannerId, placement)
            AnalyticsEvent.logInappTokenInfo(context, sku, purchase.purchaseToken, purchase.orderId)
            acknowledge(purchase)
            // Only pro products set the pro state here; other products are only acknowledged and
            // logged.
            if (isProProduct(sku)) {
                setProState(true, sku, true)
            }
        }
        // Settled before the forced query, so the caller hears the result without waiting for Play
        // again.
        endPurchase(purchased)
        // Brings the subscription state and the stored purchase ids up to date.
        queryInventoryAsync(true)
    }

    /**
     * Pro when the product is PRO_SKU, or is the subscription this flow asked for, or is among the
     * active subscription ids. Example: a subscription flow for a product missing from the
     * settings still counts, because it equals pendingSku with type SUBS.
     */
    private fun isProProduct(sku: String?): Boolean =
        PRO_SKU == sku || (pendingType == BillingClient.ProductType.SUBS && sku == pendingSku) ||
                Settings.getActiveSubscribeSkus(context).contains(sku)

    /**
     * Logs, records the failure, settles the result as not purchased and shows the error on the
     * wrapper's activity.
     */
    private fun failPurchase(code: Int, debugMessage: String?) {
        Log.w(TAG, "Purchase of $pendingSku failed: ${describeResponseCode(code)} $debugMessage")
        AnalyticsEvent.logInappPurchasedFail(context, describeResponseCode(code), pendingSku)
        endPurchase(false)
        showError(context.getString(R.string.inapp_error_purchasing, responseCodeToString(code)))
    }

    /**
     * Both flags are cleared even when no result is pending, so a late Play answer never leaves
     * the wrapper in a busy state.
     */
    private fun endPurchase(purchased: Boolean) {
        purchasing = false
        setInProgress(false)
        val result = pendingResult ?: return
        pendingResult = null
        if (purchased) {
            BillingActionResult.setPurchased(result)
        } else {
            BillingActionResult.setNotPurchased(result)
        }
    }

    /**
     * Public, so callers can clear or set the preparation guard that launchFlow checks.
     */
    fun setInProgress(inProgress: Boolean) {
        flowStarting = inProgress
    }

    /**
     * Shows the message on the wrapper's activity; closing it counts as a cancelled purchase.
     */
    fun showError(message: String) {
        // A wrapper built on a non-Activity context, such as the one refreshSkus makes, only logs
        // the message.
        val activity = context as? Activity
        if (activity == null || UtilsCommon.isContextDead(activity)) {
            Log.w(TAG, message)
            return
        }
        MaterialAlertDialogBuilder(activity, R.style.Theme_Photo_Styled_Dialog)
            .setMessage(message)
            .setNeutralButton(R.string.ok, null)
            .setOnDismissListener(BillingDismissListener(this))
            .show()
    }

    /**
     * Consumes the owned purchase of productId, then queries the inventory again.
     */
    internal fun consume(productId: String?) {
        // Reached through BillingAction kind 1. Only a PURCHASED entry of ownedPurchases with a
        // matching first product id can be consumed.
        val client = billingClient
        val purchase = ownedPurchases.firstOrNull {
            getSku(it) == productId && it.purchaseState == Purchase.PurchaseState.PURCHASED
        }
        // A missing client and a missing purchase are both reported as ITEM_NOT_OWNED, and nothing
        // is sent to Play.
        if (client == null || purchase == null) {
            val description = describeResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
            AnalyticsEvent.logInappConsumeResult(context, productId, null, bannerId, placement, false, description)
            Log.w(TAG, "$productId consume failed $description")
            return
        }
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // The answer is moved to the main thread.
        client.consumeAsync(params) { result, token ->
            runOnMain {
                val code = result.responseCode
                if (code == BillingClient.BillingResponseCode.OK) {
                    AnalyticsEvent.logInappConsumeResult(context, productId, token, bannerId, placement, true, null)
                    // A forced query follows, so ownedPurchases and the stored state stop listing
                    // the consumed purchase.
                    queryInventoryAsync(true)
                } else {
                    val description = describeResponseCode(code)
                    AnalyticsEvent.logInappConsumeResult(context, productId, token, bannerId, placement, false, description)
                    Log.w(TAG, "$productId consume failed $description")
                }
            }
        }
    }

    /**
     * Without a client nothing is sent; the next query that lists the purchase tries again.
     */
    private fun acknowledge(purchase: Purchase) {
        val client = billingClient ?: return
        val token = purchase.purchaseToken
        // The shared set keeps a second request for the same token from going out while one is
        // outstanding, across all wrappers.
        if (purchase.isAcknowledged || !acknowledging.add(token)) return
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        // The token is removed on every answer, so a failed acknowledge is retried when a later
        // query lists the purchase again.
        client.acknowledgePurchase(params) { result ->
            acknowledging.remove(token)
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "Acknowledge of ${getSku(purchase)} failed: ${describeResponseCode(result.responseCode)}")
            }
        }
    }

    /**
     * responseCode starts as OK and is overwritten once both queries have answered or the wait
     * timed out.
     */
    private class PurchasesResult(var responseCode: Int) {
        val inapp = ArrayList<Purchase>()
        val subs = ArrayList<Purchase>()
        val ok: Boolean
            get() = responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Queries the owned in-app products and subscriptions; onDone runs on the main thread once both
     * have answered, or with an error after a timeout.
     */
    private fun queryPurchases(onDone: (PurchasesResult) -> Unit) {
        // With no client, onDone runs at once on the caller's thread with SERVICE_DISCONNECTED.
        val client = billingClient
        if (client == null) {
            onDone(PurchasesResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED))
            return
        }
        val start = System.currentTimeMillis()
        // Counts the two queries; the wait below ends when it reaches zero or the timeout passes.
        val latch = CountDownLatch(2)
        val result = PurchasesResult(BillingClient.BillingResponseCode.OK)
        // answers and inappAnswers belong to the subscription and in-app queries respectively.
        // They are merged only on the main thread after the wait.
        val answers = ArrayList<BillingResult>(2)
        val inappAnswers = ArrayList<BillingResult>(1)
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            PurchaseQueryListener(start, inappAnswers, result.inapp, latch, 0)
        )
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            PurchaseQueryListener(start, answers, result.subs, latch, 1)
        )
        // The blocking wait runs on an IO thread, so the main thread is never held for the 30
        // seconds.
        GlobalScope.launch(Dispatchers.IO) {
            val answered = latch.await(PURCHASES_QUERY_TIMEOUT_S, TimeUnit.SECONDS)
            runOnMain {
                // In-app answers are appended after the subscription ones, and the first non-OK
                // code in that order becomes the result. Example: in-app OK and subscriptions
                // FEATURE_NOT_SUPPORTED give FEATURE_NOT_SUPPORTED.
                answers.addAll(inappAnswers)
                // A timeout gives ERROR even when one of the two queries has answered.
                result.responseCode = if (!answered) {
                    BillingClient.BillingResponseCode.ERROR
                } else {
                    answers.firstOrNull { it.responseCode != BillingClient.BillingResponseCode.OK }?.responseCode
                        ?: BillingClient.BillingResponseCode.OK
                }
                // A failed query leaves the previous ownedPurchases in place.
                if (result.ok) {
                    ownedPurchases = result.inapp + result.subs
                }
                onDone(result)
            }
        }
    }

    /**
     * Loads the store details of the configured products and publishes their prices.
     */
    private fun querySkuDetails(onDone: Runnable?) {
        // Without a client, onDone still runs at once, so refreshSkus ends its connection either
        // way.
        val client = billingClient
        if (client == null) {
            onDone?.run()
            return
        }
        val subsSkus = Settings.getActiveSubscribeSkus(context)
        // PRO_SKU is always asked for with the in-app products, even when the settings leave it
        // out.
        val inappSkus = ArrayList(Settings.getActiveConsumableSkus(context))
        if (!inappSkus.contains(PRO_SKU)) {
            inappSkus.add(PRO_SKU)
        }
        // Example: 3 subscription ids and 2 in-app ids make 5.
        retryCount = subsSkus.size + inappSkus.size
        val found = ArrayList<SkuDetails>(retryCount)
        var anyAnswered = false
        // Counts the queries still unanswered: 1 when there are no subscription ids, since only
        // the in-app query is sent.
        var remaining = if (subsSkus.isEmpty()) 1 else 2
        val listener = SkuDetailsResponseListener { result, list ->
            runOnMain {
                val code = result.responseCode
                if (code == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "onSkuDetailsResponse: $code ${result.debugMessage}")
                    // Set by any OK answer. When both queries fail, nothing is published and
                    // skuDetailsMap is left as it was.
                    anyAnswered = true
                    if (list != null) found.addAll(list)
                } else {
                    Log.e(TAG, "onSkuDetailsResponse: $code ${result.debugMessage}")
                }
                remaining--
                if (remaining == 0) {
                    if (anyAnswered) {
                        // A sorted map, so the published JSON lists products in id order.
                        val details = TreeMap<String, SkuDetailsLite>()
                        for (item in found) {
                            details[item.sku] = SkuDetailsLite(item)
                            skuDetailsMap[item.sku] = item
                        }
                        // A shortfall is only logged. Example: 5 expected and 4 returned publishes
                        // the 4 found.
                        if (details.size != retryCount) {
                            Log.e(TAG, "onSkuDetailsResponse: Expected $retryCount, Found ${details.size} SkuDetails")
                        }
                        publishSkuDetails(details)
                    }
                    // Runs once both answers are in, whether or not anything was published.
                    onDone?.run()
                }
            }
        }
        if (subsSkus.isNotEmpty()) {
            client.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(ArrayList(subsSkus)).setType(BillingClient.ProductType.SUBS).build(),
                listener
            )
        }
        client.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder().setSkusList(inappSkus).setType(BillingClient.ProductType.INAPP).build(),
            listener
        )
    }

    /**
     * Reads the store's country once per process.
     */
    private fun loadCountry(client: BillingClient) {
        // countryLoaded is set only after a non-empty country is read, so a failed read is tried
        // again at the next setup.
        if (countryLoaded) return
        val appContext = context.applicationContext
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { result, config ->
            val country = config?.countryCode
            Log.i(TAG, "getBillingConfigAsync PlayCountry=$country; responseCode=${result.responseCode}; debugMessage=${result.debugMessage}")
            if (result.responseCode == BillingClient.BillingResponseCode.OK && !TextUtils.isEmpty(country)) {
                AnalyticsDeviceInfo.setSystemCountry(appContext, country)
                countryLoaded = true
            }
        }
    }

    /**
     * The preference and the flow change only when the value changes. The event below is decided
     * separately.
     */
    private fun setProState(pro: Boolean, productId: String?, purchased: Boolean) {
        val wasPro = loadProState(context)
        if (wasPro != pro) {
            prefs(context).edit().putBoolean(KEY_PRO, pro).apply()
            updateProLiveData(pro)
        }
        // A purchase, or pro found again by a query (a restore), is announced once.
        if (pro && (purchased || !wasPro)) {
            // Sticky, so a subscriber registered later still receives it. purchased and its
            // negation are passed along with the product id.
            EventBus.getDefault().postSticky(ProVersionJustBoughtEvent(productId, purchased, !purchased))
        }
    }

    /**
     * Keeps the subscription that Play lists as the last known one; the purchases server tells its
     * state.
     */
    private fun updateSubscription(purchase: Purchase?) {
        // The stored sku and token feed checkSubscription.
        val appContext = context.applicationContext
        if (purchase != null) {
            val sku = getSku(purchase)
            val token = purchase.purchaseToken
            // A token not seen before is saved as active, and the check time is reset so the
            // server is asked right away.
            if (token != SubscriptionState.getToken(appContext)) {
                AnalyticsEvent.logLastSubscriptionFound(appContext, sku, token)
                SubscriptionState.save(appContext, sku, token, SubscriptionState.STATE_ACTIVE, null, null)
                subscriptionCheckTime = 0L
            }
            // Throttled to one check per hour unless the time was just reset above.
            checkSubscription(appContext)
        } else if (!SubscriptionState.getToken(appContext).isNullOrEmpty()) {
            // No longer listed by Play: on hold, paused or expired, as the server tells.
            checkSubscription(appContext)
        }
    }

    /**
     * Shared by all wrappers in the process.
     */
    companion object {
        private const val TAG = "BillingWrapper"

        const val DEBUG = false

        /**
         * The one-time product that gives pro for good.
         */
        const val PRO_SKU = "ultimate_pro"

        /**
         * Preference file and key of the pro flag read by loadProState.
         */
        private const val PREFS_NAME = "BillingWrapper"
        private const val KEY_PRO = "has_pro"
        /**
         * 30 minutes between unforced inventory queries, 1 hour between server checks, and 30
         * seconds to wait for both purchase queries.
         */
        private val INVENTORY_QUERY_INTERVAL_MS = TimeUnit.MINUTES.toMillis(30)
        private val SUBSCRIPTION_CHECK_INTERVAL_MS = TimeUnit.HOURS.toMillis(1)
        private const val PURCHASES_QUERY_TIMEOUT_S = 30L

        // paymentState values of the purchases server
        private const val PAYMENT_PENDING = 0
        /**
         * Compared against the server's paymentState in stateOf and checkSubscription.
         */
        private const val PAYMENT_FREE_TRIAL = 2

        /**
         * Set once the store's country has been read.
         */
        @JvmField
        var countryLoaded = false

        /**
         * Banner and placement of the last purchase flow, for analytics.
         */
        @JvmField
        var bannerId: String? = null

        /**
         * See bannerId above.
         */
        @JvmField
        var placement: String? = null

        /**
         * Store details of the configured products, by product id.
         */
        @JvmField
        val skuDetailsMap: MutableMap<String, SkuDetails> = ConcurrentHashMap()

        /**
         * Store details fetched for single purchases, by product id.
         */
        @JvmField
        val skuDetailsCache: MutableMap<String, SkuDetails> = ConcurrentHashMap()

        /**
         * The published product details as JSON: an object of SkuDetailsLite by product id.
         */
        @JvmField
        val skuDetailsJsonLiveData = MutableLiveData<String>()

        /**
         * Time of the last inventory query; zero makes the next one run at once.
         */
        @JvmField
        @Volatile
        var lastInventoryQueryMillis = 0L

        /**
         * Reads and writes the same value as lastInventoryQueryMillis; setting zero makes the next
         * unforced query run.
         */
        var lastInventoryQueryTime: Long
            get() = lastInventoryQueryMillis
            set(value) {
                lastInventoryQueryMillis = value
            }

        /**
         * Time of the last subscription check with the purchases server; zero makes the next one
         * run at once.
         */
        @JvmField
        @Volatile
        var subscriptionCheckTime = 0L

        /**
         * Reads and writes subscriptionCheckTime; setting zero lets the next check run at once.
         */
        var lastUpdateTime: Long
            get() = subscriptionCheckTime
            set(value) {
                subscriptionCheckTime = value
            }

        /**
         * tryEmit never suspends: with one extra slot and DROP_OLDEST, a slow collector gets the
         * latest value. With no collector, emissions are lost, since nothing is replayed.
         */
        private val proEvents = MutableSharedFlow<Boolean>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

        /**
         * Emits the pro state whenever it changes.
         */
        val eventFlow: SharedFlow<Boolean> = proEvents.asSharedFlow()

        /**
         * Null until the first emission, so the first call always emits whatever it is given.
         */
        @Volatile
        private var publishedPro: Boolean? = null

        /**
         * Tokens with an acknowledge request in flight; synchronized because acknowledge answers
         * are not moved to the main thread.
         */
        private val acknowledging: MutableSet<String> = Collections.synchronizedSet(HashSet())

        private val gson = Gson()

        /**
         * The private preference file that holds the pro flag.
         */
        private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Whether the user has pro, as the last purchases reported by Play said.
         */
        @JvmStatic
        fun loadProState(context: Context): Boolean = prefs(context).getBoolean(KEY_PRO, false)

        /**
         * Same value as loadProState.
         */
        @JvmStatic
        fun isPro(context: Context): Boolean = loadProState(context)

        /**
         * Emits only when the value differs from the last one emitted, not from the stored
         * preference.
         */
        @JvmStatic
        fun updateProLiveData(isPro: Boolean) {
            if (publishedPro != isPro) {
                publishedPro = isPro
                proEvents.tryEmit(isPro)
            }
        }

        /**
         * The first product id of the purchase, or null when it lists none.
         */
        @JvmStatic
        fun getSku(purchase: Purchase): String? = purchase.products.firstOrNull()

        /**
         * Null publishes an empty object.
         */
        @JvmStatic
        fun publishSkuDetails(details: Map<String, SkuDetailsLite>?) {
            // postValue can be called from any thread; the LiveData takes the value on the main
            // thread.
            skuDetailsJsonLiveData.postValue(gson.toJson(details ?: emptyMap<String, SkuDetailsLite>()))
        }

        /**
         * The configured products changed: their details are loaded again over a connection of
         * their own.
         */
        @JvmStatic
        fun refreshSkus(context: Context) {
            // Clearing both maps makes purchase flows query details again, and lets the next setup
            // with inventory reload the configured products.
            skuDetailsMap.clear()
            skuDetailsCache.clear()
            val appContext = context.applicationContext
            // The wrapper is created on the main thread. Its connection ends once details are
            // loaded, and returning true on failure keeps any dialog away; onSetupResult ends a
            // failed client itself.
            Handler(Looper.getMainLooper()).post {
                BillingWrapper(appContext, false, object : OnSetupFinishedListener {
                    override fun onSetupFinished(billingWrapper: BillingWrapper) {
                        billingWrapper.querySkuDetails(Runnable { billingWrapper.endConnection() })
                    }

                    override fun onSetupFailed(message: String): Boolean = true
                }, null)
            }
        }

        /**
         * Asks the purchases server how the trial subscription stands (cancelled, converted, ...).
         */
        @JvmStatic
        fun checkTrial(context: Context) {
            // Uses the application context; the same hourly throttle applies.
            checkSubscription(context.applicationContext)
        }

        /**
         * Needs both a stored sku and a token. The time is set before the request, so a failed
         * request is not retried within the hour. Example: a check at minute 0 makes a call at
         * minute 40 return, and one at minute 61 run.
         */
        private fun checkSubscription(context: Context) {
            val sku = SubscriptionState.getSku(context)
            val token = SubscriptionState.getToken(context)
            if (sku.isNullOrEmpty() || token.isNullOrEmpty()) return
            val now = System.currentTimeMillis()
            if (now - subscriptionCheckTime < SUBSCRIPTION_CHECK_INTERVAL_MS) return
            subscriptionCheckTime = now
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // A blocking call, which is why it runs on the IO dispatcher.
                    val response = PurchaseClient.getClient(context).subscriptions(context.packageName, sku, token).execute()
                    val info = response.body()
                    when {
                        // Only a successful answer with a body sets the state from the server
                        // data.
                        response.isSuccessful && info != null -> {
                            val state = stateOf(info, System.currentTimeMillis())
                            SubscriptionState.save(
                                context, sku, token, state,
                                info.paymentState == PAYMENT_FREE_TRIAL, cancelReasonOf(info.cancelReason)
                            )
                            AnalyticsEvent.logLastSubscriptionReceived(context, sku, token, state, true)
                        }
                        // Expired: the state is saved as expired, and the trial flag and reason
                        // stored earlier are kept.
                        response.code() == PurchaseAPI.ERROR_CODE_EXPIRED -> {
                            SubscriptionState.save(
                                context, sku, token, SubscriptionState.STATE_EXPIRED,
                                SubscriptionState.getLastSubsState(context)?.isTrial, SubscriptionState.getReason(context)
                            )
                            AnalyticsEvent.logLastSubscriptionReceived(context, sku, token, SubscriptionState.STATE_EXPIRED, true)
                        }
                        // The stored subscription is forgotten, so updateSubscription stops
                        // checking until Play lists a subscription again.
                        response.code() == PurchaseAPI.ERROR_CODE_NOT_FOUND || response.code() == PurchaseAPI.ERROR_CODE_NOT_MATCH -> {
                            SubscriptionState.clear(context)
                            AnalyticsEvent.logLastSubscriptionForgotten(context, sku, token, response.code().toString())
                        }
                        else -> AnalyticsEvent.logLastSubscriptionReceived(context, sku, token, null, false)
                    }
                } catch (e: Throwable) {
                    // A network or parsing failure leaves the stored state as it was and is
                    // recorded as a failed check.
                    Log.w(TAG, "Subscription check failed", e)
                    AnalyticsEvent.logLastSubscriptionReceived(context, sku, token, null, false)
                }
            }
        }

        /**
         * A missing expiry counts as zero, that is, already past. Example: a past expiry with
         * payment pending gives on hold; a future one gives in grace; autoRenewing false gives
         * cancelled; null autoRenewing falls through to active.
         */
        private fun stateOf(info: PurchaseAPI.PurchaseInfo, now: Long): String {
            val expiry = info.expiryTimeMillis ?: 0L
            val paymentPending = info.paymentState == PAYMENT_PENDING
            return when {
                expiry <= now -> if (paymentPending) SubscriptionState.STATE_ON_HOLD else SubscriptionState.STATE_EXPIRED
                paymentPending -> SubscriptionState.STATE_IN_GRACE
                info.autoRenewing == false -> SubscriptionState.STATE_CANCELLED
                else -> SubscriptionState.STATE_ACTIVE
            }
        }

        /**
         * Any other value, null included, gives null, and that is saved as the reason.
         */
        private fun cancelReasonOf(reason: Int?): String? = when (reason) {
            0 -> "user"
            1 -> "system"
            2 -> "replaced"
            3 -> "developer"
            else -> null
        }

        /**
         * Codes not listed come out as their number in digits.
         */
        @JvmStatic
        fun responseCodeToString(code: Int): String = when (code) {
            BillingClient.BillingResponseCode.OK -> "OK"
            BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
            BillingClient.BillingResponseCode.ERROR -> "ERROR"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
            BillingClient.BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR"
            else -> code.toString()
        }

        /**
         * The code's name with its number, for logs and analytics.
         */
        @JvmStatic
        fun describeResponseCode(code: Int): String = "${responseCodeToString(code)} ($code)"

        /**
         * On the main thread the action runs at once, inside the caller. From any other thread it
         * is posted and runs later.
         */
        private fun runOnMain(action: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action()
            } else {
                Handler(Looper.getMainLooper()).post(action)
            }
        }
    }
}
