/*
 * Ties one ExoPlayer's lifetime to an androidx Lifecycle. A player is built for the Uri on resume
 * and released on pause, so no player exists while the owner is paused. initPlayer wires a
 * progressive media source, the PlayerView, the volume and two listeners that both drive the same
 * SimplePlayerEventsListener. destroy() detaches the observer and releases any current player.
 */
package com.norvenia.photolab.utils.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.CameraPreviewHelper;
import unnamed.JsonUtils;
import unnamed.PlayerComponentFactory;

public class VideoPlayerManager implements LifecycleObserver {
    /**
     * Null before the first resume and after each release.
     */
    public ExoPlayer player;
    /**
     * Replaced by every initPlayer call; releasePlayer does not clear it.
     */
    public ProgressiveMediaSource mediaSource;
    public final Lifecycle lifecycle;
    public final Context context;
    public final PlayerView playerView;
    public final Uri uri;
    /**
     * Applied only when initPlayer builds a player, so a later change to this field affects only
     * the next player.
     */
    public float volume;
    /**
     * Passed to setPlayWhenReady at the end of initPlayer, so false builds the player without
     * starting playback.
     */
    public final boolean autoPlay;
    public final boolean continueAtEnd;
    public final boolean looping;
    public final SimplePlayerEventsListener listener;

    static {
        UtilsCommon.getTag("VideoPlayerManager");
    }

    public VideoPlayerManager(Lifecycle lifecycle, Context context, PlayerView playerView, Uri uri, float volume, SimplePlayerEventsListener listener) {
        // Defaults to autoPlay true and continueAtEnd true, and through the next constructor
        // looping true.
        this(lifecycle, context, playerView, uri, volume, true, true, listener);
    }

    public VideoPlayerManager(Lifecycle lifecycle, Context context, PlayerView playerView, Uri uri, float volume, boolean autoPlay, boolean continueAtEnd, SimplePlayerEventsListener listener) {
        this(lifecycle, context, playerView, uri, volume, autoPlay, continueAtEnd, true, listener);
    }

    public VideoPlayerManager(Lifecycle lifecycle, Context context, PlayerView playerView, Uri uri, float volume, boolean autoPlay, boolean continueAtEnd, boolean looping, SimplePlayerEventsListener listener) {
        this.lifecycle = lifecycle;
        this.context = context;
        this.playerView = playerView;
        this.uri = uri;
        this.volume = volume;
        this.autoPlay = autoPlay;
        this.continueAtEnd = continueAtEnd;
        this.looping = looping;
        this.listener = listener;
        // A LifecycleRegistry replays events up to the current state to a new observer, so an
        // already-resumed owner reaches onResume and initPlayer here; the null check below then
        // stops a second player from being built.
        lifecycle.addObserver(this);
        if (lifecycle.getCurrentState() == Lifecycle.State.RESUMED && this.player == null) {
            initPlayer();
        }
    }

    public void initPlayer() {
        Context context = this.context;
        SimplePlayerEventsListener listener = this.listener;
        if (listener != null) {
            // The listener starts out paused; FirstFrameListener calls setPaused(false) once a
            // frame is rendered.
            listener.setPaused(true);
        }
        // Stays "?" when the package lookup fails, so the user agent is still built.
        String versionName = "?";
        try {
            String packageName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException unused) {
        }
        String userAgent = JsonUtils.append(CameraPreviewHelper.concat("/", versionName, " (Linux;Android "), Build.VERSION.RELEASE, ") AndroidXMedia3/1.2.0");
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(defaultDataSourceFactory, new DefaultExtractorsFactory());
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(uri);
        ProgressiveMediaSource source = this.mediaSource = factory.createMediaSource(builder.build());
        float volume = this.volume;
        ExoPlayer exoPlayer = new ExoPlayer.Builder(context, (androidx.media3.exoplayer.RenderersFactory) new PlayerComponentFactory(context, 0).get(), (androidx.media3.exoplayer.source.MediaSource.Factory) new PlayerComponentFactory(context, 1).get()).build();
        // Added before PlayerStateListener; both receive the same listener instance.
        exoPlayer.addListener(new FirstFrameListener(context, listener));
        PlayerView playerView = this.playerView;
        playerView.setPlayer(exoPlayer);
        exoPlayer.setMediaSource(source);
        exoPlayer.setVolume(volume);
        // looping and continueAtEnd are copied into the listener when it is created, so a player
        // keeps the values it was built with.
        exoPlayer.addListener(new PlayerStateListener(listener, looping, exoPlayer, this.continueAtEnd));
        this.player = exoPlayer;
        playerView.requestFocus(0);
        // Set last, after both listeners are attached, so they observe the state changes that
        // follow.
        this.player.setPlayWhenReady(autoPlay);
    }

    /**
     * The observer is removed first, so no later ON_RESUME can build a new player after this
     * release.
     */
    public final void destroy() {
        lifecycle.removeObserver(this);
        releasePlayer();
    }

    /**
     * Does nothing when no player exists, so ON_PAUSE followed by destroy() releases the player
     * only once.
     */
    public final void releasePlayer() {
        if (this.player != null) {
            SimplePlayerEventsListener videoPlayerListener = this.listener;
            if (videoPlayerListener != null) {
                // The listener is paused before the player is released and the field cleared.
                videoPlayerListener.setPaused(true);
            }
            this.player.release();
            this.player = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // A new player is built on every resume and starts from the beginning of the source,
        // because the player from before the pause was released.
        initPlayer();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        releasePlayer();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
    }
}
