/*
 * Base for rect ads drawn in a WebView: subclasses supply the content through loadContent and
 * setupWebView, while this class owns the WebView, its RectWebViewClient and the show, hide and
 * release cycle. showAd reuses or creates the WebView, attaches a fresh client that sends page
 * actions through a chain of URL processors, adds the view to the parent and logs the banner as
 * shown. releaseView and onExpired detach the view and schedule the next load.
 * sendProcessingStatus and sendProcessingOriginals push app state into the page as JavaScript. The
 * standard Ad logging hooks do nothing here.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;
import com.norvenia.photolab.ads.webutils.AdSubscriptionProcessor;
import com.norvenia.photolab.ads.webutils.AdWebViewClient;
import com.norvenia.photolab.controls.webview.WebViewEx;
import com.norvenia.photolab.models.ProcessingOriginals;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.photolab.utils.web.WebActionCallback;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.photolab.utils.web.WebViewController;
import com.norvenia.photolab.utils.web.js.JsController;
import com.norvenia.photolab.utils.web.js.JsPriceSetter;
import com.norvenia.photolab.utils.web.processors.CloseProcessor;
import com.norvenia.photolab.utils.web.processors.ComboBuilderProcessor;
import com.norvenia.photolab.utils.web.processors.GetBatteryInfoProcessor;
import com.norvenia.photolab.utils.web.processors.GetCommonParamsProcessor;
import com.norvenia.photolab.utils.web.processors.GetCurrentUserProcessor;
import com.norvenia.photolab.utils.web.processors.GetUserIdsProcessor;
import com.norvenia.photolab.utils.web.processors.GetWebviewVersionProcessor;
import com.norvenia.photolab.utils.web.processors.LoginProcessor;
import com.norvenia.photolab.utils.web.processors.NativeAnalyticsEventProcessor;
import com.norvenia.photolab.utils.web.processors.OpenUrlEventProcessor;
import com.norvenia.photolab.utils.web.processors.WebMultiActionProcessor;
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Locale;

public abstract class WebViewBaseRectAd extends RectAd implements WebViewController {

    public static final String TAG = UtilsCommon.getTag("WebViewBaseRectAd");

    public interface Callback { void run(); }

    public WebViewEx webView;
    public RectWebViewClient webViewClient;
    /**
     * visible tracks whether the ad is on screen and feeds isBackAllowed.
     */
    public boolean visible = false;
    /**
     * Copy of the constructor's placement, passed to the client and to the shown-banner analytics
     * event.
     */
    public final String placement3;

    public WebViewBaseRectAd(Context context, Settings.Ads.AdSettings settings, String placement, int position) {
        super(context, settings, placement, position);
        this.placement3 = placement;
    }

    @Override
    public final void onViewShown(@NonNull ViewGroup parent) {
        visible = true;
        // Resume and pause act only when the WebView is a child of this parent; a call for another
        // container only updates visible.
        if (webView != null && webView.getParent() == parent) {
            webView.safeResume();
        }
    }

    @Override
    public final void onViewHidden(@NonNull ViewGroup parent) {
        visible = false;
        if (webView != null && webView.getParent() == parent) {
            webView.safePause();
        }
    }

    @Override
    @Deprecated /* use showAd(ActivityOrFragment, ViewGroup, Callback) */
    public final boolean showAd(ActivityOrFragment fragment, @NonNull ViewGroup parent) {
        return showAd(fragment, parent, null);
    }

    public final boolean showAd(ActivityOrFragment fragment, @NonNull ViewGroup parent, Callback okClickListener) {
        Context context = this.context;
        if (webViewClient != null) {
            // The previous client is dropped first, with its queued JS calls cleared and its
            // lifecycle owner detached, so webViewClient is null below and a new client bound to
            // the current fragment is built.
            webViewClient.jsController.pendingCalls.clear();
            webViewClient.jsController.updateLifecycleOwner(null);
            webViewClient = null;
        }
        // Until hasShown is true, nothing is attached and false is returned.
        if (!hasShown()) {
            return false;
        }
        try {
            // removeFromParent returns true when it detached the WebView from an earlier parent; a
            // reload is then scheduled, delayed, because scheduleLoad always passes true.
            if(Utils.removeFromParent(webView)) {
                scheduleLoad(true);
            }

            // A new WebView is built only when none exists; if creation throws, the state is
            // cleared, the crash is recorded, onLoadFailed is reported and false is returned.
            if (webView == null) {
                WebViewEx newWebView;
                try {
                    newWebView = new WebViewEx(context);
                    WebSettings webSettings = newWebView.getSettings();
                    Utils.configureWebSettings(webSettings);
                    webSettings.setDomStorageEnabled(true);
                    // Mixed-content compatibility mode lets an https page load some http
                    // resources.
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                } catch (Throwable e) {
                    clearWebView();
                    AnalyticsUtils.recordCrash(context, null, e);
                    e.printStackTrace();
                    onLoadFailed(null, e.getMessage());
                    newWebView = null;
                }
                webView = newWebView;
                if (webView == null) {
                    return false;
                }
            }

            // The background comes from the parent's themed mainBgColor attribute.
            webView.setBackgroundColor(MaterialColors.getColor(parent, R.attr.mainBgColor));
        }  catch (Throwable th) {
            th.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, th);

            return false;
        }

        //ensure the WebViewClient is ok and the webView has no link to the old WebViewClient
        Settings.Ads.AdSettings settings = this.settings;
        try {
            if (webViewClient == null) {
                // The client gets the settings id as its placement key and okClickListener as its
                // callback, which both ProceedToResultProcessor and the close action invoke.
                webViewClient = new RectWebViewClient(fragment, TAG, String.valueOf(settings.id), placement3, okClickListener, webView, this);
            }
            webView.setWebViewClient(webViewClient);
            // The client and the JS interface are set before addView and setupWebView, so the
            // first page loaded by setupWebView already goes through this client.
            WebActionUriParser.Companion.registerJsInterface(webView, webViewClient);
            parent.addView(webView);
            setupWebView(webView);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, e);
            return false;
        }
        // Only after every step succeeds is the ad marked loaded, the shown event logged and
        // visible set; each earlier failure returns false.
        onLoaded(fragment);
        AnalyticsEvent.logWvBannerShown(context, Integer.toString(settings.id), this.placement3, position, null);

        visible = true;
        return true;
    }

    public abstract void loadContent(boolean forcelyReload);

    public abstract void setupWebView(WebViewEx webView);

    /**
     * Drops the references to the WebView and the client, first emptying the client's pending JS
     * calls and detaching its lifecycle owner.
     */
    public void clearWebView() {
        if (webView != null) {
            webView = null;
        }
        RectWebViewClient wvc = this.webViewClient;
        if (wvc != null) {
            wvc.jsController.pendingCalls.clear();
            wvc.jsController.updateLifecycleOwner(null);
            webViewClient = null;
        }
    }

    /**
     * The default key is the settings id as a string; WebPlacementRectAd overrides it with its
     * loaded banner id.
     */
    public String getPlacementKey() {
        return Integer.toString(settings.id);
    }

    public boolean canShow() {
        return true;
    }

    @Override
    public final void logShown() {
        //do nothing
    }

    @Override
    public final void logClosed() {
        //do nothing
    }

    @Override
    public final void logFailed(Integer errorCode, String error) {
        //do nothing
    }

    @Override
    public final void logEvent(String event) {
        //do nothing
    }

    @Override
    public final boolean isReady() {
        // isReady and isLoaded always return false for web rect ads; showAd checks hasShown
        // instead.
        return false;
    }

    @Override
    public final boolean isLoaded() {
        return false;
    }

    @Override
    public final void onReset() {
        // The content reload is started before the base reset runs.
        loadContent(false);
        super.onReset();
    }

    @Override
    public void onExpired() {
        // On expiry the WebView is detached, a reload is scheduled if it had a parent, and then
        // every reference is cleared.
        if (Utils.removeFromParent(webView)) {
            this.scheduleLoad(false);
        }
        clearWebView();
    }

    @Override
    public void scheduleLoad(boolean delayed) {
        // The argument is ignored, and loads are always scheduled with delayed set to true.
        super.scheduleLoad(true);
    }

    @Override
    public final void releaseView(@NonNull ViewGroup parent) {
        try {
            // Release acts only when the WebView sits in this parent: it detaches the view,
            // discards the client and schedules the next load, while the WebView object stays in
            // the field for showAd to reuse.
            if (webView != null && webView.getParent() == parent) {
                Utils.removeFromParent(webView);
                if (webViewClient != null) {
                    webViewClient.jsController.pendingCalls.clear();
                    webViewClient.jsController.updateLifecycleOwner(null);
                }
                if (webViewClient != null) {
                    webViewClient.jsController.pendingCalls.clear();
                    webViewClient.jsController.updateLifecycleOwner(null);
                    webViewClient = null;
                }
                this.scheduleLoad(false); //start a new one
            }
        } catch (Throwable th) {
            // Any error is printed and recorded, not rethrown.
            th.printStackTrace();
            AnalyticsUtils.recordCrash(this.context, null, th);
        }
    }

    /**
     * Per-show WebViewClient bound to one fragment and one WebView; it builds the action processor
     * chain, forwards load errors to the outer ad and marks the page as loaded once it finishes.
     */
    public class RectWebViewClient extends AdWebViewClient {

        public final ActivityOrFragment fragment;
        public final String placement;
        public final Callback callback;
        public final WebViewEx webView;
        public final JsPriceSetter priceSetter;
        public final JsController jsController;
        public boolean pageLoaded = false;

        public RectWebViewClient(ActivityOrFragment fragment, String tag, String placementKey,
                          String placement, Callback callback, WebViewEx webview,
                          WebViewController controller) {
            super(fragment.requireContext(), tag, placementKey, placement);
            this.fragment = fragment;
            this.placement = placement;
            this.callback = callback;
            // The price setter uses the fragment's view lifecycle owner, while getLifecycleOwner
            // returns the fragment itself.
            this.priceSetter = new JsPriceSetter(this.fragment.getViewLifecycleOwner(), WebViewBaseRectAd.TAG);
            this.webView = webview;
            this.jsController = new JsController(WebViewBaseRectAd.TAG, this.fragment, this.webView, controller);
        }

        @Override
        public final LifecycleOwner getLifecycleOwner() {
            return fragment;
        }

        @Override
        public final WebUrlActionProcessor createUrlProcessor() {
            WebActionCallback actionCallback = new WebActionCallback(context, jsController);
            return new WebMultiActionProcessor(
                    new OpenUrlEventProcessor(context, actionCallback),
                    new AdSubscriptionProcessor(fragment, placement, new RectAdSupplier(WebViewBaseRectAd.this, 2), actionCallback, WebViewBaseRectAd.this.position),
                    new NativeAnalyticsEventProcessor(context, placement),
                    new ProceedToResultProcessor(this),
                    new CloseProcessor(fragment, new RectAdSupplier(this, 1)),
                    new GetCommonParamsProcessor(context, actionCallback),
                    new GetWebviewVersionProcessor(context),
                    new GetUserIdsProcessor(context, actionCallback),
                    new GetBatteryInfoProcessor(fragment, actionCallback),
                    new GetCurrentUserProcessor(fragment),
                    new LoginProcessor(fragment, actionCallback),
                    new ComboBuilderProcessor(fragment),
                    jsController
            );
        }

        @Override
        public final void onLoadError(Integer errorCode, String error) {
            WebViewBaseRectAd.this.onLoadFailed(errorCode, error);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // pageLoaded stays false until the first page finishes, which keeps isBackAllowed
            // false while the page is loading.
            pageLoaded = true;

            // The price setter receives the WebView only after the page has finished.
            priceSetter.setWebView(webView);
            jsController.callJs(null, null);
        }

    }
    
    public final boolean sendProcessingStatus(ProcessingProgressState state, String uuid) {
        // Returns false without touching the page when there is no WebView or the ad has not yet
        // shown.
        if (webView == null || !hasShown()) {
            return false;
        }
        try {
            // The state is sent 1-based: a state with ordinal 0 and uuid abc becomes
            // processing_status_changed(1,"abc"); Locale.US keeps the digits ASCII.
            final String js = String.format(Locale.US, "processing_status_changed(%d,\"%s\");", state.ordinal() + 1, uuid);
            Utils.evaluateJs(webView, js, null);
            return true;
        } catch (Throwable e) {
            AnalyticsUtils.recordCrash(this.context, null, e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final boolean isBackAllowed() {
        RectWebViewClient wvc = this.webViewClient;
        // Back handling is claimed only while the ad is visible and its page has finished loading
        // in the current client.
        return this.visible && this.webView != null && wvc != null && wvc.pageLoaded;
    }

    public final void sendProcessingOriginals(ProcessingOriginals proc) {
        // The originals are serialized to JSON and passed to setProcessingInfo through the
        // JsController; with no client, nothing is sent.
        RectWebViewClient wvc = this.webViewClient;
        if (wvc != null) {
            wvc.jsController.callJs("setProcessingInfo(" + Helper.getGson().toJson(proc) + ");", null);
        }
    }
}
