/*
 * Keeps the interstitial and rect ads for this screen in a ViewModel, so they survive
 * configuration changes; both start null.
 */
package com.norvenia.photolab.fragments.result_progress

import androidx.lifecycle.ViewModel
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.ads.rect.RectAd

class ResultProgressViewModel : ViewModel() {
    var interstitialAd: InterstitialAd? = null
    var rectAd: RectAd? = null
}
