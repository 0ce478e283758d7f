/*
 * Hosts a WebView page that works out photo descriptors for one selfie and hands the result back
 * as a Selfie through Callback.onDescriptorReady, then pops itself off the back stack. show()
 * builds the fragment with its arguments and callback. onCreateView reads the arguments, and
 * onViewCreated wires the WebView, JsController, TimeoutProcessor and ProcessingWebViewClient,
 * builds the page URL and starts the first load. The page talks back through URL actions and a JS
 * interface, both routed to one WebMultiActionProcessor. Timeouts, web errors, a missing network
 * and construction failures all go through showError, which blanks the page and offers a retry
 * that calls reload().
 */
package com.norvenia.photolab.sdkeyboard.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Space

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.color.MaterialColors
import com.google.common.reflect.TypeToken
import com.informe.barbify.R
import com.norvenia.photo.opeapi.exceptions.OpeApiException
import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.exceptions.NoInternetException
import com.norvenia.photolab.exceptions.WebTimeoutException
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.web.FixVideoPosterWebChromeClient
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUriParser
import com.norvenia.photolab.utils.web.WebViewController
import com.norvenia.photolab.utils.web.client.BaseWebViewClient
import com.norvenia.photolab.utils.web.js.JsController
import com.norvenia.photolab.utils.web.js.JsPriceSetter
import com.norvenia.photolab.utils.web.processors.EditMaskEventProcessor
import com.norvenia.photolab.utils.web.processors.GetAppVersionCodeProcessor
import com.norvenia.photolab.utils.web.processors.GetBatteryInfoProcessor
import com.norvenia.photolab.utils.web.processors.GetCommonParamsProcessor
import com.norvenia.photolab.utils.web.processors.GetUserIdsProcessor
import com.norvenia.photolab.utils.web.processors.GetWebviewVersionProcessor
import com.norvenia.photolab.utils.web.processors.NativeAnalyticsEventProcessor
import com.norvenia.photolab.utils.web.processors.NativeInstalledAppsProcessor
import com.norvenia.photolab.utils.web.processors.OpenBannerProcessor
import com.norvenia.photolab.utils.web.processors.OpenUrlEventProcessor
import com.norvenia.photolab.utils.web.processors.PhotoPackProcessor
import com.norvenia.photolab.utils.web.processors.SdKbdPhotoDescriptorsProcessor
import com.norvenia.photolab.utils.web.processors.TimeoutProcessor
import com.norvenia.photolab.utils.web.processors.WebActionProcessor
import com.norvenia.photolab.utils.web.processors.WebMultiActionProcessor
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor
import com.norvenia.sdkeyboard.activities.SdKeyboardActivity
import com.norvenia.sdkeyboard.data.Selfie
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType

import java.lang.ref.WeakReference
import java.util.Locale

open class KbdPhotoDescriptorsFragment : ToolbarFragment(), WebViewController {

    /**
     * Set only by show() on the new instance and never kept in the arguments, so it lives only as
     * long as this object.
     */
    private var callback: Callback? = null
    private var localUri: String? = null
    private var remoteUri: String? = null
    /**
     * Draft slot index from the arguments; it is forwarded to the callback on photo select and
     * stored in the resulting Selfie.
     */
    private var targetIndex = 0
    /**
     * Final page URL after device parameters are added; reload() needs it non-empty to retry
     * instead of closing.
     */
    private var url: String? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var webView: WebViewEx? = null
    private var webViewClient: ProcessingWebViewClient? = null
    private var jsController: JsController? = null
    private var jsPriceSetter: JsPriceSetter? = null
    private var timeoutProcessor: TimeoutProcessor? = null
    var loadFailed = false
    /**
     * Starts transparent and is replaced by the theme's mainBgColor in onViewCreated, so a
     * showError from the setup catch block still paints transparent.
     */
    private var backgroundColor = Color.TRANSPARENT

    interface Callback {
        fun onDescriptorReady(selfie: Selfie)
        fun onPhotoSelectRequested(draftTargetIndex: Int)
        fun onError(error: Throwable?)
    }

    override fun isBackAllowed(): Boolean {
        // Back is allowed only while resumed with a live view and after the client's
        // onPageFinished has set pageFinished; any new navigation clears that flag again.
        return isResumed && webView != null && webViewClient?.pageFinished == true
    }

    private fun showError(e: Throwable) {
        val ctx = requireContext()

        // Cancelling first stops a pending timeout from calling showError a second time for the
        // same load.
        timeoutProcessor?.cancelTimeout()
        Log.e(TAG, "", e)

        AnalyticsUtils.recordCrash(ctx, null, e)

        // The crash is recorded even for a dead fragment, but no view work is done after this
        // point.
        if (UtilsCommon.isFragmentDead(this)) return

        webView?.apply {
            setBackgroundColor(this@KbdPhotoDescriptorsFragment.backgroundColor)
            loadFailed = true
            jsController?.let {
                // Queued JS calls are dropped and the lifecycle owner is detached so nothing
                // queued for the failed page is delivered to the blank page.
                it.pendingCalls.clear()
                it.updateLifecycleOwner(null)
            }
            // Read in onPageFinished when about:blank finishes, which then clears history so back
            // navigation cannot return to the failed page.
            this@KbdPhotoDescriptorsFragment.webViewClient?.clearHistoryPending = true
            // The background is set on both sides of loadUrl, the same as in reload() and the
            // first load.
            loadUrl("about:blank")
            setBackgroundColor(this@KbdPhotoDescriptorsFragment.backgroundColor)
        }

        refreshLayout?.isRefreshing = false
        // The retry action calls reload() only while the fragment is alive; the last argument
        // reports whether a web view exists.
        ErrorHandler.showErrorSnackbar(
            ctx, e, refreshLayout, {
                if (!UtilsCommon.isFragmentDead(this)) {
                    reload()
                }
            }, webView != null
        )
    }

    /**
     * Used by the retry snackbar, pull-to-refresh and every connection change. With a view and a
     * URL it reloads the same URL. Otherwise it reports onError(null) and pops the back stack,
     * skipping the pop if the activity is dead or its state is already saved.
     */
    fun reload() {
        val wv = webView

        if (wv != null && !TextUtils.isEmpty(url)) {
            ErrorHandler.hideSnackbars()

            refreshLayout?.isRefreshing = true

            wv.setBackgroundColor(backgroundColor)
            wv.loadUrl(url)
            wv.setBackgroundColor(backgroundColor)
        } else {
            callback?.onError(null)

            activity?.let { activity ->
                if (!UtilsCommon.isActivityDead(activity)) {
                    activity.supportFragmentManager.let {
                        if (!it.isStateSaved) {
                            it.popBackStack()
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // arguments!! throws when show() was bypassed, and any failure while inflating lands in
        // the catch below.
        try {
            arguments!!.apply {
                localUri = getString(EXTRA_LOCAL_URI)
                remoteUri = getString(EXTRA_REMOTE_URI)
                targetIndex = getInt(EXTRA_TARGET_INDEX)
            }
            return inflater.inflate(R.layout.sd_kbd_web_processing_fragment, container, false)
        } catch (e: Throwable) {
            val ctx = requireContext()

            e.printStackTrace()
            AnalyticsUtils.recordCrash(ctx, null, e)

            // An IllegalArgumentException shows its own message, and any other error shows the
            // need_webview string.
            Utils.showToastText(
                ctx, if (e is IllegalArgumentException) "Error: " + e.message
                else getString(R.string.need_webview), ToastType.ERROR
            )

            callback?.onError(e)
            activity?.let { activity ->
                if (!UtilsCommon.isActivityDead(activity)) {
                    activity.supportFragmentManager.let {
                        if (!it.isStateSaved) {
                            it.popBackStack()
                        }
                    }
                }
            }

            // A bare Space is returned as a marker, and onViewCreated sees it and skips all setup.
            return Space(ctx)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The field is cleared before the destroy call, so code that checks webView for null stops
        // using it at once.
        val w = webView
        webView = null
        w?.safeDestroy()
    }

    override fun onStart() {
        super.onStart()
        webView?.safeResume()
    }

    override fun onStop() {
        // The web view is paused before super.onStop and resumed after super.onStart, so it stays
        // paused whenever the fragment is stopped.
        webView?.safePause()
        super.onStop()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (view is Space) return

        val ctx = requireContext()

        val webView = view.findViewById<WebViewEx>(R.id.web_view).apply {
            val webViewEx = this
            this@KbdPhotoDescriptorsFragment.webView = webViewEx
            // The fragment instance outlives its view while on the back stack, so an existing
            // JsController is rebound to the new web view instead of being replaced.
            jsController = jsController?.apply {
                this.webView = webViewEx
                webViewController = this@KbdPhotoDescriptorsFragment
            } ?: JsController(TAG, this@KbdPhotoDescriptorsFragment, webViewEx, this@KbdPhotoDescriptorsFragment)
            jsPriceSetter = JsPriceSetter(this@KbdPhotoDescriptorsFragment, TAG)
            // The timeout processor is also kept across view recreation. On timeout it logs a
            // web_tab_timeout page error for the current URL and shows a WebTimeoutException, but
            // only if the fragment and its web view are still alive.
            timeoutProcessor = timeoutProcessor ?: object : TimeoutProcessor(this@KbdPhotoDescriptorsFragment, TAG) {
                override fun onTimeout() {
                    if (UtilsCommon.isFragmentDead(this@KbdPhotoDescriptorsFragment)) return
                    this@KbdPhotoDescriptorsFragment.webView?.let { wv ->
                        AnalyticsEvent.webPageError(
                            ctx,
                            true, null, "web_tab_timeout", TAG, wv.url
                        )
                        showError(WebTimeoutException())
                    }
                }
            }
        }

        try {
            // The client must be created after jsController and timeoutProcessor are set, because
            // its constructor reads both with !!. A reused client gets pageFinished reset for the
            // new load.
            webViewClient = webViewClient?.apply {
                pageFinished = false
            } ?: ProcessingWebViewClient(this@KbdPhotoDescriptorsFragment)

            webView.apply {
                webViewClient = this@KbdPhotoDescriptorsFragment.webViewClient
                // The same client also serves the JS interface, so page actions sent from script
                // reach the same processor chain as URL actions.
                WebActionUriParser.registerJsInterface(this, this@KbdPhotoDescriptorsFragment.webViewClient!!)
                webChromeClient = FixVideoPosterWebChromeClient(TAG)

                settings.apply {
                    Utils.configureWebSettings(this)
                    domStorageEnabled = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }
            }

        } catch (e: Throwable) {
            showError(e)
        }

        backgroundColor = MaterialColors.getColor(webView, R.attr.mainBgColor)

        // Pull-to-refresh starts disabled. A pull disables it again at once and then retries
        // through reload().
        refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            CompatibilityHelper.setSwipeColors(this)
            setOnRefreshListener {
                if (UtilsCommon.isFragmentDead(this@KbdPhotoDescriptorsFragment)) return@setOnRefreshListener
                refreshLayout?.isEnabled = false
                reload()
            }

            isEnabled = false
        }

        // When offline the error is shown, but setup continues so url is still built and a later
        // reload() can use it.
        val online = UtilsCommon.isNetworkAvailable(ctx)
        if (!online) {
            showError(NoInternetException(ctx))
        }
        // Restored web view state takes precedence over a fresh load. url is set on every
        // path, so a later reload() can load it.
        val savedState = savedInstanceState?.getBundle("web_view_state")

        if (online && savedState != null) {
            webView.restoreState(savedState)
        }
        if (online && savedState == null) {
            refreshLayout?.isRefreshing = false
            // Refresh is enabled only for a fresh online load that has a live web view;
            // onPageFinished turns it off once a real page loads.
            refreshLayout?.isEnabled = this.webView != null
        }
        val baseUri = Utils.parseUriOrNull("https://descriptors.example")!!

        // The remote photo URI is passed to the page as the url[0] query parameter.
        val builder = baseUri.buildUpon()
            .appendQueryParameter("url[0]", remoteUri)

        try {
            val host = baseUri.host
            // Device and geo-IP parameters are added unless the base host ends with the excluded
            // suffix. A failure here is recorded and the URL is built without them.
            if (TextUtils.isEmpty(host) || !host!!.lowercase(Locale.US)
                    .endsWith("instagram.com")
            ) {
                // skip instagram.com
                AnalyticsDeviceInfo.getInstance(ctx, null).apply {
                    appendParams(ctx, builder)
                    appendGeoIp(ctx, builder)
                }
            }

        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.recordCrash(ctx, null, e)
        }

        val uri = builder.build()
        // resolveUri runs the built URI through the client's own parameter step. It gives null for
        // an empty URI, which leaves url null.
        url = webViewClient!!.resolveUri(ctx, uri)?.toString()

        // Only a fresh load starts here: online, no restored state, a live view and a non-empty
        // url. The timeout is started with the value 10 before loading.
        if (online && savedState == null && this.webView != null && !TextUtils.isEmpty(url)) {
            timeoutProcessor!!.onStartLoading(10)
            webView.setBackgroundColor(backgroundColor)
            webView.loadUrl(url)
            webView.setBackgroundColor(backgroundColor)
        }


        // The observer is tied to the view lifecycle and calls reload() on every connection update
        // it emits.
        ConnectionLiveData.observeConnection(requireContext(), viewLifecycleOwner) {
            reload()
        }
    }

    override fun isReady(): Boolean {
        return loadFailed
    }

    /**
     * Inner class, so it reads and writes the fragment's fields directly. It routes page actions,
     * reports web errors and passes navigations through resolveUri.
     */
    private inner class ProcessingWebViewClient constructor(fragment: Fragment) :
        BaseWebViewClient(
            fragment.requireContext(), 0
        ) {
        /**
         * Cleared on each navigation it lets through and set in onPageFinished; isBackAllowed
         * reads it.
         */
        var pageFinished = false
        /**
         * Held weakly, so getLifecycleOwner can return null once the fragment is collected.
         */
        val fragmentRef: WeakReference<Fragment> = WeakReference(fragment)
        /**
         * Always true, so in onWebError a non-silent error while online is only logged and
         * recorded, and the page is kept.
         */
        val reportErrors = true
        var clearHistoryPending = false
        private val analyticsInfo =
            WebActionUriParser.WebActionAnalyticsInfo(fragment.requireContext(), "web_processing", null)
        private val webActionCallback = WebActionCallback(context, this@KbdPhotoDescriptorsFragment.jsController!!)
        /**
         * All page actions are dispatched through this chain. It shares webActionCallback and the
         * fragment's jsController and timeoutProcessor with the other parts.
         */
        private val actionProcessor = WebMultiActionProcessor(
            OpenUrlEventProcessor(context, webActionCallback),
            NativeInstalledAppsProcessor(context, webActionCallback),
            GetAppVersionCodeProcessor(webActionCallback),
            OpenBannerProcessor(this@KbdPhotoDescriptorsFragment, webActionCallback),
            EditMaskEventProcessor(this@KbdPhotoDescriptorsFragment, webActionCallback, "web_processing"),

            object : WebUrlActionProcessor {
                // nativePhotoSelect is consumed only when a callback exists. With no callback it
                // falls through, fails the next check and returns false.
                override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
                    if ("nativePhotoSelect" == action) {
                        val callback = outerFragment().callback
                        if (callback != null) {
                            callback.onPhotoSelectRequested(outerFragment().targetIndex)
                            return true
                        }
                    }

                    // proceed_to_result is always consumed. With status Error in any case, the
                    // description is shown as a toast if it is present, parsed into an
                    // OpeApiException, sent to onError, and the fragment closes. Any other status,
                    // including a missing one, is only logged and recorded, and the page stays
                    // open.
                    if ("proceed_to_result" == action) {
                        val status = uri.getQueryParameter("status")
                        if ("Error".equals(status, ignoreCase = true)) {
                            val errorDescription = uri.getQueryParameter("description")

                            if (!TextUtils.isEmpty(errorDescription)) {
                                Utils.showToastText(
                                    outerFragment().requireActivity(),
                                    errorDescription, ToastType.ERROR
                                )
                            }

                            val error = OpeApiException.parse(errorDescription)
                            outerFragment().callback?.onError(error)
                            outerFragment().activity?.let { activity ->
                                if (!UtilsCommon.isActivityDead(activity)) {
                                    activity.supportFragmentManager.let {
                                        if (!it.isStateSaved) {
                                            it.popBackStack()
                                        }
                                    }
                                }
                            }
                        } else {
                            val error = IllegalStateException("Illegal web result status: $status")
                            Log.e(TAG, "about:blank", error)
                            AnalyticsUtils.recordCrash(outerFragment().context, null, error)
                        }

                        return true
                    }
                    return false
                }
            },
            NativeAnalyticsEventProcessor(context, "web_processing"),
            GetCommonParamsProcessor(context, webActionCallback),
            GetWebviewVersionProcessor(context),
            PhotoPackProcessor(context),
            GetUserIdsProcessor(context, webActionCallback),
            GetBatteryInfoProcessor(this@KbdPhotoDescriptorsFragment, webActionCallback),
            timeoutProcessor!!,
            object : SdKbdPhotoDescriptorsProcessor(this@KbdPhotoDescriptorsFragment) {
                // On success the Selfie is built with an empty string and false as its last two
                // arguments, and the fragment pops itself. For data such as a list of two
                // descriptors, only the first one's data and hash are used.
                override fun sendDescriptor(data: String?) {
                    val outerFragment = outerFragment()
                    // Both callback and data are required. The JSON list is read and only its
                    // first element is used. An empty list, or a null localUri or remoteUri,
                    // throws here. The catch reports the error and closes the fragment.
                    if (outerFragment.callback != null && data != null) {
                        try {
                            val photoDescriptors =
                                Helper.getGson().fromJson<List<SdKbdPhotoDescriptorsProcessor.PhotoDescriptor>>(
                                    data,
                                    object : TypeToken<List<SdKbdPhotoDescriptorsProcessor.PhotoDescriptor>>() {}.type
                                )

                            val descriptor = photoDescriptors[0]
                            outerFragment.callback?.onDescriptorReady(
                                Selfie(
                                    outerFragment.targetIndex,
                                    outerFragment.localUri!!,
                                    outerFragment.remoteUri!!,
                                    descriptor.data,
                                    descriptor.hash,
                                    "",
                                    false
                                )
                            )
                            outerFragment.activity?.let { activity ->
                                if (!UtilsCommon.isActivityDead(activity)) {
                                    activity.supportFragmentManager.let {
                                        if (!it.isStateSaved) {
                                            it.popBackStack()
                                        }
                                    }
                                }
                            }

                        } catch (e: Throwable) {
                            e.printStackTrace()
                            outerFragment.callback?.onError(e)
                            outerFragment.activity?.let { activity ->
                                if (!UtilsCommon.isActivityDead(activity)) {
                                    activity.supportFragmentManager.let {
                                        if (!it.isStateSaved) {
                                            it.popBackStack()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },
            this@KbdPhotoDescriptorsFragment.jsController!!
        )

        override val processor: WebActionProcessor
            get() = actionProcessor

        override fun onWebError(
            errorCode: Int?,
            description: String?,
            failingUrl: String?,
            silentError: Boolean
        ) {
            val couple = outerFragment()
            val ctx = couple.context
            val webView = couple.webView

            if (webView != null && ctx != null) {
                // True when the fragment's own url is what the web view currently shows, so
                // analytics can tell main-page failures from sub-resource failures.
                val isCurrentUrlErrored =
                    TextUtils.equals(couple.url, webView.url)
                AnalyticsEvent.webPageError(
                    ctx,
                    isCurrentUrlErrored,
                    errorCode, failingUrl, "web_processing", description
                )

                val error = HttpException(
                    errorCode,
                    (if (TextUtils.isEmpty(failingUrl)) "url: " else "$failingUrl, url: ") + description,
                    failingUrl
                )

                if (reportErrors) {
                    if (!silentError && UtilsCommon.isNetworkAvailable(ctx)) {
                        Log.e(TAG, "", error)
                        AnalyticsUtils.recordCrash(ctx, null, error)
                        return
                    }
                }

                // Reached for silent errors or when offline, because non-silent errors while
                // online return just above.
                couple.showError(error)
            }
        }

        override fun getAnalyticsInfo(): WebActionUriParser.WebActionAnalyticsInfo {
            return analyticsInfo
        }

        override fun getLifecycleOwner(): LifecycleOwner? {
            return fragmentRef.get()
        }

        /**
         * An empty input gives null. Otherwise device parameters are added unless the host ends
         * with the excluded suffix. A failure inside, including a null ctx hitting !!, is recorded
         * and the unchanged URI is returned.
         */
        fun resolveUri(ctx: Context?, uri: Uri?): Uri? {
            var resolvedUri = uri

            if (UtilsCommon.isEmpty(resolvedUri)) return null

            try {
                val host = resolvedUri!!.host
                if (TextUtils.isEmpty(host) || !host!!.lowercase(Locale.US)
                        .endsWith("instagram.com")
                ) {
                    // skip instagram.com
                    resolvedUri = AnalyticsDeviceInfo
                        .getInstance(ctx!!, null)
                        .appendParamsToUri(ctx, resolvedUri)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(ctx, null, e)
            }

            return resolvedUri
        }

        /**
         * Runs for every finished load, including the about:blank that showError loads.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            if (UtilsCommon.isFragmentDead(outerFragment())) return

            // Set before the dead-fragment check would matter for back handling, so isBackAllowed
            // turns true only after a finished load on a live fragment.
            pageFinished = true

            jsController?.callJs(null, null)
            jsPriceSetter?.setWebView(webView)

            // The flag is cleared only when a web view is present, so a pending clear carries over
            // to a later page finish.
            if (clearHistoryPending) {
                val wv = webView
                if (wv != null) {
                    clearHistoryPending = false
                    wv.clearHistory()
                }
            }

            val isAboutBlank = "about:blank"
                .equals(url, ignoreCase = true)

            // loadFailed survives the about:blank load and is cleared only when a real page
            // finishes. For example, after a failure about:blank finishes with the flag still
            // true, and a successful retry of url then clears it.
            if (loadFailed && !isAboutBlank) {
                loadFailed = false
            }

            refreshLayout?.let {
                // The spinner is stopped and pull-to-refresh turned off only for a real page that
                // did not fail; after about:blank the refresh state set by showError is left
                // alone.
                if (!isAboutBlank && !loadFailed) {
                    it.isRefreshing = false
                    it.isEnabled = false
                }
            }
        }

        /**
         * Checked in order: a dead fragment or empty URL blocks the load, then page actions are
         * handled, then the base client. Anything else is resolved and loaded in place, and true
         * is returned.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (UtilsCommon.isFragmentDead(outerFragment()) || TextUtils.isEmpty(url)) {
                return true
            }

            if (WebActionUriParser.handleUriString(context, url, actionProcessor, analyticsInfo)) {
                return true
            }

            if (super.shouldOverrideUrlLoading(view, url)) {
                return true
            }

            // This load is a new navigation, so back stays blocked until it finishes.
            pageFinished = false

            val ctx = outerFragment().context
            val uri: Uri? = try {
                resolveUri(ctx, Uri.parse(url))
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(ctx, null, e)
                null
            }

            val resolvedUrl = uri?.toString()
            if (!TextUtils.isEmpty(resolvedUrl)) {
                view?.loadUrl(resolvedUrl)
                return true
            }

            // When resolving fails or gives nothing, false lets the web view load the original URL
            // itself.
            return false
        }

        @TargetApi(21)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Same order as the string overload, for the request form. A missing request or an
            // empty URL is blocked.
            if (UtilsCommon.isFragmentDead(outerFragment())) return true

            val requestUri = request?.url ?: return true

            if (UtilsCommon.isEmpty(requestUri)) return true

            if (WebActionUriParser.handleUri(context, requestUri, actionProcessor, analyticsInfo)) {
                return true
            }

            if (super.shouldOverrideUrlLoading(view, request)) {
                return true
            }

            requestUri.toString()

            pageFinished = false

            // pageFinished is cleared before the resolved URL is loaded in place; false is
            // returned only when resolving gives nothing.
            val uri = resolveUri(outerFragment().context, requestUri)

            val resolvedUrl = uri?.toString()
            if (!TextUtils.isEmpty(resolvedUrl)) {
                view?.loadUrl(resolvedUrl)
                return true
            }

            return false
        }

        private fun outerFragment(): KbdPhotoDescriptorsFragment {
            return this@KbdPhotoDescriptorsFragment
        }
    }

    companion object {
        /**
         * The same tag names the fragment and its back-stack entry, and show() uses it to find an
         * existing copy.
         */
        private val TAG = UtilsCommon.makeTag("KbdPhotoDescriptorsFragment")
        private const val EXTRA_TARGET_INDEX = "target_index"
        private const val EXTRA_LOCAL_URI = "local_uri"
        private const val EXTRA_REMOTE_URI = "remote_uri"
        fun show(
            activity: SdKeyboardActivity,
            localUri: String,
            remoteUri: String,
            draftTargetIndex: Int,
            callback: Callback,
        ) {
            if (!UtilsCommon.isActivityDead(activity)) {
                val fm = activity.supportFragmentManager
                // If a copy is already shown, the top back-stack entry is popped synchronously
                // before the new one is added.
                if (fm.findFragmentByTag(TAG) != null) {
                    //prevent double calling
                    fm.popBackStackImmediate()
                }

                val fragment = KbdPhotoDescriptorsFragment()
                fragment.arguments = Bundle().apply {
                    putInt(EXTRA_TARGET_INDEX, draftTargetIndex)
                    putString(EXTRA_LOCAL_URI, localUri)
                    putString(EXTRA_REMOTE_URI, remoteUri)
                }
                // The callback is set directly on the instance, because it cannot go into the
                // arguments bundle.
                fragment.callback = callback

                // The fragment replaces the overlay frame and is added to the back stack.
                // commitAllowingStateLoss lets the commit go through even after the activity state
                // is saved.
                fm.beginTransaction()
                    .replace(R.id.overlayContentFrame, fragment, TAG)
                    .addToBackStack(TAG)
                    .commitAllowingStateLoss()
            }
        }
    }

}
