/*
 * Holds one native ad and the view it renders into, and moves that view between containers as rows
 * bind it. attachTo reuses the view when the layout and container match, moves it when only the
 * container changed, and inflates a new one when the layout changed. setAd swaps in a newly loaded
 * ad and reattaches it where the old one was shown. A static helper binds a GoProDummyPair's image
 * and background color into a view.
 */
package com.norvenia.photolab.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.informe.barbify.R;
import com.norvenia.photolab.ads.cells.INativeAd;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;

public class AdCellHolder {

    private static final String TAG = UtilsCommon.getTag("AdCellHolder");

    /**
     * attachTo sets it true and setAd sets it false. AdCellFetcher.refreshExpired reads it to
     * choose the short lifetime.
     */
    public boolean isAttaching;
    public INativeAd ad;
    /**
     * Reset whenever an ad is assigned; the fetcher compares it with the current time to decide
     * expiry.
     */
    public long loadTime;
    public View view;
    /**
     * Layout the current view was built with. Passing a different layout to attachTo forces a new
     * view.
     */
    public Layout layout;
    /**
     * Kept weak so the holder does not hold an activity's inflater alive; setAd and getContext
     * read it later.
     */
    public WeakReference<LayoutInflater> inflaterRef;
    /**
     * Position from the last attachTo that added the view to a container; setAd reuses it when
     * reattaching.
     */
    public int position;

    public AdCellHolder(INativeAd ad) {
        this.ad = ad;
        this.loadTime = System.currentTimeMillis();
    }

    /**
     * Three cases. A view already in this container is only prepared again. A view in another
     * container is removed from it and reused. With no view, or after a layout change,
     * ad.createView inflates a new one. If the old parent's tag is a Callback, it is told that the
     * position lost its view. Throws whatever createView or prepare throws.
     */
    public void attachTo(int position, LayoutInflater inflater, ViewGroup container, Layout layout) throws Exception {
        isAttaching = true;
        inflaterRef = new WeakReference<>(inflater);

        View oldParent = view != null && view.getParent() instanceof View ? (View) view.getParent() : null;
        Callback callback = oldParent != null && oldParent.getTag() instanceof Callback ? (Callback) oldParent.getTag() : null;

        // A layout change invalidates the view: it is detached, unregistered from the ad and
        // dropped.
        if (view != null && this.layout != layout) {
            if (callback != null) {
                callback.onViewDetached(position);
            }
            detachView();
            ad.unregister(view);
            view = null;
        }

        if (view != null) {
            // Already shown here, so only prepare runs and position is left unchanged.
            if (view.getParent() == container) {
                ad.prepare(inflater.getContext(), view);
                return;
            }

            if (callback != null) {
                callback.onViewDetached(position);
            }
            detachView();
        }

        if (view == null) {
            view = ad.createView(inflater, container, layout);
            this.layout = layout;
        }

        // Clears the container so it holds only this ad view; by now the view has no parent.
        container.removeAllViews();
        container.addView(view);
        ad.prepare(inflater.getContext(), view);
        this.position = position;
    }

    /**
     * Removes the view from its parent but keeps the reference, so the view can be attached again.
     */
    public void detachView() {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) return;
        ((ViewGroup) parent).removeView(view);
    }

    /**
     * Destroys the old ad and its view and takes the new ad with a fresh loadTime. The new ad goes
     * back into the old view's container, using the saved position, layout and inflater. Nothing
     * is reattached if the view had no parent or the inflater was collected. Reattach errors are
     * only printed.
     */
    public void setAd(INativeAd ad) {
        ViewParent parent = view != null ? view.getParent() : null;
        ViewGroup container = parent instanceof ViewGroup ? (ViewGroup) parent : null;

        detachView();
        if (this.ad != null) {
            this.ad.unregister(view);
            this.ad.destroy();
            this.ad = null;
        }
        view = null;
        this.ad = ad;
        this.loadTime = System.currentTimeMillis();

        if (container != null && inflaterRef != null) {
            LayoutInflater inflater = inflaterRef.get();
            if (inflater != null) {
                try {
                    attachTo(position, inflater, container, layout);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        // Cleared even after attachTo set it, so refreshExpired uses the one-hour lifetime until
        // the next attachTo.
        isAttaching = false;
    }

    /**
     * Prefers the parent view's context over the inflater's, unwrapping both. Returns null when
     * neither is available.
     */
    public Context getContext() {
        Context outer = null;
        if (inflaterRef != null) {
            LayoutInflater inflater = inflaterRef.get();
            if (inflater != null) {
                outer = UtilsCommon.unwrapContext(inflater.getContext());
            }
        }

        Context parent = view != null && view.getParent() instanceof View
                ? UtilsCommon.unwrapContext(((View) view.getParent()).getContext())
                : null;

        return parent != null ? parent : outer;
    }

    /**
     * Paints the container with the pair's first color and finds the target ImageView: the view
     * itself or its ad_stub child. Loads the variant URL into it without transformation. If a
     * fallback URL exists, the fallback loads when the variant fails, and on success switches the
     * container to the second color. Returns early if the context is dead or there is no variant
     * URL.
     */
    public static void bindGoProDummy(
            @NonNull Context context,
            @NonNull Settings.GoProDummyPair pair,
            @NonNull View ad,
            @Nullable final View container) {
        if (container != null) {
            container.setBackgroundColor(pair.getColor(false));
        }
        View unwrappedAd = ad;
        if (!(unwrappedAd instanceof ImageView)) {
            unwrappedAd = unwrappedAd.findViewById(R.id.ad_stub);
        }
        if (!(unwrappedAd instanceof ImageView)) {
            return;
        }
        ImageView adView = (ImageView) unwrappedAd;
        if (UtilsCommon.isContextDead(context)) {
            return;
        }
        if (pair.variant == null || TextUtils.isEmpty(pair.variant.url)) return;
        RequestBuilder<Drawable> goProRequest = Glide.get(context).getRequestManagerRetriever().get(context).load(pair.variant.url).dontTransform();
        if (pair.fallback != null && !TextUtils.isEmpty(pair.fallback.url)) {
            RequestBuilder<Drawable> fallbackRequestBuilder = Glide.get(context).getRequestManagerRetriever().get(context).load(pair.fallback.url).dontTransform()
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false leaves error handling to Glide.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (!UtilsCommon.isViewDead(container)) {
                                try {
                                    container.setBackgroundColor(pair.getColor(true));
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Returning false lets Glide still place the fallback drawable into
                            // the image view.
                            return false;
                        }
                    });
            goProRequest.error(fallbackRequestBuilder);
        }

        goProRequest.into(adView);
    }

    /**
     * attachTo compares layouts by identity; a different value means a newly inflated view.
     */
    public enum Layout {SQUARE, PORTRAIT, COMBO}

    public interface Callback {
        void onViewDetached(int position);
    }
}
