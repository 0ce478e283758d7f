/*
 * Shows a finished composition as a still image or a looping preview video, and lets the user
 * compare it with the source photo. The view setup in onViewCreated decides between the image and
 * the video, sets currentPreview to whichever is visible, and wires the layers button and touch
 * handling to loadPreview. loadPreview loads either the original (into collageOverlay) or the
 * result (into collageImage) through Glide, and animatePreviewSwitch cross-fades the two once a
 * load settles. Setup also fills the horizontal steps list, the PRO badge and an optional sound
 * toggle that drives the VideoPlayerManager.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.StepRecyclerViewAdapter;
import com.norvenia.photolab.controls.CheckableImageView;
import com.norvenia.photolab.controls.ContentLoadingProgressBar;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.controls.RectAnimDrawable;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.SoundControlState;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.glide.GetRequestTarget;
import com.norvenia.photolab.utils.video.SimplePlayerEventsListener;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.photolab.utils.video.VideoProxy;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.CompositionInfoRunnable;
import unnamed.FragmentLongClickListener;

public class CompositionInfoFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag("CompositionInfoFragment");

    /**
     * One interpolator instance is shared by every fade and by the layers button scale animation.
     */
    public final LinearOutSlowInInterpolator interpolator = new LinearOutSlowInInterpolator();
    /**
     * Read from a resource in onViewCreated; until then it is 0, so any animation started earlier
     * would finish instantly.
     */
    public long transitionDuration;
    public boolean hasVideo;
    /**
     * Either the parsed originalUrl or Uri.EMPTY when the model has none; loadPreview relies on
     * the EMPTY reference to fall back to the result.
     */
    public Uri originalUri;
    public Uri resultUri;
    public String resultPreviewVideoUrl;
    public String analyticId;
    public RectAnimDrawable rectAnim;
    public AnimationDrawable placeholderAnim;
    /**
     * Points to collageImage when no video is shown, or to the player's content frame when it is;
     * it is the view that fades out while the original is displayed.
     */
    public View currentPreview;
    public ImageView collageImage;
    public ImageView collageOverlay;
    public ImageView layersButton;
    public ImageView badgeView;
    public PlayerView videoOverlay;
    public ProportionalFrameLayout collageContainer;
    public ProportionalFrameLayout badgesContainer;
    public View videoContentFrame;
    public ContentLoadingProgressBar progressBar;
    public RecyclerView stepsList;
    public VideoPlayerManager videoPlayerManager;
    public SoundControlState soundControlState;

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isDead(CompositionInfoFragment.this)) return;

            // Other views, including currentPreview, share this listener, but only the layers
            // button triggers the comparison.
            if (v == layersButton) {
                Context context = CompositionInfoFragment.this.requireContext();
                // A button press has no hold time, so 0 is reported as the duration, unlike the
                // "preview" event sent from the touch handler.
                AnalyticsEvent.compareWithOriginal(context, analyticId,  0, "button");

                loadPreview(true);
                // Shows the original for two seconds and then reverts; loadPreview removes this
                // runnable first, so repeated taps restart the timer rather than stacking.
                collageImage.postDelayed(hideOverlayRunnable, 2000);
            }
        }
    };
    public RequestManager requestManager;

    public final Runnable hideOverlayRunnable = new Runnable() {
        public void run() {
            loadPreview(false);
        }
    };
    public StepRecyclerViewAdapter stepAdapter;
    public CompositionModel model;

    public CompositionInfoFragment() {
        // Required empty public constructor
    }

    /**
     * show=true loads the original into collageOverlay; show=false loads the result into
     * collageImage, and the fade in animatePreviewSwitch runs once Glide reports success or, when
     * hiding, failure.
     */
    public final void loadPreview(final boolean show) {
        // Drops any pending automatic hide so an explicit call is not undone by an older
        // two-second timer.
        currentPreview.removeCallbacks(hideOverlayRunnable);

        if(UtilsCommon.isDead(this)){
            return;
        }

        // The detection badges belong to the result, so they are hidden while the original is on
        // screen.
        badgesContainer.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        if (!show) {
            // When hiding, an original still loading into the overlay is cancelled; otherwise it
            // could finish later and fade the original back in after the user has let go.
            Request request = new GetRequestTarget(collageOverlay).getRequest();
            if (request != null && !request.isComplete()) requestManager.clear(collageOverlay);
        }

        ImageView imageView = show ? collageOverlay : collageImage;
        // Example: with show=true and a model lacking originalUrl, originalUri is Uri.EMPTY, so
        // the result is loaded into the overlay instead of an empty URI.
        Uri uri = show && originalUri != Uri.EMPTY ? originalUri : resultUri;
        FileExtension.Ext extension = FileExtension.toExt(FileExtension.getExtension(uri));

        progressBar.setVisibility(View.VISIBLE);

        // Only the result load shows the rectangular placeholder animation; the overlay stays
        // transparent until its image is ready, so it needs none.
        RectAnimDrawable placeholder;
        if (show) {
            placeholder = null;
        } else {
            placeholder = rectAnim;
        }

        RequestBuilder request = GlideUtils.loadImage(
                requestManager, uri, extension, null, null);

        request.placeholder(placeholder);
        request.addListener(new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                if(UtilsCommon.isDead(CompositionInfoFragment.this)){
                    return true;
                }
                progressBar.setVisibility(View.GONE);

                // A failed result load still fades the result side back in; a failed original load
                // leaves the overlay at alpha 0, so the result simply stays visible.
                if (!show) animatePreviewSwitch(CompositionInfoFragment.this, show);
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                if(UtilsCommon.isDead(CompositionInfoFragment.this)){
                    return true;
                }
                animatePreviewSwitch(CompositionInfoFragment.this, show);
                return false;
            }
        }).into(imageView);

        // Started on every call even when the overlay is the target, so the placeholder keeps
        // animating while the result image is pending.
        rectAnim.start();
    }

    /**
     * Runs the cross-fade: showing fades the overlay in and the preview and video frame out, while
     * hiding reverses it; the video frame is only touched when a video player is in use.
     */
    public static void animatePreviewSwitch(CompositionInfoFragment fragment, boolean show) {
        if (show) {
            fragment.fadeView(fragment.collageOverlay, 1);
            fragment.fadeView(fragment.currentPreview, 0);

            if(fragment.hasVideo){
                fragment.fadeView(fragment.videoContentFrame, 0);
            }
        } else {
            fragment.fadeView(fragment.collageOverlay, 0);
            fragment.fadeView(fragment.currentPreview, 1);

            if(fragment.hasVideo){
                fragment.fadeView(fragment.videoContentFrame, 1);
            }
        }
        // The layers button grows to 1.2x while the original is displayed and returns to 1x
        // afterwards, over the same duration as the fades.
        float scale = show ? 1.2f : 1;
        fragment.layersButton.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(fragment.transitionDuration)
                .setInterpolator(fragment.interpolator)
                .start();

        // Both success paths and the failed-hide path end here, so the progress bar shown in
        // loadPreview is hidden.
        fragment.progressBar.setVisibility(View.GONE);
    }

    /**
     * Animates alpha rather than visibility, so faded-out views stay laid out and can still
     * receive touches.
     */
    public final void fadeView(View view, float endAlpha) {
        view.animate()
                .alpha(endAlpha)
                .setDuration(transitionDuration)
                .setInterpolator(interpolator)
                .start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        CompositionModel model = arguments.getParcelable(TemplateModel.EXTRA);
        if (model == null) {
            return;
        }

        this.model = model;
        requestManager = Glide.with(CompositionInfoFragment.this);

        // Throws ClassCastException if the host activity is not a ToolbarActivity; the activity's
        // shared view pool is reused for the steps list.
        final BaseActivity activity = (ToolbarActivity) requireActivity();
        final Context context = requireContext();
        Resources res = context.getResources();
        soundControlState = new SoundControlState(context, model);

        final View closeBtn = rootView.findViewById(android.R.id.button1);
        // The close button gets a dispatching listener only when Settings allows comments;
        // otherwise it is hidden.
        if (Settings.isAllowComments(context)) {
            closeBtn.setOnClickListener(new DispatchingClickListener(this, 1));
        } else {
            closeBtn.setVisibility(View.GONE);
        }

        // The sanitized aspect ratio is applied to both the collage and badge containers near the
        // end, so the badges line up with the image.
        final float ratio = Utils.sanitizeScale(model.resultAspect);
        this.analyticId = model.getAnalyticId();

        this.placeholderAnim = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.circle_anim_placeholder);
        this.rectAnim = new RectAnimDrawable(rootView);

        this.collageContainer = (ProportionalFrameLayout) rootView.findViewById(R.id.image_collage_container);
        this.collageImage = (ImageView) rootView.findViewById(R.id.image_collage);
        this.collageOverlay = (ImageView) rootView.findViewById(R.id.image_collage_overlay);
        this.videoOverlay = (PlayerView) rootView.findViewById(R.id.video_collage_overlay);
        this.videoContentFrame = videoOverlay.findViewById(R.id.exo_content_frame);
        this.progressBar = (ContentLoadingProgressBar) rootView.findViewById(android.R.id.progress);
        this.layersButton = (ImageView) rootView.findViewById(R.id.layers);

        this.stepsList = (RecyclerView) rootView.findViewById(R.id.stepsList);
        LinearLayoutManager stepsLayoutManger = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        stepsList.setLayoutManager(stepsLayoutManger);
        stepsList.setRecycledViewPool(activity.getRecycledViewPool());

        this.stepAdapter = new StepRecyclerViewAdapter(this, new FragmentListener(this, 5));
        stepsList.setAdapter(stepAdapter);

        this.badgesContainer = (ProportionalFrameLayout) rootView.findViewById(R.id.bages_container);
        this.badgeView = (ImageView) badgesContainer.findViewById(android.R.id.icon);
        Utils.bindDetectionIcons(badgesContainer, model, true);

        Utils.setGeneratedTransitionName(collageImage, model.id);

        this.layersButton.setOnClickListener(clickListener);

        this.transitionDuration =
                res.getInteger(R.integer.effect_long_press_transition_duration_millis);

        // Everything up to the end of this block depends on the fragment still being alive; the
        // ratio, badge and sound setup after it run regardless.
        if (!UtilsCommon.isDead(this)) {

            // An empty or missing URL becomes Uri.EMPTY rather than null, so later Glide loads and
            // comparisons never see null.
            resultUri = (model.resultUrl != null && !TextUtils.isEmpty(model.resultUrl))
                    ? Uri.parse(model.resultUrl) : Uri.EMPTY;
            originalUri = !TextUtils.isEmpty(model.originalUrl) ? Uri.parse(model.originalUrl) : Uri.EMPTY;
            resultPreviewVideoUrl = model.resultPreviewVideoUrl;
            FileExtension.Ext extension = FileExtension.toExt(MimeTypeMap.getFileExtensionFromUrl(model.resultUrl));

            // The still image is used when video is disabled, there is no preview video URL, a
            // required view is missing, or the result is WEBP without sound; any other case plays
            // the preview video.
            if(UtilsCommon.isVideoDisabled(context, false) || TextUtils.isEmpty(resultPreviewVideoUrl) ||
                    videoOverlay == null || collageContainer == null || (extension == FileExtension.Ext.WEBP && !model.hasSound())){
                hasVideo = false;

                if(videoOverlay != null){
                    videoOverlay.setVisibility(View.GONE);
                }
                // The image must be fully opaque here because it is the only preview the user
                // sees.
                collageImage.setAlpha(1.0f);

                currentPreview = collageImage;
            }else{
                hasVideo = true;
                videoOverlay.setVisibility(View.VISIBLE);

                currentPreview = videoContentFrame;
                videoOverlay.setAlpha(1.0f);

                String proxyUrl = VideoProxy.getProxyUrl(context, resultPreviewVideoUrl);
                // The proxy URL is used when VideoProxy returns one; otherwise the direct preview
                // URL is played.
                Uri videoUrl = Utils.parseUriOrNull(TextUtils.isEmpty(proxyUrl) ? resultPreviewVideoUrl : proxyUrl);
                // Starts muted or at full volume according to the stored sound state; the manager
                // is bound to the fragment lifecycle.
                videoPlayerManager = new VideoPlayerManager(getLifecycle(),
                        context,
                        videoOverlay,
                        videoUrl,
                        soundControlState.soundOn ? 1f : 0f,
                        new SimplePlayerEventsListener() {
                            @Override
                            public void setPaused(boolean pause) {
                                if(UtilsCommon.isDead(CompositionInfoFragment.this)){
                                    return;
                                }
                                // The still image container is shown while playback is paused and
                                // hidden while the video plays, so one of them is always on
                                // screen.
                                CompositionInfoFragment.this.collageContainer.setVisibility(pause ? View.VISIBLE : View.INVISIBLE);
                            }
                        });
            }

            currentPreview.setOnClickListener(clickListener);
            // The handler always returns false, so click and long-click handling on the preview
            // still run after it.
            currentPreview.setOnTouchListener(new View.OnTouchListener() {
                private long pressStartTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(UtilsCommon.isDead(CompositionInfoFragment.this)){
                        return false;
                    }
                    int action = event.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE: {
                            // Any release, cancel or outside touch returns to the result, ending a
                            // comparison started by the long-click listener or the button.
                            loadPreview(false);

                            // Only holds at least as long as the long-press timeout are reported;
                            // e.g. with a 400 ms timeout, a 650 ms hold logs 650 and a 200 ms tap
                            // logs nothing.
                            long duration = System.currentTimeMillis() - pressStartTime;
                            if(duration >= ViewConfiguration.getLongPressTimeout()){
                                AnalyticsEvent.compareWithOriginal(getContext(), analyticId,  duration, "preview");
                            }
                            break;
                        }
                        case MotionEvent.ACTION_DOWN: {
                            // Uses getAction() unmasked, so secondary-pointer events fall through
                            // and do not reset the start time.
                            pressStartTime = System.currentTimeMillis();
                            break;
                        }
                    }
                    return false;
                }
            });
            currentPreview.setOnLongClickListener(new FragmentLongClickListener(this, 0));

            // The overlay starts invisible and any earlier request into it is cleared before the
            // first result load below.
            collageOverlay.setAlpha(0.0f);

            requestManager.clear(collageOverlay);
            loadPreview(false);

            // The default outline is removed; the oval outline is set by the listener once the
            // circular thumbnail has loaded.
            this.layersButton.setOutlineProvider(null);
            // The layers button shows the original photo cropped to a circle, with an animated
            // placeholder until the bitmap is ready.
            requestManager.asBitmap().load(originalUri).transform(
                    new CircleTransform())
                    .placeholder(placeholderAnim)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .addListener(new com.norvenia.photolab.utils.glide.GlideUtils.OvalOutlineOnLoadSetter<>())
                    .into(this.layersButton);
            placeholderAnim.start();

            StepRecyclerViewAdapter ad = this.stepAdapter;
            // The adapter reads hasAddItem and templates directly, so both are set before the full
            // refresh below.
            ad.hasAddItem = model.hasTextModels();
            ad.templates = model.templateModels;

            this.stepAdapter.notifyDataSetChanged();
        }

        collageContainer.setRatio(ratio);
        badgesContainer.setRatio(ratio);
        // The PRO badge appears only for a pro composition viewed in the free version; otherwise
        // the badge view is removed from layout.
        boolean isVip = model.isPro && Utils.isFreeVersion(context);

        if (isVip) {
            Settings.loadBadge(context, badgeView, Settings.BadgeKind.PRO);
        }

        badgeView.setVisibility(isVip ? View.VISIBLE : View.GONE);

        // Runs one second after view creation with this fragment as its argument.
        rootView.postDelayed(new CompositionInfoRunnable(this, 1), 1000);

        CheckableImageView soundControl = (CheckableImageView) rootView.findViewById(R.id.btn_sound_control);
        // The sound toggle exists only when a video is playing and the model reports sound; it
        // starts from the stored sound state.
        if (hasVideo && model.hasSound()) {
            soundControl.setVisibility(View.VISIBLE);
            soundControl.setChecked(soundControlState.isSoundOn());

            soundControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(UtilsCommon.isDead(CompositionInfoFragment.this)){
                        return;
                    }

                    VideoPlayerManager manager = videoPlayerManager;
                    // The manager is only created on the video path, so this check covers the case
                    // where no player exists.
                    if(manager != null) {
                        // toggleSound returns the new state, which is used both for the checked
                        // state and the analytics event.
                        boolean soundOn = soundControlState.toggleSound(manager);
                        soundControl.setChecked(soundOn);
                        AnalyticsEvent.soundToggled(getContext(), analyticId, "about", soundOn);
                    }
                }
            });
        }
    }
}
