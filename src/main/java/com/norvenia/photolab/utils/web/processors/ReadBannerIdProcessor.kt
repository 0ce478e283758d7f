/*
 * Reads a banner id from the loaded page. On creation the processor registers itself as a
 * page-finished listener on the client. When a matching page finishes, it calls the page's
 * getBannerId() function. The script's result comes back through onReceiveValue, which strips
 * surrounding quotes and delivers the id to bannerIdCallback on the UI.
 */
package com.norvenia.photolab.utils.web.processors

import android.webkit.ValueCallback
import com.norvenia.photolab.utils.isNotBlank
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.client.BaseWebViewClient

class ReadBannerIdProcessor(
    private val activityOrFragment: ActivityOrFragment,
    client: BaseWebViewClient,
    private val callback: WebActionCallback,
    private val bannerIdSupplier: (() -> String)?,
    val bannerIdCallback: (bannerId: String) -> Unit
) : WebActionProcessor, BaseWebViewClient.OnPageFinishedListener, ValueCallback<String> {

    init {
        // The contains check keeps this instance from being added twice, so a page finish triggers
        // one script call per instance.
        with(client.pageFinishedListeners) {
            if (!contains(this@ReadBannerIdProcessor)) {
                add(this@ReadBannerIdProcessor)
            }
        }
    }

    override fun onPageFinished(url: String) {
        // Request the banner id when no expected url is given or the finished page matches it
        if (bannerIdSupplier?.invoke()?.equals(url) != false) {
            val script = "getBannerId" + "();"
            callback.jsController.callJs(script, this@ReadBannerIdProcessor)
        }
    }

    /**
     * Blank results are ignored, so bannerIdCallback runs only for a non-blank value.
     */
    override fun onReceiveValue(value: String) {
        if (value.isNotBlank()) {
            // Quotes are stripped only when the value is longer than 2 characters. For example,
            // "\"abc\"" becomes abc, while a bare pair of quotes is passed on unchanged.
            val adId = if (value.startsWith('"') && value.endsWith('"') && value.length > 2) {
                value.substring(1, value.length - 1)
            } else {
                value
            }

            activityOrFragment.launchUi { bannerIdCallback(adId) }
        }
    }
}
