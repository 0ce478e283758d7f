/*
 * Ignores the placement content it receives and loads a web banner page instead. The URL is built
 * from the base URL in settings, then the device analytics parameters, then the path segments `id`
 * and the `banner_id` intent extra.
 */
package com.norvenia.photolab.activities

import android.net.Uri
import android.text.TextUtils
import com.norvenia.photolab.domain.model.placement.PlacementContent
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
open class WebBannerTestActivity : Hilt_WebBannerTestActivity() {

    companion object {
        private val TAG = KtUtils.tagOf(WebBannerTestActivity::class)
    }

    final override fun showPlacementContent(content: PlacementContent?) {
        val bannerId = intent.getStringExtra("banner_id")

        val webProBannerBaseUrl =
            Settings.getWebProBannerBaseUrl(this)
        // With no base URL configured, nothing is loaded and the web view stays as it was.
        if (TextUtils.isEmpty(webProBannerBaseUrl)) {
            return
        }

        val info = AnalyticsDeviceInfo.getInstance(this, null)
        val uriBuilder = Uri.parse(webProBannerBaseUrl).buildUpon()
        // The device parameters are appended before the id path is added.
        info.appendParams(this, uriBuilder)
        uriBuilder.appendPath("id").appendPath(bannerId)

        val uri = uriBuilder.toString()

        webView?.loadUrl(uri)
    }

}
