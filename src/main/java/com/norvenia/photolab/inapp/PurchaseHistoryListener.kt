/*
 * Collects purchase tokens from two asynchronous purchase-history queries and reports them through
 * the callback. The first type to arrive starts a 10-second main-thread timer that reports the
 * tokens so far with false. The second distinct type cancels that timer and reports everything
 * with true. If the second type arrives only after the timeout, the callback runs again.
 */
package com.norvenia.photolab.inapp

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.PurchaseHistoryRecord
import com.norvenia.stickers.utils.UtilsCommon

class PurchaseHistoryListener(
        private val callback: (List<String>, Boolean) -> Unit
) {

    private val receivedTypes = HashSet<String>(2)
    private val purchaseIds = ArrayList<String>()
    var handler: Handler? = null
    private val saveRunnable: () -> Unit = {
        handler?.removeCallbacks(saveTask)
        callback.invoke(purchaseIds, false)
    }

    // Single instance, so removeCallbacks() matches the posted callback
    private val saveTask = Runnable { saveRunnable() }

    fun addHistoryRecords(type: String, records: List<PurchaseHistoryRecord>?) {
        if (!UtilsCommon.isEmpty(records)) {
            purchaseIds.addAll(records!!.map { it.purchaseToken })
        }
        // The set counts distinct types, so a repeated type never triggers the final report.
        receivedTypes.add(type)
        when {
            receivedTypes.size > 1 -> {
                handler?.removeCallbacks(saveTask)
                callback.invoke(purchaseIds, true)
            }
            else -> {
                // Report what was received if the second history type doesn't arrive in time
                handler = Handler(Looper.getMainLooper())
                // The Boolean passed to the callback tells whether both history types were
                // received.
                handler?.postDelayed(saveTask, 10 * 1000L)
            }
        }
    }
}
