/*
 * Receives two asynchronous results for ResultActivity: a loaded processing result through
 * onResult, and the interstitial ad's close through onClosed. Both paths update the activity's
 * fields directly and then refresh its UI.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ResultActivityCallback
        implements KtUtils.OnPostExecute, InterstitialAd.Callback {

    public final ResultActivity activity;

    public ResultActivityCallback(ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) {
        // The result must be a StatedData whose data is a ProcessingResultEvent, or null on
        // failure; any other type fails the cast.
        StatedData stated = (StatedData) result;
        ResultActivity caller = this.activity;
        ProcessingResultEvent event = (ProcessingResultEvent) stated.data;
        // A missing event means loading failed. The error is shown, and the user goes back to the
        // photo chooser for the same template, clearing the activities above it. updateFragment
        // runs on both paths.
        if (event == null) {
            ErrorLocalization.logAndShowError(caller.getApplicationContext(), ResultActivity.TAG, stated.error);
            Intent intent = NewPhotoChooserActivity.newIntent(caller, caller.mTemplate);
            caller.withExtraTheme(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            caller.startActivity(intent);
            caller.finish();
        } else {
            // Any pending edit-mask result is dropped when a new result event arrives.
            caller.mEditMaskResultEvent = null;
            caller.mResultEvent = event;
        }
        caller.updateFragment();
    }

    @Override
    public void onClosed() {
        ResultActivity caller = this.activity;
        // The close listener is unregistered and the ad reference cleared before the fragments are
        // touched. The result screen is shown only if the activity is alive and the tagged
        // fragment really is a ResultFragment.
        caller.interstitialAd.clearCallback(caller.adCloseListener);
        caller.interstitialAd = null;
        if (!UtilsCommon.isFinishingOrDestroyed(caller)) {
            Fragment f = caller.getSupportFragmentManager().findFragmentByTag(ResultFragment.TAG);
            if (f instanceof ResultFragment) {
                ((ResultFragment) f).showResultScreen();
            }
        }
    }

}
