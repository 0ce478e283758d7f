/*
 * Preloads a web spinner ad for a tab and reports the outcome through named callbacks.
 * preloadWebSpinnerAd reads the configured ad url. If no url is set, it posts at once; otherwise
 * it loads the ad on the IO dispatcher through a use case fetched from Hilt and then posts through
 * launchUi. Both paths post through private postResult overloads that hand the input data and this
 * processor to runnables. spinnerAd and spinnerAdUrl are marked volatile, so a value written on
 * one thread is visible on others.
 */
package com.norvenia.photolab.utils.web.processors

import android.content.Context

import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.informe.barbify.R
import com.norvenia.photolab.ads.Ad
import com.norvenia.photolab.domain.usecase.web_spinner_ad.LoadWebSpinnerAdUC
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.isNotBlank
import com.norvenia.photolab.utils.analytics.data.TabInfo
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.web.WebActionCallback

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.WebActionProcessorRunnable

class ShowWebSpinnerAdProcessor(
    val activityOrFragment: ActivityOrFragment,
    val callback: WebActionCallback?,
    val tabInfo: TabInfo
) : WebActionProcessor {
    /**
     * Id of the container view for ads, taken from the app's resources.
     */
    val adsParentViewId = R.id.ads_fragment_parent
    @Volatile
    var spinnerAd: Ad? = null
    @Volatile
    var spinnerAdUrl: String? = null

    /**
     * Lets this class pull LoadWebSpinnerAdUC from the singleton component without injection;
     * preloadWebSpinnerAd uses it.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface HiltEntryPoint {
        fun getLoadWebSpinnerAd(): LoadWebSpinnerAdUC
    }

    /**
     * Gson-mapped input for showing a spinner ad: the callback names for shown and closed events,
     * plus web extra.
     */
    class ShowWebSpinnerAdInputData(
        @SerializedName("onAdShownCallback")
        val onAdShownCallback: String?,
        @SerializedName("onAdClosedCallback")
        val onAdClosedCallback: String?,
        @SerializedName("web_extra")
        val webExtra: JsonObject?
    ) {
        companion object
    }

    /**
     * Gson-mapped input for preloading: the completion callback name, free-form params and web
     * extra.
     */
    class PreloadWebSpinnerAdInputData(
        @SerializedName("onCompleteCallback")
        val onCompleteCallback: String?,
        @SerializedName("params")
        val params: Map<String, Any>?,
        @SerializedName("web_extra")
        val webExtra: JsonObject?
    ) {

        /**
         * Flattens params with toString. For example, {"count": 2} becomes "2.0", because Gson
         * reads JSON numbers in a Map<String, Any> as Double. A null params map yields an empty
         * map.
         */
        fun stringParams(): HashMap<String, String> {
            val result = HashMap<String, String>()
            params?.forEach { result[it.key] = it.value.toString() }
            return result
        }

        companion object
    }

    fun preloadWebSpinnerAd(context: Context, data: PreloadWebSpinnerAdInputData) {
        // This local url hides the spinnerAdUrl field, and the field is not set here.
        val spinnerAdUrl = Settings.getWebSpinnerAdUrl(context)

        if (spinnerAdUrl.isNullOrBlank()) {
            // No spinner ad configured: report completion right away
            if (!data.onCompleteCallback.isNullOrBlank()) {
                activityOrFragment.launchUi { postResult(data) }
            }
        } else {
            // The load runs in the lifecycle scope, so it is cancelled if the owner's lifecycle
            // ends before the load finishes.
            activityOrFragment.lifecycleScope.launch(Dispatchers.IO) {
                // The use case is looked up through the application context on every preload, on
                // the IO thread.
                val loadAdUC = EntryPointAccessors.fromApplication<HiltEntryPoint>(context.applicationContext)
                    .getLoadWebSpinnerAd()

                // The loader gets both tabInfo.legacyId and tabInfo itself, with WEB as the
                // placement.
                val result = loadAdUC.load(
                    spinnerAdUrl,
                    data.stringParams(),
                    tabInfo.legacyId,
                    LoadWebSpinnerAdUC.WebSpinnerPlace.WEB,
                    tabInfo
                )

                if (!data.onCompleteCallback.isNullOrBlank()) {
                    // launchUi moves the post off the IO thread before callbacks run.
                    activityOrFragment.launchUi { postResult(data, result) }
                }
            }
        }
    }

    /** Reports to the page that no spinner ad url is configured. */
    private fun postResult(data: PreloadWebSpinnerAdInputData) {
        WebActionProcessorRunnable(6, data, this).run()
    }

    /** Keeps a loaded ad as the spinner ad and reports the outcome to the page. */
    private fun postResult(data: PreloadWebSpinnerAdInputData, result: Result<Ad>?) {
        WebActionRunnable(result, 3, data, this).run()
    }

}
