/*
 * Routes two asynchronous events back into a ResultProgressFragment. A loaded template list is
 * merged into the fragment's rate pool, and the closing of an interstitial ad opens the result.
 */
package com.norvenia.photolab.fragments.result_progress;

import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public final class ResultProgressCallbacks implements KtUtils.OnPostExecute, InterstitialAd.Callback {

    public final ResultProgressFragment fragment;

    public ResultProgressCallbacks(ResultProgressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object templatesModel) {
        //noinspection unchecked
        List<TemplateModel> templates = (List<TemplateModel>) templatesModel;
        final ResultProgressFragment self = fragment;

        // A null list leaves the pool unchanged and skips fillRatePair.
        if (templates != null) {
            for (TemplateModel template : templates) {
                // Templates already shown or already pooled are skipped, so repeated deliveries
                // add no duplicates; matching uses TemplateModel's equals.
                if (!self.shownTemplates.contains(template) && !self.rateTemplatePool.contains(template)) {
                    self.rateTemplatePool.add(template);
                }
            }
            self.fillRatePair();
        }
    }

    @Override
    public void onClosed() {
        final ResultProgressFragment self = fragment;

        // The close is ignored when UtilsCommon.isDead reports the fragment dead.
        if (!UtilsCommon.isDead(self)) {
            // Set before openResult so that call can see the interstitial has already been closed.
            self.mSecondPreResultInterstitialWasClosed = true;
            self.openResult();
        }
    }
}
