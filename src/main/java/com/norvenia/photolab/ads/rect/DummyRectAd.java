/*
 * Shows a configured image, a GIF or a bitmap loaded from settings.url with Glide, as a rect ad
 * under the fixed placement gopro_dummy, with an optional click action. onReset builds the
 * ForegroundImageView and starts the image load, whose listeners call onShown or onLoadFailed.
 * showAd attaches that view and stores the host activity weakly, and onExpired and releaseView
 * detach the view and drop that reference. Clicks go first through WebActionUriParser with a
 * DummyRectAdProcessor that logs billing taps and finds the activity through activityRef; if it
 * does not handle them, plain http or https links are opened.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.lifecycle.LiveData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.ads.Ad;
import com.norvenia.photolab.controls.ForegroundImageView;
import com.norvenia.photolab.models.BillingActionResult;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.UrlOpener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.photolab.utils.web.processors.BillingProcessor;
import com.norvenia.photolab.utils.web.processors.WebUrlActionProcessor;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;

import unnamed.RectAdLoader;

public class DummyRectAd extends RectAd {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Non-null from onReset onward; showAd refuses to show while it is null or failed is set.
     */
    public ForegroundImageView imageView;
    /**
     * Built once per ad from the settings id and the gopro_dummy placement, and passed to the
     * action handling on each click.
     */
    public final WebActionUriParser.WebActionAnalyticsInfo analyticsInfo;
    /**
     * Held weakly so this cached ad does not keep the activity reachable; set by showAd and
     * cleared by onExpired and releaseView.
     */
    public WeakReference<BaseActivity> activityRef;

    public DummyRectAd(ContextThemeWrapper context, Settings.Ads.AdSettings adSettings, int position) {
        super(context, adSettings, "gopro_dummy", position);
        analyticsInfo = new WebActionUriParser.WebActionAnalyticsInfo(context, String.valueOf(adSettings.id), "gopro_dummy");
    }

    @Override
    public boolean showAd(ActivityOrFragment activityOrFragment, ViewGroup adContainer) {
        Context context = this.context;
        // Only the view and failed are checked, not hasShown(), so the view can be attached while
        // its image is still loading.
        if(imageView == null || failed) return false;
        try {
            // A View has only one parent, so the view is detached from any previous container, and
            // scheduleLoad(true) is called before it is added here.
            if(Utils.removeFromParent(imageView)) {
                scheduleLoad(true);
            }
            adContainer.addView(imageView);
            // The host activity is cast to BaseActivity; any other type throws and is caught
            // below, and showAd then returns false.
            activityRef = new WeakReference<>((BaseActivity) activityOrFragment.requireActivity());
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, e);
            return false;
        }
        // onLoaded runs only on success, outside the try.
        onLoaded(activityOrFragment);
        return true;
    }

    @Override
    public String getUnitId() {
        // The numeric settings id, as a string, serves as the unit id.
        return String.valueOf(settings.id);
    }

    @Override
    public long getCacheTimeMillis() {
        return 1800000L; // 30min
    }

    @Override
    public void onExpired() {
        ForegroundImageView imageView = this.imageView;
        if(imageView == null) return;
        // scheduleLoad(false) is called only when the view had actually been attached.
        if(Utils.removeFromParent(imageView)) {
            scheduleLoad(false);
        }
        // A RectAdLoader for this ad is posted to the main thread instead of being run inline.
        Ad.mainHandler.post(new RectAdLoader(this));
        if(activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
    }

    @Override
    public void onReset() {
        final Settings.Ads.AdSettings adSettings = settings;
        final Context context = this.context;
        // The view is built only once: this is skipped while imageView exists, once hasShown() is
        // true, or after failed is set.
        if(imageView != null || hasShown() || failed) return;
        try {

            imageView = new ForegroundImageView(context);
            // FIT_CENTER with adjusted bounds, full width and wrapped height lets the view's
            // height follow the image's aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Without an action the image is not clickable and gets no pressed-state foreground.
            if (!TextUtils.isEmpty(adSettings.action)) {
                imageView.setSupportForegroundResource(com.informe.barbify.R.drawable.default_selector);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public final WebUrlActionProcessor actionProcessor = new DummyRectAdProcessor();

                    @Override
                    public void onClick(View v) {
                        handleClick();
                        // If WebActionUriParser does not handle the action string, it is opened as
                        // a URL, but only for http or https schemes and only while the stored
                        // activity is not finished.
                        if (!WebActionUriParser.Companion.handleUriString(context, adSettings.action, actionProcessor, analyticsInfo)) {
                            if (activityRef != null) {
                                BaseActivity activity = activityRef.get();
                                if (!Utils.isActivityFinished(activity)) {
                                    try {
                                        Uri uri = Uri.parse(adSettings.action);
                                        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                                            UrlOpener.openUrl(activity, uri);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        AnalyticsUtils.recordCrash(context, null, e);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            // Screen width in pixels, for example 1080; override(maxWidth) below bounds the bitmap
            // decode to a 1080 × 1080 box.
            final int maxWidth = UtilsCommon.getScreenSize(context).x;
            final Uri uri = Utils.parseUriOrNull(adSettings.url);
            final RequestManager rm = Glide.with(context);
            // The format is chosen from the URL's file extension: a GIF URL is decoded as an
            // animated GifDrawable at its original size, any other URL as a bitmap.
            if (FileExtension.isGif(MimeTypeMap.getFileExtensionFromUrl(adSettings.url))) {
                rm
                        .as(GifDrawable.class)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontTransform()
                        .override(Target.SIZE_ORIGINAL)
                        .addListener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(final GlideException e, final Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                // e may be null, and then the failure carries no details.
                                final String details = e != null ? e.getMessage() : null;
                                DummyRectAd.this.onLoadFailed(null, details);
                                // Both listeners return false, so Glide still delivers the error
                                // or the resource to imageView itself.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(final GifDrawable res, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Only a finished image load reports the ad as shown.
                                onShown();
                                return false;
                            }
                        })
                        .into(imageView);
            } else {
                GlideUtils.createBitmapRequest(rm, uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontTransform()
                        .override(maxWidth)
                        .addListener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(final GlideException e, final Object model, Target<Bitmap> target, boolean isFirstResource) {
                                final String details = e != null ? e.getMessage() : null;
                                DummyRectAd.this.onLoadFailed(null, details);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(final Bitmap res, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                onShown();
                                return false;
                            }
                        })
                        .into(imageView);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, e);
            // A setup error fails the load and skips super.onReset; otherwise super.onReset runs
            // as soon as the Glide request is started, before the image arrives.
            onLoadFailed(null, e.getMessage());
            return;
        }
        super.onReset();
    }

    @Override
    public void releaseView(ViewGroup adContainer) {
        try {

            // Acts only while the view is still inside this exact container; a view already moved
            // elsewhere is left alone.
            if (imageView != null && imageView.getParent() == adContainer) {
                if (Utils.removeFromParent(imageView)) {
                    // The activity reference is dropped only when the view was really detached.
                    if (activityRef != null) {
                        activityRef.clear();
                        activityRef = null;
                    }
                    scheduleLoad(false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, e);
        }
    }

    /**
     * Billing handler for the image's click action; it logs restore, in-app and pro purchase taps
     * with this ad's id, placement and position before delegating to BillingProcessor.
     */
    public class DummyRectAdProcessor extends BillingProcessor {

        public static final int DEFAULT_VALUE = 0;

        public DummyRectAdProcessor() {
            // Passes the outer ad's placement and a RectAdSupplier built from this ad and
            // DEFAULT_VALUE; the other two arguments are null.
            super(null, DummyRectAd.this.placement, new RectAdSupplier(DummyRectAd.this, DEFAULT_VALUE), null);
        }

        @Override
        public ActivityOrFragment getActivityOrFragment() {
            BaseActivity activity;
            // Returns null when no activity is stored, when it has been collected, or when
            // Utils.isActivityFinished reports it finished.
            return Utils.isActivityFinished(activity = ((activityRef == null) ? null : activityRef.get())) ? null : activity;
        }

        @Override
        public boolean restorePurchases(String purchaseName) {
            Context context = DummyRectAd.this.context;
            // An empty name is logged as restore, but super still receives the original
            // purchaseName.
            String name = TextUtils.isEmpty(purchaseName) ? "restore" : purchaseName;
            AnalyticsEvent.logWvBannerButtonTapped(context, name, Integer.toString(DummyRectAd.this.settings.id), DummyRectAd.this.placement, DummyRectAd.this.position);
            return super.restorePurchases(purchaseName);
        }

        @Override
        public LiveData<BillingActionResult> getInAppPurchase(String purchaseName) {
            Context context = DummyRectAd.this.context;
            // The name is logged exactly as given, with no default.
            AnalyticsEvent.logWvBannerButtonTapped(context, purchaseName, Integer.toString(DummyRectAd.this.settings.id), DummyRectAd.this.placement, DummyRectAd.this.position);
            return super.getInAppPurchase(purchaseName);
        }

        @Override
        public LiveData<BillingActionResult> getProPurchase(String purchaseName) {
            Context context = DummyRectAd.this.context;
            // An empty name is logged as ultimate_pro, and super gets the unchanged argument.
            String name = TextUtils.isEmpty(purchaseName) ? "ultimate_pro" : purchaseName;
            AnalyticsEvent.logWvBannerButtonTapped(context, name, Integer.toString(DummyRectAd.this.settings.id), DummyRectAd.this.placement, DummyRectAd.this.position);
            return super.getProPurchase(purchaseName);
        }
    }
}
