/*
 * A WebView with wrappers for destroy, pause and resume that catch any Throwable, print it and
 * record it through AnalyticsUtils instead of rethrowing.
 */
package com.norvenia.photolab.controls.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.norvenia.photolab.utils.analytics.AnalyticsUtils

class WebViewEx : WebView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    fun safeDestroy() {
        try {
            // Goes to WebView's destroy directly, skipping this class's own override.
            super.destroy()
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, t)
        }
    }

    fun safePause() {
        try {
            // A throw here is reported rather than propagated, so lifecycle callers carry on.
            onPause()
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, t)
        }
    }

    fun safeResume() {
        try {
            onResume()
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, t)
        }
    }

    override fun destroy() {
        super.destroy()
    }
}
