package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.loaders.PromoLoader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.UrlOpener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Button click handler. Order of choice: the sku when go-pro in-app is enabled, then the URL when
 * there is no package, then the installed app, then the market page.
 */
class PromoFragment$2 implements View.OnClickListener {

    public final PromoFragment promoFragment;
    public final PromoLoader.PromoModel model;

    public PromoFragment$2(PromoFragment fragment, PromoLoader.PromoModel model) {
        this.promoFragment = fragment;
        this.model = model;
    }

    @Override
    public void onClick(View v) {
        Context context;
        PromoLoader.PromoModel model = this.model;
        PromoFragment promoFragment = this.promoFragment;

        if (UtilsCommon.isFragmentInvalid(promoFragment)) {
            return;
        }
        context = promoFragment.requireActivity();

        // Logged before any branch, so every click is counted even if opening fails.
        AnalyticsEvent.logAdsClick(context, "house_ad_tab", Integer.toString(promoFragment.contentId), null, null, null, null);

        String goProSkuOrInApp = null, packageName = null;
        try {
            goProSkuOrInApp = model.sku;
            packageName = model.packageName;
            if (!TextUtils.isEmpty(goProSkuOrInApp) && Settings.isGoProInAppEnable(context)) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).subscribeApp2(model.sku, null, "proeffect");
                }
                return;
            }
            if (TextUtils.isEmpty(packageName)) {
                UrlOpener.openUrl(context, Utils.parseUriOrNull(model.url));
                return;
            }
            // This is null when the package is not installed or has no launch activity, and then
            // the market intent is used.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            promoFragment.startActivity(launchIntent == null ? BuildConfig.market.getMarketIntent(context, packageName, "banner", "house_tab") : launchIntent);
        } catch (Throwable th) {
            Log.e(PromoFragment.TAG, "house_tab click", th);
        }
    }
}
