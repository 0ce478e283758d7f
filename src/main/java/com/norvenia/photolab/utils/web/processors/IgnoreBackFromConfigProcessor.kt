/*
 * Lets a web banner swallow back presses when settings enable this for its placement, up to a
 * configured count within a burst of presses. The init block attaches the back listener only
 * between onStart and onStop. Each handled press updates the burst count and logs an event. It
 * then either consumes the press or logs a close and lets the press through.
 */
package com.norvenia.photolab.utils.web.processors

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener
import com.norvenia.stickers.utils.UtilsCommon

class IgnoreBackFromConfigProcessor(
    private val activity: ActivityOrFragment,
    private val placement: String,
    private val bannerIdSource: (() -> String?)?
) : WebActionProcessor, OnBackPressedListener {
    private var lastBackTime = 0L
    private var backPressCount = 0

    init {
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                this@IgnoreBackFromConfigProcessor.activity.addBackPressedListener(this@IgnoreBackFromConfigProcessor)
            }

            override fun onStop(owner: LifecycleOwner) {
                this@IgnoreBackFromConfigProcessor.activity.removeBackPressedListener(this@IgnoreBackFromConfigProcessor)
            }
        })
    }

    override fun onBackPressed(forceLastFragment: Boolean): Boolean {
        // A null or destroyed context lets the press through, because the let result is compared
        // with true.
        return activity.getContext()?.let { context ->
            if (UtilsCommon.isDestroyed(context)) return@let false
            if (Settings.isIgnoreBackWebBanner(context, placement)) {
                val time = SystemClock.uptimeMillis()
                // Presses more than 10000 ms apart restart the burst at 1. With ignoreBackCount 2,
                // presses 1 and 2 are consumed, and press 3 sets the limit flag and passes
                // through.
                backPressCount = if (time - lastBackTime > 10000) {
                    1
                } else {
                    backPressCount + 1
                }
                lastBackTime = time

                val ignoreBackCount = Settings.getIgnoreBackCount(context)
                if (!ignoreBackLimitReached && ignoreBackCount > 0 && backPressCount > ignoreBackCount) {
                    ignoreBackLimitReached = true
                }
                // When ignoreBackCount is 0 or less the flag is never set, and every press is
                // consumed.
                val ignored = !(ignoreBackCount > 0 && ignoreBackLimitReached)
                AnalyticsEvent.wvIgnoreBack(context, ignored, backPressCount, bannerIdSource?.invoke(), placement)
                if (ignored) return@let true
            }
            AnalyticsEvent.logWvClose(context, bannerIdSource?.invoke(), placement)
            return@let false
        } == true
    }

    companion object {
        /**
         * Shared by every instance in the process, so once any banner reaches its limit, later
         * presses on all banners pass through while the count is positive.
         */
        private var ignoreBackLimitReached = false
        private val tag = KtUtils.tagOf(IgnoreBackFromConfigProcessor::class)
    }
}
