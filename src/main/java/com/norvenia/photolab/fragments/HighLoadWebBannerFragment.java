/*
 * Shows a banner as a web page in a WebView that is built in code rather than inflated.
 * onCreateView checks the Banner passed in the arguments and wires up WebViewEx, JsController and
 * BannerWebViewClient. onStart then runs a PlacementLoader, and onLoadFinished loads the result
 * into the WebView. The client sends intercepted URLs through a chain of action processors. When
 * the placement page itself finishes loading, the client clears the history and calls into the
 * JsController. A failure at any step goes to onLoadFailed, which informs the Callback. onDestroy
 * reports the loaded banner id on a background thread.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.photolab.controls.webview.WebViewEx;
import com.norvenia.photolab.domain.model.placement.PlacementCommonData;
import com.norvenia.photolab.domain.model.placement.PlacementLoadData;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.loaders.PlacementLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.web.WebActionCallback;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.photolab.utils.web.client.BaseWebViewClient;
import com.norvenia.photolab.utils.web.js.JsController;
import com.norvenia.photolab.utils.web.processors.BeforeShownProcessor;
import com.norvenia.photolab.utils.web.processors.ComboBuilderProcessor;
import com.norvenia.photolab.utils.web.processors.GetAppVersionCodeProcessor;
import com.norvenia.photolab.utils.web.processors.GetBatteryInfoProcessor;
import com.norvenia.photolab.utils.web.processors.GetWebviewVersionProcessor;
import com.norvenia.photolab.utils.web.processors.OpenUrlEventProcessor;
import com.norvenia.photolab.utils.web.processors.ReadBannerIdProcessor;
import com.norvenia.photolab.utils.web.processors.WebMultiActionProcessor;
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;

public class HighLoadWebBannerFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<PlacementLoadData> {

    public static final String TAG = UtilsCommon.getTag("HighLoadWebBannerFragment");

    public Banner banner;
    public ShowOnLaunchReason showOnLaunchReason;
    /**
     * The last loader result, kept only when it is a PlacementCommonData. Its banner id is read by
     * getAnalyticsInfo and onDestroy.
     */
    public PlacementLoadData placementLoadData;
    /**
     * When non-empty, this takes precedence over the loaded banner id in getAnalyticsInfo.
     */
    public String placementId;
    /**
     * The URL of the placement page. onPageFinished compares against it, so that only this page,
     * and not about:blank or a later page, counts as the banner being ready.
     */
    public String loadedUrl;

    public WebViewEx webView;
    public JsController jsController;
    public Callback callback;
    /**
     * Kept across view recreations, so its processor chain and analytics info are built once per
     * fragment.
     */
    public BannerWebViewClient webViewClient = null;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();

        Bundle args = getArguments();
        banner = args != null ? (Banner) args.getParcelable(Banner.EXTRA) : null;
        // When the banner is missing or not allowed in the pro app, the callback gets the error
        // and a Space is returned so the container still receives a view.
        if (banner == null || !Banner.checkAllowShowInProApp(banner)) {
            onLoadFailed();
            return new Space(context);
        }

        showOnLaunchReason = args.getParcelable("show_on_launch");

        try {
            // Destroys any WebView left from an earlier view creation before building a new one.
            if (webView != null) webView.safeDestroy();
            webView = new WebViewEx(context);
            // An existing controller is pointed at the new WebView instead of being recreated.
            if (jsController == null) {
                jsController = new JsController(TAG, this, webView, null);
            } else {
                jsController.webView = webView;
                jsController.setWebViewController(null);
            }

            // The client is built after jsController, so the WebActionCallback created in its
            // field initialiser receives a non-null controller.
            if (webViewClient == null) {
                webViewClient = new BannerWebViewClient(this, banner);
            }
            webView.setWebViewClient(webViewClient);

            WebActionUriParser.Companion.registerJsInterface(webView, webViewClient);

            Utils.configureWebSettings(webView.getSettings());
        } catch (Throwable t) {
            AnalyticsUtils.recordCrash(context, null, t);
            t.printStackTrace();
            if (webView != null) webView.safeDestroy();
            webView = null;
            onLoadFailed();
            return new Space(context);
        }
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (webView != null) {
            webView.safeResume();
            // Uses a fixed loader id. initLoader reuses an existing loader with that id instead of
            // creating a new one, so returning to start does not build a second PlacementLoader.
            LoaderManager.getInstance(this).initLoader(1546734632, null, this);
        }
    }

    @Override
    public void onStop() {
        if (webView != null) {
            // Replaces the banner page with a blank one, so its content does not keep running
            // while the fragment is stopped.
            webView.loadUrl("about:blank");
            webView.safePause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A banner id exists only after a placement result has loaded. The application context is
        // captured because the thread may outlive the fragment.
        if (banner != null && placementLoadData instanceof PlacementCommonData) {
            Context appCtx = requireContext().getApplicationContext();
            String bannerId = ((PlacementCommonData) placementLoadData).getBannerId();
            new Thread(() -> BannerHelper.updateInfo(HighLoadWebBannerFragment.this, appCtx, bannerId), "VM-HighLoadWebB").start();
        }

        // The field is cleared before destruction, so any callback arriving later sees null and
        // skips the WebView.
        WebViewEx w = webView;
        webView = null;
        if (w != null) {
            w.safeDestroy();
        }
        super.onDestroy();
    }

    @NonNull
    @Override
    public Loader<PlacementLoadData> onCreateLoader(int id, Bundle args) {
        return new PlacementLoader(requireContext(), banner);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<PlacementLoadData> loader, PlacementLoadData loadData) {
        if (UtilsCommon.isFragmentInvalid(this)) return;

        // Only a PlacementCommonData can be loaded. A null result, another result type, or a
        // missing WebView or banner all count as a failure.
        if (webView != null && banner != null && loadData instanceof PlacementCommonData) {
            
            try {
                PlacementCommonData data = (PlacementCommonData) loadData;
                // Both values are stored before loadInto runs, so that onPageFinished and
                // analytics can match the page once it starts loading.
                HighLoadWebBannerFragment.this.placementLoadData = loadData;
                loadedUrl = data.getUrl();
                data.loadInto(webView);
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.recordCrash(getContext(), null, t);
                onLoadFailed();
            }
        } else {
            onLoadFailed();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<PlacementLoadData> loader) {

    }

    /**
     * An inner, non-static class, so it reads the fragment's placementId, loadedUrl, callback,
     * jsController and banner directly.
     */
    public class BannerWebViewClient extends BaseWebViewClient {

        public static final int DEFAULT_FLAG = 0;
        public final WeakReference<ToolbarFragment> fragmentRef;
        public final WebActionCallback actionCallback = new WebActionCallback(context, jsController);
        public final WebActionUriParser.WebActionAnalyticsInfo analyticsInfo;
        public WebMultiActionProcessor actionProcessor;

        public BannerWebViewClient(ToolbarFragment fragment, Banner banner) {
            super(fragment.requireContext());
            this.fragmentRef = new WeakReference<>(fragment);
            // Analytics start with about:blank and the banner's placement. tabOrBannerId is filled
            // in later by getAnalyticsInfo.
            this.analyticsInfo = new WebActionUriParser.WebActionAnalyticsInfo(fragment.requireContext(), "about:blank", banner.getPlacement());
        }

        @Override
        public WebActionUriParser.WebActionAnalyticsInfo getAnalyticsInfo() {
            // Prefers placementId, then the loaded banner id. With neither present, the value set
            // earlier stays in place, and the shared object is changed only when the id differs.
            String banner = null;
            if (!TextUtils.isEmpty(placementId)) {
                banner = placementId;
            } else if (placementLoadData instanceof PlacementCommonData) {
                banner = ((PlacementCommonData) placementLoadData).getBannerId();
            }
            if (banner != null && !banner.equals(analyticsInfo.tabOrBannerId)) {
                analyticsInfo.tabOrBannerId = banner;
            }

            return analyticsInfo;
        }

        @Override
        public void onWebError(@Nullable Integer code, @Nullable String url, @Nullable String description, boolean notFoundLoadingCurrentPage) {
            // Page errors are recorded as an HttpException only. onLoadFailed is not called, so
            // the Callback is not told about them.
            String message = description + ", " + "url: " + url;
            HttpException e = new HttpException(code, message, description);
            e.printStackTrace();
            AnalyticsUtils.recordCrash(HighLoadWebBannerFragment.this.getContext(), null, e);
        }

        @Override
        public LifecycleOwner getLifecycleOwner() {
            // Returns null once the fragment has been garbage collected, since only a weak
            // reference is held.
            return fragmentRef.get();
        }

        @Override
        public WebUrlActionProcessor getProcessor() {
            // The chain is built on first use. The fragmentRef.get() values passed to its
            // processors are captured at that moment.
            if (actionProcessor == null) {
                actionProcessor = new WebMultiActionProcessor(
                        new ReadBannerIdProcessor(HighLoadWebBannerFragment.this, this, actionCallback,
                                () -> {
                                    Log.d(TAG, "onReady");
                                    // The banner id is read only for the page loaded from the placement.
                                    return loadedUrl;
                                },
                                errorLocalized -> {
                                    if (getView() != null) {
                                        android.widget.Toast.makeText(getView().getContext(), errorLocalized, android.widget.Toast.LENGTH_LONG).show();
                                    }
                                    return kotlin.Unit.INSTANCE;
                                }),
                        new GetAppVersionCodeProcessor(actionCallback),
                        new OpenUrlEventProcessor(context, actionCallback),
                        new WebUrlActionProcessor() {
                            @Override
                            public boolean shouldOverrideUrl(Uri uri, String host) {
                                // A URI whose host is "retry" is consumed only when a callback is
                                // set. Otherwise it falls through to the rest of the chain.
                                if (callback != null && "retry".equals(host)) {
                                    callback.onFeedRetry();
                                    return true;
                                }
                                return false;
                            }
                        },
                        new GetWebviewVersionProcessor(context),
                        new GetBatteryInfoProcessor(fragmentRef.get(), actionCallback),
                        new BeforeShownProcessor(fragmentRef.get(), actionCallback, banner.getPlacement()),
                        new ComboBuilderProcessor(fragmentRef.get()),
                        jsController);
            }
            return actionProcessor;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.w(TAG, "onPageFinished: " + url);
            // Only the placement URL counts as finished. The about:blank from onStop and any other
            // page are ignored.
            boolean callCb = view != null && url != null && url.equals(loadedUrl);
            if (!callCb)
                return;

            if (webView != null) {
                // Clears the history so that back navigation cannot return to a page that was
                // shown before the banner.
                webView.clearHistory();
            }
            jsController.callJs(null, null);
        }

        @Override
        @Deprecated
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The older String-based callback. URLs the processors handle are consumed here;
            // anything else goes to the base client.
            if (WebActionUriParser.Companion.handleUriString(context, url, getProcessor(), getAnalyticsInfo())) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null) {
                Uri uri = request.getUrl();
                // An empty URI returns false, which lets the WebView handle it itself.
                if (UtilsCommon.isEmpty(uri)) return false;
                if (WebActionUriParser.Companion.handleUri(context, uri, getProcessor(), getAnalyticsInfo())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
            // A null request is not overridden.
            return false;
        }
    }

    public final void onLoadFailed() {
        // Copies callback into a local once, so the null check and the call both see the same
        // object.
        Callback c = callback;
        if (c != null) {
            c.onBannerLoadError();
        }
    }

    public interface Callback {
        void onBannerLoadError();

        void onFeedRetry();
    }
}
