/*
 * Serves favicon requests from the app's bundled assets instead of the network. Only
 * non-main-frame requests whose path ends in /favicon.ico are answered. Every other request
 * returns null so the WebView loads it normally, and so does a favicon request whose asset cannot
 * be opened.
 */
package com.norvenia.photolab.utils.web.client;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.InputStream;

@SuppressWarnings("java:S110")
public abstract class FaviconWebViewClient extends WebViewClient implements ActionWebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Main-frame navigations are never intercepted, so a page cannot be replaced by the icon.
        if (request != null && !request.isForMainFrame()) {
            Uri uri = request.getUrl();
            String path = uri == null ? null : uri.getPath();
            // Matches paths such as /favicon.ico or /static/favicon.ico, but not /favicon.ico.png.
            if (path != null && path.endsWith("/favicon.ico")) {
                if (view != null) {
                    Context context = view.getContext();
                    InputStream stream = null;
                    WebResourceResponse response = null;
                    try {
                        // The stream is handed to the WebView inside the response and is not
                        // closed here.
                        stream = new BufferedInputStream(context.getAssets().open("favicon.ico"));
                        // Served as image/png with a null encoding.
                        response = new WebResourceResponse("image/png", null, stream);
                    } catch (Throwable ignore) {
                        // no bundled favicon, let the request go through
                    }

                    if (response != null) {
                        return response;
                    }
                }
            }
        }

        // Null tells the WebView to perform the request itself.
        return null;
    }
}
