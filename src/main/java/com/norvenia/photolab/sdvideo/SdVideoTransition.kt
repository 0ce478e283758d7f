package com.norvenia.photolab.sdvideo

import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

/**
 * Timing, interpolators and sound of the transition.
 */
class SdVideoTransition(
    enterInterpolator: DecelerateInterpolator,
    exitInterpolator: DecelerateInterpolator
) {
    /** Total transition duration. */
    val totalDurationUs: Int = 2_000_000
    /** Fade-in duration. */
    val fadeInUs: Int = 200_000
    /** Fade-out duration. */
    val fadeOutUs: Int = 200_000
    /** Hold duration. */
    val holdDurationUs: Int = 500_000
    /** Interpolator for fade-in. */
    val enterInterpolator: Interpolator = enterInterpolator
    /** Interpolator for fade-out. */
    val exitInterpolator: Interpolator = exitInterpolator
    /** File name of the transition sound effect. */
    val audioFileName: String = "sd_camera_24khz_mono.wav"
}
