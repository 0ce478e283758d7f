/*
 * Watches the neural-layout resource state and switches the fragment between a status panel (a
 * spinner, or an error with retry) and the result. The result is shown either in the sticker
 * collage view or, for MP4 output, in a video player. Each call first tears down any existing
 * video player, so a new one exists only while an MP4 result is shown. On success the resources
 * are loaded into the collage view, or a restored focused sticker is kept. A one-time hand
 * animation may then slide the draggable sticker. The fragment's restored flag is consumed on
 * every call.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResources;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResourcesState;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.controls.MutableClipImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.StickerSlideAnimator;

public final class NeuroStateObserver implements Observer<NeuroLayoutResourcesState> {
    public final NeuroPortraitLayoutViewFragment fragment;
    public final View stateView;
    public final Context context;
    public final NeuroPortraitLayoutActivity activity;
    public final float scale;
    public final View handView;
    public final TextView messageView;
    public final View retryView;
    public final ProgressBar progressBar;

    public NeuroStateObserver(NeuroPortraitLayoutViewFragment fragment, View stateView, Context context, NeuroPortraitLayoutActivity activity, float scale, View handView, TextView messageView, View retryView, ProgressBar progressBar) {
        this.fragment = fragment;
        this.stateView = stateView;
        this.context = context;
        this.activity = activity;
        this.scale = scale;
        this.handView = handView;
        this.messageView = messageView;
        this.retryView = retryView;
        this.progressBar = progressBar;
    }

    @Override
    public final void onChanged(NeuroLayoutResourcesState state) {
        Context context = this.context;
        // The flag is read and cleared at once, so only the first state delivered after a restore
        // takes the restore branch; every later emission refills the collage.
        boolean restored = fragment.restored;
        fragment.restored = false;
        // This runs before the null check, so even a null state stops playback; a player is
        // recreated only in the OK branch for MP4 results.
        if (fragment.videoPlayerManager != null) {
            fragment.videoPlayerManager.destroy();
            fragment.videoPlayerManager = null;
        }
        // A null state leaves every view's visibility as it was.
        if (state == null) return;
        switch (state.status) {
            case IN_PROGRESS:
            case ERROR: {
                handView.setVisibility(View.GONE);
                fragment.fab.setVisibility(View.GONE);
                fragment.collageView.setVisibility(View.GONE);
                fragment.playerView.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                boolean error = state.status == NeuroLayoutResourcesState.Status.ERROR;
                // In progress gives the generic progress text; an error with no network gives the
                // no-connection text; any other error gets its localized message.
                String message = !error ? fragment.getString(R.string.progress_unknown) :
                        !UtilsCommon.isNetworkAvailable(context) ? fragment.getString(R.string.no_connection)
                                : ErrorLocalization.getErrorMessage(fragment.getContext(), state.error);

                messageView.setText(message);
                // The large error icon sits above the message only for errors; resource 0 removes
                // any icon left from an earlier error.
                messageView.setCompoundDrawablesWithIntrinsicBounds(0,
                        error ? R.drawable.ic_error_gray_large : 0, 0, 0);
                // Retry is offered only on error, and the progress bar is shown only while in
                // progress, so exactly one of them is visible.
                retryView.setVisibility(error ? View.VISIBLE : View.GONE);

                progressBar.setVisibility(error ? View.GONE : View.VISIBLE);
                break;
            }
            case OK: {
                fragment.fab.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.GONE);
                final NeuroLayoutResources res = state.result;
                fragment.cropNRotate = res.getCropNRotate();
                // A callback is created only in the free version; otherwise null is passed to
                // setLimits or fill.
                final MultiCallback2 busyListener =
                        Utils.isFreeVersion(context) ?
                                new MultiCallback2(fragment, 3, activity, res)
                                : null;
                // After a restore the collage may already hold its focused sticker from saved
                // state; if so, only its limits are reapplied instead of refilling the whole
                // collage.
                if (restored) {
                    final StickerDrawable sticker = fragment.collageView.getFocusedSticker();
                    if (sticker instanceof MutableClipImageStickerDrawable) {
                        ((MutableClipImageStickerDrawable) sticker).setLimits(scale, busyListener);
                        StickersImageView collageView = fragment.collageView;
                        if (sticker != null) {
                            // editingSticker is cleared while the sticker is refocused without the
                            // flag's effect, then set to that same sticker again.
                            collageView.editingSticker = null;
                            collageView.setFocusedSticker(sticker, false);
                            collageView.editingSticker = sticker;
                        }
                    } else {
                        res.fill(fragment.collageView, scale, busyListener);
                    }
                } else {
                    res.fill(fragment.collageView, scale, busyListener);
                }
                // The output type is read from the collage's image URI after filling: an .mp4
                // extension routes it to the player, and anything else stays in the collage.
                Uri imageUri = fragment.collageView.getImageUri();
                if (FileExtension.isMp4(FileExtension.getExtension(imageUri))) {
                    fragment.collageView.setVisibility(View.GONE);
                    fragment.playerView.setVisibility(View.VISIBLE);
                    fragment.videoPlayerManager = new VideoPlayerManager(fragment.getLifecycle(),
                            context, fragment.playerView, imageUri, 1.0f, null);
                } else {
                    // The hint runs at most once per fragment, and only for draggable layouts that
                    // are unrotated or turned by 180 degrees.
                    if (!fragment.mHandTutorialShowed && res.layout.isDraggable() &&
                            (res.layout.angle == 0 || res.layout.angle == 180)) {
                        StickerDrawable sticker = fragment.collageView.getFocusedSticker();
                        if (sticker instanceof MutableClipImageStickerDrawable) {
                            handView.setTranslationX(0f);
                            handView.setVisibility(View.VISIBLE);

                            // CycleInterpolator(1.5f) maps time to sin(3πt), so the value swings
                            // both ways and ends at 0; with rangeFrom 40 and scale 2 it moves
                            // between -80 and 80 over 3000 ms.
                            ValueAnimator va = ValueAnimator.ofFloat(0, res.layout.rangeFrom * scale)
                                    .setDuration(3000);
                            va.setStartDelay(200);
                            va.setInterpolator(new CycleInterpolator(1.5f));
                            // Each frame's value goes to StickerSlideAnimator along with the hand
                            // view and the focused sticker.
                            va.addUpdateListener(new StickerSlideAnimator(fragment, handView, sticker));
                            va.addListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(@NonNull Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(@NonNull Animator animation) {
                                    // The hand is hidden whether the animation ends normally or is
                                    // cancelled, so it never stays on screen.
                                    handView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(@NonNull Animator animation) {
                                    handView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(@NonNull Animator animation) {

                                }
                            });
                            va.start();

                            // Set only when the animation actually started, so a later state can
                            // still show it if the sticker was not slidable this time.
                            fragment.mHandTutorialShowed = true;
                        }
                    }
                    fragment.collageView.setVisibility(View.VISIBLE);
                    fragment.playerView.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
