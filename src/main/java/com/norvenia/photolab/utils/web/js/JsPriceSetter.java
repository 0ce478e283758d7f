/*
 * Pushes the current price into a web page by calling its set_price JavaScript function. Prices
 * arrive from the billing SKU-details LiveData through onChanged, which stores the script, and the
 * web view is attached through setWebView. Both paths call executeScript, which runs only when a
 * web view and a non-empty script are both present. So the price reaches the page whichever
 * arrives first, and is sent again when either changes.
 */
package com.norvenia.photolab.utils.web.js;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.Locale;

@SuppressWarnings("java:S110")
public class JsPriceSetter implements Observer<String> {
    public final String logTag;
    public WebView webView;
    public String priceScript;

    public JsPriceSetter(LifecycleOwner lifecycleOwner, String logTag) {
        this.logTag = logTag;
        // Observation follows the owner's lifecycle: updates stop once it is destroyed, and the
        // latest value is delivered again when it becomes active.
        BillingWrapper.skuDetailsJsonLiveData.observe(lifecycleOwner, this);
    }

    public final void executeScript() {
        if (webView != null && !TextUtils.isEmpty(priceScript)) {
            try {
                Log.i(logTag, "Execute JS: " + priceScript);
                // Failures are recorded as crashes and not rethrown, so they do not propagate out
                // of onChanged or setWebView.
                Utils.evaluateJs(webView, priceScript, null);
            } catch (Throwable t) {
                AnalyticsUtils.recordCrash(webView.getContext(), null, t);
                t.printStackTrace();
            }
        }
    }

    @Override
    public final void onChanged(String price) {
        // For a value 4.99 this builds set_price('4.99'), and a null value becomes
        // set_price('null').
        priceScript = String.format(Locale.US, "set_price('%s');", price);
        executeScript();
    }

    public final void setWebView(WebView webView) {
        this.webView = webView;
        executeScript();
    }
}
