/*
 * Adapts the shared billing processor to the "pro_combo" placement of a composition screen. The
 * placement check first logs a banner-accept event for the fragment's composition, then defers to
 * the base check. startPurchase asks for the pro purchase with no result handler.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.web.processors.BillingProcessor;

class ProComboBillingProcessor extends BillingProcessor {

    public final ProCompositionFragment fragment;

    public ProComboBillingProcessor(ProCompositionFragment fragment, ProCompositionFragment host) {
        super(host, "pro_combo", null, null);
        this.fragment = fragment;
    }

    @Override
    public boolean isPlacementActive() {
        Context context = getContext();
        // Without a context no event can be logged, so the placement reports itself inactive.
        if (context == null) {
            return false;
        }
        AnalyticsEvent.logGoproBannerAccept(context, fragment.compositionModel.legacyId, "demo");
        return super.isPlacementActive();
    }

    /**
     * Starts the pro purchase for this placement, as a "pro" action does. The result is not
     * reported anywhere.
     */
    public void startPurchase() {
        getProPurchase(null);
    }
}
