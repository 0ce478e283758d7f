/*
 * Handles dismissal of a UMP consent form opened from the About screen. If the activity is already
 * finished it does nothing. Otherwise it logs a consent_dialog_done analytics event with the
 * current consent status and type 2. It then shows the form error as an error toast, or, when
 * there is no error, tells GDPRChecker that consent changed.
 */
package unnamed;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.GoogleMobileAdsConsentManager;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.toast.ToastType;

public final class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener {

    public final BaseActivity activity;

    public final GoogleMobileAdsConsentManager consentManager;

    /**
     * Only an AboutActivity is accepted here, although the field is typed as BaseActivity.
     */
    public ConsentFormDismissListener(AboutActivity aboutActivity, GoogleMobileAdsConsentManager googleMobileAdsConsentManager) {
        this.activity = aboutActivity;
        this.consentManager = googleMobileAdsConsentManager;
    }

    @Override // com.google.android.ump.ConsentForm.OnConsentFormDismissedListener
    public final void onConsentFormDismissed(FormError formError) {
        BaseActivity baseActivity = this.activity;
        // Returning early also drops the analytics event, so nothing is sent or shown for a
        // finished activity.
        if (Utils.isActivityFinished(baseActivity)) {
            return;
        }
        String strA = this.consentManager.getConsentStatus();
        VMAnalyticManager manager = AnalyticsWrapper.getManager(baseActivity);
        EventParams.Builder builder = EventParams.newBuilder();
        builder.putString("status", strA);
        // putInt takes the value first and the key second, the reverse of putString's order.
        builder.putInt(2, "type");
        manager.sendEvent("consent_dialog_done", builder.eventParams, false);
        // A non-null FormError means the form failed. Only its message is shown then, and
        // GDPRChecker is not told of a consent change.
        if (formError != null) {
            Utils.showToastText(baseActivity, formError.getMessage(), ToastType.ERROR);
        } else {
            GDPRChecker.onConsentChanged(baseActivity);
        }
    }
}
