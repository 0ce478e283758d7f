/*
 * Adapts an AdMob NativeAd to the INativeAd interface that rect ads use. createView inflates the
 * unified-ad layout, registers its media, headline, call-to-action, icon and body views with the
 * NativeAdView, and then attaches the ad. prepare must later get that same view, because it casts
 * it to NativeAdView and fills in text, colors, the icon and the media from the ad. unregister
 * destroys the view, and destroy releases the ad itself.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.sdk.R;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.color.MaterialColors;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.ads.cells.AdMobUtils;
import com.norvenia.photolab.ads.cells.INativeAd;
import com.norvenia.photolab.ads.cells.MirrorMediaViewContainer;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

class AdMobUnifiedNativeRect implements INativeAd {
    public final NativeAd nativeAd;

    public AdMobUnifiedNativeRect(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public float getAspectRatio() {
        // Uses the aspect ratio of the ad's media when it has media content, and a fixed default
        // ratio otherwise.
        MediaContent mc = nativeAd.getMediaContent();
        return mc != null
                ? mc.getAspectRatio()
                : 1.9110321F;
    }

    @Override
    public void prepare(Context context, View adContainer) throws Exception {
        NativeAdView adView = (NativeAdView) adContainer;

        // The media container comes from the layout that createView inflated; its MediaView was
        // registered there.
        MirrorMediaViewContainer container = (MirrorMediaViewContainer) adView.findViewById(R.id.image);

        NativeAd ad = nativeAd;
        final boolean isFBMediation = AdMobUtils.isFacebookMediated(ad);
        adView.getMediaView().setMediaContent(ad.getMediaContent());
        // Facebook-mediated ads get a 20 dp left and right margin around the media; all others get
        // zero, which overwrites any margin set by an earlier prepare.
        int paddingH = isFBMediation ? UtilsCommon.dpToPx(20) : 0;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        lp.rightMargin = paddingH;
        lp.leftMargin = paddingH;
        container.setLayoutParams(lp);

        List<NativeAd.Image> images = ad.getImages();
        // The first listed image is passed as the background source, or null when the list is
        // empty, together with the media content.
        AdMobUtils.loadMediaBackground(context, container,
                UtilsCommon.isEmpty(images) ? null : images.get(0), null, ad.getMediaContent(), false);

        TextView headline = (TextView) adView.getHeadlineView();
        TextView body = (TextView) adView.getBodyView();

        // Masking with 0x1AFFFFFF keeps the RGB of colorOnBackground and limits alpha to the bits
        // of 0x1A: an opaque color with alpha 0xFF ends up at alpha 0x1A, about 10% opacity, so
        // Color.BLACK gives 0x1A000000.
        adContainer.setBackgroundColor(MaterialColors.getColor(context, com.informe.barbify.R.attr.colorOnBackground, Color.BLACK) & 0x1AFFFFFF);
        headline.setTextColor(MaterialColors.getColor(context, com.informe.barbify.R.attr.colorOnBackground, Color.BLACK));
        body.setTextColor(MaterialColors.getColor(context, com.informe.barbify.R.attr.colorOutlineText, Color.BLACK));
        headline.setText(ad.getHeadline());
        body.setText(ad.getBody());

        TextView callToAction = (TextView) adView.getCallToActionView();

        callToAction.setText(ad.getCallToAction());
        ImageView icon = (ImageView) adView.getIconView();
        // The icon view is hidden when the ad has no icon, and loadImage is still called with that
        // null icon.
        icon.setVisibility(ad.getIcon() == null ? View.GONE : View.VISIBLE);
        AdMobUtils.loadImage(context, icon, ad.getIcon());
    }

    @Override
    public void unregister(View adView) {
        // Only a NativeAdView is destroyed; any other view is ignored.
        if (adView instanceof NativeAdView) {
            ((NativeAdView) adView).destroy();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, AdCellHolder.Layout layout) throws Exception {
        NativeAdView adView = (NativeAdView) inflater.inflate(com.informe.barbify.R.layout.admob_rect_item_unified_ad, container, false);

        MirrorMediaViewContainer container2 = (MirrorMediaViewContainer) adView.findViewById(R.id.image);
        MediaView mediaView = container2.getMediaView();
        adView.setMediaView(mediaView);

        adView.setHeadlineView(adView.findViewById(com.informe.barbify.R.id.headline));
        adView.setCallToActionView(adView.findViewById(com.informe.barbify.R.id.сallToAction));
        adView.setIconView(adView.findViewById(com.informe.barbify.R.id.adIcon));
        adView.setBodyView(adView.findViewById(com.informe.barbify.R.id.body));

        // The ad is attached only after all asset views are registered.
        adView.setNativeAd(nativeAd);

        return adView;
    }

    @Override
    public void destroy() {
        nativeAd.destroy();
    }
}
