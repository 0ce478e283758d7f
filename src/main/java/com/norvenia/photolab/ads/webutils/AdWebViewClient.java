/*
 * Base WebView client for ad pages. It sends link navigation through a URL action processor that
 * is created on first use, and it reports page load failures. Subclasses supply the processor
 * through createUrlProcessor and handle visible failures through onLoadError. getProcessor and
 * both shouldOverrideUrlLoading overloads share the cached urlProcessor field. The action parser
 * gets first say on each URL, and the base client decides only when the parser declines. Every
 * error is logged and recorded as a crash, but only some are passed to the subclass.
 */
package com.norvenia.photolab.ads.webutils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.photolab.utils.web.client.BaseWebViewClient;
import com.norvenia.photolab.utils.web.processors.WebActionProcessor;
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.CameraPreviewHelper;

public abstract class AdWebViewClient extends BaseWebViewClient {
    public final String logTag;
    /**
     * Built once from the tab id and position, then passed to every parser call so that handled
     * actions carry that tab context.
     */
    public final WebActionUriParser.WebActionAnalyticsInfo analyticsInfo;
    /**
     * Null until the first getProcessor or URL override call; after that the same processor is
     * reused.
     */
    public WebUrlActionProcessor urlProcessor;

    public AdWebViewClient(Context context, String logTag, String tabId, String tabPosition) {
        super(context);
        this.logTag = logTag;
        analyticsInfo = new WebActionUriParser.WebActionAnalyticsInfo(context, tabId, tabPosition);
    }

    @Override
    public final WebActionProcessor getProcessor() {
        if (urlProcessor == null) {
            urlProcessor = createUrlProcessor();
        }
        return urlProcessor;
    }

    @Override
    public final void onWebError(Integer errorCode, String failingUrl, String description, boolean serverError) {
        String message = CameraPreviewHelper.concat(description, ", url: ", failingUrl);
        Throwable e = new HttpException(errorCode, message, description);
        e.printStackTrace();
        AnalyticsUtils.recordCrash(context, null, e);
        Log.w(logTag, "onReceivedError: " + message);
        if (serverError || !UtilsCommon.isOnline(context)) {
            onLoadError(errorCode, description);
        }
    }

    @Override
    public final WebActionUriParser.WebActionAnalyticsInfo getAnalyticsInfo() {
        return analyticsInfo;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (urlProcessor == null) {
            urlProcessor = createUrlProcessor();
        }
        // The parser runs first; the base client's decision applies only when the parser returns
        // false.
        return WebActionUriParser.Companion.handleUriString(context, url, urlProcessor, analyticsInfo) || super.shouldOverrideUrlLoading(view, url);
    }

    @TargetApi(21)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request or an empty URI is never overridden, so the WebView loads it itself.
        if (request != null) {
            Uri uri = request.getUrl();
            if (!UtilsCommon.isEmptyUri(uri)) {
                if (urlProcessor == null) {
                    urlProcessor = createUrlProcessor();
                }
                return WebActionUriParser.Companion.handleUri(context, uri, urlProcessor, analyticsInfo) || super.shouldOverrideUrlLoading(view, request);
            }
        }
        return false;
    }

    /**
     * Called lazily; the result is cached in urlProcessor and reused afterwards.
     */
    public abstract WebUrlActionProcessor createUrlProcessor();

    public abstract void onLoadError(Integer errorCode, String description);
}
