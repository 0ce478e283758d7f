/*
 * Shows a full-screen web banner for a Banner passed in the launch Intent, loading whatever
 * placement content the view model publishes through placementContentData into a WebViewEx.
 * onCreate validates the banner, inflates the layout and wires a BannerWebViewClient, which runs
 * every intercepted URL through a chain of action processors before normal navigation is allowed.
 * onStop blanks the page and onStart reloads the current content, so the banner is loaded again
 * each time the activity becomes visible. The companion flags neuroTutorialShown and
 * onLaunchBannerShown are process-wide state written by onCreate, finish and the close URL
 * handler.
 */
package com.norvenia.photolab.activities.web_banner

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.color.MaterialColors
import com.informe.barbify.R
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.activities.portrait.WebBannerActivityPortrait
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.domain.model.placement.PlacementCommonData
import com.norvenia.photolab.domain.model.placement.PlacementContent
import com.norvenia.photolab.domain.model.placement.PlacementErrorData
import com.norvenia.photolab.domain.model.placement.PlacementThrowableData
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.inapp.BillingWrapper
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.BillingActionResult
import com.norvenia.photolab.models.SubscriptionState
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.config.ShowOnLaunchReason
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.web.ErrorViewController
import com.norvenia.photolab.utils.web.WebActionCallback
import com.norvenia.photolab.utils.web.WebActionUriParser
import com.norvenia.photolab.utils.web.WebViewController
import com.norvenia.photolab.utils.web.client.BaseWebViewClient
import com.norvenia.photolab.utils.web.js.JsController
import com.norvenia.photolab.utils.web.js.JsPriceSetter
import com.norvenia.photolab.utils.web.processors.BeforeShownProcessor
import com.norvenia.photolab.utils.web.processors.BillingProcessor
import com.norvenia.photolab.utils.web.processors.ComboBuilderProcessor
import com.norvenia.photolab.utils.web.processors.GetAppVersionCodeProcessor
import com.norvenia.photolab.utils.web.processors.GetBatteryInfoProcessor
import com.norvenia.photolab.utils.web.processors.GetCommonParamsProcessor
import com.norvenia.photolab.utils.web.processors.GetCurrentUserProcessor
import com.norvenia.photolab.utils.web.processors.GetUserIdsProcessor
import com.norvenia.photolab.utils.web.processors.GetWebviewVersionProcessor
import com.norvenia.photolab.utils.web.processors.IgnoreBackFromConfigProcessor
import com.norvenia.photolab.utils.web.processors.LoginProcessor
import com.norvenia.photolab.utils.web.processors.NativeAnalyticsEventProcessor
import com.norvenia.photolab.utils.web.processors.NeuroPortraitProcessor
import com.norvenia.photolab.utils.web.processors.OpenUrlEventProcessor
import com.norvenia.photolab.utils.web.processors.PhotoPackProcessor
import com.norvenia.photolab.utils.web.processors.ReadBannerIdProcessor
import com.norvenia.photolab.utils.web.processors.SetTitleProcessor
import com.norvenia.photolab.utils.web.processors.TestChromeCrashProcessor
import com.norvenia.photolab.utils.web.processors.WebActionProcessor
import com.norvenia.photolab.utils.web.processors.WebMultiActionProcessor
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor
import com.norvenia.stickers.utils.UtilsCommon
import dagger.hilt.android.AndroidEntryPoint
import unnamed.GuardedClickListener
import unnamed.TaskDispatchRunnable
import unnamed.WebBannerRunnable
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Hilt entry point whose subclasses and companion helpers launch it with a Banner, optional query
 * params and a user-action flag in the extras.
 */
@AndroidEntryPoint
open class WebBannerActivity : Hilt_WebBannerActivity() {

    /**
     * Read from the extras in onCreate. The processor overrides use banner!! because the client is
     * only built after a non-null, allowed banner was found.
     */
    @JvmField var banner: Banner? = null

    /**
     * When non-empty, getPlacementId returns this in preference to the id taken from the loaded
     * content.
     */
    @JvmField var fallbackPlacementId: String? = null
    /**
     * Chooses the failure behaviour in showPlacementContent: true shows the retry error view,
     * false closes the banner silently.
     */
    var showDueToUserAction = false

    /**
     * Parcelled reason that startFromLaunch adds to the intent; it stays null for banners started
     * through createIntent alone.
     */
    @JvmField var showOnLaunchReason: ShowOnLaunchReason? = null
    /**
     * Created only when view setup succeeded; onPageFinished hands it the WebView once the banner
     * page itself has loaded.
     */
    var priceSetter: JsPriceSetter? = null
    var webView: WebViewEx? = null

    /**
     * URL of the content last passed to loadInto. onPageFinished compares against it so that
     * about:blank or other pages never count as the banner being loaded.
     */
    @JvmField var bannerUrl: String? = null
    /**
     * Created lazily from the ViewStub on the first load failure, then reused for later failures.
     */
    @JvmField var errorController: ErrorViewController? = null
    /**
     * If a client already exists, onCreate reuses it and rebinds its JsController to the new
     * WebView instead of building a new processor chain.
     */
    var webViewClient: BannerWebViewClient? = null
    lateinit var viewModel: WebBannerActivityViewModel
    /**
     * Set true only by NeuroPortraitProcessor.continueFlow; finish reports it in the
     * tutorial-closed event.
     */
    var neuroPortraitResult = false
    /**
     * True when the placement equals PLACEMENT_GUIDE; it gates the tutorial analytics and the
     * photo-chooser follow-up in closeBanner.
     */
    var isGuideBanner = false

    /**
     * exit stays true unless an intent, its extras and an allowed banner are all present. Every
     * failure ends in closeBanner before the content observer is registered.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned before any early exit so the lateinit is always initialized, since
        // getPlacementId reads it from onDestroy.
        viewModel = ViewModelProvider(this).get(WebBannerActivityViewModel::class.java)

        val intent = intent
        var exit = true
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                val banner = extras.getParcelable<Banner>(Banner.EXTRA)
                this.banner = banner
                // A missing banner, or one that checkAllowShowInProApp rejects, leaves exit true
                // and the activity closes.
                if (banner != null && Banner.checkAllowShowInProApp(banner)) {
                    showDueToUserAction = intent.getBooleanExtra(SHOW_DUE_TO_USER_ACTION, false)
                    if (BANNER_ON_LAUNCH.equals(banner.placement)) {
                        // Reset to false by finish for the on_launch placement.
                        onLaunchBannerShown = true
                    }
                    isGuideBanner = PLACEMENT_GUIDE.equals(banner.placement)
                    // The savedInstanceState check keeps a recreated activity, for example after
                    // rotation, from logging the tutorial-shown event again.
                    if (savedInstanceState == null && isGuideBanner) {
                        neuroTutorialShown = true
                        AnalyticsEvent.neuroPortraitsTutorialShown(this)
                    }
                    showOnLaunchReason = extras.getParcelable(SHOW_ON_LAUNCH_REASON)
                    try {
                        // Cleared before setContentView so that any failure in the setup is
                        // handled by the catch block, which closes the banner and returns.
                        exit = false
                        setContentView(R.layout.activity_web_banner)
                        val webView = findViewById<WebViewEx>(R.id.web_view)
                        this.webView = webView
                        // The WebView background is taken from the theme's mainBgColor attribute,
                        // resolved against the view itself.
                        val color = MaterialColors.getColor(webView, R.attr.mainBgColor)
                        webView.setBackgroundColor(color)
                        // Either rebinds the existing client's jsController to this WebView or
                        // builds a new client and stores it in the field.
                        val webViewClient = this.webViewClient?.also {
                            it.jsController.webView = webView
                            it.jsController.webViewController = it
                        } ?: BannerWebViewClient(this, webView, banner).also {
                            this.webViewClient = it
                        }
                        webView.webViewClient = webViewClient
                        // The client is registered with WebActionUriParser as the WebView's JS
                        // interface in addition to being its WebViewClient.
                        WebActionUriParser.registerJsInterface(webView, webViewClient)
                        Utils.configureWebSettings(webView.settings)
                    } catch (e: Throwable) {
                        AnalyticsUtils.recordCrash(this, null, e)
                        e.printStackTrace()
                        closeBanner()
                        return
                    }
                    priceSetter = JsPriceSetter(this, TAG)
                }
            }
        }

        if (exit) {
            closeBanner()
            return
        }

        // Content arriving from the view model, including the latest value delivered when the
        // observer becomes active, is passed straight to showPlacementContent.
        viewModel.placementContentData.observe(this) { content -> this.showPlacementContent(content) }
    }

    /**
     * For on_launch banners the shown setting is persisted again. A background thread is started
     * only when the placement id is non-empty, does not contain "built_in" and the view model
     * holds query params.
     */
    public override fun onDestroy() {
        val banner = banner
        if (banner != null) {
            if (BANNER_ON_LAUNCH.equals(banner.placement)) {
                Settings.setOnLaunchWebProBannerShowed(this)
            }

            val placementId = getPlacementId()
            if (!TextUtils.isEmpty(placementId) &&
                !placementId!!.contains("built_in") &&
                UtilsCommon.hasValue(viewModel.queryParams)
            ) {
                // The application context is read on the main thread before the background thread
                // starts.
                val applicationContext = applicationContext
                Thread(
                    TaskDispatchRunnable(
                        this,
                        22,
                        applicationContext,
                        placementId
                    ), "VM-WebBannerAct"
                ).start()
            }
        }

        // The field is cleared before the view is destroyed, so isBackAllowed and onPageFinished,
        // which read the field, see null rather than a destroyed view.
        val webView = this.webView
        this.webView = null
        webView?.safeDestroy()

        super.onDestroy()
    }

    /**
     * Any completed pro purchase closes the banner, whatever the sku or trial flags are.
     */
    public override fun onProVersionBought(
        sku: String?, isYearPro: Boolean, isYearProWithTrial: Boolean,
        isProWithTrial: Boolean
    ) {
        closeBanner()
    }

    /**
     * The on_launch placement is recorded as shown as early as pause, not only at destroy.
     */
    public override fun onPause() {
        super.onPause()

        val banner = banner
        if (banner != null && BANNER_ON_LAUNCH.equals(banner.placement)) {
            Settings.setOnLaunchWebProBannerShowed(this)
        }
    }

    /**
     * onStop replaced the page with about:blank, so the current placement content is loaded again,
     * but only if a WebView was set up.
     */
    public override fun onStart() {
        super.onStart()
        webView?.let {
            it.safeResume()
            showPlacementContent(viewModel.placementContentData.value)
        }
    }

    /**
     * The page is replaced with about:blank. bannerUrl is left unchanged, so this load never sets
     * pageLoaded.
     */
    public override fun onStop() {
        val webView = this.webView
        if (webView != null) {
            webView.loadUrl("about:blank")
            webView.safePause()
        }
        super.onStop()
    }

    /**
     * Null content, such as before the first value arrives, is ignored. Content that is not
     * PlacementCommonData, or a missing WebView, counts as a failure. For example,
     * PlacementErrorData with errorMsg "timeout" logs "Placement banner loading error: timeout",
     * then either shows the error view or closes.
     */
    open fun showPlacementContent(content: PlacementContent?) {

        if (content == null) return

        val sts = "Placement banner loading error"
        val webView = webView
        if ((webView == null) || content !is PlacementCommonData) {
            if (content is PlacementErrorData) {
                Log.e(TAG, "$sts: ${content.errorMsg}")
            } else if (content is PlacementThrowableData) {
                Log.e(TAG, sts, content.throwable)
            }

            if (showDueToUserAction) {
                var errorController = this.errorController
                if (errorController == null) {
                    // If the stub cannot be found, the method returns without showing an error or
                    // closing, and the activity stays open.
                    val stub = findViewById<ViewStub>(R.id.error_container_stub) ?: return
                    errorController = ErrorViewController(this, stub.inflate())
                    this.errorController = errorController
                    // The retry and close actions are two WebBannerRunnable instances that differ
                    // only in their integer argument. The close button is made visible only when
                    // the layout provides one.
                    errorController.setRetryAction(WebBannerRunnable(this, 0))
                    val closeCallback = WebBannerRunnable(this, 1)
                    val closeButton = errorController.closeButton
                    if (closeButton != null) {
                        closeButton.visibility = View.VISIBLE
                        closeButton.setOnClickListener(GuardedClickListener(errorController, closeCallback, 1))
                    }
                }
                // Shown on every failure, including repeats that reuse the existing controller.
                errorController.showError(getString(R.string.web_error_text))
            } else {
                // Failures on banners the user did not explicitly open close them without any
                // error UI.
                closeBanner()
            }

            return
        }

        try {
            // Set before loading so that onPageFinished recognises this exact URL as the banner
            // page.
            bannerUrl = content.url
            content.loadInto(webView)
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.recordCrash(this, null, t)
            // A failure while loading the content is recorded as a crash and closes the banner.
            closeBanner()
        }
    }

    /**
     * Returns fallbackPlacementId if non-empty, otherwise the banner id from loaded
     * PlacementCommonData, otherwise null. An empty fallback ("") counts as absent, and the result
     * is null until common content has loaded.
     */
    fun getPlacementId(): String? {
        if (!TextUtils.isEmpty(fallbackPlacementId)) return fallbackPlacementId

        val content = viewModel.placementContentData.value
        if (content is PlacementCommonData) {
            return content.getBannerId()
        }

        return null
    }

    /**
     * For the guide banner, unless the start lock is active, the lock time is refreshed and
     * builtPhotoChooserIntent runs before finishing. This is the same lock pair that the
     * NeuroPortraitProcessor override uses through isBusy and prepareLaunch.
     */
    fun closeBanner() {
        if (banner != null && isGuideBanner && !isLockedStartNextActivity()) {
            updateLockTime()
            NeuroPortraitHelper.builtPhotoChooserIntent(this, false)
        }
        finish()
    }

    /**
     * Every exit path in this class ends here, so the tutorial-closed event with
     * neuroPortraitResult is logged on each finish call for the guide banner.
     */
    override fun finish() {
        if (banner != null && isGuideBanner) {
            AnalyticsEvent.neuroPortraitsTutorialClosed(this, neuroPortraitResult)
        }
        banner?.let {
            if (BANNER_ON_LAUNCH.equals(it.placement)) {
                onLaunchBannerShown = false
            }
        }
        super.finish()
    }

    /**
     * Inner client that owns the JsController and the processor chain, and implements
     * WebViewController for the JS layer. It reads and writes activity state such as bannerUrl,
     * priceSetter and neuroPortraitResult.
     */
    inner class BannerWebViewClient(
        activity: BaseActivity,
        webView: WebViewEx,
        banner: Banner,
    ) : BaseWebViewClient(activity), WebViewController {

        /**
         * Held weakly, so getLifecycleOwner returns null once the activity has been collected.
         */
        val activityRef = WeakReference<FragmentActivity>(activity)
        val jsController: JsController
        val actionProcessor: WebMultiActionProcessor
        private val analyticsInfo: WebActionUriParser.WebActionAnalyticsInfo
        /**
         * True only after bannerUrl finishes loading. It is reset whenever a navigation is not
         * consumed by the processors or the base client, and isBackAllowed depends on it.
         */
        var pageLoaded = false

        init {
            // Built first because both WebActionCallback and the processor list need it; it is
            // also the last entry in the chain.
            jsController = JsController(TAG, activity, webView, this)
            val callback = WebActionCallback(activity, jsController)
            // The processors are passed in this order, with the JsController last.
            actionProcessor = WebMultiActionProcessor(
                IgnoreBackFromConfigProcessor(
                    this@WebBannerActivity, banner.placement,
                    WebBannerCallback(this@WebBannerActivity, 0)
                ),
                ReadBannerIdProcessor(
                    this@WebBannerActivity,
                    this,
                    callback,
                    WebBannerCallback(this@WebBannerActivity, 1),
                    BannerIdHandler(this@WebBannerActivity)
                ),
                GetAppVersionCodeProcessor(callback),
                OpenUrlEventProcessor(activity, callback),
                object : BillingProcessor(
                    this@WebBannerActivity,
                    banner.placement,
                    WebBannerCallback(this@WebBannerActivity, 2),
                    callback
                ) {
                    // Each purchase override logs a button-tapped event before delegating,
                    // labelled "ultimate_pro", the in-app dataValue, or "restore" for restores.
                    // The event is skipped when the processor has no context.
                    override fun getProPurchase(dataValue: String?): LiveData<BillingActionResult>? {
                        val context = context
                        if (context != null) {
                            AnalyticsEvent.logWvBannerButtonTapped(
                                context, "ultimate_pro", getDataValue(), this@WebBannerActivity.banner!!.placement, null
                            )
                        }
                        return super.getProPurchase(dataValue)
                    }

                    override fun getInAppPurchase(dataValue: String): LiveData<BillingActionResult>? {
                        val context = context
                        if (context != null) {
                            AnalyticsEvent.logWvBannerButtonTapped(
                                context, dataValue, getDataValue(), this@WebBannerActivity.banner!!.placement, null
                            )
                        }
                        return super.getInAppPurchase(dataValue)
                    }

                    override fun restorePurchases(callbackId: String?): Boolean {
                        val context = context
                        if (context != null) {
                            AnalyticsEvent.logWvBannerButtonTapped(
                                context, "restore", getDataValue(), this@WebBannerActivity.banner!!.placement, null
                            )
                        }
                        return super.restorePurchases(callbackId)
                    }
                },
                object : WebUrlActionProcessor {
                    override fun shouldOverrideUrl(uri: Uri, url: String): Boolean {
                        when (url) {
                            // The close action logs wvClose and finishes. onLaunchBannerShown is
                            // set true after finish, so it ends up true for every placement. Only
                            // the try-another placement then returns to MainActivity with
                            // CLEAR_TOP.
                            CLOSE -> {
                                if (UtilsCommon.isActivityClosed(this@WebBannerActivity)) return false
                                AnalyticsEvent.wvClose(
                                    applicationContext, getPlacementId(), this@WebBannerActivity.banner!!.placement
                                )
                                finish()
                                onLaunchBannerShown = true
                                if (PLACEMENT_AI_DRAWING_TRY_ANOTHER == this@WebBannerActivity.banner!!.placement) {
                                    val intent = MainActivity.getLaunchIntent(this@WebBannerActivity)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                }
                                return true
                            }
                            // Reports RESULT_OK to a caller that started the banner for a result,
                            // then finishes.
                            SHARE_TO_PHOTOLAB -> {
                                if (UtilsCommon.isActivityClosed(this@WebBannerActivity)) return false
                                setResult(RESULT_OK)
                                finish()
                                return true
                            }
                            else -> return false
                        }
                    }
                },
                NativeAnalyticsEventProcessor(activity, banner.placement),
                object : NeuroPortraitProcessor(activity, banner.placement) {
                    override fun isBusy(): Boolean {
                        return this@WebBannerActivity.isLockedStartNextActivity()
                    }

                    public override fun prepareLaunch() {
                        this@WebBannerActivity.updateLockTime()
                    }

                    override fun continueFlow() {
                        neuroPortraitResult = true
                        super.continueFlow()
                        this@WebBannerActivity.finish()
                    }
                },
                GetCommonParamsProcessor(activity, callback),
                SetTitleProcessor(this@WebBannerActivity),
                GetWebviewVersionProcessor(activity),
                PhotoPackProcessor(activity),
                GetUserIdsProcessor(context, callback),
                GetBatteryInfoProcessor(this@WebBannerActivity, callback),
                GetCurrentUserProcessor(this@WebBannerActivity),
                LoginProcessor(this@WebBannerActivity, callback),
                BeforeShownProcessor(
                    this@WebBannerActivity,
                    callback,
                    banner.placement
                ),
                ComboBuilderProcessor(this@WebBannerActivity),
                TestChromeCrashProcessor(this@WebBannerActivity, WebBannerCallback(this, 3)),
                jsController
            )
            analyticsInfo = WebActionUriParser.WebActionAnalyticsInfo(
                activity, ABOUT_BLANK, banner.placement
            )
        }

        /**
         * Exposes the chain to the base client's URL handling.
         */
        override val processor: WebActionProcessor get() {
            return actionProcessor
        }

        /**
         * analyticsInfo starts with about:blank as its id and is updated to the placement id once
         * that id is known and differs. Before content loads the id is null, so the stored value
         * stays "about:blank".
         */
        public override fun getAnalyticsInfo(): WebActionUriParser.WebActionAnalyticsInfo {
            val placementId = getPlacementId()
            if (placementId != null && placementId != analyticsInfo.tabOrBannerId) {
                analyticsInfo.tabOrBannerId = placementId
            }
            return analyticsInfo
        }

        /**
         * Back navigation is allowed only while the view exists and the banner page has finished
         * loading.
         */
        public override fun isBackAllowed(): Boolean {
            return (webView != null) && pageLoaded
        }

        /**
         * History is cleared only when the banner URL itself finishes, so back cannot return to
         * earlier entries such as the about:blank page loaded in onStop.
         */
        public override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.w(TAG, "onPageFinished: $url")
            if (view != null && url != null && url == bannerUrl) {
                pageLoaded = true
                webView?.clearHistory()
                jsController.callJs(null, null)
                priceSetter?.setWebView(webView)
            }
        }

        override fun getLifecycleOwner(): LifecycleOwner? {
            return activityRef.get()
        }

        /**
         * Always reports not ready.
         */
        override fun isReady(): Boolean {
            return false
        }

        /**
         * A URL is first offered to the action processors, then to the base client. If neither
         * consumes it, the navigation proceeds and pageLoaded drops to false. Since a different
         * URL never matches bannerUrl, back stays disabled after navigating away.
         */
        public override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?,
        ): Boolean {
            if (request != null) {
                // return true to cancel the request
                val rUri = request.url
                if (!UtilsCommon.isEmpty(rUri)) {
                    if (WebActionUriParser.handleUri(context, rUri, actionProcessor, getAnalyticsInfo())) {
                        return true
                    }
                    if (super.shouldOverrideUrlLoading(view, request)) {
                        return true
                    }
                    pageLoaded = false
                }
            }
            return false
        }

        /**
         * String-based variant with the same order: processors, then the base client, then reset
         * pageLoaded.
         */
        public override fun shouldOverrideUrlLoading(
            view: WebView?,
            uriStr: String?,
        ): Boolean {
            if (WebActionUriParser.handleUriString(
                    context, uriStr, actionProcessor, getAnalyticsInfo()
                )
            ) {
                return true
            }
            if (super.shouldOverrideUrlLoading(view, uriStr)) {
                return true
            }
            pageLoaded = false
            return false
        }

        /**
         * Web errors are only recorded as an HttpException carrying the description and URL; the
         * banner is neither closed nor switched to the error view.
         */
        override fun onWebError(errorCode: Int?, url: String?, description: String, existed: Boolean) {
            val e = HttpException(errorCode, "$description, url: $url", description)
            e.printStackTrace()
            AnalyticsUtils.recordCrash(this@WebBannerActivity, null, e)
        }
    }

    companion object {
        @JvmField
        val TAG = UtilsCommon.getTag("WebBannerActivity")

        // events
        private const val CLOSE = "close"
        private const val SHARE_TO_PHOTOLAB = "share-to-photolab"
        private const val SHOW_DUE_TO_USER_ACTION = "show_due_to_user_action"
        private const val PLACEMENT_AI_DRAWING_TRY_ANOTHER = "ai-drawing__try-another"
        private const val PLACEMENT_GUIDE = "ai-drawing__guide"
        private const val BANNER_ON_LAUNCH = "on_launch"
        private const val BANNER_PRO_TUTORIAL = "pro_tutorial"
        private const val SHOW_ON_LAUNCH_REASON = "show_on_launch"
        private const val ABOUT_BLANK = "about:blank"

        /**
         * The banner may be null, and queryParams is stored as a Serializable under
         * "query_params".
         */
        @JvmStatic
        fun buildArguments(
            banner: Banner?, queryParams: HashMap<String, String>?, showDueToUserAction: Boolean,
        ): Bundle {
            val args = Bundle()
            args.putParcelable(Banner.EXTRA, banner)
            args.putSerializable("query_params", queryParams)
            args.putBoolean(SHOW_DUE_TO_USER_ACTION, showDueToUserAction)
            return args
        }

        @JvmStatic
        fun createIntent(
            context: Context,
            banner: Banner,
            queryParams: HashMap<String, String>?,
            showDueToUserAction: Boolean,
        ): Intent {
            // Every banner started through this helper opens WebBannerActivityPortrait.
            val intent = Intent(context, WebBannerActivityPortrait::class.java)
            intent.putExtras(
                buildArguments(
                    banner,
                    queryParams,
                    showDueToUserAction
                )
            )
            return intent
        }

        /**
         * Builds an on_launch banner, starts it for a result with the reason attached, and marks
         * the banner as shown right after starting it.
         */
        @JvmStatic
        fun startFromLaunch(
            activity: ToolbarActivity, requestCode: Int,
            showOnLaunchReason: ShowOnLaunchReason,
        ) {
            val banner = Banner(BANNER_ON_LAUNCH, activity)
            val intent = createIntent(activity, banner, null, false)
            intent.putExtra(SHOW_ON_LAUNCH_REASON, showOnLaunchReason as Parcelable)
            activity.startActivityForResult(intent, requestCode)
            Settings.setOnLaunchWebProBannerShowed(activity)
        }

        /**
         * Opens the pro tutorial only for a pro user with a non-empty sku who has not seen it yet.
         * The flag is set after starting, so the tutorial opens at most once while the setting
         * persists.
         */
        @JvmStatic
        fun showProTutorial(activity: Activity) {
            if (BillingWrapper.loadProState(activity)) {
                val skuDetails = SubscriptionState.getSku(activity)
                if (!TextUtils.isEmpty(skuDetails) && !Settings.isProTutorialBannerShowed(
                        activity
                    )
                ) {
                    val banner = Banner(BANNER_PRO_TUTORIAL, activity)
                    val intent = createIntent(activity, banner, null, false)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity.startActivity(intent)
                    Settings.setProTutorialBannerShowed(activity)
                }
            }
        }

        /**
         * Set true the first time a guide banner is created; nothing in this class resets it.
         */
        @JvmField
        var neuroTutorialShown = false

        /**
         * Set when an on_launch banner is created and cleared by its finish. The close action sets
         * it back to true after finishing.
         */
        @JvmField
        var onLaunchBannerShown = false
    }
}
