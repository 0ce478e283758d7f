/*
 * Copies each animated Float value of a ValueAnimator into the drawer arrow drawable's progress,
 * so the icon morphs frame by frame.
 */
package com.norvenia.photolab.activities

import android.animation.ValueAnimator
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable

class DrawerToggleAnimatorListener(private val drawable: DrawerArrowDrawable) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        drawable.progress = animation.animatedValue as Float
    }
}
