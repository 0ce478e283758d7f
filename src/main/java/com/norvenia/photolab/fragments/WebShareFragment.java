/*
 * Shows a single shared result from the "image_to_show" argument. A video plays through
 * VideoPlayerManager with a mute toggle; any other file is loaded into an ImageView with Glide. A
 * shared progress bar is faded in while loading or buffering. Every player event and the Glide
 * success path hide it, each through a check that the fragment is still alive. A failed image load
 * reports the error and closes the activity.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.informe.barbify.R;
import com.norvenia.photolab.controls.CheckableImageView;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.video.SimplePlayerEventsListener;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.photolab.utils.video.VideoProxy;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

public class WebShareFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.createTag("WebShareFragment");

    public ProgressBar progressBar;
    public CheckableImageView soundControl;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_share, container, false);
    }

    @Override
    public final void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        CompatibilityHelper.tintProgressBar(progressBar);

        final Bundle args = requireArguments();
        // Without an image argument the view stays as inflated, with no media shown and the
        // progress bar untouched.
        final Uri imageToShow = args.getParcelable("image_to_show");
        final boolean noSound = args.getBoolean("no_sound");
        if (imageToShow == null) {
            return;
        }

        // The media kind is decided from the file extension of the Uri, not from its content.
        ProcessingResultEvent.Kind kind = ProcessingResultEvent.Kind.getKindByFileExtension(imageToShow);
        if (kind == ProcessingResultEvent.Kind.VIDEO) {
            PlayerView playerView = (PlayerView) view.findViewById(R.id.video_view);
            playerView.setVisibility(View.VISIBLE);

            String proxyUrl = VideoProxy.getProxyUrl(requireContext(), imageToShow.toString());
            // The proxy URL is used when one is available; an empty result falls back to the
            // original Uri.
            Uri videoUri = TextUtils.isEmpty(proxyUrl) ? imageToShow : Utils.parseUriOrNull(proxyUrl);

            // Volume 0f starts playback muted, which matches the sound toggle being set unchecked
            // below.
            VideoPlayerManager playerManager = new VideoPlayerManager(getLifecycle(), requireContext(),
                    playerView, videoUri, 0f, new SimplePlayerEventsListener() {
                @Override
                public void onReadyToPlay() {
                    super.onReadyToPlay();
                    hideProgress(WebShareFragment.this);
                    // With "no_sound" set the toggle is never revealed, so the video stays muted.
                    if (!noSound) {
                        // soundControl is assigned only after the manager is built, so this
                        // callback checks for null in case it runs before that assignment.
                        if (!UtilsCommon.isDead(WebShareFragment.this) && soundControl != null) {
                            soundControl.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onBuffering() {
                    showProgress();
                }

                @Override
                public void setPaused(boolean paused) {

                }

                @Override
                public void onError(ExoPlaybackException error) {
                    hideProgress(WebShareFragment.this);
                }

                @Override
                public void onStopped() {
                    hideProgress(WebShareFragment.this);
                }
            });
            soundControl = view.findViewById(R.id.btn_sound_control);
            soundControl.setChecked(false);
            soundControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UtilsCommon.isDead(WebShareFragment.this)) return;
                    if (soundControl != null) {
                        // Each tap flips the toggle; checked means volume 1 and unchecked means 0.
                        // The volume is stored on the manager and applied to the player only if
                        // one already exists.
                        boolean isChecked = !soundControl.isChecked();
                        soundControl.setChecked(isChecked);
                        float volume = isChecked ? 1f : 0f;
                        playerManager.volume = volume;
                        Player player = playerManager.player;
                        if (player != null) {
                            player.setVolume(volume);
                        }
                    }
                }
            });
        } else {
            ImageView imageView = view.findViewById(R.id.image_view);
            imageView.setVisibility(View.VISIBLE);

            // Images show progress straight away; videos show it only when the player reports
            // buffering.
            showProgress();

            // DiskCacheStrategy.DATA caches the original fetched data rather than transformed
            // results.
            Glide.with(this)
                    .load(imageToShow)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .addListener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false in both callbacks lets Glide go on to update the
                            // target as usual.
                            if (UtilsCommon.isDead(WebShareFragment.this)) return false;
                            if (e != null) e.printStackTrace();

                            Context context = requireContext();
                            AnalyticsUtils.recordCrash(context, null, e);
                            Utils.showToast(context, R.string.error_could_not_load_photo, ToastType.ERROR);
                            // A failed load closes the whole activity, since there is nothing left
                            // to show or share.
                            requireActivity().finish();

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            hideProgress(WebShareFragment.this);
                            return false;
                        }
                    })
                    .into(imageView);
        }
    }

    /**
     * Static so the player listener can pass the outer fragment; it does nothing once the fragment
     * is dead.
     */
    public static void hideProgress(WebShareFragment fragment) {
        if (UtilsCommon.isDead(fragment)) return;
        if (fragment.progressBar != null)
            fragment.progressBar.setVisibility(View.GONE);
    }

    /**
     * Any running animation is cleared, then the bar fades in from fully transparent to opaque
     * over 1500 ms.
     */
    public final void showProgress() {
        if (UtilsCommon.isDead(this)) return;
        if (progressBar != null) {
            progressBar.clearAnimation();
            progressBar.setAlpha(0f);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.animate().alpha(1f).setDuration(1500L).start();
        }
    }
}
