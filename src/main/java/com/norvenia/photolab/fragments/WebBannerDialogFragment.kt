/*
 * Shows a modal dialog that hosts a WebView banner page. onCreateDialog reads the Banner argument,
 * sizes the web view to a fraction of the screen, attaches a DialogWebViewClient and starts a
 * loader. onLoadFinished then records the banner id for analytics and loads the URL that the
 * loader produced, or dismisses the dialog. Page navigations pass through the client's action
 * processors: a "close" action reaches onBannerClosed, and a page load error dismisses the dialog.
 */
package com.norvenia.photolab.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.view.LayoutInflater
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.informe.barbify.R
import com.norvenia.photolab.activities.web_banner.WebBannerActivity
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.domain.model.placement.PlacementCommonData
import com.norvenia.photolab.domain.model.placement.PlacementLoadData
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.loaders.PlacementLoader
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUriParser
import com.norvenia.photolab.utils.web.client.BaseWebViewClient
import com.norvenia.photolab.utils.web.js.JsController
import com.norvenia.photolab.utils.web.processors.OpenUrlEventProcessor
import com.norvenia.photolab.utils.web.processors.WebActionProcessor
import com.norvenia.photolab.utils.web.processors.WebMultiActionProcessor
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.models.SizeF
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.CameraPreviewHelper
import java.lang.ref.WeakReference

abstract class WebBannerDialogFragment :
    BaseDialogFragment(),
    LoaderManager.LoaderCallbacks<PlacementLoadData> {

    companion object {
        private val TAG: String = KtUtils.tagOf(WebBannerDialogFragment::class)
    }

    /**
     * Fractions of screen width and height; onCreateDialog multiplies these by the screen size, so
     * the default 0.9 on a 1080x1920 screen gives 972x1728 px.
     */
    open fun getDialogSize() = SizeF(0.9f, 0.9f)

    /**
     * Hook for a "close" action sent by the page; the default does nothing, and this path does not
     * dismiss the dialog by itself.
     */
    open fun onBannerClosed() {
    }

    /**
     * Filled from the arguments in onCreateDialog; onCreateLoader and the client constructor use
     * it with !!, so they depend on that having run first.
     */
    internal var banner: Banner? = null
    private var webView: WebViewEx? = null
    /**
     * Built once per fragment instance; the null check below reuses it if onCreateDialog runs
     * again.
     */
    private var webViewClient: DialogWebViewClient? = null

    @SuppressLint("InflateParams")
    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing Banner.EXTRA argument throws here, before the try, so the fallback below does
        // not catch it.
        banner = requireArguments().getParcelable<Banner>(Banner.EXTRA)!!

        val context = requireContext()

        val builder = AlertDialog
            .Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog)

        // Any failure while building the content is recorded, the fragment is dismissed, and a
        // bare dialog is returned so the framework still receives a Dialog.
        val dialog = try {
            val content = LayoutInflater.from(context)
                .inflate(R.layout.web_banner_dialog, null, false)

            val size = UtilsCommon.getScreenSize(getContext())
            val dialogSize = getDialogSize()
            // Products are truncated to whole pixels: 1080 * 0.9 = 972.0 gives 972.
            val maxSize = Size((size.x * dialogSize.width).toInt(), (size.y * dialogSize.height).toInt())
            val maxWidth = maxSize.width
            val maxHeight = maxSize.height

            // Minimum sizes together with the layout params below pin the content to the computed
            // size.
            content.minimumWidth = maxWidth
            content.minimumHeight = maxHeight

            val webView = content.findViewById<WebViewEx>(R.id.web_view)
                .apply { this@WebBannerDialogFragment.webView = this }

            // layoutParams can be null for a view not yet attached to a parent; then only the
            // minimum sizes above apply.
            webView.layoutParams?.run {
                width = maxWidth
                height = maxHeight
            }

            if (webViewClient == null) {
                val callbackListener = object : WebViewClientCallbackListener {
                    override fun onDismissRequested() {
                        // Skips the dismissal if the fragment is already dead, for example when a
                        // web error arrives late.
                        if (UtilsCommon.isDead(this@WebBannerDialogFragment)) return
                        dismissAllowingStateLoss()
                    }

                    override fun onCloseRequested() {
                        onBannerClosed()
                    }
                }

                webViewClient =
                    DialogWebViewClient(
                        fragment = this,
                        webViewEx = webView,
                        banner = banner!!,
                        callbackListener = callbackListener
                    )
            }

            webView.webViewClient = webViewClient!!

            webView.settings.apply {
                Utils.configureWebSettings(this)
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            // Neither the back key nor an outside touch cancels the dialog; back key events go to
            // OnAnalyticsBackKeyListener instead.
            isCancelable = false

            builder
                .setOnKeyListener(OnAnalyticsBackKeyListener(this))
                .setView(content)
                .create()
                .apply {
                    setCanceledOnTouchOutside(false)
                }.also {
                    // placement loader id
                    LoaderManager.getInstance(this)
                        .initLoader(62867465, null, this)
                }
        } catch (th: Throwable) {
            th.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, th)
            dismissAllowingStateLoss()
            builder.create()
        }

        return dialog
    }

    /**
     * LoaderManager calls this only when no loader with this id exists yet; otherwise the existing
     * loader and its data are reused.
     */
    final override fun onCreateLoader(id: Int, args: Bundle?): Loader<PlacementLoadData> {
        val context = requireContext()
        return PlacementLoader(context, banner!!)
    }

    final override fun onDestroyView() {
        super.onDestroyView()
        // Releases the WebView together with the view hierarchy; a loader result that arrives
        // later is filtered by the isDead check in onLoadFinished.
        webView?.safeDestroy()
    }

    final override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    final override fun onLoadFinished(loader: Loader<PlacementLoadData>, data: PlacementLoadData?) {
        // Ignores results that are delivered after the fragment has died.
        if (UtilsCommon.isDead(this)) return

        // A null result, any type other than PlacementCommonData, or a missing web view dismisses
        // the dialog instead of showing an empty page.
        if (webView != null && data is PlacementCommonData) {
            try {
                webViewClient!!.apply {
                    // A null banner id becomes an empty string, which matches the empty id the
                    // analytics info starts with.
                    analyticsInfo.tabOrBannerId = data.getBannerId() ?: ""
                }
                webView!!.loadUrl(data.url)
            } catch (th: Throwable) {
                th.printStackTrace()
                AnalyticsUtils.recordCrash(context, null, th)
                dismissAllowingStateLoss()
            }
        } else {
            dismissAllowingStateLoss()
        }
    }

    /**
     * The loader holds nothing that this fragment has to release.
     */
    final override fun onLoaderReset(loader: Loader<PlacementLoadData?>) {
    }

    interface WebViewClientCallbackListener {

        /**
         * Called when dialog should be dismissed
         */
        fun onDismissRequested()

        /**
         * Called when the banner page requests to close
         */
        fun onCloseRequested()
    }


    /**
     * Bridges the WebView to the app: it routes URL navigations to action processors, supplies
     * analytics info, and reports errors and close requests through callbackListener.
     */
    class DialogWebViewClient(
        fragment: BaseDialogFragment,
        webViewEx: WebViewEx,
        banner: Banner,
        val callbackListener: WebViewClientCallbackListener,
    ) : BaseWebViewClient(fragment.requireContext()) {
        /**
         * A weak reference, so the client does not keep a dismissed fragment alive;
         * getLifecycleOwner returns null once the fragment has been collected.
         */
        private val fragmentRef = WeakReference(fragment)
        @JvmField
        val analyticsInfo: WebActionUriParser.WebActionAnalyticsInfo
        private val multiActionProcessor: WebMultiActionProcessor

        init {
            val jsController =
                JsController(tag = WebBannerActivity.TAG, fragment, webViewEx, null)

            val actionCallback = WebActionCallback(context, jsController)

            val placement = banner.getPlacement()

            // The banner id starts empty and is set in onLoadFinished before the page URL loads.
            analyticsInfo = WebActionUriParser.WebActionAnalyticsInfo(context, "", placement)

            // Three processors are combined: opening URLs, the inline "close" handler, and the JS
            // controller.
            val webActionProcessors = arrayOf<WebActionProcessor>(
                OpenUrlEventProcessor(context, actionCallback),
                object : WebUrlActionProcessor {
                    override fun shouldOverrideUrl(uri: Uri, action: String): Boolean {
                        // A "close" action is consumed by returning true and is forwarded to
                        // onCloseRequested; any other action is left to the other processors.
                        if (action == "close") {
                            callbackListener.onCloseRequested()
                            return true
                        }
                        return false
                    }
                },
                jsController
            )

            multiActionProcessor = WebMultiActionProcessor(*webActionProcessors)
        }

        override fun getAnalyticsInfo(): WebActionUriParser.WebActionAnalyticsInfo {
            return analyticsInfo
        }

        override val processor: WebActionProcessor get() {
            return multiActionProcessor
        }

        override fun getLifecycleOwner(): LifecycleOwner? {
            return fragmentRef.get()
        }

        /**
         * Wraps the failure in an HttpException whose message combines the error message and the
         * URL, records it, and then asks the fragment to dismiss.
         */
        override fun onWebError(code: Int?, url: String?, message: String?, ssl: Boolean) {
            val throwable =
                HttpException(code, CameraPreviewHelper.concat3(message, ", url: ", url), message)

            throwable.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, throwable)
            callbackListener.onDismissRequested()
        }

        /**
         * The fragment's context is used while the fragment is alive, otherwise the client's own
         * context. If the parser does not handle the URL, the base client decides.
         */
        override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
            return WebActionUriParser
                .handleUriString(fragmentRef.get()?.context ?: context, urlString, multiActionProcessor, analyticsInfo) ||
                    super.shouldOverrideUrlLoading(view, urlString)
        }

        @TargetApi(VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest?
        ): Boolean {
            // A null or empty URL is not overridden, so the WebView handles it itself.
            if (request == null || UtilsCommon.isEmpty(request.url)) {
                return false
            }
            return WebActionUriParser
                .handleUri(fragmentRef.get()?.context ?: context, request.url, multiActionProcessor,analyticsInfo) ||
                    super.shouldOverrideUrlLoading(view, request)
        }
    }
}
