/*
 * Stacks ViewPager2 pages vertically: the current page and those before it shrink and fade as they
 * slide down, and later pages stay untransformed.
 */
package com.norvenia.photolab.sdkeyboard.utils

import android.os.Build
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.max

class VerticalStackTransformer(private val stackOffset: Float) :
    ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // isPivotSet exists only from API 28, and the short-circuit skips it below that, so those
        // versions always pin the pivot to top centre.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !page.isPivotSet()) {
            page.pivotX = (page.width / 2).toFloat()
            page.pivotY = 0f
        }

        if (position <= 0f) {
            // At position -1 the page scales to 0.88, moves down by height minus stackOffset and
            // has alpha 0.5.
            val scaleFactor = 1 + 0.12f * position
            page.scaleX = scaleFactor
            page.scaleY = scaleFactor
            page.translationY = -position * (page.height - stackOffset)
            page.alpha = max(0f, position / 2 + 1f)
        } else {
            page.translationY = 0f
            page.scaleX = 1f
            page.scaleY = 1f
            page.alpha = 1f
        }
    }
}
