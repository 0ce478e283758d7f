/*
 * Loads a result image into a CollageView for a ToolbarFragment by filling in the
 * SimpleAsyncImageLoader hooks. It uses the fragment's Glide manager and context, a maximum
 * dimension of 200, and a cache key made from an optional fixed string. Among the hooks, only a
 * failed load does anything: it shows an error toast and finishes the hosting activity.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.informe.barbify.R;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.toast.ToastType;

public class ResultImageLoader extends SimpleAsyncImageLoader {

    public final ToolbarFragment fragment;
    public final CollageView collageView;
    public final String cacheKey;

    public ResultImageLoader(ToolbarFragment fragment, CollageView collageView, String cacheKey) {
        // Glide.with(fragment) ties the requests to the fragment's lifecycle.
        super(Glide.with(fragment));
        this.fragment = fragment;
        this.collageView = collageView;
        this.cacheKey = cacheKey;
    }

    @Override
    public final int getMaxDimension() {
        return 200;
    }

    @Override
    public final CollageView getCollageView() {
        return collageView;
    }

    @Override
    public final Context getLoaderContext() {
        return fragment.getContext();
    }

    @Override
    public final void onLoadPrepared() {

    }

    @Override
    public final void onBeforeDraw() {

    }

    @Override
    public final ObjectKey getCacheKey(Uri imageUri) {
        return cacheKey == null ? null : new ObjectKey(cacheKey);
    }

    @Override
    public final void onLoadSucceeded(Uri imageUri, StickerDrawable sticker) {

    }

    @Override
    public final void onLoadFailed(Uri imageUri, StickerDrawable sticker, Exception ex) {
        // requireActivity throws when the fragment has no activity, so a finished fragment returns
        // before the toast and finish.
        if (Utils.isFragmentFinished(fragment)) {
            return;
        }

        Utils.showToast(getLoaderContext(), R.string.error_no_image, ToastType.ERROR);
        fragment.requireActivity().finish();
    }
}
