/*
 * Handles dismissal of the UMP consent form. It logs the error, if any, with the current consent
 * status, sends a consent_dialog_done analytics event carrying that status, then sets the form
 * state to CLOSED. The state becomes CLOSED whether or not the dismissal carried an error, so
 * observers of formResult learn only that the form went away.
 */
package unnamed

import android.content.Context
import android.util.Log
import androidx.lifecycle.MediatorLiveData
import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.utils.GoogleMobileAdsConsentManager
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper

class ConsentFormDismissHandler(
    private val consentManager: GoogleMobileAdsConsentManager,
    private val context: Context,
    private val formResult: MediatorLiveData<GoogleMobileAdsConsentManager.FormState>
) : ConsentForm.OnConsentFormDismissedListener {
    override fun onConsentFormDismissed(e: FormError?) {
        Log.i(
            GoogleMobileAdsConsentManager.TAG,
            "form.show dismiss " + e + " " + consentManager.getConsentStatusName()
        )
        val status = consentManager.getConsentStatusName()
        val manager = AnalyticsWrapper.getManager(context)
        val builder = EventParams.builder()
        builder.putString("status", status)
        builder.putInt(2, "type")
        manager.logEvent("consent_dialog_done", builder.build(), false)
        // LiveData.setValue must be called on the main thread.
        formResult.setValue(GoogleMobileAdsConsentManager.FormState.CLOSED)
    }
}
