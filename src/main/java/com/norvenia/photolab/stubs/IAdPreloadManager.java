/*
 * Contract reporting whether a processing interstitial ad is ready to show.
 */
package com.norvenia.photolab.stubs;

public interface IAdPreloadManager {

    boolean isProcessingInterstitialAdReady();
}
