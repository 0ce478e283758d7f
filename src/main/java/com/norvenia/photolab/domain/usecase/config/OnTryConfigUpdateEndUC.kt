/*
 * Runs once per instance when a config update attempt ends, then on a background coroutine
 * preloads web tab content and afterwards enqueues the banner preloader.
 */
package com.norvenia.photolab.domain.usecase.config

import android.content.Context

import com.norvenia.photolab.domain.usecase.web.PreloadWebTabsUC
import com.norvenia.photolab.services.WebBannerPreloaderService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OnTryConfigUpdateEndUC(private val context: Context, private val preloadWebTabsUC: PreloadWebTabsUC) {
    @Volatile
    var invoked = false

    operator fun invoke() {
        if (!invoked) {
            invoked = true
            GlobalScope.launch(Dispatchers.Default) {
                //preload web tabs content
                preloadWebTabsUC.preloadTabs()

                //preload banners
                if (!WebBannerPreloaderService.running.getAndSet(true)) {
                    // Reached only when this call switched the running flag from false to true, so
                    // concurrent callers enqueue the service once.
                    WebBannerPreloaderService.enqueue(context, null)
                }
            }
        }
    }
}
