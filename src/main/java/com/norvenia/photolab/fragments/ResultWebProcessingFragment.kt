/*
 * Runs one processing step in a dialog that hosts a WebView. It builds the page URL from the
 * current step's models and options, loads it, and sends each action URL the page issues through
 * the processor chain in ProcessingWebViewClient. A "proceed_to_result" action with status OK
 * writes the result URI, web data and masks into the shared ProcessorStateData, then calls
 * Callback.onSuccess and dismisses. Errors go to onError and cancellation goes to onCancelled. The
 * dialog is hidden on its first start and revealed by the page's "showUI" action. Callbacks are
 * not kept in the arguments, so after the fragment is recreated they must be set again through
 * attachCallbacks.
 */
package com.norvenia.photolab.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.RectF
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
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.collection.SparseArrayCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evernote.android.state.State
import com.google.android.material.color.MaterialColors
import com.google.gson.Gson
import com.informe.barbify.R
import com.norvenia.photo.opeapi.exceptions.OpeApiException
import com.norvenia.photo.opeapi.retrofit.Mask
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.ads.rect.RectAd
import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.exceptions.NoInternetException
import com.norvenia.photolab.models.BillingActionResult
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.EditableMask
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.processing.ProcessorStateData
import com.norvenia.photolab.services.processing.ProcessorStep
import com.norvenia.photolab.utils.AdHelper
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
import com.norvenia.photolab.utils.web.processors.BillingProcessor
import com.norvenia.photolab.utils.web.processors.ComboBuilderProcessor
import com.norvenia.photolab.utils.web.processors.EditMaskEventProcessor
import com.norvenia.photolab.utils.web.processors.GetAppVersionCodeProcessor
import com.norvenia.photolab.utils.web.processors.GetBatteryInfoProcessor
import com.norvenia.photolab.utils.web.processors.GetCommonParamsProcessor
import com.norvenia.photolab.utils.web.processors.GetCurrentUserProcessor
import com.norvenia.photolab.utils.web.processors.GetUserIdsProcessor
import com.norvenia.photolab.utils.web.processors.GetWebviewVersionProcessor
import com.norvenia.photolab.utils.web.processors.LoginProcessor
import com.norvenia.photolab.utils.web.processors.NativeAnalyticsEventProcessor
import com.norvenia.photolab.utils.web.processors.NativeInstalledAppsProcessor
import com.norvenia.photolab.utils.web.processors.NativePhotoSelectProcessor
import com.norvenia.photolab.utils.web.processors.NativeVideoSelectProcessor
import com.norvenia.photolab.utils.web.processors.OpenBannerProcessor
import com.norvenia.photolab.utils.web.processors.OpenUrlEventProcessor
import com.norvenia.photolab.utils.web.processors.PhotoPackProcessor
import com.norvenia.photolab.utils.web.processors.WebActionProcessor
import com.norvenia.photolab.utils.web.processors.WebMultiActionProcessor
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor
import com.norvenia.stickers.utils.UtilsCommon
import com.norvenia.stickers.utils.toast.ToastType

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Objects

import org.json.JSONObject

class ResultWebProcessingFragment : BaseDialogFragment(), WebViewController {

    /**
     * Read from the arguments in onCreateView. When the URL is built, only its type matters
     * (CompositionModel or ConstructorModel) and, for a composition, its id and source.
     */
    var templateModel: TemplateModel? = null
    /**
     * The same instance is passed to every Callback method. The proceed_to_result handler changes
     * it in place (step result, options, masks, alt bodies) before onSuccess.
     */
    var processorState: ProcessorStateData? = null
    /**
     * The step template's processingUrl. onCreateView fails when it is empty, so onViewCreated can
     * parse it.
     */
    var processingUrl: String? = null
    /**
     * A copy of processorState.stepIndex taken in onCreateView. It selects the ProcessorStep and,
     * for compositions, the step's TemplateModel. Example: 0 is sent to the page as step_idx=1.
     */
    var stepIndex = 0
    var processorStep: ProcessorStep? = null
    /**
     * The full URL last built for loading, with all query parameters and device info. reloadPage
     * retries exactly this string. It is not set when the WebView is restored from saved state.
     */
    var currentUrl: String? = null

    var swipeRefresh: SwipeRefreshLayout? = null
    var webViewCard: View? = null
    var webView: WebViewEx? = null
    /**
     * Kept across view recreation. onViewCreated reuses the same client and only resets
     * pageLoaded.
     */
    var webViewClient: ProcessingWebViewClient? = null
    /**
     * Created on the first onViewCreated and pointed at the new WebView on later ones. It must
     * exist before ProcessingWebViewClient is constructed, because that constructor reads it with
     * !!.
     */
    var jsController: JsController? = null
    var jsPriceSetter: JsPriceSetter? = null

    /**
     * Not part of the arguments, so it is null after recreation until attachCallbacks or
     * newInstance sets it. Each use checks for null.
     */
    var callback: Callback? = null
    var showUiListener: OnShowUiListener? = null

    // Script last sent to the page with the native ad bounds
    var pendingScript: String? = null

    /**
     * Set when showError swaps in about:blank. onPageFinished clears it only after a page other
     * than about:blank finishes. While it is set, onPageFinished leaves the refresh state alone.
     */
    var errorShown = false

    override fun isReady() = errorShown

    /**
     * Receives the outcome of the step. onSuccess gets the same ProcessorStateData this fragment
     * holds, already updated with the step's result.
     */
    interface Callback {
        fun onSuccess(fragment: ResultWebProcessingFragment, processorState: ProcessorStateData)

        fun onError(e: Throwable?, processorState: ProcessorStateData?)

        fun onCancelled(processorState: ProcessorStateData?)
    }

    interface OnShowUiListener {
        fun onShowUi()
    }

    /**
     * pageLoaded goes false on each navigation the client lets through and true in onPageFinished.
     * Back is therefore refused while a page is still loading, before the view exists, and when
     * not resumed.
     */
    override fun isBackAllowed(): Boolean {
        return isResumed && webView != null && webViewClient?.pageLoaded == true
    }

    /**
     * Reports first, then dismisses with state loss allowed, so it does not throw when called
     * after the host's state has been saved (for example from WebView or connectivity callbacks).
     */
    fun dismissWithError(e: Throwable?) {
        callback?.onError(e, processorState)
        dismissAllowingStateLoss()
    }

    /**
     * Logs and records every error, even when the fragment is already destroyed. In
     * hidden-SD-video mode no retry UI is offered: the step ends with onError.
     */
    fun showError(e: Throwable) {
        val context = requireContext()
        Log.e(TAG, "", e)
        AnalyticsUtils.recordCrash(context, null, e)

        if (UtilsCommon.isDestroyed(this)) return
        if (hideSdVideo) {
            dismissWithError(e)
            return
        }

        val wv = webView
        if (wv != null) {
            wv.setBackgroundColor(backgroundColor)
            errorShown = true
            val jsController = jsController
            if(jsController != null){
                // Drops JS calls still queued for the failed page and detaches the lifecycle
                // owner, so nothing queued runs against the blank stub.
                with(jsController){
                    pendingCalls.clear()
                    updateLifecycleOwner(null)
                }
            }
            val client = webViewClient
            if (client != null) {
                // onPageFinished then clears the WebView history once, after the about:blank load,
                // so back navigation does not return to the failed page.
                client.resetHistory = true
            }
            wv.loadUrl("about:blank")
            wv.setBackgroundColor(backgroundColor)
        }

        val swipeRefresh = swipeRefresh
        if (swipeRefresh != null) {
            swipeRefresh.isRefreshing = false
        }

        // The snackbar action retries with reloadPage, unless the fragment has been destroyed by
        // the time it is tapped.
        ErrorHandler.showErrorSnackbar(
            context, e, swipeRefresh,
            View.OnClickListener {
                if (UtilsCommon.isDestroyed(this@ResultWebProcessingFragment)) return@OnClickListener
                reloadPage()
            }, wv != null
        )
    }

    /**
     * Retries currentUrl. With no WebView or no URL there is nothing to retry, so the step ends
     * with onError(null) and the dialog is dismissed.
     */
    fun reloadPage() {
        val wv = webView
        val desiredUrl = currentUrl
        if (wv == null || TextUtils.isEmpty(desiredUrl)) {
            dismissWithError(null)
            return
        }
        ErrorHandler.hideSnackbars()
        // The spinner stays on until onPageFinished sees a page other than about:blank.
        swipeRefresh?.isRefreshing = true
        wv.setBackgroundColor(backgroundColor)
        wv.loadUrl(desiredUrl!!)
        wv.setBackgroundColor(backgroundColor)
    }

    /**
     * Tells the callback before the base class handles the cancel. The state passed may still be
     * null if onCreateView failed early.
     */
    override fun onCancel(dialogInterface: DialogInterface) {
        callback?.onCancelled(processorState)
        super.onCancel(dialogInterface)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_Photo_Styled_ProcessingVariantDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
            .apply {
                // The back key goes through the analytics key listener. Touches outside the dialog
                // never cancel it.
                setOnKeyListener(BaseDialogFragment.OnAnalyticsBackKeyListener(this@ResultWebProcessingFragment))
                setCanceledOnTouchOutside(false)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Any failure in reading the arguments ends in the catch below. That includes missing
        // state, a stepIndex outside processorSteps, and a template that is not a TemplateModel.
        // The catch shows a toast, calls onError, dismisses, and returns a Space placeholder.
        try {
            val arguments = requireArguments()
            templateModel = arguments.getParcelable(TemplateModel.EXTRA)
            processorState = arguments.getParcelable("ProcessorStateData")
            stepIndex = processorState!!.stepIndex
            processorStep = processorState!!.processorSteps[stepIndex]
            // For a CompositionModel, the step's own template is templateModels[stepIndex];
            // otherwise the whole template must be a TemplateModel. Example: step 1 of a
            // composition takes templateModels[1].processingUrl.
            processingUrl =
                processorState!!.template.let {
                    if (it is CompositionModel) {
                        it.templateModels[stepIndex] as TemplateModel
                    } else {
                        it as TemplateModel
                    }
                }.processingUrl

            // A missing flag reads as false. The same flag becomes the client's quietMode.
            hideSdVideo = arguments != null && arguments.getBoolean(EXTRA_HIDDEN_SD_VIDEO)
            if (TextUtils.isEmpty(processingUrl)) {
                throw IllegalArgumentException("Empty processing_url")
            }
            if (processorStep == null) {
                throw IllegalArgumentException("Empty ProcessorStep")
            }

            return inflater.inflate(R.layout.web_processing_fragment, container, false)
        } catch (e: Throwable) {
            val context = requireContext()
            e.printStackTrace()
            AnalyticsUtils.recordCrash(context, null, e)
            // Messages from the IllegalArgumentExceptions thrown above are shown as is; any other
            // failure shows the need_webview string.
            Utils.showToastText(
                context, if (e is IllegalArgumentException) {
                    "Error: " + e.message
                } else {
                    getString(R.string.need_webview)
                }, ToastType.ERROR
            )
            dismissWithError(e)
            // onViewCreated recognises this placeholder and returns at once, so no WebView setup
            // runs after a failed onCreateView.
            return Space(context)
        }
    }

    override fun onDestroy() {
        dismissAllowingStateLoss()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A Space means onCreateView has already reported the failure and dismissed.
        if (view is Space) return

        webViewCard = view.findViewById(R.id.web_view_card)
        val webViewCard = webViewCard as View
        webView = webViewCard.findViewById(R.id.web_view)
        // On a recreated view the existing controller keeps its state but is pointed at the new
        // WebView and controller.
        webView!!.let {
            if (jsController == null) {
                jsController = JsController(TAG, this, it, this)
            } else {
                jsController?.let { jsC ->
                    jsC.webView = it
                    jsC.webViewController = this
                }
            }
        }

        // A new price setter is made on each view creation. It gets the WebView in onPageFinished.
        jsPriceSetter = JsPriceSetter(this, TAG)

        // Setup failures here are turned into the error page and snackbar instead of ending the
        // step.
        try {
            var client = webViewClient
            if (client == null) {
                // The constructor reads jsController, which was created just above. The client is
                // stored so later view recreations reuse it.
                client = ProcessingWebViewClient(this, hideSdVideo)
                webViewClient = client
            } else {
                client.pageLoaded = false
            }
            webView!!.webViewClient = client
            WebActionUriParser.registerJsInterface(webView!!, client)
            webView!!.webChromeClient = FixVideoPosterWebChromeClient(TAG)
            val settings = webView!!.settings
            Utils.configureWebSettings(settings)
            settings.domStorageEnabled = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        } catch (e: Throwable) {
            showError(e)
        }

        // Read from the theme attribute on the WebView. Every load sets this color as the WebView
        // background before and after loadUrl.
        backgroundColor = MaterialColors.getColor(webView!!, R.attr.mainBgColor)

        val swipeRefresh: SwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        this.swipeRefresh = swipeRefresh
        CompatibilityHelper.setSwipeColors(swipeRefresh)
        // A pull disables further pulls and retries currentUrl.
        swipeRefresh.setOnRefreshListener {
            if (UtilsCommon.isDestroyed(this@ResultWebProcessingFragment)) return@setOnRefreshListener
            this.swipeRefresh?.isEnabled = false
            reloadPage()
        }
        // Off by default. It is enabled below only on a fresh load, and onPageFinished turns it
        // off again once a real page finishes.
        swipeRefresh.isEnabled = false

        val context = requireContext()
        if (UtilsCommon.isOnline(context)) {
            // A saved WebView bundle restores the previous page as it was. No URL is rebuilt, so
            // currentUrl stays unset on this path.
            val state = savedInstanceState?.getBundle("web_view_state")
            if (state != null) {
                webView!!.restoreState(state)
            } else {
                val params = HashMap<String, String>()
                // The initial ad flag is appended after all step parameters. The page receives
                // nad_showed=1 only later, through showNativeAds.
                params["nad_showed"] = "0"

                swipeRefresh.isRefreshing = false
                swipeRefresh.isEnabled = webView != null

                // isCollage is true when the mask is hidden, when this is not the first step, or
                // when composition steps exist. It is sent as mask_support=0. Example: stepIndex
                // 0, no composition steps, mask shown gives mask_support=1.
                val hideMask = EditableMask.isWebProcessHideMask(processorState!!, stepIndex)
                val isCollage = hideMask || stepIndex > 0 || !UtilsCommon.isEmpty(processorState!!.compositionSteps)

                // With the mask hidden no source URL is sent, so no src[i] parameters appear.
                val sourceUrl = if (hideMask) null
                else EditableMask.findFirstStepRemoteSrc(processorState!!, stepIndex)
                val uri = Utils.parseUriOrNull(processingUrl!!)!!
                val uriBuilder = uri.buildUpon()
                var altBody: String? = null
                processorStep!!.apply {
                    // Each model i adds indexed parameters. Example: model 0 with no crop rect,
                    // null rotation and faceCount 2 adds rect[0]=(0.0, 0.0, 1.0, 1.0),
                    // rotation[0]=0, flip[0]=2 and order[0]=1, after url[0]. fixed[0]=1 is added
                    // only with autoCrop.
                    for (i: Int in models.indices) {
                        val model = models[i]
                        uriBuilder.appendQueryParameter("url[$i]", model.outputUri.uri.toString())
                        // The model's own cropRect is passed to normalizeCropRect before it is
                        // read. A missing rect is sent as the full unit square.
                        val rect = model.cropRect?.also { Utils.normalizeCropRect(it) } ?: RectF(0f, 0f, 1f, 1f)
                        uriBuilder.appendQueryParameter(
                            "rect[$i]",
                            "(" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom + ")"
                        )
                        uriBuilder.appendQueryParameter(
                            "rotation[$i]",
                            (model.rotation?: 0).toString()
                        )
                        uriBuilder.appendQueryParameter("flip[$i]", model.faceCount.toString())
                        uriBuilder.appendQueryParameter("order[$i]", "1")
                        if (model.autoCrop) uriBuilder.appendQueryParameter("fixed[$i]", "1")

                        // alt_body comes from the model's params map. altBody keeps the last
                        // non-empty value across all models and is only used as a flag for no_ui.
                        val body = if (UtilsCommon.isMapEmpty(model.params)) null
                        else model.params!!["alt_body"]
                        if (!TextUtils.isEmpty(body)) {
                            uriBuilder.appendQueryParameter("alt_body[$i]", body)
                            altBody = body
                        }

                        // src[i] is added only for models the composition step marks as a result,
                        // and only when a source URL was found.
                        if (!TextUtils.isEmpty(sourceUrl) && compositionStep.isResult(i)) {
                            uriBuilder.appendQueryParameter("src[$i]", sourceUrl)
                        }
                    }

                    val webOptions = compositionStep.outOptions
                    // In hidden-SD-video mode web_data always carries sdvideo=1. An empty value
                    // becomes {"sdvideo":1}, and {"a":2} becomes {"a":2,"sdvideo":1}. If the
                    // existing value is not valid JSON, it is sent unchanged.
                    var webData = getWebData(webOptions)
                    if (hideSdVideo) {
                        if (TextUtils.isEmpty(webData)) webData = "{\"sdvideo\":1}"
                        else try {
                            val webDataJson = JSONObject(webData)
                            webDataJson.put("sdvideo", 1)
                            webData = webDataJson.toString()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                    val hasWebData = !TextUtils.isEmpty(webData)
                    if (hasWebData) {
                        uriBuilder.appendQueryParameter("web_data", webData)
                    }
                    // step_idx is 1-based, while steps is the total count. Example: the second of
                    // three steps sends step_idx=2, steps=3.
                    uriBuilder.appendQueryParameter("step_idx", (stepIndex + 1).toString())
                    uriBuilder.appendQueryParameter("steps", processorState!!.stepCount.toString())
                    uriBuilder.appendQueryParameter("mask_support", if (isCollage) "0" else "1")

                    // no_ui=1 is sent only when web_data is present and either some model sent an
                    // alt body or the template is a ConstructorModel.
                    if (hasWebData && (altBody != null || templateModel is ConstructorModel)) {
                        uriBuilder.appendQueryParameter("no_ui", "1")
                    }

                    // combo_id and feed_id use the template read from the arguments, not
                    // processorState's template. feed_id is omitted when the source is empty.
                    if (templateModel is CompositionModel) {
                        uriBuilder.appendQueryParameter(
                            "combo_id",
                            (templateModel as CompositionModel).id.toString()
                        )
                        val feedId = (templateModel as CompositionModel).source
                        if (!TextUtils.isEmpty(feedId)) {
                            uriBuilder.appendQueryParameter("feed_id", feedId)
                        }
                    }
                }

                // At this point params holds only nad_showed=0.
                for (entry in params.entries) {
                    uriBuilder.appendQueryParameter(
                        entry.key,
                        entry.value
                    )
                }

                val deviceContext: Context = requireContext()
                try {
                    // Device parameters and geo-IP are added for every host except an empty one or
                    // one ending in the excluded suffix. A failure here is only logged and
                    // recorded, and the URL still loads without them.
                    val host = uri.host
                    if (TextUtils.isEmpty(host) || !host!!.lowercase(Locale.US)
                            .endsWith("instagram.com")
                    ) {
                        val instance =
                            AnalyticsDeviceInfo.getInstance(deviceContext, null)
                        instance.appendParams(deviceContext, uriBuilder)
                        instance.appendGeoIp(deviceContext, uriBuilder)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    AnalyticsUtils.recordCrash(deviceContext, null, e)
                }

                val result = uriBuilder.build()
                // addDeviceInfo applies the same host check and appends its own device parameters
                // on top of the builder's result.
                currentUrl = webViewClient!!.addDeviceInfo(deviceContext, result).toString()
                if (webView != null && !TextUtils.isEmpty(currentUrl)) {
                    webView!!.setBackgroundColor(backgroundColor)
                    webView!!.loadUrl(currentUrl!!)
                    webView!!.setBackgroundColor(backgroundColor)
                }
            }
        } else {
            showError(NoInternetException(context))
        }

        // Bound to the view lifecycle, so the action stops with the view. When it fires, the step
        // ends with onError(NoInternetException) and the dialog is dismissed.
        ConnectionLiveData.observeConnection(
            requireContext(),
            viewLifecycleOwner,
            {
                dismissWithError(NoInternetException(requireContext()))
            }
        )

        // The host must be a ToolbarActivity; this cast throws for any other activity.
        val activity = requireActivity() as ToolbarActivity
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        // The stock toolbar parts are cleared. The layout's button1 image and toolbar_title view
        // act as back button and title instead.
        toolbar.navigationIcon = null
        toolbar.title = null
        toolbar.subtitle = null
        toolbar.logo = null

        val tintColor = activity.tintColor
        activity.setBackgroundLikeToolbar(view.findViewById(R.id.app_bar_layout))

        val ib = toolbar.findViewById<ImageView>(android.R.id.button1)
        ib.setImageResource(R.drawable.ic_back)
        CompatibilityHelper.tintImageView(ib, tintColor)
        ib.setOnClickListener(DispatchingClickListener(this, 13))

        val titleView: TextView? = toolbar.findViewById(R.id.toolbar_title)
        if (titleView != null) {
            titleView.setTextColor(tintColor)
            titleView.setText(R.string.processing_title)
        }
    }

    /**
     * Every action URL the page issues goes through `processor`, a WebMultiActionProcessor built
     * from the entries listed below in this order. quietMode is the fragment's hideSdVideo flag:
     * it suppresses the error toast and the showUI reveal.
     */
    inner class ProcessingWebViewClient(fragment: Fragment, private val quietMode: Boolean) :
        BaseWebViewClient(fragment.requireContext(), 0) {
        /**
         * Exposes the enclosing fragment as a plain field.
         */
        @JvmField val outer: ResultWebProcessingFragment = this@ResultWebProcessingFragment
        /**
         * False from each navigation this client allows until onPageFinished. isBackAllowed reads
         * it.
         */
        var pageLoaded = false
        /**
         * Set by showError and consumed once by the next onPageFinished, which clears the WebView
         * history.
         */
        var resetHistory = false
        /**
         * Built from jsController at construction time, so the fragment's controller must already
         * exist.
         */
        private val actionCallback = WebActionCallback(context, jsController!!)
        override val processor: WebUrlActionProcessor = WebMultiActionProcessor(
            OpenUrlEventProcessor(context, actionCallback),
            NativePhotoSelectProcessor(this@ResultWebProcessingFragment, actionCallback),
            NativeVideoSelectProcessor(this@ResultWebProcessingFragment, actionCallback),
            NativeInstalledAppsProcessor(context, actionCallback),
            GetAppVersionCodeProcessor(actionCallback),
            OpenBannerProcessor(this@ResultWebProcessingFragment, actionCallback),
            EditMaskEventProcessor(
                this@ResultWebProcessingFragment,
                actionCallback,
                "web_processing"
            ),
            object : BillingProcessor(
                this@ResultWebProcessingFragment,
                "web_processing",
                SwitchFunction0(this@ProcessingWebViewClient, 2) as () -> String?,
                actionCallback
            ) {
                // Logs the banner tap with "restore" as the label when the page sends no value,
                // then restores as the base class does.
                override fun restorePurchases(dataValue: String?): Boolean {
                    context?.apply {
                        AnalyticsEvent.logWvBannerButtonTapped(
                            this,
                            if (TextUtils.isEmpty(dataValue)) "restore" else dataValue,
                            getDataValue(),
                            placement,
                            null
                        )
                    }
                    return super.restorePurchases(dataValue)
                }

                // Logs the tap with the page's value as the label, then starts the base purchase.
                override fun getInAppPurchase(dataValue: String): LiveData<BillingActionResult>? {
                    context?.apply {
                        AnalyticsEvent.logWvBannerButtonTapped(
                            this,
                            dataValue,
                            getDataValue(),
                            placement,
                            null
                        )
                    }
                    return super.getInAppPurchase(dataValue)
                }

                // Uses "ultimate_pro" as the label when the page sends no value, then starts the
                // base purchase.
                override fun getProPurchase(dataValue: String?): LiveData<BillingActionResult>? {
                    context?.apply {
                        AnalyticsEvent.logWvBannerButtonTapped(
                            this,
                            if (TextUtils.isEmpty(dataValue)) "ultimate_pro" else dataValue,
                            getDataValue(),
                            placement,
                            null
                        )
                    }
                    return super.getProPurchase(dataValue)
                }
            },
            object : WebUrlActionProcessor {
                // Handles the page's result action. The action is consumed whatever its status.
                // With status OK but no callback, no steps, or stepIndex out of range, nothing
                // happens and the dialog stays open.
                override fun shouldOverrideUrl(uri: Uri, func: String): Boolean {
                    if ("proceed_to_result".equals(func)) {
                        val status = uri.getQueryParameter("status")
                        if ("OK".equals(status, ignoreCase = true)) {
                            val url = uri.getQueryParameter("result_url")
                            val webData = uri.getQueryParameter("web_data")
                            val fragment = this@ResultWebProcessingFragment
                            if (fragment.callback != null && !UtilsCommon.isEmpty(fragment.processorState!!.processorSteps)
                                && Utils.isValidIndex(fragment.processorState!!.stepIndex, fragment.processorState!!.processorSteps)
                            ) {
                                val step: ProcessorStep =
                                    fragment.processorState!!.processorSteps[fragment.processorState!!.stepIndex]
                                // Writes the result into the step found by
                                // processorState.stepIndex at this moment, not by the fragment's
                                // stepIndex copy.
                                step.resultUri = Uri.parse(url)
                                val webOptions = step.compositionStep.outOptions
                                // Only a non-empty web_data is stored, so an empty one leaves any
                                // earlier value in the step's options.
                                putWebData(webOptions, webData)
                                val state = fragment.processorState!!
                                val remoteUris: Array<CropNRotateModel> = state.cropNRotateModels
                                val altBodies = SparseArrayCompat<String>()
                                val bodies = SparseArrayCompat<String>()
                                // Takes every parameter whose name contains body_ and a
                                // non-negative index after it. An alt_body_N value always replaces
                                // the entry for N, while a plain body_N only fills an empty slot,
                                // so alt wins in any order. Example: body_1=a, alt_body_1=b,
                                // body_2=c gives bodies {1:b, 2:c} and altBodies {1:b}.
                                for (name: String? in uri.queryParameterNames) {
                                    if (TextUtils.isEmpty(name)) continue
                                    var index = name!!.indexOf("body_")
                                    if (index < 0) continue
                                    index += "body_".length
                                    val modelIndex = UtilsCommon
                                        .parseInt(name.substring(index), -1)
                                    if (modelIndex < 0) continue
                                    val value = uri.getQueryParameter(name)
                                    if (TextUtils.isEmpty(value)) continue
                                    if (name.contains("alt_body_")) {
                                        bodies.put(modelIndex, value)
                                        altBodies.put(modelIndex, value)
                                        continue
                                    }

                                    if (!bodies.containsKey(modelIndex)) {
                                        bodies.put(modelIndex, value)
                                    }
                                }
                                // SparseArrayCompat iterates keys in ascending order, so the masks
                                // are ordered by model index.
                                val masks = ArrayList<Mask>()
                                for (i in 0 until bodies.size()) {
                                    val gi = bodies.keyAt(i)
                                    val body = bodies.get(gi)
                                    masks.add(Mask(gi, "body", body))
                                }
                                // With no bodies the mask list is removed from the options, so an
                                // earlier list is not kept.
                                if (UtilsCommon.isEmpty(masks)) {
                                    webOptions.remove(Mask.EXTRA)
                                } else {
                                    webOptions.putParcelableArrayList(Mask.EXTRA, masks)
                                }
                                var modelIndex2: Int
                                var body2: String?
                                var i = 0
                                // alt_body_N targets array index N-1 in both cropNRotateModels and
                                // remoteUris. Example: alt_body_2=x sets index 1's altMasks and
                                // params to one shared map {alt_body: x}. An index outside either
                                // array is skipped, and alt_body_0 maps to -1.
                                while (i < altBodies.size()) {
                                    modelIndex2 = altBodies.keyAt(i)
                                    body2 = altBodies.get(modelIndex2)
                                    modelIndex2--
                                    if (Utils.isValidArrayIndex(modelIndex2, remoteUris)) {
                                        val outputModels = state.remoteUris
                                        if (Utils.isValidArrayIndex(modelIndex2, outputModels)) {
                                            val model = remoteUris[modelIndex2]
                                            val outputModel = outputModels[modelIndex2]
                                            val params = HashMap<String, String>(1)
                                            params["alt_body"] = body2!!
                                            model.altMasks = params
                                            outputModel.params = params
                                            Objects.toString(model.uriPair.remoteUri)
                                        }
                                    }
                                    i++
                                }
                                // The state is complete before the callback sees it. The dismiss
                                // follows the callback.
                                fragment.callback!!.onSuccess(fragment, fragment.processorState!!)
                                fragment.dismissAllowingStateLoss()
                            }
                        } else if ("Error".equals(status, ignoreCase = true)) {
                            val errorMessage = uri.getQueryParameter("description")
                            if (!TextUtils.isEmpty(errorMessage) && !quietMode) {
                                Utils.showToastText(
                                    requireActivity(),
                                    errorMessage,
                                    ToastType.ERROR
                                )
                            }
                            dismissWithError(OpeApiException.parse(errorMessage))
                        } else {
                            val e = IllegalStateException("Illegal web result status: $status")
                            Log.e(TAG, "about:blank", e)
                            AnalyticsUtils.recordCrash(this@ResultWebProcessingFragment.context, null, e)
                        }
                        return true
                    }
                    return false
                }
            },
            NativeAnalyticsEventProcessor(
                context,
                "web_processing"
            ),
            object : WebUrlActionProcessor {
                // Handles the page's native-ad actions. Each answer goes back to the page as a
                // call to its callback function.
                override fun shouldOverrideUrl(uri: Uri, func: String): Boolean {
                    when (func) {
                        "showNativeAds" -> {
                            // The callback name is kept only if WebActionCallback.isCallbackName
                            // accepts it.
                            val frameFunction = uri.getQueryParameter("func")?.takeIf { WebActionCallback.isCallbackName(it) }

                            // Serialises the params to JSON and runs `fn({...})` through the
                            // JsController. The script is kept in pendingScript so hideNativeAds
                            // can remove it.
                            val showCallback = object : ShowAdCallback {
                                override fun sendCallback(params: HashMap<String, String>) {
                                    val jsCtrl = jsController ?: return
                                    val paramsStr = Gson().toJson(params)
                                    pendingScript = frameFunction +
                                            "(" + paramsStr + ")"
                                    jsCtrl.callJs(pendingScript, null)
                                }

                                override fun sendAdBounds(x: Int, y: Int, width: Int, height: Int) {
                                    // The insertion order is kept, so the JSON lists nad_showed,
                                    // nad_x, nad_y, nad_width, nad_height in that order.
                                    val params = LinkedHashMap<String, String>().apply{
                                        set("nad_showed", "1")
                                        set("nad_x", x.toString())
                                        set("nad_y", y.toString())
                                        set("nad_width", width.toString())
                                        set("nad_height", height.toString())
                                    }
                                    sendCallback(params)
                                }
                            }

                            // An ad already shown is reused. Otherwise, outside hidden-SD-video
                            // mode, the preloaded rect ad is taken, but only if it exists,
                            // shouldPreload() is true and hasShown() is true.
                            var ad: RectAd? = rectAd
                            if (ad == null) {
                                if (!hideSdVideo) {
                                    val adPreloadManager =
                                        AdHelper.getPreloadManager(requireContext()) as AdPreloadManager
                                    ad = adPreloadManager.webProcessingRect
                                    if (ad == null || !ad.shouldPreload() || !ad.hasShown()) {
                                        ad = null
                                    }
                                    if (ad == null) {
                                        Log.e(
                                            AdPreloadManager.TAG,
                                            "getWebProcessingRectAd() return null"
                                        )
                                    }
                                }

                                // Every path that cannot place an ad answers the page with
                                // nad_showed=0 and still consumes the action.
                                if (ad == null) {
                                    val parameters = HashMap<String, String>()
                                    parameters["nad_showed"] = "0"
                                    showCallback.sendCallback(parameters)
                                    return true
                                }
                            }

                            val fragmentView = this@ResultWebProcessingFragment.view
                            if (fragmentView == null) {
                                val parameters = HashMap<String, String>()
                                parameters["nad_showed"] = "0"
                                showCallback.sendCallback(parameters)
                                return true
                            }

                            // The container from a previous show is reused. Otherwise the layout's
                            // ad_parent must be a ViewGroup.
                            val adParent: View
                            val container = adContainer
                            if (container != null) {
                                adParent = container
                            } else {
                                val found = fragmentView.findViewById<View>(R.id.ad_parent)
                                if (found !is ViewGroup) {
                                    val parameters = HashMap<String, String>()
                                    parameters["nad_showed"] = "0"
                                    showCallback.sendCallback(parameters)
                                    return true
                                }
                                adParent = found
                            }

                            adParent.visibility = View.VISIBLE
                            val parent = adParent
                            // On success the ad and container are remembered, so onStart/onStop
                            // can forward visibility and hideNativeAds or onDestroyView can
                            // release them. On failure the parent is hidden, but bounds are still
                            // reported below.
                            if (ad.showAd(this@ResultWebProcessingFragment, parent)) {
                                rectAd = ad
                                adContainer = parent
                            } else {
                                adParent.visibility = View.GONE
                            }

                            // The listener reports the parent's position once, after the next
                            // layout. Without an observer, zero bounds are sent with nad_showed=1.
                            val observer = adParent.viewTreeObserver
                            if (observer != null) {
                                observer.addOnGlobalLayoutListener(
                                    ShowAdLayoutListener(
                                        this@ResultWebProcessingFragment,
                                        showCallback,
                                        adParent,
                                        observer
                                    )
                                )
                            } else {
                                showCallback.sendAdBounds(0, 0, 0, 0)
                            }
                            return true
                        }
                        "hideNativeAds" -> {
                            val jsC = jsController
                            if (jsC != null && !TextUtils.isEmpty(pendingScript)) {
                                jsC.remove(pendingScript!!)
                            }
                            var webRectAd = rectAd
                            val adParent2 = adContainer
                            if (webRectAd != null && adParent2 != null && this@ResultWebProcessingFragment.view != null) {
                                webRectAd.releaseView(adParent2)
                                rectAd = null
                                adParent2.visibility = View.GONE
                                val adPreloadManager = AdHelper.getPreloadManager(
                                    requireContext()
                                ) as AdPreloadManager
                                webRectAd = adPreloadManager.webProcessingRect
                                // If the preloaded ad is loading, it is expired and dropped. If it
                                // is not to be preloaded, it is expired unless already loaded, and
                                // dropped. If it is loaded, it is dropped. Otherwise it is kept. A
                                // fresh preload is then started with the fail index reset to -1.
                                if (webRectAd != null) {
                                    if (webRectAd.isLoading) {
                                        webRectAd.onExpired()
                                        adPreloadManager.webProcessingRect = null
                                    } else if (!webRectAd.shouldPreload()) {
                                        if (!webRectAd.isLoaded) {
                                            webRectAd.onExpired()
                                        }
                                        adPreloadManager.webProcessingRect = null
                                    } else if (webRectAd.isLoaded) {
                                        adPreloadManager.webProcessingRect = null
                                    }
                                }
                                adPreloadManager.webProcessingFailIndex.value = -1
                                adPreloadManager.preloadWebProcessingAd()
                            }
                            // Consumed even when no ad was on screen.
                            return true
                        }
                    }
                    return false
                }
            },
            GetCommonParamsProcessor(context, actionCallback),
            GetWebviewVersionProcessor(context),
            PhotoPackProcessor(context),
            GetUserIdsProcessor(context, actionCallback),
            GetBatteryInfoProcessor(this@ResultWebProcessingFragment, actionCallback),
            jsController!!,
            object : WebUrlActionProcessor {
                override fun shouldOverrideUrl(uri: Uri, func: String): Boolean {
                    // Reveals the dialog hidden in onStart and tells the listener. In quiet mode
                    // the action is consumed and the dialog stays hidden.
                    if (func.equals("showUI", ignoreCase = true)) {
                        if (!quietMode) {
                            val dialog = this@ResultWebProcessingFragment.dialog
                            dialog?.show()
                            if (showUiListener != null) {
                                showUiListener!!.onShowUi()
                            }
                        }
                        return true
                    }
                    return false
                }
            },
            GetCurrentUserProcessor(this@ResultWebProcessingFragment),
            LoginProcessor(this@ResultWebProcessingFragment, actionCallback),
            ComboBuilderProcessor(this@ResultWebProcessingFragment),
        )
        /**
         * Held weakly. getLifecycleOwner returns null once the fragment has been collected.
         */
        private val fragmentRef: WeakReference<Fragment> = WeakReference(fragment)
        /**
         * Always true, so onWebError only logs subresource errors while online.
         */
        val logOnlyErrors = true
        override fun getLifecycleOwner(): LifecycleOwner? = fragmentRef.get()

        private val analyticsInfo: WebActionUriParser.WebActionAnalyticsInfo = WebActionUriParser.WebActionAnalyticsInfo(
            fragment.requireContext(),
            "web_processing", null
        )

        override fun getAnalyticsInfo(): WebActionUriParser.WebActionAnalyticsInfo {
            return analyticsInfo
        }

        /**
         * Returns null for an empty Uri. Hosts ending in the excluded suffix are returned
         * unchanged. If appending fails, the failure is recorded and the input Uri is returned.
         */
        fun addDeviceInfo(context: Context, uri: Uri?): Uri? {
            if (UtilsCommon.isEmptyUri(uri)) return null
            var result = uri
            try {
                val host = uri!!.host
                if (TextUtils.isEmpty(host) || !host!!.lowercase(Locale.US)
                        .endsWith("instagram.com")
                ) {
                    val instance = AnalyticsDeviceInfo.getInstance(context, null)
                    result = instance.appendParamsToUri(context, uri)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(context, null, e)
            }
            return result
        }

        /**
         * Ignored without a WebView or context. The analytics event records whether the failing
         * WebView was showing currentUrl.
         */
        override fun onWebError(
            errorCode: Int?,
            message: String?,
            uri: String?,
            forMainFrame: Boolean
        ) {
            val fragment = this@ResultWebProcessingFragment
            val context = fragment.context
            val wv = fragment.webView
            if (wv == null || context == null) return
            AnalyticsEvent.logWvTabLoadingError(
                context,
                TextUtils.equals(fragment.currentUrl, wv.url),
                errorCode, uri, "web_processing", message
            )
            val prefix = if (TextUtils.isEmpty(uri)) "url: " else "$uri, url: "
            val e = HttpException(errorCode, StringBuilder(prefix).append(message).toString(), uri)
            // A subresource error while online is only logged and recorded. Main-frame errors, and
            // any error while offline, replace the page with the error state.
            if (logOnlyErrors && !forMainFrame && UtilsCommon.isOnline(context)) {
                Log.e(TAG, "", e)
                AnalyticsUtils.recordCrash(context, null, e)
            } else {
                fragment.showError(e)
            }
        }

        /**
         * Marks the page as loaded and calls the JsController with a null script and callback. It
         * hands the WebView to the price setter and clears history once if showError asked for it.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            val fragment = this@ResultWebProcessingFragment
            if (UtilsCommon.isDestroyed(fragment)) return
            pageLoaded = true
            fragment.jsController?.callJs(null, null)
            fragment.jsPriceSetter?.setWebView(fragment.webView)
            if (resetHistory && fragment.webView != null) {
                resetHistory = false
                fragment.webView!!.clearHistory()
            }
            // about:blank is the error stub, so it neither clears errorShown nor stops the
            // spinner. A real page does both and turns pull-to-refresh off.
            val stubPage = "about:blank".equals(url, ignoreCase = true)
            if (fragment.errorShown && !stubPage) fragment.errorShown = false
            val swipeRefresh = fragment.swipeRefresh
            if (swipeRefresh != null && !stubPage && !fragment.errorShown) {
                swipeRefresh.isRefreshing = false
                fragment.swipeRefresh!!.isEnabled = false
            }
        }

        /**
         * Navigation is blocked once destroyed or for an empty URL. Action URLs go to the
         * processor chain, then the base client decides. Any other URL is reloaded with device
         * info added. false is returned, letting the WebView load the URL as is, only when that
         * fails.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val fragment = this@ResultWebProcessingFragment
            if (UtilsCommon.isDestroyed(fragment) || TextUtils
                    .isEmpty(
                        url
                    )
            ) return true
            if (WebActionUriParser.handleUriString(context, url, processor, analyticsInfo)) {
                return true
            }
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true
            }
            pageLoaded = false
            val viewContext = fragment.requireContext()
            val desiredUrl = try {
                addDeviceInfo(viewContext, Uri.parse(url))
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.recordCrash(viewContext, null, e)
                null
            }
            val desiredUrlWebCodes = if (!UtilsCommon.isEmptyUri(desiredUrl)) desiredUrl.toString() else null
            if (!TextUtils.isEmpty(desiredUrlWebCodes)) {
                view.loadUrl(desiredUrlWebCodes!!)
                return true
            }
            return false
        }

        /**
         * Same routing as the string variant. A null request or empty Uri is blocked.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            val fragment = this@ResultWebProcessingFragment
            if (UtilsCommon.isDestroyed(fragment) || request == null) return true
            val uri = request.url
            if (UtilsCommon.isEmptyUri(uri)) return true
            if (WebActionUriParser.handleUri(context, uri, processor, analyticsInfo)) {
                return true
            }
            if (super.shouldOverrideUrlLoading(view, request)) {
                return true
            }
            uri.toString()
            pageLoaded = false
            val desiredUri = addDeviceInfo(fragment.requireContext(), uri)
            if (!UtilsCommon.isEmptyUri(desiredUri)) {
                val desiredUriString = desiredUri.toString()
                view.loadUrl(desiredUriString)
                return true
            }
            return false
        }
    }

    /**
     * Used by showNativeAds and by ShowAdLayoutListener to send ad results back to the page.
     */
    interface ShowAdCallback {
        fun sendCallback(params: HashMap<String, String>)
        fun sendAdBounds(x: Int, y: Int, width: Int, height: Int)
    }

    /**
     * Saved with the fragment's state, so a recreated dialog is not hidden again after the page
     * has already shown it.
     */
    @State
    var mHideDialogOnStart = true

    /**
     * Resumes the WebView and tells a shown ad it is visible again. On the first start only, the
     * dialog is hidden until the page sends showUI.
     */
    override fun onStart() {
        super.onStart()
        webView?.safeResume()
        if (rectAd != null && adContainer != null) rectAd?.onViewShown(adContainer!!)
        if (mHideDialogOnStart) {
            mHideDialogOnStart = false
            dialog?.hide()
        }
    }

    /**
     * Set together when showNativeAds places an ad.
     */
    var rectAd: RectAd? = null
    var adContainer: ViewGroup? = null
    /**
     * Also the client's quietMode. showInActivity always passes false.
     */
    var hideSdVideo: Boolean = false
    var backgroundColor: Int = 0

    /**
     * Mirrors onStart: pauses the WebView and tells a shown ad it is hidden.
     */
    override fun onStop() {
        webView?.safePause()
        if (rectAd != null && adContainer != null) rectAd?.onViewHidden(adContainer!!)
        super.onStop()
    }

    /**
     * Releases any placed ad. The webView field is cleared before the view is destroyed, so later
     * callbacks that check it for null stop using it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (rectAd != null) {
            rectAd?.releaseView(adContainer!!)
            rectAd = null
            adContainer = null
        }
        val webView = webView
        this.webView = null
        webView?.safeDestroy()
    }

    companion object {
        val TAG: String = UtilsCommon.makeTag("ResultWebProcessingFragment")
        private const val EXTRA_HIDDEN_SD_VIDEO = "extra_hidden_sd_video"

        /**
         * The state, model and flag go into the arguments. The callbacks are set on the instance
         * only and are lost if the fragment is recreated.
         */
        fun newInstance(
            data: ProcessorStateData, model: TemplateModel,
            hiddenSdVideo: Boolean, callback: Callback?,
            showUiListener: OnShowUiListener?
        ): ResultWebProcessingFragment {
            return ResultWebProcessingFragment().apply {
                setArguments(Bundle().apply {
                    putParcelable(
                        "ProcessorStateData", data
                    )
                    putParcelable(TemplateModel.EXTRA, model)
                    putBoolean(EXTRA_HIDDEN_SD_VIDEO, hiddenSdVideo)
                })
                this.callback = callback
                this.showUiListener = showUiListener
            }
        }

        /**
         * Re-links callbacks to the fragment found under TAG, for example after the activity is
         * recreated. It does nothing while the activity is finishing.
         */
        @JvmStatic fun attachCallbacks(
            activity: FragmentActivity,
            callback: Callback?,
            showUiListener: OnShowUiListener?
        ) {
            if (UtilsCommon.isFinishing(activity)) {
                return
            }
            findFragment(activity)?.apply {
                this.callback = callback
                this.showUiListener = showUiListener
            }
        }

        fun findFragment(activity: FragmentActivity): ResultWebProcessingFragment? {
            return activity.supportFragmentManager
                .findFragmentByTag(
                    TAG
                )
                    as? ResultWebProcessingFragment
        }

        /**
         * Removes any fragment already shown under TAG before showing a new one, always with
         * hidden-SD-video off.
         */
        @JvmStatic
        fun showInActivity(
            activity: FragmentActivity,
            data: ProcessorStateData,
            model: TemplateModel,
            callback: Callback?,
            showUiListener: OnShowUiListener?
        ) {
            if (UtilsCommon.isFinishing(activity)) return
            val fm = activity.supportFragmentManager
            fm.findFragmentByTag(TAG)?.let {
                fm.beginTransaction().remove(it).commitAllowingStateLoss()
            }
            Utils.showDialogFragment(
                fm, newInstance(data, model, false, callback, showUiListener),
                TAG
            )
        }

        @JvmStatic fun getWebData(bundle: Bundle?): String? {
            if (bundle == null) return null;
            return bundle.getString("web_data")
        }

        /**
         * An empty value is never written, so the existing web_data stays.
         */
        @JvmStatic fun putWebData(bundle: Bundle, webData: String?) {
            if (!TextUtils.isEmpty(webData)) {
                bundle.putString("web_data", webData)
            }
        }
    }
}
