/*
 * Holds one shared SdVideoTransition built from two DecelerateInterpolator instances with factor
 * 2.
 */
package com.norvenia.photolab.sdvideo

import android.view.animation.DecelerateInterpolator

object SdVideoConst {
    val transition: SdVideoTransition = SdVideoTransition(
        DecelerateInterpolator(2.0f),
        DecelerateInterpolator(2.0f)
    )
}
