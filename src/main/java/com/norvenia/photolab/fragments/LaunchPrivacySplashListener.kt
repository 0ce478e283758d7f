package com.norvenia.photolab.fragments

import androidx.core.splashscreen.SplashScreenViewProvider
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.stickers.utils.SimpleAnimatorListener
import com.norvenia.stickers.utils.UtilsCommon

class LaunchPrivacySplashListener(
  private val activity: BaseActivity,
  private val splashScreenViewProvider: SplashScreenViewProvider
) :
  SimpleAnimatorListener.EndOrCancelAnimatorListener() {

  // Removes the splash screen view once the animation is over, unless the activity is gone
  override fun onEnd(canceled: Boolean) {
    // Runs on both end and cancel; once the activity is finishing or destroyed, the splash view is
    // left in place.
    if (UtilsCommon.isFinishingOrDestroyed(activity)) return
    splashScreenViewProvider.remove()
  }
}
