/*
 * Tracks a full-screen ad's lifecycle in the shared AdInfo state and reports whether a reward was
 * earned once the ad ends, either by failing to show or by being dismissed.
 */
package com.norvenia.photolab.utils.web.processors

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class ShowAdFullScreenCallback(
    private val info: ShowRewardedAdProcessor.AdInfo,
    private val callback: (Boolean) -> Unit
) :
    FullScreenContentCallback() {

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        info.state = ShowRewardedAdProcessor.AdState.FAILED
        callback(info.rewardEarned)
    }

    /**
     * Showing only updates the state; the callback waits for dismissal.
     */
    override fun onAdShowedFullScreenContent() {
        info.state = ShowRewardedAdProcessor.AdState.SHOWN
    }

    override fun onAdDismissedFullScreenContent() {
        info.state = ShowRewardedAdProcessor.AdState.DISMISSED
        callback(info.rewardEarned)
    }

}
