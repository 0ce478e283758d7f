/*
 * Receives each countdown tick and the finish from LifecycleAwareTimer.
 */
package com.norvenia.photolab.sdkeyboard.utils

internal interface TimerCallback {
    fun onTick(millisUntilFinished: Long)
    fun onFinish()
}
