/*
 * Shows an intro screen whose Get Started button hands control back to the hosting
 * SdKeyboardActivity, and inflates a web view from a stub to load a landing page with device
 * parameters appended. The web view is stored in the field only after setup succeeds, so pause,
 * resume and destroy act on it only when it exists. A failure while inflating or loading is
 * printed, and the screen is left without a web view.
 */
package com.norvenia.photolab.sdkeyboard.fragments

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.webkit.WebSettings
import com.informe.barbify.R
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.stickers.utils.UtilsCommon

internal class KbdIntroFragment : ToolbarFragment() {
    private var webView: WebViewEx? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sd_kbd_intro_fragment, container, false)

    override fun onDestroy() {
        super.onDestroy()
        // The field is cleared before destroy, so later calls see null even if destroy throws;
        // such an error is recorded rather than crashing the fragment.
        val webView = this.webView
        this.webView = null
        try {
            webView?.destroy()
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, t)
        }
    }

    override fun onPause() {
        super.onPause()
        webView?.safePause()
    }

    override fun onResume() {
        super.onResume()
        webView?.safeResume()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast runs outside the try, so a host other than SdKeyboardActivity throws a
        // ClassCastException here.
        val sdKeyboardActivity = requireActivity() as SdKeyboardActivity
        view.findViewById<View>(R.id.btnGetStarted)
            .setOnClickListener { sdKeyboardActivity.onGetStartedClick(this) }

        try {
            val webView = view.findViewById<ViewStub>(R.id.webViewStub)!!.inflate() as WebViewEx
            webView.apply {
                // Color 0 is fully transparent, so the layout behind shows through until the page
                // draws.
                setBackgroundColor(0)
                Utils.configureWebSettings(settings)
                settings.domStorageEnabled = true
                // Compatibility mode lets a secure page load some insecure subresources, as
                // WebSettings defines.
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                val deviceInfo = AnalyticsDeviceInfo.getInstance(sdKeyboardActivity, null)
                val url = Uri.parse("https://keyboard-landing.example/landing").buildUpon()
                // The parameters must be added to the builder before toString below, or the loaded
                // URL would lack them.
                deviceInfo.appendParams(sdKeyboardActivity, url)
                loadUrl(url.toString())
            }
            this.webView = webView
        } catch (tr: Throwable) {
            tr.printStackTrace()
        }
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag("KbdIntroFragment")
    }
}
