/*
 * Handles the HTTP response for a web interstitial on whatever thread runs it. A usable response
 * shows the interstitial fragment and logs a shown event; anything else closes the ad through the
 * callback. Every input is captured at construction, so the task carries the request URL, source,
 * both Uris and the callback until the response is judged.
 */
package unnamed;

import android.net.Uri;

import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;

import okhttp3.HttpUrl;
import okhttp3.Response;

public final class WebInterstitialResponseTask implements Runnable {
    public final ActivityOrFragment activityOrFragment;
    public final InterstitialAd.Callback callback;
    public final HttpUrl httpUrl;
    public final String source;
    public final Response response;
    public final Uri uri;
    public final WebInterstitialAd webInterstitialAd;
    public final Uri remoteUri;

    public WebInterstitialResponseTask(Response response, WebInterstitialAd webInterstitialAd, ActivityOrFragment activityOrFragment, String str, HttpUrl httpUrl, Uri uri, Uri uri2, InterstitialAd.Callback callback) {
        this.response = response;
        this.webInterstitialAd = webInterstitialAd;
        this.activityOrFragment = activityOrFragment;
        this.source = str;
        this.httpUrl = httpUrl;
        this.uri = uri;
        this.remoteUri = uri2;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        WebInterstitialAd webInterstitialAd = this.webInterstitialAd;
        ActivityOrFragment activityOrFragment = this.activityOrFragment;
        String str = this.source;
        Uri uri = this.uri;
        Uri uri2 = this.remoteUri;
        InterstitialAd.Callback callback = this.callback;
        Response response = this.response;
        // 204 No Content means there is no banner to show
        if (response != null && response.isSuccessful() && response.code() != 204) {
            String header = response.header("Banner-Id", null);
            // Without a Banner-Id header the settings id is used instead, so settings id 42 gives
            // "42".
            String bannerId = header == null ? String.valueOf(webInterstitialAd.settings.id) : header;
            String url = this.httpUrl.toString();
            // The fragment is shown before the analytics event, and both receive the same banner
            // id.
            webInterstitialAd.showFragment(activityOrFragment, str, url, uri, uri2, bannerId, callback);
            Integer position = webInterstitialAd.position;
            AnalyticsEvent.webBannerShown(webInterstitialAd.context, bannerId, webInterstitialAd.placement, position, null);
        } else {
            callback.onClosed();
        }
    }
}
