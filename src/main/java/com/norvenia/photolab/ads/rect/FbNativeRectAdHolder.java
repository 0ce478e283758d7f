/*
 * Builds the rect banner view for a Facebook Audience Network native ad. It inflates
 * R.layout.rect_ad, puts an AdOptionsView into the AdChoicesParent slot, fills the text views and
 * the button from the ad, and registers the view for interaction. A missing view or an SDK error
 * propagates to the caller as an exception.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.informe.barbify.R;
import com.norvenia.photolab.controls.AdChoicesParent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class FbNativeRectAdHolder {

    private static final String TAG = UtilsCommon.getTag("FbNativeRectAdHolder");

    public static ViewGroup inflateAdView(NativeAd nativeAd, LayoutInflater inflater, ViewGroup parent) throws Exception {
        Context context = inflater.getContext();
        // attachToRoot is false, so parent only supplies layout params and the caller must add the
        // returned view itself.
        ViewGroup adView = (ViewGroup) inflater.inflate(R.layout.rect_ad, parent, false);

        // Create the AdOptionsView
        AdOptionsView adChoicesView = new AdOptionsView(context, nativeAd, null);
        AdChoicesParent adChoicesParent = adView.findViewById(R.id.ad_choices_parent);
        adChoicesParent.addView(adChoicesView);
        adChoicesParent.adChoicesView = adView;
        adChoicesParent.nativeAd = nativeAd;

        MediaView nativeIcon = adView.findViewById(android.R.id.primary);
        MediaView nativeMedia = adView.findViewById(android.R.id.icon);
        TextView nativeBody = adView.findViewById(android.R.id.text1);
        nativeBody.setText(nativeAd.getAdHeadline());

        TextView nativeTitle = adView.findViewById(android.R.id.summary);
        nativeTitle.setText(nativeAd.getAdSocialContext());

        Button nativeCta = adView.findViewById(android.R.id.button1);
        CharSequence callToAction = nativeAd.getAdCallToAction();
        // When the ad has no call-to-action text, the button falls back to the R.string.ad_button
        // label.
        nativeCta.setText(callToAction != null ? callToAction : context.getText(R.string.ad_button));

        // Only the headline text view and the button are passed as clickable, so other children of
        // adView are not listed as click targets.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeBody);
        clickableViews.add(nativeCta);

        // Registration comes last, after every child has its content, and the same root view is
        // returned to the caller.
        nativeAd.registerViewForInteraction(adView, nativeIcon, nativeMedia, clickableViews);
        return adView;
    }
}
