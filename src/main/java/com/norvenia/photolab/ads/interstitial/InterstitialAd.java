/*
 * Base for full-screen ads. It fixes scheduleLoad and the cache time for every subclass and
 * declares the Callback that subclasses notify when an ad closes. scheduleLoad always forwards
 * false to Ad.scheduleLoad, whatever it is given, and then logs a "fullscreen_ads_shown" analytics
 * event.
 */
package com.norvenia.photolab.ads.interstitial;

import android.content.Context;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.ads.Ad;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

public abstract class InterstitialAd extends Ad {

    protected InterstitialAd(Context context, Settings.Ads.AdSettings settings, String screenName, int position) {
        super(context, settings, screenName, position);
    }

    @Override
    public final void scheduleLoad(boolean reset) {
        // The reset argument is ignored; the parent always receives false.
        super.scheduleLoad(false);

        VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
        EventParams.Builder builder = EventParams.newBuilder();
        builder.putString("activityName", this.screenName);
        builder.putString("unitId", AnalyticsEvent.formatUnitId(settings.unitId));
        builder.putString("from", placement);
        // The builder takes the value before the key here, so position is logged under
        // "adProcessingNumber". The clicked flag is logged as "1" or "0".
        builder.putInteger(this.position, "adProcessingNumber");
        builder.putString("isClicked", this.clicked ? "1" : "0");
        manager.logEvent("fullscreen_ads_shown", builder.build(), false);
    }

    @Override
    public final long getCacheTimeMillis() {
        // Fixed at -1 for every interstitial; final, so subclasses cannot override it.
        return -1;
    }

    @Override
    abstract public boolean isLoaded();

    abstract public void clearCallback(Callback callback);

    public interface Callback {
        /**
         * AdMobInterstitialAd invokes this after the ad's full-screen content is dismissed.
         */
        void onClosed();
    }
}
