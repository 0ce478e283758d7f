/*
 * When its animator ends or is cancelled, resets the given clip listener's views to their idle
 * state through ClipAnimRequesListener.resetViews.
 */
package com.norvenia.photolab.controls

import com.norvenia.photolab.controls.ComboClipAnimator.ClipAnimRequesListener
import com.norvenia.stickers.utils.SimpleAnimatorListener

class GoToStopListener(private val listener: ClipAnimRequesListener) : SimpleAnimatorListener.EndOrCancelAnimatorListener() {

    override fun onEndOrCancel(cancel: Boolean) {
        ClipAnimRequesListener.resetViews(this@GoToStopListener.listener)
    }
}
