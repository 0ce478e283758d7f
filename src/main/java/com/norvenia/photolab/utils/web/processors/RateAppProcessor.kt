/*
 * Handles the "rateApp" action by starting the Google Play in-app review flow. If the URL names a
 * valid JavaScript callback, the review state is reported back to the page through that callback.
 * Any failure while starting the flow is logged and recorded. The action is still treated as
 * handled.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.google.android.play.core.review.ReviewManagerFactory
import com.norvenia.photolab.fragments.MultiCallback2
import com.norvenia.photolab.fragments.RateUsDialogFragment
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback
import java.util.Locale

class RateAppProcessor(
    private val activityOrFragment: ActivityOrFragment,
    private val callback: WebActionCallback
) : WebUrlActionProcessor {

    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
        if ("rateApp" != action) {
            return false
        }

        val context = activityOrFragment.requireActivity()

        val func = uri.getQueryParameter("func")
        // The state callback is built only when "func" passes isCallbackName; otherwise null is
        // passed on and the page gets no state. For example, func "onRate" with a state ordinal of
        // 2 evaluates "onRate(2)".
        val stateCallback = if (!WebActionCallback.isCallbackName(func)) {
            null
        } else {
            RateUsDialogFragment.GoogleReviewStateCallback { state ->
                callback.evaluateJs(
                    String.format(
                        Locale.US,
                        func + "(%d)",
                        state.ordinal
                    )
                )
            }
        }

        Log.i(RateUsDialogFragment.TAG, "try to show Google Play dialog")

        try {
            // Falls back to the activity itself when it has no application context.
            val appContext = context.applicationContext ?: context
            val manager = ReviewManagerFactory.create(appContext)
            val request = manager.requestReviewFlow()
            // The completion listener gets the activity, the optional state callback and the same
            // manager that issued the request.
            request.addOnCompleteListener(
                MultiCallback2(
                    context,
                    4,
                    stateCallback,
                    manager
                )
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, e)
            return true
        }

        return true
    }
}
