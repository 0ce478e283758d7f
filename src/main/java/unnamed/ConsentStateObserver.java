/*
 * LiveData observer for the consent form's state. When the form reaches CLOSED or ERROR, it
 * initializes ads and, if allowed, reports a consent change. It then tells the GDPRChecker that
 * the form closed, passing whether it failed. Every other state is ignored.
 */
package unnamed;

import android.content.Context;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.GoogleMobileAdsConsentManager;

public final class ConsentStateObserver implements Observer {

    public final GDPRChecker checker;

    public final boolean skipConsentChanged;

    public final GoogleMobileAdsConsentManager consentManager;

    public ConsentStateObserver(GDPRChecker checker, boolean skipConsentChanged, GoogleMobileAdsConsentManager consentManager) {
        this.checker = checker;
        this.skipConsentChanged = skipConsentChanged;
        this.consentManager = consentManager;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        GoogleMobileAdsConsentManager.FormState formState = (GoogleMobileAdsConsentManager.FormState) obj;
        GDPRChecker checker = this.checker;
        // Throws NullPointerException here if checker is null, before any state is acted on.
        checker.getClass();
        boolean closed = formState == GoogleMobileAdsConsentManager.FormState.CLOSED;
        boolean failed = formState == GoogleMobileAdsConsentManager.FormState.ERROR;
        if (closed || failed) {
            Context context = checker.appContext;
            // Ads are initialized on both CLOSED and ERROR, so a form error does not block ad
            // setup.
            AdHelper.initAds(context);
            // For example, ERROR with skipConsentChanged false and canRequestAds() true still
            // reports the change.
            if (!this.skipConsentChanged && this.consentManager.consentInformation.canRequestAds()) {
                GDPRChecker.onConsentChanged(context);
            }
            // Receives true only for ERROR.
            checker.onConsentFormClosed(failed);
        }
    }
}
