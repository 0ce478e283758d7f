package com.norvenia.photolab.models

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * The outcome of a purchase started from a screen or a web page: purchased or not.
 */
class BillingActionResult(val purchased: Boolean) {

    override fun toString(): String = "BillingActionResult(purchased=$purchased)"

    companion object {

        fun setPurchased(result: MutableLiveData<BillingActionResult>): MutableLiveData<BillingActionResult> =
            set(result, true)

        fun setNotPurchased(result: MutableLiveData<BillingActionResult>): MutableLiveData<BillingActionResult> =
            set(result, false)

        /**
         * Set at once on the main thread, posted from any other; the same LiveData is returned so
         * callers can hand it on.
         */
        private fun set(result: MutableLiveData<BillingActionResult>, purchased: Boolean): MutableLiveData<BillingActionResult> {
            val value = BillingActionResult(purchased)
            if (Looper.myLooper() == Looper.getMainLooper()) {
                result.value = value
            } else {
                result.postValue(value)
            }
            return result
        }
    }
}
