/*
 * Holds a placeholder constant and a helper that reports a promo failure to crash analytics.
 */
package com.norvenia.photolab.utils

import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.utils.analytics.AnalyticsUtils

class LoadingPromo {

    init {
        throw NullPointerException()
    }

    companion object {

        @JvmField
        val placeholder: Int = 0

        private val TAG = KtUtils.getTag(LoadingPromo::class)

        fun logPromoFailure(activity: BaseActivity, promo: LoadingPromo) {
            // Nothing is recorded once the activity is finished; otherwise a new exception is
            // created and sent to AnalyticsUtils as a crash record.
            if (!Utils.isActivityFinished(activity)) {
                try {
                    throw NullPointerException()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    AnalyticsUtils.recordCrash(activity, null, e)
                }
            }
        }
    }
}
