package com.norvenia.analytics.vmanalytics

import android.util.Log
import kotlin.math.max

class AnalyticsLimitPolicy {

    companion object {
        private val TAG = "AnalyticsLimitPolicy"

        /** Maximum number of chars in long strings */
        @JvmStatic
        var valueMaxLength: Int = 5000

        /** Maximum request length in chars */
        @JvmStatic
        var requestMaxLength: Int = 6000

        /** Try to decrease analytics request limits and return true if shrunk */
        @JvmStatic
        fun decreaseLimits(): Boolean {
            val canDecreaseRequest = requestMaxLength > 512
            val canDecreaseValue = valueMaxLength > 256

            // Both limits drop by 1000 while either can, down to floors of 512 and 256. From
            // 6000/5000 the steps are 5000/4000, then 4000/3000, and six calls reach 512/256. The
            // seventh call returns false.
            if (canDecreaseRequest || canDecreaseValue) {
                requestMaxLength = max(requestMaxLength - 1000, 512)
                valueMaxLength = max(valueMaxLength - 1000, 256)

                Log.i(
                    TAG, "DecreaseLimits: REQUEST_MAX_LEN=" + requestMaxLength
                            + ", VALUE_MAX_LEN=" + valueMaxLength + ", "
                )
            } else {
                return false
            }

            return true
        }
    }
}
