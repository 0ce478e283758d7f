/*
 * Rect ad whose web content comes from a PlacementLoader fed by a Banner for the placement.
 * loadContent starts a fresh loader and, the first time, a ContentObserver on the banner/all
 * content URI that forces a reload on change. onLoadComplete stores the PlacementCommonData and
 * its banner id and reports onShown, after which setupWebView loads that data into the WebView.
 * onExpired detaches the loader and the observer so no further callbacks arrive here.
 */
package com.norvenia.photolab.ads.rect;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.loader.content.Loader;

import com.norvenia.photolab.controls.webview.WebViewEx;
import com.norvenia.photolab.domain.model.placement.PlacementCommonData;
import com.norvenia.photolab.domain.model.placement.PlacementLoadData;
import com.norvenia.photolab.loaders.PlacementLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class WebPlacementRectAd extends WebViewBaseRectAd implements Loader.OnLoadCompleteListener<PlacementLoadData> {

    private static final String TAG = UtilsCommon.getTag("WebPlacementRectAd");

    public final Banner banner;
    public ContentObserver observer;

    public String pageUrl;
    public PlacementLoader loader;
    public PlacementCommonData commonData;

    public WebPlacementRectAd(@NonNull ContextThemeWrapper context, Settings.Ads.AdSettings settings,
                              String placement, int position) {
        super(context, settings, placement, position);
        banner = new Banner(placement, context);
    }

    @Override
    public final void clearWebView() {
        super.clearWebView();
    }

    @Override
    public final String getPlacementKey() {
        return pageUrl;
    }

    @Override
    public final void loadContent(boolean forcelyReload) {
        // The previous loader is unregistered before it is cancelled, so a late result from it
        // cannot reach onLoadComplete.
        PlacementLoader old = loader;
        if(old != null) {
            old.unregisterListener(this);
            old.cancelLoad();
        }
        loader = new PlacementLoader(context, banner);
        loader.registerListener(1351152121, this);
        loader.forceLoad();

        // The observer is registered only while none is, guarded by this null check.
        if(observer == null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public boolean deliverSelfNotifications() {
                    // Returning false keeps notifications sent by this same observer from
                    // triggering a reload.
                    return false;
                }

                @Override
                public void onChange(boolean selfChange) {
                    // The field is read when the change arrives, so the newest loader reloads
                    // after loadContent has swapped loaders, and nothing happens once onExpired
                    // has set it to null.
                    Loader<?> l = loader;
                    if(l != null) {
                        l.forceLoad();
                    }
                }
            };

            // notifyForDescendants is true, so changes to any URI under banner/all also trigger
            // onChange.
            context.getContentResolver().registerContentObserver(
                    Utils.getContentUri("banner/all"), true, observer);
        }
    }

    @Override
    public final void setupWebView(WebViewEx webView) {
        // commonData is null until the first successful load; in that case the WebView is left as
        // it is.
        PlacementCommonData commonData = this.commonData;
        if(commonData != null) {
            commonData.loadInto(webView);
        }
    }

    @Override
    public final void onLoadComplete(Loader<PlacementLoadData> loader, PlacementLoadData loaded) {
        final PlacementLoadData data = loaded;
        // A null result, or any type other than PlacementCommonData, counts as failure: the
        // WebView is cleared and the data's toString, or null, becomes the error message.
        if(!(data instanceof PlacementCommonData)) {
            super.clearWebView();
            onLoadFailed(null, data == null ? null : data.toString());
            return;
        }

        commonData = ((PlacementCommonData) data);
        // pageUrl is set before onShown, so from then on getPlacementKey returns the new banner
        // id.
        pageUrl = commonData.getBannerId();
        onShown();
    }

    @Override
    public final void onExpired() {
        super.onExpired();

        // The loader is unregistered but not cancelled, so a load already running may finish
        // without delivering its result here.
        PlacementLoader l = loader;
        if(l != null) {
            l.unregisterListener(this);
            loader = null;
        }

        if(observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

}
