/*
 * Shows one promotional item in a tab, using content loaded through a PromoLoader for the
 * contentId taken from the arguments. When loading finishes, the fragment loads the image with
 * Glide and attaches a click handler built from the same model. The text view is shown while the
 * image loads, and imageListener hides it once Glide either succeeds or fails. A null model shows
 * an error icon and leaves the button without a handler. A click logs an ad event, then picks one
 * of four actions: a subscription purchase, opening a URL, launching the installed app, or opening
 * its market page.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.informe.barbify.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.loaders.PromoLoader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.UrlOpener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

public class PromoFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener, androidx.loader.app.LoaderManager.LoaderCallbacks<PromoLoader.PromoModel> {

    public static final String TAG = UtilsCommon.createTag("PromoFragment");
    /**
     * With a fixed id, initLoader reuses an existing loader when the view is recreated instead of
     * starting a new one.
     */
    public static final int PROMO_LOADER_ID = 21974;
    public static final String EXTRA_CONTENT_ID = "content_id";

    public int contentId;
    public View button;
    public TextView textView;
    public ImageView image;
    /**
     * Both callbacks hide the text and return false, so Glide still places the loaded resource or
     * the error drawable into the ImageView; the two scale types go to the superclass.
     */
    public final GlideUtils.ScaleTypeRequestListener imageListener = new GlideUtils.ScaleTypeRequestListener(ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER) {

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirst) {
            PromoFragment.this.setTextVisible(false);
            super.onLoadFailed(e, model, target, isFirst);
            return false;
        }

        @Override
        public boolean onResourceReady(@Nullable Object resource, Object model, Target target, DataSource dataSource, boolean isFirst) {
            PromoFragment.this.setTextVisible(false);
            super.onResourceReady(resource, model, target, dataSource, isFirst);
            return false;
        }
    };

    public void setTextVisible(boolean visible) {
        // This is skipped when UtilsCommon.isFragmentInvalid reports the fragment unusable, which
        // matters because Glide callbacks may arrive late.
        if (UtilsCommon.isFragmentInvalid(this)) return;
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.promo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        button = view.findViewById(android.R.id.button1);
        textView = (TextView) view.findViewById(android.R.id.text1);
        image = view.findViewById(R.id.primary_image);

        Bundle arguments = getArguments();
        // The value is -1 when there are no arguments or no key; it feeds both the loader and the
        // click analytics.
        contentId = arguments != null ? arguments.getInt(EXTRA_CONTENT_ID, -1) : -1;

        setTextVisible(true);

        LoaderManager loaderManager = getLoaderManager();

        // contentId must already be set here, because onCreateLoader reads it.
        loaderManager.initLoader(PROMO_LOADER_ID, null, this);
    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public void onPageReselected() {

    }

    @Override
    public void onPageUnselected() {

    }

    public androidx.loader.content.Loader<PromoLoader.PromoModel> onCreateLoader(int id, Bundle args) {
        // The args bundle is ignored; the loader is keyed only by the fragment's contentId.
        return new PromoLoader(getContext(), contentId);
    }

    public void onLoadFinished(androidx.loader.content.Loader<PromoLoader.PromoModel> loader, PromoLoader.PromoModel model) {
        if (UtilsCommon.isFragmentInvalid(this)) return;

        // Clearing the Glide request first stops a pending load from later replacing the error
        // icon.
        if (model == null) {
            setTextVisible(false);
            Glide.with(this).clear(image);
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(R.drawable.ic_error_gray_large);

            return;
        }

        Uri imageUri = Utils.parseUriOrNull(model.imageUrl);
        // The file extension taken from the URL selects the decoder: GifDrawable when
        // FileExtension.isGif accepts it, a bitmap otherwise.
        boolean isGif = FileExtension.isGif(MimeTypeMap.getFileExtensionFromUrl(model.imageUrl));

        // Only the bitmap path uses dontTransform and high priority; the GIF path keeps Glide's
        // defaults for these.
        if (!isGif) {
            Glide.with(this)
                    .asBitmap()
                    .load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontTransform()
                    .priority(Priority.HIGH)
                    .error(R.drawable.ic_error_gray_large)
                    .addListener(imageListener)
                    .into(image);
        } else {
            Glide.with(this)
                    .as(GifDrawable.class)
                    .load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.ic_error_gray_large)
                    .addListener(imageListener)
                    .into(image);
        }

        // Each finished load replaces the previous listener, so the button always acts on the
        // latest model.
        button.setOnClickListener(new PromoClickListener(this, model));
    }

    public void onLoaderReset(Loader<PromoLoader.PromoModel> loader) {

    }

    static final class PromoClickListener implements View.OnClickListener {

        public final PromoFragment promoFragment;
        public final PromoLoader.PromoModel model;

        public PromoClickListener(PromoFragment fragment, PromoLoader.PromoModel model) {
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
            // requireActivity is used so that the context can be checked for BaseActivity below.
            context = promoFragment.requireActivity();

            AnalyticsEvent.logAdsClick(context, "house_ad_tab", Integer.toString(promoFragment.contentId), null, null, null, null);

            String goProSkuOrInApp = null, packageName = null;
            try {
                goProSkuOrInApp = model.sku;
                packageName = model.packageName;
                // A non-empty sku takes precedence when in-app Go Pro is enabled; the method
                // returns here even if the host is not a BaseActivity.
                if (!TextUtils.isEmpty(goProSkuOrInApp) && Settings.isGoProInAppEnable(context)) {
                    if (context instanceof BaseActivity) {
                        ((BaseActivity) context).subscribeApp(model.sku, null, "proeffect");
                    }
                    return;
                }
                if (TextUtils.isEmpty(packageName)) {
                    UrlOpener.openUrl(context, Utils.parseUriOrNull(model.url));
                    return;
                }
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                // getLaunchIntentForPackage returns null when the app is not installed, and the
                // market intent is used in that case.
                promoFragment.startActivity(launchIntent == null ? BuildConfig.market.getMarketIntent(context, packageName, "banner", "house_tab") : launchIntent);
            } catch (Throwable th) {
                Log.e(PromoFragment.TAG, "house_tab click", th);
            }
        }
    }
}
