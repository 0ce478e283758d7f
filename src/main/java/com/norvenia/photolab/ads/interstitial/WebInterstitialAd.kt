/*
 * Shows a web page as an interstitial by adding a WebInterstitialDialogFragment to the host's
 * fragment manager. The constructor rejects settings that lack a webview provider and a url, or
 * that have neither a WebPageData nor the preresult type. show either displays the given
 * WebPageData page at once, or builds a page URL from the settings, checks it with a HEAD request
 * in an IO coroutine, and shows the dialog only if that request succeeds. Either way it returns
 * the fragment tag, and isLoaded becomes true only after showFragment has added a fragment.
 */
package com.norvenia.photolab.ads.interstitial

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.network.OkHttpUtils
import java.security.InvalidParameterException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import ru.gildor.coroutines.okhttp.await

open class WebInterstitialAd(
    context: Context,
    settings: Settings.Ads.AdSettings,
    placement: String?,
    processingNumber: Int,
    private val webPageData: WebPageData? = null
) : InterstitialAd(context, settings, placement, processingNumber) {

    /**
     * Copies of the constructor arguments, kept so that showFragment can put them into the
     * dialog's arguments.
     */
    private val placement2 = placement
    private val processingNumber2 = processingNumber
    private var shown = false

    init {
        // True means the settings are accepted. For example, type "Preresult" with provider
        // "WebView" and a non-empty url passes, while with no webPageData, type "banner" fails
        // even with provider "webview" and a url.
        var error = ((webPageData != null || "preresult".equals(settings.type, ignoreCase = true))
                && "webview".equals(settings.provider, ignoreCase = true)
                && !TextUtils.isEmpty(settings.url))
        if (!error) {
            throw InvalidParameterException("This loader can't load ad (id="
                    + this.settings.id + ", type=" + this.settings.type
                    + ", provider=" + this.settings.provider + ", url=" + this.settings.url + ")")
        }
    }

    override fun allowsReload(): Boolean {
        return true
    }

    override fun onExpired() {
    }

    fun show(
        activityOrFragment: ActivityOrFragment,
        resultLocalUri: Uri?,
        imageRemoteUri: Uri?,
        callback: Callback
    ): String? {

        val context = this.context
        val correctSchemeResultRemoteUri = if (imageRemoteUri != null) {
            Utils.withAppScheme(context, imageRemoteUri)
        } else {
            null
        }

        val settings = this.settings

        // A page supplied by WebPageData is shown at once, without the HEAD check, and its url
        // forms the tag together with the rewritten remote URI.
        if (null != webPageData) {
            val key = WebInterstitialDialogFragment.buildCacheKey(correctSchemeResultRemoteUri, webPageData.url)
            showFragment(
                activityOrFragment,
                key,
                webPageData.url,
                resultLocalUri,
                correctSchemeResultRemoteUri,
                settings.unitId.orEmpty(),
                callback
            )
            return key
        }

        if (null != correctSchemeResultRemoteUri) {
            // settings.url is non-null here because the init check rejects an empty url. An
            // unparseable URL gives null, and any exception is recorded and also becomes null.
            // Otherwise the query gets the device analytics parameters plus result_url.
            val requestUrl = try {
                settings.url!!.toHttpUrlOrNull()
                    ?.newBuilder()
                    ?.also {
                        AnalyticsDeviceInfo.getInstance(context, null)
                            .addParamsTo(context, it)
                    }
                    ?.addQueryParameter(
                        "result_url",
                        correctSchemeResultRemoteUri.toString()
                    )?.build()
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(context, null, e)
                null
            }

            if (requestUrl == null) {
                callback.onClosed()
                return null
            }
            // HEAD request to the page, made before the dialog is shown
            val headRequest = Request.Builder()
                .url(requestUrl)
                .head()
                .build()
            // The tag uses the full request URL and is returned before the HEAD request finishes,
            // so the caller gets it even if the dialog is never shown.
            val fragmentTag = WebInterstitialDialogFragment.buildCacheKey(correctSchemeResultRemoteUri, requestUrl.toString())
            activityOrFragment.lifecycleScope.launch(Dispatchers.IO) {
                val response: Response? = try {
                    // Any exception, including a timeout, yields a null response, which leads to
                    // callback.onClosed.
                    OkHttpUtils.withTimeouts(
                        OkHttpUtils.getClient(context),
                        1000L, 1000L
                    )
                        .build()
                        .newCall(headRequest)
                        .await()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    AnalyticsUtils.recordCrash(context, null, e)
                    null
                }

                ActivityOrFragment.post(
                    activityOrFragment,
                    task = {
                        if (response != null && response.isSuccessful) {
                            showFragment(
                                activityOrFragment,
                                fragmentTag,
                                requestUrl.toString(),
                                resultLocalUri,
                                correctSchemeResultRemoteUri,
                                settings.unitId.orEmpty(),
                                callback
                            )
                        } else {
                            callback.onClosed()
                        }
                    }
                )
            }

            return fragmentTag
        }
        // Without WebPageData and without a remote image URI, nothing is shown and the callback is
        // not called.
        return null
    }

    override fun isLoaded(): Boolean {
        return shown
    }

    override fun onReset() {
        super.onReset()
        onShown()
    }

    override fun clearCallback(callback: Callback?) {
        // ignore
    }

    fun showFragment(
        activityOrFragment: ActivityOrFragment,
        key: String,
        pageUrl: String,
        localUri: Uri?,
        remoteUri: Uri?,
        bannerId: String,
        callback: Callback
    ) {
        val fm = activityOrFragment.getSupportFragmentManager()
        // The dialog gets a wrapper that only forwards onClosed to the caller's callback.
        val callbackDispatcher = Callback { callback.onClosed() }
        val placement = placement2

        val fragment = WebInterstitialDialogFragment().also {
            it.apply {
                arguments = bundleOf(
                    "base_url" to pageUrl,
                    "result_local_uri" to localUri,
                    "result_remote_uri" to remoteUri,
                    "banner_id" to bannerId,
                    "placement" to placement,
                    "processing_number" to processingNumber2
                )
                if (webPageData != null)
                    it.pageData = webPageData
                this.callback = callbackDispatcher
            }
        }
        fm.beginTransaction().let {
            it.add(fragment, key)
            // commitAllowingStateLoss lets the dialog be added even after the host has saved its
            // state, and onLoaded and the shown flag follow right after the commit call.
            it.commitAllowingStateLoss()
        }
        onLoaded(activityOrFragment)
        shown = true
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
