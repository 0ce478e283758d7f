/*
 * Shows a page in a WebViewEx inside a SwipeRefreshLayout and renders WebTabFragmentViewModel's
 * state through stateObserver. The JsController and WebTabWebViewClient are created for the first
 * view and handed to each later view. The client routes the page's callback urls and JS calls to a
 * WebMultiActionProcessor built from many processors, and sends main-frame load errors to the view
 * model. The web view's state is kept in webViewState when the view is destroyed and written to
 * outState on save. Selection events from the tab host are passed on to pageSelectedListeners.
 */
package com.norvenia.photolab.fragments.web_tab_fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;
import com.norvenia.photolab.controls.webview.WebViewEx;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.data.TabInfo;
import com.norvenia.photolab.utils.web.ErrorViewController;
import com.norvenia.photolab.utils.web.WebActionCallback;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.photolab.utils.web.WebViewController;
import com.norvenia.photolab.utils.web.client.BaseWebViewClient;
import com.norvenia.photolab.utils.web.js.JsController;
import com.norvenia.photolab.utils.web.processors.BillingProcessor;
import com.norvenia.photolab.utils.web.processors.CelebChallengeEventProcessor;
import com.norvenia.photolab.utils.web.processors.ComboBuilderProcessor;
import com.norvenia.photolab.utils.web.processors.DollEventProcessor;
import com.norvenia.photolab.utils.web.processors.EditMaskEventProcessor;
import com.norvenia.photolab.utils.web.processors.ErrorProcessor;
import com.norvenia.photolab.utils.web.processors.GetAppVersionCodeProcessor;
import com.norvenia.photolab.utils.web.processors.GetBatteryInfoProcessor;
import com.norvenia.photolab.utils.web.processors.GetComboContentProcessor;
import com.norvenia.photolab.utils.web.processors.GetCommonParamsProcessor;
import com.norvenia.photolab.utils.web.processors.GetCurrentUserProcessor;
import com.norvenia.photolab.utils.web.processors.GetUserIdsProcessor;
import com.norvenia.photolab.utils.web.processors.GetWebviewVersionProcessor;
import com.norvenia.photolab.utils.web.processors.LoginProcessor;
import com.norvenia.photolab.utils.web.processors.NativeAnalyticsEventProcessor;
import com.norvenia.photolab.utils.web.processors.NativeInstalledAppsProcessor;
import com.norvenia.photolab.utils.web.processors.NativePhotoSelectProcessor;
import com.norvenia.photolab.utils.web.processors.NativeShareProcessor;
import com.norvenia.photolab.utils.web.processors.NativeVideoSelectProcessor;
import com.norvenia.photolab.utils.web.processors.OnBackPressedProcessor;
import com.norvenia.photolab.utils.web.processors.OpenBannerProcessor;
import com.norvenia.photolab.utils.web.processors.OpenUrlEventProcessor;
import com.norvenia.photolab.utils.web.processors.PhotoPackProcessor;
import com.norvenia.photolab.utils.web.processors.RateAppProcessor;
import com.norvenia.photolab.utils.web.processors.ScreenshotProcessor;
import com.norvenia.photolab.utils.web.processors.SetTitleProcessor;
import com.norvenia.photolab.utils.web.processors.ShowInterstitialAdProcessor;
import com.norvenia.photolab.utils.web.processors.ShowRewardedAdProcessor;
import com.norvenia.photolab.utils.web.processors.ShowWebSpinnerAdProcessor;
import com.norvenia.photolab.utils.web.processors.StartSdVideoProcessor;
import com.norvenia.photolab.utils.web.processors.TestChromeCrashProcessor;
import com.norvenia.photolab.utils.web.processors.TimeoutProcessor;
import com.norvenia.photolab.utils.web.processors.WebComboCreatedProcessor;
import com.norvenia.photolab.utils.web.processors.WebMultiActionProcessor;
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import dagger.hilt.android.AndroidEntryPoint;
import unnamed.CallbackDispatcher;
import unnamed.DeeplinkPrefReader;
import unnamed.WebViewUrlSupplier;

/**
 * A tab that shows a server-hosted page. The page comes from WebTabFragmentViewModel; the page
 * talks to the app through callback:// urls and the JS interface (see WebActionUriParser).
 * Pull to refresh loads the page again; a load error shows an error view with a retry button.
 */
@AndroidEntryPoint
public class WebTabFragment extends Hilt_WebTabFragment
        implements MainTabsFragment.OnPageSelectedOwner, MainTabsFragment.OnPageSelectedListener {

    public static final String TAG = UtilsCommon.getTag("WebTabFragment");

    /**
     * The key under which the web view's state goes into the saved instance state; onCreate reads
     * it back.
     */
    private static final String KEY_WEB_VIEW_STATE = "web_view_state";

    /** Told when this tab is selected, reselected or left in the tab host. */
    public final ArrayList<MainTabsFragment.OnPageSelectedListener> pageSelectedListeners = new ArrayList<>();

    public WebTabFragmentViewModel viewModel;
    public WebViewEx webView;
    public SwipeRefreshLayout swipeRefresh;
    public ErrorViewController errorController;
    public JsController jsController;
    public WebTabWebViewClient webViewClient;
    public WebTabTimeoutProcessor timeoutProcessor;
    /** State of the web view of a view that was destroyed, restored into the next one. */
    public Bundle webViewState;
    /** Set when a restored page stands for a Loading state: the next state is skipped. */
    public boolean hasPendingLoad;
    /** Set when a new page is loaded: its history starts with it. */
    public boolean mClearHistory;
    public int bgColor;

    /**
     * Created once with the fragment; each new view observes the view model's state through it.
     */
    private final WebTabStateObserver stateObserver = new WebTabStateObserver(this, 0);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the fragment, so config and state outlive each view. It must exist before the
        // client is built, because the client's constructor reads viewModel.config.
        viewModel = new ViewModelProvider(this).get(WebTabFragmentViewModel.class);
        if (savedInstanceState != null) {
            // After recreation, this brings back the page state saved in onSaveInstanceState.
            webViewState = savedInstanceState.getBundle(KEY_WEB_VIEW_STATE);
        }
        // Built in onCreate because the client's constructor puts fragment.timeoutProcessor into
        // its processor list.
        timeoutProcessor = new WebTabTimeoutProcessor(this, viewModel.config.legacyId);
    }

    @Nullable
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.web_tab_fragment, container, false);
        swipeRefresh = root.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new CallbackDispatcher(this, 0));
        webView = root.findViewById(R.id.web_view);
        // The background comes from the theme's mainBgColor attribute, so the area behind the page
        // matches the app.
        bgColor = MaterialColors.getColor(webView, R.attr.mainBgColor);
        webView.setBackgroundColor(bgColor);

        // The controller and the client outlive the view; a new view gets the same ones.
        if (jsController == null) {
            // Must be created before the client below, which passes fragment.jsController to its
            // callback and processor.
            jsController = new JsController(TAG, this, webView, null);
        } else {
            // An existing controller is pointed at the new view instead of being replaced.
            jsController.webView = webView;
        }
        if (webViewClient == null) {
            webViewClient = new WebTabWebViewClient(this);
        }
        // Links the controller to the client on every view, whether either was just created or
        // reused.
        jsController.setWebViewController(webViewClient);
        // Stays false until this view finishes a real page, so isBackAllowed refuses in between.
        webViewClient.pageLoaded = false;
        webView.setWebViewClient(webViewClient);
        // Each WebView is a new instance, so the JS interface is registered again for every view.
        WebActionUriParser.Companion.registerJsInterface(webView, webViewClient);
        Utils.configureWebSettings(webView.getSettings());

        // Without a saved page the page must be shown again, even if it did not change.
        if (webViewState == null || webViewState.isEmpty()) {
            viewModel.shownSuccessHash = null;
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LifecycleOwner owner = getViewLifecycleOwner();
        // The view model holds the view's lifecycle only while the view exists; onDestroyView
        // clears it.
        viewModel.setViewLifecycle(owner.getLifecycle());
        // Observed with the view's owner, so a new view receives the current state again.
        viewModel.getState().observe(owner, stateObserver::invoke);
    }

    @Override
    public void onStart() {
        super.onStart();
        // webView is null between onDestroyView and the next onCreateView, so it is checked before
        // use.
        if (webView != null) {
            webView.safeResume();
        }
    }

    @Override
    public void onStop() {
        if (webView != null) {
            webView.safePause();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Prefers the live view's state. Without a view, the state kept from the destroyed one is
        // saved, so the page is not lost.
        Bundle state = webViewState;
        if (webView != null) {
            state = new Bundle();
            webView.saveState(state);
        }
        if (state != null) {
            outState.putBundle(KEY_WEB_VIEW_STATE, state);
        }
    }

    @Override
    public void onDestroyView() {
        // Detached first, before the view is torn down.
        viewModel.setViewLifecycle(null);
        WebViewEx w = webView;
        // Cleared first, so callbacks that check webView skip the destroyed one.
        webView = null;
        if (w != null) {
            // The state is saved before safeDestroy, while the view can still report it.
            webViewState = new Bundle();
            w.saveState(webViewState);
            w.safeDestroy();
        }
        swipeRefresh = null;
        errorController = null;
        super.onDestroyView();
    }

    @Override
    public void onPageSelected() {
        // Iterates over a copy, so a listener can add or remove listeners during the call.
        for (MainTabsFragment.OnPageSelectedListener listener : new ArrayList<>(pageSelectedListeners)) {
            listener.onPageSelected();
        }
    }

    @Override
    public void onPageReselected() {
        for (MainTabsFragment.OnPageSelectedListener listener : new ArrayList<>(pageSelectedListeners)) {
            listener.onPageReselected();
        }
        // Reselecting also scrolls the page to the top, after the listeners have run.
        scrollToTop();
    }

    @Override
    public void onPageUnselected() {
        for (MainTabsFragment.OnPageSelectedListener listener : new ArrayList<>(pageSelectedListeners)) {
            listener.onPageUnselected();
        }
    }

    @Override
    public void scrollToTop() {
        if (webView != null) {
            webView.scrollTo(0, 0);
        }
    }

    /**
     * Reports a page that does not finish loading within the tab's timeout as an error.
     */
    public static final class WebTabTimeoutProcessor extends TimeoutProcessor {
        /**
         * Kept so that onTimeout can reach the fragment's view model.
         */
        public final WebTabFragment fragment;

        public WebTabTimeoutProcessor(WebTabFragment fragment, String legacyId) {
            super(fragment, legacyId);
            this.fragment = fragment;
        }

        @Override
        public void onTimeout() {
            // The message names the tab's legacy id. The error takes the same onError path as a
            // load error.
            fragment.viewModel.onError(new TimeoutException("Web tab " + getLegacyId() + " was not loaded in time"));
        }

        /** Starts the timer of a page; null or non-positive seconds start none. */
        public void update(Integer timeoutSeconds) {
            onStartLoading(timeoutSeconds);
        }

        public void clear() {
            onStartLoading(null);
        }
    }

    /**
     * Routes the page's callback:// urls and JS calls to the tab's action processors, and reports
     * page load errors to the view model.
     */
    public static class WebTabWebViewClient extends BaseWebViewClient implements WebViewController {
        public final WebTabFragment outerFragment;
        public final WebActionCallback callback;
        public final WebActionUriParser.WebActionAnalyticsInfo analyticsInfo;
        public final WebMultiActionProcessor actionProcessor;
        /**
         * Reset to false for each new view in onCreateView, and set true in onPageFinished for a
         * real url.
         */
        public boolean pageLoaded;

        public WebTabWebViewClient(WebTabFragment fragment) {
            // The base class gets the fragment's context through requireContext, so the client
            // must be built while the fragment is attached.
            super(fragment.requireContext());
            outerFragment = fragment;
            callback = new WebActionCallback(context, fragment.jsController);
            WebTabFragmentViewModel.Config config = fragment.viewModel.config;
            String legacyId = config.legacyId;
            analyticsInfo = new WebActionUriParser.WebActionAnalyticsInfo(context, legacyId, null);
            TabInfo tabInfo = new TabInfo(config.tabId, legacyId);
            // Each processor is built once, here. The timeout processor and the JS controller come
            // from the fragment, so both must exist before this constructor runs.
            actionProcessor = new WebMultiActionProcessor(
                    fragment.timeoutProcessor,
                    new ErrorProcessor(new WebTabStateObserver(this, 1)),
                    new GetDeeplinkProcessor(this),
                    new GetAppVersionCodeProcessor(callback),
                    new GetCommonParamsProcessor(context, callback),
                    new GetUserIdsProcessor(context, callback),
                    new GetWebviewVersionProcessor(context),
                    new GetBatteryInfoProcessor(fragment, callback),
                    new GetCurrentUserProcessor(fragment),
                    new LoginProcessor(fragment, callback),
                    new OpenUrlEventProcessor(context, callback),
                    new NativeAnalyticsEventProcessor(context, legacyId),
                    new NativeInstalledAppsProcessor(context, callback),
                    new BillingProcessor(fragment, legacyId, new WebViewUrlSupplier(this, 0), callback),
                    new CelebChallengeEventProcessor(fragment),
                    new DollEventProcessor(fragment, legacyId),
                    new EditMaskEventProcessor(fragment, callback, legacyId),
                    new NativePhotoSelectProcessor(fragment, callback),
                    new NativeVideoSelectProcessor(fragment, callback),
                    new NativeShareProcessor(fragment, callback, legacyId),
                    new OpenBannerProcessor(fragment, callback),
                    new RateAppProcessor(fragment, callback),
                    new PhotoPackProcessor(context),
                    new ShowInterstitialAdProcessor(fragment, callback, legacyId),
                    new ShowRewardedAdProcessor(fragment, callback, legacyId),
                    new ShowWebSpinnerAdProcessor(fragment, callback, tabInfo),
                    new ScreenshotProcessor(fragment, fragment),
                    new OnBackPressedProcessor(fragment, new WebViewUrlSupplier(this, 1), this),
                    new ComboBuilderProcessor(fragment),
                    new WebComboCreatedProcessor(fragment),
                    new GetComboContentProcessor(fragment, callback),
                    new StartSdVideoProcessor(fragment),
                    new SetTitleProcessor(fragment),
                    new TestChromeCrashProcessor(fragment, new WebViewUrlSupplier(this, 2)),
                    fragment.jsController);
        }

        @Override
        public WebMultiActionProcessor getProcessor() {
            return actionProcessor;
        }

        @Override
        public WebActionUriParser.WebActionAnalyticsInfo getAnalyticsInfo() {
            return analyticsInfo;
        }

        @Override
        public LifecycleOwner getLifecycleOwner() {
            return outerFragment;
        }

        /** The tab never hands its back presses to the host unasked. */
        @Override
        public boolean isReady() {
            return false;
        }

        /** JS calls and back handling by the page wait until its page has loaded. */
        @Override
        public boolean isBackAllowed() {
            return outerFragment.webView != null && pageLoaded;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Null urls and about:blank are ignored, so a blank load neither counts as loaded nor
            // clears history.
            if (view == null || url == null || "about:blank".equalsIgnoreCase(url)) {
                return;
            }
            pageLoaded = true;
            // History is cleared once, on the first real page after a new load, so going back does
            // not return to the previous page.
            if (outerFragment.mClearHistory) {
                outerFragment.mClearHistory = false;
                view.clearHistory();
            }
            // Hands the finished url to the timeout processor under the action name
            // "onPageFinished".
            outerFragment.timeoutProcessor.shouldOverrideUrl(Uri.parse(url), "onPageFinished");
            outerFragment.jsController.callJs(null, null);
        }

        @Override
        public void onWebError(@Nullable Integer errorCode, @Nullable String failingUrl,
                               @Nullable String description, boolean isMainFrame) {
            // A null description still builds a message; for example, it reads "null, url: "
            // followed by the url.
            HttpException e = new HttpException(errorCode, description + ", url: " + failingUrl, description);
            Log.e(TAG, "onWebError", e);
            AnalyticsUtils.recordCrash(context, null, e);
            // Errors of images, scripts and other parts leave the page shown.
            if (isMainFrame && !UtilsCommon.isFragmentInvalid(outerFragment)) {
                outerFragment.viewModel.onError(e);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload, which is deprecated since API 24. A url the action parser
            // handles returns true, so the WebView does not load it.
            if (WebActionUriParser.Companion.handleUriString(context, url, actionProcessor, analyticsInfo)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request == null ? null : request.getUrl();
            // An empty url is not intercepted, and returning false lets the WebView handle it.
            if (UtilsCommon.isEmpty(uri)) {
                return false;
            }
            if (WebActionUriParser.Companion.handleUri(context, uri, actionProcessor, analyticsInfo)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * The "getDeeplink" action of a web tab: reads the deep link stored under the given index
         * (callback://getDeeplink?index=0&clear=1&func=f) off the main thread and passes it to the page's
         * function as {"result": "link"}, or {"result": null} when there is none. With clear=1 the stored
         * link is removed after reading.
         */
        public static final class GetDeeplinkProcessor implements WebUrlActionProcessor {

            public final WebTabFragment.WebTabWebViewClient client;

            public GetDeeplinkProcessor(WebTabFragment.WebTabWebViewClient client) {
                this.client = client;
            }

            @Override
            public boolean shouldOverrideUrl(Uri uri, String action) {
                // Any other action returns false, meaning this processor did not handle it.
                if (!"getDeeplink".equals(action)) {
                    return false;
                }
                String func = uri == null ? null : uri.getQueryParameter("func");
                // Without a valid callback name the url is still consumed, but nothing runs,
                // because the result would have nowhere to go.
                if (!WebActionCallback.isCallbackName(func)) {
                    Log.w(WebTabFragment.TAG, "getDeeplink: missing callback func");
                    return true;
                }
                // The index defaults to 0. An absent, empty or non-numeric value keeps 0; for
                // example, index=abc is logged and link 0 is read.
                int index = 0;
                try {
                    String value = uri.getQueryParameter("index");
                    if (!TextUtils.isEmpty(value)) {
                        index = Integer.parseInt(value);
                    }
                } catch (NumberFormatException e) {
                    Log.w(WebTabFragment.TAG, "getDeeplink: bad index", e);
                }
                // The link is cleared for "1", or for "true" in any case; any other value keeps
                // it.
                boolean clear = "1".equals(uri.getQueryParameter("clear"))
                        || "true".equalsIgnoreCase(uri.getQueryParameter("clear"));
                // The fragment is passed as the task's owner, and func goes with the result
                // callback, so the page function named in the url receives the value.
                KtUtils.executeAsync("WebTabDeeplink", client.outerFragment,
                        new DeeplinkPrefReader(client.context, index, clear), new JsResultCallback(this, func));
                // Returns true at once, before the result arrives, so the url counts as handled.
                return true;
            }
        }
    }
}
