/*
 * Supplies a video poster when WebView's default gives none: a 1×1 ARGB bitmap is created on first
 * need and cached, so the non-null return type holds.
 */
package com.norvenia.photolab.utils.web

import android.graphics.Bitmap

open class FixVideoPosterWebChromeClient(TAG: String) : LoggingWebChromeClient(TAG) {

    private var defaultVideoPoster: Bitmap? = null

    override fun getDefaultVideoPoster(): Bitmap {
        val bitmap: Bitmap? = super.getDefaultVideoPoster()
        if (bitmap != null) {
            return bitmap
        }
        if (defaultVideoPoster == null) {
            defaultVideoPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        return defaultVideoPoster!!
    }

}
