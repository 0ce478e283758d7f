/*
 * Previews the selected layout in a view holding a PlayerView and a CollageView. The collage gets
 * an image loader whose Glide requests follow this fragment's lifecycle and whose cache key comes
 * from cacheSignature. What the preview shows is driven by the view model's layoutResources,
 * observed for the life of the view.
 */
package com.norvenia.photolab.doll;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.informe.barbify.R;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

public class DollLayoutViewFragment extends ToolbarFragment {
    public static final String LOG_TAG = UtilsCommon.getTag("DollLayoutViewFragment");

    public String cacheSignature;

    public VideoPlayerManager videoPlayerManager;
    public PlayerView playerView;
    public CollageView collageView;

    /**
     * Sets an empty arguments Bundle, so getArguments() is not null for fragments made here.
     */
    public static DollLayoutViewFragment newInstance() {
        DollLayoutViewFragment fragment = new DollLayoutViewFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doll_layout_preview, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();
        // The host must be a DollActivity with its viewModel already set.
        DollActivity activity = (DollActivity) getActivity();
        DollViewModel viewModel = activity.viewModel;

        playerView = view.findViewById(R.id.videoView);
        collageView = (com.norvenia.stickers.controls.CollageView) view.findViewById(R.id.collageView);
        // Glide.with(this) binds the loader's requests to this fragment's lifecycle.
        collageView.setImageLoader(new ExtendedAsyncImageLoader(Glide.with(this), getContext()));

        viewModel.layoutResources.observe(getViewLifecycleOwner(), new DollFragmentObserver(this, context, 0));
    }

    /**
     * An inner class, so collageView and cacheSignature are read from the fragment each time
     * rather than copied.
     */
    public class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {
        public final Context context;

        public ExtendedAsyncImageLoader(RequestManager requestManager, Context context) {
            super(requestManager);
            this.context = context;
        }

        @Override
        public final CollageView getCollageView() {
            return collageView;
        }

        @Override
        public final Context getLoaderContext() {
            return context;
        }

        @Override
        public final void onBeforeDraw() {

        }

        @Override
        public final com.bumptech.glide.signature.ObjectKey getCacheKey(Uri uri) {
            // The key depends only on cacheSignature, so every Uri loaded while it holds one value
            // gets the same key, and null gives no key at all.
            return cacheSignature == null ? null : new com.bumptech.glide.signature.ObjectKey(cacheSignature);
        }

        @Override
        public final void onLoadSucceeded(Uri uri, StickerDrawable drawable) {

        }

        @Override
        public final void onLoadFailed(Uri uri, StickerDrawable drawable, Exception exception) {
            Fragment fragment = DollLayoutViewFragment.this;
            // Ignores failures that arrive after the fragment is gone.
            if (UtilsCommon.isDead(fragment)) return;
            DollActivity activity = (DollActivity) fragment.getActivity();

        }
    }

}
