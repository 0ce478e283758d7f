/*
 * Keeps one strip of Facebook Audience Network native ads for a given ad source and moves it
 * between host containers. The constructor creates the ads manager. attachToGroup builds the
 * NativeAdScrollView lazily, on first use or after the layout mode changes, and otherwise reuses
 * it. When reusing, it pulls the strip out of any previous parent before adding it to the target
 * group. The nested provider inflates and binds one card per ad, and destroyView unregisters it
 * again. scrollView, compactLayout and cellIndex are shared state that attachToGroup reads and
 * updates on each call.
 */
package com.norvenia.photolab.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdsManager;
import com.informe.barbify.R;
import com.norvenia.photolab.controls.AdChoicesParent;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AdScrollHolder {

    private static final String TAG = UtilsCommon.getTag("AdScrollHolder");

    public final AdSource adSource;
    public NativeAdScrollView scrollView;
    public NativeAdsManager nativeAdsManager;
    public NativeAdsManager pendingAdsManager;
    /**
     * Index of the cell the strip was last added to; attachToGroup sets it only after actually
     * adding the view, not on the early return when the strip is already in the group.
     */
    public int cellIndex;
    /**
     * Layout mode of the current scrollView; starts true and is overwritten when a new strip is
     * built, so a later call with a different value forces a rebuild.
     */
    public boolean compactLayout = true;
    public boolean attached;
    public long loadTimeMillis;
    /**
     * Holds the inflater from the last attachToGroup call weakly, so this holder does not by
     * itself keep the inflater or its Context alive.
     */
    public WeakReference<LayoutInflater> inflaterRef;

    public static volatile int counter = 0;

    public AdScrollHolder(Context context, AdSource adSource) {
        // Asks the manager for 2 ads on devices UtilsCommon reports as low-end and 4 otherwise;
        // loadTimeMillis records when this holder was created.
        this.nativeAdsManager = new NativeAdsManager(context, adSource.adsId,
                UtilsCommon.isLowEndDevice(context, false) ? 2 : 4);
        this.adSource = adSource;
        loadTimeMillis = System.currentTimeMillis();
    }

    /**
     * Builds a card view for each ad the NativeAdScrollView shows and releases it again in
     * destroyView.
     */
    public static class NativeAdScrollViewProvider implements NativeAdScrollView.AdViewProvider {

        public final LayoutInflater inflater;
        public final Drawable adChoicesBackground;
        public final String adButtonText;
        public final boolean useListItemLayout;
        public final int cardWidth;

        public NativeAdScrollViewProvider(Context context, boolean useListItemLayout) {
            this.inflater = LayoutInflater.from(context);
            this.adChoicesBackground = ContextCompat.getDrawable(context, R.drawable.templ_groups_ad_choices_bg);
            Resources res = context.getResources();
            this.adButtonText = res.getString(R.string.ad_button);
            this.useListItemLayout = useListItemLayout;
            Point size = UtilsCommon.getScreenSize(context);
            // Card size is the screen width divided by a fixed factor, minus the small corner
            // radius; on a 1080 px wide screen that is about 564 px minus the radius, truncated to
            // int.
            this.cardWidth = (int) (size.x / 1.9138756 -
                    res.getDimension(R.dimen.group_card_corner_radius_small));
        }

        @Override
        public View createView(NativeAd ad, int position) {
            // Compact mode picks the plain list-item layout, otherwise the groups layout.
            int layoutId = useListItemLayout ? R.layout.templ_ad_list_item : R.layout.templ_groups_ad_list_item;
            View view = inflater.inflate(layoutId, null, false);

            AdChoicesParent adChoicesParent = view.findViewById(R.id.ad_choices_parent);

            TextView subTitle = view.findViewById(android.R.id.text2);
            MediaView adIcon = view.findViewById(android.R.id.icon2);
            Button adActionButton = view.findViewById(android.R.id.button1);

            // Add the AdOptionsView
            if (adChoicesParent.getChildCount() > 0) {
                adChoicesParent.removeAllViews();
            }
            AdOptionsView adOptionsView = new AdOptionsView(view.getContext(), ad, null);
            adOptionsView.setBackground(adChoicesBackground);
            adChoicesParent.addView(adOptionsView);
            adChoicesParent.adChoicesView = view;
            adChoicesParent.nativeAd = ad;

            // Setting the Text
            String adBody = ad.getAdBodyText();
            // Falls back to the headline when the body text is empty or null, and the button falls
            // back to the localized ad_button string.
            subTitle.setText(TextUtils.isEmpty(adBody) ? ad.getAdHeadline() : adBody);
            String adCallToAction = ad.getAdCallToAction();
            adActionButton.setText(TextUtils.isEmpty(adCallToAction) ? adButtonText : adCallToAction);
            // Only the call-to-action button is listed as clickable for the ad.
            ArrayList<View> clickableViews = new ArrayList<>();
            clickableViews.add(adActionButton);

            ad.registerViewForInteraction(view, adIcon, clickableViews);

            // Wrapper whose onMeasure replaces the height spec with an exact cardWidth, so each
            // card gets the same fixed height regardless of what its parent offers; the width spec
            // passes through unchanged.
            FrameLayout root = new FrameLayout(inflater.getContext()) {
                @Override
                public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY));
                }
            };
            root.addView(view);
            // Turning off clipping lets the card draw outside the wrapper's bounds.
            root.setClipChildren(false);

            return root;
        }

        @Override
        public void destroyView(NativeAd ad, View adView) {
            // Undoes the registerViewForInteraction call made in createView.
            ad.unregisterView();
        }
    }

    /**
     * Removes the strip from its current parent; does nothing when no strip exists or its parent
     * is not a ViewGroup.
     */
    public void detachFromParent() {
        if (scrollView == null)
            return;
        ViewParent parent = scrollView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(scrollView);
        }
    }

    public void attachToGroup(LayoutInflater inflater, ViewGroup group, boolean compactLayout, int cellIndex) throws Exception {
        // Set before any checks, so both hold even when the call returns early.
        attached = true;
        inflaterRef = new WeakReference<>(inflater);

        // The current parent's tag, if it is a Callback, belongs to the cell that is about to lose
        // the strip.
        AdCellHolder.Callback callback = null;
        if (scrollView != null && scrollView.getParent() instanceof View) {
            View hostView = (View) scrollView.getParent();
            Object tag = hostView.getTag();
            if (tag instanceof AdCellHolder.Callback) {
                callback = ((AdCellHolder.Callback) tag);
            }
        }

        // A different layout mode needs new cards, so the old strip is detached. nextNativeAd is
        // called once per unique ad and each non-null result is unregistered. Clearing scrollView
        // then forces a rebuild below.
        if (scrollView != null && this.compactLayout != compactLayout) {
            if (callback != null) {
                callback.onViewDetached(cellIndex);
            }
            detachFromParent();
            if (nativeAdsManager != null) {
                int count = nativeAdsManager.getUniqueNativeAdCount();
                for (int i = 0; i < count; i++) {
                    NativeAdBase nativeAdBase = nativeAdsManager.nextNativeAd();
                    if (nativeAdBase != null) {
                        nativeAdBase.unregisterView();
                    }
                }
            }
            scrollView = null;
        }

        if (scrollView == null) {

            Context context = inflater.getContext();

            NativeAdScrollViewProvider adViewProvider = new NativeAdScrollViewProvider(context, compactLayout);
            NativeAdScrollView scrollView = new NativeAdScrollView(context, this.nativeAdsManager, adViewProvider);
            // The strip's first child, when it is a ViewPager, also gets clipping turned off so
            // cards can draw past its bounds.
            View innerView = scrollView.getChildCount() > 0 ? scrollView.getChildAt(0) : null;

            scrollView.setClipChildren(false);
            if (innerView instanceof ViewPager) {
                ((ViewPager) innerView).setClipChildren(false);
            }

            // Stored in the field only after setup; the local variable shadows the field up to
            // here.
            this.scrollView = scrollView;
            this.compactLayout = compactLayout;

        } else if (scrollView.getParent() != group) {
            if (callback != null) {
                callback.onViewDetached(cellIndex);
            }
            detachFromParent();
        } else {
            // Already in this group: nothing to move, and cellIndex keeps its old value.
            return;
        }

        // Clears the group so the strip becomes its only child and fills it.
        group.removeAllViews();
        group.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));

        this.cellIndex = cellIndex;
    }
}
