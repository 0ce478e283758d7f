package com.norvenia.photolab.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.ConsentFormCallbacks

/**
 * The ad consent of the User Messaging Platform: asks for a consent info update and, when ads may
 * not be requested yet, preloads the consent form that GDPRChecker shows.
 */
class GoogleMobileAdsConsentManager private constructor(context: Context) {

    private val appContext: Context = context.applicationContext

    @JvmField
    val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(appContext)

    /**
     * The same as [consentInformation].
     */
    val consentInfo: ConsentInformation
        get() = consentInformation

    /**
     * Null until the preload has an answer: an OK state with the form to show (no form when none is
     * needed) or an ERROR state.
     */
    private val preloadFormLiveData = MutableLiveData<StatedData<ConsentForm>>()

    enum class FormState {
        LOADING, SHOWED, CLOSED, ERROR
    }

    fun preload(activity: Activity): LiveData<StatedData<ConsentForm>> {
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(activity, params,
            { onConsentInfoUpdated(activity) },
            ConsentFormCallbacks(preloadFormLiveData))
        return preloadFormLiveData
    }

    /**
     * Drops a failed preload, so that the next request loads the form again.
     */
    fun prepare() {
        if (preloadFormLiveData.value?.state == StatedData.State.ERROR) {
            preloadFormLiveData.value = null
        }
    }

    private fun onConsentInfoUpdated(activity: Activity) {
        val status = getConsentStatusName()
        val builder = EventParams.builder()
        builder.putString("status", status)
        builder.putInt(if (GDPRChecker.isGdprApplicable(appContext)) 1 else 0, "is_eu")
        builder.putInt(2, "type")
        AnalyticsWrapper.getManager(appContext).sendEvent("consent_status_received", builder.build(), false)

        if (consentInformation.canRequestAds()) {
            // Nothing to ask: the preload ends without a form.
            @Suppress("UNCHECKED_CAST")
            preloadFormLiveData.value = StatedData.success<ConsentForm?>(null) as StatedData<ConsentForm>
        } else {
            Log.i(TAG, "ConsentInfoUpdate loadConsentForm $status")
            val callbacks = ConsentFormCallbacks(preloadFormLiveData)
            UserMessagingPlatform.loadConsentForm(activity, callbacks, callbacks)
        }
    }

    fun getConsentStatusName(): String = when (consentInformation.consentStatus) {
        ConsentInformation.ConsentStatus.NOT_REQUIRED -> "NOT_REQUIRED"
        ConsentInformation.ConsentStatus.REQUIRED -> "REQUIRED"
        ConsentInformation.ConsentStatus.OBTAINED -> "OBTAINED"
        else -> "UNKNOWN"
    }

    fun getConsentStatus(): String = getConsentStatusName()

    fun consentStatus(): String = getConsentStatusName()

    companion object : SingletonHolder1<GoogleMobileAdsConsentManager, Context>(::GoogleMobileAdsConsentManager) {
        @JvmField
        val TAG: String = UtilsCommon.getTag("ConsentManager")
    }
}
