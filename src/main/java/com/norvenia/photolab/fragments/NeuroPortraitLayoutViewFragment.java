/*
 * Shows one neuro-portrait layout in a CollageView, or in a PlayerView for video, and opens the
 * share screen. onCreateView reads the TemplateModel from the arguments. onViewCreated sets up the
 * progress panel, retry button, action button and the collage's image loader, then passes these
 * views to a NeuroStateObserver that watches the current state in the activity's view model. The
 * inner loader shows a lock overlay while images load and reports a load failure to the model only
 * when there is no state yet or the state is OK.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.evernote.android.state.State;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.InvalidImageException;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResourcesState;
import com.norvenia.photolab.models.neuroport.NeuroLayoutsViewModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.glide.Crop;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;

import unnamed.ActionClickListener;
import unnamed.MultiActionClickListener;

public class NeuroPortraitLayoutViewFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag("NeuroPortraitLayoutViewFragment");

    @State
    protected boolean mHandTutorialShowed;

    public View lockFrame;

    /** Timing of the share render; a failed render resets startTime to 0. */
    public final ProcessingStats processingStats = new ProcessingStats();

    public static class ProcessingStats {
        public long startTime;
    }

    /**
     * Taken from the arguments in onCreateView and passed to ShareActivity.
     */
    public TemplateModel template;

    public CollageView collageView;
    public PlayerView playerView;
    public CropNRotateBase cropNRotate;
    public VideoPlayerManager videoPlayerManager;
    public View fab;
    /**
     * True when onViewCreated received a saved state bundle, that is, after the fragment was
     * recreated.
     */
    public boolean restored;

    /**
     * Uses request code 7867 on both paths. When the video view is visible, the fragment's
     * startActivityForResult sends the result to the fragment. Otherwise the activity starts the
     * share screen with a shared-element transition from collageView, so the result goes to the
     * activity.
     */
    public void startShare(NeuroPortraitLayoutActivity activity,
                           ProcessingResultEvent openShare, String resultUrl, String photoId) {
        Intent intent = ShareActivity.createIntent(activity, BaseEvent.nextRandom(),
                template, openShare, null, null, null,
                activity.isWatermarkRemoved(), activity.getDownloadedUri(),
                "neuro_portraits", null, resultUrl, photoId
        );

        AnalyticsEvent.updateMaxSteps(4);
        AnalyticsWrapper.getManager(activity).logEvent("neuro_portraits_share_screen_shown",
                EventParams.newBuilder().eventParams, false);

        if (playerView.getVisibility() == View.VISIBLE) {
            startActivityForResult(intent, 7867);
        } else {
            Bundle transitionOptions = Utils.makeSingleTransitionOptions(collageView, activity);
            ActivityCompat.startActivityForResult(activity, intent,
                    7867, transitionOptions);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments to be set, since getArguments() is dereferenced directly.
        this.template = getArguments().getParcelable(TemplateModel.EXTRA);
        return inflater.inflate(R.layout.fragment_neuro_portrait_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        final NeuroPortraitLayoutActivity activity = (NeuroPortraitLayoutActivity) getActivity();
        final NeuroLayoutsViewModel model = activity.viewModel;

        View progressView = view.findViewById(R.id.progressbar_container);
        ProgressBar progressBar = progressView.findViewById(R.id.progressBar);
        Utils.tintProgressBar(context, progressBar);
        TextView progressText = progressView.findViewById(R.id.progress_text);

        View retryButton = progressView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new MultiActionClickListener(
                this, model, 4));

        lockFrame = view.findViewById(R.id.lockFrame);
        View handTutorial = view.findViewById(R.id.tutorialHand);

        playerView = view.findViewById(R.id.videoView);

        collageView = view.findViewById(R.id.collageView);
        // The collage can be touched but not zoomed, and images are clipped to their bounds.
        collageView.setActiveCornerEnable(true);
        collageView.setStickersInteractive(true);
        collageView.setSupportZoom(false);
        collageView.setClipImageBounds(true);
        ExtendedAsyncImageLoader imageLoader = new ExtendedAsyncImageLoader(Glide.with(this), getContext());

        collageView.setImageLoader(imageLoader);

        ClipParams clipParams = new ClipParams(0, 0, 0, 0, 0, false, false, false, false, false);

        collageView.setClipParams(clipParams);

        fab = view.findViewById(R.id.fab);
        TooltipCompat.setTooltipText(fab, fab.getContentDescription());
        // Starts hidden; its click listener is set up below.
        fab.setVisibility(View.GONE);

        fab.setOnClickListener(new ActionClickListener(this, model, activity, 2));

        restored = savedInstanceState != null;

        // The limit is read once here and passed to the state observer.
        float limit = Settings.getNeuroFreeRangeLimit(context);

        model.getCurrentState().observe(getViewLifecycleOwner(),
                new NeuroStateObserver(this, progressView, context, activity,
                        limit, handTutorial, progressText, retryButton, progressBar)
        );
    }

    /**
     * Ties Glide loading to this fragment's collage and uses the fragment's crop settings and lock
     * overlay.
     */
    public class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {
        public final Context appContext;

        public ExtendedAsyncImageLoader(RequestManager manager, Context appContext) {
            super(manager);
            this.appContext = appContext;
        }

        @Override
        public Context getLoaderContext() {
            // This is the context passed to the constructor, which here is the fragment's
            // getContext().
            return appContext;
        }

        @Override
        public CollageView getCollageView() {
            return collageView;
        }

        @Override
        public BitmapTransformation[] getTransformations(Context context, StickerDrawable drawable) {
            // For a null drawable with crop settings present, the image is cropped by cropNRotate
            // and then fit-centered, only ever scaled down; every other case uses the base
            // transformations.
            if (drawable == null && cropNRotate != null) {
                return new BitmapTransformation[]{
                        new Crop(cropNRotate, false),
                        new GlideUtils.FitCenterOnlyDownscale()
                };
            }
            return super.getTransformations(context, drawable);
        }

        @Override
        public void onBeforeDraw() {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            if (UtilsCommon.isFragmentDead(NeuroPortraitLayoutViewFragment.this)) return;
            // The lock overlay stays up for as long as images are loading.
            lockFrame.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onLoadFailed(Uri uri, StickerDrawable drawable, Exception e) {
            if (UtilsCommon.isFragmentDead(NeuroPortraitLayoutViewFragment.this)) return;

            NeuroPortraitLayoutActivity activity = (NeuroPortraitLayoutActivity) getActivity();
            NeuroLayoutsViewModel model = activity.viewModel;

            NeuroLayoutResourcesState state = model.getCurrentState().getValue();

            // An error is set only when there is no state or the state is OK, so a failure never
            // replaces an error that is already shown.
            if (state == null || state.status == NeuroLayoutResourcesState.Status.OK) {
                model.setError(UtilsCommon.isEmpty(uri) ?
                        new IOException(uri.toString()) : new InvalidImageException());
            }
        }

        @Override
        public void onLoadSucceeded(Uri uri, StickerDrawable drawable) {
        }
    }

    /**
     * Hides the view whether the animation finishes or is cancelled, so a cancelled animation does
     * not leave it visible.
     */
    static final class HideOnAnimationEndListener extends SimpleAnimatorListener {
        public final View view;

        public HideOnAnimationEndListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            this.view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            this.view.setVisibility(View.GONE);
        }
    }
}
