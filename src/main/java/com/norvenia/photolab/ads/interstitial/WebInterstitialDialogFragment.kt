/*
 * Shows a full-screen dialog whose only content is a WebView holding an interstitial page, and
 * closes it when that page reports a result or fails to load. onCreateView creates the WebView.
 * onViewCreated reads the arguments, builds the nested client and loads either pageData or the
 * base URL. The client sends page actions to a list of processors and tracks whether the current
 * page has finished loading, which gates back presses. It can also answer a request for the remote
 * result URI with the locally stored file. onDestroyView and onDestroy release the WebView and
 * clear the shared field.
 */
package com.norvenia.photolab.ads.interstitial

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Space
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import com.informe.barbify.R
import com.norvenia.photolab.ads.webutils.AdSubscriptionProcessor
import com.norvenia.photolab.ads.webutils.AdWebViewClient
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.domain.model.web.WebPageData
import com.norvenia.photolab.fragments.BaseDialogFragment
import com.norvenia.photolab.utils.KtUtils.Companion.tagOf
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment
import com.norvenia.photolab.utils.lifecycle.OnBackPressedListener
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUriParser
import com.norvenia.photolab.utils.web.WebViewController
import com.norvenia.photolab.utils.web.js.JsController
import com.norvenia.photolab.utils.web.js.JsPriceSetter
import com.norvenia.photolab.utils.web.processors.CloseProcessor
import com.norvenia.photolab.utils.web.processors.ComboBuilderProcessor
import com.norvenia.photolab.utils.web.processors.GetBatteryInfoProcessor
import com.norvenia.photolab.utils.web.processors.GetCommonParamsProcessor
import com.norvenia.photolab.utils.web.processors.GetCurrentUserProcessor
import com.norvenia.photolab.utils.web.processors.GetUserIdsProcessor
import com.norvenia.photolab.utils.web.processors.GetWebviewVersionProcessor
import com.norvenia.photolab.utils.web.processors.IgnoreBackFromConfigProcessor
import com.norvenia.photolab.utils.web.processors.LoginProcessor
import com.norvenia.photolab.utils.web.processors.NativeAnalyticsEventProcessor
import com.norvenia.photolab.utils.web.processors.OnBackPressedProcessor
import com.norvenia.photolab.utils.web.processors.OpenUrlEventProcessor
import com.norvenia.photolab.utils.web.processors.WebActionProcessor
import com.norvenia.photolab.utils.web.processors.WebMultiActionProcessor
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor
import com.norvenia.stickers.utils.AnalyticsHelper
import com.norvenia.stickers.utils.MimeUtils
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.getArgument
import java.io.BufferedInputStream
import java.util.Locale

internal class WebInterstitialDialogFragment : BaseDialogFragment(), WebViewController {

    init {
        // Keeps the same instance across configuration changes, so pageData and callback set from
        // outside survive while the view and WebView are rebuilt.
        retainInstance = true
    }

    /**
     * Set only in onViewCreated; isBackAllowed reads pageLoaded through it, so before that back is
     * refused.
     */
    private var webViewClient: WebViewClient? = null
    /**
     * When non-null it is loaded in place of the "base_url" argument.
     */
    var pageData: WebPageData? = null
    var callback: InterstitialAd.Callback? = null
    /**
     * Null before onCreateView, after either destroy callback, or when creating the WebView threw.
     */
    private var webView: WebViewEx? = null

    private var jsPriceSetter: JsPriceSetter? = null

    /**
     * Holds everything one page load needs, and reports a result or load error to the fragment
     * through Callbacks.
     */
    private class WebViewClient constructor(private val activityOrFragment: ActivityOrFragment,
                                            private val webView: WebViewEx,
                                            private val webViewController: WebViewController,
                                            tag: String,
                                            private val bannerId: String,
                                            private val placement: String,
                                            private val processingNumber: Int,
                                            private val localUri: Uri?,
                                            private val remoteUri: Uri?,
                                            private val callbacks: Callbacks,
                                            private val priceSetter: JsPriceSetter?)
        : AdWebViewClient(activityOrFragment.requireContext(), tag, bannerId, placement) {

        /**
         * True from onPageFinished until a navigation that no processor handled starts a new page
         * load.
         */
        var pageLoaded: Boolean = false

        /**
         * Used twice: as the last entry of the processor list and to call into the page once it
         * has finished.
         */
        private val jsController: JsController =
                JsController(TAG, activityOrFragment, webView, webViewController)

        override fun getLifecycleOwner(): LifecycleOwner {
            return activityOrFragment
        }

        override fun createUrlProcessor(): WebUrlActionProcessor {
            val context: Context = this.context
            val callback = WebActionCallback(context, jsController)

            // The entries go to WebMultiActionProcessor in this order; both bannerId lambdas
            // return the value fixed at construction.
            return WebMultiActionProcessor(*arrayOf<WebActionProcessor>(
                    IgnoreBackFromConfigProcessor(activityOrFragment, placement, { bannerId }),
                    OnBackPressedProcessor(activityOrFragment, this::webView, webViewController),
                    OpenUrlEventProcessor(context, callback),
                    AdSubscriptionProcessor(activityOrFragment, placement, { bannerId }, callback, processingNumber),
                    NativeAnalyticsEventProcessor(context, placement),
                    com.norvenia.photolab.utils.web.processors.CloseProcessor(activityOrFragment) {
                        // A close from the page records the click, closes the dialog via onResult,
                        // and returns true to mark the action as handled.
                        AnalyticsEvent.closeClicked(context, "preresult", placement)
                        callbacks.onResult()
                        true
                    },
                    GetCommonParamsProcessor(context, callback),
                    GetWebviewVersionProcessor(context),
                    GetUserIdsProcessor(context, callback),
                    GetBatteryInfoProcessor(activityOrFragment, callback),
                    GetCurrentUserProcessor(activityOrFragment),
                    LoginProcessor(activityOrFragment, callback),
                    ComboBuilderProcessor(activityOrFragment),
                    jsController,
            ))
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Set before the price setter receives the view, so isBackAllowed already sees the
            // page as loaded.
            pageLoaded = true
            priceSetter?.setWebView(view)
            jsController.callJs(null, null)
        }

        override fun onLoadError(errorCode: Int?, description: String?) {
            // Any load error closes the dialog the same way a result does.
            callbacks.onError()
        }

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val handled = super.shouldOverrideUrlLoading(view, url)
            // An unhandled URL means the WebView navigates away, so back stays blocked until the
            // new page finishes.
            if (!handled) pageLoaded = false
            return handled
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val handled = super.shouldOverrideUrlLoading(view, request)
            // Same rule for the request-based overload, so both override paths keep pageLoaded
            // consistent.
            if (!handled) pageLoaded = false
            return handled
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            val context = this.context
            val localFile = localUri
            // Serve the locally stored result in place of the remote one
            if (localFile != null && remoteUri != null && remoteUri == request?.url) {
                try {
                    var mime: String? = null
                    val cr = context.contentResolver

                    try {
                        // content: URIs take the resolver's type; for other schemes MimeUtils'
                        // value is lower-cased, e.g. "JPG" to "jpg", and looked up as an
                        // extension.
                        mime = if (ContentResolver.SCHEME_CONTENT == localFile.scheme) {
                            cr.getType(localFile)
                        } else {
                            val type = MimeUtils.getMimeType(cr, localFile)
                            if (type != null) {
                                MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.lowercase(Locale.getDefault()))
                            } else {
                                null
                            }
                        }
                    } catch (ex: Throwable) {
                        // A failed type lookup leaves mime null; the file is still served without
                        // a type.
                        ex.printStackTrace()
                        AnalyticsHelper.reportError(ex)
                    }

                    // Returning null here lets the WebView fetch the remote URL itself.
                    val stream = context.contentResolver.openInputStream(localFile) ?: return null
                    val response = WebResourceResponse(mime, null, BufferedInputStream(stream))
                    if (response.responseHeaders == null) {
                        response.responseHeaders = HashMap()
                    }

                    // The wildcard origin lets scripts in the page read the locally served body.
                    response.responseHeaders["Access-Control-Allow-Origin"] = "*"
                    return response
                } catch (e: Exception) {
                    // Any failure while opening the file falls through to the base class.
                    e.printStackTrace()
                }
            }

            return super.shouldInterceptRequest(view, request)
        }

        /**
         * Lets the client close the dialog without holding a reference to the fragment.
         */
        internal interface Callbacks {
            fun onResult()
            fun onError()
        }
    }

    override fun isReady(): Boolean {
        // Always false, whatever the page state.
        return false
    }

    override fun isBackAllowed(): Boolean {
        // All three must hold; a missing client makes the elvis yield false.
        return isResumed && webView != null && webViewClient?.pageLoaded ?: false
    }

    override fun getTheme(): Int {
        return R.style.no_animation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen, untitled light theme for the dialog window.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // On failure webView stays null and an empty Space is returned, so onViewCreated takes its
        // early-exit path.
        return try {
            (WebViewEx(requireContext())
                    .also { webView = it })
        } catch (e: Throwable) {
            AnalyticsUtils.recordCrash(
                    context,
                    null,
                    e
            )
            e.printStackTrace()
            dialog?.dismiss()
            callback?.onClosed()
            Space(context)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Usually already null after onDestroyView; this releases a WebView still present at
        // destroy time.
        val wv = webView
        // The field is cleared before destroy, so a throwing destroy still leaves no reference
        // behind.
        webView = null

        if (wv != null) {
            try {
                wv.destroy()
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(
                        context,
                        null,
                        e
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The retained instance creates a new WebView in onCreateView, so this one goes with its view.
        val wv = webView
        webView = null
        try {
            wv?.destroy()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume follow the fragment, so the page does not keep running while the
        // fragment is paused.
        webView?.safePause()
    }

    override fun onResume() {
        super.onResume()
        webView?.safeResume()
    }

    override fun onStart() {
        super.onStart()

        // Set in onStart because the dialog window exists by then.
        dialog?.window?.setWindowAnimations(R.style.fade_slow_out_animation)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        val wv = webView

        // Without arguments or a WebView nothing can load, so the dialog closes and the owner is
        // told.
        if (args == null || wv == null) {
            dialog?.dismiss()
            callback?.onClosed()
            return
        }

        // The base_url, banner_id and placement keys are required; the !! throws if any is
        // missing.
        val url = args.getString("base_url")!!
        val localUri = args.getArgument<Uri>("result_local_uri")
        val remoteUri = args.getArgument<Uri>("result_remote_uri")
        val bannerId = args.getString("banner_id")!!
        val placement = args.getString("placement")!!
        // Defaults to 0 when the key is absent.
        val processingNumber = args.getInt("processing_number")

        // Every back press that reaches this listener reports onClosed to the owner.
        addBackPressedListener { handled: Boolean ->
            callback?.onClosed()
            false
        }

        // Created before the client, which hands it the WebView in onPageFinished.
        jsPriceSetter = JsPriceSetter(this, TAG)

        val webViewClient = WebViewClient(
                this,
                wv,
                this,
                TAG,
                bannerId,
                placement,
                processingNumber,
                localUri,
                remoteUri,
                object : WebViewClient.Callbacks {
                    override fun onResult() {
                        // Both callbacks skip everything once the fragment is destroyed, so
                        // requireContext is not reached on a dead fragment.
                        if (UtilsCommon.isDestroyed(this@WebInterstitialDialogFragment)) return
                        dialog?.dismiss()
                        callback?.onClosed()
                        AnalyticsEvent.interstitialClosed(requireContext(),
                                bannerId,
                                placement)
                    }

                    override fun onError() {
                        // Same steps as onResult: dismiss, notify, record the close.
                        if (UtilsCommon.isDestroyed(this@WebInterstitialDialogFragment)) return
                        dialog?.dismiss()
                        callback?.onClosed()
                        AnalyticsEvent.interstitialClosed(requireContext(),
                                bannerId,
                                placement)
                    }
                },
                jsPriceSetter
        )

        // Kept both on the WebView and in the field that isBackAllowed reads.
        wv.webViewClient = webViewClient
        this.webViewClient = webViewClient

        // Registered before any load, so the first page can already reach the client.
        WebActionUriParser.registerJsInterface(wv, webViewClient)

        Utils.configureWebSettings(wv.settings)

        // Local copy of the mutable property so it can be smart-cast.
        val pageData = pageData
        if (pageData != null) {
            pageData.loadInto(wv)
        } else {
            wv.loadUrl(url)
        }
    }

    companion object {
        private val TAG = tagOf(WebInterstitialDialogFragment::class)

        fun buildCacheKey(resultRemoteUri: Uri?, loadUrl: String): String {
            // Built from hash codes, e.g. a null remote URI gives "-link0"; two URLs with equal
            // hashCode yield the same key.
            return TAG + "-url" + loadUrl.hashCode() + "-link" + (resultRemoteUri?.hashCode() ?: 0)
        }
    }
}
