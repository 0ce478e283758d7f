/*
 * Turns each load state of the consent form into a FormState on the shared MediatorLiveData, and
 * shows the form once one is ready.
 */
package com.norvenia.photolab.utils

import android.app.Activity
import android.content.Context

import androidx.lifecycle.MediatorLiveData

import com.google.android.ump.ConsentForm
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper

import unnamed.ConsentFormDismissHandler

internal class RequestInfoAndShow(
    private val result: MediatorLiveData<GoogleMobileAdsConsentManager.FormState>,
    private val context: Context,
    private val activity: Activity,
    private val manager: GoogleMobileAdsConsentManager
) : Function1<StatedData<ConsentForm>?, Unit> {

    override fun invoke(statedForm: StatedData<ConsentForm>?) {
        val loadError = statedForm?.getState()
        val loadForm = statedForm?.getValue()

        // A null wrapper gives a null state, which falls into the LOADING branch.
        when (loadError) {
            StatedData.State.ERROR -> {
                result.value = GoogleMobileAdsConsentManager.FormState.ERROR
            }
            StatedData.State.OK -> {
                if (loadForm != null) {
                    result.value = GoogleMobileAdsConsentManager.FormState.SHOWED
                    // The shown event is sent before the form is displayed.
                    AnalyticsWrapper.getAnalyticManager(context).sendEvent("consent_dialog_shown", EventParams.newBuilder().putInt(2, "type").eventParams, false)
                    // result is handed to the dismiss handler; it is the same LiveData that
                    // requestConsent observes.
                    loadForm.show(activity, ConsentFormDismissHandler(manager, context, result))
                } else {
                    // A successful load with no form is reported as CLOSED straight away, without
                    // showing anything.
                    result.value = GoogleMobileAdsConsentManager.FormState.CLOSED
                }
            }
            null, StatedData.State.PROCESS -> {
                result.value = GoogleMobileAdsConsentManager.FormState.LOADING
            }
        }
    }
}
