/*
 * Shows a read-only preview of a finished composition in a CollageView, with zoom and sticker
 * interaction turned off, plus a video player when the URI has an MP4 extension. newInstance packs
 * the URI, tracking info, collage bundle and volume into arguments. onCreateView unpacks them, so
 * it must run before onViewCreated reads isVideo, trackingInfo and imageUri. The nested loader
 * reports a max dimension of 200, keys the cache by trackingInfo, and on a failed load posts an
 * error for the current session and finishes a ShareActivity host.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.video.SimplePlayerEventsListener;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.photolab.utils.video.VideoProxy;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

public class CompositionPostPreviewFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("CompositionPostPreviewFragment");

    public CollageView mCollageView;
    /**
     * Kept across recreation by the companion state saver, and set again from the audio_volume
     * argument in onCreateView.
     */
    @State
    float mVolume;

    public boolean isVideo;
    public String trackingInfo;
    public Uri imageUri;

    public static CompositionPostPreviewFragment newInstance(Uri originalUri, String trackingInfo, Bundle collage, float volume) {
        CompositionPostPreviewFragment fragment = new CompositionPostPreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_IMAGE_URI", originalUri);
        args.putString("result_tracking_info", trackingInfo);
        args.putBundle("EXTRA_COLLAGE", collage);
        args.putFloat("audio_volume", volume);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        // Applies only when the host is a ToolbarActivity and isNotPaidUser is true; it can make
        // the toolbar visible but never hides it.
        if (activity instanceof ToolbarActivity && Utils.isNotPaidUser(activity)) {
            ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
            if (toolbarActivity.toolbar != null
                    && toolbarActivity.toolbar.getVisibility() != View.VISIBLE) {
                toolbarActivity.toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read without a null check, so the fragment must be created through
        // newInstance or given equivalent arguments.
        Bundle args = getArguments();
        trackingInfo = args.getString("result_tracking_info");
        imageUri = args.getParcelable("EXTRA_IMAGE_URI");
        mVolume = args.getFloat("audio_volume");
        // Video versus image is decided solely by the URI's extension being mp4.
        isVideo = FileExtension.isMp4(FileExtension.getExtension(imageUri));
        return inflater.inflate(R.layout.fragment_composition_post_preview, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("signature", trackingInfo);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        mCollageView = (CollageView) view.findViewById(R.id.collageView);
        mCollageView.setActiveCornerEnable(true);
        mCollageView.setStickersInteractive(false);
        mCollageView.setSupportZoom(false);
        mCollageView.setClipImageBounds(true);
        // The collage is display-only: corners stay active, stickers and zoom are off, and images
        // are clipped to their bounds.
        mCollageView.setImageLoader(new ExtendedAsyncImageLoader(Glide.with(this), requireContext()));

        if (isVideo) {
            PlayerView videoView = view.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);

            String url;
            // A URI goes through VideoProxy only when it is not a file URI and there is no
            // tracking info; otherwise the URI is played directly. An empty proxy URL also falls
            // back to imageUri.
            if (!TextUtils.isEmpty(trackingInfo) || UriHelper.isFileUri(imageUri)) {
                url = null;
            } else {
                url = VideoProxy.getProxyUrl(context, imageUri.toString());
            }

            Uri source = !TextUtils.isEmpty(url) ? Utils.parseUriOrNull(url) : imageUri;
            // The manager follows the fragment's lifecycle and is not kept in a field; each pause
            // change is mirrored into setDrawBackground, so the collage background is drawn only
            // while playback is paused.
            new VideoPlayerManager(getLifecycle(), context, videoView, source, mVolume, new SimplePlayerEventsListener() {
                @Override
                public void setPaused(boolean paused) {
                    if (UtilsCommon.isDead(CompositionPostPreviewFragment.this)) {
                        return;
                    }
                    mCollageView.setDrawBackground(paused);
                }
            });
        }

        // Content is loaded only on first creation. A saved collage bundle takes precedence over
        // the plain image URI.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                Bundle collage = args.getBundle("EXTRA_COLLAGE");
                if (collage != null) {
                    mCollageView.restoreState(collage);
                } else {
                    Uri imageUri = args.getParcelable("EXTRA_IMAGE_URI");
                    mCollageView.setImageUri(imageUri);
                }
            }
        }
    }

    /**
     * Inner class so it can reach mCollageView and trackingInfo from the fragment that owns it.
     */
    public class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {

        private final Context context;

        public ExtendedAsyncImageLoader(RequestManager loader, Context context) {
            super(loader);
            this.context = context;
        }

        @Override
        public int getMaxDimension() {
            return 200;
        }

        @Override
        public CollageView getCollageView() {
            return mCollageView;
        }

        @Override
        public Context getLoaderContext() {
            return context;
        }

        @Override
        public ObjectKey getCacheKey(Uri uri) {
            // Cache entries are keyed by trackingInfo rather than by the URI; without tracking
            // info the key is null.
            return (trackingInfo == null) ? null : new ObjectKey(trackingInfo);
        }

        @Override
        public void onLoadPrepared() {
        }

        @Override
        public void onLoadFailed(Uri uri, StickerDrawable drawable, Exception error) {
            if (UtilsCommon.isDead(CompositionPostPreviewFragment.this)) {
                return;
            }

            // A failed watermark sticker is ignored and never ends the screen.
            if (drawable instanceof WatermarkStickerDrawable) return;

            Activity activity = CompositionPostPreviewFragment.this.getActivity();
            if (activity instanceof ShareActivity) {
                Double sessionId = ((ShareActivity) activity).getInputSessionId();
                // An error event is posted only for a known session id other than -1. The error
                // tells apart a missing external storage from an image that could not be opened. A
                // ShareActivity host is finished either way; other hosts are left open.
                if (sessionId != null && sessionId != -1) {
                    Exception error2 = UtilsCommon.isExternalStorageMounted() ?
                            new CouldNotOpenImageException() : new ExternalStorageAbsent();

                    EventBus.getDefault().post(new ProcessingErrorEvent(sessionId, error2));
                }
                activity.finish();
            }
        }

        @Override
        public void onLoadSucceeded(Uri uri, StickerDrawable drawable) {

        }

        @Override
        public void onBeforeDraw() {

        }
    }
}
