/*
 * Reports once where the ad parent sits relative to the WebView card after the next layout pass.
 * It rounds the offset, sends the bounds through ShowAdCallback, and then unregisters itself.
 */
package com.norvenia.photolab.fragments

import android.view.View
import android.view.ViewTreeObserver

import com.norvenia.photolab.utils.CompatibilityHelper

class ShowAdLayoutListener(
    private val fragment: ResultWebProcessingFragment,
    private val callback: ResultWebProcessingFragment.ShowAdCallback,
    private val view: View,
    private val observer: ViewTreeObserver
) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val parentX: Float = fragment.webViewCard?.x ?: 0F
        val parentY: Float = fragment.webViewCard?.y ?: 0F

        val x = view.x
        val y = view.y

        // Example: the view at x 40.6 with the card at x 10 gives 31.
        val iX = Math.round(x - parentX)
        val iY = Math.round(y - parentY)

        callback.sendAdBounds(iX, iY, view.width, view.height)

        CompatibilityHelper.removeLayoutListener(view, observer, this)
    }

}
