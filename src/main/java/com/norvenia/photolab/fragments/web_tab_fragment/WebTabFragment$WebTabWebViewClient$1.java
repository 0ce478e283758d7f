package com.norvenia.photolab.fragments.web_tab_fragment;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor;

import unnamed.DeeplinkPrefReader;

/**
 * The "getDeeplink" action of a web tab: reads the deep link stored under the given index
 * (callback://getDeeplink?index=0&clear=1&func=f) off the main thread and passes it to the page's
 * function as {"result": "link"}, or {"result": null} when there is none. With clear=1 the stored
 * link is removed after reading.
 */
public final class WebTabFragment$WebTabWebViewClient$1 implements WebUrlActionProcessor {

    public final WebTabFragment.WebTabWebViewClient this$1;

    public WebTabFragment$WebTabWebViewClient$1(WebTabFragment.WebTabWebViewClient client) {
        this.this$1 = client;
    }

    @Override
    public boolean shouldOverrideUrl(Uri uri, String action) {
        if (!"getDeeplink".equals(action)) {
            return false;
        }
        String func = uri == null ? null : uri.getQueryParameter("func");
        if (TextUtils.isEmpty(func)) {
            Log.w(WebTabFragment.TAG, "getDeeplink: missing callback func");
            return true;
        }
        int index = 0;
        try {
            String value = uri.getQueryParameter("index");
            if (!TextUtils.isEmpty(value)) {
                index = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            Log.w(WebTabFragment.TAG, "getDeeplink: bad index", e);
        }
        boolean clear = "1".equals(uri.getQueryParameter("clear"))
                || "true".equalsIgnoreCase(uri.getQueryParameter("clear"));
        KtUtils.executeAsync("WebTabDeeplink", this$1.outerFragment,
                new DeeplinkPrefReader(this$1.context, index, clear), new JsResultCallback(this, func));
        return true;
    }
}
