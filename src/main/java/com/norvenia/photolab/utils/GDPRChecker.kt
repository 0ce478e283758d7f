/*
 * Runs the ad-consent flow for one screen. The constructor starts preloading a consent form.
 * requestConsent feeds that form's load state through RequestInfoAndShow into a form-state
 * LiveData, which ConsentStateObserver watches for as long as the activity's lifecycle allows.
 * onConsentFormClosed then passes the final ad permission to the stored Callback. The companion
 * reads the stored GDPR flag and broadcasts consent changes so that ad, database and feed
 * consumers refresh.
 */
package com.norvenia.photolab.utils

import android.app.Activity
import android.content.Context

import androidx.annotation.UiThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import com.google.android.ump.ConsentForm
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.ads.AdCellFetcher
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.GDPRChanged
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.loaders.FeedLoader
import com.norvenia.stickers.utils.UtilsCommon

import org.greenrobot.eventbus.EventBus

import unnamed.ConsentStateObserver

class GDPRChecker(activity: Activity) {

    @JvmField val appContext = activity.applicationContext

    /**
     * Preloading starts at construction, so the form may already be loaded by the time
     * requestConsent runs.
     */
    private val preloadFormLiveData = getConsentManager(appContext).preload(activity)

    private var callback: Callback? = null

    @UiThread
    fun requestConsent(activity: BaseActivity, callback: Callback) {
        // Only the latest callback is kept, so a second request replaces the first one's receiver.
        this.callback = callback

        val consentManager = getConsentManager(appContext)

        // This is captured before prepare() runs and handed to the observer.
        val canRequestAds = consentManager.consentInfo.canRequestAds()

        val consentFormLiveData: LiveData<StatedData<ConsentForm>> = preloadFormLiveData

        consentManager.prepare()

        // A null value means the preload has not reported any state yet, and in that case preload
        // is called again.
        if (consentFormLiveData.getValue() == null) {
            consentManager.preload(activity)
        }

        val formStateResult = MediatorLiveData<GoogleMobileAdsConsentManager.FormState>()
        formStateResult.addSource(consentFormLiveData, RequestInfoAndShow(formStateResult, activity.applicationContext, activity, consentManager))

        formStateResult.observe(activity, ConsentStateObserver(this, canRequestAds, consentManager))
    }

    fun onConsentFormClosed(canRequestAds: Boolean) {
        // consent request handled
        callback?.onConsentHandled(canRequestAds)
    }

    interface Callback {
        fun onConsentHandled(canRequestAds: Boolean)
    }

    companion object {

        @JvmField val TAG = UtilsCommon.getTag("GDPRChecker")

        fun isGdprApplicable(context: Context): Boolean {
            val preferences = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

            // If the key is missing it counts as 1, so GDPR is treated as applicable until a
            // stored value says otherwise; any other value means not applicable.
            val applies = preferences.getInt("IABTCF_gdprApplies", 1)

            return applies == 1
        }

        @JvmStatic fun getConsentManager(context: Context): GoogleMobileAdsConsentManager =
            GoogleMobileAdsConsentManager.getInstance(context)
        @JvmStatic fun getInstance(context: Context): GoogleMobileAdsConsentManager = getConsentManager(context)

        /**
         * Posts the current consent status, clears ad fetch failure counts, and notifies database
         * and feed observers so their content is reloaded.
         */
        @JvmStatic fun onConsentChanged(context: Context) {
            EventBus.getDefault().post(GDPRChanged(getConsentManager(context).consentInfo.consentStatus))
            AdCellFetcher.instance?.failCounts?.clear()
            DbHelper.notifyAllChanged(context.contentResolver)
            FeedLoader.notifyFeedChanged(context)
        }
    }

}
