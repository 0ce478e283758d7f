/*
 * Bundles six deferred actions on different activities into one Runnable, chosen by the integer
 * action code given at construction together with the target object. The target is stored as a
 * plain Object and cast in run() to the activity class each case expects, so a code paired with
 * the wrong activity type throws ClassCastException when it runs. Most cases first check whether
 * the activity is destroyed and do nothing if it is. Cases 0 and 1 skip that check.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.utils.ShowOnLaunchReasonCallback;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ActivityActionRunnable implements Runnable {

    /**
     * Selects the branch in run(). Codes 0 to 5 have their own cases, and any other value,
     * negatives included, falls to the WebShareActivity branch.
     */
    public final int action;

    public final Object target;

    public ActivityActionRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (action) {
            // Action 0 ends the billing connection of the target activity, whatever the
            // activity's state.
            case 0:
                ((BaseActivity) target).disposeBilling();
                break;
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                // With no callback set, case 1 returns without starting the async launch check.
                final ShowOnLaunchReasonCallback callback = mainActivity.showOnLaunchReasonCallback;
                if (callback == null) {
                    return;
                }

                ShowOnLaunchReasonCallback.Companion.getClass();
                ShowOnLaunchReasonCallback.Companion.canOnLaunchStartAsync(mainActivity, true, callback);
                break;
            case 2:
                PostprocessingActivity postprocessingActivity = (PostprocessingActivity) target;
                if (UtilsCommon.isDestroyed(postprocessingActivity)) {
                    return;
                }

                postprocessingActivity.updateFragments();
                break;
            case 3:
                ResultActivity resultActivity = (ResultActivity) target;
                // pendingAction is cleared before the destroyed check, so it is reset even when
                // the activity is gone and nothing else runs.
                resultActivity.pendingAction = null;
                if (UtilsCommon.isDestroyed(resultActivity)) {
                    return;
                }
                // The activity stores the interstitial, gets a close listener and shows the ad
                // only when one is returned. mInterstitialWasShown then records what showAd
                // reports.
                AdMobInterstitialAd interstitialAd = resultActivity.getInterstitialToShow();
                if (interstitialAd != null) {
                    resultActivity.interstitialAd = interstitialAd;
                    resultActivity.adCloseListener = new ResultActivityCallback(resultActivity);
                    resultActivity.mInterstitialWasShown = resultActivity.interstitialAd.showAd(resultActivity, resultActivity.adCloseListener);
                }
                break;
            case 4:
                ToolbarActivity activity = (ToolbarActivity) target;
                if (UtilsCommon.isDestroyed(activity)) {
                    return;
                }
                // privacyShown is reset before pendingRunnable runs, so the runnable already sees
                // the flag as false. A null pendingRunnable leaves only the flag change.
                activity.privacyShown = false;
                if (activity.pendingRunnable != null) activity.pendingRunnable.run();
                break;
            case 5:
                WebPhotoChooserActivity webPhotoChooserActivity = (WebPhotoChooserActivity) target;
                if (UtilsCommon.isDestroyed(webPhotoChooserActivity)) {
                    return;
                }
                // When getPagerFragment returns null, recent photos are not requested.
                PhotoChooserPagerFragment pagerFragment = webPhotoChooserActivity.getPagerFragment();
                if (pagerFragment != null) {
                    pagerFragment.requestRecentPhotos();
                }
                break;
            default:
                // Any action code other than 0 to 5 lands here and saves and shares through the
                // activity's processor, passing null.
                WebShareActivity webShareActivity = (WebShareActivity) target;
                if (UtilsCommon.isDestroyed(webShareActivity)) {
                    return;
                }
                webShareActivity.processor.saveAndShare(null);
                break;
        }
    }
}
