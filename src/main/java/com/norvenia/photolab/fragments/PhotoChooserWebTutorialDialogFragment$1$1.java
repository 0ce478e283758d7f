package com.norvenia.photolab.fragments;

import android.util.Log;
import android.webkit.ValueCallback;

import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Parses the reply of getContentSizeDp(), expected as "[w,h]" in dp. For example, "[320,480]"
 * gives w 320 and h 480, which are then converted to px.
 */
class PhotoChooserWebTutorialDialogFragment$1$1 implements ValueCallback<String> {
    public final PhotoChooserWebTutorialDialogFragment$1 outer;
    public final String url;

    public PhotoChooserWebTutorialDialogFragment$1$1(PhotoChooserWebTutorialDialogFragment$1 outer, String s) {
        this.outer = outer;
        this.url = s;
    }

    @Override
    public final void onReceiveValue(String str) {
        String result;
        String url = this.url;
        PhotoChooserWebTutorialDialogFragment$1 webViewClient = outer;
        try {
            if (str != null) {
                result = str.trim();
            } else {
                result = null;
            }
            // A minimum length of 5 fits the shortest valid form, "[1,1]".
            if (result != null
                    && result.length() >= 5
                    && result.charAt(0) == '['
                    && result.charAt(result.length() - 1) == ']') {

                int pos = result.indexOf(',');
                if (pos >= 0) {
                    // Non-numeric parts throw NumberFormatException, which is caught and recorded
                    // below.
                    int w = Integer.parseInt(result.substring(1, pos));
                    int h = Integer.parseInt(result.substring(pos + 1, result.length() - 1));

                    // Zero or negative sizes are rejected, so the web view is never given an empty
                    // size from the page.
                    if (w <= 0 || h <= 0) {
                        throw new IllegalStateException("Invalid size, getContentSizeDp() return " + result + ", url: " + url);
                    }

                    PhotoChooserWebTutorialDialogFragment fragment = webViewClient.fragment;
                    fragment.contentSize = new Size(UtilsCommon.dpToPx(w), UtilsCommon.dpToPx(h));
                    PhotoChooserWebTutorialDialogFragment.applyWebViewSize(webViewClient.fragment);
                    return;
                }
            }

            // Any other shape, including null or a reply without a comma, is recorded and leaves
            // the sizes unchanged.
            throw new IllegalStateException("getContentSizeDp() return " + result + ", url: " + url);
        } catch (Throwable e) {
            Log.e(PhotoChooserWebTutorialDialogFragment.TAG, "", e);
            AnalyticsUtils.recordCrash(webViewClient.context, null, e);
        }
    }
}
