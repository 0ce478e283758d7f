/*
 * Runs a delayed check on the IO dispatcher after the app may have closed. After two seconds it
 * asks AnalyticsWrapper whether the close delay has passed; if so, it posts a background-entry
 * event to the main thread and clears the remembered screen. It then stops OnTerminateAppService
 * when the analytics provider no longer needs it and the app is not in the foreground.
 */
package com.norvenia.photolab.utils.analytics

import android.content.Context
import android.content.Intent
import com.norvenia.photolab.services.OnTerminateAppService
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OnShutdownJob {

    companion object {

        private val TAG = KtUtils.tagOf(OnShutdownJob::class)

        // Waits a moment, then reports the app going to background and stops the terminate service if it is no longer needed
        fun launchIO(context: Context) {
            GlobalScope.launch(Dispatchers.IO) {
                delay(2000L)
                if(!isActive)
                    return@launch

                val analyticsWrapper = AnalyticsWrapper.getInstance(context)

                // Nothing is logged or stopped unless the wrapper reports that its close delay has
                // passed.
                if(!analyticsWrapper.isPastCloseDelay()) {
                    return@launch
                }

                if(!isActive)
                    return@launch

                // Logging and clearing lastClosedScreen happen on Main, so the service check below
                // does not wait for them.
                GlobalScope.launch(Dispatchers.Main) {
                    AnalyticsEvent.logAppEnterBackground(analyticsWrapper.appContext, analyticsWrapper.lastClosedScreen, null, true)
                    analyticsWrapper.lastClosedScreen = null
                }

                if(!analyticsWrapper.analyticProvider.needsTerminateService(true)) {
                    if(!UtilsCommon.isAppInForeground(context, false)) {
                        context.stopService(Intent(context, OnTerminateAppService::class.java))
                    }
                }
            }
        }

    }

}
