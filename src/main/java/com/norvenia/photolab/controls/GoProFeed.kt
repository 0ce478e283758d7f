package com.norvenia.photolab.controls

import android.graphics.Color
import com.informe.barbify.R

class GoProFeed {
    companion object {
        val styles = arrayOf(
                Style(bgDrawableRes = R.drawable.gopro_feed_bg_stroke),
                Style(bgDrawableRes = R.drawable.gopro_feed_bg_gradient),
                Style(bgTint = 0xFF05B0FF.toInt()),
        )

        /**
         * Shared by all instances; stays 0 until something records a showing.
         */
        var lastShownTime = 0L
    }

    data class Style(val tint: Int = Color.WHITE,
                     val bgTint: Int? = null,
                     val bgDrawableRes: Int? = null,
                     val isThemeBg: Boolean = false)
}
