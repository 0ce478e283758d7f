/*
 * Funnels WebView load failures into one abstract onWebError callback, with an option to skip the
 * default WebViewClient handling. HTTP and resource errors pass the status code, failing URL,
 * description and whether the main frame failed. SSL errors are reported as main-frame failures
 * with no code. Favicon interception and the rest of the client behaviour come from the parent
 * class.
 */
package com.norvenia.photolab.utils.web.client;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public abstract class ErrorWrapperWebViewClient extends FaviconWebViewClient {
    /**
     * When true, the default handler is not called for HTTP and resource errors. SSL errors still
     * reach it.
     */
    public final boolean skipSuperErrors;

    public ErrorWrapperWebViewClient(boolean skipSuperErrors) {
        this.skipSuperErrors = skipSuperErrors;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The legacy callback only forwards to the default handler and does not call onWebError.
        if (!skipSuperErrors) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * errorCode is null when no code is known, as for SSL errors or a missing response;
     * description may also be null.
     */
    public abstract void onWebError(Integer errorCode, String failingUrl, String description, boolean isMainFrame);

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (!skipSuperErrors) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        // With no response, the code stays null and the description is HttpError. Otherwise, for
        // example, a 404 response yields code 404 and its reason phrase.
        Integer errorCode = null;
        String description = "HttpError";
        if (errorResponse != null) {
            errorCode = errorResponse.getStatusCode();
            description = errorResponse.getReasonPhrase();
        }

        Uri uri = request == null ? null : request.getUrl();
        String failingUrl = uri == null ? null : String.valueOf(uri);
        onWebError(errorCode, failingUrl, description, request.isForMainFrame());
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The default SSL handling, which cancels the load, always runs, whatever skipSuperErrors
        // says.
        super.onReceivedSslError(view, handler, error);
        // The SslError's string form becomes the description, and the failure is always treated as
        // main-frame.
        String description = error == null ? "SslError" : String.valueOf(error);
        onWebError(null, (error == null ? null : error.getUrl()),
                description, true);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!skipSuperErrors) {
            super.onReceivedError(view, request, error);
        }

        Integer errorCode = null;
        String description = "WebError";
        if (error != null) {
            errorCode = error.getErrorCode();
            CharSequence description1 = error.getDescription();
            // A null description from the error stays null instead of falling back to the WebError
            // default.
            description = description1 == null ? null : String.valueOf(description1);
        }

        Uri uri = request == null ? null : request.getUrl();
        String failingUrl = uri == null ? null : String.valueOf(uri);
        onWebError(errorCode, failingUrl, description, request.isForMainFrame());
    }
}
