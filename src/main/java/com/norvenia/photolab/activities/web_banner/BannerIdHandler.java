/*
 * Receives a banner id, stores it on the web banner activity as its fallback placement id, and
 * logs a banner-shown analytics event. The id is kept as given unless the view model's current
 * placement content is web-page data. In that case Banner.modifyAssetsBannerId combines the id
 * with that page's source.
 */
package com.norvenia.photolab.activities.web_banner;

import com.norvenia.photolab.domain.model.placement.PlacementContent;
import com.norvenia.photolab.domain.model.placement.PlacementWebPageData;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BannerIdHandler implements Function1<String, Unit> {
    public final WebBannerActivity activity;

    public BannerIdHandler(WebBannerActivity webBannerActivity) {
        this.activity = webBannerActivity;
    }

    @Override
    public final Unit invoke(String obj) {
        String bannerId = obj;
        WebBannerActivity webBannerActivity = this.activity;
        PlacementContent content = webBannerActivity.viewModel.placementContent.getValue();
        // For web-page placement content, the id is adjusted with the page source; for any other
        // content, including null, it is stored unchanged.
        webBannerActivity.fallbackPlacementId = content instanceof PlacementWebPageData
                ? Banner.modifyAssetsBannerId(bannerId, ((PlacementWebPageData) content).getWebPageData().getSource()) : bannerId;
        // Logged after fallbackPlacementId is assigned, with null passed for the fourth argument
        // and the activity's showOnLaunchReason last.
        AnalyticsEvent.logWvBannerShown(webBannerActivity, webBannerActivity.getPlacementId(), webBannerActivity.banner.getPlacement(), null, webBannerActivity.showOnLaunchReason);
        // The Kotlin Function1 contract needs a return value, so Unit.INSTANCE is returned.
        return Unit.INSTANCE;
    }
}
