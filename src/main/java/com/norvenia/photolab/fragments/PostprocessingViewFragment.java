/*
 * Shows a post-processing result either as an image in a CollageView or, when the result URI has
 * an mp4 extension, as a video in a PlayerView, with a floating button that finishes the hosting
 * activity. onViewCreated reads the kind and result from the arguments, keeping an mResultInfo
 * already restored from saved state, wires the views and then calls applyResult. applyResult
 * chooses image or video from the last result event's URI and either resets the collage or
 * restores a collage state bundle. For the three effect kinds, a long press runs a transition from
 * the shown image to the main processing result and releasing reverses it.
 * TransitionAsyncImageLoader builds that transition by preloading the main result into a
 * MainDrawable and wrapping other loaded images in an ExtendedTransitionDrawable, and MainDrawable
 * scales and shifts its bitmap so images of different aspect ratios line up.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evernote.android.state.State;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.EditMaskActivity;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.controls.ExtendedTransitionDrawable;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.utils.KtUtils;
import com.norvenia.photolab.utils.video.SimplePlayerEventsListener;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleStickerStateChangeListener;
import com.norvenia.stickers.utils.UtilsCommon;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public class PostprocessingViewFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.createTag("PostprocessingViewFragment");

    /**
     * These view references stay null until onViewCreated assigns them, which is why applyResult
     * checks mCollageView and mFab before touching any view.
     */
    public CollageView mCollageView;
    public PlayerView mVideoView;
    /**
     * At most one player is kept; applyResult destroys the previous one before it may create a new
     * one.
     */
    public VideoPlayerManager mVideoPlayerManager;

    public Postprocessing.Kind mKind;
    @State
    protected ResultInfo mResultInfo;
    public FloatingActionButton mFab;

    /**
     * The collage bundle is stored under "EXTRA_COLLAGE" and read back with getBundle in
     * onViewCreated; passing null makes the first applyResult start a fresh collage. onViewCreated
     * reads the arguments without a null check, so the fragment needs arguments such as the ones
     * built here.
     */
    public static PostprocessingViewFragment newInstance(ResultInfo info,
                                                         Bundle collage, Postprocessing.Kind kind) {
        PostprocessingViewFragment fragment = new PostprocessingViewFragment();

        Bundle args = new Bundle();
        args.putParcelable(ResultInfo.EXTRA, info);
        args.putParcelable("EXTRA_COLLAGE", collage);
        args.putParcelable(Postprocessing.Kind.EXTRA, kind);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Always stores info; the views are updated only once onViewCreated has created them. When the
     * view exists, info must be non-null because its last result event is read at once. Note that
     * stateToApply is changed in place.
     */
    public final void applyResult(ResultInfo info, Bundle stateToApply) {
        mResultInfo = info;

        if (mCollageView != null) {
            Uri uri = info.getLastResultEvent().resultUri;
            // For example, a result URI ending in ".mp4" shows the PlayerView and turns off
            // collage zoom, while any other extension hides the player and keeps zoom on.
            boolean isVideo = FileExtension.isMp4(FileExtension.getExtension(uri));
            mVideoView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            mCollageView.setSupportZoom(!isVideo);

            if (mVideoPlayerManager != null) {
                mVideoPlayerManager.destroy();
                mVideoPlayerManager = null;
            }

            // The background is drawn by default; for video, the listener then draws it only while
            // the player reports it is paused.
            mCollageView.setDrawBackground(true);
            if (isVideo) {
                mVideoPlayerManager = new VideoPlayerManager(getLifecycle(), getContext(), mVideoView, uri, 1.0F, new SimplePlayerEventsListener() {
                    @Override
                    public final void setPaused(boolean paused) {
                        // Player callbacks can arrive after the fragment is gone, when
                        // mCollageView may no longer be usable.
                        if (UtilsCommon.isDead(PostprocessingViewFragment.this))
                            return;
                        mCollageView.setDrawBackground(paused);
                    }
                });
            }
            // Without a state bundle, the collage ignores any restored state, drops its stickers
            // and loads the URI. With a bundle, the current result URI is written under
            // "image_uri" before restoreState, so the restored collage shows this result and not
            // the image stored in the bundle.
            if (stateToApply == null) {
                mCollageView.ignoreRestoredState = true;
                mCollageView.clearStickers();
                mCollageView.setImageUri(uri);
            } else {
                stateToApply.putParcelable("image_uri", uri);
                mCollageView.restoreState(stateToApply);
            }
        }

        // INVISIBLE keeps the button's layout space. For NEURO_PORTRAIT the button stays visible
        // even for an original result, so this check overrides the simpler one made in
        // onViewCreated.
        if (mFab != null) {
            mFab.setVisibility(mResultInfo.isOriginal()
                            && mKind != Postprocessing.Kind.NEURO_PORTRAIT
                    ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.postprocessing_view, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        // getArguments is used without a null check, so the fragment needs arguments such as those
        // built by newInstance.
        mKind = arguments.getParcelable(Postprocessing.Kind.EXTRA);

        // A value restored by the state saver wins; the arguments are only a fallback, either on
        // first creation or when nothing was restored.
        if (savedInstanceState == null || mResultInfo == null) {
            mResultInfo = arguments.getParcelable(ResultInfo.EXTRA);
        }

        mFab = (FloatingActionButton) view.findViewById(R.id.fab);
        TooltipCompat.setTooltipText(mFab, mFab.getContentDescription());
        // This check ignores the kind; applyResult, called at the end of onViewCreated, sets the
        // final visibility.
        mFab.setVisibility(mResultInfo.isOriginal() ? View.INVISIBLE : View.VISIBLE);
        if (mKind == Postprocessing.Kind.NEURO_PORTRAIT) {
            mFab.setImageResource(R.drawable.ic_forward_crop);
        }
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click does something only if the fragment is alive, the host is one of the
                // two supported activities and a result exists; EditMaskActivity is tested first.
                if (!UtilsCommon.isDead(PostprocessingViewFragment.this)) {
                    FragmentActivity activity = getActivity();
                    if ((activity instanceof PostprocessingActivity || activity instanceof EditMaskActivity)
                            && mResultInfo != null) {
                        if (activity instanceof EditMaskActivity) {
                            ((EditMaskActivity) activity).finishWithResult(false);
                        } else {
                            ((PostprocessingActivity) activity).finishWithResult(false);
                        }
                    }
                }
            }
        });

        mVideoView = view.findViewById(R.id.videoView);

        mCollageView = view.findViewById(R.id.collageView);
        // Image changes are not animated, zoom starts enabled and stickers cannot be touched; the
        // transition loader supplies the long-press comparison.
        mCollageView.setAnimateImageChanging(false);
        mCollageView.setSupportZoom(true);
        mCollageView.setStickersInteractive(false);
        // The loader's constructor starts preloading the main result from mResultInfo, so
        // mResultInfo must be assigned before this line, as it is above.
        mCollageView.setImageLoader(new TransitionAsyncImageLoader(Glide.with(this)));
        mCollageView.setOnStickerStateChangeListener(new SimpleStickerStateChangeListener() {
            @Override
            public void onDoubleTap(MotionEvent e) {
                // Zoom support is turned off for video results in applyResult, so a double tap
                // bounces the image only while a still image is shown.
                if (mCollageView.supportZoom) {
                    mCollageView.bounceToEdge(e);
                }
            }
        });

        // The press-and-hold comparison is attached only for these three kinds; other kinds get no
        // long-click or touch handling here.
        if (Postprocessing.Kind.EFFECTS.equals(mKind)
                || Postprocessing.Kind.CONSTRUCTOR_EFFECTS.equals(mKind)
                || Postprocessing.Kind.CONSTRUCTOR_ALL.equals(mKind)) {
            mCollageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press once the view is attached; a detached
                    // view reports it unhandled.
                    if (!UtilsCommon.isDetached(v)) {
                        Drawable drawable = mCollageView.getImageDrawable();
                        if (drawable instanceof ExtendedTransitionDrawable) {
                            ExtendedTransitionDrawable transitionDrawable = (ExtendedTransitionDrawable) drawable;
                            // Runs toward the second drawable given to the transition, the
                            // MainDrawable holding the main result; if no transition was built,
                            // the long press has no visible effect.
                            transitionDrawable.startTransition(transitionDrawable.endLevel);
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // Always returns false so the collage still receives every touch event; the listener
            // only reverses the transition when the finger lifts, the gesture is cancelled or the
            // touch leaves the view.
            mCollageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (!UtilsCommon.isDetached(view)) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_OUTSIDE:
                                Drawable drawable = mCollageView.getImageDrawable();
                                if (drawable instanceof ExtendedTransitionDrawable) {
                                    ExtendedTransitionDrawable transitionDrawable = (ExtendedTransitionDrawable) drawable;
                                    transitionDrawable.reverseTransition(transitionDrawable.endLevel);
                                }
                        }
                    }
                    return false;
                }
            });
        }

        // Null when no collage state was passed, which makes applyResult clear the collage and
        // load the URI afresh.
        Bundle collageState = arguments.getBundle("EXTRA_COLLAGE");
        applyResult(mResultInfo, collageState);
    }

    /**
     * Loads images for the collage and, when a URI other than the main result is requested, wraps
     * it in a transition to the main result. mainDrawable holds the preloaded main result, or null
     * until it loads or after it fails. onLoaded keeps the collage callback of the latest non-main
     * load until a wrapped drawable has been delivered, which covers the case where the main
     * result finishes loading after the other image.
     */
    public class TransitionAsyncImageLoader extends SimpleAsyncImageLoader {

        public static final int DEFAULT_VALUE = 0;
        public final int transitionDurationMillis;
        public MainDrawable mainDrawable;
        public IAsyncImageLoader.OnLoaded onLoaded;

        public TransitionAsyncImageLoader(RequestManager requestManager) {
            super(requestManager);

            // Read once per loader and used for every transition it builds.
            transitionDurationMillis = getResources().getInteger(R.integer.effect_long_press_transition_duration_millis);

            ResultInfo result = mResultInfo;
            // With no result, nothing is preloaded, mainDrawable stays null and later loads are
            // passed on unwrapped.
            if (result == null) {
                return;
            }

            // Preloads the main result. When it arrives after a non-main image is already shown
            // (onLoaded still set), the drawable now in the collage is wrapped and handed to that
            // callback once, then onLoaded is cleared; a drawable that is already a transition is
            // left alone.
            super.load(result.mainProcessingResult.resultUri, null, new IAsyncImageLoader.OnLoaded() {
                @Override
                public boolean onBitmapLoading(Uri imageUri, Bitmap originalBitmap) {
                    return false;
                }

                @Override
                public void onBitmapLoaded(Uri uri, Bitmap loaded) {
                    PostprocessingViewFragment fragment = getFragment();
                    if (!UtilsCommon.isDead(fragment) && loaded != null && !loaded.isRecycled()) {
                        mainDrawable = new MainDrawable(getFragment().getResources(), loaded);
                        if (onLoaded != null) {
                            Drawable oldDrawable = getFragment().mCollageView.getImageDrawable();
                            if (oldDrawable != null && !(oldDrawable instanceof ExtendedTransitionDrawable)) {
                                Drawable newDrawable = wrapWithTransition(oldDrawable);
                                onLoaded.onDrawableLoaded(newDrawable, uri);
                                onLoaded = null;
                            }
                        }
                    }
                }

                @Override
                public void onDrawableLoaded(Drawable drawable, Uri imageUri) {
                }

                @Override
                public void onLoadFailed() {
                    // After a failed preload, a transition already in the collage is replaced by
                    // its first drawable, so the shown result stays without a comparison target.
                    mainDrawable = null;
                    PostprocessingViewFragment fragment = getFragment();
                    if (UtilsCommon.isDead(fragment) || fragment.mCollageView == null) {
                        return;
                    }
                    Drawable drawable = fragment.mCollageView.getImageDrawable();
                    if (drawable instanceof ExtendedTransitionDrawable) {
                        ExtendedTransitionDrawable transitionDrawable = (ExtendedTransitionDrawable) drawable;
                        fragment.mCollageView.setImageDrawable(transitionDrawable.getDrawable(0));
                    }
                }
            });
        }

        /**
         * Returns oldDrawable unchanged when mainDrawable is null. Otherwise it sets
         * MainDrawable's scale and offset from the two intrinsic sizes and returns a transition
         * bounded to the old drawable's size.
         */
        public Drawable wrapWithTransition(Drawable oldDrawable) {
            if (mainDrawable != null) {
                int w1 = oldDrawable.getIntrinsicWidth();
                int h1 = oldDrawable.getIntrinsicHeight();
                int w2 = mainDrawable.getIntrinsicWidth();
                int h2 = mainDrawable.getIntrinsicHeight();

                float scaleX = 1, scaleY = 1, translateX = 0, translateY = 0;
                // Equal sizes, or any size that is zero or negative, keep scale 1 and offset 0.
                if ((w1 != w2 || h1 != h2) && w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0) {
                    float ar1 = (float) w1 / h1;
                    float ar2 = (float) w2 / h2;
                    // Example: old 200x100 (ratio 2) and main 100x100 (ratio 1) give scaleY = 100
                    // / (100 * 100 / 200) = 2 and translateY = (100/100 - 200/100) * 50 = -50. A
                    // taller old image, such as 100x200, takes the other branch with scaleX = 2
                    // and translateX = -50.
                    if (ar1 - ar2 > 0) {
                        scaleY = (float) h2 / ((float) h1 * w2 / w1);
                        translateY = ((float) h1 / h2 - (float) w1 / w2) * (h2 >> 1);
                    } else {
                        scaleX = (float) w2 / ((float) w1 * h2 / h1);
                        translateX = ((float) w1 / w2 - (float) h1 / h2) * (w2 >> 1);
                    }
                }

                mainDrawable.scaleX = scaleX;
                mainDrawable.scaleY = scaleY;
                mainDrawable.translateX = translateX;
                mainDrawable.translateY = translateY;

                // The bounds match the old drawable so the transition fills the same area as the
                // image it replaces.
                ExtendedTransitionDrawable transitionDrawable = new ExtendedTransitionDrawable(oldDrawable, mainDrawable, transitionDurationMillis);
                transitionDrawable.setBounds(0, 0, w1, h1);
                oldDrawable = transitionDrawable;
            }
            return oldDrawable;
        }

        /**
         * Requests for the main result URI, or any request while there is no result, go straight
         * to the base loader. Other URIs store the callback in onLoaded first, so a main preload
         * that completes later can still wrap the image.
         */
        @Override
        public final void load(Uri uri, StickerDrawable stickerDrawable, final IAsyncImageLoader.OnLoaded callback) {
            ResultInfo result = mResultInfo;
            if (result == null || result.mainProcessingResult.resultUri.equals(uri)) {
                super.load(uri, stickerDrawable, callback);
                return;
            }
            onLoaded = callback;

            super.load(uri, stickerDrawable, new IAsyncImageLoader.OnLoaded() {
                @Override
                public boolean onBitmapLoading(Uri imageUri, Bitmap originalBitmap) {
                    return false;
                }

                @Override
                public void onBitmapLoaded(Uri uri, Bitmap loaded) {
                    PostprocessingViewFragment fragment = getFragment();
                    if (UtilsCommon.isDead(fragment))
                        return;

                    // If the main bitmap is already loaded and not recycled, the new bitmap is
                    // wrapped at once and delivered as a drawable. Otherwise the raw bitmap is
                    // passed on and onLoaded stays set, so the main preload can wrap it later.
                    if (mainDrawable != null) {
                        Bitmap mainBitmap = mainDrawable.getBitmap();
                        if (!(mainBitmap == null || mainBitmap.isRecycled())) {
                            Drawable drawable = new BitmapDrawable(getFragment().getResources(), loaded);
                            drawable.setBounds(0, 0, loaded.getWidth(), loaded.getHeight());
                            drawable = wrapWithTransition(drawable);
                            callback.onDrawableLoaded(drawable, uri);
                            onLoaded = null;
                            return;
                        }
                    }
                    callback.onBitmapLoaded(uri, loaded);
                }

                @Override
                public void onDrawableLoaded(Drawable drawable, Uri imageUri) {
                    PostprocessingViewFragment fragment = getFragment();
                    if (UtilsCommon.isDead(fragment))
                        return;
                    callback.onDrawableLoaded(drawable, imageUri);
                    onLoaded = null;
                }

                @Override
                public void onLoadFailed() {
                    PostprocessingViewFragment fragment = getFragment();
                    if (UtilsCommon.isDead(fragment) || fragment.mCollageView == null) {
                        return;
                    }
                    // A failed non-main load clears the collage image.
                    fragment.mCollageView.setImageDrawable(null);
                }
            });
        }

        @Override
        public final Context getLoaderContext() {
            return PostprocessingViewFragment.this.getContext();
        }

        @Override
        public final CollageView getCollageView() {
            return mCollageView;
        }

        /**
         * Failures for watermark stickers are ignored, as are failures for any URI other than the
         * current last result. For that URI, whether the main result's local file exists is
         * checked off the main thread, and the base class handles the failure (with a null
         * sticker) only when the file is found.
         */
        @Override
        public final void onLoadFailed(final Uri uri, StickerDrawable stickerDrawable, final Exception e) {
            if (stickerDrawable instanceof WatermarkStickerDrawable) {
                return;
            }
            PostprocessingViewFragment fragment = getFragment();
            if (UtilsCommon.isDead(fragment) || fragment.mResultInfo == null
                    || !uri.equals(fragment.mResultInfo.getLastResultEvent().resultUri)) {
                return;
            }

            final Uri main = fragment.mResultInfo.mainProcessingResult.resultUri;
            KtUtils.Companion.executeAsync("PostprocessingViewCheckIsFile", fragment,
                    new Function0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                            return KtUtils.isLocalUriExist(main);
                        }
                    },
                    new Function2<Boolean, Exception, Unit>() {
                        @Override
                        public Unit invoke(Boolean result, Exception ignored) {
                            if (Boolean.TRUE.equals(result)) {
                                TransitionAsyncImageLoader.super.onLoadFailed(uri, null, e);
                            }
                            return null;
                        }
                    });
        }

        /**
         * Callbacks use this to reach the enclosing fragment for isDead checks and views.
         */
        PostprocessingViewFragment getFragment() {
            return PostprocessingViewFragment.this;
        }
    }

    /**
     * Draws its bitmap under the scale and offset set by wrapWithTransition. The float fields
     * start at 0, which gives a zero scale until wrapWithTransition assigns them.
     */
    public static class MainDrawable extends BitmapDrawable {
        public float translateX, translateY;
        public float scaleX, scaleY;

        public MainDrawable(Resources resources, Bitmap bitmap) {
            super(resources, bitmap);
        }

        @Override
        public final void draw(Canvas canvas) {
            // save and restoreToCount in finally keep the scale and translation from leaking into
            // later drawing on the shared canvas, even if drawing throws.
            int saveCount = canvas.save();
            try {
                // Scales around the point (translateX, translateY) and then shifts by the same
                // amount; with the 200x100 example in wrapWithTransition, that is a vertical
                // factor of 2 about y = -50 followed by a shift of -50.
                canvas.scale(scaleX, scaleY, translateX, translateY);
                canvas.translate(translateX, translateY);
                super.draw(canvas);
            } finally {
                canvas.restoreToCount(saveCount);
            }
        }
    }
}
