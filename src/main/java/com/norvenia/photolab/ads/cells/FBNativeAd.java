/*
 * Adapts a Facebook Audience Network native ad to INativeAd. createView inflates a portrait layout
 * or one of two redesign layouts and fills in the headline and call-to-action. It places an
 * AdOptionsView inside the AdChoicesParent and registers the root view with the SDK for clicks,
 * with the media view as the media target. unregister and destroy forward to the SDK ad, and
 * getAspectRatio feeds the FrameDrawable backgrounds created here.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.informe.barbify.R;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.controls.AdChoicesParent;

import java.util.ArrayList;

public class FBNativeAd implements INativeAd {

    public final NativeAd nativeAd;

    public FBNativeAd(NativeAd ad) {
        this.nativeAd = ad;
    }

    @Override
    public void unregister(View rootView) {
        nativeAd.unregisterView();
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup parent, AdCellHolder.Layout layout) throws Exception {
        @SuppressWarnings("UnnecessaryLocalVariable")
        NativeAd ad = nativeAd;
        View rootView;
        // Portrait cells use a FrameDrawable with group=false behind the description. Other
        // layouts use group=true on the background view, which flips the bottom gradient.
        if (layout == AdCellHolder.Layout.PORTRAIT) {
            Context context = layoutInflater.getContext();
            rootView = layoutInflater.inflate(R.layout.templ_groups_ad, parent, false);

            AdChoicesParent adChoicesParent = (AdChoicesParent) rootView.findViewById(R.id.ad_choices_parent);
            MediaView mediaView = (MediaView) rootView.findViewById(android.R.id.primary);
            TextView title = (TextView) rootView.findViewById(android.R.id.text1);
            TextView description = (TextView) rootView.findViewById(android.R.id.text2);
            TextView action = (TextView) rootView.findViewById(android.R.id.title);

            ViewCompat.setBackground(description, new FrameDrawable(context, this, false));

            adChoicesParent.addView(new AdOptionsView(context, ad, null));
            // The AdChoicesParent is given both the root view and the ad.
            adChoicesParent.adChoicesView = rootView;
            adChoicesParent.nativeAd = ad;

            title.setText(ad.getAdHeadline());

            String cta = ad.getAdCallToAction();
            if (TextUtils.isEmpty(cta)) {
                cta = context.getResources().getString(R.string.ad_button);
            }

            // The text is put in sentence case: "INSTALL NOW" becomes "Install now". A
            // one-character text is left unchanged.
            if (cta.length() > 1) {
                cta = Character.toUpperCase(cta.charAt(0)) + cta.substring(1).toLowerCase();
            }

            action.setText(cta);

            ArrayList<View> clickableViews = new ArrayList<>();
            clickableViews.add(action);
            // In portrait only the action button is registered as clickable. The other layouts
            // register both title and button.
            ad.registerViewForInteraction(rootView, mediaView, clickableViews);
        } else {

            // The placement ID decides between the two redesign layouts. Only the first redesign
            // switches the button to a sans-serif typeface.
            boolean redesign2 = "FACEBOOK_PLACEMENT_ID_PLACEHOLDER".equals(ad.getPlacementId());

            Context context = layoutInflater.getContext();
            rootView = (ViewGroup) layoutInflater.inflate(redesign2
                    ? R.layout.templ_ad_redesign2
                    : R.layout.templ_ad_redesign1
                    , parent, false);

            ViewCompat.setBackground(rootView.findViewById(android.R.id.background),
                    new FrameDrawable(context, this, true));

            AdOptionsView adOptionsView = new AdOptionsView(context, ad, null);

            AdChoicesParent adChoicesParent = (AdChoicesParent) rootView.findViewById(R.id.ad_choices_parent);
            adChoicesParent.addView(adOptionsView);
            adChoicesParent.adChoicesView = rootView;
            adChoicesParent.nativeAd = ad;

            MediaView mediaView = (MediaView) rootView.findViewById(android.R.id.primary);

            TextView title = (TextView) rootView.findViewById(android.R.id.text1);
            title.setText(ad.getAdHeadline());

            TextView cta = (TextView) rootView.findViewById(android.R.id.button1);

            if (!redesign2) {
                cta.setTypeface(Typeface.SANS_SERIF);
            }

            CharSequence res = ad.getAdCallToAction();
            // Only a null call-to-action falls back to the resource text; an empty one is shown as
            // is.
            cta.setText(res != null ? res : context.getText(R.string.ad_button));

            ArrayList<View> clickableViews = new ArrayList<>();
            clickableViews.add(title);
            clickableViews.add(cta);
            ad.registerViewForInteraction(rootView, mediaView, clickableViews);
        }

        return rootView;
    }

    @Override
    public void prepare(Context context, View rootView) throws Exception {
    }

    @Override
    public float getAspectRatio() {
        @SuppressWarnings("UnnecessaryLocalVariable")
        NativeAdBase ad = nativeAd;

        // Missing cover images, or covers with non-positive dimensions, use the minimum ratio.
        // Otherwise width/height is raised to at least that minimum: a 1000x500 cover returns 2.0,
        // and a square cover returns the minimum.
        if (ad.getAdCoverImage() == null
                || ad.getAdCoverImage().getWidth() <= 0
                || ad.getAdCoverImage().getHeight() <= 0) {
            return 1.9110321F;
        }

        float width = ad.getAdCoverImage().getWidth();
        float height = ad.getAdCoverImage().getHeight();
        float aspect = width / height;
        return Math.max(aspect,
                1.9110321F);
    }

    @Override
    public void destroy() {
        nativeAd.destroy();
    }
}
