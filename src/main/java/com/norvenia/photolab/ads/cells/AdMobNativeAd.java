/*
 * Adapts a Google Mobile Ads native ad to the INativeAd contract used by ad cells. createView
 * inflates the unified-ad layout and registers its media, headline, call-to-action and icon views
 * on the NativeAdView. prepare must come after it, because it reads those registered views back,
 * fills them with the ad's assets and binds the ad. boundViewRef remembers which view the ad was
 * last bound to, and unregister clears it. destroy releases the underlying ad.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.sdk.R;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;
import java.util.List;

public class AdMobNativeAd implements INativeAd {

    public final NativeAd nativeAd;
    /**
     * Weak so this wrapper does not keep a view alive after the cell drops it; prepare compares it
     * by identity.
     */
    public WeakReference<View> boundViewRef;

    public AdMobNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public float getAspectRatio() {
        MediaContent content = nativeAd.getMediaContent();
        // Uses the media's own ratio when media content exists, else a fixed fallback.
        return (content != null) ? content.getAspectRatio() : 1.9110321F;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent, AdCellHolder.Layout layout) throws Exception {
        NativeAdView view = (NativeAdView) inflater.inflate(com.informe.barbify.R.layout.admob_item_app_unified_ad, parent, false);

        boolean mediatedByFacebook = AdMobUtils.isFacebookMediated(nativeAd);
        View adOptionsViewBg = view.findViewById(com.informe.barbify.R.id.fbAdOptionsViewBg);
        // The options background is only made visible here, for Facebook-mediated ads; other ads
        // keep the layout's own visibility.
        if (mediatedByFacebook && adOptionsViewBg != null) {
            adOptionsViewBg.setVisibility(View.VISIBLE);
        }

        // The container supplies the MediaView the NativeAdView renders media into.
        final MirrorMediaViewContainer mediaViewContainer = view.findViewById(R.id.image);
        view.setMediaView(mediaViewContainer.getMediaView());

        view.setHeadlineView(view.findViewById(android.R.id.text1));
        view.setCallToActionView(view.findViewById(android.R.id.button1));
        view.setIconView(view.findViewById(android.R.id.icon));

        return view;
    }

    @Override
    public void prepare(Context context, View wrappedAd) throws Exception {
        NativeAdView adView = (NativeAdView) wrappedAd;
        final MirrorMediaViewContainer mediaViewContainer = adView.findViewById(R.id.image);
        final TextView headline = (TextView) adView.getHeadlineView();
        final TextView cta = (TextView) adView.getCallToActionView();

        NativeAd ad = nativeAd;
        MediaContent mediaContent = ad.getMediaContent();
        boolean mediatedByFacebook = AdMobUtils.isFacebookMediated(nativeAd);

        adView.getMediaView().setMediaContent(mediaContent);
        // Facebook-mediated ads use their own horizontal margin dimension; the same value goes to
        // both sides.
        int mediaOffset = context.getResources().getDimensionPixelOffset(mediatedByFacebook ?
                com.informe.barbify.R.dimen.native_ad_fb_media_margin_horizontal : com.informe.barbify.R.dimen.native_ad_media_margin_horizontal);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mediaViewContainer.getLayoutParams();
        lp.rightMargin = mediaOffset;
        lp.leftMargin = mediaOffset;
        mediaViewContainer.setLayoutParams(lp);

        adView.setBackgroundColor(Color.TRANSPARENT);
        List<NativeAd.Image> images = ad.getImages();
        // Passes the first image, or null when UtilsCommon reports the list empty, together with
        // the media content for the background.
        AdMobUtils.loadMediaBackground(context, mediaViewContainer, UtilsCommon.isEmpty(images) ? null : images.get(0), adView, mediaContent, true);

        headline.setText(ad.getHeadline());
        cta.setText(ad.getCallToAction());

        final TextView finalCta = cta;
        ViewTreeObserver vto = finalCta.getViewTreeObserver();
        if (vto != null && vto.isAlive()) {
            // Shrinks the call-to-action text once if it wraps to more than one line
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                // Limits the change to a single pass, even if removing the listener below fails.
                private boolean adjusted = false;

                @Override
                public boolean onPreDraw() {
                    if (finalCta.getLineCount() > 1 && !adjusted) {
                        finalCta.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        // Assumes the button sits in a FrameLayout; other layout params would fail
                        // this cast.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) finalCta.getLayoutParams();
                        lp.rightMargin = UtilsCommon.dpToPx(2);
                        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                        finalCta.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        finalCta.setLayoutParams(lp);
                        adjusted = true;

                        try {
                            // The observer is fetched again because the one captured earlier may
                            // no longer be alive.
                            ViewTreeObserver vto = finalCta.getViewTreeObserver();
                            if (vto != null && vto.isAlive()) {
                                vto.removeOnPreDrawListener(this);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Returning true lets the current frame draw.
                    return true;
                }
            });
        }

        NativeAd.Image icon = ad.getIcon();
        if (icon == null) {
            // INVISIBLE keeps the icon's space in the layout, so the other views do not shift.
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            AdMobUtils.loadImage(context, ((ImageView) adView.getIconView()), icon);
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // setNativeAd runs only for a view this ad is not yet bound to, so preparing the same view
        // again refreshes assets without rebinding.
        if (boundViewRef == null || boundViewRef.get() != wrappedAd) {
            adView.setNativeAd(ad);
            boundViewRef = new WeakReference<>(wrappedAd);
        }
    }

    @Override
    public void unregister(View wrappedAd) {
        // Destroys the NativeAdView and forgets it, so a later prepare binds again.
        if (wrappedAd instanceof NativeAdView) {
            ((NativeAdView) wrappedAd).destroy();
        }
        boundViewRef = null;
    }

    @Override
    public void destroy() {
        // Releases the ad itself; unregister deals only with the view.
        nativeAd.destroy();
    }
}
