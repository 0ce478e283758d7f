/*
 * Sends a string result to page JavaScript by calling the named function with a one-field JSON
 * object.
 */
package com.norvenia.photolab.fragments.web_tab_fragment;

import android.text.TextUtils;

import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.web.js.JsController;

import org.json.JSONObject;

public final class JsResultCallback implements KtUtils.OnPostExecute {

    public final WebTabFragment.WebTabWebViewClient.GetDeeplinkProcessor owner;
    public final String callbackName;

    public JsResultCallback(WebTabFragment.WebTabWebViewClient.GetDeeplinkProcessor owner, String callbackName) {
        this.owner = owner;
        this.callbackName = callbackName;
    }

    @Override
    public void onResult(Object result) {
        String text = (String) result;
        JsController jsController = owner.client.outerFragment.jsController;
        // Without a controller the result is dropped.
        if (jsController != null) {
            // Empty or null text becomes the JSON literal null, otherwise an escaped JSON string;
            // for example, callbackName cb and text ab give cb({"result":"ab"}).
            String replacement = TextUtils.isEmpty(text) ? "null" : JSONObject.quote(text);
            jsController.callJs(callbackName + "({\"result\":" + replacement + "})", null);
        }
    }
}
